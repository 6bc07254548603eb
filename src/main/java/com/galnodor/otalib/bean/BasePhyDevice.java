/*
 * Immutable holder of a device's name, its address and a failure code string, passed to onFailed
 * and read through getters.
 */
package com.galnodor.otalib.bean;

/**
 * The device that an upgrade failed on, with the failure's code ("1000", "1006 133", ...).
 */
public class BasePhyDevice {
    private final String name;
    private final String address;
    private final String code;

    public BasePhyDevice(String name, String address, String code) {
        this.name = name;
        this.address = address;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }
}
