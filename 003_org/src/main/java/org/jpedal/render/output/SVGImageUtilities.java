/*
 * Turns an image drawn under a PDF transform into the pixels an SVG page needs.
 * applyTransformToImage combines the graphics state's CTM with a page-rotation matrix, then either
 * skips the transform or resamples the image, using an AffineTransformOp or QualityThumbnail
 * depending on the down-sampling mode. If the graphics state has a clip that ignoreClipping does
 * not rule out, applyClipToImage makes the pixels outside it transparent. The two rotation helpers
 * build 3x3 matrices scaled by scalingFactor; the one used for scaling has its 90 and 270 cases
 * swapped relative to the other.
 */
package org.jpedal.render.output;

import com.fenrevia.image.scale.QualityThumbnail;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import org.jpedal.color.ColorSpaces;
import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.io.ColorSpaceConvertor;
import org.jpedal.objects.GraphicsState;
import org.jpedal.parser.image.ImageUtils;
import org.jpedal.render.utils.ShapeUtils;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Matrix;

class SVGImageUtilities {

    private static final boolean debugClipping = false;
    private static final boolean debugImage = false;


    /**
     * Scale the image using the selected down-sampling mode and clip it as required.
     * Input is assumed to be CTM for FULL page.
     */
    public static BufferedImage applyTransformToImage(ConversionOptions.SVGImageDownSamplingMode scalingMode, float scalingFactor, int pageRotation, BufferedImage image, String id, GraphicsState gs, float scaleWidth, float scaleHeight) {

        //grab the full CTM
        float[][] CTM = {
                {gs.CTM[0][0], gs.CTM[0][1], gs.CTM[0][2]},
                {gs.CTM[1][0], gs.CTM[1][1], gs.CTM[1][2]},
                {gs.CTM[2][0], gs.CTM[2][1], gs.CTM[2][2]}};
        // The rotated CTM is kept separately because later steps read w1, h1 and the flip signs
        // from it, and applyClipToImage reuses pageRotationMatrix.
        float[][] pageRotationMatrix = getPageRotationMatrix(pageRotation, scalingFactor);
        CTM = Matrix.multiply(CTM, pageRotationMatrix);

        //get transform

        /// Start matrix: should rotate image to internal format and add scale factors
        float[][] multMatrix = Matrix.multiply(new float[][]{
                {gs.CTM[0][0] / image.getWidth(), -gs.CTM[0][1] / image.getWidth(), gs.CTM[0][2]},
                {-gs.CTM[1][0] / image.getHeight(), gs.CTM[1][1] / image.getHeight(), gs.CTM[1][2]},
                {gs.CTM[2][0], gs.CTM[2][1], gs.CTM[2][2]}
        }, getPageRotationMatrixForScaling(pageRotation, scalingFactor));

        // Flips the y axis so image rows, which run top-down, match page space, where y runs
        // bottom-up.
        multMatrix = Matrix.multiply(multMatrix, new float[][]{
                {1, 0, 0},
                {0, -1, 0},
                {0, 0, 1}});

        // transX and transY shift the transformed image back into positive coordinates; w1 and h1
        // track the page position of its corner for clipping.
        float transX = 0;
        float transY = 0;

        double w1 = CTM[2][0];
        double h1 = CTM[2][1];

        //scaled by position
        if (CTM[0][0] < 0) {

            // A negative x scale maps the image leftwards, so it is shifted right by that amount.
            // For example, CTM[0][0] = -100 gives transX = 100 and moves w1 back by 100.
            transX -= CTM[0][0];
            w1 += CTM[0][0];
        }

        if (CTM[1][0] > 0) {
            transX += CTM[1][0];
        } else {
            w1 += CTM[1][0];
        }

        if (CTM[0][1] < 0) {
            transY -= CTM[0][1];
            h1 += CTM[0][1];
        }

        if (CTM[1][1] > 0) {
            transY += CTM[1][1];
        } else {
            h1 += CTM[1][1];
        }

        multMatrix[2][0] = transX;
        multMatrix[2][1] = transY;


        //don't transform image if in correct orientation
        boolean imageInCorrectPosition = scalingMode == ConversionOptions.SVGImageDownSamplingMode.NO_SCALING_OR_CLIPPING ||
                (multMatrix[0][0] > 0 && multMatrix[1][1] < 1 && image.getHeight() <= 1);

        // For NO_SCALING_OR_CLIPPING, or a one-pixel-high image with a positive x scale and a y
        // scale below 1, the image is passed through untouched and clipping is skipped below.
        if (!imageInCorrectPosition) {

            switch (scalingMode) {

                case Java:
                    // If the CTM only swaps axes and its sizes match the image within one pixel,
                    // invertImage is used instead of a general affine resample.
                    if (gs.CTM[0][0] == 0 && gs.CTM[1][1] == 0 && Math.abs(gs.CTM[0][1] - image.getWidth()) < 1 && Math.abs(gs.CTM[1][0] - image.getHeight()) < 1) {
                        image = ImageUtils.invertImage(image);
                    } else {

                        AffineTransformOp affine_transform1 = new AffineTransformOp(new AffineTransform(multMatrix[0][0], multMatrix[0][1], multMatrix[1][0], multMatrix[1][1], multMatrix[2][0], multMatrix[2][1]), ColorSpaces.hints);

                        // A null destination makes filter allocate a new image sized to the
                        // transformed bounds.
                        image = affine_transform1.filter(image, null);
                    }
                    break;

                case Lancsoz3:

                    try {
                        image = QualityThumbnail.getScaledImage(image, (int) scaleWidth, (int) scaleHeight);
                    } catch (Exception e) {
                        LogWriter.writeLog("[Exception] " + e + " Attempting to scale image " + id);
                    }
                    break;
            }
        }

        Area clip = gs.getClippingShape();
        if (clip != null) {

            int clipW = clip.getBounds().width;
            int clipH = clip.getBounds().height;

            // clipW and clipH are the clip's integer bounding-box sizes, which ignoreClipping
            // compares with the CTM scale.
            boolean ignoreClip = imageInCorrectPosition || ignoreClipping(false, clip, clipW, gs, clipH);

            if (!ignoreClip) {

                ///manual clip

                return applyClipToImage(pageRotationMatrix, clip, multMatrix, image, w1, h1);
            }
        }

        return image;
    }

