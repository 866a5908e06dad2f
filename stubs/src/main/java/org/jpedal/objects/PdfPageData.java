/*
 * Stand-in for the PDF engine's page data (org.jpedal.objects.PdfPageData): the crop box and rotation of
 * each page (pages count from 1). Boxes are {x, y, w, h} in PDF units. The code may set a page's size
 * itself (the XFA layout does).
 */
package org.jpedal.objects;

import java.util.HashMap;
import java.util.Map;

public class PdfPageData {

    private final Map<Integer, float[]> cropBoxes = new HashMap<>();
    private final Map<Integer, Integer> rotations = new HashMap<>();

    private static final float[] DEFAULT = {0, 0, 612, 792};

    public void setPage(final int page, final float[] cropBox, final int rotation) {
        cropBoxes.put(page, cropBox);
        rotations.put(page, ((rotation % 360) + 360) % 360);
    }

    private float[] crop(final int page) {
        return cropBoxes.getOrDefault(page, DEFAULT);
    }

    public float getCropBoxX2D(final int page) {
        return crop(page)[0];
    }

    public float getCropBoxY2D(final int page) {
        return crop(page)[1];
    }

    public float getCropBoxWidth2D(final int page) {
        return crop(page)[2];
    }

    public float getCropBoxHeight2D(final int page) {
        return crop(page)[3];
    }

    public int getCropBoxHeight(final int page) {
        return Math.round(crop(page)[3]);
    }

    public int getRotation(final int page) {
        return rotations.getOrDefault(page, 0);
    }

    // ---- page sizes set by the code (the XFA layout gives its own pages)

    private float[] mediaBox, cropBox;

    /** media box of the page that checkSizeSet commits next, as two corners x1, y1, x2, y2 */
    public void setMediaBox(final float[] corners) {
        this.mediaBox = corners;
    }

    /** crop box of the page that checkSizeSet commits next, as two corners x1, y1, x2, y2 */
    public void setCropBox(final float[] corners) {
        this.cropBox = corners;
    }

    public void setPageRotation(final int rotation, final int page) {
        rotations.put(page, ((rotation % 360) + 360) % 360);
    }

    /** gives page the crop box (else the media box) set last */
    public void checkSizeSet(final int page) {
        final float[] c = cropBox != null ? cropBox : mediaBox;
        if (c != null) {
            cropBoxes.put(page, new float[]{Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.abs(c[2] - c[0]), Math.abs(c[3] - c[1])});
        }
    }
}
