/*
 * Runs one fixed sequence of reads, seeks and end-of-data checks against the same fourteen bytes
 * with four DataReader kinds, byte-array and file-backed, each in big and little endian, so all
 * four must agree on values and positions.
 */
package com.fenrevia.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataReaderTest {

    /**
     * The last eight bytes have their high bit set, so the 32- and 64-bit reads also show how
     * values with the sign bit come back.
     */
    private static final byte[] DATA = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
            (byte) 0x81, (byte) 0x82, (byte) 0x83, (byte) 0x84, (byte) 0x85, (byte) 0x86, (byte) 0x87, (byte) 0x88};

    private static void check(final DataReader reader, final boolean bigEndian) throws Exception {
        assertEquals(bigEndian ? 0x0102 : 0x0201, reader.getU16());
        assertEquals(bigEndian ? 0x03040506 : 0x06050403, reader.getU32());
        assertEquals(bigEndian ? 0x8182838485868788L : 0x8887868584838281L, reader.getU64());
        reader.moveTo(6);
        assertEquals(bigEndian ? 0x81828384 : 0x84838281, reader.getU32(), "high bit kept as a negative int");
        // moveTo(1) then skip(2) must leave the position at 3, so the next getU8 reads 0x04 and
        // moves to 4.
        reader.moveTo(1);
        reader.skip(2);
        assertEquals(3, reader.getPosition());
        assertEquals(0x04, reader.getU8());
        // Ten bytes fill exactly to the end, indices 4 to 13, so the following getU8 finds no
        // data.
        final byte[] rest = new byte[DATA.length - 4];
        reader.read(rest);
        assertEquals((byte) 0x88, rest[rest.length - 1]);
        assertThrows(EOFException.class, reader::getU8);
        // At index 13 one byte remains, so a two-byte read must fail rather than return a partial
        // result.
        reader.moveTo(DATA.length - 1);
        assertThrows(EOFException.class, () -> reader.read(new byte[2]));
        reader.close();
    }

    @Test
    void readsInItsByteOrderFromBytesAndFiles(@TempDir final Path dir) throws Exception {
        final File file = dir.resolve("data.bin").toFile();
        Files.write(file.toPath(), DATA);

        check(new DataByteBig(DATA), true);
        check(new DataByteLittle(DATA), false);
        check(new DataFileBig(file), true);
        check(new DataFileLittle(file), false);
    }
}
