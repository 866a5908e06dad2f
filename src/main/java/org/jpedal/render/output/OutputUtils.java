package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.jpedal.objects.GraphicsState;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Matrix;

/**
 * Page numbering, scaling and crop box lookups for one conversion, with the scaling precomputed
 * for every page of the document.
 */
public final class OutputUtils {

    private OutputUtils() {
    }

    /**
     * Rounds to 3 decimal places
     *
     * @param r value to round
     * @return the rounded value in string form
     */
    public static String round3DP(final float r) {
        // The int cast truncates toward zero instead of rounding, so 1.2349 gives "1.234" and
        // -1.2349 gives "-1.234".
        return removeEmptyDecimals(String.valueOf(((int) (r * 1000)) / (float) 1000));
    }

    /**
     * Rounds to 2 decimal places
     *
     * @param r value to round
     * @return the rounded value in string form
     */
    public static String round2DP(final double r) {
        // Adding a half with the value's own sign makes the int cast round half away from zero. So
        // 1.006 gives "1.01", -1.006 gives "-1.01", and 3.0 gives "3" once ".0" is dropped.
        float rounder = r < 0 ? -0.5F : 0.5F;
        return removeEmptyDecimals(String.valueOf(((int) (r * 100 + rounder)) / 100.0));
    }

    /**
     * Rounds to one decimal place (standard rounding)
     *
     * @param r value to round
     * @return the rounded value in string form
     */
    public static String round1DP(final float r) {
        // Same rounding as round2DP at one place: 2.46 gives "2.5" and -2.46 gives "-2.5".
        float rounder = r < 0 ? -0.5F : 0.5F;
        return removeEmptyDecimals(String.valueOf(((int) (r * 10 + rounder)) / 10.0));
    }

    /**
     * Rounds to the nearest int (standard rounding)
     *
     * @param fontSize value to round
     * @return the rounded value as an integer
     */
    public static int roundHtmlFontSize(final float fontSize) {
        // There is no sign-matched rounder, so rounding half up holds only for non-negative sizes;
        // 11.5 gives 12.
        return (int)(fontSize + 0.5f);
    }

    /**
     * Remove the decimal part if it only contains 0's, taking care
     * not to truncate a 0 from say 10
     */
    private static String removeEmptyDecimals(String numberValue) {
        int ptr = numberValue.indexOf('.');
        if (ptr > -1) {
            boolean onlyZeros = true;
            int len = numberValue.length();
            for (int ii = ptr + 1; ii < len; ii++) {
                if (numberValue.charAt(ii) != '0') {
                    onlyZeros = false;
                    // Setting ii to len ends the loop at the first non-zero digit.
                    ii = len;
                }
            }

            if (onlyZeros) {
                numberValue = numberValue.substring(0, ptr);
            }
        }
        return numberValue;
    }

    /**
     * Convert a blend mode value to a String, if the String is not found, then
     * default to Normal mode.
     *
     * @param blendMode a blend mode value
     * @return a String representing the blend mode's CSS name
     */
    static String convertBlendModeToString(final int blendMode) {

        String blend;
        switch (blendMode) {
            case 1451587725:
                blend = "multiply";
                break;
            case 1110792305:
                blend = "screen";
                break;
            case 1113290622:
                blend = "overlay";
                break;
            case 1111181679:
                blend = "darken";
                break;
            case 945843829:
                blend = "lighten";
                break;
            case 1367441811:
                blend = "color-burn";
                break;
            case 2071170184:
                blend = "color-dodge";
                break;
            case 1786342520:
                blend = "hard-light";
                break;
            case 2020441219:
                blend = "soft-light";
                break;
            case 1802796208:
                blend = "difference";
                break;
            case -1955824744:
                blend = "exclusion";
                break;
            case 1590581:
                blend = "hue";
                break;
            case -2004966240:
                blend = "saturation";
                break;
            case 1060912981:
                blend = "color";
                break;
            case -2139971891:
                blend = "luminosity";
                break;
            case GraphicsState.BM_NORMAL:
            case 1987215544:
                blend = "normal";
                break;
            default:
                LogWriter.writeLog("[WARNING] BlendMode with value " + blendMode + " not recognised, defaulting to normal mode.");
                blend = "normal";
                break;
        }
        return blend;
    }

