package org.jpedal.render.output;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.print.attribute.standard.PageRanges;

import org.jpedal.color.PdfPaint;
import org.jpedal.fonts.PdfFont;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.html.HtmlPageData;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.render.output.json.Json;
import org.jpedal.render.output.json.JsonObject;
import org.jpedal.utils.repositories.generic.Vector_Rectangle_Int;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The display one page is decoded into, and the base of the HTML and SVG displays. The engine draws
 * the page through the DynamicVectorRenderer calls (PDF user space); this class turns them into
 * output:
 * <ul>
 * <li>shapes, clips, images and form XObjects go to the SVGBuilder in the SVG text modes, and are
 * painted into the raster background (backgroundImage) in the image text modes and on a redecode;</li>
 * <li>glyphs are gathered into TextBlocks that the subclass writes with writeOutTextBlock; glyphs
 * that are not real text (shape text modes, fonts to rasterize) are drawn as shapes instead, and
 * are still written as invisible text when the text is to be selectable;</li>
 * <li>at the end of the page the listener is told, thumbnails and search text are written when the
 * options ask for them, and the subclass writes the page with completeOutput.</li>
 * </ul>
 * In SVG mode a shape painted with a gradient or pattern asks for the page to be decoded again
 * with a raster background (needsRedecode).
 */
public abstract class OutputDisplay implements DynamicVectorRenderer {

    public static boolean isEposBuild;

    /**
     * Told when the page's decoding ends: finished before the page is written, cancelled when it
     * will be decoded again.
     */
    public interface PageDecodingListener {
        void pageDecodingFinished();

        void pageDecodingCancelled();
    }

    /** how far (in em) the baseline of a text span lies above the bottom of its line box */
    private static final float BASELINE_ABOVE_BOTTOM = 0.41f;

    private static final Map<ObjectStore, DocumentState> documents = Collections.synchronizedMap(new WeakHashMap<>());

    public final int rawPageNumber;
    public final int outputPageNumber;
    public final String rootDir;
    public final String fileName;

    protected final int pageCount;
    protected final float scaling;
    protected final int canvasWidthScaled;
    protected final int canvasHeightScaled;
    protected final int viewMode;
    protected final String cssSuffix;
    protected final FontHelper fontHelper;
    protected final SVGBuilder svgBuilder;
    protected CustomIO customIO;

    protected final boolean isSVGMode;
    protected final boolean isRealText;
    protected final boolean isTextSelectable;
    protected final boolean experimentalTextMode = "true".equalsIgnoreCase(System.getProperty("experimentalTextMode"));
    protected final boolean debugDisableSelectionInvisibility = "true".equalsIgnoreCase(System.getProperty("debugDisableSelectionInvisibility"));
    protected boolean inlineSVG;
    protected boolean embedImageAsBase64;
    protected final boolean compressSVG;
    protected boolean isRedecode;
    protected BufferedImage backgroundImage;
    protected Color backgroundColor = Color.WHITE;
    protected final boolean completeDocument;
    protected final String containerId;
    protected final boolean convertSpacesTonbsp;
    protected final boolean disableLinkGeneration;
    protected final boolean disableOutboundLinks;
    protected LinkDetector linkDetector;
    protected Vector_Rectangle_Int textAreas;
    protected String pdfFileName;
    protected String pdfAbsolutePath = "";
    protected String pdfFileID;
    protected final String applyBranding;

    private final int type;
    private final PageMetrics pageMetrics;
    private final ConversionOptions options;
    private final OutputModeOptions outputModeOptions;
    private final DocumentState documentState;
    private final Rectangle2D cropBox;
    private final int pageRotation;
    private final AffineTransform pageTransform;
    private final Set<String> fontsToRasterize;

    private PageDecodingListener pageDecodingListener;
    private boolean isRepeatPass;
    private boolean needsRedecode;
    private boolean isFinished;

    private OutputClip currentClip;
    private TextBlock currentBlock;
    private TextBlock lastBlock;
    private final StringBuilder pageText = new StringBuilder();
    private final Map<String, String> glyphShapeIds = new HashMap<>();
    private int imageCount;

    private PageRaster background;
    private PageRaster thumbnail;

    private Document outline;
    private Object fileInformation;
    private Object pageLabels;

