/*
 * Four firmware file kinds, which tests set through PhyCore.setFileType.
 */
package com.galnodor.otalib.bean;

/**
 * Kind of firmware file: .hex/.hex16/.hexe, .res, .hexe16 and .bin.
 */
public enum FileType {
    FILE_HEX,
    FILE_RES,
    FILE_HEX_SECURITY,
    FILE_SLB
}
