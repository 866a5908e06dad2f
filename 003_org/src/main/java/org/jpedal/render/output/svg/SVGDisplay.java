/*
 * Writes one PDF page as an SVG document. init opens the output through customIO and writes the
 * XML prolog, doctype and opening svg tag. During rendering, writeCustom sorts fragments by a type
 * code into separate buffers for clips, the page body, forms and the top section, and text blocks
 * become text elements whose CSS classes are recorded in a text style store. completeOutput must
 * run after all drawing: it closes any open clip group, emits a defs block of clips and CSS, then
 * writes the background, the buffered body, font shapes, border, forms, font faces and title, and
 * closes the svg tag.
 */
package org.jpedal.render.output.svg;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.render.output.FontMapper;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.SVGShapeStyleStore;
import org.jpedal.render.output.TextBlock;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.render.output.svg.style.text.SVGTextStyleStore;
import org.jpedal.utils.LogWriter;

public class SVGDisplay extends OutputDisplay {

    public static final String SVGversion = "2016.08.02";

    /**
     * Collects the style classes requested while writing text; completeOutput turns each stored
     * style into a CSS rule in the defs block.
     */
    private final SVGTextStyleStore svgTextStyleStore;

    /**
     * Read once from the conversion options; when true, completeOutput outlines the canvas with a
     * black one-unit stroke.
     */
    private final boolean addBorder;

    public SVGDisplay(final String rootDir, final int pageNumber, final int viewMode, final PdfPageData pageData, final SVGConversionOptions svgConversionOptions, final OutputModeOptions options) {

        super(5, rootDir, pageNumber, viewMode, pageData, svgConversionOptions, options);

        // Each display builds its own style stores, so the CSS collected for this page's output is
        // held separately from other displays.
        svgShapeStyleStore = new SVGShapeStyleStore();

        svgTextStyleStore = new SVGTextStyleStore();

        addBorder = svgConversionOptions.getAddBorder();

    }

