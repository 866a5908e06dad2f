/*
 * Stand-in for the PDF engine's PDF object (org.jpedal.objects.raw.PdfObject): a PDF dictionary (or stream)
 * read through the int keys of PdfDictionary. It wraps a PDFBox COSDictionary; missing entries give null,
 * or -1 for ints and name constants.
 */
package org.jpedal.objects.raw;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.jpedal.utils.LogWriter;

/**
 * Every key is looked up by scanning the wrapped PDFBox dictionary and mapping each name through
 * PdfDictionary.getIntKey, while JPedal's PdfObject holds its own decoded values.
 */
public class PdfObject {

    private static final int FLAGS = PdfDictionary.getIntKey("Flags");

    private final COSDictionary dictionary;
    private final COSObjectKey ref;

    public PdfObject(final COSDictionary dictionary, final COSObjectKey ref) {
        this.dictionary = dictionary;
        this.ref = ref != null ? ref : dictionary.getKey();
    }

    /** the PDFBox dictionary behind this object */
    public COSDictionary getCOSObject() {
        return dictionary;
    }

    /** the entry whose name maps to key, unresolved (a reference stays a COSObject) */
    private COSBase getRaw(final int key) {
        for (final Map.Entry<COSName, COSBase> e : dictionary.entrySet()) {
            if (PdfDictionary.getIntKey(e.getKey().getName()) == key) {
                return e.getValue();
            }
        }
        return null;
    }

    /** the entry whose name maps to key, resolved; null when missing */
    COSBase getRawValue(final int key) {
        return get(key);
    }

    private COSBase get(final int key) {
        final COSBase value = getRaw(key);
        return value instanceof COSObject ? ((COSObject) value).getObject() : value;
    }

    public PdfObject getDictionary(final int key) {
        final COSBase raw = getRaw(key);
        final COSBase value = raw instanceof COSObject ? ((COSObject) raw).getObject() : raw;
        if (value instanceof COSDictionary) {
            return new PdfObject((COSDictionary) value, raw instanceof COSObject ? raw.getKey() : null);
        }
        return null;
    }

    /** a string or name value as text */
    public String getTextStreamValue(final int key) {
        final COSBase value = get(key);
        if (value instanceof COSString) {
            return ((COSString) value).getString();
        } else if (value instanceof COSName) {
            return ((COSName) value).getName();
        }
        return null;
    }

    public int getNameAsConstant(final int key) {
        final COSBase value = get(key);
        return value instanceof COSName ? PdfDictionary.getIntKey(((COSName) value).getName()) : -1;
    }

    /** the number under key; a missing one gives -1, a missing action /Flags its PDF default 0 */
    public int getInt(final int key) {
        final COSBase value = get(key);
        return value instanceof COSNumber ? ((COSNumber) value).intValue() : key == FLAGS ? 0 : -1;
    }

    /** an array value, or a single name or string value as a one-token array; a missing one gives an empty iterator whose isRawDataNull() is true */
    public PdfArrayIterator getMixedArray(final int key) {
        final COSBase value = get(key);
        if (value instanceof COSArray) {
            return new PdfArrayIterator(((COSArray) value).toList());
        } else if (value instanceof COSName || value instanceof COSString) {
            return new PdfArrayIterator(List.of(value));
        }
        return new PdfArrayIterator(null);
    }

    /** the decoded data of a stream, or null when this is no stream */
    public byte[] getDecodedStream() {
        if (!(dictionary instanceof COSStream)) {
            return null;
        }
        try (InputStream in = ((COSStream) dictionary).createInputStream()) {
            return in.readAllBytes();
        } catch (final IOException e) {
            LogWriter.writeLog("Stream " + getObjectRefAsString() + " not decoded: " + e.getMessage());
            return null;
        }
    }

    /** object number of this object, 0 when it is a direct object */
    public int getObjectRefID() {
        return ref == null ? 0 : (int) ref.getNumber();
    }

    public String getObjectRefAsString() {
        return ref == null ? "" : ref.getNumber() + " " + ref.getGeneration() + " R";
    }

    // ---- values set by the code (the XFA layer builds its form objects with these)

