package org.jpedal.render.output.io;

/**
 * What an image written by the output is used for; CustomIO.getImageTypeUsed picks the file type
 * for each.
 */
public enum ImageType {
    /** the raster of a whole page drawn under the text */
    BACKGROUND,
    /** an image inside the SVG that has transparent pixels */
    SVG,
    /** an image inside the SVG with no transparent pixels */
    SVG_ALPHA_NOT_REQUIRED,
    /** a small picture of a page for the viewer */
    THUMBNAIL,
    /** a form field or annotation appearance */
    FORM
}
