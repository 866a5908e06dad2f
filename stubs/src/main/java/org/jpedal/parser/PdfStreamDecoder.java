/*
 * Stand-in for the PDF engine's content-stream decoder (org.jpedal.parser.PdfStreamDecoder): PDFBox's
 * graphics stream engine reads a page's content and this turns it into calls on the display
 * (DynamicVectorRenderer, see its javadoc): clip changes, filled and stroked paths, images, text glyphs and
 * form XObjects / transparency groups, all in PDF user space, each with a GraphicsState filled from
 * PDFBox's graphics state. The stroke's width and dashes are those of the PDF (before the CTM);
 * GraphicsState.getCTMAdjustedLineWidth gives the width in user space.
 */
package org.jpedal.parser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.graphics.PDLineDashPattern;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfPaint;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.TrueTypeWebFont;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.utils.LogWriter;

public class PdfStreamDecoder extends PDFGraphicsStreamEngine {

    /** what the decoder keeps for the whole document: one PdfFont and its glyph outlines per PDF font */
    public static class DocumentCache {
        private final Map<COSDictionary, PdfFont> fonts = new IdentityHashMap<>();
        private final Map<COSDictionary, Map<Integer, Shape>> outlines = new IdentityHashMap<>();
    }

    /** pixels per PDF unit of a rasterised shading */
    private static final float SHADING_RESOLUTION = 2f;

    private final DocumentCache cache;
    private final ErrorTracker errorTracker;
    private DynamicVectorRenderer renderer;

    private final GeneralPath linePath = new GeneralPath();
    private int clipWindingRule = -1;
    private String operator = "";

    private int pageNumber;
    private Rectangle2D cropBox;
    /** the clip Area of PDFBox's state last looked at, and the clip last given to the display (null = none) */
    private Area stateClip, sentClip;

    private final Map<String, Integer> imageIds = new HashMap<>();
    private int unnamedImages;
    private boolean imagesDecoded = true;

    public PdfStreamDecoder(final DocumentCache cache, final ErrorTracker errorTracker) {
        super(null);
        this.cache = cache;
        this.errorTracker = errorTracker;
    }

    /** a decoder for resources outside page content (the form fonts), with its own font cache */
    public PdfStreamDecoder(final PdfObjectReader currentPdfFile) {
        // The reader is ignored in this stub and a new DocumentCache is made, so fonts read
        // through this decoder are never shared with page decoding; JPedal's own decoder keeps the
        // reader to look up the objects a stream refers to.
        this(new DocumentCache(), null);
    }

    /** the engine's decoding modes; this stand-in always decodes everything, so they change nothing */
    public void setParameters(final boolean isPageContent, final boolean renderPage, final int renderMode, final int extractionMode,
                              final boolean isPrinting) {
    }

    public void setRenderer(final DynamicVectorRenderer renderer) {
        this.renderer = renderer;
    }

    /** starts the page on the display (init) and draws its content; the caller ends it */
    public void decodePage(final PDPage page, final int pageNumber) throws IOException {
        this.pageNumber = pageNumber;
        final PDRectangle crop = page.getCropBox();
        cropBox = new Rectangle2D.Float(crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(), crop.getHeight());
        renderer.init(Math.round(crop.getWidth()), Math.round(crop.getHeight()), Color.WHITE);
        processPage(page);
    }

    /** draws the annotation's normal appearance into the page, as a form XObject */
    public void flattenAnnotation(final PDAnnotation annotation) throws IOException {
        if (!annotation.isHidden() && !annotation.isNoView() && annotation.getNormalAppearanceStream() != null) {
            renderer.startXForm();
            try {
                showAnnotation(annotation);
            } finally {
                renderer.endXForm(1f, GraphicsState.BM_NORMAL);
            }
        }
    }

    /** false when an image of the page could not be decoded */
    public boolean isImagesDecoded() {
        return imagesDecoded;
    }

