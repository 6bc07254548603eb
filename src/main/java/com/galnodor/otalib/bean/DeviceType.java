/*
 * Names the device kinds that BleHelper maps to GATT services.
 */
package com.galnodor.otalib.bean;

/**
 * Kind of the connected device, told from its GATT services.
 */
public enum DeviceType {
    DEV_SLB,
    DEV_SBH_APP,
    DEV_SBH_OTA,
    UNKNOWN
}
