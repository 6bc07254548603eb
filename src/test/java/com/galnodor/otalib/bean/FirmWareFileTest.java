/*
 * Tests that FirmWareFile parses Intel HEX text into partitions, which are cut where the data
 * address stops running on, and splits each partition into packets and blocks sized from
 * PhyCore.MTU_SIZE. It also checks that bad, empty or missing input gives a code other than 200,
 * and that BinFile gives raw bytes or null.
 */
package com.galnodor.otalib.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.galnodor.otalib.IntelHex;
import com.galnodor.otalib.PhyCore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirmWareFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parses by path, the way the library is given firmware; TemporaryFolder gives every test a
     * fresh file.
     */
    private FirmWareFile read(String text) throws IOException {
        File file = folder.newFile();
        Files.writeString(file.toPath(), text);
        return new FirmWareFile(file.getPath());
    }

    @Test
    public void splitsPartitionsWhereTheAddressJumps() throws IOException {
        // MTU_SIZE is static and shared between tests, so it is set before parsing; the packet
        // sizes asserted below follow from 23.
        PhyCore.MTU_SIZE = 23;
        byte[] first = IntelHex.bytes(330, 0);
        // The second run follows a gap; a segment address record (02) sets its base.
        String text = IntelHex.of(new long[]{0x11002000L}, new byte[][]{first}).replace(IntelHex.record(1, 0, new byte[0]), "")
                + IntelHex.record(2, 0, new byte[]{0x10, 0x00}) + IntelHex.record(0, 0x0010, new byte[]{1, 2, 3})
                + IntelHex.record(3, 0, new byte[]{0, 0, 0, 0}) + IntelHex.record(0, 0x0013, new byte[]{4})
                + IntelHex.record(1, 0, new byte[0]) + IntelHex.record(0, 0x0050, new byte[]{9});
        FirmWareFile file = read(text);

        assertEquals(200, file.getCode());
        assertEquals(2, file.getList().size());
        // 330 + 3 + 1 = 334: the byte at 0x0050 comes after the EOF record and is not counted.
        assertEquals(334, file.getLength());
        Partition partition = file.getList().get(0);
        assertEquals("11002000", partition.getAddress());
        assertEquals(330, partition.getPartitionLength());
        // 20-byte packets, 16 to a block; the last packet and block are shorter.
        List<List<String>> blocks = partition.getBlocks();
        // 330 bytes make 16 full packets of 20 and one of 10; 16 fill the first block, and the
        // last packet starts a second.
        assertEquals(2, blocks.size());
        assertEquals(16, blocks.get(0).size());
        assertEquals(1, blocks.get(1).size());
        assertEquals(40, blocks.get(0).get(0).length());
        assertEquals("0007", blocks.get(0).get(0).substring(0, 4));
        assertEquals(20, blocks.get(1).get(0).length());
        Partition second = file.getList().get(1);
        assertEquals("00010010", second.getAddress());
        assertEquals(List.of(List.of("01020304")), second.getBlocks());
    }

    @Test
    public void refusesBadMissingAndEmptyFiles() throws IOException {
        String good = IntelHex.record(0, 0, new byte[]{1, 2});
        // Drops the checksum and newline and writes 00; the true checksum of 02 00 00 00 01 02 is
        // FB.
        String badSum = good.substring(0, good.length() - 3) + "00\n";
        assertNotEquals(200, read(badSum).getCode());
        // Claims two data bytes but carries neither them nor a checksum.
        assertNotEquals(200, read(":0200000001\n").getCode());
        // An EOF record alone leaves no data.
        assertNotEquals(200, read(IntelHex.record(1, 0, new byte[0])).getCode());
        assertNotEquals(200, new FirmWareFile(new File(folder.getRoot(), "none.hex").getPath()).getCode());
    }

    @Test
    public void readsBinFileOrNull() throws IOException {
        File bin = folder.newFile("fw.bin");
        // A new file is empty, and empty gives null just as missing does.
        assertNull(BinFile.readFileToByteArray(bin.getPath()));
        assertNull(BinFile.readFileToByteArray(new File(folder.getRoot(), "none.bin").getPath()));
        Files.write(bin.toPath(), new byte[]{5, 6, 7});
        assertArrayEquals(new byte[]{5, 6, 7}, BinFile.readFileToByteArray(bin.getPath()));
    }
}
