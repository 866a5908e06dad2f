/*
 * Collects one mesh patch while the shading stream is read: the reader adds control points and
 * colour components in stream order, and the patch keeps them together with the colour space they
 * belong to.
 */
package com.fenrevia.pdf.color.shading;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.color.GenericColorSpace;

/**
 * One patch of a Coons (type 6) or tensor-product (type 7) patch mesh shading: its control points in
 * the order of the data stream (12 or 16) and the colour components of its four corners.
 */
public class CoonsPatch {

    private final int compCount;
    private final GenericColorSpace colorSpace;
    /**
     * Each entry is an {x, y} pair, in the order addPoint was called.
     */
    private final List<float[]> points = new ArrayList<>();
    /**
     * A flat list of components. With an RGB space (compCount 3), four corners make 12 values.
     */
    private final List<Float> colorValues = new ArrayList<>();

    /**
     * @param compCount colour components per corner
     * @param colorSpace the shading's colour space the components are in
     */
    public CoonsPatch(final int compCount, final GenericColorSpace colorSpace) {
        this.compCount = compCount;
        this.colorSpace = colorSpace;
    }

    public void addPoint(final float x, final float y) {
        points.add(new float[]{x, y});
    }

    /**
     * Adds the next colour component; compCount of them make one corner's colour.
     */
    public void addColorValue(final float value) {
        colorValues.add(value);
    }
}
