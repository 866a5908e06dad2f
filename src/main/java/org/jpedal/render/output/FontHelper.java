/*
 * Collects a FontMapper for each PDF font on one page, and builds the @font-face rules for the
 * embedded fonts the page's text actually used. FontMapper.getFont registers each embedded font
 * under the exact family string it returns. markFontUsed records the family strings that text
 * styles wrote, and getFontFaces writes a rule only for strings found in both, in the order they
 * were first marked. Each source in a rule is written to disk once per document, using the set of
 * file names in the display's shared DocumentState, or is inlined as a base64 data URI when the
 * display embeds images. toWoff repacks the raw font tables whenever the WOFF format is included.
 */
package org.jpedal.render.output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.Deflater;

import org.jpedal.fonts.PdfFont;

/**
 * The fonts of one page: a FontMapper for each PDF font, and the @font-face rules of the embedded
 * fonts the page's text used. Font files go to {@code fonts/} under the output root, once per
 * document, as WOFF and/or the font's own TrueType/OpenType data (the included font formats of the
 * options); with embedded images they go into the rules as data URIs instead.
 */
public class FontHelper {

    private final OutputDisplay display;
    /**
     * Keyed by object identity, so two PdfFont objects that compare equal still get separate
     * mappers.
     */
    private final Map<PdfFont, FontMapper> mappers = new IdentityHashMap<>();
    /**
     * Maps a family string, exactly as FontMapper.getFont returns it, to its font; a later put
     * under the same string replaces the font but keeps the first insertion position.
     */
    private final Map<String, PdfFont> webFonts = new LinkedHashMap<>();
    /**
     * Holds families in the order first marked; duplicates are ignored, so each rule is written at
     * most once per page.
     */
    private final Set<String> usedFamilies = new LinkedHashSet<>();

    FontHelper(final OutputDisplay display) {
        this.display = display;
    }

    FontMapper getFontMapper(final PdfFont font) {
        // The mapper is built on the first request, so its family, weight and style are fixed from
        // the font's state at that moment.
        return mappers.computeIfAbsent(font, FontMapper::new);
    }

    void registerWebFont(final String family, final PdfFont font) {
        webFonts.put(family, font);
    }

    /**
     * @param family the family list a text style was written with
     */
    public void markFontUsed(final String family) {
        usedFamilies.add(family);
    }

    /**
     * @param forStandaloneSvg true when the rules go into an SVG file inside the page's folder, so
     *                         font URLs start with "../"
     * @return the @font-face rules of the embedded fonts used on the page
     */
    public List<String> getFontFaces(final boolean forStandaloneSvg) {
        final List<String> faces = new ArrayList<>();
        // Walks the marked families, not the registered ones, so an embedded font whose text was
        // never marked gets no rule. A marked family with no registered font, such as a list of
        // installed fonts only, is skipped.
        for (final String family : usedFamilies) {
            final PdfFont font = webFonts.get(family);
            if (font != null) {
                faces.add(getFontFace(font, forStandaloneSvg ? "../fonts/" : "fonts/"));
            }
        }
        return faces;
    }

    private String getFontFace(final PdfFont font, final String urlPrefix) {
        // Uses the same web name FontMapper put in quotes at the head of its family list, so the
        // rule's font-family matches the CSS that refers to it.
        final String webName = getWebName(font);
        final byte[] data = font.getWebFontData();
        // Any type other than "otf" is written as TrueType.
        final boolean isOpenType = "otf".equals(font.getWebFontType());
        final String rawFormat = isOpenType ? "opentype" : "truetype";
        final String rawExtension = isOpenType ? ".otf" : ".ttf";

        boolean includeWoff = false;
        boolean includeRaw = false;
        // Only the WOFF and OTF options are checked; the OTF option stands for the font's own
        // data, whichever of the two types it is.
        for (final ConversionOptions.Font format : display.getConversionOptions().getIncludedFonts()) {
            includeWoff |= format == ConversionOptions.Font.WOFF;
            includeRaw |= format == ConversionOptions.Font.OTF;
        }
        // An empty format list, or one without WOFF, still yields the raw source, so src is never
        // empty.
        if (!includeWoff) {
            // EOT cannot be made from the font data, so the font's own data stands in for it
            includeRaw = true;
        }

        final List<String> sources = new ArrayList<>();
        // WOFF is listed first, so a browser that reads it takes the smaller file before the raw
        // font.
        if (includeWoff) {
            sources.add(getSource(webName + ".woff", toWoff(data), "font/woff", "woff", urlPrefix));
        }
        if (includeRaw) {
            sources.add(getSource(webName + rawExtension, data, isOpenType ? "font/otf" : "font/ttf", rawFormat, urlPrefix));
        }
        // Example: with both formats and a TrueType font whose web name is Arial_F1, src lists
        // url('fonts/Arial_F1.woff') format('woff') followed by url('fonts/Arial_F1.ttf')
        // format('truetype').
        return "@font-face {\n\tfont-family: '" + webName + "';\n\tsrc: " + String.join(",\n\t\t", sources) + ";\n}";
    }

    private String getSource(final String fileName, final byte[] data, final String mimeType, final String format, final String urlPrefix) {
        final String url;
        if (display.embedImageAsBase64) {
            // The data URI carries the whole file inside the rule, so nothing is written to disk
            // and the URL prefix is not used.
            url = "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(data);
        } else {
            // add on the synchronized set returns false when a page of the same document already
            // claimed this file name, so each font file is written only once.
            if (display.getDocumentState().writtenFonts.add(fileName)) {
                // The file always goes under fonts/ in the output root; the prefix only changes
                // how the rule points at it.
                display.getIO().writeFileFromStream(display.rootDir, "fonts/" + fileName, new ByteArrayInputStream(data));
            }
            url = urlPrefix + fileName;
        }
        return "url('" + url + "') format('" + format + "')";
    }

