/*
 * Stand-in for the PDF engine's object reader (org.jpedal.io.PdfObjectReader): the open document as the
 * form code reads it. PDFBox resolves objects when they are read, so checkResolved has nothing left to do.
 */
package org.jpedal.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.utils.LogWriter;

public class PdfObjectReader {

    private final PDDocument document;
    private final PdfFileReader objectReader;

    public PdfObjectReader(final PDDocument document) {
        this.document = document;
        this.objectReader = new PdfFileReader(document);
    }

    public PDDocument getDocument() {
        return document;
    }

    public PdfFileReader getObjectReader() {
        return objectReader;
    }

    /** the dictionary or stream with reference "num gen R", or null */
    public PdfObject readObject(final String objRef) {
        final String[] parts = objRef.trim().split("\\s+");
        if (parts.length < 2) {
            return null;
        }
        final COSObjectKey key = new COSObjectKey(Long.parseLong(parts[0]), Integer.parseInt(parts[1]));
        final COSObject ref = document.getDocument().getObjectFromPool(key);
        final COSBase value = ref == null ? null : ref.getObject();
        return value instanceof COSDictionary ? new PdfObject((COSDictionary) value, key) : null;
    }

    public void checkResolved(final PdfObject pdfObject) {
    }

    /** the page labels (String[], entry i for page i + 1), or null when the document has none */
    public Object getPageLabels() {
        try {
            final PDPageLabels labels = document.getDocumentCatalog().getPageLabels();
            return labels == null ? null : labels.getLabelsByPageIndices();
        } catch (final IOException e) {
            LogWriter.writeLog(e);
            return null;
        }
    }

    /**
     * fills pdfObject, made empty with its reference, from the file: the entries of the object with
     * that reference and, when both are streams, its data (still encoded, as getDecodedStream expects)
     */
    public void readObject(final PdfObject pdfObject) {
        final PdfObject read = readObject(pdfObject.getObjectRefAsString());
        if (read == null) {
            return;
        }
        final COSDictionary source = read.getCOSObject(), target = pdfObject.getCOSObject();
        target.addAll(source);
        if (source instanceof COSStream && target instanceof COSStream) {
            try (InputStream in = ((COSStream) source).createRawInputStream();
                 OutputStream out = ((COSStream) target).createRawOutputStream()) {
                in.transferTo(out);
            } catch (final IOException e) {
                LogWriter.writeLog("Stream " + pdfObject.getObjectRefAsString() + " not read: " + e.getMessage());
            }
        }
    }

    /** the document's named embedded data (XFA images) */
    public NameLookup getNamesLookup() {
        // A new lookup is built on every call, so the XFAImages tree is read again each time.
        return new NameLookup(document);
    }
}
