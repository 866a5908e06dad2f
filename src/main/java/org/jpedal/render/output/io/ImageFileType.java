/*
 * Fixes the two formats output images are written in, each carrying the extension added to file
 * names, the format name handed to javax.imageio and the MIME type; the getters only return these
 * constants.
 */
package org.jpedal.render.output.io;

/**
 * The file formats images are written in.
 */
public enum ImageFileType {
    PNG(".png", "png", "image/png"),
    JPG(".jpg", "jpeg", "image/jpeg");

    private final String fileExtension;
    /**
     * For JPG this is "jpeg" while the extension is ".jpg", so the two strings are not
     * interchangeable.
     */
    private final String formatName;
    private final String mimeType;

    ImageFileType(final String fileExtension, final String formatName, final String mimeType) {
        this.fileExtension = fileExtension;
        this.formatName = formatName;
        this.mimeType = mimeType;
    }

    /**
     * @return the extension with its leading dot, e.g. ".png"
     */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * @return the javax.imageio format name
     */
    public String getFormatName() {
        return formatName;
    }

    public String getMimeType() {
        return mimeType;
    }
}
