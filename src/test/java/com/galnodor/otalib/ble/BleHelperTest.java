/*
 * Checks BleHelper's hex and byte conversions, message parsing, version codes, CRC, partition
 * commands and OTA address against values worked by hand, and checks AESTool against a published
 * vector.
 */
package com.galnodor.otalib.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galnodor.otalib.PhyCore;
import com.galnodor.otalib.bean.Partition;
import com.galnodor.otalib.utils.AESTool;
import com.galnodor.otalib.utils.HexString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleHelperTest {

    @Test
    public void convertsHexAndBytes() {
        byte[] message = {0x00, 0x2f, (byte) 0x10, 0x03, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        assertEquals("002F1003ABCDEF", HexString.parseStringHex(message));
        // The last SLB segment is short: bytesToHex stops at the array's end.
        assertEquals("ABCDEF", BleHelper.bytesToHex(message, 4, 20, false));
        assertEquals(HexString.parseStringHex(message), BleHelper.bytesToHex(message, 0, 20, false));
        // Passing true puts a space between bytes.
        assertEquals("10 03", BleHelper.bytesToHex(message, 2, 2, true));

        // Little-endian: the low byte 0x78 comes first.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, BleHelper.intToBytes(0x12345678));
        // A value with the top bit set shows that the round trip keeps all 32 bits.
        assertEquals(0xFEDCBA98, BleHelper.bytesToInt(BleHelper.intToBytes(0xFEDCBA98)));

        // Byte 3 gives the data length counted from byte 4: 3 here, so AB CD EF.
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, BleHelper.getMessageData(message));
        // A length of 1 takes one byte and drops the trailing 01.
        assertArrayEquals(new byte[]{(byte) 0xAB}, BleHelper.getMessageData(new byte[]{0, 0x21, 0, 1, (byte) 0xAB, 0x01}));
        // Three bytes hold no data, which gives an empty array.
        assertArrayEquals(new byte[0], BleHelper.getMessageData(new byte[]{0, 0x21, 0}));

        // Each byte prints unsigned, so 0xFF is 255.
        assertEquals("1.2.255.0", BleHelper.getVersionCode(new byte[]{1, 2, (byte) 0xFF, 0}));
        assertEquals(0x0102FF00, BleHelper.versionStringToCode("1.2.255.0"));
    }

    @Test
    public void computesCrc16Modbus() {
        // 65535 is the 0xFFFF start value; 0x4B37 is the well-known CRC-16/MODBUS check value of
        // "123456789".
        assertEquals(0x4B37, BleHelper.calculateCRC16(65535, "123456789".getBytes()));
    }

    @Test
    public void encryptsWithAes128Ecb() {
        // FIPS-197, appendix C.1
        String key = "000102030405060708090A0B0C0D0E0F";
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", AESTool.encrypt("00112233445566778899AABBCCDDEEFF", key));
        assertEquals("00112233445566778899AABBCCDDEEFF", AESTool.decrypt("69C4E0D86A7B0430D8CDB78070B4C55A", key));
    }

    @Test
    public void makesPartitionAndResourceCommands() {
        assertEquals("0201" + "00100000" + "00200011" + "00010000" + "3412",
                BleHelper.makePartitionCmd(1, 0x1000, "11002000", 256, 0x1234));
        assertEquals("0201" + "00100000" + "00200011" + "00010000" + "A1B2C3D4",
                BleHelper.makePartitionCmd(1, 0x1000, "11002000", 256, "A1B2C3D4"));
        PhyCore.MTU_SIZE = 23;
        Partition partition = new Partition(0x20000, new byte[]{(byte) 0xFF, (byte) 0xFF, 0x03});
        // 255 + 255 + 3 = 513 = 0x0201.
        assertEquals(0x0201, BleHelper.getPartitionCheckSum(partition));
    }

    @Test
    public void derivesOtaAddress() {
        // The last byte is raised by one and printed in upper case; FF wraps to 00.
        assertEquals("C0:11:22:33:44:56", BleHelper.getOTAMac("c0:11:22:33:44:55"));
        assertEquals("C0:11:22:33:44:00", BleHelper.getOTAMac("C0:11:22:33:44:FF"));
    }
}
