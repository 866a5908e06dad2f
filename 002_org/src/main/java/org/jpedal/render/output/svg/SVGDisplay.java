package org.jpedal.render.output.svg;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.jpedal.external.ExternalHandlers;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.render.output.FontMapper;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.OutputUtils;
import org.jpedal.render.output.SVGShapeStyleStore;
import org.jpedal.render.output.TextBlock;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.render.output.svg.style.text.SVGTextStyleStore;
import org.jpedal.utils.LogWriter;

public class SVGDisplay extends OutputDisplay {

    public static String SVGversion;

    private final SVGTextStyleStore svgTextStyleStore;

    static {

        InputStream is = ExternalHandlers.class.getClassLoader().getResourceAsStream("version.num");

        Properties props = new Properties();
        try {
            props.load(is);
        } catch (IOException ex) {
            // A failed read is only logged, and the class still loads.
            LogWriter.writeLog("Exception: " + ex.getMessage());
        }

        // SVGversion is never null: it is empty when the build number is missing, and also when
        // loading failed, since the properties object is then left empty.
        String versionSet = props.getProperty("buildNumber");
        if (versionSet != null) {
            SVGversion = versionSet;
        } else {
            SVGversion = "";
        }
    }

    private final boolean addBorder;

    public SVGDisplay(final String rootDir, final int pageNumber, final int imageCount, final PdfPageData pageData,
            final SVGConversionOptions settings, OutputModeOptions outputModeOptions) {

        // 5 is the SVG output type
        super(5, rootDir, pageNumber, imageCount, pageData, settings, outputModeOptions);

        svgShapeStyleStore = new SVGShapeStyleStore();
        svgTextStyleStore = new SVGTextStyleStore();

        this.addBorder = settings.getAddBorder();
    }