    /**
     * Gives an embedded font its web name: the name its @font-face rule declares.
     *
     * @param font         the font, renamed in place
     * @param base64Fonts  true when the fonts are embedded as data URIs (the name is the same)
     * @param isFormFont   true for a font of the form fields (the name is the same)
     * @param fontMode     font mode of the output (the name is the same)
     */
    public static void setHTMLName(final PdfFont font, final boolean base64Fonts, final boolean isFormFont, final int fontMode) {
        font.setBaseFontName(getWebName(font));
    }

    /**
     * @return the base font name without a subset prefix such as "ABCDEF+"
     */
    static String getFontName(final PdfFont font) {
        // A null base name is treated as empty, so the result is an empty name rather than an
        // exception.
        final String name = font.getBaseFontName() == null ? "" : font.getBaseFontName();
        final int plus = name.indexOf('+');
        // Only a '+' at index 6, after exactly six characters, counts as a subset tag:
        // "ABCDEF+Arial" gives "Arial", while "Foo+Bar" stays whole.
        return plus == 6 ? name.substring(7) : name;
    }

    /**
     * @return a name for the font that is unique in the document and safe in CSS and file names
     */
    static String getWebName(final PdfFont font) {
        // Appending the font ID keeps fonts with the same name apart. Every character other than a
        // letter, digit, '_' or '-' becomes '_', so "ABCDEF+Times New Roman" with font ID 5 gives
        // "Times_New_Roman_5".
        return (getFontName(font) + '_' + font.getFontID()).replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /**
     * Packs TrueType/OpenType data as WOFF 1.0: each table zlib-compressed when that makes it
     * smaller. Data that is not a valid font is returned unchanged.
     */
    static byte[] toWoff(final byte[] sfnt) {
        try {
            final ByteBuffer in = ByteBuffer.wrap(sfnt);
            // The table count is read unsigned from offset 4 of the sfnt header; input too short
            // for it throws, and the catch returns the data unchanged.
            final int numTables = in.getShort(4) & 0xFFFF;
            // Sorts tables by tag compared as unsigned 32-bit values, the ascending order the WOFF
            // table directory requires.
            final TreeMap<Integer, int[]> tables = new TreeMap<>((a, b) -> Integer.compareUnsigned(a, b));
            // Size of the font rebuilt from this data: the 12-byte header, 16 bytes per directory
            // entry, and each table padded to a multiple of four. Two tables of 10 and 8 bytes
            // give 12 + 32 + 12 + 8 = 64.
            int totalSfntSize = 12 + 16 * numTables;
            for (int i = 0; i < numTables; i++) {
                final int entry = 12 + 16 * i;
                final int length = in.getInt(entry + 12);
                // Each sfnt directory entry is tag, checksum, offset, length; it is kept here as
                // tag to {checksum, offset, length}.
                tables.put(in.getInt(entry), new int[]{in.getInt(entry + 4), in.getInt(entry + 8), length});
                totalSfntSize += (length + 3) & ~3;
            }
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final ByteBuffer directory = ByteBuffer.allocate(20 * numTables);
            // Table data starts after the 44-byte WOFF header and one 20-byte directory entry per
            // table.
            int offset = 44 + 20 * numTables;
            for (final Map.Entry<Integer, int[]> table : tables.entrySet()) {
                final int[] t = table.getValue();
                byte[] bytes = new byte[t[2]];
                // An offset or length outside the input throws, and the whole conversion falls
                // back to the raw data.
                System.arraycopy(sfnt, t[1], bytes, 0, t[2]);
                final byte[] compressed = deflate(bytes);
                // A table is stored compressed only when strictly smaller; a reader tells the two
                // cases apart by comparing the stored length with the original length written next
                // to it.
                if (compressed.length < bytes.length) {
                    bytes = compressed;
                }
                // Writes the WOFF entry: tag, offset in the WOFF file, stored length, original
                // length, original checksum.
                directory.putInt(table.getKey()).putInt(offset).putInt(bytes.length).putInt(t[2]).putInt(t[0]);
                data.write(bytes);
                // Pads to four bytes: 13 stored bytes get 3 bytes of padding, 16 get none.
                final int padding = (4 - bytes.length % 4) % 4;
                data.write(new byte[padding]);
                // When the loop ends, offset is the total WOFF length; it is used in the header
                // and as the output buffer's initial size.
                offset += bytes.length + padding;
            }
            final ByteBuffer header = ByteBuffer.allocate(44);
            // Header fields in WOFF order: flavor copied from the sfnt's first four bytes, total
            // length, table count, a reserved zero, totalSfntSize, and version 1.0. The metadata
            // and private-block fields stay zero from allocate.
            header.putInt(0x774F4646).putInt(in.getInt(0)).putInt(offset).putShort((short) numTables).putShort((short) 0)
                    .putInt(totalSfntSize).putShort((short) 1).putShort((short) 0);
            final ByteArrayOutputStream woff = new ByteArrayOutputStream(offset);
            woff.write(header.array());
            woff.write(directory.array());
            data.writeTo(woff);
            return woff.toByteArray();
        } catch (final RuntimeException | java.io.IOException e) {
            return sfnt;
        }
    }

    private static byte[] deflate(final byte[] bytes) {
        // Deflater's default mode writes zlib-wrapped data, the form WOFF tables are stored in;
        // BEST_COMPRESSION trades time for smaller files.
        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(bytes);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        final byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            // Loops until finish() has been fully honoured, so output larger than one 8 KB buffer
            // is drained completely.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // end() frees the native zlib memory at once rather than leaving it to garbage collection.
        deflater.end();
        return out.toByteArray();
    }
}
