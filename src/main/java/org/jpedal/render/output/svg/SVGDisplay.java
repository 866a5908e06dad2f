/*
 * Builds and writes one page of SVG output. completeOutput puts together, in this order: the XML
 * prolog and DOCTYPE, an svg root sized to the scaled canvas, a defs block (page clip, clip paths,
 * CSS and glyph definitions), a background fill, an optional background image, the content
 * gathered by svgBuilder, an optional border and embedded font faces. It writes the result as a
 * plain .svg file or a gzip .svgz file. Text reaches svgBuilder through writeOutTextBlock before
 * completeOutput reads the builder's output. A static block loads SVGversion once per class load.
 */
package org.jpedal.render.output.svg;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.jpedal.external.ExternalHandlers;
import org.jpedal.io.ObjectStore;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.PageMetrics;
import org.jpedal.render.output.TextBlock;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.utils.LogWriter;

/**
 * This class Renders SVG content
 *
 */
public class SVGDisplay extends OutputDisplay {

    /**
     * Holds the "release" value from the classpath resource version.num, or an empty string when
     * the resource or the key is missing.
     */
    public static String SVGversion;

    static {
        Properties props = new Properties();

        // A read failure is caught by the inner catch and a close failure by the outer one. Either
        // way props may stay empty and the fallback below applies.
        try (InputStream is = ExternalHandlers.class.getResourceAsStream("/version.num")) {
            if (is != null) {
                try {
                    props.load(is);
                } catch (IOException ex) {
                    LogWriter.writeLog("Exception: " + ex.getMessage());
                }
            }
        } catch (IOException e) {
            LogWriter.writeLog("Exception: " + e.getMessage());
        }

        String versionSet = props.getProperty("release");

        if (versionSet != null) {
            SVGversion = versionSet;
        } else {
            SVGversion = "";
        }
    }

    /**
     * Read once from the settings at construction and used in completeOutput to decide whether to
     * draw the border.
     */
    private final boolean addBorder;

    public SVGDisplay(final String rootDir, final int pageNumber, final PageMetrics pageMetrics, final SVGConversionOptions settings,
                      final OutputModeOptions outputModeOptions, final ObjectStore objectStore) {
        super(5, rootDir, pageNumber, pageMetrics, settings, outputModeOptions, objectStore);
        addBorder = settings.getAddBorder();
    }

    @Override
    protected void completeOutput() {
        // These view-mode assets are written only while page 1 is being output.
        if(viewMode==0 && outputPageNumber==1) {
            writeOutPropertiesJSON();
        }

        if(viewMode==12 && outputPageNumber==1) {
            writeOutIDRViewerAssets();
        }

        // Called before the builder's output, styles, clips and definitions are read further down.
        svgBuilder.finishPage();

        // When the svgValidation property is true, page 1 copies the DTD into rootDir. Every
        // page's DOCTYPE then points to that local copy instead of the W3C URL.
        if(outputPageNumber == 1 && "true".equalsIgnoreCase(System.getProperty("svgValidation"))) {
            customIO.writeFileFromStream(rootDir, "/svg11.dtd", getClass().getResourceAsStream("/org/jpedal/examples/svg/svg11.dtd"));
        }

        final StringBuilder pageContent = new StringBuilder();

        pageContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
        pageContent.append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\"\n");

        if ("true".equalsIgnoreCase(System.getProperty("svgValidation"))) {

            String dtdFile = rootDir;
            // Square brackets in the root path are percent-encoded for the DOCTYPE system
            // identifier, so "out[1]" becomes "out%5B1%5D".
            dtdFile = dtdFile.replaceAll("\\[", "%5B");
            dtdFile = dtdFile.replaceAll("\\]", "%5D");

            pageContent.append('"').append(dtdFile).append("/svg11.dtd\">\n");
        } else {
            pageContent.append("\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");
        }

        pageContent.append("\n\n<!-- Page ").append(outputPageNumber).append(" -->\n");
        // width, height and viewBox all use the scaled canvas size, so one user unit maps to one
        // output unit.
        pageContent.append("<svg x=\"0\" y=\"0\" width=\"").append(canvasWidthScaled).append("\" height=\"").append(canvasHeightScaled).
                append("\" viewBox=\"0 0 ").append(canvasWidthScaled).append(' ').append(canvasHeightScaled).append("\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n");