    @Override
    protected void completeOutput() {

        // write out properties file
        if (viewMode == 0 && outputPageNumber == 1) {
            // The properties file is written only once, with page 1, in view mode 0.
            writeOutPropertiesJSON();
        }

        // on first page, write out any viewer resources required
        if (viewMode == 12 && outputPageNumber == 1) {
            writeOutIDRViewerAssets();
        }

        // add in any missing /g elements
        closeSvgGroups(25); // must come before any other items

        // build the css for each text style used
        StringBuilder textCSS = new StringBuilder();
        for (SVGTextStyleStore.Style style : svgTextStyleStore.getStyles()) {
            final String fontSize = style.getFontSize();
            final String fontFamily = style.getFontFamily();
            final int fontColor = style.getFontColor();
            final String fontWeight = style.getFontWeight();
            final String fontStyle = style.getFontStyle();
            final String styleName = style.getStyleClass();

            textCSS.append("\n.").append(styleName).append('{');
            textCSS.append("\nfont-size: ").append(fontSize).append("px;");
            if (fontWeight != null) {
                textCSS.append("\nfont-weight: ").append(fontWeight).append(';');
            }
            if (fontStyle != null) {
                textCSS.append("\nfont-style: ").append(fontStyle).append(';');
            }

            int[] rgba = OutputUtils.argbToIntArray(fontColor);
            final String fontColorAsString;
            // Alpha 0 is written as TRANSPARENT and full alpha as hex. Anything in between becomes
            // rgba with alpha/255 rounded to two places, so alpha 128 gives 0.5.
            if (rgba[3] == 0) {
                fontColorAsString = "TRANSPARENT";
            } else if (rgba[3] < 255) {
                fontColorAsString = "rgba(" + rgba[0] + ", " + rgba[1] + ", " + rgba[2] + ", " +
                        OutputUtils.round2DP(rgba[3] / 255.0f) + ")";
            } else {
                fontColorAsString = OutputUtils.convertRGBtoHex(fontColor);
            }

            textCSS.append("\nfont-family: ").append(fontFamily).append(';');
            textCSS.append("\nfill: ").append(fontColorAsString).append(';');
            textCSS.append("\n}");
        }

        StringBuilder shapeStyles = SVGShapeStyleStore.getSvgCssStyles(svgShapeStyleStore);
        // The defs and style block is emitted only when at least one clip, shape style or text
        // style exists.
        if (svgClips.length() > 0 || shapeStyles.length() > 0 || textCSS.length() > 0) {
            writeCustom(0, "<defs>");
            writeCustom(0, svgClips);
            writeCustom(0, "<style type=\"text/css\"><![CDATA[");
            writeCustom(0, shapeStyles.toString());
            writeCustom(0, textCSS.toString());

            // Add element for text selection invisibility
            if (textCSS.length() > 0 &&
                    !isRealText && isTextSelectable && !debugDisableSelectionInvisibility) {
                // Styles for FireFox
                writeCustom(0, "text::-moz-selection {");
                // Selected text stays transparent so only the highlight shows over the page image.
                writeCustom(0, "\tcolor: transparent;");
                writeCustom(0, "\tbackground: rgba(0, 106, 173, 0.4);");
                writeCustom(0, "}");

                // Styles for Chrome/Safari
                writeCustom(0, "text::selection {");
                writeCustom(0, "\tcolor: transparent;");
                writeCustom(0, "\tbackground: rgba(0, 106, 173, 0.4);");
                writeCustom(0, "}");
            }

            // This closes the CDATA section and style opened above; both must stay paired.
            writeCustom(0, "\n]]></style>\n");
            writeCustom(0, "</defs>");
        }

        /* finally write out to file
         * 
         * note- order is real importance
         */
        // background sets the color, which can be overidden by background image if present
        String bgColor = Integer.toHexString(backgroundColor.getRGB() & 0x00ffffff | 0x01000000).substring(1).toUpperCase();
        // bgColor keeps only the RGB bits and ORs in 0x01000000 so the hex string always has seven
        // digits; dropping the first one leaves six digits with leading zeros kept, so 0x00FF00
        // becomes "100ff00" and then "00FF00".
        writeCustom(0, "<path d=\"M0,0\nL0," + canvasHeightScaled +
                '\n' + 'L' + canvasWidthScaled + ',' + canvasHeightScaled + '\n' + 'L' + canvasWidthScaled + ",0 Z \" " +
                '\n' + "fill=\"#" + bgColor + "\" stroke=\"none\" />");

        if (isRedecode) {
            ImageFileType imageFileType = customIO.getImageTypeUsed(ImageType.SVG);
            final String imgSrc;
            if (embedImageAsBase64) {
                imgSrc = customIO.createBase64ImageStream(backgroundImage, imageFileType);
            } else {
                // Without base64, the redecoded image is always referenced as image 1 under the
                // page's own folder.
                imgSrc = fileName + "/img/1" + imageFileType.getFileExtension();
            }
            writeCustom(0, "<image x=\"0\" y=\"0\" width=\"" + canvasWidthScaled + "\" height=\"" +
                    canvasHeightScaled + "\" xlink:href=\"" + imgSrc + "\""
                    + " />");
        }

        // background image is added as an image element
        ImageFileType imageFileType = customIO.getImageTypeUsed(ImageType.BACKGROUND);
        String imgSrc = fileName + '/' + outputPageNumber + imageFileType.getFileExtension();
        if (embedImageAsBase64 && !isSVGMode) {
            imgSrc = customIO.createBase64ImageStream(backgroundImage, imageFileType);
        }

        // In full SVG mode the page is drawn as vector content and no rasterised background image
        // is referenced.
        if (!isSVGMode) {
            writeCustom(0, "<image x=\"0\" y=\"0\" width=\"" + canvasWidthScaled + "\" height=\"" +
                    canvasHeightScaled + "\" opacity=\"1.0\" xlink:href=\"" + imgSrc + "\""
                    + " />");
        }

        // write out content (in right order)
        if (svgBuffer.length() > 0) {
            // Elements are painted in document order, so page content must follow the background
            // path and images to appear above them.
            writeCustom(0, svgBuffer);
        }

        // add definitions used in file
        if (fonts_as_shapes.length() > 0) {
            writeCustom(0, "<defs>");
            writeCustom(0, fonts_as_shapes.toString());
            writeCustom(0, "</defs>");
        }

        // optionally add a border
        if (addBorder) {
            // The border comes after content so nothing covers it.
            drawPageBorder();
        }

        // add form data
        if (form.length() > 0) {
            writeCustom(0, "\n<!-- Form Data here -->");
            writeCustom(0, form.toString());

            if (jsImagesAdded) {
                writeCustom(0, "\n<!-- call to setup Radio and Checkboxes as images, " +
                        "without this call images dont work for them -->\n<script " +
                        "type=\"text/javascript\">\nreplaceChecks();\n</script>");
            }
        }

        // Embed any fonts used - only needed if text is selectable
        ArrayList<String> fontFaces = fontHelper.getFontFaces();
        // Font faces are embedded only when text can be selected, because otherwise no text glyphs
        // rely on them.
        if (!fontFaces.isEmpty() && isTextSelectable) {
            writeCustom(0, "\n<!-- Any embedded fonts defined here -->\n" +
                    "<style type=\"text/css\" ><![CDATA[\n");
            for (String fontFace : fontFaces) {
                writeCustom(0, fontFace);
            }
            writeCustom(0, "]]></style>\n");
        }

        // SVG footer
        writeCustom(0, "</svg>");
    }