    @Override
    protected void completeOutput() {
        // Extra files are written only for the first output page, and only in the view modes
        // tested here.
        if (viewMode == 0 && outputPageNumber == 1) {
            writeOutPropertiesJSON();
        }
        if (viewMode == 12 && outputPageNumber == 1) {
            writeOutIDRViewerAssets();
        }

        // A clip group left open by drawing is closed first so the body buffer's groups are
        // balanced before it is copied out.
        if (!currentOpenClip.isEmpty()) {
            writeCustom(25, "</g>");
            currentOpenClip = "";
        }

        final StringBuilder fontClasses = new StringBuilder();
        for (final SVGTextStyleStore.Style style : svgTextStyleStore.getStyles()){
            final String size = style.getFontSize();
            final String family = style.getFontFamily();
            final int textColor = style.getFontColor();
            final String fontWeight = style.getFontWeight();
            final String fontStyle = style.getFontStyle();
            final String className = style.getStyleClass();

            fontClasses.append("\n.").append(className).append('{');
            fontClasses.append("\nfont-size: ").append(size).append("px;");
            if (null != fontWeight) {
                fontClasses.append("\nfont-weight: ").append(fontWeight).append(';');
            }
            if (null != fontStyle) {
                fontClasses.append("\nfont-style: ").append(fontStyle).append(';');
            }
            final int[] rgba = argbToIntArray(textColor);
            final String colour;
            // Alpha decides the fill format: 0 gives TRANSPARENT, a partial value gives rgba with
            // alpha scaled to 0–1 (128 becomes 128/255, about 0.5), and full opacity gives a hex
            // colour.
            if (rgba[3] == 0) {
                colour = "TRANSPARENT";
            }
            else if (rgba[3] < 255) {
                colour = "rgba(" + rgba[0] + ", " + rgba[1] + ", " + rgba[2] + ", " +
                        round2DP(rgba[3] / 255f) + ")";
            }
            else {
                colour = convertRGBtoHex(textColor);
            }
            fontClasses.append("\nfont-family: ").append(family).append(';');
            fontClasses.append("\nfill: ").append(colour).append(';');
            fontClasses.append("\n}");
        }
        final StringBuilder shapeStyleCssStyles = SVGShapeStyleStore.getSvgCssStyles(svgShapeStyleStore);
        //******add css and clips now we know if final output is empty*****
        if (svgClips.length() > 0 ||
                shapeStyleCssStyles.length() > 0 ||
                fontClasses.length() > 0) {
            // The defs block is written only when clips, shape CSS or font classes exist, so an
            // empty page gets no empty defs or style element.
            writeCustom(0, "<defs>");
            writeCustom(0, svgClips);
            writeCustom(0,
                    "<style type=\"text/css\"><![CDATA["
            );
            writeCustom(0, shapeStyleCssStyles.toString());
            writeCustom(0, fontClasses.toString());
            writeCustom(0, "\n]]></style>\n");
            writeCustom(0, "</defs>");
        }

        //add background color
        final String bgColor = Integer.toHexString(backgroundColor.getRGB() & 0xffffff | 0x1000000).substring(1).toUpperCase();

        // The background rectangle covers the whole canvas and is written before the page body so
        // everything else is painted over it.
        writeCustom(0, new StringBuilder().append("<path d=\"M0,0\nL0,").append(canvasHeightScaled).append('\n').append('L').append(canvasWidthScaled).append(',').append(canvasHeightScaled).append('\n').append('L').append(canvasWidthScaled).append(",0 Z \" \n").append("fill=\"#").append(bgColor).append("\" stroke=\"none\" />").toString());

        if (!isSVGMode) {
            // Outside SVG mode the page content comes from a background image file named by
            // fileName, page number and the extension of the image type in use.
            writeCustom(0, "<image x=\"0\" y=\"0\" width=\"" + canvasWidthScaled + "\" height=\"" +
                    canvasHeightScaled + "\" opacity=\"1.0\" xlink:href=\"" + fileName + '/' +
                    outputPageNumber + customIO.getImageTypeUsed(ImageType.BACKGROUND).getFileExtension() + "\" />");

        }

        if (svgBuffer.length() > 0) {
            writeCustom(0, svgBuffer);
        }

        //write out custom shapes and pop the svg text one in
        if (fonts_as_shapes.length() > 0) {
            writeCustom(0,
                    "<defs>"
            );
            writeCustom(0, fonts_as_shapes.toString());
            writeCustom(0, "</defs>");
        }

        if (addBorder) {
            drawPageBorder();
        }

        //write out any form data
        if (form.length() > 0) {

            writeCustom(0, "\n<!-- Form Data here -->");
            writeCustom(0, form.toString());

            if (jsImagesAdded) {
                writeCustom(0, "\n<!-- call to setup Radio and Checkboxes as images, without this call images dont work for them -->\n<script type=\"text/javascript\">\nreplaceChecks();\n</script>");
            }
        }

        //write out any font facings
        final ArrayList<String> fonts = fontHelper.getFontFaces();
        // Embedded font faces are written only when text is selectable.
        if (!fonts.isEmpty() && isTextSelectable) {
            writeCustom(0, "\n<!-- Any embedded fonts defined here -->\n<style type=\"text/css\" ><![CDATA[\n");
            for (final String fontFace : fonts) {
                writeCustom(0, fontFace);
            }
            writeCustom(0, "]]></style>\n");
        }

        // Document information is passed only for page 1; every page's title ends with its page
        // number.
        final String title = this.getTitle(rootDir, outputPageNumber == 1 ? pdfFileInformation : null) + " Page" + outputPageNumber;
        writeCustom(0, "<title>" + title + "</title>");

        //end SVG
        writeCustom(0, "</svg>");
    }

    /**
     * Draws an image; in SVG mode a masked image is written out as an SVG image
     */
    @Override
    public int drawImage(final int pageRef, final BufferedImage image, final GraphicsState gs, final boolean alwaysDraw, final String name, final int previousUse) {

        if (!isSVGMode) {
            super.drawImage(pageRef, image, gs, alwaysDraw, name, previousUse);

        }
        else {
            // In SVG mode a return of -2 from the parent makes the image be written as an SVG
            // image from the graphics state; this method returns -1 in both modes.
            if (super.drawImage(pageRef, image, gs, alwaysDraw, name, previousUse) == -2) {
                drawSVGImage(gs);
            }
        }

        return -1;
    }

