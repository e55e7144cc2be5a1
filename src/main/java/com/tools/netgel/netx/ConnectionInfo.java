/*
 * A holder for a NetworkInfo with no setters. Depending on the constructor, it also carries a
 * WifiInfo or a name, plus PacketData details; fields a constructor does not set stay null.
 */
package com.tools.netgel.netx;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

public class ConnectionInfo {

	ConnectionInfo(NetworkInfo networkInfo) {
		this.networkInfo = networkInfo;
	}

	/**
	 * The Wi-Fi form and the named form leave each other's field null.
	 */
	ConnectionInfo(NetworkInfo networkInfo, WifiInfo wifiInfo, PacketData details) {
		this.networkInfo = networkInfo;
		this.wifiInfo = wifiInfo;
		this.details = details;
	}

	ConnectionInfo(NetworkInfo networkInfo, String name, PacketData details) {
		this.networkInfo = networkInfo;
		this.name = name;
		this.details = details;
	}

	
	public NetworkInfo getNetworkInfo() {
		return networkInfo;
	}

	WifiInfo getWifiInfo() {
		return wifiInfo;
	}

	PacketData getDetails() {
		return details;
	}
	
	private NetworkInfo networkInfo;
	private WifiInfo wifiInfo;
	private String name;
	private PacketData details;
}
