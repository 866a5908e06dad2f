/*
 * Plain record of one layer's mask values; the two int arrays stay null until assigned.
 */
package com.fenrevia.image.psd;

/** The layer mask data of one layer record. */
class LayerMask {

    /** top, left, bottom, right */
    int[] bbox;
    int defaultColor;
    int flags;
    int maskParams;
    int userMaskDensity;
    double userMaskFeather;
    int vectorMaskDensity;
    double vectorMaskFeather;
    int padding;
    int realFlags;
    int realUserMaskBackground;
    int[] realBBox;
}