    @Override
    public void init(final int width, final int height, final Color backgroundColor) {

        super.init(width, height, backgroundColor);

        //setup io was anything output required
        if (customIO == null) {
            // A default IO is created only when none was supplied before init.
            customIO = new DefaultIO(false, useLegacyImageFileType);
        }

        //validate
        if (outputPageNumber == 1 && System.getProperty("svgValidation") != null && System.getProperty("svgValidation").equals("true")) {
            final InputStream dtd = getClass().getResourceAsStream("/org/jpedal/examples/svg/svg11.dtd");
            customIO.writeFileFromStream(dtd, rootDir + "/svg11.dtd");
        }

        //Open file for SVG
        final String ext = ".svg";

        java.lang.String html_name = (rootDir + fileName + ext);

        try {
            // A failure to open the output is only logged; later writes still go through customIO.
            customIO.setupOutput(html_name, false, encodingType[0]);
        } catch (final Exception e) {
            LogWriter.writeLog("Exception: " + e.getMessage());
        }

        //version
        writeCustom(0, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        // The doctype is split over two writes so that its system identifier can be chosen by the
        // validation property.
        writeCustom(0, "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\"");
        if (System.getProperty("svgValidation") != null && System.getProperty("svgValidation").equals("true")) {
            writeCustom(0, '"' + rootDir + "/svg11.dtd\">");
        }
        else {
            writeCustom(0, "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
        }

        writeCustom(0, "\n\n<!-- Page " + outputPageNumber + " -->");

        //open tag
        writeCustom(0, "<svg x=\"0\" y=\"0\" width=\"" + canvasWidthScaled + "\" height=\"" + canvasHeightScaled + "\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"");

        //this line is to center, not really SVG
        writeCustom(0, "style=\"display: block;" +
                "margin-left: auto;" +
                "margin-right: auto;\">"
        );

    }

    //write top, svg, background, fonts as shapes, form
    @Override
    public synchronized void writeCustom(final int type, final Object command) {

        switch (type) {
            // Top-section entries are tab-indented and end with a newline.
            case 1:
                topSection.append('\t');
                topSection.append(command);
                topSection.append('\n');
                break;

            // Page body content, including text and clip groups, is buffered here until
            // completeOutput writes it after the defs and background.
            case 25:
                svgBuffer.append(command);
                svgBuffer.append('\n');
                break;

            case 3:
                form.append(command);
                break;

            case -3:
                // Closes the last form element with "/>" unless the form buffer already ends with
                // ">\n", so a repeated call adds no second close.
                if(!form.toString().endsWith(">\n")) {
                    form.append("/>\n");
                }
                break;

            case 9:
                // Only the first such command reaches the top section; the flag it sets also makes
                // completeOutput add the replaceChecks script after the form data.
                if (!jsImagesAdded) {
                    writeCustom(1, command);
                    jsImagesAdded = true;
                }
                break;

            case 23:
                // Clip definitions are kept apart from the body so that completeOutput can place
                // them inside defs.
                svgClips.append(command);
                svgClips.append('\n');
                break;

            default:
                super.writeCustom(type, command);
        }
    }

    @Override
    protected void writeOutTextBlock(final TextBlock textBlock) {

        if (null == textBlock) {
            throw new RuntimeException("writeOutTextBlock() called incorrectly." +
                    "  Attempted to write out text with empty text block use flushText().");
        }

        final float fontSize = textBlock.getFontSize();
        // Formatted from the scaled size with a dot decimal in every locale; size 12 at scaling
        // 1.5 gives "18.00".
        final String fontSizeStr = String.format(Locale.US, "%.02f", fontSize * scaling);

        //ignore tiny text
        if (fontSize < 1) {
            return;
        }

        //if clipping open, close it
        if (!currentOpenClip.isEmpty()) {
            writeCustom(25, "</g>");
            currentOpenClip = "";
        }

        writeCustom(25, "<text ");

        //#####setup the start point of the text
        writeTextPosition(textBlock);

        //Write out the CSS style for the text
        final FontMapper fontMapper = textBlock.getFontMapper();
        final String weight = fontMapper.getWeight();
        final String fontStyle = fontMapper.getStyle();
        final String family = fontHelper.getFontFamily(fontMapper);
        // Used as the colour unless real text is being written and the render type is not 4.
        int textColor = 16777215;
        final int renderType = textBlock.getRenderType();
        if (isRealText && renderType != 4) {
            textColor = textBlock.getFillColor();
        }
        // Only the class name goes on the element; its CSS rule is built later from the store in
        // completeOutput.
        final String styleName = svgTextStyleStore.getStyleClass(fontSizeStr, family, textColor, weight, fontStyle, outputPageNumber);

        writeCustom(25, "class=\"" + styleName + '"');

        //write the string and close the text element
        final String fullText = textBlock.getOutputString(true);
        // Right-to-left blocks are forced to display in stored character order, so the browser
        // does not reorder them again.
        if (textBlock.isRtl()) {
            writeCustom(25, "direction=\"ltr\" unicode-bidi=\"bidi-override\">" + fullText + "</text>\n");
        }
        else {
            writeCustom(25, '>' + fullText + "</text>\n");
        }

        textID++;
    }

    protected void drawPageBorder() {
        // Starts at the bottom-left corner, then goes to the top-left, top-right and bottom-right
        // corners before closing the path, with no fill.
        writeCustom(0, "<path d=\"M0," + canvasHeightScaled);
        writeCustom(0, "L0,0");
        writeCustom(0, "L" + canvasWidthScaled + ",0");
        writeCustom(0, "L" + canvasWidthScaled + ',' + canvasHeightScaled + " z \"");
        writeCustom(0, "fill=\"none\"");
        writeCustom(0, "stroke-width=\"1.0\"");
        writeCustom(0, "stroke-linecap=\"butt\"");
        writeCustom(0, "stroke-linejoin=\"miter\"");
        writeCustom(0, "stroke=\"#000000\" />");
    }

    @Override
    protected void writeTextPosition(final TextBlock textBlock) {
        final float fontSize = textBlock.getFontSize();
        final float[][] trm = textBlock.getTrm();
        // Rows 0 and 1 of the resized matrix give the scale, rotation and shear, and row 2 gives
        // the output position of the text start.
        final float[][] resizedTrm = getOutputTextTrm(trm, false, 0);

        // Plain x and y are used only for an unrotated, unflipped matrix whose x and y scales per
        // font size agree to two decimals; with size 12, entries 18 and 18 both give 1.5 and pass,
        // while a -18 y entry fails.
        final boolean keepScale = resizedTrm[0][0] > 0 &&
                resizedTrm[1][1] > 0 &&
                resizedTrm[0][1] == 0 &&
                resizedTrm[1][0] == 0 &&
                (int) (((resizedTrm[0][0] / fontSize) * 100) + 0.5f) / 100f == (int) (((resizedTrm[1][1] / fontSize) * 100) + 0.5f) / 100f;

        //for rotated or sheared text use transform attribute
        if (!keepScale) {
            // Dividing by the font size leaves only the rotation, shear and relative scale in the
            // matrix, since the font size itself comes from the CSS class; the translation is
            // truncated to whole units.
            writeCustom(25, "transform=\"matrix(" +
                    round2DP(resizedTrm[0][0] / fontSize) + ", " +
                    round2DP(resizedTrm[0][1] / fontSize) + ", " +
                    round2DP(resizedTrm[1][0] / fontSize) + ", " +
                    round2DP(resizedTrm[1][1] / fontSize) + ", " +
                    (int) resizedTrm[2][0] + ", " +
                    (int) resizedTrm[2][1] + ")\"");
        }
        else {
            // Positions are truncated to whole units, so fractional offsets are lost.
            writeCustom(25, "x=\"" + (int) resizedTrm[2][0] + "\" ");
            writeCustom(25, "y=\"" + (int) resizedTrm[2][1] + "\" ");
        }

        final List spacingValues = textBlock.getSpacingValues();
        // The first gap is always 0 and the first spacing value is never read; each later value is
        // scaled and rounded to one decimal, so spacings 6 and 7.25 at scaling 2 give about 12 and
        // 14.5.
        final StringBuilder dxValues = new StringBuilder("0");
        for (int letter = 1, len = spacingValues.size(); letter < len; letter++) {
            dxValues.append(',');
            dxValues.append(this.round1DP(((Float) spacingValues.get(letter)) * scaling));
        }
        writeCustom(25, "dx=\"" + dxValues + "\" ");
    }
}