    /**
     * Maps the endcap value for a BasicStroke to the corresponding SVG value
     *
     * @param stroke the BasicStroke
     * @return the corresponding SVG value
     */
    public static String determineLineCap(final BasicStroke stroke) {

        String lineCap;
        switch (stroke.getEndCap()) {
            case BasicStroke.CAP_ROUND:
                lineCap = "round";
                break;
            case BasicStroke.CAP_SQUARE:
                lineCap = "square";
                break;
            case BasicStroke.CAP_BUTT:
            default:
                lineCap = "butt";
                break;
        }

        return lineCap;
    }

    /**
     * Maps the line join value for a BasicStroke to the corresponding SVG value
     *
     * @param stroke the BasicStroke
     * @return the corresponding SVG value
     */
    public static String determineLineJoin(final BasicStroke stroke) {

        String linejoin;
        switch (stroke.getLineJoin()) {
            case BasicStroke.JOIN_BEVEL:
                linejoin = "bevel";
                break;
            case BasicStroke.JOIN_ROUND:
                linejoin = "round";
                break;
            case BasicStroke.JOIN_MITER:
            default:
                linejoin = "miter";
                break;
        }
        return linejoin;
    }

    /**
     * The result is ordered {r, g, b, a}, so alpha comes last although it is the top byte;
     * 0x80FF0000 gives {255, 0, 0, 128}. Masking after the shift keeps every entry in 0..255 even
     * when the sign bit is set.
     */
    public static int[] argbToIntArray(int raw) {
        int a = (raw >> 24) & 0xFF;
        int r = (raw >> 16) & 0xFF;
        int g = (raw >> 8) & 0xFF;
        int b = raw & 0xFF;
        return new int[]{r, g, b, a};
    }

