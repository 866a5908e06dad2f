/*
 * Reads a scan header: the byte length, a component count, two bytes per component, then spectral
 * start, spectral end and an ah/al byte. The byte count must end exactly at the stated length.
 */
package com.fenrevia.image.jpeglossless;

import com.fenrevia.image.DataReader;
import com.fenrevia.image.jpeg.Component;

import java.io.IOException;

public class ScanInfo {
    public int nComp;
    public int ah;
    public int al;
    protected Component[] components;
    public int spectralStart;
    public int spectralEnd;

    protected int read(final DataReader data) throws IOException {
        int count = 0;
        final int length = data.getU16() ;
        count += 2;
        nComp = data.getU8();
        count += 1;
        // nComp comes from one byte, so it ranges from 0 to 255.
        components = new Component[nComp];
        int temp;
        for (int i = 0; i < nComp; i++) {
            components[i]  = new Component();
            if (count > length) {
                throw new IOException("Scan Info Error");
            }
            components[i].lsComp = data.getU8();
            count += 1;
            temp = data.getU8();
            count += 1;
            // The high nibble becomes lsDC and the low nibble becomes lsAC.
            components[i].lsDC = temp >> 4;
            components[i].lsAC = temp & 0x0f;
        }
        spectralStart = data.getU8();
        count += 1;
        spectralEnd = data.getU8();
        count += 1;
        // ah takes the high nibble and al takes the low nibble.
        temp = data.getU8();
        ah = temp >> 4;
        al = temp & 0x0f;
        count+=1;
        // The length must equal 6+2*nComp; for example, one component gives 8.
        if (count != length) {
            throw new IOException("Scan Info Error");
        }

        return 1;
    }
}