    /**
     * @param type              4 for HTML, 5 for SVG
     * @param rootDir           output directory ending with the file separator, or null with custom IO
     * @param rawPageNumber     the page in the PDF
     * @param pageMetrics       numbering, scaling and boxes of the document's pages
     * @param options           conversion options
     * @param outputModeOptions options of the output mode
     * @param objectStore       the document's object store; pages of one document share state by it
     */
    protected OutputDisplay(final int type, final String rootDir, final int rawPageNumber, final PageMetrics pageMetrics, final ConversionOptions options,
                            final OutputModeOptions outputModeOptions, final ObjectStore objectStore) {
        this.type = type;
        this.rootDir = rootDir;
        this.rawPageNumber = rawPageNumber;
        this.pageMetrics = pageMetrics;
        this.options = options;
        this.outputModeOptions = outputModeOptions;

        outputPageNumber = pageMetrics.getOutputPageNumber(rawPageNumber);
        pageCount = pageMetrics.getPageCount();
        scaling = pageMetrics.getPageScaling(rawPageNumber);
        cropBox = pageMetrics.getCropBox(rawPageNumber);
        pageRotation = pageMetrics.getPageRotation(rawPageNumber);
        final boolean isTurned = pageRotation == 90 || pageRotation == 270;
        canvasWidthScaled = (int) ((isTurned ? cropBox.getHeight() : cropBox.getWidth()) * scaling);
        canvasHeightScaled = (int) ((isTurned ? cropBox.getWidth() : cropBox.getHeight()) * scaling);
        pageTransform = OutputShape.getPageTransform(cropBox, pageRotation, scaling);

        viewMode = outputModeOptions.getValue();
        fileName = String.valueOf(outputPageNumber);
        cssSuffix = "_" + outputPageNumber;

        final String textMode = options.getTextMode().name();
        isSVGMode = textMode.startsWith("SVG");
        isRealText = textMode.endsWith("_REALTEXT");
        isTextSelectable = isRealText || textMode.endsWith("_SELECTABLE");

        embedImageAsBase64 = options.getEmbedImagesAsBase64Stream();
        compressSVG = options.getCompressSVG();
        convertSpacesTonbsp = options.getConvertSpacesToNbsp();
        disableLinkGeneration = options.getDisableLinkGeneration();
        disableOutboundLinks = options.getDisableOutboundLinks();
        applyBranding = options.getApplyBranding();
        fontsToRasterize = new HashSet<>(options.getFontsToRasterizeInTextMode());

        completeDocument = viewMode == 12 || outputModeOptions.getBooleanValue(ContentOptions.SETTING_COMPLETE_DOCUMENT, false);
        final String id = outputModeOptions.getStringValue(ContentOptions.SETTING_CONTAINER_ID);
        containerId = id != null ? id : "p" + outputPageNumber;

        documentState = objectStore == null ? new DocumentState() : documents.computeIfAbsent(objectStore, k -> new DocumentState());
        fontHelper = new FontHelper(this);
        svgBuilder = new SVGBuilder(cssSuffix, fontHelper, scaling);
    }

    /**
     * What the pages of one document share.
     */
    static final class DocumentState {
        final HtmlPageData htmlPageData = new HtmlPageData();
        final Set<String> writtenFonts = Collections.synchronizedSet(new HashSet<>());
        boolean searchFileStarted;
    }

    DocumentState getDocumentState() {
        return documentState;
    }

    // ---------------------------------------------------------------- set up and queries

    public void setIO(final CustomIO customIO) {
        this.customIO = customIO;
    }

    public CustomIO getIO() {
        return customIO;
    }

    /**
     * @param useRasterBackground true paints everything but the real text into a raster background
     * @param isRepeatPass        true when the page is decoded again, so it is written whatever it
     *                            holds
     */
    public void setIsRedecode(final boolean useRasterBackground, final boolean isRepeatPass) {
        this.isRedecode = useRasterBackground;
        this.isRepeatPass = isRepeatPass;
    }

    /**
     * @return true when the page was not written and must be decoded again with a raster background
     */
    public boolean needsRedecode() {
        return needsRedecode && !isRepeatPass;
    }

    public void setPageDecodingListener(final PageDecodingListener listener) {
        this.pageDecodingListener = listener;
    }

    public ConversionOptions getConversionOptions() {
        return options;
    }

    public OutputModeOptions getOutputModeOptions() {
        return outputModeOptions;
    }

    /**
     * @return the HTML data shared by all pages of the document
     */
    public HtmlPageData getHtmlPageData() {
        return documentState.htmlPageData;
    }

    public float getScaling() {
        return scaling;
    }

    /**
     * @return the last output page
     */
    public int getEndPage() {
        return pageCount;
    }

    public float getPageScaling(final int page) {
        return pageMetrics.getPageScaling(page);
    }

    public Rectangle2D getCropBox(final int page) {
        return pageMetrics.getCropBox(page);
    }

    public int getPageRotation(final int page) {
        return pageMetrics.getPageRotation(page);
    }

