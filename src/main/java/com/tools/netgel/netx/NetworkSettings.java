/*
 * Holds one network's settings, derived at construction from the first entry of an address list
 * plus a mask, alias and level. The constructor splits that first address at its dots into a
 * prefix and a last segment, builds a broadcast string from the prefix, and fills fixed defaults
 * for retries, TTL and ports. After that, every accessor only stores or returns a field.
 * DeviceDetailsFragment reads index, state and the options' getSecond flag from this object to
 * decide which tabs to show, when to refuse Monitor and how to color the tabs.
 */
package com.tools.netgel.netx;

import java.io.Serializable;
import java.util.List;

public class NetworkSettings implements Serializable {
    private String dns;
    private String description;
    /**
     * The 0 initializers on ttl and maxRetries are overwritten by the constructor, so every
     * instance starts with 9 for both.
     */
    private int ttl = 0;
    private int maxRetries = 0;
    private List<String> addresses;
    private String firstAddress;
    private String alias;
    /**
     * Explicitly null. title, description, owner, location, contact and notes are set only through
     * their setters.
     */
    private String title = null;
    private String label;
    private int port;
    private int altPort;
    private String owner;
    private String location;
    /**
     * Package-visible. The constructor copies the level argument here.
     */
    int level;
    /**
     * The constructor always sets this to 0. DeviceDetailsFragment hides the Settings tab and
     * skips the Monitor check when it equals 1.
     */
    int index;
    private String contact;
    private String notes;
    private String state;
    private String status;
    private String tag;
    private BooleanPair options;

    private int mask;
    int alias2;
    private String lastOctet;
    private String broadcast;
    private String prefix;

    /**
     * addresses must be non-empty and its first entry non-null. Otherwise get(0) throws
     * IndexOutOfBoundsException or split throws NullPointerException.
     */
    public NetworkSettings(int mask, List<String> addresses, String alias, int level) {
        // The dot is escaped because split takes a regular expression, and an unescaped dot would
        // match every character.
        String[] split = addresses.get(0).split("\\.");
        StringBuilder build = new StringBuilder();
        for (int i = 0; i < split.length - 1; i++) {
            build.append(split[i]).append(".");
        }
        this.mask = mask;
        // The caller's list is kept by reference, so getAddresses returns that same list and later
        // edits by the caller are visible here.
        this.addresses = addresses;
        this.prefix = build.toString();
        this.lastOctet = split[split.length - 1];
        this.broadcast = build.toString() + "255";
        this.ttl = 9;
        this.maxRetries = 9;
        this.firstAddress = this.addresses.get(0);
        this.port = 22;
        this.altPort = 22;
        this.alias = alias;
        this.level = level;
        // index always starts at 0 here, so the fragment's Settings tab shows unless index is
        // later assigned 1.
        this.index = 0;
        // initialize default options
        setOptions(new BooleanPair(false, false));

    }

    int getMask() {
        return this.mask;
    }

    void setMask(int mask) {
        this.mask = mask;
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

    void setTtl(int ttl) {
        this.ttl = ttl;
    }

    void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }

    String getLastOctet() {
        return this.lastOctet;
    }

    void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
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

    void setDns(String dns) {
        this.dns = dns;
    }

    String getLabel() {
        return this.label;
    }

    void setAltPort(int altPort) {
        this.altPort = altPort;
    }

    void setState(String state) {
        this.state = state;
    }

    String getBroadcast() {
        return this.broadcast;
    }

    void setStatus(String status) {
        this.status = status;
    }

    String getFirstAddress() {
        return this.firstAddress;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    String getDns() {
        return this.dns;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    int getTtl() {
        return this.ttl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    int getMaxRetries() {
        return this.maxRetries;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    String getState() {
        return this.state;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    String getStatus() {
        return this.status;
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

    String getAlias() {
        return this.alias;
    }

    public String getDescription() {
        return this.description;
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
