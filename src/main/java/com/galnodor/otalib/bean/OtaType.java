package com.galnodor.otalib.bean;

/**
 * How an upgrade was started; MULTIPLE_DEVICES starts it by itself once the device is ready.
 */
public enum OtaType {
    MULTIPLE_DEVICES
}
