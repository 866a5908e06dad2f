package org.jpedal.render.output;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import org.jpedal.color.ColorSpaces;
import org.jpedal.io.ColorSpaceConvertor;
import org.jpedal.objects.GraphicsState;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Matrix;

/**
 * Utility methods for transforming, scaling and clipping images for SVG output.
 * An instance of this class is not required.
 */
final class SVGImageUtilities {

    /**
     * Detect OpenJDK 8, and work around its behaviour.
     */
    private static final boolean isOpenJdk8 = System.getProperty("java.vm.name").startsWith("OpenJDK")
            && System.getProperty("java.version").startsWith("1.8.0");

    private SVGImageUtilities() {
        // private constructor
    }

    /**
     * Calculate the distance between 2 points.
     *
     * @param x1 x coordinate of first point
     * @param y1 y coordinate of first point
     * @param x2 x coordinate of second point
     * @param y2 y coordinate of second point
     * @return distance
     */
    private static float calculateDistance(float x1, float y1, float x2, float y2) {
        // For example, the distance from (0,0) to (3,4) is 5.
        float xDiff = x2 - x1;
        float yDiff = y2 - y1;

        return (float) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));
    }

    /**
     * Given a transform matrix, calculate the four corners of where the current shape transform matrix occurs
     *
     * @param Trm matrix to calculate points from
     * @return 4x2 array containing points
     */
    private static float[][] calculatePoints(float[][] Trm) {
        // PDF images are normally drawn on a 1x1 square space
        float[][] point1 = new float[][]{{1f, 0f, 0f}, {0f, 1f, 0f}, {0f, 0f, 1f}};
        // Each point is a 3x3 matrix whose bottom row [x y 1] holds a corner of the unit square.
        // The corners are (0,0), (1,0), (0,1) and (1,1), returned in that order.
        float[][] point2 = new float[][]{{1f, 0f, 0f}, {0f, 1f, 0f}, {1f, 0f, 1f}};
        float[][] point3 = new float[][]{{1f, 0f, 0f}, {0f, 1f, 0f}, {0f, 1f, 1f}};
        float[][] point4 = new float[][]{{1f, 0f, 0f}, {0f, 1f, 0f}, {1f, 1f, 1f}};

        // Without shear each corner is just scaled. For example, Trm scale 200,100 with
        // translation 10,20 gives corners (10,20), (210,20), (10,120) and (210,120).
        if (Trm[0][1] == 0.0f && Trm[1][0] == 0.0f) {
            // If there is no shear, bypass the matrix multiply for speed
            point2[2][0] = Trm[0][0];
            point4[2][0] = Trm[0][0];

            point3[2][1] = Trm[1][1];
            point4[2][1] = Trm[1][1];
        } else {
            // Create rotation matrix
            float[][] rotation = new float[][]{{Trm[0][0], Trm[0][1], 0f}, {Trm[1][0], Trm[1][1], 0f}, {0f, 0f, 1f}};

            // The bottom row is multiplied as a row vector, so x' = x*a + y*c and y' = x*b + y*d.
            point2 = Matrix.multiply(point2, rotation);
            point3 = Matrix.multiply(point3, rotation);
            point4 = Matrix.multiply(point4, rotation);
        }

        // Translate into position
        point1[2][0] += Trm[2][0];
        point1[2][1] += Trm[2][1];

        point2[2][0] += Trm[2][0];
        point2[2][1] += Trm[2][1];

        point3[2][0] += Trm[2][0];
        point3[2][1] += Trm[2][1];

        point4[2][0] += Trm[2][0];
        point4[2][1] += Trm[2][1];

        return new float[][]{{point1[2][0], point1[2][1]}, {point2[2][0], point2[2][1]}, {point3[2][0], point3[2][1]}, {point4[2][0], point4[2][1]}};
    }

    /**
     * Method to apply some transformations to a BufferedImage. These transformations are generally rotations and any actual
     * scaling that would result to a more dense image.
     * <p>
     * Note that the image returned may be the original image. Also this may return null if the image is completely transparent
     * </p>
     *
     * @param scaling          global scaling for the display
     * @param pageRotation     root rotation of the SVGDisplay (i.e. 0, 90, 180, 270)
     * @param image            original image
     * @param name             name of the image, used in log messages
     * @param gs               the current GraphicsState
     * @param finalWidth       the width of the image rendered
     * @param finalHeight      the height of the image rendered
     * @param xxScale          the x global image scaling
     * @param yyScale          the y global image scaling
     * @param imageScale       scales the image based on its display size (1 means this is not used)
     * @param clipImagesInJava if true then clip the image in Java.
     * @return an OutputImage or null if the image is completely transparent
     */
    public static OutputImage applyTransformToImage(float scaling, int pageRotation, BufferedImage image, String name, GraphicsState gs, int finalWidth, int finalHeight, float xxScale, float yyScale, float imageScale, boolean clipImagesInJava) {
        float[][] roundingCTM = new float[][]{{xxScale, 0f, 0f}, {0f, yyScale, 0f}, {0f, 0f, 1f}};

        // If we want to do some scaling based off of the images display size (useful when they are displayed at a smaller size and the image size is bigger).
        // Image scaling will have no effect if it calculates to be less that 1
        if (imageScale != 1f) {
            float[][] scaledCTM = Matrix.multiply(gs.CTM, new float[][]{{scaling, 0f, 0f}, {0f, scaling, 0f}, {0f, 0f, 1f}});
            scaledCTM = Matrix.multiply(scaledCTM, roundingCTM);
            float[][] points = calculatePoints(scaledCTM);
            // Width is the edge from (0,1) to (1,1) of the transformed unit square, and height is
            // the edge from (0,1) to (0,0). Both are in output units.
            float width = calculateDistance(points[2][0], points[2][1], points[3][0], points[3][1]);
            float height = calculateDistance(points[2][0], points[2][1], points[0][0], points[0][1]);

            // Calculate the scale factor
            float wScaleFactor = image.getWidth() / width;
            float hScaleFactor = image.getHeight() / height;

            //Only bother scaling if we have something looking slightly scaled
            if (wScaleFactor > 1f && hScaleFactor > 1f) {
                // Cap the scale factors at imageScale
                if (wScaleFactor > imageScale || hScaleFactor > imageScale) {
                    // The factors are scaled together so the larger one equals imageScale and the
                    // aspect ratio is kept. For example, 4 and 2 with imageScale 2 become 2 and 1.
                    float difference = imageScale / Math.max(wScaleFactor, hScaleFactor);
                    wScaleFactor *= difference;
                    hScaleFactor *= difference;
                }

                // Apply calculated scaling factors to CTM
                roundingCTM = Matrix.multiply(roundingCTM, new float[][]{{wScaleFactor, 0f, 0f}, {0f, hScaleFactor, 0f}, {0f, 0f, 1f}});

                // Apply calculated scaling to the new xxScale, and yyScale
                xxScale = wScaleFactor;
                yyScale = hScaleFactor;

                // Must scale the finalWidth and Height
                finalWidth = Math.round(finalWidth * wScaleFactor);
                finalHeight = Math.round(finalHeight * hScaleFactor);
            }
        }

        // Apply the page rotation to the CTM used for the clip
        float[][] ctm = new float[][]{{gs.CTM[0][0], gs.CTM[0][1], gs.CTM[0][2]}, {gs.CTM[1][0], gs.CTM[1][1], gs.CTM[1][2]}, {gs.CTM[2][0], gs.CTM[2][1], gs.CTM[2][2]}};
        float[][] clipCTM = getPageRotationMatrix(pageRotation, scaling);
        ctm = Matrix.multiply(ctm, clipCTM);

        // Build the image transform, normalised by the image size, rotated and mirrored to correct orientation
        float[][] imageCTM = new float[][]{{gs.CTM[0][0] / image.getWidth(), -gs.CTM[0][1] / image.getWidth(), gs.CTM[0][2]}, {-gs.CTM[1][0] / image.getHeight(), gs.CTM[1][1] / image.getHeight(), gs.CTM[1][2]}, {gs.CTM[2][0], gs.CTM[2][1], gs.CTM[2][2]}};
        imageCTM = Matrix.multiply(imageCTM, getPageRotationMatrixForScaling(pageRotation, scaling));

        // Negates y so image rows, which run downward, match the flipped page axis.
        imageCTM = Matrix.multiply(imageCTM, new float[][]{{1f, 0f, 0f}, {0f, -1f, 0f}, {0f, 0f, 1f}});
        imageCTM = Matrix.multiply(imageCTM, roundingCTM);

        // The drawing position changed (swap for rotation)
        clipCTM = Matrix.multiply(clipCTM, roundingCTM);
        ctm = Matrix.multiply(ctm, roundingCTM);
        float y = 0;
        float x = 0;
        // clipW and clipH start as the x/y translation of the clip transform, not as a width and
        // height. They end up as the offset that is subtracted in generateClipAlphaMap and
        // applyClipToImage to move the clip into image pixel space.
        double clipW = ctm[2][0];
        double clipH = ctm[2][1];

        // Handle upside down case (mirror)
        if (ctm[0][0] < 0) {
            x -= ctm[0][0];
            clipW += ctm[0][0];
        }

        if (ctm[1][0] > 0) {
            x += ctm[1][0];
        } else {
            clipW += ctm[1][0];
        }

        if (ctm[0][1] < 0) {
            y -= ctm[0][1];
            clipH += ctm[0][1];
        }

        if (ctm[1][1] > 0) {
            y += ctm[1][1];
        } else {
            clipH += ctm[1][1];
        }

        // Adjust image mirroring (as the clip CTM is flipped)
        imageCTM[2][0] = x;
        imageCTM[2][1] = y;

        // For images which are drawn on a single line, it is possible to ignore the CTM scaling
        boolean ignoreScaling = imageCTM[0][0] > 0 && imageCTM[1][1] < 1 && image.getHeight() <= 1;

        //reScale the image if required
        if (!ignoreScaling) {
            // Row lengths are used so that rotation or shear does not change the size estimate.
            // For example, a row of (0,200) with scaling 1, xxScale 1 and width 400 gives 0.5.
            float xScale = (getScaleX(gs.CTM) * scaling * xxScale) / image.getWidth(); //Scaling should not be affected by shearing, use getScaleX
            float yScale = (getScaleY(gs.CTM) * scaling * yyScale) / image.getHeight(); // Scaling should not be affected by rotation, use getScaleY

            try {
                // There is a potential case where the image will be flipped incorrectly by the browser
                // It is more efficient in this case to modify the image directly and do a simple invert
                if (gs.CTM[0][0] == 0 && gs.CTM[1][1] == 0 && Math.abs(gs.CTM[0][1] - image.getWidth()) < 1 && Math.abs(gs.CTM[1][0] - image.getHeight()) < 1) {
                    image = ImageUtils.invertImage(image);
                } else if ((xScale < 0.5f) || (yScale < 0.5f)) { // Scaled down a lot, so scale in smoothed steps first

                    int dw = Math.round(xScale * image.getWidth());
                    int dh = Math.round(yScale * image.getHeight());
                    image = scaleImage(image, dw, dh); // Scale down in smoothed steps (source image only)
                    AffineTransform af = new AffineTransform(imageCTM[0][0], imageCTM[0][1], imageCTM[1][0], imageCTM[1][1], imageCTM[2][0], imageCTM[2][1]);
                    // The source was already shrunk by xScale and yScale, but imageCTM maps
                    // original pixel sizes, so the transform is enlarged back. For example, xScale
                    // 0.25 gives a factor of 4 here.
                    af.scale(1.0f / xScale, 1.0f / yScale);

                    // AffineTransformOp.filter needs a source type compatible with the ARGB
                    // destination.
                    image = ColorSpaceConvertor.convertToARGB(image); // Convert to ARGB so we have a compatible image type to resize
                    // For axis-aligned or pure 90-degree transforms, nearest neighbour is enough
                    // because the source is already smoothed to near the target size. Other
                    // rotations and shears use bilinear texture filling.
                    if ((imageCTM[0][0] == 0 && imageCTM[1][1] == 0) || (imageCTM[0][1] == 0 && imageCTM[1][0] == 0)) {
                        AffineTransformOp affineTransformOp = new AffineTransformOp(af, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                        image = affineTransformOp.filter(image, new BufferedImage(finalWidth, finalHeight, BufferedImage.TYPE_INT_ARGB));
                    } else {
                        image = smoothTransform(image, af, finalWidth, finalHeight);
                    }
                } else {
                    image = ColorSpaceConvertor.convertToARGB(image);
                    AffineTransformOp SVGimageTransform = new AffineTransformOp(new AffineTransform(imageCTM[0][0], imageCTM[0][1], imageCTM[1][0], imageCTM[1][1], imageCTM[2][0], imageCTM[2][1]), ColorSpaces.hints);
                    image = SVGimageTransform.filter(image, new BufferedImage(finalWidth, finalHeight, BufferedImage.TYPE_INT_ARGB));
                }
            } catch (Exception ex) {
                LogWriter.writeLog("[Exception] " + ex + " Attempting to scale image " +name);
            }

            Area clip = gs.getClippingShape();

            // This branch never returns null and always flags transparency, even if the clip
            // clears every pixel.
            if (clipImagesInJava) {
                // apply clip in Java.
                if (clip != null) {
                    image = applyClipToImage(clipCTM, clip, image, clipW, clipH);
                }
                return new OutputImage(image, true);
            } else {
                // Generate the clip as an alpha mask to test which pixels of the image are visible
                BufferedImage alphaMap = generateClipAlphaMap(clipCTM, clip, image.getWidth(), image.getHeight(), clipW, clipH);

                // The alpha map has the same size as the image, so index i refers to the same
                // pixel in both arrays. A null map (no clip) checks the whole image.
                if (isImageFullyTransparent(image, alphaMap)) {
                    return null;
                }

                // flag whether any visible pixel is not fully opaque
                return new OutputImage(image, hasTransparencyInsideClip(image, alphaMap));
            }
        }

        if (isImageFullyTransparent(image, null)) {
            return null;
        }
        return new OutputImage(image, true);
    }

    /**
     * Box blur before downscaling, with a kernel side of round(1/scale). For example, scale 1/3
     * gives a 3x3 kernel with each weight 1/9. Premultiplied alpha stops the colour of transparent
     * pixels bleeding into neighbours. EDGE_NO_OP leaves border pixels unfiltered, and with a 1x1
     * kernel or on failure the input is returned unchanged.
     */
    private static BufferedImage smoothImage(BufferedImage image, int targetWidth, int targetHeight) {
        float scaleX = (float) targetWidth / image.getWidth();
        float scaleY = (float) targetHeight / image.getHeight();

        int xRadius = 1;
        int yRadius = 1;

        if (scaleX < 1) {
            // Adding 0.5 rounds to the nearest whole number; for example, scale 0.4 gives 2.5 +
            // 0.5, which becomes 3.
            xRadius = (int) ((1 / scaleX) + 0.5f);
        }

        if (scaleY < 1) {
            yRadius = (int) ((1 / scaleY) + 0.5f);
        }

        int size = xRadius * yRadius;
        float weight = 1.0f / size;

        if (xRadius != 1 || yRadius != 1) {
            try {
                float[] data = new float[size];
                Arrays.fill(data, weight);

                Kernel kernel = new Kernel(xRadius, yRadius, data);
                ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
                BufferedImage preMultipliedAlphaImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
                preMultipliedAlphaImage.createGraphics().drawImage(image, 0, 0, null);
                return op.filter(preMultipliedAlphaImage, null);
            } catch (Exception e) {
                LogWriter.writeLog("Failed to Smooth Image - " + e.getMessage());
            }
        }

        return image;
    }

    /**
     * Scale a BufferedImage to the correct width and height using smoothing where possible.
     * Each step reduces the size by up to a third.
     */
    private static BufferedImage scaleImage(BufferedImage image, int targetWidth, int targetHeight) {
        // Each pass divides by 3 but never goes below the target. For example, 500 becomes 166 and
        // then 100 for a target of 100.
        int w = image.getWidth();
        int h = image.getHeight();

        while (w > targetWidth || h > targetHeight) {
            w = Math.max(w / 3, targetWidth);
            h = Math.max(h / 3, targetHeight);
            image = smoothImage(image, w, h);
            BufferedImage tmp = new BufferedImage(w, h, image.getType());

            Graphics2D g2 = tmp.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawImage(image, 0, 0, w, h, null);
            g2.dispose();

            image = tmp;
        }

        return image;
    }

    /**
     * Used off OpenJDK 8 so that filling a clip writes antialiased coverage straight into a
     * one-byte-per-pixel map.
     */
    private static final Composite ALPHA_ONLY_COMPOSITE = new Composite() {
        @Override
        public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
            return ALPHA_ONLY_COMPOSITE_CONTEXT;
        }
    };

    // Writes the alpha channel of the source into a single byte per pixel destination
    private static final CompositeContext ALPHA_ONLY_COMPOSITE_CONTEXT = new CompositeContext() {
        @Override
        public void dispose() {
        }

        @Override
        public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
            // The source delivers one int per pixel with alpha in the top 8 bits; that byte is
            // copied unchanged, so 0 means outside the clip.
            int width = dstIn.getWidth();
            int height = dstIn.getHeight();

            int[] srcRow = new int[width];
            byte[] dstRow = new byte[width];

            for (int y = 0; y < height; y++) {
                src.getDataElements(0, y, width, 1, srcRow);

                for (int x = 0; x < width; x++) {
                    dstRow[x] = (byte) (srcRow[x] >>> 24);
                }

                dstOut.setDataElements(0, y, width, 1, dstRow);
            }
        }
    };

    /**
     * Images that are not TYPE_INT_ARGB are reported as visible. A pixel counts as hidden if
     * either the map or the image alpha is zero.
     */
    private static boolean isImageFullyTransparent(BufferedImage image, BufferedImage alphaMap) {
        if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
            return false; // Only TYPE_INT_ARGB images are checked
        }

        int[] originalPixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        if (alphaMap != null) {
            if (isOpenJdk8) {
                // Get and check all clip map's alpha areas and the image to see if 100% transparent
                int[] alphaMapPixels = ((DataBufferInt) alphaMap.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < alphaMapPixels.length; i++) {
                    if (alphaMapPixels[i] >>> 24 != 0 && originalPixels[i] >>> 24 != 0) {
                        return false;
                    }
                }
            } else {
                // Get and check all clip map's alpha areas and the image to see if 100% transparent
                byte[] alphaMapPixels = ((DataBufferByte) alphaMap.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < alphaMapPixels.length; i++) {
                    if (alphaMapPixels[i] != 0 && originalPixels[i] >>> 24 != 0) {
                        return false;
                    }
                }
            }
        } else {
            for (int pixel : originalPixels) {
                if (pixel >>> 24 != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Images that are not TYPE_INT_ARGB are reported as fully opaque. Only pixels inside the clip
     * are checked against alpha 255.
     */
    private static boolean hasTransparencyInsideClip(BufferedImage image, BufferedImage alphaMap) {
        if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
            return false; // Only TYPE_INT_ARGB images are checked
        }

        int[] originalPixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        if (alphaMap != null) {
            if (isOpenJdk8) {
                // Get and check all clip map's alpha areas and the image to see if any visible pixel is not fully opaque
                int[] alphaMapPixels = ((DataBufferInt) alphaMap.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < alphaMapPixels.length; i++) {
                    if (alphaMapPixels[i] >>> 24 != 0 && originalPixels[i] >>> 24 != 255) {
                        return true;
                    }
                }
            } else {
                // Get and check all clip map's alpha areas and the image to see if any visible pixel is not fully opaque
                byte[] alphaMapPixels = ((DataBufferByte) alphaMap.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < alphaMapPixels.length; i++) {
                    if (alphaMapPixels[i] != 0 && originalPixels[i] >>> 24 != 255) {
                        return true;
                    }
                }
            }
        } else {
            for (int pixel : originalPixels) {
                if (pixel >>> 24 != 255) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Apply a smooth transformation of the BufferedImage to the required scale
     *
     * @param image image to transform
     * @param af    AffineTransform to use
     * @return new BufferedImage scaled to the correct size
     */
    private static BufferedImage smoothTransform(BufferedImage image, AffineTransform af, int finalWidth, int finalHeight) {
        // The texture is anchored at the source origin in user space, so under af it lands where
        // the image belongs. Areas the fill does not reach stay transparent.
        BufferedImage bf = new BufferedImage(finalWidth, finalHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bf.createGraphics();
        g.transform(af);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Fill with the image
        g.setPaint(new TexturePaint(image, new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight())));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());

        return bf;
    }

    /**
     * Get the x scaling from a matrix.
     *
     * @param Trm matrix to parse
     * @return scaling on the x
     */
    private static float getScaleX(float[][] Trm) {
        // For example, a 90-degree row of (0,200) still gives 200.
        return (float) Math.sqrt((Trm[0][0] * Trm[0][0]) + (Trm[0][1] * Trm[0][1]));
    }

    /**
     * Get the y scaling from a matrix.
     *
     * @param Trm matrix to parse
     * @return scaling on the y
     */
    private static float getScaleY(float[][] Trm) {
        return (float) Math.sqrt((Trm[1][0] * Trm[1][0]) + (Trm[1][1] * Trm[1][1]));
    }

    /**
     * Draws the clip area as an alpha mask the size of the image.
     * <p>
     * If there is no clip, this will return null!
     *
     * @param clipCTM transform to apply to the clip
     * @param clip    Area or shape where to draw!
     * @param width   width of the image
     * @param height  height of the image
     * @return a new clip image marking the visible image areas
     */
    private static BufferedImage generateClipAlphaMap(float[][] clipCTM, Area clip, int width, int height, double clipW, double clipH) {
        if (clip == null) {
            return null;
        }
        // The negative offsets move the clip from page space into the pixel space of the
        // transformed image.
        AffineTransform aff = new AffineTransform(new double[]{clipCTM[0][0], clipCTM[0][1], clipCTM[1][0], clipCTM[1][1], -clipW, -clipH});
        // The clip is cloned because Area.transform changes the object in place, and the clip
        // belongs to the graphics state.
        clip = (Area) clip.clone();
        clip.transform(aff);
        // On OpenJDK 8 the map is an ARGB image filled with the default paint; elsewhere a grey
        // byte map is filled through ALPHA_ONLY_COMPOSITE. The readers must choose the same buffer
        // type.
        BufferedImage image = new BufferedImage(width, height, isOpenJdk8 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics2D = image.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (!isOpenJdk8) {
            graphics2D.setComposite(ALPHA_ONLY_COMPOSITE);
        }
        graphics2D.fill(clip);

        return image;
    }

    /**
     * Applies the clip directly to the image by clearing everything outside of it.
     * This method should only be used if the clip is to be embedded in the image.
     *
     * @param clipCTM transform to apply to the clip
     * @param clip    Area or shape where to draw!
     * @param image   image to clip
     * @return the image with the clip applied
     */
    private static BufferedImage applyClipToImage(float[][] clipCTM, Area clip, BufferedImage image, double clipW, double clipH) {
        AffineTransform aff = new AffineTransform(new double[]{clipCTM[0][0], clipCTM[0][1], clipCTM[1][0], clipCTM[1][1], -clipW, -clipH});
        clip = (Area) clip.clone();
        clip.transform(aff);
        int iw = image.getWidth();
        int ih = image.getHeight();
        // XOR with the image rectangle leaves the parts of the image outside the clip; parts of
        // the clip beyond the image are never drawn.
        Area inverseClip = new Area(new Rectangle(0, 0, iw, ih));
        inverseClip.exclusiveOr(clip);
        image = ColorSpaceConvertor.convertToARGB(image);
        // The pixels are copied before clearing so that fixWhiteLines can see which alphas the
        // clear changed.
        int[] originalPixels = new int[iw * ih];
        System.arraycopy(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0, originalPixels, 0, iw * ih);
        Graphics2D image_g2 = image.createGraphics();
        image_g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Clear sets covered pixels fully transparent, and antialiasing leaves partly transparent
        // pixels along the clip edge.
        image_g2.setComposite(AlphaComposite.Clear);

        image_g2.fill(inverseClip);
        // Needs TYPE_INT_ARGB data of the same length as originalPixels, which the conversion
        // above provides.
        fixWhiteLines(image, originalPixels);

        return image;
    }

    /**
     * Fix partially visible white pixel lines at the edge of a layout box.
     *
     * @param image          The clipped image.
     * @param originalPixels The original unclipped pixels.
     */
    private static void fixWhiteLines(BufferedImage image, int[] originalPixels) {
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            int alpha = argb >>> 24;
            // Only edge pixels whose alpha the clear reduced are doubled; opaque and fully cleared
            // pixels keep theirs. For example, 0x60 becomes 0xC0, and 0x90 is capped at 0xFF.
            if (alpha > 0 && alpha < 0xff) {
                int originalAlpha = originalPixels[i] >>> 24;

                if (originalAlpha != alpha) {
                    // Shifting left then unsigned right by 8 drops the old alpha and keeps RGB.
                    pixels[i] = (argb << 8 >>> 8) | (Math.min(alpha * 2, 0xff) << 24);
                }
            }
        }
    }

    /**
     * Based on the page rotation, get the transform array to use for this page
     *
     * @param pageRotation root rotation of the SVGDisplay (i.e. 0, 90, 180, 270)
     * @param scaling      global scaling for the display
     * @return the linked matrix array to multiple the ctm by to correct rotation
     */
    private static float[][] getPageRotationMatrix(int pageRotation, float scaling) {
        // Values other than 90, 180 and 270, including 360 and negatives, take the default. For
        // 180 and 270 the bottom-right term is negative, which negates the translation row when
        // multiplied.
        float[][] ctm3;
        switch (pageRotation) {
            case 90:
                ctm3 = new float[][]{{0f, scaling, 0f}, {scaling, 0f, 0f}, {0f, 0f, scaling}};
                break;
            case 180:
                ctm3 = new float[][]{{-scaling, 0f, 0f}, {0f, scaling, 0f}, {0f, 0f, -scaling}};
                break;
            case 270:
                ctm3 = new float[][]{{0f, -scaling, 0f}, {-scaling, 0f, 0f}, {0f, 0f, -scaling}};
                break;
            default:
                ctm3 = new float[][]{{scaling, 0f, 0f}, {0f, -scaling, 0f}, {0f, 0f, scaling}};
                break;
        }
        return ctm3;
    }

    /**
     * Based on the page rotation, get the transform array to use for this
     * page - we don't want to rotate by the negative.
     *
     * @param pageRotation root rotation of the SVGDisplay (i.e. 0, 90, 180, 270)
     * @param scaling      global scaling for the display
     * @return the linked matrix array to multiple the ctm by to correct rotation
     */
    private static float[][] getPageRotationMatrixForScaling(int pageRotation, float scaling) {
        // For 0 and 180 this matches getPageRotationMatrix, but the 90 and 270 matrices are
        // swapped.
        float[][] ctm3;
        switch (pageRotation) {
            case 90:
                ctm3 = new float[][]{{0f, -scaling, 0f}, {-scaling, 0f, 0f}, {0f, 0f, -scaling}};
                break;
            case 180:
                ctm3 = new float[][]{{-scaling, 0f, 0f}, {0f, scaling, 0f}, {0f, 0f, -scaling}};
                break;
            case 270:
                ctm3 = new float[][]{{0f, scaling, 0f}, {scaling, 0f, 0f}, {0f, 0f, scaling}};
                break;
            default:
                ctm3 = new float[][]{{scaling, 0f, 0f}, {0f, -scaling, 0f}, {0f, 0f, scaling}};
                break;
        }
        return ctm3;
    }
}
