/*
 * Stand-in for the PDF engine's dictionary reader (org.jpedal.objects.raw.PdfKeyPairsIterator): steps through
 * the entries of a PDF dictionary, key and value at a time. A value that is a reference reads as the bytes
 * "num gen R"; a direct value as its PDF text.
 */
package org.jpedal.objects.raw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdfwriter.COSWriter;

public class PdfKeyPairsIterator {

    private final List<Map.Entry<COSName, COSBase>> entries;
    private int current;

    PdfKeyPairsIterator(final COSDictionary dictionary) {
        entries = new ArrayList<>(dictionary.entrySet());
    }

    public boolean hasMorePairs() {
        return current < entries.size();
    }

    public String getNextKeyAsString() {
        return entries.get(current).getKey().getName();
    }

    public byte[] getNextValueAsBytes() {
        final COSBase value = entries.get(current).getValue();
        if (value instanceof COSObject) {
            final COSObject ref = (COSObject) value;
            return (ref.getObjectNumber() + " " + ref.getGenerationNumber() + " R").getBytes(StandardCharsets.ISO_8859_1);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            value.accept(new COSWriter(out));
        } catch (final IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }

    public void nextPair() {
        current++;
    }
}
