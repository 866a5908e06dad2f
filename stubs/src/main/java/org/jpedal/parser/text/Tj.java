/*
 * Stand-in for the PDF engine's text operator decoder (org.jpedal.parser.text.Tj): shows the strings of a
 * piece of text content (the literal strings of Tj/TJ operators, with Td moving the line) as glyphs on the
 * renderer, advancing by the font's glyph widths, in the graphics state set last.
 */
package org.jpedal.parser.text;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.color.PdfPaint;
import org.jpedal.fonts.PdfFont;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.TextState;
import org.jpedal.render.DynamicVectorRenderer;

public class Tj {

    private final DynamicVectorRenderer renderer;
    private GraphicsState gs = new GraphicsState();

    public Tj(final DynamicVectorRenderer renderer) {
        this.renderer = renderer;
    }

    /** the state (colours) the glyphs are drawn in; a colour set in its colour space is the text colour */
    public void setGS(final GraphicsState gs) {
        this.gs = gs;
        final PdfPaint color = gs.nonstrokeColorSpace.getColor();
        if (color != null) {
            gs.setNonstrokeColor(color);
        }
    }

    /**
     * shows the strings in stream[start..end) in font from the text state's matrix on; a string
     * literal (Tj, TJ, ') is drawn, "tx ty Td" moves to the next line
     */
    public void TJ(final TextState textState, final PdfFont font, final byte[] stream, final int start, final int end, final boolean multipleTJs) {
        final List<Float> operands = new ArrayList<>();
        int i = start;
        while (i < end) {
            final char c = (char) (stream[i] & 0xff);
            if (c == '(') {
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                int depth = 1;
                for (i++; i < end && depth > 0; i++) {
                    int b = stream[i] & 0xff;
                    // Only the n, r and t escapes are translated here, so an octal escape such as
                    // \101 yields the text 101; PDF string syntax reads up to three octal digits
                    // after a backslash as one byte.
                    if (b == '\\' && i + 1 < end) {
                        b = stream[++i] & 0xff;
                        b = b == 'n' ? '\n' : b == 'r' ? '\r' : b == 't' ? '\t' : b;
                    } else if (b == '(') {
                        depth++;
                    } else if (b == ')' && --depth == 0) {
                        continue;
                    }
                    text.write(b);
                }
                show(textState, font, text.toString(Charset.forName("Cp1252")));
            } else if (Character.isDigit(c) || c == '-' || c == '.') {
                final int from = i;
                for (i++; i < end && (Character.isDigit(stream[i]) || stream[i] == '.'); i++) {
                    // the number's digits
                }
                operands.add(Float.parseFloat(new String(stream, from, i - from, Charset.forName("Cp1252"))));
            } else if (Character.isLetter(c)) {
                final int from = i;
                for (i++; i < end && Character.isLetter(stream[i]); i++) {
                    // the operator's letters
                }
                if ("Td".equals(new String(stream, from, i - from, Charset.forName("Cp1252"))) && operands.size() >= 2) {
                    moveLine(textState, operands.get(operands.size() - 2), operands.get(operands.size() - 1));
                }
                operands.clear();
            } else {
                i++;
            }
        }
    }

    private static void moveLine(final TextState ts, final float tx, final float ty) {
        final float[][] line = ts.getTMAtLineStart();
        ts.Tm = new float[][]{line[0].clone(), line[1].clone(),
                {line[0][0] * tx + line[1][0] * ty + line[2][0], line[0][1] * tx + line[1][1] * ty + line[2][1], 1}};
        ts.setTMAtLineStart();
    }

    private void show(final TextState ts, final PdfFont font, final String text) {
        final float size = ts.getTfs();
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            final float[][] trm = {{ts.Tm[0][0] * size, ts.Tm[0][1] * size, 0}, {ts.Tm[1][0] * size, ts.Tm[1][1] * size, 0}, {ts.Tm[2][0], ts.Tm[2][1], 1}};
            // The advance is the glyph width times the size only; the character spacing, word
            // spacing and horizontal scaling that PDF text showing adds are left out.
            final float width = font.getWidth(ch) * size;
            if (renderer != null) {
                renderer.drawGlyph(trm, String.valueOf(ch), ch, font, size * ts.Tm[0][0], width * ts.Tm[0][0], gs, null);
            }
            ts.Tm[2][0] += width * ts.Tm[0][0];
            ts.Tm[2][1] += width * ts.Tm[0][1];
        }
    }
}