    private void reportError(final String message) {
        if (errorTracker != null) {
            errorTracker.pageDecodingError(pageNumber, message);
        }
    }

    @Override
    protected void processOperator(final Operator op, final List<COSBase> operands) throws IOException {
        operator = op.getName();
        super.processOperator(op, operands);
    }

    @Override
    protected void operatorException(final Operator op, final List<COSBase> operands, final IOException e) throws IOException {
        reportError("operator " + op.getName() + ": " + e.getMessage());
        super.operatorException(op, operands, e);
    }

    // ---- clip

    /** tells the display when the clip has changed since the last call */
    private void syncClip() {
        final Area clip = getGraphicsState().getCurrentClippingPath();
        if (clip == stateClip) {
            return;
        }
        stateClip = clip;
        final Rectangle2D b = clip.getBounds2D();
        final boolean wholePage = clip.isRectangular() && Math.abs(b.getMinX() - cropBox.getMinX()) < 0.01 && Math.abs(b.getMinY() - cropBox.getMinY()) < 0.01
                && Math.abs(b.getMaxX() - cropBox.getMaxX()) < 0.01 && Math.abs(b.getMaxY() - cropBox.getMaxY()) < 0.01;
        final Area send = wholePage ? null : new Area(clip);
        if (send == null ? sentClip == null : sentClip != null && send.equals(sentClip)) {
            return;
        }
        sentClip = send;
        renderer.drawClip(createState(GraphicsState.FILL), send, true);
    }

    private void applyClip() {
        if (clipWindingRule != -1) {
            linePath.setWindingRule(clipWindingRule);
            getGraphicsState().intersectClippingPath(new GeneralPath(linePath));
            clipWindingRule = -1;
        }
    }

    // ---- graphics state

    private GraphicsState createState(final int fillType) {
        final PDGraphicsState s = getGraphicsState();
        final GraphicsState gs = new GraphicsState();
        gs.CTM = s.getCurrentTransformationMatrix().getValues();
        gs.setFillType(fillType);
        gs.setNonstrokeColor(toPaint(s.getNonStrokingColor()));
        gs.setStrokeColor(toPaint(s.getStrokingColor()));
        gs.setAlpha(GraphicsState.FILL, (float) s.getNonStrokeAlphaConstant());
        gs.setAlpha(GraphicsState.STROKE, (float) s.getAlphaConstant());
        gs.setStroke(createStroke(s));
        gs.setBMValue(blendMode(s));
        gs.setClippingShape(sentClip);
        return gs;
    }

    private static int blendMode(final PDGraphicsState s) {
        return PdfDictionary.getIntKey(s.getBlendMode().getCOSName().getName());
    }

    private BasicStroke createStroke(final PDGraphicsState s) {
        final float width = s.getLineWidth();
        final PDLineDashPattern dash = s.getLineDashPattern();
        float[] dashArray = null;
        float phase = 0;
        if (dash != null && dash.getDashArray().length > 0) {
            dashArray = dash.getDashArray().clone();
            boolean allZero = true;
            for (int i = 0; i < dashArray.length; i++) {
                dashArray[i] = Math.max(0, dashArray[i]);
                allZero &= dashArray[i] == 0;
            }
            phase = Math.max(0, dash.getPhase());
            if (allZero) {
                dashArray = null;
                phase = 0;
            }
        }
        return new BasicStroke(Math.max(0, width), s.getLineCap(), s.getLineJoin(), Math.max(1f, s.getMiterLimit()), dashArray, phase);
    }

