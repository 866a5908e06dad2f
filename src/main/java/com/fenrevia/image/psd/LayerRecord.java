/*
 * Plain record of one layer. channelInfo is final and starts empty, so it is filled in place, and
 * being a HashMap it keeps no channel order. layerMask, bbox and layerBlend stay null until set.
 */
package com.fenrevia.image.psd;

import java.util.HashMap;
import java.util.Map;

/** One layer record of the PSD layer info. */
class LayerRecord {

    /** top, left, bottom, right */
    int[] bbox;
    int nChannel;

    /** channel id to channel data length */
    final Map<Integer, Integer> channelInfo = new HashMap<>();

    /** blend mode key */
    int blend;
    int opacity;
    int clipping;
    int flags;
    int filler;
    int extraDataLen;
    LayerMask layerMask;

    /** blending ranges */
    int[] layerBlend;

    /** layer name with its padding */
    String pascalString;
}
