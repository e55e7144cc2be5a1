/*
 * Builds a serializable NetworkSettings profile that also copies a device's hostname, IP address,
 * MAC address and vendor from a NetworkDetails when constructed.
 */
package com.tools.netgel.netx;

import java.io.Serializable;
import java.util.List;

/**
 * Scan Profile
 */
class ScanProfile extends NetworkSettings implements Serializable {

    String hostname;
    String ipAddress;
    String macAddress;
    String vendor;

    // Constructor
    ScanProfile(int typeId, List<String> addresses, String mac, int networkId, NetworkDetails networkDetails) {
        // networkDetails must be non-null; later setter calls on it do not change this profile's
        // copied fields.
        super(typeId, addresses, mac, networkId);

        index = 1;
        hostname = networkDetails.getHostname();
        ipAddress = networkDetails.getIpAddress();
        macAddress = networkDetails.getMacAddress();
        vendor = networkDetails.getVendor();

        setOptions(new BooleanPair(false, true));
    }

}
