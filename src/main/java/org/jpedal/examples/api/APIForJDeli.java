package org.jpedal.examples.api;

import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg.JpegEncoder;
import com.fenrevia.image.jpeg2000.Jpeg2000Decoder;
import com.fenrevia.image.png.PngEncoder;
import com.fenrevia.image.scale.QualityThumbnail;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.tiff.TiffEncoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * <p>To use the API functions do the following:
 *
 * <p>Include the JDeli jar in your project
 *
 */
public class APIForJDeli {

    /**
     * Empty body, so calling it has no effect.
     */
    static void ensureUsed(){
    }

    /**
     * Decode a Tiff image to BufferedImage from a byte array.
     */
    public void exampleTiffDecoder() {

        //Initialise variables
        byte[] data = null;
        //Wrapping the functions in a try/catch to ensure functionality,
        try {
            //Open a TiffDecoder instance with data as the byte array source.
            TiffDecoder td = new TiffDecoder(data);
            //In this example read() decodes the byte array passed to the constructor.
            BufferedImage bi = td.read();//source
            //Ensuring output is valid
            if (bi == null) {
                // A null image is only reported on standard output. The method returns normally
                // either way.
                System.out.println("No image");
            }
        } catch (Exception ex) {
            // Catches every Exception, so runtime failures from the decoder are logged here rather
            // than passed to the caller. The log message is null, so the detail comes only from
            // the exception.
            Logger.getLogger(APIForJDeli.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //End of try/catch block
    }

    /**
     * Write out an image as a TIF / TIFF format file.
     *
     *
     */
    public void exampleTiffEncoder() {

        //Initialise variables
        BufferedImage bi = null;
        // Passed straight to write() as the destination. Give it a real file before use.
        File file = null;
        //Wrapping the functions in a try/catch to ensure functionality,
        try {
            //Open a TiffEncoder instance.
            TiffEncoder te = new TiffEncoder();
            //In this example te.write() is passed an input and an output, any number of different methods are available
            te.write(bi, file);//source, destination
        } catch (IOException ex) {
            // Only IOException is caught here, so unchecked exceptions from the encoder reach the
            // caller.
            Logger.getLogger(APIForJDeli.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //End of try/catch block
    }

    /**
     * Converts a BufferedImage to a PNG Image
     *
     */
    public void examplePngEncoder() {

        //Initialise variables
        BufferedImage bi = null;
        // Used as the PNG destination, in the same way as the TIFF example.
        File file = null;
        //Wrapping the functions in a try/catch to ensure functionality,
        try {
            //Open a PngEncoder instance.
            PngEncoder pe = new PngEncoder();
            //In this example pe.write() is passed an input and an output, any number of different methods are available
            pe.write(bi, file);//source, destination
        } catch (IOException ex) {
            // Catches only IOException, unlike the decoder examples, which catch every Exception.
            Logger.getLogger(APIForJDeli.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //End of try/catch block
    }

    /**
     * Decode a compressed JPEG image in byte[] to a BufferedImage.
     *
     */
    public void exampleJpegDecoder() {

        //Initialise variables
        byte[] data = null;
        //Wrapping the functions in a try/catch to ensure functionality,
        try {
            //Open a JpegDecoder instance. A JpegDecoder does not need to know its output destination before being defined and so can use the Default constructor.
            JpegDecoder jd = new JpegDecoder();
            //In this example jd.read() is passed an input and converted to a BufferedImage.
            BufferedImage bi = jd.read(data);
            //Ensuring output is valid
            if (bi == null) {
                // The default-constructed decoder takes its input per call, so one instance can
                // read several byte arrays.
                System.out.println("No image");
            }
        } catch (Exception ex) {
            Logger.getLogger(APIForJDeli.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //End of try/catch block
    }

    /**
     * Save out a buffered image in JPEG format to the specified file.
     *
     */
    public void exampleJpegEncoder() {

        //Initialise variables
        BufferedImage rasterdata = null;
        // The destination goes to write(), not the constructor, so one encoder can save to several
        // files.
        File saveFile = null;
        //Wrapping the functions in a try/catch to ensure functionality,
        try {
            //Open a JpegEncoder instance with the default constructor; the output destination is passed to write().
            JpegEncoder je = new JpegEncoder();
            //In this example je.write() is passed an input and an output, any number of different methods are available
            je.write(rasterdata, saveFile);//source, destination
        } catch (IOException ex) {
            // Unchecked exceptions raised by write() are not caught here.
            Logger.getLogger(APIForJDeli.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //End of try/catch block
    }

    /**
     * Decode JPEG 2000 image in byte[] to BufferedImage.
     *
     *
     */
    public void exampleJpeg2000Decoder() {

        //Initialise variables
        byte[] data = null;
        //Wrapping the functions in a try/catch to ensure functionality,
        try {
            //Open a Jpeg2000Decoder instance. A Jpeg2000Decoder does not need to know its output destination before being defined and so can use the Default constructor.
            Jpeg2000Decoder jpdc = new Jpeg2000Decoder();
            //In this example jpdc.read() is passed an input and converted to a BufferedImage.
            BufferedImage img = jpdc.read(data);
            //Ensuring output is valid
            if (img == null) {
                // Reported on standard output, not as an exception, so callers cannot tell this
                // case from success.
                System.out.println("No image");
            }
        } catch (Exception e) {
            Logger.getLogger(APIForJDeli.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
        }
        //End of try/catch block
    }

    /**
     * Scales the image to the requested width and height.
     *
     */
    public void exampleQualityThumbnail() {

        //Initialise variables
        BufferedImage source = null;
        // The target size is given in pixels through the two arguments that follow the source
        // image.
        int width = 0;
        int height = 0;
        //Wrapping the functions in a try/catch to ensure functionality,
        try {
            //In this example the getScaledImage() method is passed an input and the target width and height.
            BufferedImage scn = QualityThumbnail.getScaledImage(source, width, height);//(source, targetWidth, targetHeight)
            //Ensuring output is valid
            if (scn == null) {
                System.out.println("No image");
            }
        } catch (Exception ex) {
            // Catches every Exception, so a failed scale is logged and the method still returns
            // normally.
            Logger.getLogger(APIForJDeli.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //End of try/catch block
    }
}