    /**
     * a shading pattern as a paint of its shading in page space (where the display's raster background is
     * painted), whose getRGB is the shading's middle colour; any other colour as a plain colour
     */
    private PdfPaint toPaint(final PDColor color) {
        final Color plain = toColor(color);
        try {
            if (color.getColorSpace() instanceof PDPattern) {
                final PDAbstractPattern pattern = ((PDPattern) color.getColorSpace()).getPattern(color);
                if (pattern instanceof PDShadingPattern && ((PDShadingPattern) pattern).getShading() != null) {
                    return new PdfPaint(((PDShadingPattern) pattern).getShading().toPaint(Matrix.concatenate(getInitialMatrix(), pattern.getMatrix()))) {
                        @Override
                        public int getRGB() {
                            return plain.getRGB();
                        }
                    };
                }
            }
        } catch (final IOException | RuntimeException e) {
            reportError("pattern not read: " + e.getMessage());
        }
        return new PdfColor(plain);
    }

    /** the colour as RGB; a shading pattern gives its middle colour, another pattern grey */
    private Color toColor(final PDColor color) {
        try {
            if (color.getColorSpace() instanceof PDPattern) {
                final PDAbstractPattern pattern = ((PDPattern) color.getColorSpace()).getPattern(color);
                if (pattern instanceof PDShadingPattern) {
                    final PDShading shading = ((PDShadingPattern) pattern).getShading();
                    final float[] rgb = shading.getColorSpace().toRGB(shading.evalFunction(0.5f));
                    return new Color(rgb[0], rgb[1], rgb[2]);
                }
                return Color.GRAY;
            }
            return new Color(color.toRGB());
        } catch (final IOException | RuntimeException e) {
            return Color.GRAY;
        }
    }

    // ---- paths

    @Override
    public void appendRectangle(final Point2D p0, final Point2D p1, final Point2D p2, final Point2D p3) {
        linePath.moveTo((float) p0.getX(), (float) p0.getY());
        linePath.lineTo((float) p1.getX(), (float) p1.getY());
        linePath.lineTo((float) p2.getX(), (float) p2.getY());
        linePath.lineTo((float) p3.getX(), (float) p3.getY());
        linePath.closePath();
    }

    @Override
    public void clip(final int windingRule) {
        clipWindingRule = windingRule;
    }

    @Override
    public void moveTo(final float x, final float y) {
        linePath.moveTo(x, y);
    }

    @Override
    public void lineTo(final float x, final float y) {
        linePath.lineTo(x, y);
    }

    @Override
    public void curveTo(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
        linePath.curveTo(x1, y1, x2, y2, x3, y3);
    }

    @Override
    public Point2D getCurrentPoint() {
        return linePath.getCurrentPoint();
    }

    @Override
    public void closePath() {
        linePath.closePath();
    }

    @Override
    public void endPath() {
        applyClip();
        linePath.reset();
    }

    @Override
    public void strokePath() {
        paintPath(GraphicsState.STROKE, 'S');
    }

    @Override
    public void fillPath(final int windingRule) {
        linePath.setWindingRule(windingRule);
        paintPath(GraphicsState.FILL, 'f');
    }

    @Override
    public void fillAndStrokePath(final int windingRule) {
        linePath.setWindingRule(windingRule);
        paintPath(GraphicsState.FILLSTROKE, 'B');
    }

    private void paintPath(final int fillType, final char defaultCmd) {
        if (linePath.getCurrentPoint() != null) {
            syncClip();
            final int cmd = operator.isEmpty() ? defaultCmd : operator.charAt(0);
            renderer.drawShape(new GeneralPath(linePath), createState(fillType), cmd);
        }
        applyClip();
        linePath.reset();
    }

