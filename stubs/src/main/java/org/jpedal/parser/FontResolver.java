/*
 * Stand-in for the PDF engine's font resolver (org.jpedal.parser.FontResolver): turns a font resource waiting
 * in the cache into the engine's font, with PDFBox reading the font dictionary and the content decoder's
 * font conversion (name, style, web font data).
 */
package org.jpedal.parser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.jpedal.fonts.PdfFont;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.utils.LogWriter;

public final class FontResolver {

    private FontResolver() {
    }

    /** the font of resource id in cache.unresolvedFonts; one that cannot be read is a font named id, not embedded */
    public static PdfFont resolveFont(final GraphicsState gs, final PdfStreamDecoder streamDecoder, final String id,
                                      final PdfFontFactory factory, final PdfObjectCache cache) {
        final byte[] data = cache.unresolvedFonts.get(id) instanceof byte[] ? (byte[]) cache.unresolvedFonts.get(id) : null;
        final PdfFont unread = new PdfFont(id, id, false, false, false, null, null);
        if (data == null) {
            return unread;
        }
        try {
            final String text = new String(data, StandardCharsets.ISO_8859_1).trim();
            final COSDictionary dictionary;
            if (text.matches("\\d+\\s+\\d+\\s+R")) {
                final PdfObject font = factory.currentPdfFile.readObject(text);
                dictionary = font == null ? null : font.getCOSObject();
            } else {
                final Object token = new PDFStreamParser(data).parseNextToken();
                dictionary = token instanceof COSDictionary ? (COSDictionary) token : null;
            }
            return dictionary == null ? unread : PdfStreamDecoder.createPdfFont(PDFontFactory.createFont(dictionary));
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog("Font " + id + " not read: " + e.getMessage());
            return unread;
        }
    }
}
