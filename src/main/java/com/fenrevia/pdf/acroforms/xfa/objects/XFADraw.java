/*
 * Renders one XFA draw element into a DynamicVectorRenderer as borders, fills, lines, arcs, images
 * and text. The constructor does all of the work. It finds the box and applies the anchor shift,
 * then draws any parent border. Next it dispatches on the children of the ui node, or of the value
 * node, to the image, shape or text routines. Those routines share coordsXYWH, fullBound,
 * capFontInfo, captionData and the font factory, and the factory must exist before any text is
 * measured or drawn. Rich text is parsed by the Swing HTML parser into styled runs, which are
 * broken into lines by measured width and then drawn run by run.
 */
package com.fenrevia.pdf.acroforms.xfa.objects;

import com.fenrevia.pdf.acroforms.xfa.XBox;
import com.fenrevia.pdf.acroforms.xfa.XFAFormStream;
import com.fenrevia.pdf.acroforms.xfa.XFAPageContent;
import com.fenrevia.pdf.acroforms.xfa.XFAStyle;
import com.fenrevia.pdf.acroforms.xfa.XFAUtils;
import com.fenrevia.pdf.acroforms.xfa.XFontInfo;
import com.fenrevia.pdf.acroforms.xfa.XRect;
import com.fenrevia.pdf.color.shading.ShadingFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfPaint;
import org.jpedal.examples.handlers.DefaultImageHelper;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.StandardFonts;
import org.jpedal.io.ColorSpaceConvertor;
import org.jpedal.io.NameLookup;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.SwingShape;
import org.jpedal.objects.TextState;
import org.jpedal.objects.raw.FontObject;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.parser.DecoderOptions;
import org.jpedal.parser.PdfFontFactory;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.text.Tj;
import org.jpedal.render.DynamicVectorRenderer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XFADraw {
    /**
     * Built from the draw node; supplies the visibility test and the margins that shrink the
     * content area for lines and text.
     */
    private XBox box;
    /**
     * Receives the graphics state and the generated text operators in drawEmbeddedText, so it is
     * what actually emits the glyphs.
     */
    private Tj textDecoder;
    /**
     * x, y, width and height from getDynamicCoordsBottom, after the anchor shift; image placement,
     * shape outlines and text layout all read it.
     */
    private double[] coordsXYWH = new double[4];
    /**
     * Replaced in the constructor by a fresh array holding the anchored box, so it no longer
     * shares storage with coordsXYWH; borders and the arc image are sized from it.
     */
    private double[] fullBound = new double[4];
    private String name;
    private String id;
    private Node node;
    public String radioValue;
    /**
     * Replaced by the font child's settings in updateDrawTextEdit. createFakeDAforXFA reads its
     * typeface and size for every string, even when an HTML run carries a different font.
     */
    private XFontInfo capFontInfo = new XFontInfo();
    private int captionPlace = 3317767;
    private int captionHAlign = 3317767;
    private int captionVAlign = 115029;
    /**
     * The constructor replaces this with the caller's map, so resolved fonts are shared across the
     * draws that receive the same map.
     */
    private Map fontCache = new HashMap();
    private PdfStreamDecoder decoder;
    /**
     * drawLine divides every stroke width by this value; a thickness of 2 points becomes about
     * 1.31.
     */
    private static double DPIADJUST = 1.53;
    private boolean allowDrawTextBorder = true;
    private DynamicVectorRenderer dvr;
    double reserveValue;
    /**
     * Holds either serialized HTML or plain text from the value child; isCaptionHTML records
     * which, and selects parseHTML or alignText.
     */
    String captionData;
    org.w3c.dom.Node pageAreaNode;
    /**
     * Stays null until the constructor creates it for the shape or text branches; width
     * measurement and font resolution are passed this reference.
     */
    PdfFontFactory pdfFontFactory;
    private boolean isCaptionHTML;
    private PdfObjectReader currentPdfFile;
    /**
     * Para margins in points. Only alignText subtracts them; parseHTML uses the box margins alone.
     */
    private double paraMarginLeft;
    private double paraMarginRight;


    /**
     * Draws the element as soon as it is built, so creating an XFADraw is the render call. An
     * invisible widget returns before any coordinates are computed and nothing is drawn. Otherwise
     * the anchor shift is applied and the shifted box is copied to fullBound. A parent border is
     * drawn next, then each ui child is handled in document order. When there is no ui content,
     * the value child or the plain border is drawn instead.
     */
    public XFADraw(Tj textDecoder, Node node, org.w3c.dom.Node pageAreaNode, DynamicVectorRenderer dvr, PdfObjectReader currentPdfFile, XFAPageContent xfaPageContent, PdfStreamDecoder decoder, Map fontCache) {
        this.node = node;
        this.dvr = dvr;
        this.textDecoder = textDecoder;
        this.currentPdfFile = currentPdfFile;
        this.decoder = decoder;
        this.fontCache = fontCache;
        box = new XBox(node);

        if (!box.isVisibleWidget(node)) {
            return;
        }

        // The returned array replaces the initial zeroed one; later code writes to this one in
        // place.
        coordsXYWH = XFAFormStream.getDynamicCoordsBottom(node, pageAreaNode);
        String anchorType = ((Element) node).getAttribute("anchorType");
        // An empty anchorType leaves the box where getDynamicCoordsBottom put it. Each case moves
        // x back by all or half of the width and y up by all or half of the height, depending on
        // the hashed value. For example, with x=200, y=300, w=100 and h=40, case 1781909088 gives
        // x=150 and y=340. A value that matches no case leaves the box unchanged.
        if(!anchorType.isEmpty()) {
            switch (anchorType.hashCode()) {
                case 1781909088:
                    coordsXYWH[0] -= coordsXYWH[2] / 2;
                    coordsXYWH[1] += coordsXYWH[3];
                    break;
                case -1682792238:
                    coordsXYWH[1] += coordsXYWH[3];
                    break;
                case -621290831:
                    coordsXYWH[0] -= coordsXYWH[2];
                    coordsXYWH[1] += coordsXYWH[3];
                    break;
                case -641184182:
                    coordsXYWH[0] -= coordsXYWH[2] / 2;
                    coordsXYWH[1] += coordsXYWH[3] / 2;
                    break;
                case -818275524:
                    coordsXYWH[1] += coordsXYWH[3] / 2;
                    break;
                case 408923527:
                    coordsXYWH[0] -= coordsXYWH[2];
                    coordsXYWH[1] += coordsXYWH[3] / 2;
                    break;
                case -696883702:
                    coordsXYWH[0] -= coordsXYWH[2] / 2;
                    break;
                case -978346553:
                    coordsXYWH[0] -= coordsXYWH[2];
                    break;
            }
        }

        // The copy is taken after the anchor shift, so borders and arcs follow the same shifted
        // box as the content.
        fullBound = new double[]{coordsXYWH[0], coordsXYWH[1], coordsXYWH[2], coordsXYWH[3]};

        if (node.getParentNode() != null) {
            org.w3c.dom.Node pNode = node.getParentNode();
            // Only when the parent has a child with the same hashed name that drawParentBorder and
            // drawBorder treat as the border is the parent's fill drawn, and it is drawn before
            // this element's own content.
            org.w3c.dom.Node draw = XFAFormStream.lookForChild(pNode, -1383304148);
            if (draw != null) {
                drawParentBorder(dvr, node.getParentNode(), fullBound);
            }
        }

        org.w3c.dom.Node uiNode = XFAFormStream.lookForChild(node, 3732);
        // Every recognised child of the ui node draws in turn, so the results can overlap. The
        // font factory is created before text work because width measurement and font resolution
        // need it.
        if (uiNode != null && uiNode.hasChildNodes()) {
            for (int j = 0; j < uiNode.getChildNodes().getLength(); j++) {
                String nodeName = uiNode.getChildNodes().item(j).getNodeName();
                switch (nodeName.hashCode()) {
                    // The image branch needs no font factory, so it is the one case that does not
                    // create it.
                    case -878615035:
                        updateDrawImageEdit();
                        break;
                    case -1502128971:
                        pdfFontFactory = new PdfFontFactory(currentPdfFile);
                        updateDrawShape();
                        break;
                    case -1004091177:
                        pdfFontFactory = new PdfFontFactory(currentPdfFile);
                        updateDrawTextEdit();
                        break;
                }
            }
        } else {
            // Without ui content, a value child is drawn when present, and otherwise only the
            // border.
            org.w3c.dom.Node valueNode = XFAFormStream.lookForChild(node, 111972721);
            if (valueNode != null) {
                pdfFontFactory = new PdfFontFactory(currentPdfFile);
                updateDrawShape();
            } else {
                drawBorder(dvr, node, coordsXYWH);
            }
        }
    }

    /**
     * Scans every child of the draw node for font, para and value settings, keeping the last of
     * each kind that it finds. It then draws the border over fullBound and, when some caption text
     * was found, lays the text out in coordsXYWH. The alignment defaults 3317767 and 115029 are
     * the values that alignText and parseHTML treat as their first horizontal and their top-based
     * vertical case.
     */
    private void updateDrawTextEdit() {
        int hAlign = 3317767, vAlign = 115029;
        for (int j = 0; j < node.getChildNodes().getLength(); j++) {
            org.w3c.dom.Node n = node.getChildNodes().item(j);
            //get font & para
            String nodeName = n.getNodeName();
            switch (nodeName.hashCode()) {
                case 3148879:
                    // Replaces the whole font info, so a later font child wins over an earlier
                    // one.
                    capFontInfo = XFontInfo.getFontInfoFromNode(n);
                    break;
                case 3433440:
                    // Alignments are kept as the hash of the attribute value and compared against
                    // the constant cases in alignText and parseHTML; margins are converted to
                    // points.
                    for (int k = 0; k < n.getAttributes().getLength(); k++) {
                        String paraNodeName = n.getAttributes().item(k).getNodeName();
                        String paraNodeValue = n.getAttributes().item(k).getNodeValue();
                        switch (paraNodeName.hashCode()) {
                            case -853376977:
                                vAlign = paraNodeValue.hashCode();
                                break;
                            case -1254185091:
                                hAlign = paraNodeValue.hashCode();
                                break;
                            case 1970934485:
                                paraMarginLeft = XFAUtils.convertToPoints(paraNodeValue);
                                break;
                            case 975087886:
                                paraMarginRight = XFAUtils.convertToPoints(paraNodeValue);
                                break;
                        }
                    }
                    break;
                case 111972721:
                    // Rich content is tried first. When it exists, the continue skips the
                    // plain-text lookup below, so a value holding both kinds uses only the rich
                    // one.
                    org.w3c.dom.Node v = XFAFormStream.lookForChild(n, -1290477827);
                    //try to grab html data
                    if (v != null) {
                        TransformerFactory tf = TransformerFactory.newInstance();
                        try {
                            // A transformer with no stylesheet copies the html child unchanged
                            // into the writer, minus the XML declaration. If anything in the
                            // transform throws, the element's trimmed text is used as plain text
                            // instead.
                            Transformer transformer = tf.newTransformer();
                            StringWriter writer = new StringWriter();
                            transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
                            org.w3c.dom.Node htmlNode = XFAFormStream.lookForChild(v, 3029410);
                            transformer.transform(new DOMSource(htmlNode), new StreamResult(writer));
                            captionData = writer.toString();
                            isCaptionHTML = true;
                        } catch (Exception e) {
                            isCaptionHTML = false;
                            captionData = v.getTextContent().trim();
                        }
                        continue;
                    }
                    //if there is no html try to grab plain text
                    v = XFAFormStream.lookForChild(n, 3556653);
                    if (v != null) {
                        captionData = v.getTextContent();
                    }
                    break;
            }
        }
        // The border is drawn before any text so the text lands on top, and it is drawn even when
        // there is no caption.
        drawBorder(dvr, node, fullBound);
        if(captionData != null) {
            // Only for alignment hash 108511772 is plain text trimmed, so leading and trailing
            // spaces cannot push the right-hand placement inward.
            if (hAlign == 108511772 && !isCaptionHTML) {
                captionData = captionData.trim();
            }
            if (!isCaptionHTML) {
                // Only the two escaped angle brackets are restored, and only in plain text; HTML
                // keeps its entities for the HTML parser.
                captionData = captionData.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
            }
            GraphicsState gs = new GraphicsState(0, 0);
            gs.setFillType(GraphicsState.STROKE);
            float[][] Trm = new float[3][3];
            Trm[2][0] = (float) coordsXYWH[0];
            Trm[2][1] = (float) coordsXYWH[1];
            // HTML goes through run-based layout with per-run fonts. Plain text is laid out by
            // alignText using the font child's settings.
            if (isCaptionHTML) {
                parseHTML(coordsXYWH, box, capFontInfo, captionData, hAlign, vAlign);
            } else {
                Trm[0][0] = capFontInfo.getSize();
                Trm[1][1] = capFontInfo.getSize();
                alignText(coordsXYWH, capFontInfo, hAlign, vAlign, captionData, box);
            }
        }
    }

    /**
     * Fills the bounds using the fill settings under a border-named child of n; it never strokes
     * the edges. If that child has the hashed attribute set to either of the two listed values,
     * the method returns at once and nothing more is drawn, including any later children. Each
     * fill child is drawn separately, as a gradient, a pattern or a solid rectangle.
     */
    public static void drawParentBorder(DynamicVectorRenderer dvr, org.w3c.dom.Node n, double[] bounds) {
        //border present lets pick up color?
        for (int i = 0; i < n.getChildNodes().getLength(); i++) {
            String child = n.getChildNodes().item(i).getNodeName();
            switch (child.hashCode()) {
                case -1383304148:
                    for(int t = 0; t< n.getChildNodes().item(i).getAttributes().getLength(); t++){
                        String attr = n.getChildNodes().item(i).getAttributes().item(t).getNodeName();
                        String attrV = n.getChildNodes().item(i).getAttributes().item(t).getNodeValue();
                        switch (attr.hashCode()){
                            case -1276666629:
                                switch (attrV.hashCode()){
                                    case -1217487446:
                                    case -1901805651:
                                        //we can just return as there is nothing to draw
                                        return;
                                }
                                break;
                        }
                    }
                    for (int j = 0; j < n.getChildNodes().item(i).getChildNodes().getLength(); j++) {
                        org.w3c.dom.Node fill = n.getChildNodes().item(i).getChildNodes().item(j);
                        switch (fill.getNodeName().hashCode()) {
                            case 3143043:
                                org.w3c.dom.Node fillColor = XFAFormStream.lookForChild(fill, 94842723);
                                // Defaults are a white first colour and a black second colour,
                                // used when no colour child supplies a value.
                                PdfColor backgroundColor = new PdfColor(255, 255, 255);
                                PdfColor borderColor = new PdfColor(0, 0, 0);
                                int borderStyle = -1, borderSubStyle = -1;

                                if (fillColor != null && fillColor.hasAttributes()) {
                                    backgroundColor = getFromColorNode(fillColor);
                                }
                                // Each child of the fill can set the style, and the last
                                // recognised one wins. Each style sets a default substyle that a
                                // type attribute on the same or a later child can replace. The
                                // colour of any child's colour node becomes the second colour.
                                for (int k = 0; k < fill.getChildNodes().getLength(); k++) {
                                    switch (fill.getChildNodes().item(k).getNodeName().hashCode()) {
                                        case -1102672091:
                                            borderStyle = -1102672091;
                                            borderSubStyle = -1166960543;
                                            break;
                                        case -938579425:
                                            borderStyle = -938579425;
                                            borderSubStyle = -869319976;
                                            break;
                                        case -791090288:
                                            borderStyle = -791090288;
                                            borderSubStyle = 1387629604;
                                            break;
                                    }
                                    if (fill.getChildNodes().item(k).hasAttributes() && fill.getChildNodes().item(k).getAttributes().getNamedItem("type") != null) {
                                        borderSubStyle = fill.getChildNodes().item(k).getAttributes().getNamedItem("type").getNodeValue().hashCode();
                                    }
                                    org.w3c.dom.Node gradient = XFAFormStream.lookForChild(fill.getChildNodes().item(k), 94842723);
                                    if(gradient != null && gradient.hasAttributes()){
                                        borderColor = getFromColorNode(gradient);
                                    }
                                }
                                // A style of -1 means no style child was seen, so the first colour
                                // is painted as a plain filled rectangle with square corners.
                                if (borderStyle != -1) {
                                    switch (borderStyle) {
                                        case -1102672091:
                                            drawShadedRect(dvr, bounds, j, backgroundColor, borderColor, borderSubStyle);
                                            break;
                                        case -791090288:
                                            drawPatternedRect(dvr, bounds, j, backgroundColor, borderColor, borderSubStyle);
                                            break;
                                        case -938579425:
                                            drawShadedRect(dvr, bounds, j, backgroundColor, borderColor, borderSubStyle);
                                            break;
                                    }
                                } else {
                                    drawRoundRect(dvr, bounds, 2, backgroundColor, 1, 0);
                                }
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Draws the edges and fills under a border-named child of n. Returns immediately when that
     * child's hashed attribute holds either of the two listed values. Edge children are counted in
     * order: the first draws the side at y+h, the second the side at x+w, the third the side at y,
     * and the fourth the side at x. Any fifth or later edge draws no side. Fill children are
     * handled as in drawParentBorder.
     */
    public static void drawBorder(DynamicVectorRenderer dvr, org.w3c.dom.Node n, double[] bounds) {
        org.w3c.dom.Node border;
        //border present lets pick up color?
        for (int i = 0; i < n.getChildNodes().getLength(); i++) {
            String child = n.getChildNodes().item(i).getNodeName();
            switch (child.hashCode()) {
                case -1383304148:
                    for(int t = 0; t< n.getChildNodes().item(i).getAttributes().getLength(); t++){
                        String attr = n.getChildNodes().item(i).getAttributes().item(t).getNodeName();
                        String attrV = n.getChildNodes().item(i).getAttributes().item(t).getNodeValue();
                        switch (attr.hashCode()){
                            case -1276666629:
                                switch (attrV.hashCode()){
                                    case -1217487446:
                                    case -1901805651:
                                        //we can just return as there is nothing to draw
                                        return;
                                }
                                break;
                        }
                    }
                    int lineCount = 0;
                    PdfColor backgroundColor = new PdfColor(0,0,0);
                    PdfColor borderColor = null;
                    double LW = 1;
                    GraphicsState gs = new GraphicsState(0,0);
                    double[] leftovers = new double[]{bounds[0], bounds[1], bounds[2], bounds[3]};
                    boolean hiddenBorder = false;
                    for (int j = 0; j < n.getChildNodes().item(i).getChildNodes().getLength(); j++) {
                        org.w3c.dom.Node fill;
                        String sub = n.getChildNodes().item(i).getChildNodes().item(j).getNodeName();
                        switch (sub.hashCode()) {
                            case 3108285:
                                border = n.getChildNodes().item(i).getChildNodes().item(j);
                                lineCount++;
                                // Visibility is re-read for each edge, so the final four-sided
                                // case below depends only on the last edge seen.
                                org.w3c.dom.Node presenceValue = border.getAttributes().getNamedItem("presence");
                                hiddenBorder = presenceValue != null && presenceValue.getNodeValue().hashCode() == -1217487446;
                                for (int k = 0; k < border.getAttributes().getLength(); k++) {
                                    org.w3c.dom.Node attr = border.getAttributes().item(k);
                                    String value = attr.getNodeValue();
                                    switch (attr.getNodeName().hashCode()) {
                                        // The width in points carries over to later edges that
                                        // have no thickness attribute of their own.
                                        case -1007552652:
                                            LW = XFAUtils.convertToPoints(value);
                                            break;
                                    }
                                }

                                // The value must hold at least three comma-separated integers with
                                // no spaces, for example "255,0,0"; otherwise parseInt or the
                                // array index throws. With no colour child, the edge is black. If
                                // a colour child exists but has no value attribute, the edge keeps
                                // the previous edge's colour, or null for the first edge, and
                                // drawLine then leaves the stroke colour unset.
                                org.w3c.dom.Node colorChild = XFAFormStream.lookForChild(border, 94842723);
                                if (colorChild != null && colorChild.hasAttributes()) {
                                    for (int k = 0; k < colorChild.getAttributes().getLength(); k++) {
                                        switch (colorChild.getAttributes().item(k).getNodeName().hashCode()) {
                                            case 111972721:
                                                String[] rgb = colorChild.getAttributes().item(k).getNodeValue().split(",");
                                                int[] col = new int[3];
                                                for (int t = 0; t < 3; t++) {
                                                    col[t] = Integer.parseInt(rgb[t]);
                                                }
                                                borderColor = new PdfColor(col[0], col[1], col[2]);
                                                break;
                                        }
                                    }
                                } else {
                                    borderColor = new PdfColor(0,0,0);
                                }
                                if (!hiddenBorder) {
                                    //draw border lines
                                    switch (lineCount) {
                                        case 1:
                                            //x
                                            drawLine(dvr, leftovers[0] + leftovers[2], leftovers[1] + leftovers[3], leftovers[0], leftovers[1] + leftovers[3], LW, borderColor);
                                            break;
                                        case 2:
                                            //y
                                            drawLine(dvr, leftovers[0] + leftovers[2], leftovers[1], leftovers[0] + leftovers[2], leftovers[1] + leftovers[3], LW, borderColor);
                                            break;
                                        case 3:
                                            //-x
                                            drawLine(dvr, leftovers[0], leftovers[1], leftovers[0] + leftovers[2], leftovers[1], LW, borderColor);
                                            break;
                                        case 4:
                                            //-y
                                            drawLine(dvr, leftovers[0], leftovers[1] + leftovers[3], leftovers[0], leftovers[1], LW, borderColor);
                                            break;
                                    }
                                }
                                break;

                            case 3143043:
                                fill = n.getChildNodes().item(i).getChildNodes().item(j);
                                org.w3c.dom.Node fillColor = XFAFormStream.lookForChild(fill, 94842723);
                                PdfColor backgroundColor1 = new PdfColor(255, 255, 255);
                                PdfColor borderColor1 = new PdfColor(0, 0, 0);
                                int borderStyle = -1, borderSubStyle = -1;

                                if (fillColor != null && fillColor.hasAttributes()) {
                                    backgroundColor1 = getFromColorNode(fillColor);
                                }
                                for (int k = 0; k < fill.getChildNodes().getLength(); k++) {
                                    switch (fill.getChildNodes().item(k).getNodeName().hashCode()) {
                                        case -1102672091:
                                            borderStyle = -1102672091;
                                            borderSubStyle = -1166960543;
                                            break;
                                        case -938579425:
                                            borderStyle = -938579425;
                                            borderSubStyle = -869319976;
                                            break;
                                        case -791090288:
                                            borderStyle = -791090288;
                                            borderSubStyle = 1387629604;
                                            break;
                                    }
                                    if (fill.getChildNodes().item(k).hasAttributes() && fill.getChildNodes().item(k).getAttributes().getNamedItem("type") != null) {
                                        borderSubStyle = fill.getChildNodes().item(k).getAttributes().getNamedItem("type").getNodeValue().hashCode();
                                    }
                                    org.w3c.dom.Node gradient = XFAFormStream.lookForChild(fill.getChildNodes().item(k), 94842723);
                                    if (gradient != null && gradient.hasAttributes()) {
                                        borderColor1 = getFromColorNode(gradient);
                                    }
                                }
                                if (borderStyle != -1) {
                                    switch (borderStyle) {
                                        case -1102672091:
                                            drawShadedRect(dvr, bounds, j, backgroundColor1, borderColor1, borderSubStyle);
                                            break;
                                        case -791090288:
                                            drawPatternedRect(dvr, bounds, j, backgroundColor1, borderColor1, borderSubStyle);
                                            break;
                                        case -938579425:
                                            drawShadedRect(dvr, bounds, j, backgroundColor1, borderColor1, borderSubStyle);
                                            break;
                                    }
                                } else {
                                    drawRoundRect(dvr, bounds, 2, backgroundColor1, 1, 0);
                                }
                        }
                    }
                    // With exactly one visible edge, that edge's colour and width are used to
                    // stroke all four sides, so the side at y+h ends up drawn twice.
                    if (lineCount == 1 && !hiddenBorder) {
                        drawRoundRect(dvr, leftovers, 1, borderColor, LW, 0);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the colour from the first value attribute, parsed as "r,g,b" and throwing on
     * malformed input. A node without such an attribute yields white.
     */
    private static PdfColor getFromColorNode(org.w3c.dom.Node n) {
        for (int i = 0; i < n.getAttributes().getLength(); i++) {
            switch (n.getAttributes().item(i).getNodeName().hashCode()) {
                case 111972721:
                    String[] rgb = n.getAttributes().item(i).getNodeValue().split(",");
                    int[] val = new int[3];
                    for (int j = 0; j < 3; j++) {
                        val[j] = Integer.parseInt(rgb[j]);
                    }
                    return new PdfColor(val[0], val[1], val[2]);
            }
        }
        return new PdfColor(255, 255, 255);
    }

    /**
     * Takes image bytes either from the document's names lookup, keyed by the href attribute, or
     * from base64 text inside the image element. is64 stays true unless an href exists, which
     * decides which decoder runs. The image is placed in coordsXYWH according to the aspect
     * attribute. Any exception, including a null image from a failed decode or an unknown href, is
     * caught, and nothing is drawn.
     */
    private void updateDrawImageEdit() {
        boolean is64 = true;
        byte[] in = null;
        BufferedImage img = null;
        org.w3c.dom.Node data = XFAFormStream.lookForChild(node, 111972721);
        org.w3c.dom.Node href, a = null;
        org.w3c.dom.Node imageData = null;
        String b64Val = null;
        if (data != null) {
            imageData = XFAFormStream.lookForChild(data, 100313435);
            if (imageData != null) {
                href = imageData.getAttributes().getNamedItem("href");
                a = imageData.getAttributes().getNamedItem("aspect");
                if (href != null) {
                    is64 = false;
                    String id = href.getNodeValue();
                    NameLookup nl = currentPdfFile.getNamesLookup();
                    // An href that is not in the lookup leaves both sources null, so the drawing
                    // block is skipped.
                    if (nl.containsKey(id)) {
                        in = (byte[]) nl.get(id);
                        try {
                            img = ImageIO.read(new ByteArrayInputStream(in));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    b64Val = imageData.getTextContent();
                }

            }
        }
        try {
            if (b64Val != null || in != null) {
                try {
                    if(is64) {
                        img = DefaultImageHelper.read(DatatypeConverter.parseBase64Binary(b64Val));
                    }
                    GraphicsState gs = new GraphicsState();
                    gs.CTM[0][0] = (int) coordsXYWH[2];
                    gs.CTM[1][1] = (int) coordsXYWH[3];
                    int x = (int) coordsXYWH[0], y = (int) coordsXYWH[1];
                    //defaults
                    if (a == null) {
                        Rectangle outBounds = XFAUtils.propotionate(img.getWidth(), img.getHeight(),
                                coordsXYWH[2], coordsXYWH[3]);
                        y = (int) (coordsXYWH[1] + coordsXYWH[3] - outBounds.getHeight());
                        gs.CTM[0][0] = (float) outBounds.getWidth();
                        gs.CTM[1][1] = (float) outBounds.getHeight();
                    } else {
                        switch (a.getNodeValue().hashCode()) {
                            // 3387192 stretches to the full box. 101393 repeats the default fit.
                            // -1221029593 matches the box height and scales the width by the same
                            // ratio, so a 50x20 image in a box 100 high becomes 250 wide.
                            // 113126854 matches the width and top-aligns the scaled height.
                            case 3387192:
                                gs.CTM[0][0] = (float) coordsXYWH[2];
                                gs.CTM[1][1] = (float) coordsXYWH[3];
                                break;
                            case 101393:
                                Rectangle outBounds = XFAUtils.propotionate(img.getWidth(), img.getHeight(),
                                        coordsXYWH[2], coordsXYWH[3]);
                                y = (int) (coordsXYWH[1] + coordsXYWH[3] - outBounds.getHeight());
                                gs.CTM[0][0] = (float) outBounds.getWidth();
                                gs.CTM[1][1] = (float) outBounds.getHeight();
                                break;
                            case -1221029593:
                                double ma = coordsXYWH[3] / img.getHeight();
                                gs.CTM[0][0] = (float) (img.getWidth() * ma);
                                gs.CTM[1][1] = (float) coordsXYWH[3];
                                break;
                            case 113126854:
                                double max = coordsXYWH[2] / img.getWidth();
                                gs.CTM[0][0] = (float) coordsXYWH[2];
                                gs.CTM[1][1] = (float) (img.getHeight() * max);
                                y = (int) (coordsXYWH[1] + coordsXYWH[3] - gs.CTM[1][1]);
                                break;
                        }
                    }
                    gs.x = x;
                    gs.y = y;
                    gs.CTM[2][0] = x;
                    gs.CTM[2][1] = y;
                    // Type 0 is BufferedImage.TYPE_CUSTOM; such images are converted to ARGB
                    // before being handed to the renderer.
                    if (img.getType() == 0) {
                        img = ColorSpaceConvertor.convertToARGB(img);
                    }
                    dvr.drawImage(1, img, gs, false, name, 0, -1);
                } catch (NegativeArraySizeException e) {
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Draws every arc, rectangle, line, image and text child of the value node in document order.
     * The value child must exist, because getChildNodes is called on the lookup result directly.
     */
    private void updateDrawShape() {
        NodeList nodeList = XFAFormStream.lookForChild(node, 111972721).getChildNodes();

        for (int k = 0; k < nodeList.getLength(); k++) {
            switch (nodeList.item(k).getNodeName().hashCode()) {
                case 96850: {//draw an arc
                    // The arc is painted into an off-screen ARGB image the size of fullBound,
                    // truncated to int, and that image is then placed on the page. A width or
                    // height below 1 makes the BufferedImage constructor throw.
                    BufferedImage image = new BufferedImage((int)fullBound[2], (int)fullBound[3], BufferedImage.TYPE_INT_ARGB);
                    //get its color if there is one
                    Graphics2D graphics = image.createGraphics();
                    double startAngle = 0d;
                    double extent = 360d;
                    boolean fill = false;
                    Color c = null;
                    org.w3c.dom.Node n = nodeList.item(k);
                    // The presence of the -1498085729 attribute turns on the circular mode
                    // whatever its value. The extent and start-angle attributes are parsed as
                    // degrees for Arc2D, with defaults 0 and 360, which give a full ellipse.
                    for(int t =0; t<n.getAttributes().getLength();t++){
                        String attr = n.getAttributes().item(t).getNodeName();
                        String value = n.getAttributes().item(t).getNodeValue();
                        switch (attr.hashCode()){
                            case -1498085729:
                                fill = true;
                                break;
                            case 1180683591:
                                extent = Double.parseDouble(value);
                                break;
                            case -1601031791:
                                startAngle = Double.parseDouble(value);
                                break;
                        }
                    }
                    for(int t =0; t<n.getChildNodes().getLength();t++){
                        org.w3c.dom.Node child = n.getChildNodes().item(t);
                        switch (child.getNodeName().hashCode()){
                            case 3143043:
                                org.w3c.dom.Node col = XFAFormStream.lookForChild(child, 94842723);
                                if(col != null && col.hasAttributes()){
                                    String[] cols = col.getAttributes().getNamedItem("value").getNodeValue().split(",");
                                    c = new Color(Integer.parseInt(cols[0]), Integer.parseInt(cols[1]), Integer.parseInt(cols[2]));
                                }
                                break;
                        }
                    }
                    // In the circular mode, the arc's diameter is the smaller side, so a 100x40
                    // box gives a 40x40 circle at the image's top-left corner. In the other mode,
                    // the arc spans the whole image. In both modes, the black outline is drawn
                    // first and any fill colour is painted over it; filling an open arc closes it
                    // along its chord.
                    if(fill){
                        graphics.setColor(Color.BLACK);
                        double sw = Math.min(fullBound[2], fullBound[3]);
                        Arc2D.Double arc = new Arc2D.Double(0, 0, sw, sw, startAngle, extent, Arc2D.OPEN);
                        graphics.draw(arc);
                        if (c != null) {
                            graphics.setColor(c);
                            graphics.fill(arc);
                        }
                    }else{
                        graphics.setColor(Color.BLACK);
                        Arc2D.Double arc = new Arc2D.Double(0, 0, fullBound[2], fullBound[3], startAngle, extent, Arc2D.OPEN);
                        graphics.draw(arc);
                        if(c != null){
                            graphics.setColor(c);
                            graphics.fill(arc);
                        }
                    }
                    // The translation stays zero and the position goes in gs.x and gs.y, while the
                    // CTM scale carries the box size.
                    GraphicsState gs = new GraphicsState();
                    gs.x = (float) fullBound[0];
                    gs.y = (float) fullBound[1];
                    gs.CTM[2][0] = 0;
                    gs.CTM[2][1] = 0;
                    gs.CTM[0][0] = (float) fullBound[2];
                    gs.CTM[1][1] = (float) fullBound[3];
                    dvr.drawImage(1, image, gs, false, name, 0, -1);
                    break;
                }
                case 1121299823: {
                    // An edge child sets the stroke colour, stored in backGround despite its name,
                    // and a fill child sets the fill colour. The outline is drawn before the fill,
                    // so the fill covers the inner half of the stroke. corners never changes from
                    // 0, so square paths are used. With neither child, a black outline is drawn.
                    org.w3c.dom.Node shape = nodeList.item(k);
                    PdfColor backGround = new PdfColor(0, 0, 0);
                    PdfColor fill = null;
                    boolean hasBorder = false;
                    double corners = 0;
                    for (int i = 0; i < shape.getChildNodes().getLength(); i++) {
                        org.w3c.dom.Node border;
                        String shapeType = shape.getChildNodes().item(i).getNodeName();
                        switch (shapeType.hashCode()) {
                            case 3108285:
                                hasBorder = true;
                                border = XFAFormStream.lookForChild(shape.getChildNodes().item(i), 94842723);
                                if (border != null && border.hasAttributes()) {
                                    String[] cols = border.getAttributes().getNamedItem("value").getNodeValue().split(",");
                                    backGround = new PdfColor(Integer.parseInt(cols[0]), Integer.parseInt(cols[1]), Integer.parseInt(cols[2]));
                                }
                                break;
                            case 3143043:
                                org.w3c.dom.Node colorNode = XFAFormStream.lookForChild(shape.getChildNodes().item(i), 94842723);
                                if (colorNode != null && colorNode.hasAttributes() && colorNode.getAttributes().getNamedItem("value") != null) {
                                    String[] cols = colorNode.getAttributes().getNamedItem("value").getNodeValue().split(",");
                                    fill = new PdfColor(Integer.parseInt(cols[0]), Integer.parseInt(cols[1]), Integer.parseInt(cols[2]));
                                }
                                break;
                        }
                    }
                    if(hasBorder){
                        drawRoundRect(dvr, coordsXYWH, 1, backGround, 1, corners);
                    }
                    if(fill != null){
                        drawRoundRect(dvr, coordsXYWH, 2, fill, 1, corners);
                    }
                    if( !hasBorder && fill == null){
                        drawRoundRect(dvr, coordsXYWH, 1, new PdfColor(0, 0, 0), 1, 0);
                    }

                    break;
                }
                case 3321844: {//draw a line
                    double[] bounds = new double[4];
                    System.arraycopy(coordsXYWH, 0, bounds, 0, 4);
                    double LW = 1;
                    PdfColor color = new PdfColor(0, 0, 0);
                    // getElementsByTagName searches all descendants of the draw node, so the first
                    // edge and first color anywhere beneath it set the thickness and colour, not
                    // just those under this line element.
                    org.w3c.dom.Node a = ((Element) node).getElementsByTagName("edge").item(0);
                    if (a != null && a.hasAttributes()) {
                        org.w3c.dom.Node thickNess = a.getAttributes().getNamedItem("thickness");
                        if (thickNess != null) {
                            LW = XFAUtils.convertToPoints(thickNess.getNodeValue());
                        }
                    }
                    org.w3c.dom.Node c = ((Element) node).getElementsByTagName("color").item(0);
                    if (c != null) {
                        String col = ((Element) c).getAttribute("value");
                        if (!col.isEmpty()) {
                            String[] rgb = col.split(",");
                            int r = Integer.parseInt(rgb[0]);
                            int g = Integer.parseInt(rgb[1]);
                            int b = Integer.parseInt(rgb[2]);
                            color = new PdfColor(r, g, b);
                        }
                    }
                    // The bottom margin raises the start and both margins shrink the height. With
                    // y=100, h=50, bottom margin 2 and top margin 3, the line runs from (x,102) to
                    // (x+w,147), corner to corner on a diagonal.
                    bounds[1] += box.getMarginBottom();
                    bounds[3] = bounds[3] - box.getMarginBottom() - box.getMarginTop();
                    drawLine(dvr, bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], LW, color);
                    break;
                }
                case 100313435: {//draw an image
                    // Base64 content shorter than two characters is skipped. Otherwise placement
                    // follows the same aspect rules as updateDrawImageEdit, and any decoding or
                    // drawing exception is swallowed.
                    org.w3c.dom.Node a = nodeList.item(k).getAttributes().getNamedItem("aspect");
                    String b64Val = nodeList.item(k).getTextContent();
                    try {
                        if (b64Val != null && b64Val.length() > 1) {
                            BufferedImage img = DefaultImageHelper.read(DatatypeConverter.parseBase64Binary(b64Val));
                            GraphicsState gs = new GraphicsState();
                            gs.CTM[0][0] = (int) coordsXYWH[2];
                            gs.CTM[1][1] = (int) coordsXYWH[3];
                            gs.x = (int) coordsXYWH[0];
                            int x = (int) coordsXYWH[0], y = (int) coordsXYWH[1];
                            //defaults
                            if (a == null) {
                                Rectangle outBounds = XFAUtils.propotionate(img.getWidth(), img.getHeight(),
                                        coordsXYWH[2], coordsXYWH[3]);
                                y = (int) (coordsXYWH[1] + coordsXYWH[3] - outBounds.getHeight());
                                gs.CTM[0][0] = (float) outBounds.getWidth();
                                gs.CTM[1][1] = (float) outBounds.getHeight();
                            } else {
                                switch (a.getNodeValue().hashCode()) {
                                    case 3387192:
                                        gs.CTM[0][0] = (float) coordsXYWH[2];
                                        gs.CTM[1][1] = (float) coordsXYWH[3];
                                        break;
                                    case 101393:
                                        Rectangle outBounds = XFAUtils.propotionate(img.getWidth(), img.getHeight(),
                                                coordsXYWH[2], coordsXYWH[3]);
                                        y = (int) (coordsXYWH[1] + coordsXYWH[3] - outBounds.getHeight());
                                        gs.CTM[0][0] = (float) outBounds.getWidth();
                                        gs.CTM[1][1] = (float) outBounds.getHeight();
                                        break;
                                    case -1221029593:
                                        double ma = coordsXYWH[3] / img.getHeight();
                                        gs.CTM[0][0] = (float) (img.getWidth() * ma);
                                        gs.CTM[1][1] = (float) coordsXYWH[3];
                                        break;
                                    case 113126854:
                                        double max = coordsXYWH[2] / img.getWidth();
                                        gs.CTM[0][0] = (float) coordsXYWH[2];
                                        gs.CTM[1][1] = (float) (img.getHeight() * max);
                                        y = (int) (coordsXYWH[1] + coordsXYWH[3] - gs.CTM[1][1]);
                                        break;
                                }
                            }
                            gs.x = x;
                            gs.y = y;
                            gs.CTM[2][0] = x;
                            gs.CTM[2][1] = y;
                            if (img.getType() == 0) {
                                img = ColorSpaceConvertor.convertToARGB(img);
                            }
                            dvr.drawImage(1, img, gs, false, name, 0, -1);
                        }
                    } catch (Exception e) {

                    }
                    break;
                }
                // Each rich or plain text child triggers a full updateDrawTextEdit, which rescans
                // the whole draw node and draws the border again.
                case -1290477827:
                case 3556653:
                    updateDrawTextEdit();
                    break;
            }
        }
    }

    /**
     * Builds a two-point path under an identity matrix and draws it as a stroke. A null colour
     * leaves the graphics state's default stroke colour. The width is divided by DPIADJUST before
     * use.
     */
    public static void drawLine(DynamicVectorRenderer dvr, double x1, double y1, double x2, double y2, double LW, PdfColor borderColor) {

        SwingShape shape = new SwingShape();
        GraphicsState gs = new GraphicsState();
        gs.setFillType(GraphicsState.STROKE);

        if (borderColor != null) {
            gs.setStrokeColor(borderColor);
        }

        LW  = LW / DPIADJUST;
        gs.setLineWidth((float)LW);
        shape.moveTo((float) x1, (float) y1);
        shape.lineTo((float) x2, (float) y2);

        float[][] Trm = new float[3][3];
        Trm[0][0] = 1;
        Trm[1][1] = 1;
        Trm[2][2] = 1;

        dvr.drawShape(shape.generateShapeFromPath(Trm, 3,0, 4), gs, 83);
    }

    public static void drawArc(DynamicVectorRenderer dvr, GraphicsState gs, double x, double y, double width, double height, double startAngle, int arcType, double sweepAngle, double LW, PdfColor borderColor) {
        SwingShape shape = new SwingShape();
        shape.addBezierCurveV(100f,  100f, 200f, 200f);

        float[][] Trm = new float[3][3];
        Trm[0][0] = 1;
        Trm[1][1] = 1;
        Trm[2][2] = 1;

        dvr.drawShape(shape.generateShapeFromPath(Trm, 3,0, 4), gs, 83);
    }

    private void alignText(double[] bounds, XFontInfo fontInfo, int hAlign, int vAlign, String data, XBox bo) {
        /*
         ****************************************************************************
         * plop text into a generic border                                            *
         ****************************************************************************/
        GraphicsState gs = new GraphicsState(0, 0);
        gs.setFillType(GraphicsState.FILL);
        gs.nonstrokeColorSpace.setColor(fontInfo.getColor());
        // The text area is the box minus the box margins and the para margins. With x=10, w=100,
        // box margins of 2 on each side, and para margins of 3 left and 1 right, X is 15 and W is
        // 92.
        double X = bounds[0] + bo.getMarginLeft() + paraMarginLeft;
        double Y = bounds[1] + bo.getMarginBottom();
        double W = bounds[2] - bo.getMarginRight() - bo.getMarginLeft() - paraMarginLeft - paraMarginRight;
        double H = bounds[3] - bo.getMarginTop() - bo.getMarginBottom();
        float[][] Trm = new float[3][3];
        //font size
        Trm[0][0] = fontInfo.getSize();
        Trm[1][1] = fontInfo.getSize();
        // margin is 2% of the font size, so 10pt text sits 0.2 above the baseline it is offset
        // from.
        float margin = fontInfo.getSize() * 0.02f;
        double size = fontInfo.getSize();
        double totalWidth = XFAFormStream.getTempTotalWidth(fontInfo, data, decoder, fontCache, pdfFontFactory);
        HashMap lines = new HashMap();
        // A box with a minimum width keeps the whole string on one line. Otherwise getTotalLines
        // wraps it to W. Both produce keys starting at 1, which the loops below rely on.
        if (bo.hasMinW) {
            lines.put(1, data);
        } else {
            lines = XFAFormStream.getTotalLines(W, data, fontInfo, decoder, fontCache, pdfFontFactory);
        }
        if (lines.size() == 1) {
            //single line
            switch (hAlign) {
                case 3317767:
                    Trm[2][0] = (float) X;
                    break;
                case -1364013995:
                    Trm[2][0] = (float) ((W - totalWidth) / 2D + X);
                    break;
                case 108511772:
                    if (W > 0) {
                        Trm[2][0] = (float) (W - totalWidth + X);
                    } else {
                        Trm[2][0] = (float) X;
                    }
                    break;
                default:
                    Trm[2][0] = (float) X;
                    break;
            }
            // For -1074341483, the text is vertically centred when H exceeds the font size: Y=100,
            // H=30 and size 10 give 110. -1383228885 sits on the bottom at Y+margin. The default
            // 115029 starts one font size below the top. An unmatched value leaves the y
            // translation at 0.
            switch (vAlign) {
                case -1074341483:
                    if (H > 0) {
                        Trm[2][1] = H > size ? (float) (Y + (H - size) / 2D) : ((float) Y) + margin;
                    } else {
                        Trm[2][1] = (float) (Y + size);
                    }
                    break;
                case -1383228885: {
                    Trm[2][1] = (float) (Y + margin);
                    break;
                }
                case 115029: {
                    if (H > 0) {
                        Trm[2][1] = (float) (Y + H - size);
                    } else {
                        Trm[2][1] = (float) (Y - size);
                    }
                }
            }
            drawEmbeddedText(Trm, (int) Trm[2][0], (int) Trm[2][1], gs, (String) lines.get(1), fontInfo);
        } else {
            //multi line
            int prefLinesHeight = fontInfo.getSize() * lines.size();
            switch (vAlign) {
                // For the centring case with H=60 and 3 lines of 10pt, the block height is 30 and
                // the start is 45. Each line moves down by the size before it is drawn, so the
                // baselines fall at Y+35, Y+25 and Y+15. The -1383228885 case reduces to the block
                // height, which puts the last baseline at Y.
                case -1074341483:
                    if (H <= prefLinesHeight) {
                        Trm[2][1] = (float) H;
                    } else {
                        Trm[2][1] = (float) (H - ((H - prefLinesHeight) / 2D));
                    }
                    break;
                case 115029:
                    Trm[2][1] = (float) H;
                    break;
                case -1383228885: {
                    if (H < prefLinesHeight) {
                        Trm[2][1] = (float) H;
                    } else {
                        Trm[2][1] = (float) (H - (H - prefLinesHeight));
                    }
                }
            }
            Trm[2][1] = Trm[2][1] + ((float) Y);
            for (int x = 1; x <= lines.size(); x++) {
                String line = (String) lines.get(x);
                switch (hAlign) {
                    case 3317767: {
                        Trm[2][0] = (float) X;
                        break;
                    }
                    case -1364013995: {
                        // Centred and right-aligned lines are each measured on their own, so every
                        // line of a paragraph is positioned independently.
                        double lineWidth = XFAFormStream.getTempTotalWidth(fontInfo, line, decoder, fontCache, pdfFontFactory);
                        Trm[2][0] = (float) ((W - lineWidth) / 2D + X);
                        break;
                    }
                    case 108511772: {
                        double lineWidth = XFAFormStream.getTempTotalWidth(fontInfo, line, decoder, fontCache, pdfFontFactory);
                        if (W > 0) {
                            Trm[2][0] = (float) (W - lineWidth + X);
                        } else {
                            Trm[2][0] = (float) X;
                        }
                        break;
                    }
                    default:
                        Trm[2][0] = (float) X;
                        break;
                }
                Trm[2][1] = Trm[2][1] - (float) size;
                drawEmbeddedText(Trm, (int) Trm[2][0], (int) Trm[2][1], gs, line, fontInfo);
            }
        }
    }

    /**
     * Resolves the run's font from the shared cache and factory, then hands the graphics state,
     * with its fill colour, to the text decoder. The text matrix carries the font size as scale
     * and x,y as translation, and the font size operand is 1, so the size comes only from the
     * matrix. Trm is not read; the integer x and y decide the position.
     */
    private void drawEmbeddedText(float[][] Trm, int x, int y, GraphicsState gs, String data, XFontInfo inputFontInfo) {
        PdfFont ft = XFAFormStream.resolveFont(inputFontInfo, decoder, fontCache, pdfFontFactory);
        textDecoder.setGS(gs);
        TextState currentTextState = new TextState();
        currentTextState.setTfs(1);
        currentTextState.Tm = new float[][]{{inputFontInfo.getSize(), 0, 0}, {0, inputFontInfo.getSize(), 0}, {x, y, 1}};
        currentTextState.setTMAtLineStart();
        byte[] text = createFakeDAforXFA(data);
        textDecoder.TJ(currentTextState, ft, text, 0, text.length, false);
    }

    public byte[] createFakeDAforXFA(String input) {
        // Parentheses are escaped so the string stays a single literal: a(b) becomes (a\(b\))tj.
        String caption = input.replace("(", "\\(").replace(")", "\\)");
        caption = '(' + caption + ")tj";

        // The operator string is built with capFontInfo's typeface and size, whatever font the
        // caller resolved. It is encoded with the platform default on Windows and as Cp1252
        // elsewhere. If Cp1252 is unavailable, the method returns null.
        String fauxDA = "BT 0 0 0 RG " + capFontInfo.getTypeFace() + " " + capFontInfo.getSize() + " Tf 1 TFS " + caption;
        //WinAnsiEncoding
        if (DecoderOptions.isRunningOnWindows) {
            return fauxDA.getBytes();
        } else {
            try {
                return fauxDA.getBytes("Cp1252");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /*
     * Create & resolve any embedded font items if they exist
     * */
    private PdfFont getFont(String name) {
        PdfFont ft = null;
        PdfObject fontRef = new FontObject("1 0 R");
        fontRef.setName(678461817, name);
        fontRef.setName(879786873, name);
        fontRef.setConstant(1147962727, 1228944677);
        try {
            ft = pdfFontFactory.createFont(fontRef, name, new ObjectStore(), true, null, false);
            if (StandardFonts.isStandardFont(name, true)) {
                ft.putFontEncoding(2);
            }
        } catch (PdfException e) {
            e.printStackTrace();
        }
        return ft;
    }

    /**
     * Type 1 sets the stroke colour and type 2 the fill colour, and type is also passed as the
     * fill type. A null renderer draws nothing. A positive corner radius draws a rounded rectangle
     * at integer bounds. Otherwise type 1 draws four separate lines through drawLine, which make
     * their own graphics state and divide LW by DPIADJUST, and type 2 fills a rectangle path. Any
     * other type draws nothing on the square path.
     */
    public static void drawRoundRect(DynamicVectorRenderer dvr, double[] bounds, int type, PdfColor color, double LW, double corners) {
        GraphicsState gs = new GraphicsState();
        gs.setFillType(type);

        switch (type) {
            case 1:
                gs.setStrokeColor(color);
                break;
            case 2:
                gs.setNonstrokeColor(color);
                break;
        }

        if (dvr != null) {
            if (corners > 0) {
                dvr.drawShape(new RoundRectangle2D.Double((int) bounds[0], (int) bounds[1], (int) bounds[2], (int) bounds[3], corners, corners), gs, 83);
            } else {
                switch (type) {
                    case 1:
                        if (dvr != null) {
                            //x
                            drawLine(dvr, bounds[0] + bounds[2], bounds[1] + bounds[3], bounds[0], bounds[1] + bounds[3], LW, color);
                            //y
                            drawLine(dvr, bounds[0] + bounds[2], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], LW, color);
                            //-x
                            drawLine(dvr, bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1], LW, color);
                            //-y
                            drawLine(dvr, bounds[0], bounds[1] + bounds[3], bounds[0], bounds[1], LW, color);
                        }
                        break;
                    case 2:
                        float[][] Trm = new float[3][3];
                        Trm[0][0] = 1;
                        Trm[1][1] = 1;
                        Trm[2][2] = 1;
                        SwingShape shape = new SwingShape();
                        shape.appendRectangle((float)bounds[0], (float)bounds[1], (float)bounds[2], (float)bounds[3]);
                        dvr.drawShape(shape.generateShapeFromPath(Trm, 3,0, 4), gs, 83);
                        break;
                }
            }
        }
    }

    /**
     * Fills bounds, truncated to int, with a two-colour shading from x to y, and the substyle sets
     * the direction. The two substyles that clear isLinear pass shading type 1 and all others pass
     * type 0. An unknown substyle gives direction 0,0 with type 0.
     */
    public static void drawShadedRect(DynamicVectorRenderer dvr, double[] bounds, int j, PdfColor x, PdfColor y, int type) {
        boolean isLinear = true;
        GraphicsState gs = new GraphicsState();
        gs.CTM[0][0] = (int) bounds[2];
        gs.CTM[1][1] = (int) bounds[3];
        // Bounds are truncated to ints: {10.7, 20.2, 100.9, 50.5} gives X=10, Y=20, W=100 and
        // H=50, so the shading spans 10,20 to 110,70.
        int X = (int) bounds[0], Y = (int) bounds[1];
        int W = (int) bounds[2], H = (int) bounds[3];

        gs.x = X;
        gs.y = Y;
        gs.CTM[2][0] = X;
        gs.CTM[2][1] = Y;
        int horizontal = 0, vertical = 0;

        switch (type) {
            case -1166960543:
                horizontal = 1;
                break;
            case -869319976:
                isLinear = false;
                horizontal = 1;
                break;
            case -869110494:
                horizontal = -1;
                break;
            case 110519514:
                vertical = -1;
                break;
            case 2026802310:
                vertical = 1;
                break;
            case 2046017200:
                isLinear = false;
                horizontal = -1;
                break;
        }
        // The path is built in page coordinates and generated with an identity matrix, so the CTM
        // set above does not move it.
        SwingShape sp = new SwingShape();
        sp.moveTo(X, Y);
        sp.lineTo(X + W, Y);
        sp.lineTo(X + W, Y + H);
        sp.lineTo(X, Y + H);
        sp.closeShape();
        int shadingType = 1;
        PdfPaint shadeXY;

        if (isLinear) {
            shadingType = 0;
            shadeXY = ShadingFactory.createLinearXFAShading(new float[]{X, Y, X + W, Y + H}, horizontal, vertical, x, y, shadingType);
        }else{
            shadeXY = ShadingFactory.createLinearXFAShading(new float[]{X, Y, X + W, Y + H}, horizontal, vertical, x, y, shadingType);
        }
        gs.setNonstrokeColor(shadeXY);
        gs.setFillType(GraphicsState.FILL);
        dvr.drawShape(sp.generateShapeFromPath(new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, 3, 0, 4), gs, 83);
    }

    /**
     * Fills the truncated bounds with a two-colour pattern. The substyle hash picks a pattern
     * number from 3 to 7 and passes it as the shading type with zero direction. The default
     * substyle from the fill parsing, 1387629604, gives pattern 6. Any other hash passes -1.
     */
    public static void drawPatternedRect(DynamicVectorRenderer dvr, double[] bounds, int j, PdfColor x, PdfColor y, int type) {
        GraphicsState gs = new GraphicsState();
        gs.CTM[0][0] = (int) bounds[2];
        gs.CTM[1][1] = (int) bounds[3];
        int X = (int) bounds[0], Y = (int) bounds[1];
        int W = (int) bounds[2], H = (int) bounds[3];
        int pattern = -1;

        gs.x = X;
        gs.y = Y;
        gs.CTM[2][0] = X;
        gs.CTM[2][1] = Y;

        SwingShape sp = new SwingShape();
        sp.moveTo(X, Y);
        sp.lineTo(X + W, Y);
        sp.lineTo(X + W, Y + H);
        sp.lineTo(X, Y + H);
        sp.closeShape();

        switch (type) {
            case -2041562987:
                pattern = 3;
                break;
            case -1145410084:
                pattern = 4;
                break;
            case -1142313241:
                pattern = 5;
                break;
            case 1387629604:
                pattern = 6;
                break;
            case -1984141450:
                pattern = 7;
        }
        gs.setNonstrokeColor(ShadingFactory.createLinearXFAShading(new float[]{X, Y, X + W, Y + H}, 0, 0, x, y, pattern));
        gs.setFillType(GraphicsState.FILL);
        dvr.drawShape(sp.generateShapeFromPath(new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, 3, 0, 4), gs, 83);
    }

    /**
     * Turns the HTML into styled runs and groups them into lines. Each line's height is the
     * largest font size among its runs and its width is the sum of the runs' measured widths. The
     * block is placed vertically by the total height, and each line is placed horizontally by its
     * own width. The runs in a line are drawn left to right, each advancing the pen by its
     * measured width.
     */
    public void parseHTML(double[] bounds, XBox b, XFontInfo info, String exData, int hAlign, int vAlign) {
        HashMap<Integer, ArrayList<XFAStyle>> lines = new HashMap();
        HashMap<Integer, XFAStyle> allLines = parseExDataToMap(info, exData, hAlign, vAlign);

        double maxLineWidth = bounds[2] - b.getMarginRight() - b.getMarginLeft();
        if (b.getW() == 0d) {
            //no width, so only line breaks start new lines
            for (int k = 0; k < allLines.size(); k++) {
                XFAStyle xs = allLines.get(k);
                ArrayList<XFAStyle> a = new ArrayList();
                if (xs.getStyleData().equals("<br/>")) {
                    xs.setStyleData("");
                    a.add(xs);
                    lines.put(lines.size(), a);
                } else {
                    if (lines.containsKey(lines.size() - 1)) {
                        lines.get(lines.size() - 1).add(xs);
                    } else {
                        a.add(xs);
                        lines.put(lines.size(), a);
                    }
                }
            }
        } else {
            double currentWidth = 0;
            for (int k = 0; k < allLines.size(); k++) {
                XFAStyle xs = allLines.get(k);
                String data = xs.getStyleData();
                ArrayList<XFAStyle> a = new ArrayList();
                if (xs.getStyleData().equals("<br/>")) {
                    xs.setStyleData("");
                    a.add(xs);
                    lines.put(lines.size(), a);
                    currentWidth = 0;
                } else {
                    double tWidth = XFAFormStream.getTempTotalWidth(xs.getFontInfo(), data, decoder, fontCache, pdfFontFactory);
                    double lineW = maxLineWidth - currentWidth;
                    if (tWidth <= lineW) {
                        if (lines.containsKey(lines.size() - 1)) {
                            lines.get(lines.size() - 1).add(xs);
                        } else {
                            a.add(xs);
                            lines.put(lines.size(), a);
                        }
                        currentWidth += tWidth;
                    } else {
                        //text does not fit, wrap it word by word
                        StringBuilder tempLine = new StringBuilder();
                        StringBuilder tempWord = new StringBuilder();
                        for (int x = 0; x < data.length(); x++) {
                            String t = String.valueOf(data.charAt(x));
                            double widthOfPartialWord = XFAFormStream.getTempTotalWidth(xs.getFontInfo(), tempWord.toString(), decoder, fontCache, pdfFontFactory);
                            double widthOfCharacter = XFAFormStream.getTempTotalWidth(xs.getFontInfo(), t, decoder, fontCache, pdfFontFactory);
                            double availableSpace = maxLineWidth - currentWidth;
                            currentWidth += widthOfCharacter;
                            if (availableSpace < widthOfCharacter && !t.equals(" ")) {
                                XFAStyle tempXS = new XFAStyle(null, xs.getFontInfo(), tempLine.toString(), hAlign);
                                if (lines.containsKey(lines.size() - 1)) {
                                    a = lines.get(lines.size() - 1);
                                    a.add(tempXS);
                                    lines.put(lines.size(), new ArrayList<>());
                                } else {
                                    a.add(tempXS);
                                    lines.put(lines.size(), a);
                                    lines.put(lines.size(), new ArrayList<>());
                                }
                                tempLine = new StringBuilder();
                                tempWord.append(t);
                                // The partial word was measured before this character was
                                // appended, so the new line starts with the width of both.
                                currentWidth = widthOfPartialWord + widthOfCharacter;
                            } else {
                                if (t.equals(" ")) {
                                    tempLine.append(tempWord.toString() + t);
                                    tempWord = new StringBuilder();
                                } else {
                                    tempWord.append(t);
                                }
                            }
                        }
                        // Whatever is left, the words plus any unfinished word, goes on the last
                        // line, which is the new line opened by the most recent flush.
                        if (tempLine.length() > 0 || tempWord.length() > 0) {
                            XFAStyle tempXS = new XFAStyle(null, xs.getFontInfo(), tempLine.toString() + tempWord.toString(), hAlign);
                            if (lines.containsKey(lines.size() - 1)) {
                                a = lines.get(lines.size() - 1);
                                a.add(tempXS);
                            } else {
                                a.add(tempXS);
                                lines.put(lines.size(), a);
                            }
                            tempLine = new StringBuilder();
                            tempWord = new StringBuilder();
                        }
                    }
                }
            }
        }
        HashMap<Integer, Integer> lineHeights = new HashMap();
        HashMap<Integer, Double> lineWidths = new HashMap();
        // Heights are integer font sizes. An empty run left by a break still counts its font size,
        // so a blank line takes up height.
        for (int k = 0; k < lines.size(); k++) {
            int size = 0;
            double width = 0d;
            ArrayList<XFAStyle> a = lines.get(k);
            for (XFAStyle xs : a) {
                XFontInfo xfi = xs.getFontInfo();
                size = xfi.getSize() > size ? xfi.getSize() : size;
                String data = xs.getStyleData();
                width += XFAFormStream.getTempTotalWidth(xfi, data, decoder, fontCache, pdfFontFactory);
            }
            lineHeights.put(k, size);
            lineWidths.put(k, width);
        }
        double totalHeight = 0d;
        for(Integer i: lineHeights.keySet()){
            totalHeight += lineHeights.get(i);
        }
        GraphicsState gs = new GraphicsState(0, 0);
        gs.setFillType(GraphicsState.FILL);
        // Only the box margins set the drawing area here; the para margins used by alignText are
        // not applied.
        double X = bounds[0] + b.getMarginLeft();
        double Y = bounds[1] + b.getMarginBottom();
        double W = bounds[2] - b.getMarginRight() - b.getMarginLeft();
        double H = bounds[3] - b.getMarginTop() - b.getMarginBottom();
        XRect border = new XRect(X, Y, W, H);
        // For -1074341483, H is passed when the text is at least as tall as the box, otherwise H
        // less half the spare height: H=60 and a total of 30 give 45. 115029 passes H. -1383228885
        // passes the total height when it fits, otherwise H. Any other value passes nothing.
        switch (vAlign) {
            case -1074341483:
                if (H <= totalHeight) {
                    border.moveFromY(H);
                } else {
                    border.moveFromY(H - ((H - totalHeight) / 2D));
                }
                break;
            case 115029:
                border.moveFromY(H);
                break;
            case -1383228885: {
                if (H < totalHeight) {
                    border.moveFromY(H);
                } else {
                    border.moveFromY(H - (H - totalHeight));
                }
            }
        }
        for (int k = 0; k < lines.size(); k++) {
            int lineH = lineHeights.get(k);
            double lineW = lineWidths.get(k);
            // 3317767 resets to X. The centring and right cases pass the spare width, (W-lineW)/2
            // or W-lineW, to moveFromX. The y offset for each line is the negative of that line's
            // height and is passed before its runs are drawn.
            switch (hAlign) {
                case 3317767: {
                    border.setX(X);
                    break;
                }
                case -1364013995: {
                    border.moveFromX((W - lineW) / 2D);
                    break;
                }
                case 108511772: {
                    border.moveFromX(W - lineW);
                    break;
                }
            }
            border.moveFromY(-lineH);
            //special cases
            if(lines.get(k).size() ==1){
                switch (lines.get(k).get(0).getTextAlign()){
                    case -1364013995:{
                        border.setX(X);
                        border.moveFromX((W - lineW) / 2D);
                        break;
                    }
                    case 108511772:{
                        border.setX(X);
                        border.moveFromX(W - lineW);
                        break;
                    }
                }
            }
            for (XFAStyle xs : lines.get(k)) {
                XFontInfo info1 = xs.getFontInfo();
                float[][] Trm = new float[3][3];
                Trm[0][0] = info1.getSize();
                Trm[1][1] = info1.getSize();
                // The graphics state is shared, so each run sets its colour just before it is
                // drawn.
                gs.nonstrokeColorSpace.setColor(info1.getColor());
                drawEmbeddedText(Trm, (int) border.getX(), (int) border.getY(), gs, xs.getStyleData(), info1);
                border.moveFromX(XFAFormStream.getTempTotalWidth(info1, xs.getStyleData(), decoder, fontCache, pdfFontFactory));
            }
            // The x position goes back to X after each line, so the next line's alignment offset
            // is measured from the left edge.
            border.setX(X);
        }
    }

    /**
     * Parses the HTML with the Swing parser and returns the runs under keys 0, 1, 2 and so on, in
     * document order. Every start tag pushes its style, which may be null, and every end tag pops
     * one if any remain. Each text chunk becomes a run carrying the innermost style and the whole
     * stack. Line breaks and each paragraph after the first become break-marker runs.
     */
    public static HashMap<Integer, XFAStyle> parseExDataToMap(XFontInfo info, String exData, int hAlign, int vAlign) {
        HashMap<Integer, XFAStyle> out = new HashMap<>();
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            Stack<String> pStack = new Stack<>();
            int pNum;
            @Override
            public void handleText(char[] chars, int i) {
                String string = new String(chars);
                String parentStyle = pStack.peek();


                XFAStyle xs = new XFAStyle(parentStyle, info, string, hAlign, pStack);
                out.put(out.size(), xs);
            }

            @Override
            public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributeSet, int i) {
                String style = (String) attributeSet.getAttribute(HTML.Attribute.STYLE);
                //ignore the spacerun marker style
                if(style != null && style.equals("xfa-spacerun:yes")) {
                    style = null;
                }
                // Link tags get a blue colour, either as their only style or appended after an
                // existing one.
                if (tag == HTML.Tag.A) {
                    if (style == null) {
                        style = "color:blue";
                    } else {
                        style += ";color:#0000dd";
                    }
                }
                pStack.push(style);
                // pNum counts span and link tags as well as p tags. A p that follows any of them
                // therefore adds a break, even if it is the first p. For <p>a</p><p>b</p>, the
                // runs are a, break, b.
                if (tag == HTML.Tag.P || tag == HTML.Tag.SPAN || tag == HTML.Tag.A) {
                    //every paragraph after the first starts on a new line
                    if (tag == HTML.Tag.P) {
                        if (pNum != 0) {
                            XFAStyle xs = new XFAStyle(null, info, "<br/>", hAlign);
                            out.put(out.size(), xs);
                        }
                    }
                    pNum++;
                }
            }
            @Override
            public void handleEndTag(HTML.Tag tag, int i) {
                if(!pStack.isEmpty()) {
                    pStack.pop();
                }
            }

            @Override
            public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributeSet, int i) {
                // Line-break tags are simple tags and are never pushed, so they do not unbalance
                // the style stack.
                if (tag == HTML.Tag.BR) {
                    XFAStyle xs = new XFAStyle(null, info, "<br/>", hAlign);
                    out.put(out.size(), xs);
                }
            }
        };
        try {
            // Passing false means a charset declaration in the markup does not stop the parse.
            new ParserDelegator().parse(new StringReader(exData), callback, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Measures rich text without drawing it. The runs are split into lines exactly as parseHTML
     * does, using the caller's decoder, font cache and factory, and the result is the sum of each
     * line's largest font size. Two lines at 10pt and one at 12pt give 32.
     */
    public static double getHtmlDataHeight(double[] bounds, XBox box,XFontInfo info, String cleanCaption, int hAlign, int vAlign, PdfStreamDecoder decoder, Map fontCache, PdfFontFactory pdfFontFactory){
        HashMap<Integer, ArrayList<XFAStyle>> lines = new HashMap();
        HashMap<Integer, XFAStyle> allLines = parseExDataToMap(info, cleanCaption, hAlign, vAlign);

        double maxLineWidth = bounds[2] - box.getMarginRight() - box.getMarginLeft();
        // With zero box width, only break markers start new lines, the same as in parseHTML.
        if (box.getW() == 0d) {
            //no width, so only line breaks start new lines
            for (int k = 0; k < allLines.size(); k++) {
                XFAStyle xs = allLines.get(k);
                ArrayList<XFAStyle> a = new ArrayList();
                if (xs.getStyleData().equals("<br/>")) {
                    xs.setStyleData("");
                    a.add(xs);
                    lines.put(lines.size(), a);
                } else {
                    if (lines.containsKey(lines.size() - 1)) {
                        lines.get(lines.size() - 1).add(xs);
                    } else {
                        a.add(xs);
                        lines.put(lines.size(), a);
                    }
                }
            }
        } else {
            double currentWidth = 0;
            for (int k = 0; k < allLines.size(); k++) {
                XFAStyle xs = allLines.get(k);
                String data = xs.getStyleData();
                ArrayList<XFAStyle> a = new ArrayList();
                if (xs.getStyleData().equals("<br/>")) {
                    xs.setStyleData("");
                    a.add(xs);
                    lines.put(lines.size(), a);
                    currentWidth = 0;
                } else {
                    double tWidth = XFAFormStream.getTempTotalWidth(xs.getFontInfo(), data, decoder, fontCache, pdfFontFactory);
                    double lineW = maxLineWidth - currentWidth;
                    if (tWidth <= lineW) {
                        if (lines.containsKey(lines.size() - 1)) {
                            lines.get(lines.size() - 1).add(xs);
                        } else {
                            a.add(xs);
                            lines.put(lines.size(), a);
                        }
                        currentWidth += tWidth;
                    } else {
                        //text does not fit, wrap it word by word
                        StringBuilder tempLine = new StringBuilder();
                        StringBuilder tempWord = new StringBuilder();
                        for (int x = 0; x < data.length(); x++) {
                            String t = String.valueOf(data.charAt(x));
                            double widthOfPartialWord = XFAFormStream.getTempTotalWidth(xs.getFontInfo(), tempWord.toString(), decoder, fontCache, pdfFontFactory);
                            double widthOfCharacter = XFAFormStream.getTempTotalWidth(xs.getFontInfo(), t, decoder, fontCache, pdfFontFactory);
                            double availableSpace = maxLineWidth - currentWidth;
                            currentWidth += widthOfCharacter;
                            // The same character-by-character wrap as parseHTML, so the height
                            // returned here counts the same lines that parseHTML would draw.
                            if (availableSpace < widthOfCharacter && !t.equals(" ")) {
                                XFAStyle tempXS = new XFAStyle(null, xs.getFontInfo(), tempLine.toString(), hAlign);
                                if (lines.containsKey(lines.size() - 1)) {
                                    a = lines.get(lines.size() - 1);
                                    a.add(tempXS);
                                    lines.put(lines.size(), new ArrayList<>());
                                } else {
                                    a.add(tempXS);
                                    lines.put(lines.size(), a);
                                    lines.put(lines.size(), new ArrayList<>());
                                }
                                tempLine = new StringBuilder();
                                tempWord.append(t);
                                currentWidth = widthOfPartialWord + widthOfCharacter;
                            } else {
                                if (t.equals(" ")) {
                                    tempLine.append(tempWord.toString() + t);
                                    tempWord = new StringBuilder();
                                } else {
                                    tempWord.append(t);
                                }
                            }
                        }
                        if (tempLine.length() > 0 || tempWord.length() > 0) {
                            XFAStyle tempXS = new XFAStyle(null, xs.getFontInfo(), tempLine.toString() + tempWord.toString(), hAlign);
                            if (lines.containsKey(lines.size() - 1)) {
                                a = lines.get(lines.size() - 1);
                                a.add(tempXS);
                            } else {
                                a.add(tempXS);
                                lines.put(lines.size(), a);
                            }
                            tempLine = new StringBuilder();
                            tempWord = new StringBuilder();
                        }
                    }
                }
            }
        }
        HashMap<Integer, Integer> lineHeights = new HashMap();
        HashMap<Integer, Double> lineWidths = new HashMap();
        // Each line adds its largest run font size; the widths are computed but only the heights
        // reach the result.
        for (int k = 0; k < lines.size(); k++) {
            int size = 0;
            double width = 0d;
            ArrayList<XFAStyle> a = lines.get(k);
            for (XFAStyle xs : a) {
                XFontInfo xfi = xs.getFontInfo();
                size = xfi.getSize() > size ? xfi.getSize() : size;
                String data = xs.getStyleData();
                width += XFAFormStream.getTempTotalWidth(xfi, data, decoder, fontCache, pdfFontFactory);
            }
            lineHeights.put(k, size);
            lineWidths.put(k, width);
        }
        double totalHeight = 0d;
        for(Integer i: lineHeights.keySet()){
            totalHeight += lineHeights.get(i);
        }

        // The sum does not include vertical alignment or margins; it is the raw stacked height of
        // the lines.
        return totalHeight;
    }
}
