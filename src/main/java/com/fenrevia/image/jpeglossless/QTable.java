/*
 * Parses a quantization-table segment from a DataReader into up to four 64-entry integer tables,
 * then rescales each table in place through expand. read consumes a byte length, then repeated
 * definitions, each a precision/index byte followed by 64 entries. The caller-supplied table array
 * maps positions to entry indices inside expand.
 */
package com.fenrevia.image.jpeglossless;

import com.fenrevia.image.DataReader;

import java.io.IOException;

public class QTable {
    /**
     * Holds, per slot, the entry width in bits (8 or 16) from the last definition read into that
     * slot.
     */
    private final int[] precision = new int[4];
    /**
     * A later definition naming the same slot overwrites the earlier one.
     */
    public final int[][] qTables = new int[4][64];

    public int read(final DataReader data, int[] table) throws IOException {
        int count = 0;
        // The length includes its own two bytes, so count starts at 2 and tracks every byte
        // consumed.
        final int length = data.getU16();
        count += 2;
        while (count < length) {
            int temp = data.getU8();
            count += 1;
            // The low nibble picks the slot (0 to 3) and the high nibble holds the precision code.
            final int index = temp & 0x0f;
            if (index > 3) {
                throw new IOException("Quantization table error");
            }
            precision[index] = temp >> 4;
            // Precision code 0 means 8-bit entries and code 1 means 16-bit entries; any other code
            // is rejected.
            if (precision[index] == 0) {
                precision[index] = 8;
            } else if (precision[index] == 1) {
                precision[index] = 16;
            } else {
                throw new IOException("Quantization table error");
            }
            if(precision[index] == 8) {
                for (int i = 0; i < 64; i++) {
                    if (count > length) {
                        throw new IOException("Quantization table error");
                    }
                    qTables[index][i] = data.getU8();
                    count += 1;
                }
                expand(qTables[index], table);
            }
            else {
                for (int i = 0; i < 64; i++) {
                    if (count > length) {
                        throw new IOException("Quantization table error");
                    }
                    // Each 16-bit entry advances count by 2, so a 16-bit definition uses 129 bytes
                    // and an 8-bit one uses 65.
                    qTables[index][i] = data.getU16();
                    count += 2;
                }
                expand(qTables[index], table);
            }
        }
        // Example: one 8-bit table needs length 2+1+64=67; any other length fails here.
        if (count != length) {
            throw new IOException("Quantization table error");
        }
        return 1;
    }

    // Scales the table entries by fixed row and column factors, then divides by 64
    private void expand(int[] Q, int[] table) {
        for (int i = 0; i < 8; i++) {
            Q[table[i]] *= 90;
            Q[table[32 + i]] *= 90;
            Q[table[16 + i]] *= 118;
            Q[table[48 + i]] *= 49;
            Q[table[40 + i]] *= 71;
            Q[table[8 + i]] *= 126;
            Q[table[56 + i]] *= 25;
            Q[table[24 + i]] *= 106;
        }
        for (int i = 0; i < 8; i++) {
            Q[table[i << 3]] *= 90;
            Q[table[4 + (i << 3)]] *= 90;
            Q[table[2 + (i << 3)]] *= 118;
            Q[table[6 + (i << 3)]] *= 49;
            Q[table[5 + (i << 3)]] *= 71;
            Q[table[1 + (i << 3)]] *= 126;
            Q[table[7 + (i << 3)]] *= 25;
            Q[table[3 + (i << 3)]] *= 106;
        }
        // Example: an entry of 2 reached by both table[0] and table[0<<3] becomes 2*90*90=16200,
        // and 16200>>6 gives 253 after truncation.
        for (int i = 0; i < 64; i++) {
            Q[i] >>= 6;
        }

    }

}
