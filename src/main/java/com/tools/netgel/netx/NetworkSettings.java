/*
 * Holds one network's settings, derived at construction from the first entry of an address list
 * plus a type id, MAC address and network id. The constructor splits that first address at its dots into a
 * prefix and a last segment, builds a broadcast string from the prefix, and fills fixed defaults
 * for the Wake-on-LAN and SSH ports. After that, every accessor only stores or returns a field.
 * DeviceDetailsFragment reads index, sshUser and the options' getSecond flag from this object to
 * decide which tabs to show, when to refuse Monitor and how to color the tabs.
 */
package com.tools.netgel.netx;

import java.io.Serializable;
import java.util.List;

public class NetworkSettings implements Serializable {
    private String internetAddress;
    private String vendor;
    /**
     * The 0 initializers on localWolPort and internetWolPort are overwritten by the constructor, so every
     * instance starts with 9 for both.
     */
    private int localWolPort = 0;
    private int internetWolPort = 0;
    private List<String> addresses;
    private String firstAddress;
    private String mac;
    /**
     * Explicitly null. title, vendor, owner, location, contact and notes are set only through
     * their setters.
     */
    private String title = null;
    private String label;
    private int port;
    private int altPort;
    private String owner;
    private String location;
    /**
     * Package-visible. The constructor copies the networkId argument here.
     */
    int networkId;
    /**
     * The constructor always sets this to 0. DeviceDetailsFragment hides the Settings tab and
     * skips the Monitor check when it equals 1.
     */
    int index;
    private String contact;
    private String notes;
    private String sshUser;
    private String sshPassword;
    private String tag;
    private BooleanPair options;

    private int typeId;
    int alias2;
    private String lastOctet;
    private String broadcast;
    private String prefix;

    /**
     * addresses must be non-empty and its first entry non-null. Otherwise get(0) throws
     * IndexOutOfBoundsException or split throws NullPointerException.
     */
    public NetworkSettings(int typeId, List<String> addresses, String mac, int networkId) {
        // The dot is escaped because split takes a regular expression, and an unescaped dot would
        // match every character.
        String[] split = addresses.get(0).split("\\.");
        StringBuilder build = new StringBuilder();
        for (int i = 0; i < split.length - 1; i++) {
            build.append(split[i]).append(".");
        }
        this.typeId = typeId;
        // The caller's list is kept by reference, so getAddresses returns that same list and later
        // edits by the caller are visible here.
        this.addresses = addresses;
        this.prefix = build.toString();
        this.lastOctet = split[split.length - 1];
        this.broadcast = build.toString() + "255";
        this.localWolPort = 9;
        this.internetWolPort = 9;
        this.firstAddress = this.addresses.get(0);
        this.port = 22;
        this.altPort = 22;
        this.mac = mac;
        this.networkId = networkId;
        // index always starts at 0 here, so the fragment's Settings tab shows unless index is
        // later assigned 1.
        this.index = 0;
        // initialize default options
        setOptions(new BooleanPair(false, false));

    }

    int getTypeId() {
        return this.typeId;
    }

    void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setOptions(BooleanPair options) {
        this.options = options;
    }

    void setLabel(String label) {
        this.label = label;
    }

    String getPrefix() {
        return this.prefix;
    }

    void setLocalWolPort(int localWolPort) {
        this.localWolPort = localWolPort;
    }

    void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }

    String getLastOctet() {
        return this.lastOctet;
    }

    void setInternetWolPort(int internetWolPort) {
        this.internetWolPort = internetWolPort;
    }

    void setFirstAddress(String firstAddress) {
        this.firstAddress = firstAddress;
    }

    public List<String> getAddresses() {
        return this.addresses;
    }

    void setPort(int port) {
        this.port = port;
    }

    void setInternetAddress(String internetAddress) {
        this.internetAddress = internetAddress;
    }

    String getLabel() {
        return this.label;
    }

    void setAltPort(int altPort) {
        this.altPort = altPort;
    }

    void setSshUser(String sshUser) {
        this.sshUser = sshUser;
    }

    String getBroadcast() {
        return this.broadcast;
    }

    void setSshPassword(String sshPassword) {
        this.sshPassword = sshPassword;
    }

    String getFirstAddress() {
        return this.firstAddress;
    }

    void setMac(String mac) {
        this.mac = mac;
    }

    String getInternetAddress() {
        return this.internetAddress;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    int getLocalWolPort() {
        return this.localWolPort;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    int getInternetWolPort() {
        return this.internetWolPort;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    String getSshUser() {
        return this.sshUser;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    String getSshPassword() {
        return this.sshPassword;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    int getPort() {
        return this.port;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    int getAltPort() {
        return this.altPort;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    String getMac() {
        return this.mac;
    }

    public String getVendor() {
        return this.vendor;
    }

    public String getTitle() {
        return this.title;
    }

    public String getOwner() {
        return this.owner;
    }

    public String getLocation() {
        return this.location;
    }

    public String getContact() {
        return this.contact;
    }

    public String getNotes() {
        return this.notes;
    }

    String getTag() {
        return this.tag;
    }

    public BooleanPair getOptions() {
        return options;
    }
}
