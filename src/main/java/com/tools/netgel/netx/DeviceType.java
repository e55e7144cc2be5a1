/*
 * One entry of the device type list that NetXApp builds from the device_types array; its id is
 * the position in that list.
 */
package com.tools.netgel.netx;

public class DeviceType {

    private int id;
    private String name;

    DeviceType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    int getId() {
        return id;
    }

    String getName() {
        return name;
    }
}
