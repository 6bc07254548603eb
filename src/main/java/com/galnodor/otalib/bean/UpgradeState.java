package com.galnodor.otalib.bean;

/**
 * Where an upgrade stands; it tells how a disconnect is to be read.
 */
public enum UpgradeState {
    INIT,
    SCAN_DEVICE,
    IN_UPGRADE,
    REBOOT
}