    /** the sh operator: the shading is rasterised over the clip and drawn as an image */
    @Override
    public void shadingFill(final COSName shadingName) throws IOException {
        final PDShading shading = getResources().getShading(shadingName);
        if (shading == null) {
            return;
        }
        syncClip();
        final Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
        final Area area = new Area(getGraphicsState().getCurrentClippingPath());
        if (shading.getBBox() != null) {
            area.intersect(new Area(shading.getBBox().transform(ctm)));
        }
        final Rectangle2D b = area.getBounds2D();
        final int w = (int) Math.ceil(b.getWidth() * SHADING_RESOLUTION);
        final int h = (int) Math.ceil(b.getHeight() * SHADING_RESOLUTION);
        if (w <= 0 || h <= 0) {
            return;
        }
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = image.createGraphics();
        g2.setTransform(new AffineTransform(SHADING_RESOLUTION, 0, 0, -SHADING_RESOLUTION, -b.getX() * SHADING_RESOLUTION, b.getMaxY() * SHADING_RESOLUTION));
        g2.setPaint(shading.toPaint(ctm));
        g2.fill(area);
        g2.dispose();
        final GraphicsState gs = createState(GraphicsState.FILL);
        gs.CTM = new float[][]{{(float) b.getWidth(), 0, 0}, {0, (float) b.getHeight(), 0}, {(float) b.getX(), (float) b.getY(), 1}};
        renderer.drawImage(pageNumber, image, gs, false, "shading" + pageNumber + '_' + (++unnamedImages), -1, -1);
    }

    // ---- images

    @Override
    public void drawImage(final PDImage pdImage) {
        final BufferedImage image;
        try {
            image = pdImage.isStencil() ? pdImage.getStencilImage(toColor(getGraphicsState().getNonStrokingColor())) : pdImage.getImage();
        } catch (final IOException | RuntimeException e) {
            imagesDecoded = false;
            reportError("image not decoded: " + e.getMessage());
            return;
        }
        if (image == null) {
            return;
        }
        syncClip();
        final String name;
        if (pdImage instanceof PDImageXObject) {
            final COSObjectKey key = ((PDImageXObject) pdImage).getCOSObject().getKey();
            name = key != null ? "Im" + key.getNumber() + '_' + key.getGeneration() : "Im@" + System.identityHashCode(((PDImageXObject) pdImage).getCOSObject());
        } else {
            name = "inline" + pageNumber + '_' + (++unnamedImages);
        }
        final Integer previous = imageIds.get(name);
        final int id = renderer.drawImage(pageNumber, image, createState(GraphicsState.FILL), previous != null, name, previous == null ? -1 : previous, -1);
        imageIds.put(name, id);
    }

    // ---- form XObjects and groups

    @Override
    public void showForm(final PDFormXObject form) throws IOException {
        renderer.startXForm();
        try {
            super.showForm(form);
        } finally {
            renderer.endXForm(1f, GraphicsState.BM_NORMAL);
        }
    }

    @Override
    public void showTransparencyGroup(final PDTransparencyGroup group) throws IOException {
        final float alpha = (float) getGraphicsState().getNonStrokeAlphaConstant();
        final int blendMode = blendMode(getGraphicsState());
        renderer.startXForm();
        try {
            super.showTransparencyGroup(group);
        } finally {
            renderer.endXForm(alpha, blendMode);
        }
    }

    // ---- text

    @Override
    protected void showFontGlyph(final Matrix textRenderingMatrix, final PDFont font, final int code, final Vector displacement) throws IOException {
        final PDGraphicsState s = getGraphicsState();
        final PDTextState ts = s.getTextState();
        final float horizontalScaling = ts.getHorizontalScaling() / 100f;
        final float fontSize = ts.getFontSize();
        final float wordSpacing = code == 32 && !(font instanceof PDType0Font) ? ts.getWordSpacing() : 0;
        final float tx = (displacement.getX() * fontSize + ts.getCharacterSpacing() + wordSpacing) * horizontalScaling;
        final Matrix toUserSpace = getTextMatrix().multiply(s.getCurrentTransformationMatrix());
        final float advance = (float) Math.hypot(tx * toUserSpace.getScaleX(), tx * toUserSpace.getShearY());

        final int renderType;
        switch (ts.getRenderingMode()) {
            case FILL:
            case FILL_CLIP:
                renderType = GraphicsState.FILL;
                break;
            case STROKE:
            case STROKE_CLIP:
                renderType = GraphicsState.STROKE;
                break;
            case FILL_STROKE:
            case FILL_STROKE_CLIP:
                renderType = GraphicsState.FILLSTROKE;
                break;
            default:
                renderType = 0;
        }
        syncClip();
        final GraphicsState gs = createState(renderType == 0 ? GraphicsState.FILL : renderType);
        gs.setTextRenderType(renderType);
        final String unicode = font.toUnicode(code);
        renderer.drawGlyph(textRenderingMatrix.getValues(), unicode == null ? "" : unicode, code, getPdfFont(font),
                fontSize * horizontalScaling, advance, gs, getOutline(font, code));
    }

