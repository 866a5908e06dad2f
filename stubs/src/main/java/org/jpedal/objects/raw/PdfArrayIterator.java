/*
 * Stand-in for the PDF engine's array reader (org.jpedal.objects.raw.PdfArrayIterator): steps through the
 * values of a PDF array. A reference reads as "num gen R", a name without its slash, null as "null".
 */
package org.jpedal.objects.raw;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

public class PdfArrayIterator {

    private final List<? extends COSBase> tokens;
    private int current;
    private final boolean rawDataNull;

    /** tokens null: no array at all (isRawDataNull), read as an empty one */
    public PdfArrayIterator(final List<? extends COSBase> tokens) {
        this.tokens = tokens == null ? List.of() : tokens;
        this.rawDataNull = tokens == null;
    }

    /** true when the array this reads was missing */
    public boolean isRawDataNull() {
        return rawDataNull;
    }

    public boolean hasMoreTokens() {
        return current < tokens.size();
    }

    public int getTokenCount() {
        return tokens.size();
    }

    public void resetToStart() {
        current = 0;
    }

    /** the next value as text; advance moves past it */
    public String getNextValueAsString(final boolean advance) {
        final COSBase value = tokens.get(current);
        if (advance) {
            current++;
        }
        if (value instanceof COSObject) {
            final COSObject ref = (COSObject) value;
            return ref.getObjectNumber() + " " + ref.getGenerationNumber() + " R";
        } else if (value instanceof COSName) {
            return ((COSName) value).getName();
        } else if (value instanceof COSString) {
            return ((COSString) value).getString();
        } else if (value instanceof COSInteger) {
            return String.valueOf(((COSInteger) value).longValue());
        } else if (value instanceof COSFloat) {
            return String.valueOf(((COSFloat) value).floatValue());
        } else if (value == null || value instanceof COSNull) {
            return "null";
        }
        return value.toString();
    }

    /** the next value as bytes (a string's raw bytes) */
    public byte[] getNextValueAsByte(final boolean advance) {
        final COSBase value = tokens.get(current);
        if (value instanceof COSString) {
            if (advance) {
                current++;
            }
            return ((COSString) value).getBytes();
        }
        return getNextValueAsString(advance).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** the next value (a name or string) as the int PdfDictionary gives its text; advance moves past it */
    public int getNextValueAsConstant(final boolean advance) {
        return PdfDictionary.getIntKey(getNextValueAsString(advance));
    }
}
