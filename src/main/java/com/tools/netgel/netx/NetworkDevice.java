/*
 * Holds one device's descriptive values as a serializable bean: names, address, MAC, vendor,
 * model, status flags, rank, a string property map and a BooleanFlag. Every setter stores its
 * argument unchanged and every getter returns it unchanged, with no checks or derived values.
 * Fields are the serialized form, and no serialVersionUID is declared, so adding, removing or
 * retyping a field changes the default serial identity.
 */
package com.tools.netgel.netx;

import java.io.Serializable;
import java.util.Map;

public class NetworkDevice implements Serializable {

    private String name;
    private Integer openPorts;
    public int networkId;
    /**
     * Starts as false, so getSelected returns false until set, while online and reachable start as
     * null.
     */
    private Boolean selected = false;
    /**
     * Package-visible and set by no method here, so it stays null unless package code assigns it
     * directly.
     */
    Boolean reachable;
    private int flags = 0;
    private String hostname;
    private String address;
    private Boolean online;
    /**
     * The map reference is kept as passed, so later changes a caller makes to that map show
     * through getProperties.
     */
    private Map<String, String> properties;
    private String model;
    private String vendor;
    private String lastSeen;
    private String mac;
    private String label;
    private BooleanFlag monitored;
    private int rank;

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public void setMonitored(BooleanFlag monitored) {
        this.monitored = monitored;
    }

    void setOnline(Boolean online) {
        this.online = online;
    }

    public void setName(String name) {
        this.name = name;
    }

    void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    /**
     * The int argument is autoboxed into the Integer field, and no getter reads it back.
     */
    void setOpenPorts(int openPorts) {
        this.openPorts = openPorts;
    }

    void setSelected(Boolean selected) {
        this.selected = selected;
    }

    void setAddress(String address) {
        this.address = address;
    }

    String getAddress() {
        return address;
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    void setHostname(String hostname) {
        this.hostname = hostname;
    }

    String getModel() {
        return model;
    }

    void setRank(int rank) {
        this.rank = rank;
    }

    void setModel(String model) {
        this.model = model;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    String getLastSeen() {
        return lastSeen;
    }

    void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    String getMac() {
        return mac;
    }

    void setMac(String mac) {
        this.mac = mac;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Returns null until setOnline is called, so callers that unbox it to a boolean must check for
     * null first.
     */
    Boolean getOnline() {
        return online;
    }

    Boolean getSelected() {
        return selected;
    }

    int getFlags() {
        return flags;
    }

    public BooleanFlag getMonitored() {
        return monitored;
    }

    int getRank() {
        return rank;
    }
}
