/*
 * Calls the public classes of an imaging library once each (decoders, encoders, option setters and
 * getters, metadata lookups, scalers and a chain of processing operations) with null, empty or
 * fixed arguments, discarding most results. Each static method stands alone: it builds its own
 * objects, shares no state with the others and can run in any order. Nearly every method wraps its
 * calls in one try block and passes any caught exception to LogWriter.writeLog, so the first
 * failing call ends that method without the exception reaching the caller. Where the catch names
 * only IOException, unchecked exceptions still propagate.
 */
package org.jpedal.examples.api;

import com.fenrevia.image.CommandLine;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.bmp.BmpEncoder;
import com.fenrevia.image.bmp.options.BmpEncoderOptions;
import com.fenrevia.image.dicom.DicomDecoder;
import com.fenrevia.image.dicom.options.DicomMetadata;
import com.fenrevia.image.emf.EmfDecoder;
import com.fenrevia.image.emf.options.EmfMetadata;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.gif.GifDecoder;
import com.fenrevia.image.heic.HeicDecoder;
import com.fenrevia.image.heic.HeicEncoder;
import com.fenrevia.image.heic.options.HeicEncoderOptions;
import com.fenrevia.image.ico.IcoDecoder;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg.JpegEncoder;
import com.fenrevia.image.jpeg.options.JpegEncoderOptions;
import com.fenrevia.image.jpeg2000.Jpeg2000Decoder;
import com.fenrevia.image.jpeg2000.Jpeg2000Encoder;
import com.fenrevia.image.jpeg2000.options.Jpeg2000EncoderOptions;
import com.fenrevia.image.jpeglossless.JpegLosslessDecoder;
import com.fenrevia.image.pdf.PdfEncoder;
import com.fenrevia.image.pdf.options.PdfEncoderOptions;
import com.fenrevia.image.png.PngCompressor;
import com.fenrevia.image.png.PngEncoder;
import com.fenrevia.image.png.options.PngCompressionFormat;
import com.fenrevia.image.png.options.PngEncoderOptions;
import com.fenrevia.image.process.ImageOperation;
import com.fenrevia.image.process.ImageProcessingOperations;
import com.fenrevia.image.process.MirrorOperations;
import com.fenrevia.image.process.Watermark;
import com.fenrevia.image.psd.PsdDecoder;
import com.fenrevia.image.psd.options.PsdMetadata;
import com.fenrevia.image.scale.QualityScaler;
import com.fenrevia.image.scale.QualityThumbnail;
import com.fenrevia.image.scale.SuperResolution;
import com.fenrevia.image.sgi.SgiDecoder;
import com.fenrevia.image.sgi.options.SgiMetadata;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.tiff.TiffEncoder;
import com.fenrevia.image.tiff.options.TiffCompressionFormat;
import com.fenrevia.image.tiff.options.TiffEncoderOptions;
import com.fenrevia.image.tiff.options.TiffMetadata;
import com.fenrevia.image.webp.WebpEncoder;
import com.fenrevia.image.webp.options.WebpCompressionFormat;
import com.fenrevia.image.webp.options.WebpEncoderOptions;
import com.fenrevia.image.wmf.WmfDecoder;
import com.fenrevia.image.wmf.options.WmfMetadata;
import com.fenrevia.imageio.ImageIOSupport;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.jpedal.utils.LogWriter;

/**
 * References public JDeli API methods from example code
 */
final class CheckAccessInJDeli {

  /**
   * Both decoders read 100 zero bytes inside one try, so if the IcoDecoder read throws, the
   * WmfDecoder lines never run; the exception is logged and construction still completes.
   */
  private CheckAccessInJDeli() {
    try {
      IcoDecoder iCODecoder = new IcoDecoder();
      iCODecoder.read(new byte[100]);

      WmfDecoder wmfDecoder = new WmfDecoder();
      wmfDecoder.read(new byte[100]);
    } catch (Exception e) {
      LogWriter.writeLog(e);
    }

  }


