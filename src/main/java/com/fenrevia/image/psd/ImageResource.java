/*
 * Record whose package-private fields are set directly; offset and len together locate the block's
 * bytes.
 */
package com.fenrevia.image.psd;

/** Where one image resource block lies in the PSD data. */
class ImageResource {

    int id;
    String name;

    /** data length, padded to even */
    int len;

    /** position of the data */
    int offset;
}
