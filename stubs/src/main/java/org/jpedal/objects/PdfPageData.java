/*
 * Stand-in for the PDF engine's page data (org.jpedal.objects.PdfPageData): the crop box and rotation of
 * each page (pages count from 1). Boxes are {x, y, w, h} in PDF units.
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
}