  /**
   * Exercises the top-level JDeli calls: several write overloads, format conversion on files,
   * bytes and streams, reads with and without an options map, and the input and output support
   * queries. Any exception, checked or not, stops the remaining calls and is logged.
   */
  public static void exampleJDeli() {
    try {
      // A 1 by 1 ARGB image is the smallest input accepted by BufferedImage, since width and
      // height must be positive.
      final BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      // The five writes differ only in how the format is named (enum, string or options object)
      // and in the target (File or stream); all target the same path, so each one writes to
      // file.png again.
      JDeli.write(img, OutputFormat.PNG, new File("file.png"));
      JDeli.write(img, OutputFormat.PNG, new FileOutputStream("file.png"));
      JDeli.write(img, "png", new FileOutputStream("file.png"));
      JDeli.write(img, "png", new File("file.png"));
      JDeli.write(img, new PngEncoderOptions(), new FileOutputStream("file.png"));

      // Runs the command-line entry point in-process with a two-element array of empty strings.
      CommandLine.main(new String[]{"", ""});
      JDeli.convert(new File("file.png"), new File("file.png"));
      // The conversion returns the encoded bytes, and the next line reads them back through the
      // byte-array overload.
      byte[] data = JDeli.convert(new byte[0], "png");

      BufferedImage image = JDeli.read(data);
      final Path path = Paths.get("file.png");
      // Try-with-resources closes both streams when the block exits, out first and then in, even
      // if convert or read throws.
      try (InputStream in = Files.newInputStream(path); OutputStream out = Files.newOutputStream(path)) {
        JDeli.convert(in, out, "png");
        image = JDeli.read(in);
        image = JDeli.read(in, new HashMap<String, String>());
      }
      // Both support queries return a result that is discarded here; they are called only for the
      // string argument form.
      JDeli.isImageSupportedForInput("fooBar");
      JDeli.isImageSupportedForOutput("fooBar");
      // The empty HashMap passes no read options; the same form is used for the byte-array and
      // File overloads.
      image = JDeli.read(new byte[0], new HashMap<String, String>());
      image = JDeli.read(new File(""), new HashMap<String, String>());

      // This null check is the only later use of image; it logs a fixed message and changes
      // nothing else.
      if (image == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  /**
   * There is no try here, so any exception from these two registration checks goes to the caller;
   * both results are discarded.
   */
  public static void imageIOSupport() {
    ImageIOSupport.isregisteredReader(ImageIOSupport.InputFormat.SGI);
    ImageIOSupport.isregisteredWriter(OutputFormat.BMP);
  }

  /**
   * Shows the two ways to build a BMP encoder: with an options object or with the no-argument
   * constructor.
   */
  public static void exampleBmpEncoder() {
    try {
      BufferedImage image = null; //BufferedImage to encode
      OutputStream outputStream = null; //OutputStream you want to encode to

      //Create encoder using options
      final BmpEncoderOptions bmpEncoderOptions = new BmpEncoderOptions();
      BmpEncoder encoder = new BmpEncoder(bmpEncoderOptions);

      //Or create encoder and then write
      encoder = new BmpEncoder();
      // encoder now holds the no-argument instance, so this write does not use bmpEncoderOptions;
      // only IOException is caught here.
      encoder.write(image, outputStream);
    } catch (IOException ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleTiffDecoder() {
    try {
      //Example Tiff reading
      BufferedImage image;
      // One decoder instance is reused for the file, byte-array and RandomAccessFile sources;
      // image keeps only the last result.
      final TiffDecoder decoder = new TiffDecoder();

      //From file
      image = decoder.read(new File("file"));

      //From byte array
      image = decoder.read(new byte[0]);

      //From RandomAccessFile
      image = decoder.read(new RandomAccessFile("file", "r"));

      // The XMP metadata is fetched without an index and again with page index 1, after the reads
      // above.
      String XMPdata = decoder.getXMPMetaData();
      String XMPPageData = decoder.getXMPMetaData(1);

      if (image == null) {
        // Adding the char ' ' to the string appends a single space between the two metadata
        // strings.
        LogWriter.writeLog("No image" + XMPdata + ' ' + XMPPageData);
      }

      // The cast throws ClassCastException if getImageInfo returns a different metadata type;
      // that, like a null result failing at getIfds, is caught by the catch for Exception.
      TiffMetadata metadata = (TiffMetadata) JDeli.getImageInfo(new File("file"));
      metadata.getIfds();
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  /*
   * Example PngCompressor compression
   */
  public static void examplePngCompressor() {

    // PngCompressor is used through a static method, so no instance or options object is created.
    try {
      InputStream inputStream = null; //InputStream of png to read
      OutputStream outputStream = null; //OutputStream to write to

      // The input and output streams are owned by the caller; compress receives them directly.
      PngCompressor.compress(inputStream, outputStream);
    } catch (IOException ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleHeicEncoder() {
    try {
      BufferedImage image = null; //BufferedImage to encode
      OutputStream outputStream = null; //OutputStream you want to encode to

      // The options object keeps its default settings; no setter is called before the encoder is
      // built.
      final HeicEncoderOptions encoderOptions = new HeicEncoderOptions();
      HeicEncoder encoder = new HeicEncoder(encoderOptions);

      encoder.write(image, outputStream);
    } catch (IOException ex) {
      LogWriter.writeLog(ex);
    }
  }


  /*
   * Example Tiff encoding, setting compression and adding xmp metadata to the file
   */
  public static void exampleTiffEncoder() {
    // Builds the TIFF options step by step, then hands them to the encoder constructor before
    // writing.
    try {
      //Example tiff encoding with XMP meta-data
      BufferedImage image = null; //BufferedImage to encode
      OutputStream outputStream = null; //OutputStream you want to encode to

      final TiffEncoderOptions tiffEncoderOptions = new TiffEncoderOptions();
      // NONE and then DEFLATE are set in turn, so the encoder below is built after the DEFLATE
      // call; the getter result is discarded.
      tiffEncoderOptions.setCompressionFormat(TiffCompressionFormat.NONE);
      tiffEncoderOptions.setCompressionFormat(TiffCompressionFormat.DEFLATE);
      tiffEncoderOptions.getCompressionFormat();
      // The XMP string is stored on the options object and read back with the getter; the read
      // value is not used.
      tiffEncoderOptions.setXmpMetaData("xmp");
      tiffEncoderOptions.getXmpMetaData();

      //Create encoder with options and write
      TiffEncoder encoder = new TiffEncoder(tiffEncoderOptions);
      encoder.write(image, outputStream);

    } catch (IOException ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleWebpEncoder() {
    try {
      //Example WEBP encoding
      BufferedImage image = null; //BufferedImage to encode
      OutputStream outputStream = null; //OutputStream you want to encode to

      //Create options and then write
      final WebpEncoderOptions webpEncoderOptions = new WebpEncoderOptions();

      // LOSSLESS and then LOSSY are set in turn, and the encoder is created only after the second
      // call.
      webpEncoderOptions.setCompressionFormat(WebpCompressionFormat.LOSSLESS);
      webpEncoderOptions.setCompressionFormat(WebpCompressionFormat.LOSSY);
      WebpEncoder encoder = new WebpEncoder(webpEncoderOptions);

      encoder.write(image, outputStream);
    } catch (IOException ex) {
      LogWriter.writeLog(ex);
    }
  }

  /**
   * Shows the two PDF write overloads: one takes a source File and a destination File, the other a
   * BufferedImage and a destination File.
   */
  public static void examplePdfEncoder() {
    try {
      //Example Pdf encoding
      File image = null; //Image file to encode to file location
      BufferedImage bufferedImage = null; //BufferedImage to encode
      File outputFile = null; //File you want to encode to

      //Create options and then write
      final PdfEncoderOptions pdfEncoderOptions = new PdfEncoderOptions();

      PdfEncoder encoder = new PdfEncoder(pdfEncoderOptions);

      // Catching Exception here means any failure in the first write skips the second write as
      // well.
      encoder.write(image, outputFile);

      // The File named image is the destination in this overload, and bufferedImage is the source.
      encoder.write(bufferedImage, image);
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void examplePngEncoder() {
    try {
      //Example Png encoding
      BufferedImage image = null; //BufferedImage to encode
      OutputStream outputStream = null; //OutputStream you want to encode to

      //Create options and then write
      final PngEncoderOptions pngEncoderOptions = new PngEncoderOptions();

      // NONE and then QUANTISED8BIT are set; the two following getters are called only for their
      // signatures and their results are dropped.
      pngEncoderOptions.setCompressionFormat(PngCompressionFormat.NONE);
      pngEncoderOptions.setCompressionFormat(PngCompressionFormat.QUANTISED8BIT);
      pngEncoderOptions.getCompressionFormat();
      pngEncoderOptions.isOptimizeBasedOnColors();
      PngEncoder encoder = new PngEncoder(pngEncoderOptions);

      encoder.write(image, outputStream);
    } catch (IOException ex) {
      LogWriter.writeLog(ex);
    }
  }

  /**
   * Decodes HEIC/HEIF from a byte array and then from a file with one decoder instance.
   */
  public static void exampleHeicDecoder() {
    byte[] data = null; // byte[] for the heic/heif format

    try {
      final HeicDecoder decoder = new HeicDecoder();

      //decode from byte[]
      BufferedImage image = decoder.read(data);
      // A null result only logs "No image"; the method then goes on to the file read.
      if (image == null) {
        LogWriter.writeLog("No image");
      }
      //decode from file
      BufferedImage image2 = decoder.read(new File("heif.heif"));
      // The same check follows the file read, so each source is checked on its own.
      if (image2 == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleJpegDecoder() {

    // The array is declared outside the try, and only the read inside the try can raise the
    // exception that is logged.
    byte[] jpegByteData = null; //byte[] JPEG data

    try {
      JpegDecoder decoder = new JpegDecoder();
      // The byte-array overload is the only decoder entry point used in this method.
      BufferedImage image = decoder.read(jpegByteData);

      if (image == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleJpegLosslessDecoder() {
    byte[] jpegByteData = null; //byte[] JPEG data

    try {
      JpegLosslessDecoder decoder = new JpegLosslessDecoder();
      // Same byte-array form as the baseline JPEG example, but with the lossless decoder class.
      BufferedImage image = decoder.read(jpegByteData);

      if (image == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleJpegLosslessDecoderFromFile() {
    File jpegFile = null; //File of jpeg to decode

    try {
      JpegLosslessDecoder decoder = new JpegLosslessDecoder();
      // The File overload of the lossless decoder; the result is handled the same way as in the
      // byte-array example.
      BufferedImage image = decoder.read(jpegFile);

      if (image == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleJpegEncoder() {
    try {
      BufferedImage image = null; //BufferedImage to encode
      OutputStream outputStream = null; //OutputStream you want to encode to

      //Create encoder with options and write
      final JpegEncoderOptions jpegEncoderOptions = new JpegEncoderOptions();

      // A quality of 100 is set and read back before the options are passed to the encoder
      // constructor.
      jpegEncoderOptions.setQuality(100);
      jpegEncoderOptions.getQuality();
      JpegEncoder encoder = new JpegEncoder(jpegEncoderOptions);

      encoder.write(image, outputStream);
    } catch (IOException ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleJpeg2000Encoder() {
    try {
      //Example Jpeg 2000 encoding
      BufferedImage image = null; //BufferedImage to encode
      OutputStream outputStream = null; //OutputStream you want to encode to

      //Create options and then write
      final Jpeg2000EncoderOptions jpeg2000EncoderOptions = new Jpeg2000EncoderOptions();

      jpeg2000EncoderOptions.setQuality(100);
      jpeg2000EncoderOptions.getQuality();
      Jpeg2000Encoder encoder = new Jpeg2000Encoder(jpeg2000EncoderOptions);
      // encoder is replaced by a no-argument instance before writing, so the write uses default
      // settings rather than the quality set above.
      encoder = new Jpeg2000Encoder();
      encoder.write(image, outputStream);
    } catch (IOException ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleJpeg2000Decoder() {
    // A fixed 100-byte array is passed in; any exception from decoding it is logged by the catch
    // below.
    byte[] jpeg2000ByteData = new byte[100]; //byte[] JPEG data

    try {
      Jpeg2000Decoder decoder = new Jpeg2000Decoder();
      BufferedImage image = decoder.read(jpeg2000ByteData);

      if (image == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleDicomDecoder() {
    byte[] byteData = new byte[100];

    try {
      DicomDecoder decoder = new DicomDecoder();
      // The same decoder reads the byte array first and then image.dicom, and each result gets its
      // own null check.
      BufferedImage image = decoder.read(byteData);

      if (image == null) {
        LogWriter.writeLog("No image");
      }

      image = decoder.read(new File("image.dicom"));

      if (image == null) {
        LogWriter.writeLog("No image");
      }

      // The metadata is fetched through the static JDeli call rather than through the decoder
      // instance; a type mismatch in the cast is caught below.
      DicomMetadata imageInfo = (DicomMetadata) JDeli.getImageInfo(new File("image.dicom"));
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleQualityScaler() {
    byte[] byteData = new byte[100];

    try {
      // The scaled bytes replace byteData, so the null check after it tests the returned array,
      // not the input.
      byteData = QualityScaler.getScaledBytes(byteData, 0, 0, 0, 0, 0);

      if (byteData == null) {
        LogWriter.writeLog("No byteData");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleSgiDecoder() {
    byte[] byteData = new byte[100];

    try {
      SgiDecoder decoder = new SgiDecoder();
      BufferedImage image = decoder.read(byteData);

      if (image == null) {
        LogWriter.writeLog("No image");
      }
      // The same decoder reads the byte array first and then image.sgi, and each result gets its
      // own null check.
      image = decoder.read(new File("image.sgi"));

      if (image == null) {
        LogWriter.writeLog("No image");
      }

      SgiMetadata imageInfo = (SgiMetadata) JDeli.getImageInfo(new File("image.gif"));
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleSuperResolution() {
    try {
      // The input is a fresh 100 by 100 ARGB image; the method name scale2x suggests a doubled
      // output size, but only the null check uses the result.
      BufferedImage image = SuperResolution.scale2x(new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB));

      if (image == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void examplePsdDecoder() {
    byte[] byteData = new byte[100];

    try {
      PsdDecoder decoder = new PsdDecoder();
      // Byte-array read and file read share one decoder, and the metadata is then fetched through
      // JDeli.getImageInfo.
      BufferedImage image = decoder.read(byteData);

      if (image == null) {
        LogWriter.writeLog("No image");
      }
      image = decoder.read(new File("image.psd"));

      if (image == null) {
        LogWriter.writeLog("No image");
      }

      PsdMetadata imageInfo = (PsdMetadata) JDeli.getImageInfo(new File("image.psd"));
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleGifDecoder() {
    byte[] byteData = new byte[100];

    try {
      GifDecoder decoder = new GifDecoder();
      // GifDecoder is called only for image data here; no metadata lookup follows the two reads.
      BufferedImage image = decoder.read(byteData);

      if (image == null) {
        LogWriter.writeLog("No image");
      }
      image = decoder.read(new File("image.gif"));

      if (image == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleEmfDecoder() {
    byte[] byteData = new byte[100];

    try {
      EmfDecoder decoder = new EmfDecoder();
      // Byte-array read, then file read, then a metadata lookup cast to EmfMetadata; a failure at
      // any step skips the rest.
      BufferedImage image = decoder.read(byteData);

      if (image == null) {
        LogWriter.writeLog("No image");
      }
      image = decoder.read(new File("image.emf"));

      if (image == null) {
        LogWriter.writeLog("No image");
      }

      EmfMetadata imageInfo = (EmfMetadata) JDeli.getImageInfo(new File("image.emf"));
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleWmfDecoder() {
    byte[] byteData = new byte[100];

    try {
      WmfDecoder decoder = new WmfDecoder();
      // Same order as the EMF example: byte array, then file, then the WMF metadata lookup.
      BufferedImage image = decoder.read(byteData);

      if (image == null) {
        LogWriter.writeLog("No image");
      }
      image = decoder.read(new File("image.wmf"));

      if (image == null) {
        LogWriter.writeLog("No image");
      }

      WmfMetadata imageInfo = (WmfMetadata) JDeli.getImageInfo(new File("image.wmf"));
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  /**
   * No try block: none of these calls is written to throw a checked exception, so any unchecked
   * exception reaches the caller. Each operation returns an object that accepts the same call, so
   * every line chains the operation twice on one ImageProcessingOperations instance.
   */
  public static void exampleImageProcessing() {
    BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
    ImageProcessingOperations testImageProcessing = new ImageProcessingOperations();
    ImageOperation testOp = null;

    testImageProcessing.toARGB().toARGB();
    testImageProcessing.blur().blur();
    // Both custom calls receive null, because testOp is never assigned.
    testImageProcessing.custom(null).custom(testOp);
    testImageProcessing.crop(new Rectangle()).crop(new Rectangle());
    testImageProcessing.clip(new Rectangle(), true).clip(new Rectangle(), false);
    testImageProcessing.edgeDetection().edgeDetection();
    testImageProcessing.emboss().emboss();
    testImageProcessing.exposure(1.0f).exposure(1.0f);
    testImageProcessing.gaussianBlur().gaussianBlur();
    testImageProcessing.invertColors().invertColors();
    testImageProcessing.kernel(null).kernel(null);
    // Zero is passed to brighten and to each resize call, and 1.0 to the scale calls.
    testImageProcessing.brighten(0.f).brighten(0.f);
    testImageProcessing.resizeToFit(0, 0).resizeToFit(0, 0);
    testImageProcessing.resizeToHeight(0).resizeToHeight(0);
    testImageProcessing.resizeToWidth(0).resizeToWidth(0);
    testImageProcessing.mirror(MirrorOperations.HORIZONTAL).mirror(MirrorOperations.HORIZONTAL);
    testImageProcessing.rotate(.0d).rotate(.0d);
    testImageProcessing.scale(1.0).scale(1.0);
    // This overload takes a second int argument, 3 here, alongside the 1.0 factor.
    testImageProcessing.scale(1.0, 3).scale(1.0, 3);
    testImageProcessing.qualityScale(1.0).qualityScale(1.0);
    testImageProcessing.sharpen().sharpen();
    testImageProcessing.stretchToFill(0, 0).stretchToFill(0, 0);
    testImageProcessing.superScale2x().superScale2x();
    testImageProcessing.thumbnail(64, 64).thumbnail(64, 64);
    testImageProcessing.toBinary().toBinary();
    testImageProcessing.toGrayscale().toGrayscale();
    testImageProcessing.toIndexed().toIndexed();
    testImageProcessing.toRGB().toRGB();
    // The Color constructor takes red, green, blue and alpha from 0 to 255, so (0, 255, 4, 250) is
    // an almost opaque green; the text contains a line break, and the font is 30-point bold.
    testImageProcessing.watermark("a\nwatemark", new Color(0, 255, 4, 250),
            new Font("Arial", Font.BOLD, 30), Watermark.WatermarkPosition.FitToImage)
            .watermark("a\nwatemark", new Color(0, 255, 4, 250),
                    new Font("Arial", Font.BOLD, 30), Watermark.WatermarkPosition.FitToImage);
    // new Color(256) reads its int as packed 0xRRGGBB with full alpha: 256 is 0x000100, giving red
    // 0, green 1, blue 0. The composite draws source over destination at 0.5 alpha.
    testImageProcessing.watermark(new Rectangle(0, 0, 100, 100), new Color(256), Watermark.WatermarkPosition.FitToImage,
            AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f), Watermark.WatermarkShapeProperties.FILL)
            .watermark(new Rectangle(0, 0, 100, 100), new Color(256), Watermark.WatermarkPosition.FitToImage,
                    AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f), Watermark.WatermarkShapeProperties.FILL);
    // The int 1 widens to 1.0f, so this SRC_OVER composite is fully opaque; the 100 by 100 image
    // built at the start is the watermark.
    testImageProcessing.watermark(image, Watermark.WatermarkPosition.Center, AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1))
            .watermark(image, Watermark.WatermarkPosition.Center, AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
  }

  public static void exampleIcoDecoder() {
    byte[] byteData = new byte[100];

    try {
      // Byte-array read followed by a file read with the same IcoDecoder instance.
      IcoDecoder decoder = new IcoDecoder();
      BufferedImage image = decoder.read(byteData);

      if (image == null) {
        LogWriter.writeLog("No image");
      }
      image = decoder.read(new File("image.ico"));

      if (image == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleQualityThumbnail() {
    try {
      BufferedImage sourceImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
      int width = 0;
      int height = 0;

      // Both size arguments passed here are 0.
      BufferedImage thumb = QualityThumbnail.getScaledImage(sourceImage, 0, 0);

      if (thumb == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }

  public static void exampleReadThumbnail() {
    try {
      BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
      int width = 0;
      int height = 0;

      // readEmbeddedThumbnail is called with a File, a byte array and an InputStream; a null
      // result from any of them only logs a message.
      BufferedImage thumb = JDeli.readEmbeddedThumbnail(new File("pdf"));

      if (thumb == null) {
        LogWriter.writeLog("No image");
      }
      thumb = JDeli.readEmbeddedThumbnail(new byte[0]);

      if (thumb == null) {
        LogWriter.writeLog("No image");
      }
      // A missing file makes the FileInputStream constructor throw FileNotFoundException, which
      // the catch for Exception logs.
      thumb = JDeli.readEmbeddedThumbnail(new FileInputStream("pdf"));

      if (thumb == null) {
        LogWriter.writeLog("No image");
      }
    } catch (Exception ex) {
      LogWriter.writeLog(ex);
    }
  }
}
