/*
 * Holds a network device's hostname, IP address, MAC address and vendor as serializable strings,
 * with a getter and setter for each.
 */
package com.tools.netgel.netx;

import java.io.Serializable;

public class NetworkDetails implements Serializable {

    private String hostname;
    private String ipAddress;
    private String macAddress;
    private String vendor;

    /**
     * Leaves every field null until the setters fill it.
     */
    NetworkDetails() {
        // Do nothing
    }

    /**
     * Stores the four strings as given, without checks; any of them may be null.
     */
    NetworkDetails(String hostname, String ipAddress, String macAddress, String vendor) {
        this.hostname = hostname;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.vendor = vendor;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * The vendor accessors are package-private, unlike the public accessors for the other three
     * fields.
     */
    String getVendor() {
        return vendor;
    }

    void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
