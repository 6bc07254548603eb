/*
 * Parses an Intel HEX text file line by line into Partition objects, checking each record's length
 * and checksum, and records an HTTP-like result code. The constructor runs read once, so code,
 * list and length are fixed after construction. read fills list through addPartition, which also
 * adds to length. Extended segment and linear address records set a base that is added to each
 * data record's 16-bit address. A data record that does not start where the previous one ended
 * closes the current run and opens a new one.
 */
package com.galnodor.otalib.bean;

import android.util.Log;

import com.galnodor.otalib.utils.HexString;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A firmware file in Intel HEX form (.hex, .hex16, .hexe, .hexe16, .res), split into partitions
 * wherever a data record does not continue at the address where the one before it ended.
 */
public class FirmWareFile {
    private static final String TAG = FirmWareFile.class.getSimpleName();

    /**
     * Read, with at least one partition.
     */
    public static final int CODE_OK = 200;
    /**
     * Read, but the file holds no data.
     */
    public static final int CODE_NO_DATA = 204;
    /**
     * A record is malformed or fails its checksum.
     */
    public static final int CODE_BAD_RECORD = 400;
    /**
     * No such file, or it could not be read.
     */
    public static final int CODE_NO_FILE = 404;

    private final String path;
    private final List<Partition> list = new ArrayList<>();
    private int length;
    /**
     * Only CODE_OK guarantees a complete list. On 400 the list may already hold partitions added
     * before the bad record.
     */
    private final int code;

    public FirmWareFile(String path) {
        this.path = path;
        // read fills list and length, so it must finish before the log line or any getter reads
        // them.
        this.code = read();
        Log.d(TAG, "read " + path + ": code " + code + ", partitions " + list.size() + ", bytes " + length);
    }

    private int read() {
        File file = new File(path);
        // A missing path gives 404 before any parsing starts.
        if (!file.exists()) return CODE_NO_FILE;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            long base = 0;
            long start = 0;
            // next starts at -1, which no computed address can equal, so the first data record
            // always opens a new run.
            long next = -1;
            // Stays null until the first data record; addPartition skips a null run.
            ByteArrayOutputStream data = null;
            boolean end = false;
            String line;
            // The end flag stops reading at the 01 record, so lines after it are never parsed.
            while (!end && (line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // :LLAAAATT<data>CC, and all its bytes add up to 0.
                if (!line.startsWith(":") || line.length() % 2 == 0) return CODE_BAD_RECORD;
                // Dropping the colon leaves an even count of hex digits, two per byte.
                byte[] record = HexString.hexString2Bytes(line.substring(1));
                int sum = 0;
                // Bytes are added signed, but only the low 8 bits are compared, and those are the
                // same as for an unsigned sum.
                for (byte b : record) sum += b;
                // LL + 5 counts LL, the two address bytes, TT and CC. For example, LL = 0x10 must
                // decode to 21 bytes.
                if (record.length < 5 || record.length != (record[0] & 0xff) + 5 || (sum & 0xff) != 0) {
                    return CODE_BAD_RECORD;
                }
                int count = record[0] & 0xff;
                // Example: after a 04 record carrying 1100, base is 0x11000000, and AAAA 2000
                // gives 0x11002000.
                long address = base + (((record[1] & 0xff) << 8) | (record[2] & 0xff));
                switch (record[3]) {
                    case 0x00: // data
                        // Example: a 16-byte record at 0x11002000 sets next to 0x11002010. A
                        // record at 0x11002010 extends the run, while one at 0x11010000 closes it
                        // and starts a new one.
                        if (address != next) {
                            addPartition(start, data);
                            start = address;
                            data = new ByteArrayOutputStream();
                        }
                        // The data sits after the LL, AAAA and TT bytes, at offset 4.
                        data.write(record, 4, count);
                        next = address + count;
                        break;
                    case 0x01: // end of file
                        end = true;
                        break;
                    case 0x02: // extended segment address
                        // Segment base is the 16-bit value times 16, so 1000 gives 0x10000.
                        base = (long) (((record[4] & 0xff) << 8) | (record[5] & 0xff)) << 4;
                        break;
                    case 0x04: // extended linear address
                        // Linear base places the 16-bit value in the upper half of the address.
                        base = (long) (((record[4] & 0xff) << 8) | (record[5] & 0xff)) << 16;
                        break;
                    // Other record types, such as start addresses, are read and ignored.
                    default:
                        break;
                }
            }
            // Adds the last open run. This is also reached when the file has no 01 record.
            addPartition(start, data);
        } catch (IOException e) {
            Log.e(TAG, "read: " + e);
            return CODE_NO_FILE;
        } catch (RuntimeException e) {
            // A digit that is not hex, or an address record too short for its address.
            Log.e(TAG, "read: " + e);
            return CODE_BAD_RECORD;
        }
        // A file holding only address or end records reads as 204.
        return list.isEmpty() ? CODE_NO_DATA : CODE_OK;
    }

    private void addPartition(long address, ByteArrayOutputStream data) {
        // Null or empty runs are skipped, so no partition is ever empty.
        if (data == null || data.size() == 0) return;
        list.add(new Partition(address, data.toByteArray()));
        length += data.size();
    }

    /**
     * @return 200 when read with at least one partition, else 204, 400 or 404
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the partitions in file order
     */
    public List<Partition> getList() {
        return list;
    }

    /**
     * @return all the partitions' bytes together
     */
    public int getLength() {
        return length;
    }

    public String getPath() {
        return path;
    }
}