    /**
     * Clears every pixel outside the clip, after mapping the clip into image space with the 2x2
     * part of pageRotation and a translation of (-transX, -transY).
     */
    static BufferedImage applyClipToImage(float[][] pageRotation, Area clip, float[][] imageTransform, BufferedImage image, double transX, double transY) {
        AffineTransform inverse = new AffineTransform(pageRotation[0][0], pageRotation[0][1], pageRotation[1][0], pageRotation[1][1], -transX, -transY);

        // The clip is cloned so that transforming it does not change the Area held by the graphics
        // state.
        Area transformedArea = (Area) clip.clone();
        transformedArea.transform(inverse);

        int clipW = image.getWidth(), clipH = image.getHeight();

        Area targetImageArea = new Area(new Rectangle(0, 0, clipW, clipH));

        // XOR of the image rectangle with the clip leaves the image area outside the clip. Any
        // part of the clip beyond the image rectangle also remains, but it lies off the canvas and
        // changes no pixels.
        targetImageArea.exclusiveOr(transformedArea);

        //convert to ARGB so cleared areas become transparent
        image = ColorSpaceConvertor.convertToARGB(image);

        Graphics2D g2 = image.createGraphics();

        //apply clip
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // AlphaComposite.Clear sets the filled pixels to fully transparent, which only works
        // because the image was converted to ARGB first.
        g2.setComposite(AlphaComposite.Clear);
        g2.fill(targetImageArea);

        return image;
    }