    @Override
    public int drawImage(final int pageNumber, final BufferedImage image, final GraphicsState gs,
            final boolean alreadyCached, final String name, final int previousUse) {

        super.drawImage(pageNumber, image, gs, alreadyCached, name, previousUse);

        // draw image if not generating full svg (ie if just a rasterized background image)
        if (isSVGMode && !isRedecode) {
            // Images are drawn as SVG elements only in full SVG mode without redecode; otherwise
            // they are part of a background image.
            this.drawSVGImage(gs, image, name);
        }
        // The result is always -1, whatever the superclass returned.
        return -1;
    }

    /**
     * Sets up the IO handler if none is set and writes out the SVG header.
     *
     * @param pageWidth       width of the page
     * @param pageHeight      height of the page
     * @param backgroundColor background colour of the page
     */
    @Override
    public void init(final int pageWidth, final int pageHeight, final Color backgroundColor) {

        super.init(pageWidth, pageHeight, backgroundColor);

        // A default IO handler is created only when none was supplied, so a custom handler is
        // never replaced.
        if (customIO == null) {
            customIO = new DefaultIO(false, useLegacyImageFileType);
        }

        // if validating, create dtd file
        if (outputPageNumber == 1 && System.getProperty("svgValidation") != null &&
                System.getProperty("svgValidation").equals("true")) {
            customIO.writeFileFromStream(rootDir, "/svg11.dtd", this.getClass().getResourceAsStream("/org/jpedal/examples/svg/svg11.dtd"));
        }

        // header content
        writeCustom(0, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");

        /*
         * validation (copes with strange characters in path by using % equivalent)
         */
        writeCustom(0, "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\"");

        if (System.getProperty("svgValidation") != null && System.getProperty("svgValidation").equals("true")) {
            String dtdFile = rootDir;
            // Square brackets in the output path are percent-encoded so the DOCTYPE system
            // identifier stays valid, e.g. "out[1]" becomes "out%5B1%5D".
            dtdFile = dtdFile.replaceAll("\\[", "%5B");
            dtdFile = dtdFile.replaceAll("\\]", "%5D");
            writeCustom(0, '\"' + dtdFile + "/svg11.dtd\">");
        } else {
            writeCustom(0, "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
        }

        writeCustom(0, "\n\n<!-- Page " + outputPageNumber + " -->");
        // The width, height and viewBox all use the scaled canvas, so one user unit equals one
        // output pixel.
        writeCustom(0, "<svg x=\"0\" y=\"0\" width=\"" + canvasWidthScaled + "\" height=\"" +
                canvasHeightScaled + "\" viewBox=\"0 0 " + canvasWidthScaled +
                ' ' + (canvasHeightScaled) + "\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
        writeCustom(0, "style=\"display: block;margin-left: auto;margin-right: auto;\">");
    }

    /**
     * Appends content to the given section of the output, passing
     * sections not handled here to the superclass.
     *
     * @param sectionToWriteTo section of output
     * @param content          content to write to output
     */
    @Override
    public synchronized void writeCustom(final int sectionToWriteTo, final Object content) {

        switch (sectionToWriteTo) {

            case 1: {  // top section
                topSection.append('\t');
                topSection.append(content);
                topSection.append('\n');
                break;
            }

            case 3: {  // form section
                form.append(content);
                break;
            }

            // Only the first call writes to the top section. Later calls with section 9 are
            // dropped, and jsImagesAdded later decides whether replaceChecks() is emitted.
            case 9: {  // javascript for form images, only added once
                if (!jsImagesAdded) {
                    writeCustom(1, content);  // write any needed javascript
                    jsImagesAdded = true;
                }
                break;
            }

            case 23: {  // clip definitions
                svgClips.append(content);
                svgClips.append('\n');
                break;
            }

            case 25: {  // text content
                svgBuffer.append(content);
                svgBuffer.append('\n');
                break;
            }

            case -3: {  // close form
                // The self-closing "/>" is appended only if the form buffer does not already end a
                // tag, so calling close twice does not add a second one.
                if (!form.toString().endsWith(">\n")) {  // still to close (img beginning handled in drawImage() )
                    form.append("/>\n");
                }
                break;
            }
            default: {
                super.writeCustom(sectionToWriteTo, content);
            }
        }
    }


    @Override
    protected void writeOutTextBlock(TextBlock textBlock) {
        // A null block is rejected instead of writing an empty text element.
        if (textBlock == null) throw new RuntimeException("writeOutTextBlock() called incorrectly." +
                "  Attempted to write out text with empty text block use flushText().");

        final float adjustedFontSize = textBlock.getFontSize(), fontSize = adjustedFontSize * scaling;
        // Locale.US keeps a '.' decimal separator in the CSS value whatever the default locale is;
        // 12 at scaling 1.5 gives "18.00".
        final String fontSizeStr = String.format(Locale.US, "%.02f", fontSize);

        // This test uses the unscaled size and returns before anything is written, so a skipped
        // block leaves no partial text element and does not advance textID.
        if (adjustedFontSize < 1) { //no point in drawing
            return;
        }

        // Any open groups are closed first so the text element is not nested inside them.
        closeSvgGroups(25);

        writeCustom(25, "<text ");

        // work out the location of the text and write out the position data
        writeTextPosition(textBlock);

        // work out the font mapper to use, the style and write out its corresponding style class
        final FontMapper fontMapper = textBlock.getFontMapper();
        final String fontWeight = fontMapper.getWeight();
        final String fontStyle = fontMapper.getStyle();

        final String fontFamily = fontHelper.getFontFamily(fontMapper);

        // Text that is not real text, or that uses render mode 4, is filled white, so all of it
        // shares one style class instead of one per source colour.
        int fillColor = 0xffffff;

        final int textRenderMode = textBlock.getRenderType();

        // If text render mode is 'invisible' (4) set the colour to be white so the textStyleStore will match
        // only the invisible text so nothing shows up.
        if (isRealText && textRenderMode != 4) {
            fillColor = textBlock.getFillColor();
        }

        // Create a selectable text block element which can be controlled using a css style
        final String styleClass = svgTextStyleStore.getStyleClass(fontSizeStr, fontFamily, fillColor, fontWeight, fontStyle, outputPageNumber);
        writeCustom(25, "class=\"" + styleClass + '\"');

        // Write out actual text
        String text = textBlock.getOutputString(true);
        if (textBlock.isRtl()) {
            // bidi-override with ltr makes the viewer draw the characters in the order the string
            // holds them rather than reordering right-to-left runs again.
            writeCustom(25, "direction=\"ltr\" unicode-bidi=\"bidi-override\">" + text + "</text>\n");
        } else {
            writeCustom(25, '>' + text + "</text>\n");
        }
        // textID counts only text elements actually written.
        textID++;
    }

    /**
     * use path to create appearance of a border
     */
    private void drawPageBorder() {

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

    /**
     * If the textBlock's matrix code is simple ie translation only or scale only it writes out the x and y co-ordinates
     * else it will apply the matrix transform to the text
     *
     * @param textBlock the text block currently being written out
     */
    @Override
    protected void writeTextPosition(TextBlock textBlock) {

        float fontScaling = textBlock.getFontSize();

        float[][] Trm = textBlock.getTrm();
        Trm = getOutputTextTrm(Trm, false, 0); // Multiply the matrix by the default translation text matrix

        // decide if should use matrix transform or absolute co-ordinates
        boolean simpleText = Trm[0][0] > 0 && Trm[1][1] > 0 && Trm[0][1] == 0 && Trm[1][0] == 0 &&
                (int) (Trm[0][0] / fontScaling * 100 + 0.5f) / 100.0f == (int) (Trm[1][1] / fontScaling * 100 + 0.5f) / 100.0f;
        // Absolute x and y are used only when there is no rotation or skew, both scales are
        // positive, and both scales match to two decimals once the font size is divided out. For
        // example, 12 and 12 at font size 12 both give 1.00. Positions are truncated to whole
        // units.
        if (simpleText) {
            writeCustom(25, "x=\"" + (int) Trm[2][0] + "\" ");
            writeCustom(25, "y=\"" + (int) Trm[2][1] + "\" ");
        } else {

            // Note. Scale is removed so the transform values are not relying on the inbuilt scaling
            writeCustom(25, "transform=\"matrix(" + OutputUtils.round2DP(Trm[0][0] / fontScaling) + ", " + OutputUtils.round2DP(Trm[0][1] / fontScaling) + ", " +
                    OutputUtils.round2DP(Trm[1][0] / fontScaling) + ", " + OutputUtils.round2DP(Trm[1][1] / fontScaling) + ", " + (int) Trm[2][0] + ", " + (int) Trm[2][1] + ")\"");
        }

        // calculate spacing
        List<Float> spacingValues = textBlock.getSpacingValues();

        // dx starts at "0" so the first glyph stays at the text position. Each later entry is the
        // scaled gap before that glyph: spacing values [0, 5.0, 6.25] with scaling 2 give 0, 10
        // and 12.5. An empty or one-entry list gives just "0".
        StringBuilder spacing = new StringBuilder("0");
        int count = spacingValues.size();
        for (int i = 1; i < count; i++) {
            spacing.append(',');
            spacing.append(OutputUtils.round1DP(spacingValues.get(i) * scaling));
        }
        writeCustom(25, "dx=\"" + spacing + "\" ");
    }
}