    /**
     * Document data the engine gives: 29 outline (a DOM document of elements with "title" and
     * "page" attributes), 30 document information (a Map of its entries such as "Title"), 33 page
     * labels (a Map of page number to label, or a String array), 34 the PDF's file name, 35 its path,
     * 38 its file ID. Other keys are ignored.
     */
    @Override
    public void writeCustom(final int key, final Object value) {
        switch (key) {
            case 29:
                outline = value instanceof Document ? (Document) value : null;
                break;
            case 30:
                fileInformation = value;
                break;
            case 33:
                pageLabels = value;
                break;
            case 34:
                pdfFileName = (String) value;
                break;
            case 35:
                pdfAbsolutePath = value == null ? "" : (String) value;
                break;
            case 38:
                pdfFileID = (String) value;
                break;
            default:
                break;
        }
    }

    /**
     * @return for 63 the view mode, otherwise 0
     */
    @Override
    public int getValue(final int key) {
        return key == 63 ? viewMode : 0;
    }

    /**
     * @return for 47 whether fonts are embedded as data URIs, 58 the same for images (one setting
     * covers both), 64 whether outbound links are disabled; otherwise false
     */
    @Override
    public boolean getBooleanValue(final int key) {
        switch (key) {
            case 47:
            case 58:
                return embedImageAsBase64;
            case 64:
                return disableOutboundLinks;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- drawing

    @Override
    public void init(final int width, final int height, final Color backgroundColor) {
        this.backgroundColor = backgroundColor != null ? backgroundColor : Color.WHITE;
    }

    @Override
    public void drawClip(final GraphicsState gs, final Shape clip, final boolean rebuild) {
        flushText();
        if (clip == null || ShapeUtils.isShapeInsideClip(cropBox, clip)) {
            currentClip = null;
        } else {
            final OutputShape path = new OutputShape(0, clip, scaling, cropBox, pageRotation, 1, 0) {
            };
            currentClip = new OutputClip(path.getPath(), path.getWindingRule());
        }
        svgBuilder.drawClip(currentClip);
    }

    @Override
    public void drawShape(final Shape shape, final GraphicsState gs, final int cmd) {
        flushText();
        final int fillType = gs.getFillType();
        if (fillType != GraphicsState.FILL && fillType != GraphicsState.STROKE && fillType != GraphicsState.FILLSTROKE) {
            return;
        }
        eliminateHiddenText(shape, gs, countSegments(shape));

        if (isSVGMode && !isRedecode) {
            final boolean isFilled = fillType != GraphicsState.STROKE;
            final boolean isStroked = fillType != GraphicsState.FILL;
            if (isFilled && !isPlainColour(gs.getNonstrokeColor()) || isStroked && !isPlainColour(gs.getStrokeColor())) {
                needsRedecode = true;
            }
            svgBuilder.drawShape(cmd, scaling, shape, gs, cropBox, pageRotation);
        } else {
            getBackground().drawShape(shape, gs, fillType);
        }
        if (getThumbnail() != null) {
            thumbnail.drawShape(shape, gs, fillType);
        }
    }

    private static boolean isPlainColour(final PdfPaint paint) {
        return paint == null || paint.getPaint() instanceof Color;
    }

    /**
     * @return the number of segments the shape draws, a closing line counted with its close
     * (so a rectangle gives 6)
     */
    private static int countSegments(final Shape shape) {
        int count = 0;
        final double[] coords = new double[6];
        double startX = 0, startY = 0, x = 0, y = 0;
        for (final PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            final int segment = it.currentSegment(coords);
            count++;
            if (segment == PathIterator.SEG_MOVETO) {
                startX = x = coords[0];
                startY = y = coords[1];
            } else if (segment == PathIterator.SEG_CLOSE) {
                if (x != startX || y != startY) {
                    count++;
                }
                x = startX;
                y = startY;
            } else {
                final int points = segment == PathIterator.SEG_LINETO ? 1 : segment == PathIterator.SEG_QUADTO ? 2 : 3;
                x = coords[points * 2 - 2];
                y = coords[points * 2 - 1];
            }
        }
        return count;
    }

    @Override
    public int drawImage(final int pageNumber, final BufferedImage image, final GraphicsState gs, final boolean alreadyCached, final String name,
                         final int previousUse, final int imageType) {
        flushText();
        final float[] bounds = OutputUtils.getImageBounds(gs.CTM);
        eliminateHiddenText(new Rectangle2D.Float(bounds[0], bounds[1], bounds[2], bounds[3]), gs, 0);

        if (isSVGMode && !isRedecode) {
            drawSVGImage(image, gs, name, bounds);
        } else {
            getBackground().drawImage(image, gs);
        }
        if (getThumbnail() != null) {
            thumbnail.drawImage(image, gs);
        }
        return ++imageCount;
    }

    private void drawSVGImage(final BufferedImage image, final GraphicsState gs, final String name, final float[] bounds) {
        final Rectangle2D place = pageTransform.createTransformedShape(new Rectangle2D.Float(bounds[0], bounds[1], bounds[2], bounds[3])).getBounds2D();
        final int width = (int) Math.round(place.getWidth());
        final int height = (int) Math.round(place.getHeight());
        if (width < 1 || height < 1) {
            return;
        }
        final OutputImage outputImage = SVGImageUtilities.applyTransformToImage(scaling, pageRotation, image, name, gs, width, height, 1, 1, 1, false);
        if (outputImage == null) {
            return;
        }
        final ImageType imageType = outputImage.hasTransparency() ? ImageType.SVG : ImageType.SVG_ALPHA_NOT_REQUIRED;
        final ImageFileType fileType = customIO.getImageTypeUsed(imageType);
        final String src;
        if (embedImageAsBase64) {
            src = customIO.createBase64ImageStream(outputImage.getImage(), fileType);
        } else {
            final String path = fileName + "/img/" + (imageCount + 1);
            customIO.writeImage(rootDir, path, outputImage.getImage(), imageType);
            // a separate SVG file of an HTML page sits in the page's folder
            src = (type == 4 && !inlineSVG ? "img/" + (imageCount + 1) : path) + fileType.getFileExtension();
        }
        final String alpha = OutputUtils.round2DP(gs.getAlpha(GraphicsState.FILL));
        final String attributes = "x=\"" + OutputUtils.round1DP((float) place.getX()) + "\" y=\"" + OutputUtils.round1DP((float) place.getY())
                + "\" width=\"" + width + "\" height=\"" + height + '"' + ("1".equals(alpha) ? "" : " opacity=\"" + alpha + '"')
                + " xlink:href=\"" + src + "\"/>";
        final int blendMode = gs.getBMValue();
        svgBuilder.drawImage(attributes, currentClip, blendMode == GraphicsState.BM_NORMAL ? null : OutputUtils.convertBlendModeToString(blendMode));
    }

    @Override
    public void drawGlyph(final float[][] Trm, final String unicode, final int glyphCode, final PdfFont font, final float fontSize, final float advance,
                          final GraphicsState gs, final Shape glyphOutline) {
        final float size = (float) Math.hypot(Trm[1][0], Trm[1][1]);
        if (size == 0 || Math.hypot(Trm[0][0], Trm[0][1]) == 0) {
            return;
        }
        final int renderType = gs.getTextRenderType();
        final boolean isVisible = renderType == GraphicsState.FILL || renderType == GraphicsState.STROKE || renderType == GraphicsState.FILLSTROKE;
        final boolean asShape = glyphOutline != null && (!isRealText || fontsToRasterize.contains(FontHelper.getFontName(font).toLowerCase(Locale.ROOT)));

        if (isVisible && glyphOutline != null) {
            if (asShape) {
                if (isSVGMode && !isRedecode) {
                    drawSVGGlyph(Trm, font, glyphCode, glyphOutline, gs, renderType, size);
                } else {
                    getBackground().drawGlyph(Trm, glyphOutline, gs, renderType);
                }
            }
            if (getThumbnail() != null) {
                thumbnail.drawGlyph(Trm, glyphOutline, gs, renderType);
            }
        }

        if ((asShape ? isTextSelectable : isRealText || isTextSelectable) && unicode != null && !unicode.isEmpty()) {
            addToTextBlock(Trm, unicode, font, advance, gs, size, isVisible && !asShape && isRealText);
        }
    }

    private void drawSVGGlyph(final float[][] Trm, final PdfFont font, final int glyphCode, final Shape glyphOutline, final GraphicsState gs,
                              final int renderType, final float size) {
        final String key = font.getFontID() + '/' + glyphCode;
        String id = glyphShapeIds.get(key);
        if (id == null) {
            id = "x" + Integer.toString(glyphShapeIds.size() + 1, 36) + cssSuffix;
            glyphShapeIds.put(key, id);
            // the outline in thousandths of an em keeps the path data in whole numbers
            final Shape outline = AffineTransform.getScaleInstance(1000, 1000).createTransformedShape(glyphOutline);
            svgBuilder.addShapeTextDefinition(id, new OutputShape(0, outline, 1, null, 0, 0, 0) {
            }, 0.001f);
        }
        final float[][] outputTrm = getOutputTextTrm(Trm, false, true);
        for (int row = 0; row < 2; row++) {
            outputTrm[row][0] *= scaling;
            outputTrm[row][1] *= scaling;
        }
        // the glyph's paint; its stroke width is given in the glyph's own units (thousandths of an em)
        final GraphicsState glyphState = new GraphicsState();
        glyphState.setFillType(renderType);
        glyphState.setNonstrokeColor(gs.getNonstrokeColor());
        glyphState.setStrokeColor(gs.getStrokeColor());
        glyphState.setAlpha(GraphicsState.FILL, gs.getAlpha(GraphicsState.FILL));
        glyphState.setAlpha(GraphicsState.STROKE, gs.getAlpha(GraphicsState.STROKE));
        glyphState.setBMValue(gs.getBMValue());
        glyphState.setStroke(new BasicStroke(gs.getCTMAdjustedLineWidth() / (size * 0.001f * scaling)));
        svgBuilder.drawRasterizedText(id, outputTrm, glyphState, scaling);
    }

    private void addToTextBlock(final float[][] Trm, final String unicode, final PdfFont font, final float advance, final GraphicsState gs,
                                final float size, final boolean isShown) {
        final int renderType = gs.getTextRenderType();
        final boolean isFilled = isShown && (renderType == GraphicsState.FILL || renderType == GraphicsState.FILLSTROKE);
        final boolean isStroked = isShown && (renderType == GraphicsState.STROKE || renderType == GraphicsState.FILLSTROKE);
        final int fillColor = isFilled ? withAlpha(gs.getNonstrokeColor(), gs.getAlpha(GraphicsState.FILL)) : 0;
        final int strokeColor = isStroked ? withAlpha(gs.getStrokeColor(), gs.getAlpha(GraphicsState.STROKE)) : 0;
        final float strokeWidth = isStroked ? gs.getCTMAdjustedLineWidth() / size : 0;

        final String styleKey = font.getFontID() + '|' + OutputUtils.round2DP(size) + '|' + OutputUtils.round3DP(Trm[0][0] / size) + ','
                + OutputUtils.round3DP(Trm[0][1] / size) + ',' + OutputUtils.round3DP(Trm[1][0] / size) + ',' + OutputUtils.round3DP(Trm[1][1] / size)
                + '|' + fillColor + '|' + strokeColor + '|' + OutputUtils.round3DP(strokeWidth);

        if (currentBlock != null && currentBlock.addGlyph(Trm, unicode, advance, styleKey)) {
            return;
        }
        flushText();
        final boolean isNewLine = lastBlock != null && !lastBlock.isSameLine(Trm);
        currentBlock = new TextBlock(Trm, unicode, advance, size, styleKey, fontHelper.getFontMapper(font), fillColor, strokeColor,
                new BasicStroke(strokeWidth), currentClip, isNewLine, options.getKeepGlyfsSeparate(), options.getSeparateToWords());
    }

    private static int withAlpha(final PdfPaint paint, final float alpha) {
        return (paint.getRGB() & 0xFFFFFF) | Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24;
    }

    @Override
    public void startXForm() {
        flushText();
        svgBuilder.startXForm();
    }

    @Override
    public void endXForm(final float alpha, final int blendMode) {
        flushText();
        svgBuilder.endXForm(alpha, blendMode);
    }

    /**
     * Writes the pending text block, if any.
     */
    protected void flushText() {
        if (currentBlock == null) {
            return;
        }
        final TextBlock block = currentBlock;
        currentBlock = null;
        lastBlock = block;
        writeOutTextBlock(block);

        final float[] bounds = block.getBounds();
        if (textAreas != null) {
            textAreas.addElement(new int[]{(int) bounds[0], (int) bounds[1], (int) bounds[2], (int) bounds[3]});
        }
        if (linkDetector != null) {
            linkDetector.addText(block.getOutputString(true), bounds);
        }
        if (pageText.length() > 0) {
            pageText.append(block.isNewLine() ? '\n' : ' ');
        }
        pageText.append(block.getOutputString(true));
    }

    @Override
    public void flagDecodingFinished() {
        flushText();
        if (isFinished) {
            return;
        }
        isFinished = true;

        if (needsRedecode()) {
            if (pageDecodingListener != null) {
                pageDecodingListener.pageDecodingCancelled();
            }
            return;
        }
        if (pageDecodingListener != null) {
            pageDecodingListener.pageDecodingFinished();
        }
        if (!isSVGMode || isRedecode) {
            getBackground();
        }
        if (getThumbnail() != null) {
            customIO.writeImage(rootDir, "thumbnails/" + outputPageNumber, thumbnail.image, ImageType.THUMBNAIL);
        }
        if (outputModeOptions.getGenerateSearchFile()) {
            writeSearchText();
        }
        completeOutput();
    }

    /**
     * Adds the page's text to search.js, which the viewer loads: the first page written in a
     * document starts the file again.
     */
    private void writeSearchText() {
        final StringBuilder sb = new StringBuilder();
        // the page that starts the file writes it before another page of the document appends
        synchronized (documentState) {
            final boolean append = documentState.searchFileStarted;
            documentState.searchFileStarted = true;
            if (!append) {
                sb.append("var IDRViewer = window.IDRViewer || {};\nIDRViewer.searchText = IDRViewer.searchText || {};\n");
            }
            sb.append("IDRViewer.searchText[").append(outputPageNumber).append("] = ").append(Json.quote(pageText.toString())).append(";\n");
            customIO.writePlainTextAppendedFile(rootDir, "search.js", sb, append);
        }
    }

    // ---------------------------------------------------------------- hooks and helpers for subclasses

    /**
     * Writes the page; called once, after decoding finished.
     */
    protected abstract void completeOutput();

    /**
     * Writes one text block; called by flushText.
     */
    protected abstract void writeOutTextBlock(TextBlock textBlock);

    /**
     * Called for each shape and image (as its bounds, count 0) before it is drawn.
     *
     * @param count the number of segments the shape draws, see countSegments
     */
    protected void eliminateHiddenText(final Shape shape, final GraphicsState gs, final int count) {
    }

    /**
     * @return 's', the id in base 36 and the suffix, as SVGBuilder names text classes
     */
    protected String formatClassName(final int id, final String suffix) {
        return SVGBuilder.formatClassName(id, suffix);
    }

    /**
     * Maps a text block's matrix onto the output page.
     *
     * @param Trm            the matrix in PDF user space
     * @param reserved       callers pass false
     * @param svgCoordinates true gives the baseline's y from the top (SVG text); false gives the
     *                       bottom of the text's line box from the bottom of the page (CSS bottom)
     * @return the 2x2 part in output orientation (y down; not scaled, so it divides by the font size
     * to the glyph transform), and the position in output pixels
     */
    protected float[][] getOutputTextTrm(final float[][] Trm, final boolean reserved, final boolean svgCoordinates) {
        final float[] xAxis = rotate(Trm[0][0], -Trm[0][1]);
        final float[] yAxis = rotate(-Trm[1][0], Trm[1][1]);
        final Point2D position = pageTransform.transform(new Point2D.Float(Trm[2][0], Trm[2][1]), null);
        float x = (float) position.getX();
        float y = (float) position.getY();
        if (!svgCoordinates) {
            // the line box's bottom lies below the baseline, along the glyphs' down axis
            final float shift = BASELINE_ABOVE_BOTTOM * scaling;
            x += yAxis[0] * shift;
            y += yAxis[1] * shift;
            y = canvasHeightScaled - y;
        }
        return new float[][]{{xAxis[0], xAxis[1], 0}, {yAxis[0], yAxis[1], 0}, {x, y, 1}};
    }

    /**
     * @return the vector (in y-down page coordinates) turned with the page
     */
    private float[] rotate(final float x, final float y) {
        switch (pageRotation) {
            case 90:
                return new float[]{-y, x};
            case 180:
                return new float[]{-x, -y};
            case 270:
                return new float[]{y, -x};
            default:
                return new float[]{x, y};
        }
    }

    // ---------------------------------------------------------------- document files

    /**
     * @return JavaScript that sets {@code <viewerName>.config} to the document's properties and the
     * viewer settings
     */
    protected StringBuilder generateConfigJSON(final String viewerName) {
        final JsonObject config = getDocumentProperties();
        config.add("pageType", type == 5 ? ".svg" : ".html");
        final boolean thumbnails = outputModeOptions.getOutputThumbnails();
        config.add("thumbnails", thumbnails);
        if (thumbnails && customIO != null) {
            config.add("thumbnailType", customIO.getImageTypeUsed(ImageType.THUMBNAIL).getFileExtension());
        }
        config.add("search", outputModeOptions.getGenerateSearchFile());
        if (outputModeOptions instanceof IDRViewerOptions) {
            final IDRViewerOptions viewerOptions = (IDRViewerOptions) outputModeOptions;
            config.add("viewerUI", viewerOptions.getViewerUI().name());
            config.add("launchActions", viewerOptions.getEnableLaunchActions());
        }
        return new StringBuilder("var ").append(viewerName).append(" = window.").append(viewerName).append(" || {};\n")
                .append(viewerName).append(".config = ").append(config).append(";\n");
    }

    /**
     * Writes config.js, read by the viewer.
     */
    protected void writeOutConfigJSON(final String viewerName) {
        customIO.writePlainTextFile(rootDir, "config.js", generateConfigJSON(viewerName));
    }

    /**
     * Writes the viewer (index.html and its script and style) and its config.
     */
    protected void writeOutIDRViewerAssets() {
        customIO.writeFileFromStream(rootDir, "index.html", getClass().getResourceAsStream("/org/jpedal/render/output/idrviewer/index.html"));
        customIO.writeFileFromStream(rootDir, "assets/idrviewer.js", getClass().getResourceAsStream("/org/jpedal/render/output/idrviewer/idrviewer.js"));
        customIO.writeFileFromStream(rootDir, "assets/idrviewer.css", getClass().getResourceAsStream("/org/jpedal/render/output/idrviewer/idrviewer.css"));
        writeOutConfigJSON("IDRViewer");
    }

    /**
     * Writes properties.json: the document's title, page count, output pages with their sizes,
     * bookmarks and page labels.
     */
    protected void writeOutPropertiesJSON() {
        customIO.writePlainTextFile(rootDir, "properties.json", new StringBuilder(getDocumentProperties().toString()));
    }

    private JsonObject getDocumentProperties() {
        final JsonObject properties = Json.object();
        properties.add("title", getTitle());
        properties.add("pagecount", pageCount);

        final List<Integer> rawPages = getRawPages();
        final int[] pages = new int[rawPages.size()];
        final JsonObject[] sizes = new JsonObject[rawPages.size()];
        for (int i = 0; i < pages.length; i++) {
            final int raw = rawPages.get(i);
            final Rectangle2D box = pageMetrics.getCropBox(raw);
            final int rotation = pageMetrics.getPageRotation(raw);
            final float pageScaling = pageMetrics.getPageScaling(raw);
            final boolean isTurned = rotation == 90 || rotation == 270;
            pages[i] = pageMetrics.getOutputPageNumber(raw);
            sizes[i] = Json.object().add("page", pages[i])
                    .add("width", (int) ((isTurned ? box.getHeight() : box.getWidth()) * pageScaling))
                    .add("height", (int) ((isTurned ? box.getWidth() : box.getHeight()) * pageScaling));
        }
        properties.add("pages", pages);
        properties.add("pageSizes", sizes);
        if (outline != null && outline.getDocumentElement() != null) {
            properties.add("bookmarks", getBookmarks(outline.getDocumentElement()));
        }
        final String[] labels = getPageLabels(rawPages);
        if (labels != null) {
            properties.add("pageLabels", labels);
        }
        return properties;
    }

    /**
     * @return the PDF pages that are output, in order
     */
    private List<Integer> getRawPages() {
        final List<Integer> pages = new ArrayList<>();
        final PageRanges logical = options.getLogicalPageRange();
        final PageRanges range = logical != null ? logical : options.getRealPageRange();
        if (range == null) {
            for (int page = 1; page <= pageCount; page++) {
                pages.add(page);
            }
        } else {
            for (int page = range.next(0); page != -1 && pages.size() < pageCount; page = range.next(page)) {
                if (logical == null && page > pageCount) {
                    break;
                }
                pages.add(page);
            }
        }
        return pages;
    }

    private String getTitle() {
        if (fileInformation instanceof Map) {
            final Object title = ((Map<?, ?>) fileInformation).get("Title");
            if (title != null && !title.toString().trim().isEmpty()) {
                return title.toString();
            }
        }
        if (pdfFileName != null) {
            return pdfFileName.toLowerCase(Locale.ROOT).endsWith(".pdf") ? pdfFileName.substring(0, pdfFileName.length() - 4) : pdfFileName;
        }
        return "";
    }

    private JsonObject[] getBookmarks(final Element parent) {
        final List<JsonObject> bookmarks = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).hasAttribute("title")) {
                final Element element = (Element) node;
                final JsonObject bookmark = Json.object().add("title", element.getAttribute("title"));
                try {
                    bookmark.add("page", pageMetrics.getOutputPageNumber(Integer.parseInt(element.getAttribute("page").trim())));
                } catch (final NumberFormatException e) {
                    bookmark.add("page", -1);
                }
                final JsonObject[] children = getBookmarks(element);
                if (children.length > 0) {
                    bookmark.add("children", children);
                }
                bookmarks.add(bookmark);
            }
        }
        return bookmarks.toArray(new JsonObject[0]);
    }

    private String[] getPageLabels(final List<Integer> rawPages) {
        if (pageLabels instanceof String[]) {
            return (String[]) pageLabels;
        } else if (pageLabels instanceof Map && !((Map<?, ?>) pageLabels).isEmpty()) {
            final String[] labels = new String[rawPages.size()];
            for (int i = 0; i < labels.length; i++) {
                final Object label = ((Map<?, ?>) pageLabels).get(rawPages.get(i));
                labels[i] = label != null ? label.toString() : String.valueOf(rawPages.get(i));
            }
            return labels;
        }
        return null;
    }

    // ---------------------------------------------------------------- rasters

    private PageRaster getBackground() {
        if (background == null) {
            background = new PageRaster(canvasWidthScaled, canvasHeightScaled, pageTransform, backgroundColor);
            backgroundImage = background.image;
        }
        return background;
    }

    /**
     * @return the thumbnail raster, or null when the options ask for none
     */
    private PageRaster getThumbnail() {
        if (thumbnail == null && outputModeOptions.getOutputThumbnails()) {
            final double fit = Math.min((double) outputModeOptions.getThumbnailMaxWidth() / Math.max(1, canvasWidthScaled),
                    (double) outputModeOptions.getThumbnailMaxHeight() / Math.max(1, canvasHeightScaled));
            final AffineTransform transform = AffineTransform.getScaleInstance(fit, fit);
            transform.concatenate(pageTransform);
            thumbnail = new PageRaster((int) Math.round(canvasWidthScaled * fit), (int) Math.round(canvasHeightScaled * fit), transform, backgroundColor);
        }
        return thumbnail;
    }

    /**
     * A raster of the page that shapes, images and glyphs (PDF user space) are painted into.
     */
    private static final class PageRaster {
        private final BufferedImage image;
        private final Graphics2D g2;
        private final AffineTransform base;

        private PageRaster(final int width, final int height, final AffineTransform base, final Color background) {
            image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
            this.base = base;
            g2 = image.createGraphics();
            g2.setColor(background);
            g2.fillRect(0, 0, image.getWidth(), image.getHeight());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        }

        private void prepare(final GraphicsState gs) {
            g2.setTransform(base);
            g2.setClip(gs.getClippingShape());
        }

        private void paint(final PdfPaint paint, final float alpha) {
            final Paint awtPaint = paint == null ? Color.BLACK : paint.getPaint();
            g2.setPaint(awtPaint);
            g2.setComposite(AlphaComposite.SrcOver.derive(Math.max(0, Math.min(1, alpha))));
        }

        private void drawShape(final Shape shape, final GraphicsState gs, final int fillType) {
            prepare(gs);
            if (fillType == GraphicsState.FILL || fillType == GraphicsState.FILLSTROKE) {
                paint(gs.getNonstrokeColor(), gs.getAlpha(GraphicsState.FILL));
                g2.fill(shape);
            }
            if (fillType == GraphicsState.STROKE || fillType == GraphicsState.FILLSTROKE) {
                paint(gs.getStrokeColor(), gs.getAlpha(GraphicsState.STROKE));
                g2.setStroke(getStroke(gs));
                g2.draw(shape);
            }
        }

        /**
         * @return the state's stroke in user space, at least one pixel wide
         */
        private BasicStroke getStroke(final GraphicsState gs) {
            final BasicStroke stroke = gs.getStroke() instanceof BasicStroke ? (BasicStroke) gs.getStroke() : new BasicStroke(gs.getLineWidth());
            final float lineWidth = gs.getLineWidth();
            final float ctmScale = lineWidth != 0 ? gs.getCTMAdjustedLineWidth() / lineWidth : 1;
            final float onePixel = (float) (1 / Math.max(1e-6, Math.sqrt(Math.abs(base.getDeterminant()))));
            float[] dashes = stroke.getDashArray();
            if (dashes != null) {
                dashes = dashes.clone();
                for (int i = 0; i < dashes.length; i++) {
                    dashes[i] *= ctmScale;
                }
            }
            return new BasicStroke(Math.max(onePixel, gs.getCTMAdjustedLineWidth()), stroke.getEndCap(), stroke.getLineJoin(),
                    Math.max(1, stroke.getMiterLimit()), dashes, stroke.getDashPhase() * ctmScale);
        }

        private void drawImage(final BufferedImage img, final GraphicsState gs) {
            prepare(gs);
            g2.setComposite(AlphaComposite.SrcOver.derive(Math.max(0, Math.min(1, gs.getAlpha(GraphicsState.FILL)))));
            final float[][] ctm = gs.CTM;
            final AffineTransform at = new AffineTransform(ctm[0][0], ctm[0][1], ctm[1][0], ctm[1][1], ctm[2][0], ctm[2][1]);
            // image row 0 is the top of the unit square
            at.translate(0, 1);
            at.scale(1.0 / img.getWidth(), -1.0 / img.getHeight());
            g2.drawImage(img, at, null);
        }

        private void drawGlyph(final float[][] Trm, final Shape outline, final GraphicsState gs, final int renderType) {
            final Shape glyph = new AffineTransform(Trm[0][0], Trm[0][1], Trm[1][0], Trm[1][1], Trm[2][0], Trm[2][1]).createTransformedShape(outline);
            drawShape(glyph, gs, renderType);
        }
    }
}
