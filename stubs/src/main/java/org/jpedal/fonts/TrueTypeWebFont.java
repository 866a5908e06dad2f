/*
 * Part of the PDF engine stand-in (the engine's font conversion for web output): a TrueType font embedded
 * in a PDF often lacks the tables a browser needs (cmap from Unicode, OS/2, name, post), and its glyphs
 * are reached by character codes, not by Unicode. This rewrites the font with a Unicode cmap built from
 * the PDF font's code -> Unicode -> glyph mapping and adds the other tables when they are missing.
 */
package org.jpedal.fonts;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class TrueTypeWebFont {

    private TrueTypeWebFont() {
    }

    /**
     * @param ttf the embedded font program
     * @param unicodeToGlyph Unicode code point -> glyph id of the glyphs the PDF font reaches
     * @return the font with a Unicode cmap and the tables browsers require
     */
    public static byte[] complete(final byte[] ttf, final Map<Integer, Integer> unicodeToGlyph, final String name,
                                  final boolean bold, final boolean italic) {
        final ByteBuffer in = ByteBuffer.wrap(ttf);
        final int numTables = in.getShort(4) & 0xFFFF;
        final Map<String, byte[]> tables = new TreeMap<>();
        for (int i = 0; i < numTables; i++) {
            final int record = 12 + 16 * i;
            final String tag = new String(ttf, record, 4, StandardCharsets.ISO_8859_1);
            final int offset = in.getInt(record + 8), length = in.getInt(record + 12);
            final byte[] table = new byte[length];
            System.arraycopy(ttf, offset, table, 0, length);
            tables.put(tag, table);
        }
        final ByteBuffer head = ByteBuffer.wrap(tables.get("head"));
        final ByteBuffer hhea = ByteBuffer.wrap(tables.get("hhea"));
        final TreeMap<Integer, Integer> map = new TreeMap<>(unicodeToGlyph);
        tables.put("cmap", cmap(map));
        tables.putIfAbsent("OS/2", os2(map, hhea, bold, italic));
        tables.putIfAbsent("name", name(name, bold, italic));
        tables.putIfAbsent("post", ByteBuffer.allocate(32).putInt(0x00030000).putInt(0)
                .putShort((short) (-head.getShort(18) / 10)).putShort((short) (head.getShort(18) / 20)).array());
        return write(tables);
    }

    /** format 4 over the Basic Multilingual Plane: one segment per run of codes with consecutive glyphs */
    private static byte[] cmap(final TreeMap<Integer, Integer> map) {
        final java.util.List<int[]> runs = new java.util.ArrayList<>(); // {start, end, delta}
        for (final Map.Entry<Integer, Integer> e : map.entrySet()) {
            final int u = e.getKey(), delta = e.getValue() - u;
            final int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            // Keys ascend, so the first code point from 0xFFFF up ends the loop, and those code
            // points get no cmap entry in this stub.
            if (u >= 0xFFFF || runs.size() > 8000 && (last[1] + 1 != u || last[2] != delta)) {
                break;
            } else if (last != null && last[1] + 1 == u && last[2] == delta) {
                last[1] = u;
            } else {
                runs.add(new int[]{u, u, delta});
            }
        }
        runs.add(new int[]{0xFFFF, 0xFFFF, 1});
        final int segments = runs.size();
        final int log = 31 - Integer.numberOfLeadingZeros(segments);
        final ByteBuffer b = ByteBuffer.allocate(12 + 16 + segments * 8);
        b.putShort((short) 0).putShort((short) 1).putShort((short) 3).putShort((short) 1).putInt(12);
        b.putShort((short) 4).putShort((short) (16 + segments * 8)).putShort((short) 0).putShort((short) (segments * 2))
                .putShort((short) (2 << log)).putShort((short) log).putShort((short) (segments * 2 - (2 << log)));
        runs.forEach(r -> b.putShort((short) r[1]));
        b.putShort((short) 0);
        runs.forEach(r -> b.putShort((short) r[0]));
        runs.forEach(r -> b.putShort((short) r[2]));
        return b.array(); // idRangeOffset all 0
    }

    /** version 4 with the vertical metrics of hhea */
    private static byte[] os2(final TreeMap<Integer, Integer> map, final ByteBuffer hhea, final boolean bold, final boolean italic) {
        final short ascender = hhea.getShort(4), descender = hhea.getShort(6), lineGap = hhea.getShort(8);
        final ByteBuffer b = ByteBuffer.allocate(96);
        b.putShort((short) 4).putShort((short) 0).putShort((short) (bold ? 700 : 400)).putShort((short) 5).putShort((short) 0);
        b.position(b.position() + 20 + 2 + 10 + 16);
        b.put("PDFB".getBytes(StandardCharsets.ISO_8859_1));
        b.putShort((short) ((italic ? 1 : 0) | (bold ? 0x20 : 0) | (!bold && !italic ? 0x40 : 0)));
        final int first = map.isEmpty() ? 0x20 : map.firstKey();
        final int last = map.isEmpty() ? 0x20 : map.lastKey();
        b.putShort((short) Math.min(first, 0xFFFF)).putShort((short) Math.min(last, 0xFFFF));
        b.putShort(ascender).putShort(descender).putShort(lineGap).putShort(ascender).putShort((short) -descender);
        b.putInt(1).putInt(0);
        return b.array();
    }

    private static byte[] name(final String family, final boolean bold, final boolean italic) {
        final String style = bold ? (italic ? "Bold Italic" : "Bold") : (italic ? "Italic" : "Regular");
        final String[] names = {family, style, family + ' ' + style, family + ' ' + style, family.replaceAll("[^A-Za-z0-9-]", "") + '-' + style.replace(" ", "")};
        final int[] ids = {1, 2, 3, 4, 6};
        final ByteArrayOutputStream strings = new ByteArrayOutputStream();
        final ByteBuffer b = ByteBuffer.allocate(6 + 12 * ids.length);
        b.putShort((short) 0).putShort((short) ids.length).putShort((short) (6 + 12 * ids.length));
        for (int i = 0; i < ids.length; i++) {
            final byte[] text = names[i].getBytes(StandardCharsets.UTF_16BE);
            b.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) ids[i])
                    .putShort((short) text.length).putShort((short) strings.size());
            strings.writeBytes(text);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(b.array());
        out.writeBytes(strings.toByteArray());
        return out.toByteArray();
    }

    private static byte[] write(final Map<String, byte[]> tables) {
        final int n = tables.size();
        final int log = 31 - Integer.numberOfLeadingZeros(n);
        int size = 12 + 16 * n;
        for (final byte[] t : tables.values()) {
            size += (t.length + 3) & ~3;
        }
        final ByteBuffer out = ByteBuffer.allocate(size);
        out.putInt(0x00010000).putShort((short) n).putShort((short) (16 << log)).putShort((short) log).putShort((short) (n * 16 - (16 << log)));
        ByteBuffer.wrap(tables.get("head")).putInt(8, 0);
        int offset = 12 + 16 * n;
        int headOffset = 0;
        for (final Map.Entry<String, byte[]> e : tables.entrySet()) {
            final byte[] t = e.getValue();
            out.put(e.getKey().getBytes(StandardCharsets.ISO_8859_1)).putInt(checksum(t, 0, t.length)).putInt(offset).putInt(t.length);
            if ("head".equals(e.getKey())) {
                headOffset = offset;
            }
            final int record = out.position();
            out.position(offset);
            out.put(t);
            offset += (t.length + 3) & ~3;
            out.position(record);
        }
        final byte[] font = out.array();
        out.putInt(headOffset + 8, (int) (0xB1B0AFBAL - checksum(font, 0, font.length)));
        return font;
    }

    private static int checksum(final byte[] data, final int start, final int length) {
        long sum = 0;
        for (int i = start; i < start + length; i += 4) {
            long word = 0;
            for (int j = 0; j < 4; j++) {
                word = (word << 8) | (i + j < start + length ? data[i + j] & 0xFF : 0);
            }
            sum += word;
        }
        return (int) sum;
    }
}
