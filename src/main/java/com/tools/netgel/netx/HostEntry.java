/*
 * Serializable holder for a host name and address with an index fixed by the constructor; name and
 * address can change later, and order is a package-visible field with no accessors.
 */
package com.tools.netgel.netx;

import java.io.Serializable;

public class HostEntry implements Serializable {

    private int index;

    private String name, address;

    int order;

    public HostEntry(int index, String name, String address) {

        this.index = index;

        this.name = name;

        this.address = address;

    }

    public int getIndex() {return index;}

    public void setName(String name) { this.name = name; }

    public String getName() { return name; }

    public void setAddress(String address) { this.address = address; }

    public String getAddress() {return address;}

}