    /** the object key of a reference "num gen R", null for any other text (a direct object) */
    static COSObjectKey parseRef(final String ref) {
        final String[] parts = ref == null ? new String[0] : ref.trim().split("\\s+");
        try {
            return parts.length == 3 && "R".equals(parts[2]) ? new COSObjectKey(Long.parseLong(parts[0]), Integer.parseInt(parts[1])) : null;
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * stores value under key: under the PDF name the dictionary already has for key, else under the
     * name of key (a name of up to 4 characters is the PDF name itself; a longer one is given a short
     * name with the same int)
     */
    void put(final int key, final COSBase value) {
        COSName name = null;
        for (final COSName existing : dictionary.keySet()) {
            if (PdfDictionary.getIntKey(existing.getName()) == key) {
                name = existing;
            }
        }
        if (name == null) {
            name = nameOf(key);
        }
        if (value == null) {
            dictionary.removeItem(name);
        } else {
            dictionary.setItem(name, value);
        }
    }

    public void setDictionary(final int key, final PdfObject value) {
        put(key, value == null ? null : value.getCOSObject());
    }

    public void setTextStreamValue(final int key, final byte[] value) {
        put(key, value == null ? null : new COSString(value));
    }

    public void setTextStreamValue(final int key, final String value) {
        put(key, value == null ? null : new COSString(value));
    }

    /** a name value, e.g. a font's BaseFont */
    public void setName(final int key, final String value) {
        put(key, value == null ? null : COSName.getPDFName(value));
    }

    public void setName(final int key, final byte[] value) {
        put(key, value == null ? null : COSName.getPDFName(new String(value, StandardCharsets.ISO_8859_1)));
    }

    /** a name value given by its int (as getNameAsConstant returns it) */
    public void setConstant(final int key, final int constant) {
        put(key, nameOf(constant));
    }

    /** the shortest name whose int is key: each base-256 digit of key is a character (digit + 48) */
    private static COSName nameOf(final int key) {
        final StringBuilder chars = new StringBuilder();
        for (long k = key & 0xffffffffL; k > 0; k /= 256) {
            chars.insert(0, (char) (k % 256 + 48));
        }
        return COSName.getPDFName(chars.toString());
    }

    public void setIntNumber(final int key, final int value) {
        put(key, COSInteger.get(value));
    }

    public void setFloatArray(final int key, final float[] values) {
        COSArray array = null;
        if (values != null) {
            array = new COSArray();
            array.setFloatArray(values);
        }
        put(key, array);
    }

    // ---- members the HTML form output reads ----

    public boolean getBoolean(final int key) {
        final COSBase value = get(key);
        return value instanceof COSBoolean && ((COSBoolean) value).getValue();
    }

    /** an array of numbers, or null */
    public float[] getFloatArray(final int key) {
        final COSBase value = get(key);
        if (!(value instanceof COSArray)) {
            return null;
        }
        final float[] values = ((COSArray) value).toFloatArray();
        return values.length == 0 ? null : values;
    }

    /** the raw bytes of a string value, or null */
    public byte[] getTextStreamValueAsByte(final int key) {
        final COSBase value = get(key);
        return value instanceof COSString ? ((COSString) value).getBytes() : null;
    }

    /** an array of references as "num gen R" bytes each (other values as their text), or null */
    public byte[][] getKeyArray(final int key) {
        final COSBase value = get(key);
        if (!(value instanceof COSArray)) {
            return null;
        }
        final PdfArrayIterator it = new PdfArrayIterator(((COSArray) value).toList());
        final byte[][] values = new byte[it.getTokenCount()][];
        for (int i = 0; i < values.length; i++) {
            values[i] = it.getNextValueAsString(true).getBytes(StandardCharsets.ISO_8859_1);
        }
        return values;
    }

    public PdfKeyPairsIterator getKeyPairsIterator() {
        return new PdfKeyPairsIterator(dictionary);
    }

    /** the same PDF dictionary */
    @Override
    public boolean equals(final Object other) {
        return other instanceof PdfObject && ((PdfObject) other).dictionary == dictionary;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(dictionary);
    }
}