    private PdfFont getPdfFont(final PDFont font) {
        return cache.fonts.computeIfAbsent(font.getCOSObject(), k -> createPdfFont(font));
    }

    static PdfFont createPdfFont(final PDFont font) {
        final COSDictionary dic = font.getCOSObject();
        final COSObjectKey key = dic.getKey();
        final String id = key != null ? key.getNumber() + " " + key.getGeneration() + " R" : "F@" + System.identityHashCode(dic);
        String name = font.getName() == null ? "Unnamed" : font.getName();
        if (name.length() > 7 && name.charAt(6) == '+' && name.substring(0, 6).matches("[A-Z]{6}")) {
            name = name.substring(7);
        }
        final PDFontDescriptor fd = font.getFontDescriptor();
        final String lower = name.toLowerCase();
        final boolean bold = fd != null && (fd.isForceBold() || fd.getFontWeight() >= 700) || lower.contains("bold") || lower.contains("black") || lower.contains("heavy");
        final boolean italic = fd != null && fd.isItalic() || lower.contains("ital") || lower.contains("oblique");
        byte[] data = null;
        String type = null;
        if (fd != null && font.isEmbedded()) {
            try {
                final PDStream ff3 = fd.getFontFile3();
                if (fd.getFontFile2() != null) {
                    data = TrueTypeWebFont.complete(fd.getFontFile2().toByteArray(), getUnicodeToGlyph(font), name, bold, italic);
                    type = "ttf";
                } else if (ff3 != null && "OpenType".equals(ff3.getCOSObject().getNameAsString(COSName.SUBTYPE))) {
                    data = ff3.toByteArray();
                    type = "otf";
                }
            } catch (final IOException | RuntimeException e) {
                data = null;
                type = null;
            }
        }
        final PdfFont pdfFont = new PdfFont(id, name, font.isEmbedded(), bold, italic, data, type);
        pdfFont.setStyleFlags(fd != null && fd.isSerif(), fd != null && fd.isFixedPitch());
        return pdfFont;
    }

    /** Unicode -> glyph id for every character code of a TrueType font that maps to both */
    private static Map<Integer, Integer> getUnicodeToGlyph(final PDFont font) throws IOException {
        final Map<Integer, Integer> map = new HashMap<>();
        final boolean cid = font instanceof PDType0Font;
        for (int code = 0; code <= (cid ? 0xFFFF : 0xFF); code++) {
            final int gid;
            if (cid) {
                gid = ((PDType0Font) font).getDescendantFont() instanceof PDCIDFontType2 ? ((PDCIDFontType2) ((PDType0Font) font).getDescendantFont()).codeToGID(code) : 0;
            } else {
                gid = font instanceof PDTrueTypeFont ? ((PDTrueTypeFont) font).codeToGID(code) : 0;
            }
            final String unicode = gid > 0 ? font.toUnicode(code) : null;
            if (unicode != null && unicode.codePointCount(0, unicode.length()) == 1) {
                map.putIfAbsent(unicode.codePointAt(0), gid);
            }
        }
        return map;
    }

    /** the glyph's outline for a 1-unit font (glyph space through the font matrix), or null */
    private Shape getOutline(final PDFont font, final int code) {
        if (!(font instanceof PDVectorFont)) {
            return null;
        }
        return cache.outlines.computeIfAbsent(font.getCOSObject(), k -> new HashMap<>()).computeIfAbsent(code, c -> {
            try {
                final GeneralPath path = ((PDVectorFont) font).getNormalizedPath(c);
                return path == null ? null : font.getFontMatrix().createAffineTransform().createTransformedShape(path);
            } catch (final IOException e) {
                return null;
            }
        });
    }

