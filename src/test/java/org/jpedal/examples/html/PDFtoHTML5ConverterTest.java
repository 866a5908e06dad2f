/*
 * Converts the same TestPdf document in three ways and checks that each run writes page 1 with the
 * expected text: from a file to disk, from the bytes of a password-protected copy, and from an
 * open stream. Byte and stream input get no output folder. Instead, a MemoryIO set with
 * setCustomIO receives everything the converter writes, and page1() reads the first page back from
 * its map.
 */
package org.jpedal.examples.html;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.TestPdf;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFtoHTML5ConverterTest {

    /** keeps the text files in memory and counts the images */
    static class MemoryIO implements CustomIO {
        final Map<String, String> files = new HashMap<>();
        int images;
        boolean completed;
        /**
         * Image type choice and Base64 encoding are handed to a DefaultIO, so inline images are
         * still really encoded while nothing is written to disk.
         */
        private final DefaultIO images64 = new DefaultIO(false, false);

        @Override
        public void writeFileFromStream(final String rootDir, final String path, final InputStream stream) {
            // Stream content is not kept, only marked under its path, so the map still shows the
            // file was written.
            files.put(path, "stream");
        }

        @Override
        public void writePlainTextFile(final String rootDir, final String path, final StringBuilder content) {
            files.put(path, content.toString());
        }

        @Override
        public void writePlainTextAppendedFile(final String rootDir, final String path, final StringBuilder content, final boolean append) {
            // For a path already held, append adds the new text after the old; otherwise the new
            // text replaces it. A new path simply takes the text. Example: "a" then "b" with
            // append gives "ab", and without append gives "b".
            files.merge(path, content.toString(), (a, b) -> append ? a + b : b);
        }

        @Override
        public void writeGZIPCompressedFile(final String rootDir, final String path, final StringBuilder content) {
            files.put(path, content.toString());
        }

        @Override
        public ImageFileType getImageTypeUsed(final ImageType imageType) {
            return images64.getImageTypeUsed(imageType);
        }

        @Override
        public String createBase64ImageStream(final BufferedImage image, final ImageFileType imageFileType) {
            return images64.createBase64ImageStream(image, imageFileType);
        }

        @Override
        public void writeImage(final String rootDir, final String pathWithoutExtension, final BufferedImage image, final ImageType imageType) {
            // Images are only counted, never stored; the bytes test needs at least one.
            images++;
        }

        @Override
        public void completeDocument() {
            // The bytes test checks this flag to show the conversion reached the end of the
            // document.
            completed = true;
        }
    }

    private static String page1(final Map<String, String> files) {
        // Backslashes are turned into slashes so the suffix check works with Windows separators.
        // The first key ending in 1.html is taken, and an empty string when there is none makes
        // the contains checks fail.
        return files.entrySet().stream().filter(e -> e.getKey().replace('\\', '/').endsWith("1.html")).map(Map.Entry::getValue).findFirst().orElse("");
    }

    @Test
    void convertsFromFileBytesAndStream(@TempDir final Path dir) throws Exception {
        final File pdf = TestPdf.write(dir.resolve("plain.pdf").toFile(), null);
        final File secret = TestPdf.write(dir.resolve("secret.pdf").toFile(), "s3cret");

        new PDFtoHTML5Converter(pdf, dir.resolve("fromFile").toFile(), new HTMLConversionOptions(), new ContentOptions()).convert();
        // The file's output goes into a folder named after it, here fromFile/plain.
        assertTrue(new String(Files.readAllBytes(dir.resolve("fromFile/plain/1.html")), StandardCharsets.UTF_8).contains(">Hello standard</span>"));

        // Byte input with a null output folder; the MemoryIO set below decides where output goes.
        final PDFtoHTML5Converter fromBytes = new PDFtoHTML5Converter(Files.readAllBytes(secret.toPath()), null, new HTMLConversionOptions(), new ContentOptions());
        final MemoryIO bytesIO = new MemoryIO();
        fromBytes.setCustomIO(bytesIO);
        // Must be set before convert, since secret.pdf was written encrypted with this password.
        fromBytes.setPassword("s3cret");
        fromBytes.convert();
        assertTrue(page1(bytesIO.files).contains(">Embedded font text</span>"), bytesIO.files.keySet().toString());
        assertTrue(bytesIO.images > 0 && bytesIO.completed);

        // The converter reads from the open stream; try-with-resources closes it only after
        // convert returns.
        try (InputStream in = new FileInputStream(pdf)) {
            final PDFtoHTML5Converter fromStream = new PDFtoHTML5Converter(in, null, new HTMLConversionOptions(), new ContentOptions());
            final MemoryIO streamIO = new MemoryIO();
            fromStream.setCustomIO(streamIO);
            fromStream.convert();
            assertTrue(page1(streamIO.files).contains(">Visit the link</span>"));
        }
    }
}
