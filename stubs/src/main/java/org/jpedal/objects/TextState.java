/*
 * Stand-in for the PDF engine's text state (org.jpedal.objects.TextState): the text matrix Tm (3x3, as
 * GraphicsState.CTM), the text line matrix at the start of the current line, and the font size Tfs.
 */
package org.jpedal.objects;

public class TextState {

    public float[][] Tm = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    private float[][] TmAtLineStart = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    private float Tfs = 1;

    public void setTfs(final float size) {
        this.Tfs = size;
    }

    public float getTfs() {
        return Tfs;
    }

    /** keeps the current text matrix as the start of the line (Td moves from there) */
    public void setTMAtLineStart() {
        TmAtLineStart = new float[][]{Tm[0].clone(), Tm[1].clone(), Tm[2].clone()};
    }

    public float[][] getTMAtLineStart() {
        return TmAtLineStart;
    }
}
