/*
 * Splits one contiguous byte run into hex packets of PhyCore.MTU_SIZE - 3 bytes, grouped into
 * blocks of 16. The constructor does all the work and nothing changes afterwards.
 */
package com.galnodor.otalib.bean;

import com.galnodor.otalib.PhyCore;
import com.galnodor.otalib.ble.BleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One contiguous run of a firmware file, cut into packets of PhyCore.MTU_SIZE - 3 bytes, 16
 * packets to a block.
 */
public class Partition {
    private static final int PACKETS_PER_BLOCK = 16;

    private final String address;
    private final int partitionLength;
    private final List<List<String>> blocks = new ArrayList<>();

    /**
     * @param address start address of the run
     * @param data    its bytes
     */
    public Partition(long address, byte[] data) {
        // Example: 0x11002000 is stored as 11002000, which BleHelper parses back with radix 16.
        this.address = String.format("%08X", address);
        this.partitionLength = data.length;
        // If MTU_SIZE is 23, packets are 20 bytes, so 400 bytes make 20 packets: one block of 16
        // and one of 4.
        final int packetSize = PhyCore.MTU_SIZE - 3;
        List<String> block = null;
        for (int offset = 0; offset < data.length; offset += packetSize) {
            if (block == null || block.size() == PACKETS_PER_BLOCK) {
                block = new ArrayList<>();
                blocks.add(block);
            }
            // bytesToHex stops at the array end, so the last packet may be short: 90 bytes give
            // four 20-byte packets and one of 10.
            block.add(BleHelper.bytesToHex(data, offset, packetSize, false));
        }
    }

    /**
     * @return the start address, 8 upper-case hex digits
     */
    public String getAddress() {
        return address;
    }

    public int getPartitionLength() {
        return partitionLength;
    }

    /**
     * @return blocks of packets, each packet in upper-case hex; the last packet and block may be
     * shorter
     */
    public List<List<String>> getBlocks() {
        return blocks;
    }
}
