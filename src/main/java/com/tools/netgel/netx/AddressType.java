/*
 * Lists the three forms a network device's address can take: IPv4, IPv6 or hostname.
 */
package com.tools.netgel.netx;

/**
 * The type of address of the network device
 */
public enum AddressType {
    IPv4,
    IPv6,
    Hostname
}