    /**
     * Convert an RGB colour value to hex
     *
     * @return a String that is the Hex code of the Colour value
     */
    public static String convertRGBtoHex(final int color) {
        // The mask drops alpha. %06X pads to six upper case digits, and Locale.US fixes the
        // formatting.
        String fullHex = String.format(Locale.US,"#%06X", 0xFFFFFF & color);
        /**
         * reduce the hex to 3 digits if possible by checking to see if it can
         * be represented by 3 RGB colour values instead of 6
         */
        char[] chars = fullHex.toCharArray();
        // chars[0] is '#'. The three digit form is used only when both digits of every channel
        // match, so 0xAABBCC gives "#ABC" while 0x123456 stays "#123456".
        if (chars[1] == chars[2] && chars[3] == chars[4] && chars[5] == chars[6]) {
            return "#" + chars[1] + chars[3] + chars[5];
        } else {
            return fullHex;
        }
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean valueInRange(final int value, final int min, final int max) {
        return (value >= min && value <= max);
    }

    /**
     * Row 2 of each pointN holds one unit square corner as a homogeneous row: (0,0), (1,0), (0,1)
     * and (1,1). The result is the axis-aligned box {x, y, width, height} around those corners
     * after CTM; scale 100 with translation (50, 20) gives {50, 20, 100, 100}. Since min and max
     * are taken afterwards, a negative scale still gives a non-negative width and height.
     */
    public static float[] getImageBounds(final float[][] CTM) {

        float[][] point1 = {
                {1, 0, 0},
                {0, 1, 0},
                {0, 0, 1}
        };
        float[][] point2 = {
                {1, 0, 0},
                {0, 1, 0},
                {1, 0, 1}
        };
        float[][] point3 = {
                {1, 0, 0},
                {0, 1, 0},
                {0, 1, 1}
        };
        float[][] point4 = {
                {1, 0, 0},
                {0, 1, 0},
                {1, 1, 1}
        };

        //apply transformation matrix
        if (CTM[0][1] == 0 && CTM[1][0] == 0 && CTM[0][0] == CTM[1][1]) {
            // With no shear and equal x and y scale, the scaled corners are written directly
            // instead of going through the 2x2 part of CTM.
            point2[2][0] = CTM[0][0];
            point3[2][1] = CTM[1][1];
            point4[2][0] = CTM[0][0];
            point4[2][1] = CTM[1][1];
        } else {
            float[][] rotation = {
                    {CTM[0][0], CTM[0][1], 0},
                    {CTM[1][0], CTM[1][1], 0},
                    {0, 0, 1}
            };
            point2 = Matrix.multiply(point2, rotation);
            point3 = Matrix.multiply(point3, rotation);
            point4 = Matrix.multiply(point4, rotation);
        }

        //translate
        point1[2][0] += CTM[2][0];
        point1[2][1] += CTM[2][1];
        point2[2][0] += CTM[2][0];
        point2[2][1] += CTM[2][1];
        point3[2][0] += CTM[2][0];
        point3[2][1] += CTM[2][1];
        point4[2][0] += CTM[2][0];
        point4[2][1] += CTM[2][1];

        float minX = point1[2][0];
        float maxX = point1[2][0];
        float minY = point1[2][1];
        float maxY = point1[2][1];

        for (float[][] point : new float[][][]{point2, point3, point4}) {
            if (minX > point[2][0]) {
                minX = point[2][0];
            }
            if (maxX < point[2][0]) {
                maxX = point[2][0];
            }
            if (minY > point[2][1]) {
                minY = point[2][1];
            }
            if (maxY < point[2][1]) {
                maxY = point[2][1];
            }
        }

        float width = maxX - minX;
        float height = maxY - minY;
        return new float[]{minX,minY,width,height};
    }

    /**
     * For pages turned by 90 or 270 degrees the horizontal and vertical destinations trade roles.
     * XYZ exchanges left and top, FitR exchanges both coordinate pairs, and the H and V fit modes
     * trade names. Other rotations and actions, including "null", are left untouched.
     */
    private static void applyRotationSwapIfRequired(final String[] zoomValues, final int pageRotation) {
        if (pageRotation == 90 || pageRotation == 270) {
            String temp;
            switch (zoomValues[0]) {
                case "XYZ":
                    temp = zoomValues[1];
                    zoomValues[1] = zoomValues[2];
                    zoomValues[2] = temp;
                    break;
                case "FitH":
                    zoomValues[0] = "FitV";
                    break;
                case "FitV":
                    zoomValues[0] = "FitH";
                    break;
                case "FitR":
                    //swap left & bottom
                    temp = zoomValues[1];
                    zoomValues[1] = zoomValues[2];
                    zoomValues[2] = temp;
                    //swap right & top
                    temp = zoomValues[3];
                    zoomValues[3] = zoomValues[4];
                    zoomValues[4] = temp;
                    break;
                case "FitBH":
                    zoomValues[0] = "FitBV";
                    break;
                case "FitBV":
                    zoomValues[0] = "FitBH";
                    break;
                case "null":
                    //in case the PDF does not have the destination parameter set for rotation
                    break;
            }
        }
    }

    /**
     * Only 90 and 180 degree rotations mirror x about the crop box width, so cropW 600 turns 100
     * into 500. Rotations of 0 and 270 return the value unchanged.
     */
    private static float accountForRotationX(float value, final int pageRotation, final double cropW) {
        switch (pageRotation) {
            case 90:
            case 180:
                value = (float)(cropW - value);
                break;
        }
        return value;
    }

    /**
     * Only 180 and 270 degree rotations mirror y about the crop box height. Rotations of 0 and 90
     * return the value unchanged.
     */
    private static float accountForRotationY(float value, final int pageRotation, final double cropH) {
        switch (pageRotation) {
            case 180:
            case 270:
                value = (float)(cropH - value);
                break;
        }
        return value;
    }

    /**
     * offset is the token's position after the action name: XYZ uses 1 as x and 2 as y, and FitR
     * uses 1 and 3 as x and 2 and 4 as y. The crop origin is removed before mirroring, so the
     * mirror is taken within the crop box. With cropX 20, cropW 600 and rotation 90, x 120 becomes
     * 100 and then 500. Unknown actions and offsets pass through unchanged.
     */
    private static float adjustValueForCropAndRotation(final String action, final int offset, float value,
                                                final Rectangle2D cropBox, final int pageRotation) {

        double cropX = cropBox.getX();
        double cropY = cropBox.getY();
        double cropW = cropBox.getWidth();
        double cropH = cropBox.getHeight();

        switch (action) {
            case "XYZ":
                if (offset == 1) {
                    value -= cropX;
                    value = accountForRotationX(value, pageRotation, cropW);
                } else if (offset == 2) {
                    value -= cropY;
                    value = accountForRotationY(value, pageRotation, cropH);
                }
                break;
            case "FitH":
            case "FitBH":
                value -= cropY;
                value = accountForRotationY(value, pageRotation, cropH);
                break;
            case "FitV":
            case "FitBV":
                value -= cropX;
                value = accountForRotationX(value, pageRotation, cropW);
                break;
            case "FitR":
                switch (offset) {
                    //left & right
                    case 1:
                    case 3:
                        value -= cropX;
                        value = accountForRotationX(value, pageRotation, cropW);
                        break;
                    //bottom & top
                    case 2:
                    case 4:
                        value -= cropY;
                        value = accountForRotationY(value, pageRotation, cropH);
                        break;
                }
                break;
        }
        return value;
    }

    /**
     * The zoom is an action name followed by space separated values, and "null" tokens are kept.
     * Each value is shifted by the crop box, mirrored for rotation and scaled. "XYZ 120 700 null"
     * with crop box (20, 0, 600, 800), rotation 0 and scaling 1.5 gives "XYZ 150 1050 null".
     */
    public static String applyScalingToZoomValues(final String zoom, final float scaling, final Rectangle2D cropBox, final int pageRotation) {

        String[] zoomValues = zoom.split(" ");
        for (int i = 1; i < zoomValues.length; i++) {
            if (!"null".equals(zoomValues[i])) {
                //don't apply scaling and crop box adjustment to the XYZ zoom value
                if (i != 3 || !"XYZ".equals(zoomValues[0])) {
                    // The int cast truncates toward zero. The XYZ zoom factor at index 3 skips
                    // this and only loses empty decimals, so "1.0" becomes "1". A token that is
                    // neither "null" nor a number makes Float.parseFloat throw
                    // NumberFormatException out of this method.
                    float value = Float.parseFloat(zoomValues[i]);
                    value = adjustValueForCropAndRotation(zoomValues[0], i, value, cropBox, pageRotation);
                    zoomValues[i] = String.valueOf((int)(value * scaling));
                }
            }
            zoomValues[i] = removeEmptyDecimals(zoomValues[i]);
        }

        // The swap must come after the value loop, because adjustValueForCropAndRotation picks the
        // x or y axis from the action name as it was in the PDF, before FitH and FitV and the like
        // are exchanged.
        applyRotationSwapIfRequired(zoomValues, pageRotation);

        StringBuilder zoomBuilder = new StringBuilder();
        zoomBuilder.append(zoomValues[0]);
        for (int i = 1; i < zoomValues.length; i++) {
            zoomBuilder.append(' ').append(zoomValues[i]);
        }
        return zoomBuilder.toString();
    }

    /**
     * Using the PDF's crop box, adjust the supplied OutputVector positions as necessary.
     *
     * <p>
     *     <b>Note: Only supply one vector at a time</b>
     * </p>
     *
     * Remove horizontal offset:<br>
     * -> Subtract crop box x from vector's x value
     *
     * Remove vertical offset:<br>
     * -> Negate vector's y value and subtract page height (does not need to include crop box height)<br>
     * -> Subtract crop box height (smallest visible y) from vector's new y value<br>
     * -> Negate result to ensure positive value
     *
     * @param coords - the coords to update, should be in the format: X1,Y1,X2,Y2, etc.
     * @param cropBoxX - the X offset of the PDF's crop box
     * @param cropBoxY - the Y offset of the PDF's crop box
     * @param cropBoxHeight - the height of the PDF's crop box
     * @return - the transformed vector coords
     */
    public static double[] removeCropBoxOffset(final double[] coords, final double cropBoxX, final double cropBoxY, final double cropBoxHeight) {

        // coords must hold x,y pairs; an odd length makes result[i+1] run past the end. The input
        // is not changed. y is flipped to grow downward from the crop box top, so cropY 10, height
        // 800 and y 110 give 700.
        double[] result = new double[coords.length];
        for (int i = 0; i < coords.length; i+=2) {
            result[i] = coords[i] - cropBoxX;
            result[i+1] = cropBoxHeight - (coords[i+1] - cropBoxY);
        }
        return result;
    }

    /**
     * Unlike removeCropBoxOffset and applyPageRotation, this scales the array in place and returns
     * nothing.
     */
    public static void applyScalingToCoords(final double[] coords, final float scaling) {
        for (int i = 0; i < coords.length; i++) {
            coords[i] *= scaling;
        }
    }

    /**
     * Alter the coordinates of the supplied vector to compensate for its page's rotation value.
     *
     * <p>
     * Setup:<br>
     * 0,0 is top-left corner<br>
     * x is horizontal offset from y-axis (from 0 to page_width)<br>
     * y is vertical offset from x-axis (from 0 to page_height)<br>
     * (for clarity, y is not negated)<br>
     * <br>
     * Accounting for the page's rotation:<br>
     * <br>
     * 90° clockwise rotation: (X,Y) -> (H-Y,X)<br>
     * 180° clockwise rotation: (X,Y) -> (W-X,H-Y)<br>
     * 270° clockwise (90° anti-clockwise) rotation: (X,Y) -> (Y,W-X)<br>
     * </p>
     *
     * @param coords - the coords to transform, in the format: X1,Y1,X2,Y2, etc.
     * @param pageRotation - the rotation of the page in degrees clockwise
     * @param cropBoxWidth - the width of the crop box
     * @param cropBoxHeight - the height of the crop box
     * @return - the transformed coords
     */
    public static double[] applyPageRotation(final double[] coords, final int pageRotation, final double cropBoxWidth, final double cropBoxHeight) {

        // coords must hold x,y pairs. Rotations other than 90, 180 and 270 copy the pairs
        // unchanged. With height 800, a 90 degree turn maps (100, 50) to (750, 100).
        int count = coords.length;
        double[] result = new double[count];
        switch (pageRotation) {
            case 90:
                for (int i = 0; i < count; i+=2) {
                    result[i] = cropBoxHeight - coords[i + 1];
                    result[i+1] = coords[i];
                }
                break;
            case 180:
                for (int i = 0; i < count; i+=2) {
                    result[i] = cropBoxWidth - coords[i];
                    result[i+1] = cropBoxHeight - coords[i+1];
                }
                break;
            case 270:
                for (int i = 0; i < count; i+=2) {
                    result[i] = coords[i+1];
                    result[i+1] = cropBoxWidth - coords[i];
                }
                break;
            default:
                for (int i = 0; i < count; i+=2) {
                    result[i] = coords[i];
                    result[i+1] = coords[i+1];
                }
                break;
        }
        return result;
    }

    /**
     * objID is written in base 37 over characterSet, most significant digit first after the
     * reverse. 36 gives "-" and 38 gives "11". Zero or a negative objID gives an empty string.
     */
    public static String getUniqueID(int objID) {

        String characterSet = "0123456789abcdefghijklmnopqrstuvwxyz-";
        int base = characterSet.length();

        StringBuilder uniqueID = new StringBuilder(2);
        while (objID > 0) {
            int chunk = objID % base;
            objID = objID / base;
            uniqueID.append(characterSet.charAt(chunk));
        }
        uniqueID.reverse();
        return uniqueID.toString();
    }

    /**
     * Zero alpha gives "TRANSPARENT". Partial alpha gives rgba() with the alpha rounded to 2
     * places, so 128 gives 0.5. Opaque colours give a hex code.
     */
    public static String fontColorToSvgFill(final int fontColor) {
        int[] rgba = OutputUtils.argbToIntArray(fontColor);
        if (rgba[3] == 0) {
            return "TRANSPARENT";
        } else if (rgba[3] < 255) {
            return "rgba(" + rgba[0] + ", " + rgba[1] + ", " + rgba[2] + ", " + OutputUtils.round2DP((float) rgba[3] / (float) 255) + ')';
        } else {
            return OutputUtils.convertRGBtoHex(fontColor);
        }
    }

    /**
     * Same three cases as fontColorToSvgFill, but zero alpha gives "rgba(0,0,0,0)" and the commas
     * have no spaces.
     */
    public static String fontColorToCssColor(final int fontColor) {
        int[] rgba = OutputUtils.argbToIntArray(fontColor);
        if (rgba[3] == 0) {
            return "rgba(0,0,0,0)";
        } else if (rgba[3] < 255) {
            return "rgba(" + rgba[0] + ',' + rgba[1] + ',' + rgba[2] + ',' + OutputUtils.round2DP((float) rgba[3] / (float) 255) + ')';
        } else {
            return convertRGBtoHex(fontColor);
        }
    }

    /**
     * Entry 0 of spacingValues is never read, and the first dx is always "0". Values are scaled,
     * rounded to one place and lose the leading zero: [any, 0.3, 0, -0.25] at scaling 2 gives
     * dx="0,.6,0,-.5". An empty string is returned if there are fewer than two values or every
     * value rounds to "0".
     */
    static String getTextDxParameter(final List<Float> spacingValues, final float scaling) {

        StringBuilder spacing = new StringBuilder(" dx=\"0");

        boolean isRequired = false;
        int count = spacingValues.size();
        for (int i = 1; i < count; i++) {
            String value = OutputUtils.round1DP(spacingValues.get(i) * scaling);
            if (value.startsWith("-0")){
                value = '-' + value.substring(2);
            } else if (value.startsWith("0.")){
                value = value.substring(1);
            }

            spacing.append(',').append(value);

            if (!"0".equals(value)) {
                isRequired = true;
            }
        }

        spacing.append('"');

        return (isRequired) ? spacing.toString() : "";
    }

    public static String htmlEncodeTextForElement(String text, final boolean convertSpacesTonbsp) {
        // Ampersands must be escaped first, or the "&" in "&lt;" and "&gt;" would become
        // "&amp;lt;" and "&amp;gt;". Quotes are left as they are, so the result suits element
        // text, not attribute values.
        text = text.replaceAll("&", "&amp;");
        text = text.replaceAll("<", "&lt;");
        text = text.replaceAll(">", "&gt;");
        if (convertSpacesTonbsp){
            text = text.replaceAll(" ", "&nbsp;");
        }
        return text;
    }

    /**
     * charIndex counts output characters, with one extra for each glyph that has an additional
     * space. Only glyphs whose text differs from the original produce a [index,"original"] entry,
     * joined by commas without outer brackets. If the first glyph has no extra space and the
     * second has one, the second is reported at index 2.
     */
    public static String getExtractionMappings(List<OutputGlyph> outputGlyphs) {
        int charIndex = 0;
        StringBuilder mappings = new StringBuilder();
        for (OutputGlyph outputGlyph: outputGlyphs) {
            if (outputGlyph.hasAdditionalSpace()) {
                charIndex++;
            }
            if (!outputGlyph.getGlyph().equals(outputGlyph.getOriginalGlyph())) {
                if (mappings.length() != 0) {
                    mappings.append(',');
                }
                mappings.append('[').append(charIndex).append(",\"").append(outputGlyph.getOriginalGlyph()).append("\"]");
            }
            charIndex++;
        }
        return mappings.toString();
    }

    public static String urlEncodeSvg(final String svg) {
        try {
            // Double quotes become single quotes before encoding and %27 is decoded back
            // afterwards, so the result never contains a double quote. URLEncoder writes spaces as
            // "+" and a literal "+" as "%2B", so turning every "+" back into a space is only valid
            // after encoding.
            return URLEncoder.encode(svg.replace('"', '\''), "UTF-8")
                    .replaceAll("%21", "!")
                    .replaceAll("%7E", "~")
                    .replaceAll("%27", "'")
                    .replaceAll("%28", "(")
                    .replaceAll("%29", ")")
                    .replaceAll("\\+", " ")
                    .replaceAll("%3D", "=")
                    .replaceAll("%3A", ":")
                    .replaceAll("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            // Callers get an empty string instead of an exception when UTF-8 is unavailable.
            LogWriter.writeLog("System does not support UTF-8 encoding which prevented URL encoding SVG");
            return "";
        }
    }

}