        pageContent.append("style=\"display: block;margin-left: auto;margin-right: auto;\">\n");

        // Defs come first so that clip c_N exists before the group below refers to it. The
        // background fill is written next so that it lies under all clipped content.
        writeDefsSection(pageContent);
        drawWhiteBackground(pageContent);

        // The clip id includes the page number, so each page gets its own id, such as c_3 for page
        // 3.
        pageContent.append("<g clip-path=\"url(#c_").append(outputPageNumber).append(")\">\n");

        // The rendered background image is added when redecoding or when not in SVG mode.
        if ((isRedecode || !isSVGMode)) {
            writeBackgroundImage(pageContent);
        }

        final StringBuilder svgContent = svgBuilder.getOutput();
        if (svgContent.length() != 0) {
            pageContent.append(svgContent).append('\n');
        }
        pageContent.append("</g>\n");

        // The border goes after the group closes, so the page clip does not apply to it and it is
        // painted over the content.
        if (addBorder) {
            drawPageBorder(pageContent);
        }

        writeFontFacesSection(pageContent);

        pageContent.append("</svg>\n");
        // compressSVG picks between the gzip writer with a .svgz name and the plain writer with a
        // .svg name.
        if (compressSVG) {
            customIO.writeGZIPCompressedFile(rootDir, fileName + ".svgz", pageContent);
        } else {
            customIO.writePlainTextFile(rootDir, fileName + ".svg", pageContent);
        }
    }

    private void writeDefsSection(final StringBuilder pageContent) {
        final StringBuilder textStyles = svgBuilder.getSvgTextCssStyles();
        final StringBuilder shapeStyles = svgBuilder.getSvgShapeCssStyles();
        final String svgClips = svgBuilder.getClips();
        pageContent.append("<defs>\n");
        // The clip path covers the whole canvas. For a 600 by 800 canvas it reads M0,0H600V800H0Z.
        pageContent.append("<clipPath id=\"c_").append(outputPageNumber).append("\"><path d=\"M0,0H").append(canvasWidthScaled).append('V').append(canvasHeightScaled).append("H0Z\"/></clipPath>\n");

        // add any clips requested
        if (!svgClips.isEmpty()) {
            pageContent.append(svgClips).append('\n');
        }

        // write out style section
        if (shapeStyles.length() > 0 || textStyles.length() > 0) {

            // CDATA lets characters in the CSS pass through without being parsed as XML.
            pageContent.append("<style type=\"text/css\"><![CDATA[\n");

            if (textStyles.length() > 0) {

                pageContent.append("text { white-space: pre; }\n");
                pageContent.append("path, image { pointer-events: none; }\n");

                // When the text is not real but is selectable, selected glyphs get a transparent
                // color and only the translucent blue highlight shows.
                if (!isRealText && isTextSelectable && !debugDisableSelectionInvisibility) {
                    pageContent.append("text::-moz-selection {\n");
                    pageContent.append("\tcolor: transparent;\n");
                    pageContent.append("\tbackground: rgba(0, 106, 173, 0.4);\n");
                    pageContent.append("}\n");
                    pageContent.append("text::selection {\n");
                    pageContent.append("\tcolor: transparent;\n");
                    pageContent.append("\tbackground: rgba(0, 106, 173, 0.4);\n");
                    pageContent.append("}\n");
                }

                pageContent.append(textStyles).append('\n');
            }
            // Shape styles are appended whenever either style buffer has content, even if this one
            // is empty.
            pageContent.append(shapeStyles).append('\n');
            pageContent.append("\n]]></style>\n\n");
        }

        // write out text definitions, check if any glyphs were written out
        final StringBuilder shapeTextDefinitions = svgBuilder.getShapeTextDefinitions();

        if (shapeTextDefinitions.length() > 0) {
            pageContent.append(shapeTextDefinitions).append('\n');
        }

        pageContent.append("</defs>\n");
    }

    private void drawWhiteBackground(final StringBuilder pageContent) {
        // ORing with 0x1000000 forces seven hex digits, so substring(1) always leaves six with
        // leading zeros. For example, 0x00FF00 gives "100ff00" and then "00FF00". The mask drops
        // alpha.
        final String bgColor = Integer.toHexString(backgroundColor.getRGB() & 0xffffff | 0x1000000).substring(1).toUpperCase();
        pageContent.append("<path d=\"M0,0\nL0,").append(canvasHeightScaled).append('\n').append('L').append(canvasWidthScaled).append(',').append(canvasHeightScaled)
                .append('\n').append('L').append(canvasWidthScaled).append(",0 Z \" \n").append("fill=\"#").append(bgColor).append("\" stroke=\"none\"/>\n");
    }

    private void writeFontFacesSection(final StringBuilder pageContent) {
        final List<String> fontFaces = fontHelper.getFontFaces(false);
        if (!fontFaces.isEmpty()) {
            pageContent.append("\n<!-- Any embedded fonts defined here -->\n<style type=\"text/css\" ><![CDATA[\n\n");
            for (String fontFace : fontFaces) {
                pageContent.append(fontFace).append('\n');
            }
            pageContent.append("]]></style>\n\n");
        }
    }

    private void writeBackgroundImage(final StringBuilder pageContent) {
        // Redecoding uses the SVG_ALPHA_NOT_REQUIRED image type; otherwise the BACKGROUND type is
        // used, and this also chooses the file type.
        final ImageType imageType = isRedecode ? ImageType.SVG_ALPHA_NOT_REQUIRED : ImageType.BACKGROUND;
        final ImageFileType imageFileType = customIO.getImageTypeUsed(imageType);

        String imgSrc;
        if (embedImageAsBase64) {
            imgSrc = customIO.createBase64ImageStream(backgroundImage, imageFileType);
        } else {
            // Redecoded images always go to fileName + "/img/1". Otherwise the page number is
            // used, so page 3 becomes fileName + "/3" plus the extension.
            final String imagePath = isRedecode ? "/img/1" : "/" + outputPageNumber;
            customIO.writeImage(rootDir, fileName + imagePath, backgroundImage, imageType);
            imgSrc = fileName + imagePath + imageFileType.getFileExtension();
        }

        // The opacity attribute is written only outside SVG mode.
        final String opacity = !isSVGMode ? " opacity=\"1.0\"" : "";
        pageContent.append("<image x=\"0\" y=\"0\" width=\"").append(canvasWidthScaled).append("\" height=\"").append(canvasHeightScaled).append('"').append(opacity).append(" xlink:href=\"").append(imgSrc).append("\"/>\n");
    }

    @Override
    protected void writeOutTextBlock(final TextBlock textBlock) {

        // A null block is rejected with an exception; the message directs callers to flushText
        // instead.
        if (textBlock == null) {
            throw new RuntimeException("writeOutTextBlock() called incorrectly.  Attempted to write out text with empty text block use flushText().");
        }

        final float fontSize = textBlock.getFontSize();
        // Text with a font size below 1, such as 0.5, is dropped without output.
        if (fontSize < 1) {
            return;
        }
        // The text matrix is converted to output coordinates before it is handed to svgBuilder.
        final float[][] Trm = getOutputTextTrm(textBlock.getTrm(), false, true);

        svgBuilder.writeOutTextBlock(textBlock, Trm, true, convertSpacesTonbsp, isRealText);
    }

    private void drawPageBorder(final StringBuilder pageContent) {
        // Traces the canvas rectangle from bottom-left, up, across and down, closing it with a
        // 1-unit black stroke and no fill.
        pageContent.append("<path d=\"M0,").append(canvasHeightScaled).append('\n');
        pageContent.append("L0,0\n");
        pageContent.append('L').append(canvasWidthScaled).append(",0\n");
        pageContent.append('L').append(canvasWidthScaled).append(',').append(canvasHeightScaled).append(" z \"\n");
        pageContent.append("fill=\"none\"\n");
        pageContent.append("stroke-width=\"1.0\"\n");
        pageContent.append("stroke-linecap=\"butt\"\n");
        pageContent.append("stroke-linejoin=\"miter\"\n");
        pageContent.append("stroke=\"#000000\"/>\n");
    }
}
