/*
 * Writes converter output to the local file system. Every path is resolved under the root
 * directory by getFile, which also creates the parent directories, and each write method logs I/O
 * failures instead of throwing. Images take their format from getImageTypeUsed and are encoded
 * either at once or as tasks on a shared pool of daemon threads. Those tasks' futures collect in
 * pendingImages until completeDocument waits for them, so background images are only complete once
 * it has returned.
 */
package org.jpedal.render.output.io;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jpedal.utils.LogWriter;

/**
 * Writes the output to files under the root directory. Images that need no alpha are written as
 * JPEG and the others as PNG; with the legacy image file types every image is PNG.
 */
public class DefaultIO implements CustomIO {

    /** set by test harnesses */
    public static boolean isTest;

    /**
     * One pool serves all instances, sized to half the processors but at least one thread; daemon
     * threads do not keep the JVM alive.
     */
    private static final ExecutorService imageWriters = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2), r -> {
        final Thread thread = new Thread(r, "image-writer");
        thread.setDaemon(true);
        return thread;
    });

    private final boolean writeImagesInBackground;
    private final boolean useLegacyImageFileType;
    /**
     * Futures of background writes not yet waited for; writeImage and completeDocument both lock
     * on this list before touching it.
     */
    private final List<Future<?>> pendingImages = new ArrayList<>();

    /**
     * @param writeImagesInBackground true encodes and writes images on background threads; they are
     *                                finished by completeDocument()
     * @param useLegacyImageFileType  true writes every image as PNG
     */
    public DefaultIO(final boolean writeImagesInBackground, final boolean useLegacyImageFileType) {
        this.writeImagesInBackground = writeImagesInBackground;
        this.useLegacyImageFileType = useLegacyImageFileType;
    }

    /**
     * A null parent would make new File resolve the path against the working directory, so a
     * missing root directory throws instead.
     */
    private static File getFile(final String rootDir, final String path) {
        if (rootDir == null) {
            throw new IllegalStateException("DefaultIO needs an output directory");
        }
        // Backslashes become slashes and leading slashes are stripped, so "\img\a.png" and
        // "/img/a.png" both resolve to rootDir/img/a.png.
        String relative = path.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        final File file = new File(rootDir, relative);
        final File parent = file.getParentFile();
        // A directory that cannot be created is only logged; the write that follows then fails and
        // logs its own error.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            LogWriter.writeLog("Unable to create directory " + parent);
        }
        return file;
    }

    @Override
    public void writeFileFromStream(final String rootDir, final String path, final InputStream stream) {
        if (stream == null) {
            return;
        }
        // The try closes the stream even when the copy fails, and an existing file is replaced.
        try (InputStream in = stream) {
            Files.copy(in, getFile(rootDir, path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
    }

    @Override
    public void writePlainTextFile(final String rootDir, final String path, final StringBuilder content) {
        writePlainTextAppendedFile(rootDir, path, content, false);
    }

    @Override
    public void writePlainTextAppendedFile(final String rootDir, final String path, final StringBuilder content, final boolean append) {
        // Content is always written as UTF-8; with append false, an existing file is truncated
        // first.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(getFile(rootDir, path), append), StandardCharsets.UTF_8)) {
            writer.append(content);
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
    }

    @Override
    public void writeGZIPCompressedFile(final String rootDir, final String path, final StringBuilder content) {
        // Closing the writer finishes the gzip stream and writes its trailer; the file is
        // incomplete without that close.
        try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(getFile(rootDir, path))), StandardCharsets.UTF_8)) {
            writer.append(content);
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
    }

    @Override
    public ImageFileType getImageTypeUsed(final ImageType imageType) {
        if (useLegacyImageFileType) {
            return ImageFileType.PNG;
        }
        // Background images, SVG images without alpha and thumbnails become JPEG; every other type
        // becomes PNG.
        switch (imageType) {
            case BACKGROUND:
            case SVG_ALPHA_NOT_REQUIRED:
            case THUMBNAIL:
                return ImageFileType.JPG;
            default:
                return ImageFileType.PNG;
        }
    }

    @Override
    public String createBase64ImageStream(final BufferedImage image, final ImageFileType imageFileType) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            encode(image, imageFileType, bytes);
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
        return "data:" + imageFileType.getMimeType() + ";base64," + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Override
    public void writeImage(final String rootDir, final String pathWithoutExtension, final BufferedImage image, final ImageType imageType) {
        final ImageFileType fileType = getImageTypeUsed(imageType);
        // The file and its parent directories are set up on the calling thread; only the encoding
        // and writing may move to the pool.
        final File file = getFile(rootDir, pathWithoutExtension + fileType.getFileExtension());
        final Runnable write = () -> {
            try (OutputStream out = new FileOutputStream(file)) {
                encode(image, fileType, out);
            } catch (final IOException e) {
                LogWriter.writeLog(e);
            }
        };
        // In background mode the image is encoded later, so the caller must leave it unchanged
        // until completeDocument has returned.
        if (writeImagesInBackground) {
            synchronized (pendingImages) {
                pendingImages.add(imageWriters.submit(write));
            }
        } else {
            write.run();
        }
    }

    /**
     * JPEG has no alpha, so the image is first drawn onto white.
     */
    private static void encode(BufferedImage image, final ImageFileType fileType, final OutputStream out) throws IOException {
        if (fileType == ImageFileType.JPG) {
            // TYPE_CUSTOM images are redrawn too, so the JPEG writer always gets a plain INT_RGB
            // image, with transparent pixels turned white.
            if (image.getColorModel().hasAlpha() || image.getType() == BufferedImage.TYPE_CUSTOM) {
                final BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                final Graphics2D g2 = rgb.createGraphics();
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
                g2.drawImage(image, 0, 0, null);
                g2.dispose();
                image = rgb;
            }
            final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(fileType.getFormatName());
            final ImageWriter writer = writers.next();
            final ImageWriteParam param = writer.getDefaultWriteParam();
            // setCompressionQuality works only in explicit mode and throws otherwise; 0.9 sits
            // near the top of the 0 to 1 quality scale.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.9f);
            // Closing the image stream flushes it into out but leaves out open for its owner; the
            // writer is disposed even when writing fails.
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(image, null, null), param);
            } finally {
                writer.dispose();
            }
        } else {
            // PNG and any other format go through ImageIO.write with its default settings.
            ImageIO.write(image, fileType.getFormatName(), out);
        }
    }

    @Override
    public void completeDocument() {
        final List<Future<?>> pending;
        // The list is copied and cleared under the lock, and the waiting happens outside it, so
        // writeImage is not blocked while earlier images finish.
        synchronized (pendingImages) {
            pending = new ArrayList<>(pendingImages);
            pendingImages.clear();
        }
        for (final Future<?> future : pending) {
            try {
                future.get();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (final ExecutionException e) {
                LogWriter.writeLog(e);
            }
        }
    }
}