    /**
     * Returns true when a clip can be skipped: there is no clip, skipTransform is set, or the clip
     * is a simple outline whose bounds match the CTM scale within 2 units. For example, clipW 100
     * against CTM[0][0] = 100.5, and clipH 50 against |CTM[1][1]| = 49.5, with a simple outline,
     * returns true. Tiny images (a scale between 0 and 5) whose clip is under 8x8 always return
     * false, so they are clipped.
     */
    static boolean ignoreClipping(boolean skipTransform, Area gsClip, int clipW, GraphicsState gs, int clipH) {
        if (((gs.CTM[0][0] > 0 && gs.CTM[0][0] < 5) || (gs.CTM[1][1] > 0 && gs.CTM[1][1] < 5)) && clipW < 8 && clipH < 8) {
            return false;
        } else {

            return skipTransform || gsClip == null || ((Math.abs(clipW - Math.abs(gs.CTM[0][0])) < 2 || Math.abs(clipW - Math.abs(gs.CTM[1][0])) < 2) &&
                    (Math.abs(clipH - Math.abs(gs.CTM[1][1])) < 2 || Math.abs(clipH - Math.abs(gs.CTM[0][1])) < 2) && ShapeUtils.isSimpleOutline(gsClip));
        }
    }

    /**
     * Draws quadrant frames, then the image at quarter scale with the clip outline in red, and
     * shows the result in a GUI message window.
     */
    private static void showImageForDebugging(Area targetImageArea, float[][] pageRotation, BufferedImage image) {

        //show on screen
        BufferedImage t = new BufferedImage(500, 500, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = t.createGraphics();
        g2.setPaint(Color.GREEN);

        g2.drawRect(0, t.getHeight() / 2, t.getWidth() / 2, t.getHeight() / 2);
        g2.drawRect(t.getWidth() / 2, 0, t.getWidth() / 2, t.getHeight() / 2);

        g2.translate(t.getWidth() / 2, t.getHeight() / 2);
        g2.scale(0.25, 0.25);
        g2.drawImage(image, null, 0, 0);
        g2.setPaint(Color.RED);
        g2.draw(targetImageArea);
        ShowGUIMessage.showGUIMessage("", t, "Clip over page " + pageRotation[1][0] + ' ' + pageRotation[0][1]);
    }

    /**
     * Rotation 0 and any value not listed fall to the default case, which scales by scalingFactor
     * and flips y.
     */
    private static float[][] getPageRotationMatrix(int pageRotation, float scalingFactor) {
        float[][] pageRotationMatrix;
        switch (pageRotation) {
            case 90:
                pageRotationMatrix = new float[][]{
                        {0, scalingFactor, 0},
                        {scalingFactor, 0, 0},
                        {0, 0, scalingFactor}};
                break;
            case 180:

                pageRotationMatrix = new float[][]{
                        {-scalingFactor, 0, 0},
                        {0, scalingFactor, 0},
                        {0, 0, -scalingFactor}};
                break;
            case 270:
                pageRotationMatrix = new float[][]{
                        {0, -scalingFactor, 0},
                        {-scalingFactor, 0, 0},
                        {0, 0, -scalingFactor}};
                break;
            default:
                pageRotationMatrix = new float[][]{
                        {scalingFactor, 0, 0},
                        {0, -scalingFactor, 0},
                        {0, 0, scalingFactor}};
                break;
        }
        return pageRotationMatrix;
    }

    /**
     * Matches getPageRotationMatrix except that the 90 and 270 cases are exchanged, because this
     * matrix is multiplied into the image-space transform rather than the CTM.
     */
    private static float[][] getPageRotationMatrixForScaling(int pageRotation, float scalingFactor) {
        float[][] pageRotationMatrix;
        switch (pageRotation) {
            case 90:
                pageRotationMatrix = new float[][]{
                        {0, -scalingFactor, 0},
                        {-scalingFactor, 0, 0},
                        {0, 0, -scalingFactor}};
                break;
            case 180:

                pageRotationMatrix = new float[][]{
                        {-scalingFactor, 0, 0},
                        {0, scalingFactor, 0},
                        {0, 0, -scalingFactor}};
                break;
            case 270:
                pageRotationMatrix = new float[][]{
                        {0, scalingFactor, 0},
                        {scalingFactor, 0, 0},
                        {0, 0, scalingFactor}};
                break;
            default:
                pageRotationMatrix = new float[][]{
                        {scalingFactor, 0, 0},
                        {0, -scalingFactor, 0},
                        {0, 0, scalingFactor}};
                break;
        }
        return pageRotationMatrix;
    }
}
