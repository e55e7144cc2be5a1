/*
 * Serializable holder for a port's name and description with a number fixed by the constructor;
 * name and description can change later, and order is a package-visible field with no accessors.
 */
package com.tools.netgel.netx;

import java.io.Serializable;

public class HostEntry implements Serializable {

    private int number;

    private String name, description;

    int order;

    public HostEntry(int number, String name, String description) {

        this.number = number;

        this.name = name;

        this.description = description;

    }

    public int getNumber() {return number;}

    public void setName(String name) { this.name = name; }

    public String getName() { return name; }

    public void setDescription(String description) { this.description = description; }

    public String getDescription() {return description;}

}
