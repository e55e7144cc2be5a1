/*
 * A mutable container for parts of a packet: length, sequence number, and byte arrays for header,
 * MAC, IP, checksum and data. Each part is set separately after the empty constructor.
 */
package com.tools.netgel.netx;

public class PacketData {

	PacketData() {
		
	}
	
	Integer getSequence() {
		return sequence;
	}
	
	void setLength(int length) {
		this.length = length;
	}

	void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	/**
	 * Arrays are stored by reference, so later changes to a caller's array show through the
	 * getters.
	 */
	void setData(byte[] data) {
		this.data = data;
	}

	int getLength() {
		return length;
	}

	void setHeader(byte[] header) {
		
		this.header = header;
	}

	void setMac(byte[] mac) {

		this.mac = mac;
	}

	byte[] getHeader() {
		return header;
	}

	void setIp(byte[] ip) {

		this.ip = ip;
	}

	byte[] getMac() {
		return mac;
	}

	void setChecksum(byte[] checksum) {

		this.checksum = checksum;
	}

	byte[] getChecksum() {
		return checksum;
	}
	
	private int length;
	private byte[] header;
	private byte[] mac;
	private byte[] ip;
	private byte[] checksum;
	private byte[] data;
	
	/**
	 * The sequence stays null until setSequence is called, so getSequence can return null.
	 */
	private Integer sequence = null;
	
}
