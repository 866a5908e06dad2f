/*
 * Groups glyphs into runs for text output. The constructor takes the first glyph, and each
 * addGlyph call either appends the next glyph or returns false so the caller starts a new block.
 * Along the way it builds the text, one spacing value per character, the word and letter spacing
 * sums, and the end point of the last advance, which the next glyph's gap is measured from. Glyphs
 * must be offered in drawing order, since every gap is taken from the previous glyph's end. The
 * getters give the writers the text, the first glyph's matrix, bounds and spacings.
 */
package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A run of glyphs written as one text element: same font, size, colours, orientation and clip, on
 * one baseline, without wide gaps. Positions are in PDF user space.
 * <p>
 * A glyph joins the block when it has the block's style key, sits on the block's baseline and
 * starts no more than {@link #MAX_GAP} em after the end of the previous glyph (nor more than
 * {@link #MAX_OVERLAP} em before it). A gap of at least {@link #SPACE_GAP} em between two glyphs
 * that are not spaces is written as an inserted space. Every other difference between where a glyph
 * starts and where the previous glyph's advance ended is kept as spacing: per character for SVG,
 * and as average letter and word spacing for HTML.
 */
public class TextBlock {

    /** a gap of this many em between two glyphs stands for a space */
    static final float SPACE_GAP = 0.15f;
    /** the width, in em, taken for an inserted space */
    static final float SPACE_WIDTH = 0.25f;
    /** a baseline this many em away is another line */
    static final float LINE_TOLERANCE = 0.2f;
    /** a gap of more than this many em starts a new block */
    static final float MAX_GAP = 3f;
    /** a glyph starting more than this many em before the previous one's end starts a new block */
    static final float MAX_OVERLAP = 0.5f;

    /**
     * Copy of the first glyph's matrix; its origin (row 2) is where the width and bounds are
     * measured from.
     */
    private final float[][] trm;
    private final float fontSize;
    /**
     * Unit vector along the baseline, taken from the first glyph's x axis; gaps are measured along
     * it.
     */
    private final float dirX, dirY;
    /**
     * Unit vector across the baseline, toward the side the glyphs stand on; the line test and the
     * bounds are measured along it.
     */
    private final float normalX, normalY;
    private final String styleKey;
    private final FontMapper fontMapper;
    private final int fillColor;
    private final int strokeColor;
    private final BasicStroke stroke;
    private final OutputClip clipPath;
    private final boolean isNewLine;
    private final boolean keepGlyphsSeparate;
    private final boolean separateToWords;

    /**
     * Holds inserted spaces as well as the glyph text.
     */
    private final StringBuilder outputText = new StringBuilder();
    /**
     * Leaves out only inserted spaces; space glyphs that were drawn stay in both texts.
     */
    private final StringBuilder outputTextWithoutSpaces = new StringBuilder();
    private final List<OutputGlyph> glyphs = new ArrayList<>();
    /**
     * One entry per character of outputText, so its indices match getOutputString(true).
     */
    private final List<Float> spacingValues = new ArrayList<>();
    /**
     * One entry per glyph that follows a space, inserted or drawn, in the order they were added.
     */
    private final List<Float> wordSpacings = new ArrayList<>();
    /**
     * Sum of the shifts of glyphs that do not follow a space.
     */
    private float charSpacingSum;
    /**
     * End of the last glyph's advance in user space; the next glyph's gap and its offset from the
     * line are measured from here.
     */
    private float endX, endY;
    /**
     * Set only when addGlyph turns a glyph away at a gap wide enough for a space.
     */
    private boolean trailingSpace;

    /**
     * Starts a block with its first glyph.
     *
     * @param glyphTrm    the glyph's text rendering matrix in PDF user space
     * @param text        the glyph's text, not empty
     * @param advance     the glyph's advance in user space
     * @param fontSize    size of the text in user space
     * @param styleKey    what a glyph must share to join the block
     * @param stroke      stroke of outlined text, its width relative to the font size
     * @param isNewLine   true when the block starts a line
     */
    TextBlock(final float[][] glyphTrm, final String text, final float advance, final float fontSize, final String styleKey, final FontMapper fontMapper,
              final int fillColor, final int strokeColor, final BasicStroke stroke, final OutputClip clipPath, final boolean isNewLine,
              final boolean keepGlyphsSeparate, final boolean separateToWords) {
        // Rows are cloned so a caller reusing its matrix array cannot move the block afterwards.
        this.trm = new float[][]{glyphTrm[0].clone(), glyphTrm[1].clone(), glyphTrm[2].clone()};
        this.fontSize = fontSize;
        // A zero-length x axis leaves no direction, so the page x axis (1, 0) is used instead.
        final float length = (float) Math.hypot(glyphTrm[0][0], glyphTrm[0][1]);
        this.dirX = length == 0 ? 1 : glyphTrm[0][0] / length;
        this.dirY = length == 0 ? 0 : glyphTrm[0][1] / length;
        // the side of the baseline the glyphs stand on
        final float side = dirX * glyphTrm[1][1] - dirY * glyphTrm[1][0] < 0 ? -1 : 1;
        // The normal is the direction turned a quarter turn, flipped with side: for
        // [[10,0],[0,10],...] it is (0,1), and for [[10,0],[0,-10],...] it is (0,-1).
        this.normalX = -dirY * side;
        this.normalY = dirX * side;
        this.styleKey = styleKey;
        this.fontMapper = fontMapper;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.stroke = stroke;
        this.clipPath = clipPath;
        this.isNewLine = isNewLine;
        this.keepGlyphsSeparate = keepGlyphsSeparate;
        this.separateToWords = separateToWords;
        endX = glyphTrm[2][0];
        endY = glyphTrm[2][1];
        // The first glyph goes in with gap 0 and no inserted space; isFirst keeps it out of the
        // spacing sums.
        append(glyphTrm, text, advance, 0, false, true);
    }

    /**
     * @return true when a glyph at this matrix stands on the block's baseline
     */
    boolean isSameLine(final float[][] glyphTrm) {
        // Projects the offset from the previous glyph's end onto the normal; at font size 10, a
        // glyph up to 2 units above or below the baseline still counts as on the line.
        return Math.abs((glyphTrm[2][0] - endX) * normalX + (glyphTrm[2][1] - endY) * normalY) <= LINE_TOLERANCE * fontSize;
    }

    /**
     * Adds the glyph when it belongs to the block.
     *
     * @return false when the glyph must start a new block
     */
    boolean addGlyph(final float[][] glyphTrm, final String text, final float advance, final String glyphStyleKey) {
        if (!styleKey.equals(glyphStyleKey) || !isSameLine(glyphTrm)) {
            return false;
        }
        // Gap along the baseline from the previous glyph's end to this glyph's origin; it is
        // negative when the glyphs overlap.
        final float gap = (glyphTrm[2][0] - endX) * dirX + (glyphTrm[2][1] - endY) * dirY;
        // outputText is never empty here, as the constructor always appends the non-empty first
        // glyph.
        final boolean previousIsSpace = outputText.charAt(outputText.length() - 1) == ' ';
        final boolean isSpace = toOutputText(text).trim().isEmpty();
        // At font size 10, a gap of 2 is at least 1.5, so a space is inserted, unless a space
        // glyph on either side already separates the words.
        final boolean gapIsSpace = gap >= SPACE_GAP * fontSize && !previousIsSpace && !isSpace;

        // Beyond 0.5 em of overlap or 3 em of gap (5 and 30 units at size 10), the glyph starts a
        // new block. keepGlyphsSeparate gives every glyph its own block. separateToWords breaks at
        // a space-sized gap, or where a non-space follows a space glyph, so each block is one word
        // with its trailing spaces.
        if (gap < -MAX_OVERLAP * fontSize || gap > MAX_GAP * fontSize || keepGlyphsSeparate
                || separateToWords && (gapIsSpace || previousIsSpace && !isSpace)) {
            // Recorded so the caller can put a space between this block and the next.
            trailingSpace = gapIsSpace;
            return false;
        }
        append(glyphTrm, text, advance, gap, gapIsSpace, false);
        return true;
    }

    private void append(final float[][] glyphTrm, final String text, final float advance, final float gap, final boolean insertSpace, final boolean isFirst) {
        final String output = toOutputText(text);
        // The shift is what the gap adds beyond the previous glyph's advance.
        float shift = gap;
        if (insertSpace) {
            outputText.append(' ');
            spacingValues.add(0f);
            // The inserted space takes up 0.25 em of the gap: at size 10, a gap of 4 leaves a
            // shift of 1.5, while the space itself gets spacing 0.
            shift -= SPACE_WIDTH * fontSize;
        }
        if (!isFirst) {
            if (insertSpace || outputText.charAt(outputText.length() - 1) == ' ') {
                // A shift after a space, inserted or drawn, counts as word spacing; any other
                // shift goes into the letter spacing sum.
                wordSpacings.add(shift);
            } else {
                charSpacingSum += shift;
            }
        }
        // Only the glyph's first character carries the shift; further characters of a
        // multi-character glyph get 0, keeping one entry per output character.
        for (int i = 0; i < output.length(); i++) {
            spacingValues.add(i == 0 ? shift : 0f);
        }
        glyphs.add(new OutputGlyph(output, text, insertSpace));
        outputText.append(output);
        outputTextWithoutSpaces.append(output);
        // The next gap is measured from the end of this advance, taken along the block's direction
        // rather than the glyph's own.
        endX = glyphTrm[2][0] + advance * dirX;
        endY = glyphTrm[2][1] + advance * dirY;
    }

    /**
     * @return the text with every control character and every kind of space written as a space
     */
    static String toOutputText(final String text) {
        // Works char by char and writes exactly one char for each, so the length never changes and
        // spacingValues stays aligned with the text.
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            sb.append(Character.isISOControl(c) || Character.isSpaceChar(c) ? ' ' : c);
        }
        return sb.toString();
    }

    /**
     * @return the font size in user space (unscaled)
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * @return the distance from the first glyph's origin to the end of the last glyph, in user space
     */
    public float getWidth() {
        // Projects the end of the last advance onto the baseline direction, so rotated text is
        // still measured along its line.
        return (endX - trm[2][0]) * dirX + (endY - trm[2][1]) * dirY;
    }

    /**
     * @return the text rendering matrix of the first glyph, in PDF user space
     */
    public float[][] getTrm() {
        // Returns a copy, so callers cannot change the block's start.
        return new float[][]{trm[0].clone(), trm[1].clone(), trm[2].clone()};
    }

    /**
     * @param withInsertedSpaces true includes the spaces inserted for gaps
     * @return the text in the order the glyphs were drawn
     */
    public String getOutputString(final boolean withInsertedSpaces) {
        return withInsertedSpaces ? outputText.toString() : outputTextWithoutSpaces.toString();
    }

    /**
     * @return true when the block ended at a gap that stands for a space
     */
    public boolean needsTrailingSpace() {
        return trailingSpace;
    }

    /**
     * @return true when the text holds right-to-left characters
     */
    public boolean isRtl() {
        for (int i = 0; i < outputText.length(); i++) {
            final char ch = outputText.charAt(i);
            // Tests the Hebrew and Arabic blocks and the Arabic presentation forms; both ends of
            // each range are excluded.
            if ((ch > 0x590 && ch < 0x5FF) || (ch > 0x600 && ch < 0x6FF) || (ch > 0x750 && ch < 0x77F) || (ch > 0xFB50 && ch < 0xFDFF) || (ch > 0xFE70 && ch < 0xFEFF)) {
                return true;
            }
        }
        return false;
    }

    public List<OutputGlyph> getOutputGlyphs() {
        return Collections.unmodifiableList(glyphs);
    }

    public FontMapper getFontMapper() {
        return fontMapper;
    }

    /**
     * @return the fill colour as ARGB; alpha 0 when the text is not filled or not shown
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * @return the stroke colour as ARGB; alpha 0 when the text is not stroked
     */
    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * @return the stroke of outlined text; its width is relative to the font size
     */
    public Stroke getStroke() {
        return stroke;
    }

    /**
     * @return {x, y, w, h} around the text in PDF user space
     */
    public float[] getBounds() {
        final float width = getWidth();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // The box runs from 0.2 em below to 0.8 em above the baseline. Taking min and max over its
        // four corners gives an axis-aligned box, also for rotated text. For example, origin
        // (100,200), direction (1,0), normal (0,1), size 10 and width 50 give {100, 198, 50, 10}.
        for (final float along : new float[]{0, width}) {
            for (final float up : new float[]{-0.2f * fontSize, 0.8f * fontSize}) {
                final float x = trm[2][0] + along * dirX + up * normalX;
                final float y = trm[2][1] + along * dirY + up * normalY;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        return new float[]{minX, minY, maxX - minX, maxY - minY};
    }

    /**
     * @return true when the block starts a new line
     */
    public boolean isNewLine() {
        return isNewLine;
    }

    /**
     * @return the extra space per character that the glyph positions add to the font's advances
     */
    public float getSpacing() {
        // Divides by every character, inserted spaces included, and the length is at least 1
        // because the first glyph is not empty; shifts of 0.3 and 0.5 over 4 characters give 0.2.
        return charSpacingSum / outputText.length();
    }

    /**
     * @return the extra space per space character that the glyph positions add
     */
    public float getWordSpacing() {
        // Counts inserted and drawn spaces alike, the same spaces that word spacing is recorded
        // after.
        int spaces = 0;
        for (int i = 0; i < outputText.length(); i++) {
            if (outputText.charAt(i) == ' ') {
                spaces++;
            }
        }
        float sum = 0;
        for (final float wordSpacing : wordSpacings) {
            sum += wordSpacing;
        }
        // With no space there is no word spacing, and returning 0 avoids dividing by zero.
        return spaces == 0 ? 0 : sum / spaces;
    }

    /**
     * @return the extra space after the index'th space, 0 when there is no such space
     */
    public float getWordSpacing(final int index) {
        return index < wordSpacings.size() ? wordSpacings.get(index) : 0;
    }

    /**
     * @return true when the text holds a combining mark, which moves with its base character
     */
    public boolean containsMarkCharacter() {
        for (int i = 0; i < outputText.length(); i++) {
            final int type = Character.getType(outputText.charAt(i));
            if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK || type == Character.COMBINING_SPACING_MARK) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return for each character of getOutputString(true), how far it starts from where the
     * previous character's advance ended (entry 0 is not used)
     */
    public List<Float> getSpacingValues() {
        return Collections.unmodifiableList(spacingValues);
    }

    /**
     * @return the clip in force for the text, or null
     */
    public OutputClip getClipPath() {
        return clipPath;
    }
}
