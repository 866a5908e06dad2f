/*
 * Stand-in for the PDF engine's name lookup (org.jpedal.io.NameLookup): the data that the document names in
 * its catalog's Names dictionary, here the XFAImages name tree (images an XFA template refers to by href).
 * PDFBox reads the tree; get gives the decoded data of the named stream.
 */
package org.jpedal.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.jpedal.utils.LogWriter;

public class NameLookup {

    private final Map<String, COSStream> streams = new HashMap<>();

    NameLookup(final PDDocument document) {
        final COSDictionary names = document.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.NAMES);
        if (names != null) {
            read(names.getCOSDictionary(COSName.getPDFName("XFAImages")));
        }
    }

    private void read(final COSDictionary node) {
        if (node == null) {
            return;
        }
        final COSArray pairs = node.getCOSArray(COSName.NAMES);
        for (int i = 0; pairs != null && i + 1 < pairs.size(); i += 2) {
            final COSBase name = pairs.getObject(i), value = pairs.getObject(i + 1);
            if (name instanceof COSString && value instanceof COSStream) {
                streams.put(((COSString) name).getString(), (COSStream) value);
            }
        }
        final COSArray kids = node.getCOSArray(COSName.KIDS);
        for (int i = 0; kids != null && i < kids.size(); i++) {
            final COSBase kid = kids.getObject(i);
            if (kid instanceof COSDictionary) {
                read((COSDictionary) kid);
            }
        }
    }

    public boolean containsKey(final String name) {
        return streams.containsKey(name);
    }

    /** the decoded data (byte[]) of the stream with that name, or null */
    public Object get(final String name) {
        final COSStream stream = streams.get(name);
        if (stream == null) {
            return null;
        }
        try (InputStream in = stream.createInputStream()) {
            return in.readAllBytes();
        } catch (final IOException e) {
            LogWriter.writeLog("Named data " + name + " not read: " + e.getMessage());
            return null;
        }
    }
}
