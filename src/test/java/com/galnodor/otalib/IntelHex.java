/*
 * Builds Intel HEX text that FirmWareFile parses, so tests can create firmware files with known
 * partitions and contents.
 */
package com.galnodor.otalib;

/**
 * Writes Intel HEX text for the tests: an extended linear address record and 16-byte data
 * records for each run, then the end record.
 */
public class IntelHex {

    public static String of(long[] addresses, byte[][] runs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < runs.length; i++) {
            // Only the upper 16 bits of each run's start go into this record, so each run is
            // expected to stay inside one 64 KiB segment.
            sb.append(record(4, 0, new byte[]{(byte) (addresses[i] >> 24), (byte) (addresses[i] >> 16)}));
            for (int offset = 0; offset < runs[i].length; offset += 16) {
                byte[] data = java.util.Arrays.copyOfRange(runs[i], offset, Math.min(runs[i].length, offset + 16));
                sb.append(record(0, (int) (addresses[i] + offset) & 0xffff, data));
            }
        }
        return sb.append(record(1, 0, new byte[0])).toString();
    }

    public static String record(int type, int address, byte[] data) {
        // The checksum makes all the record's bytes sum to zero mod 256. For example, a 04 record
        // carrying 1100 sums 02+04+11 to 0x17 and ends with E9.
        int sum = data.length + (address >> 8) + (address & 0xff) + type;
        StringBuilder sb = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        for (byte b : data) {
            sb.append(String.format("%02X", b));
            sum += b & 0xff;
        }
        return sb.append(String.format("%02X\n", (-sum) & 0xff)).toString();
    }

    public static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        // Deterministic pattern: seed 1 gives 1, 8, 15, … wrapping at 256, so runs with different
        // seeds differ.
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 7 + seed);
        return bytes;
    }
}