    // ---- fonts by name (the XFA layout measures text with them)

    /** fonts known by base font name: read (PdfFont) and not read yet (font dictionary) */
    private final PdfObjectCache objectCache = new PdfObjectCache();

    public PdfObjectCache getObjectCache() {
        return objectCache;
    }

    /** the font the decoder knows by base font name, read when first asked for; null when it has none */
    public PdfFont resolveFont(final String fontName) {
        final Object known = objectCache.resolvedFonts.get(fontName);
        if (known == null && objectCache.unresolvedFonts.get(fontName) instanceof COSDictionary) {
            try {
                final PDFont font = PDFontFactory.createFont((COSDictionary) objectCache.unresolvedFonts.remove(fontName));
                final PdfFont pdfFont = createPdfFont(font);
                pdfFont.setMetrics(font, !font.isEmbedded());
                objectCache.resolvedFonts.put(fontName, pdfFont);
                return pdfFont;
            } catch (final IOException e) {
                reportError("font " + fontName + ": " + e.getMessage());
                return null;
            }
        }
        return (PdfFont) known;
    }

    // ---- a content stream of its own (the text of an XFA field's appearance)

    /** the resources read by readResources, for decodeStreamIntoObjects */
    private PDResources streamResources;

    /** a decoder for a content stream outside the pages; an ErrorTracker as errorTracker gets its errors */
    public PdfStreamDecoder(final PdfObjectReader currentPdfFile, final boolean renderPage, final Object errorTracker) {
        // As in the one-argument constructor, the reader is ignored in this stub, as is
        // renderPage, and a new DocumentCache is made; JPedal's own decoder keeps the reader to
        // look up the objects a stream refers to.
        this(new DocumentCache(), errorTracker instanceof ErrorTracker ? (ErrorTracker) errorTracker : null);
    }

    /** the engine's decoding modes; this stand-in always decodes everything, so they change nothing */
    public void setParameters(final boolean isPageContent, final boolean renderPage, final int renderMode, final int extractionMode,
                              final boolean isPrinting, final boolean useJavaFX) {
    }

    /** the engine's cache of decoded data; this stand-in hands everything straight to the renderer */
    public void setObjectValue(final int key, final ObjectStore objectStore) {
    }

    /** the engine's image scaling; images go to the renderer as decoded, so it changes nothing */
    public void setMultiplyer(final int multiplyer) {
    }

    /** the resources (fonts, XObjects...) that the stream given to decodeStreamIntoObjects names */
    public void readResources(final PdfObject resources, final boolean resetList) {
        streamResources = resources == null ? null : new PDResources(resources.getCOSObject());
    }

    /** decodes the content stream with the read resources into the renderer (no init, no page end); the flag changes nothing here */
    public void decodeStreamIntoObjects(final byte[] stream, final boolean isFlattenedForm) {
        final COSStream contents = new COSStream();
        try (OutputStream out = contents.createOutputStream()) {
            out.write(stream);
        } catch (final IOException e) {
            LogWriter.writeLog("Content stream not read: " + e.getMessage());
            return;
        }
        // a page as large as PDF allows around the origin, so nothing the stream draws is clipped away
        final PDPage page = new PDPage(new PDRectangle(-14400, -14400, 28800, 28800));
        page.getCOSObject().setItem(COSName.CONTENTS, contents);
        page.setResources(streamResources != null ? streamResources : new PDResources());
        final PDRectangle crop = page.getCropBox();
        cropBox = new Rectangle2D.Float(crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(), crop.getHeight());
        try {
            processPage(page);
        } catch (final IOException e) {
            reportError("content stream: " + e.getMessage());
            LogWriter.writeLog("Content stream not decoded: " + e.getMessage());
        }
    }
}
