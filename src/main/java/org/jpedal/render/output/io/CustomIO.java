/*
 * Abstracts every write the converter makes: text files, plain or gzip-compressed, copied streams,
 * image files and inline base64 images. Each write is addressed by a root directory and a relative
 * path. getImageTypeUsed decides an image's format, which writeImage follows for the file
 * extension, and completeDocument ends a document after its writes.
 */
package org.jpedal.render.output.io;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * Where the converted output goes. Every path is relative to the root directory given with it
 * (with or without a leading '/'); an implementation creates missing parent directories.
 */
public interface CustomIO {

    /**
     * Copies a stream to a file and closes it. A null stream (a missing optional resource) writes
     * nothing.
     */
    void writeFileFromStream(String rootDir, String path, InputStream stream);

    void writePlainTextFile(String rootDir, String path, StringBuilder content);

    /**
     * @param append true adds to the end of an existing file, false starts the file again
     */
    void writePlainTextAppendedFile(String rootDir, String path, StringBuilder content, boolean append);

    void writeGZIPCompressedFile(String rootDir, String path, StringBuilder content);

    /**
     * @return the file type images of this use are written in
     */
    ImageFileType getImageTypeUsed(ImageType imageType);

    /**
     * @return the image as a data URI, usable as src or xlink:href
     */
    String createBase64ImageStream(BufferedImage image, ImageFileType imageFileType);

    /**
     * Writes an image; the file extension of getImageTypeUsed(imageType) is appended to the path.
     */
    void writeImage(String rootDir, String pathWithoutExtension, BufferedImage image, ImageType imageType);

    /**
     * Called once at the end of a document, also after a failure: all pending output is finished.
     */
    void completeDocument();
}
