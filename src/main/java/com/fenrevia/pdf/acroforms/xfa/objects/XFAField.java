/*
 * Turns one XFA field node into a form object: the constructor reads the field's position, anchor,
 * visibility, access and data binding, then switches on the widget subtype reported by XBox to an
 * update method that sets the type, flags, font, value, border and appearance. Most update methods
 * run the same order: updateFormBasics copies caption, picture, alignment and border data from the
 * child nodes into fields; drawBorder runs; drawForm shrinks the input box by the caption reserve
 * and margins; drawFormCaption places the caption; completeFormBorder sets the mattes; then the
 * value is applied. When a DynamicVectorRenderer is supplied, caption text is painted through
 * alignText or parseHTML. Both end in drawEmbeddedText, which feeds the decoder a small text
 * stream built by createFakeDAforXFA. Fields such as coordsXYWH, reserveValue and captionPlace
 * carry results from one step to the next, so the steps must keep this order.
 */
package com.fenrevia.pdf.acroforms.xfa.objects;

import com.fenrevia.pdf.acroforms.xfa.XBox;
import com.fenrevia.pdf.acroforms.xfa.XFAFormObject;
import com.fenrevia.pdf.acroforms.xfa.XFAFormStream;
import com.fenrevia.pdf.acroforms.xfa.XFAPageContent;
import com.fenrevia.pdf.acroforms.xfa.XFAStyle;
import com.fenrevia.pdf.acroforms.xfa.XFAUtils;
import com.fenrevia.pdf.acroforms.xfa.XFontInfo;
import com.fenrevia.pdf.acroforms.xfa.XFormCalc;
import com.fenrevia.pdf.acroforms.xfa.XQuery;
import com.fenrevia.pdf.acroforms.xfa.XRect;
import com.fenrevia.pdf.acroforms.xfa.XScriptNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jpedal.color.PdfColor;
import org.jpedal.fonts.PdfFont;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.SwingShape;
import org.jpedal.objects.TextState;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.parser.DecoderOptions;
import org.jpedal.parser.PdfFontFactory;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.text.Tj;
import org.jpedal.render.DynamicVectorRenderer;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * represents an xfa field node as a form object
 */
public class XFAField extends XFAFormObject {

    /**
     * Receives the graphics state and the generated stream bytes of each caption run in
     * drawEmbeddedText.
     */
    private Tj textDecoder;

    /**
     * The constructor replaces this initial map with the caller's map, so font lookups made by
     * every XFAFormStream call here share the caller's cache.
     */
    private Map fontCache = new HashMap();

    //location and size
    private double[] coordsXYWH = new double[4];
    /**
     * Outer box of the field as x, y, width, height, taken after the anchor adjustment. Captions
     * and borders are placed from it, while coordsXYWH is later shrunk to the input area. Both
     * arrays become all zeros when the widget is not visible.
     */
    private double[] fullBound = new double[4];

    //basics
    private String name, id;
    /**
     * The field element; its direct children are scanned again by updateFormBasics,
     * completeFormBorder and several update methods.
     */
    private Node node;
    public String radioValue;

    //caption font and text content
    private XFontInfo capFontInfo = new XFontInfo();

    /**
     * Hash code of the caption placement value read in updateFormBasics. It is compared with the
     * codes the switches below label left, right, top and bottom, and the default is the left
     * code.
     */
    private int captionPlace = 3317767; //left, or right above or below

    /**
     * Horizontal caption alignment held as a hash code; the default is the code the switches treat
     * as left.
     */
    private int captionHAlign = 3317767;
    /**
     * Vertical caption alignment held as a hash code; the default is the code alignText handles as
     * top.
     */
    private int captionVAlign = 115029;

    /**
     * Caption text, or serialized body markup when isCaptionHTML is true. While it is null, no
     * caption is reserved, recorded or drawn.
     */
    private String captionData;
    /**
     * Set when the caption node has its own font child; otherwise updateFormBasics falls back to
     * the form font for captions.
     */
    private boolean foundCaptionFont;

    //form items font and text content
    private int formHAlign = 3317767;
    /**
     * Vertical alignment of the field value; the default is the code alignText handles as middle.
     */
    private int formVAlign = -1074341483;

    /**
     * Target for borders and caption text; it may be null, in which case drawing is skipped but
     * bounds, captions and values are still set on the object.
     */
    private DynamicVectorRenderer dvr;

    /**
     * Picture patterns: inputPicture comes from the ui node and outputPicture from another child
     * element matched by hash code. XFormCalc uses them to reformat date, numeric and text values.
     */
    private String inputPicture, outputPicture;
    /**
     * Set only by updateDateTimeEdit and exposed through isDateTimeField().
     */
    private boolean isDateTimeField;

    /**
     * Space in points the caption takes from the field: a width for left and right placement, a
     * height for top and bottom. It is read from a caption attribute in updateFormBasics, or
     * computed by drawForm when it is still zero.
     */
    double reserveValue;
    private boolean isCaptionHTML;

    /**
     * Passed with the node to XFAFormStream.getDynamicCoordsBottom to resolve the field's page
     * coordinates.
     */
    Node pageAreaNode;

    //specific stuff
    private double clickBtnSize=11;
    /**
     * Field kind number, assigned by each update method after most of its drawing.
     * createFakeDAforXFA masks text when the value is 4 or 6. It stays -1 when the widget subtype
     * matches no case.
     */
    int subtype=-1;
    /**
     * Cleared when the presence attribute is hidden or invisible, or when XBox reports the widget
     * invisible; drawFormCaption then draws no caption.
     */
    private boolean isVisible=true;

    private boolean hasBgColor;

    private final static boolean MarksNewCode=true;
    /**
     * Built once in the constructor from the object reader and handed to every width and font
     * lookup in this class.
     */
    PdfFontFactory pdfFontFactory;

    /**
     * Set from the access attribute. A read-only field never gets the highlight background in the
     * edit and choice widgets.
     */
    public boolean readOnly;

    /**
     * Layout data for the node. It is built before anything else because its widget subtype
     * selects the update method; it also supplies the margins and the form font.
     */
    private XBox box;

    /**
     * Raw data types recorded by the constructor, one for each widget subtype it handles.
     */
    public enum XFARawDataType{TEXTEDIT,IMAGEEDIT,NUMERICEDIT,
        DATETIMEEDIT,PASSWORDEDIT,BUTTON,CHOICELIST,SIGNATURE,CHECKBUTTON}


    /**
     * Caption border values come from the field's own border child in updateFormBasics. Only
     * updateButton applies the stroke and fill, as the button's border and background.
     */
    private double captionBorderThickness = 1.0d;
    private String captionBorderStrokeStr;
    private String captionBorderFillStr;

    /**
     * Form border values: the stroke and fill come from the ui node's border in scanUINodes. The
     * thickness is truncated to an int when completeFormBorder writes it, so 1.0 becomes 1.
     */
    private double formBorderThickness = 1.0d;
    private String formBorderStrokeStr;
    private String formBorderFillStr;
    /**
     * One flag per border edge, where 1 means the edge is shown. completeFormBorder fills it and
     * passes it to setMatteBorderDetails.
     */
    private int[] internalMattes = new int[]{0, 0, 0, 0};

    /**
     * Passed to XFAFormStream font resolution and width measurement.
     */
    private PdfStreamDecoder decoder;

    /**
     * Bound data value from XBox.getCustomData. Each update method may fill it from a default
     * child, reformat it with a picture, or leave it null to mean no value.
     */
    private String formData;



    /**
     * Hash code of the check button's mark attribute value; updateCheckButton resets it to this
     * default before reading the node.
     */
    private int checkButtonMarkType=94935104;
    /**
     * Changes only when the shape attribute's hash matches the single case in updateCheckButton.
     */
    private int checkButtonShape=-894674659;

    /**
     * The same node cast to Element, so that getAttribute and getElementsByTagName can be used.
     */
    private Element fieldEle;


    /**
     * The order is fixed: the XBox is built first because its widget subtype decides the update
     * method. Coordinates are then resolved and anchored, hidden fields are zeroed, the parent
     * border is drawn from fullBound, the bounds are stored, and only then are the attributes and
     * the binding read before dispatching. Update methods rely on name, readOnly and formData
     * being set before they run.
     */
    public XFAField(Tj textDecoder, Node node, Node pageAreaNode
            , int pageNo, DynamicVectorRenderer dvr,
                    PdfObjectReader pdfObjectReader, XFAPageContent xfaPageContent
            , PdfStreamDecoder decoder, Map fontCache) {

        this.textDecoder = textDecoder;

        this.node = node;

        this.dvr = dvr;

        this.pageAreaNode = pageAreaNode;
        this.decoder=decoder;

        this.fontCache = fontCache;

        this.fieldEle = (Element) node;

        setPageNumber(pageNo);

        //set value for the javascript API
        setXfaScriptNode(new XScriptNode(node));


        // Read before the XBox is built; the update methods later read and may rewrite formData.
        formData = XBox.getCustomData(node);

        //get box data. this is created first to determine widget type
        box = new XBox(node);

        //get coordinates
        coordsXYWH = XFAFormStream.getDynamicCoordsBottom(node, pageAreaNode);

        /**
         * adjust for anchor type
         */
        if(XBox.findLayout(node.getParentNode())== XBox.XLayout.POSITION){
            // Only under a positioned parent layout. anchorType moves x and y so they describe the
            // same top-left corner as an unanchored field. For example, bottomRight with x=100,
            // y=200, w=40, h=10 gives x=60 and y=210. Unlisted or empty values leave the
            // coordinates unchanged.
            String anchorValue=fieldEle.getAttribute("anchorType");
            if(!anchorValue.isEmpty()){

                switch (anchorValue) {
                    case "bottomLeft":
                        coordsXYWH[1] += coordsXYWH[3];
                        break;
                    case "middleCenter":
                        coordsXYWH[0] -= coordsXYWH[2] / 2;
                        coordsXYWH[1] += coordsXYWH[3] / 2;
                        break;
                    case "bottomRight":
                        coordsXYWH[0] -= coordsXYWH[2];
                        coordsXYWH[1] += coordsXYWH[3];
                        break;
                    case "bottomCenter":
                        coordsXYWH[0] -= (coordsXYWH[2] / 2);
                        coordsXYWH[1] += coordsXYWH[3];
                        break;
                    case "middleLeft":
                        coordsXYWH[1] += coordsXYWH[3] / 2;
                        break;
                    case "topRight":
                        coordsXYWH[0] -= coordsXYWH[2];
                        break;
                    case "topCenter":
                        coordsXYWH[0] -= (coordsXYWH[2] / 2);
                        break;
                    case "middleRight":
                        coordsXYWH[0] -= coordsXYWH[2];
                        coordsXYWH[1] += (coordsXYWH[3] / 2);
                        break;
                }
            }
        }
        // Copied after anchoring so that later shrinking of coordsXYWH by drawForm or
        // updateCheckButton does not alter the outer box.
        fullBound = new double[]{coordsXYWH[0], coordsXYWH[1], coordsXYWH[2], coordsXYWH[3]};

        //check visibility
        if (!box.isVisibleWidget(node)) {
            // An invisible widget keeps a zero-size box, so its caption and input area collapse to
            // the origin.
            coordsXYWH = new double[]{0, 0, 0, 0};
            fullBound = new double[]{0, 0, 0, 0};
            isVisible = false;
        }

        //update parent border based on collected data
        if(node.getParentNode()!=null && dvr!=null) {
            // The parent's border is drawn only when the parent has a child matching the border
            // hash, and it is drawn around this field's outer box.
            Node border = XFAFormStream.lookForChild(node.getParentNode(), -1383304148);
            if (border != null)
                XFADraw.drawParentBorder(dvr, node.getParentNode(), fullBound);
        }

        //update field bounding value
        this.setXYWH(coordsXYWH);

        //read inner attrs to further resolve type
        this.pdfFontFactory= new PdfFontFactory(pdfObjectReader);

        // Only the id, name, presence and access attributes are acted on; any other attribute is
        // ignored.
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.item(i).getNodeName();
            String attrValueStr = attrs.item(i).getNodeValue();

            switch (attrName){

                //get id
                case "id": id=attrValueStr;
                    break;

                //get name
                case "name": name=attrValueStr;
                    break;

                //visibility
                case "presence":
                    switch (attrValueStr){
                        case "hidden":isVisible=false;
                            // Hidden and invisible are handled the same way: the field is not
                            // visible and characteristic index 1 is set.
                            getCharacteristics()[1]=true;
                            break;
                        case "invisible":isVisible=false;
                            getCharacteristics()[1]=true;
                            break;
                    }
                    break;

                //readonly objects
                case "access":
                    switch (attrValueStr){
                        case "readOnly":readOnly=true;
                            // Only the readOnly value marks the field; field flag index 1 is set
                            // with it.
                            getFieldFlags()[1]=true;
                            break;
                    }
                    break;


            }

        }

        //update the data binding reference
        String bindingRef = XBox.getCustomName(node);
        // The default binding reference; updateCheckButton replaces it for members of an exclusion
        // group.
        setRef(bindingRef);
        setTextStreamValue(36, bindingRef.getBytes());

        // A subtype with no case leaves the raw data type unset, subtype at -1 and no appearance
        // built.
        switch (box.getWidgetSubType()) {

            case -1004091177:
                setXFARawDataType(XFARawDataType.TEXTEDIT);
                updateTextEdit();
                break;

            case -1377687758:
                setXFARawDataType(XFARawDataType.BUTTON);
                updateButton();
                break;

            case 282923610:
                setXFARawDataType(XFARawDataType.CHECKBUTTON);
                updateCheckButton();
                break;

            case 566613829:
                setXFARawDataType(XFARawDataType.PASSWORDEDIT);
                updatePasswordEdit();
                break;

            case 68595383:
                setXFARawDataType(XFARawDataType.NUMERICEDIT);
                updateNumericEdit();
                break;

            case -878615035:
                setXFARawDataType(XFARawDataType.IMAGEEDIT);
                updateImageEdit();
                break;

            case 535284191:
                setXFARawDataType(XFARawDataType.CHOICELIST);
                updateChoiceList();
                break;

            case 609537093:
                setXFARawDataType(XFARawDataType.DATETIMEEDIT);
                updateDateTimeEdit();
                break;

            case 1073584312:
                setXFARawDataType(XFARawDataType.SIGNATURE);
                updateSignature();
                break;
        }
    }



    /**
     * A button uses its own border's stroke and fill as its border and background. The caption,
     * not a value, is the text shown.
     */
    private void updateButton() {

        // Set before updateFormBasics, so subtype is already 7 when createFakeDAforXFA runs below,
        // and no masking applies.
        subtype = 7;

        updateFormBasics();

        //texts incl. box
        if (captionBorderStrokeStr != null) {
            setBorderStroke(captionBorderStrokeStr);
        }

        if (captionBorderFillStr != null) {
            setBackgroundColor(captionBorderFillStr);
        }

        //set normal caption
        setType(1197118, true);
        setFlag(17, true);

        // Appearances are set up before the caption text is applied, using the caption font info.
        XFAFormStream.setupAppearances(this, false, capFontInfo);

        // Font, size, caption and color are set only when a caption exists; a button without a
        // caption keeps the form font set by updateFormBasics.
        if (captionData != null) {
            setTextFont(new Font(capFontInfo.getTypeFace(), capFontInfo.getWeight(), capFontInfo.getSize()));
            setFontName(capFontInfo.getTypeFace());
            setTextSize(capFontInfo.getSize());
            setNormalCaption(captionData);
            PdfColor color = capFontInfo.getColor();
            // Each color component is divided by 255 before it is stored as the text color.
            setTextColor(new float[]{color.getRed() / 255, color.getGreen() / 255, color.getBlue() / 255});

            if (captionData != null) {
                //form field font. caption font is used here for it to match the button font
                capFontInfo.setTypeFace("Arial");
                // The typeface is forced before building the stream; createFakeDAforXFA always
                // writes the Arial font name into the stream regardless.
                setTextStreamValue(5137, createFakeDAforXFA(capFontInfo, captionData, captionHAlign));
            }
        }
    }

    /**
     * A check or radio button. The widget is a square of clickBtnSize points placed inside the
     * outer box, and the caption takes the remaining width beside it. Exclusion group membership
     * decides the binding reference, and the checked state is resolved from formData or a default
     * value child.
     */
    private void updateCheckButton() {

        //default
        captionPlace = 3317767;

        // Placement is reset to left first, so a caption node without a placement attribute yields
        // a left caption even if the field was updated before.
        updateFormBasics();

        //box
        if (dvr != null)
            XFADraw.drawBorder(dvr, node, fullBound);


        // Check buttons never call drawForm, so coordsXYWH still equals fullBound here and is
        // resized by hand below.
        setType(1197118, true);

        subtype = 9;

        //widget type dependant
        Node uiNode = XFAFormStream.lookForChild(node, 3732);
        // The mark, size and shape attributes are read only from the ui node's child matched by
        // hash code; when none is found, the defaults remain.
        checkButtonMarkType = 94935104;
        if (uiNode != null) {

            Node checkNode = XFAFormStream.lookForChild(uiNode, 282923610);
            if (checkNode != null) {
                for (int i = 0; i < checkNode.getAttributes().getLength(); i++) {
                    Node attr = checkNode.getAttributes().item(i);
                    switch (attr.getNodeName()) {
                        case "mark":
                            checkButtonMarkType = attr.getNodeValue().hashCode();
                            break;
                        case "size":
                            // The size is converted to points and replaces the 11-point default;
                            // it sets both sides of the square below.
                            clickBtnSize = XFAUtils.convertToPoints(attr.getNodeValue());
                            break;
                        case "shape":
                            switch (attr.getNodeValue().hashCode()) {
                                case 108704142:
                                    checkButtonShape = 108704142;
                                    break;
                            }
                            break;
                    }
                }
            }
        }

        //update the location based on the size
        double[] finalBound = new double[]{coordsXYWH[0], coordsXYWH[1], coordsXYWH[2], coordsXYWH[3]};
        // Square placement: the square is shifted by the left margin and, when the box is taller
        // than the square, centred vertically. For example, height 20 with size 11 adds 4.5 to y.
        // Width and height then become the square size.
        coordsXYWH[0] += box.getMarginLeft();
        if (coordsXYWH[3] > clickBtnSize) {
            coordsXYWH[1] += (fullBound[3] - clickBtnSize) / 2;
        }
        coordsXYWH[2] = clickBtnSize;
        coordsXYWH[3] = clickBtnSize;

        // Caption reserve: a reserve wider than the field is cut to the width left beside the
        // square. An unset reserve becomes width minus square size for left and right placement,
        // or the full width for top and bottom.
        if (captionData != null) {

            if (fullBound[2] > 0 && reserveValue > fullBound[2]) {
                reserveValue = fullBound[2] - clickBtnSize;
            } else if (reserveValue <= 0) {
                // Example: width 100, size 11, left caption with no reserve gives a reserve of 89.
                switch (captionPlace) {

                    case 108511772: //right
                        reserveValue = fullBound[2] - clickBtnSize;
                        break;
                    case 3317767: //left
                        reserveValue = fullBound[2] - clickBtnSize;
                        break;
                    case 115029: //top
                        reserveValue = fullBound[2];
                        break;
                    case -1383228885: //bottom
                        reserveValue = fullBound[2];
                        break;
                }
            }

            // For a left caption the square moves right by the reserve and the caption box keeps
            // the field's x. For a right caption the caption box starts after the square and the
            // margin. Other placements keep the full box for the caption.
            switch (captionPlace) {

                case 3317767: //left
                    coordsXYWH[0] = coordsXYWH[0] + reserveValue;
                    finalBound[2] = reserveValue;
                    break;
                case 108511772: //right
                    finalBound[0] += clickBtnSize + box.getMarginLeft();
                    finalBound[2] = reserveValue;
                    break;
            }

            // The caption and its bounds are recorded even when there is no renderer; drawing
            // follows only when dvr is set.
            setNormalCaption(captionData);
            setCaptionBounds(finalBound);

            //draw the text if needed
            if (dvr != null && captionData != null) {

                // Markup captions go through parseHTML, which lays out styled runs; plain captions
                // go through alignText.
                if (isCaptionHTML) {
                        parseHTML(finalBound, capFontInfo, captionData, captionHAlign, captionVAlign);
                } else {
                    GraphicsState gs = new GraphicsState(0, 0);
                    gs.setFillType(GraphicsState.STROKE);

                    alignText(finalBound, capFontInfo, captionHAlign, captionVAlign, captionData);
                }
            }
        }

        //update the form field border
        if (formBorderFillStr != null) {
            // The ui border's fill and stroke apply to the square; without a stroke, a solid
            // border is used.
            setBackgroundColor(formBorderFillStr);
        }
        if (formBorderStrokeStr != null) {
            setBorderStroke(formBorderStrokeStr);
        } else {
            setBorderStroke("solid");
        }

        // Stores the square's bounds as the field's bounds, replacing the outer box set by the
        // constructor.
        this.setXYWH(coordsXYWH);

        //update data binding reference
        boolean isMultiState = false;
        // The parent element decides grouping: under an exclusion group the field becomes subtype
        // 8 and gets field flag 16.
        Node dataNode = node.getParentNode();
        switch (dataNode.getNodeName().hashCode()) {
            case 1644111747: //exclusion group

                subtype = 8;

                getFieldFlags()[16] = true;
                if (dataNode.hasAttributes() && dataNode.getAttributes().getNamedItem("name") != null) {
                    String bindingRef = XQuery.getDataBindName(dataNode);
                    // Members are named group binding + "." + field name; a field without a name
                    // keeps the reference set by the constructor.
                    if (name != null) {
                        setRef(bindingRef + "." + name);
                    }
                    // The text of the items node found under this field is stored as the value
                    // under key 38, but only when it is not empty.
                    Node selectedNode = XFAFormStream.singleNodePicker(node, 100526016);
                    if (selectedNode != null) {
                        String selectedName = selectedNode.getTextContent();
                        if (!selectedName.isEmpty()) {
                            setTextStreamValue(38, selectedName);
                        }
                    }

                    //updated the concatenated name
                    setTextStreamValue(36, bindingRef.getBytes());
                    // Only a group with a name attribute counts as multi-state; an unnamed group
                    // still gets subtype 8 but falls through to the single-box binding below.
                    isMultiState = true;
                }
                break;
        }

        //only for single node check box
        if (!isMultiState) {
            // A standalone box binds to its own custom name, as in the constructor.
            String bindingRef = XBox.getCustomName(node);
            setRef(bindingRef);
            setTextStreamValue(36, bindingRef.getBytes());
        }

        //resolve the checked state
        boolean isChecked = false;
        // With no bound data, a value child whose text is exactly "1" makes the box checked by
        // default; any other default is ignored.
        if (formData == null) {
            Node defaultSel = XFAFormStream.lookForChild(node, 111972721);
            if (defaultSel != null) {
                String defData = defaultSel.getTextContent();
                if (defData.equals("1")) {
                    formData = "1";
                }
            }
        }
        // "1", "Y" and "Yes" count as checked, the latter two in any case. For example "yes"
        // checks the box, while "true" leaves it unchecked.
        if (formData != null && (formData.equals("1") || formData.equalsIgnoreCase("Y") || formData.equalsIgnoreCase("Yes"))) {
            isChecked = true;
            setName(4387, "On".getBytes());
        }
        // The checked state is passed to setupAppearances so the appearance matches it.
        setSelected(isChecked);

        //set up the appearances of the field using the checked state
        XFAFormStream.setupAppearances(this, isChecked, box.getFormFontInfo());

    }

    /**
     * A drop-down or list. Display texts come from the first items child, export keys from a
     * second items child when exactly two exist, and the selection from formData or the value
     * child. optionsMap maps each name to its position so the selected index can be found.
     */
    private  void updateChoiceList() {

        //only draw box if not acrobat pro
        if (!readOnly && XFAFormStream.acrobatProMode)
            setBackgroundColor("(222,229,255)");

        // Only direct children are scanned. All items children are kept in order, and a later
        // value child replaces an earlier one.
        String selectedName = null;
        List<Node> choiceListNodes = new ArrayList<>();
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node childNode = node.getChildNodes().item(i);
            switch (childNode.getNodeName().hashCode()) {
                case 100526016: //items
                    choiceListNodes.add(childNode);
                    break;
                case 111972721: //value
                    selectedName = childNode.getTextContent();
                    break;
            }
        }

        //an "open" attribute on the choiceList widget makes it a list
        boolean listMode = false;
        // Only the first ui child is inspected, through lookForChild.
        Node uiNode = XFAFormStream.lookForChild(node, 3732);
        if (uiNode != null) {
            for (int i = 0; i < uiNode.getChildNodes().getLength(); i++) {
                Node widgetNode = uiNode.getChildNodes().item(i);
                switch (widgetNode.getNodeName().hashCode()) {
                    case 535284191:
                        for (int x = 0; x < widgetNode.getAttributes().getLength(); x++) {
                            switch (widgetNode.getAttributes().item(x).getNodeName().hashCode()) {
                                case 3417674:
                                    listMode = true;
                                    break;
                            }
                        }
                        break;
                }
            }
        }

        // updateFormBasics runs after the child scan but before type and flags are set, so the
        // list mode is already known.
        updateFormBasics();

        //add type properties
        setType(4920, true);

        // A list gets flag 22 and the list subtype from FormFactory; otherwise flag 18 and subtype
        // 2.
        if (!listMode) {
            setFlag(18, true);
            subtype = 2;
        } else {
            setFlag(22, true);
            subtype = FormFactory.LIST;
        }

        //create item names and export key to maps. start with display names
        //the first item represents the export key and the second is the display value
        Node choiceNode = (!choiceListNodes.isEmpty()) ? choiceListNodes.get(0) : null;
        // Keys are display names, or export keys when a key list exists. A duplicate name keeps
        // the index of its last occurrence.
        Map<String, Integer> optionsMap = new HashMap<>();
        if (choiceNode != null) {

            //collect names and associate index number
            List<byte[]> dispArray = new ArrayList<>();
            // Empty or null texts are skipped, and the index advances only for kept entries, so
            // the indices match dispArray positions.
            int index = 0;
            for (int i = 0; i < choiceNode.getChildNodes().getLength(); i++) {
                String name = choiceNode.getChildNodes().item(i).getTextContent();
                if (name != null && !name.isEmpty()) {
                    dispArray.add(name.getBytes());
                    optionsMap.put(name, index); //put in items map
                    index++;
                }
            }
            // Holds one byte array per kept display text, in document order.
            Object[] dispArrayObj = dispArray.toArray();
            Object[] dispArrayBaseObj = new Object[dispArrayObj.length];

            //check for export keys
            Node keyListNodes = (choiceListNodes.size() == 2) ? choiceListNodes.get(1) : null;
            // With a key list, each option becomes a pair of export key bytes and display bytes
            // matched by position, and optionsMap is rebuilt on the keys. For example, keys Y and
            // N with displays Yes and No give [Y,Yes], [N,No], with Y at 0 and N at 1.
            if (keyListNodes != null && keyListNodes.getNodeName().hashCode() == 100526016) {

                // The map is cleared so that display names cannot be matched once keys exist.
                optionsMap.clear();

                //build the to be encoded object array
                Object[] pdfArrayToBe = new Object[dispArrayObj.length];
                index = 0;
                for (int i = 0; i < keyListNodes.getChildNodes().getLength(); i++) {
                    String childName = keyListNodes.getChildNodes().item(i).getTextContent();
                    if (childName != null && !childName.isEmpty()) {
                        dispArrayBaseObj[index] = childName.getBytes();
                        pdfArrayToBe[index] = new Object[]{dispArrayBaseObj[index], dispArrayObj[index]};
                        optionsMap.put(childName, index); //put in items map
                        index++;
                    }
                }

                // The option pairs are stored under the options key used again below for a
                // data-only choice.
                setObjectArray(2048068, pdfArrayToBe);

            } else {

                //both displays map to each other
                Object[] pdfArrayToBe = new Object[optionsMap.size()];
                // Without keys, each option pairs its display text with itself.
                for (int i = 0; i < optionsMap.size(); i++) {
                    pdfArrayToBe[i] = new Object[]{dispArrayObj[i], dispArrayObj[i]};
                }
                setObjectArray(2048068, pdfArrayToBe);
            }

        }

        // Drawing follows the shared order: border, input box, caption, mattes.
        if (dvr != null)
            XFADraw.drawBorder(dvr, node, fullBound);
        drawForm();

        drawFormCaption();

        completeFormBorder();

        // The values map is read after the options are stored, so it reflects them; formData and
        // the value child are looked up in it.
        Map valMap = getValuesMap(true);
        //get the font and do the caption draw if there is one
        XFontInfo dataFontInfo = box.getFormFontInfo();
        // With no bound data, the value child is selected only when the values map contains it.
        if (formData == null) {
            if (selectedName != null && valMap != null && valMap.get(selectedName) != null) {
                setSelectedItem(selectedName);
                setTextStreamValue(5137, createFakeDAforXFA(dataFontInfo, (String) valMap.get(selectedName), formHAlign));
            }
        } else {
            // Bound data is selected as given. Its index is found by an exact match, then by an
            // upper-case match. For example, "y" finds key "Y" at 0 and formData becomes "Y" for
            // the lookup that follows.
            if (valMap != null) {
                setSelectedItem(formData);
                if (optionsMap.containsKey(formData)) {
                    setSelectedIndex(optionsMap.get(formData));
                } else if (optionsMap.containsKey(formData.toUpperCase())) {
                    setSelectedIndex(optionsMap.get(formData.toUpperCase()));
                    // formData is rewritten so the values map lookup below uses the matching key.
                    formData = formData.toUpperCase();
                }
                String valueData = (String) valMap.get(formData);
                if (valueData != null) {
                    setTextStreamValue(5137, createFakeDAforXFA(dataFontInfo, valueData, formHAlign));
                }
            } else {

                //update selected item name
                Object[] opt = new Object[1];
                // Without a values map, the data becomes the only option, paired with itself, and
                // is selected at index 0.
                opt[0] = new Object[]{formData.getBytes(), formData.getBytes()};
                setObjectArray(2048068, opt);
                setSelectedIndex(0);

                //set
                setTextStreamValue(5137, createFakeDAforXFA(dataFontInfo, getSelectedItem(), formHAlign));
            }
        }

        //create the custom appearances of the form field with the font.
        XFAFormStream.setupAppearances(this, false, box.getFormFontInfo());
    }

    /**
     * A date or time field: formData falls back to the text of the first descendant named date,
     * and it is reformatted only when both picture patterns are present.
     */
    private  void updateDateTimeEdit() {

        // Read back through isDateTimeField().
        isDateTimeField = true;

        //only draw box if not acrobat pro
        if (!readOnly && XFAFormStream.acrobatProMode)
            setBackgroundColor("(222,229,255)");

        // Must run first, because it sets inputPicture and outputPicture, which are used below.
        updateFormBasics();

        //add type properties
        setType(9288, true);
        // Flags 13 and 14 are both cleared here, as in the numeric field.
        setFlag(13, false);
        setFlag(14, false);

        // getElementsByTagName searches all descendants, so a date element at any depth under the
        // field is used.
        if (formData == null) {
            Node childNode = fieldEle.getElementsByTagName("date").item(0);
            if (childNode != null) {
                formData = childNode.getTextContent();
            }
        }
        // The value is stored under key 38 before drawing; the text stream under key 5137 is built
        // only after the bounds have been shrunk.
        if (formData != null) {
            if (inputPicture != null && outputPicture != null) {
                formData = XFormCalc.getFormattedDateTime(inputPicture, outputPicture, formData);
            }

            setTextStreamValue(38, formData);
        }

        if (dvr != null)
          XFADraw.drawBorder(dvr, node, fullBound);

        drawForm();

        drawFormCaption();

        completeFormBorder();

        // createFakeDAforXFA measures against the bounding rectangle, so it runs after drawForm
        // has set the input box.
        if (formData != null) {
            setTextStreamValue(5137, createFakeDAforXFA(box.getFormFontInfo(), formData, formHAlign));
        }

        // Shares subtype 3 with the numeric field.
        subtype = 3;

        XFAFormStream.setupAppearances(this, false, box.getFormFontInfo());
    }

    /**
     * An image field gets only its border drawn; no type, value, caption or appearance is set.
     */
    private void updateImageEdit() {
        if (dvr != null)
            XFADraw.drawBorder(dvr, node, fullBound);
    }

    /**
     * A numeric field: the output picture formats the value. Without a picture, a value containing
     * ".00" is cut at its first dot.
     */
    private  void updateNumericEdit() {

        //only draw box if not acrobat pro
        if (!readOnly && XFAFormStream.acrobatProMode)
            setBackgroundColor("(222,229,255)");


        // Must run before the formatting below, because it reads outputPicture.
        updateFormBasics();

        //add type properties
        setType(9288, true);
        setFlag(13, false);
        setFlag(14, false);

        // The numeric marker is set together with the text type.
        setNumericField(true);

        if (outputPicture != null) {
            formData = XFormCalc.getFormattedNumeric(outputPicture, formData);
        } else if (formData != null && formData.contains(".00")) {
            // For example "12.00" becomes "12", and so does "1.005", because the cut is at the
            // first '.'.
            formData = formData.substring(0, formData.indexOf('.'));
        }


        if (dvr != null)
            XFADraw.drawBorder(dvr, node, fullBound);
        drawForm();

        drawFormCaption();

        completeFormBorder();

        // Assigned after the caption is drawn, so caption drawing saw the earlier subtype.
        subtype = 3;

        if (formData != null) {
            setTextStreamValue(38, formData);
            setTextStreamValue(5137, createFakeDAforXFA(box.getFormFontInfo(), formData, formHAlign));
        }

        XFAFormStream.setupAppearances(this, false, box.getFormFontInfo());
    }

    /**
     * A password field: flag 14 is set, and subtype 6 makes createFakeDAforXFA replace each
     * character with '*'.
     */
    private  void updatePasswordEdit() {

        //only draw box if not acrobat pro
        if (!readOnly && XFAFormStream.acrobatProMode)
            setBackgroundColor("(222,229,255)");


        updateFormBasics();

        //add type properties
        setType(9288, true);
        setFlag(13, false);
        // Flag 14 is set only for the password field; the text and numeric fields clear it.
        setFlag(14, true);

        if (dvr != null)
            XFADraw.drawBorder(dvr, node, fullBound);
        drawForm();

        drawFormCaption();

        completeFormBorder();

        // Assigned after drawFormCaption, so the caption stream built through drawEmbeddedText is
        // not masked; only calls made after this point are.
        subtype=6;

        XFAFormStream.setupAppearances(this, false, box.getFormFontInfo());
    }

    /**
     * A signature field: the input box, caption and mattes are set up, but unlike the edit fields
     * no border is drawn through XFADraw and no value is read.
     */
    private  void updateSignature() {

        //only draw box if not acrobat pro
        if (!readOnly && XFAFormStream.acrobatProMode)
            setBackgroundColor("(222,229,255)");

        updateFormBasics();

        // Type code for this widget, set after updateFormBasics as in the other fields.
        setType(2308407, true);

        drawForm();

        drawFormCaption();

        completeFormBorder();

        // Assigned after the caption has been drawn.
        subtype=11;

        XFAFormStream.setupAppearances(this, false, box.getFormFontInfo());
    }

    /**
     * A text field: flag 13 follows the box's multiline setting. The value comes from formData,
     * formatted by the output picture, or else from the value child.
     */
    private void updateTextEdit() {

        //only draw box if not acrobat pro
        if (!readOnly && XFAFormStream.acrobatProMode)
            setBackgroundColor("(222,229,255)");


        updateFormBasics();

        //add type properties
        setType(9288, true);
        // Flag 13 is set from the box's multiline setting; the other edit fields clear it.
        setFlag(13, box.isContainMultiline());
        setFlag(14, false);

        if (dvr != null)
            XFADraw.drawBorder(dvr, node, fullBound);

        drawForm();

        drawFormCaption();

        completeFormBorder();

        // Formatting happens after the drawing steps and uses the outputPicture read by
        // updateFormBasics.
        if (outputPicture != null) {
            formData = XFormCalc.getFormattedText(outputPicture, formData);
        }

        // Bound data wins over the value child.
        if(formData!=null){
            setTextStreamValue(38, formData);
        }else{
            // Without bound data, each value child's children are scanned. The last child matching
            // either hash code supplies the text, so later value children overwrite earlier ones.
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                Node childNode = node.getChildNodes().item(i);

                switch (childNode.getNodeName().hashCode()) {
                    case 111972721: //value
                        if (childNode.hasChildNodes()) {
                            Node sNode = null;
                            for (int x = 0; x < childNode.getChildNodes().getLength(); x++) {
                                Node topNode = childNode.getChildNodes().item(x);
                                switch (topNode.getNodeName().hashCode()) {
                                    case -1290477827:
                                        sNode = topNode;
                                        break;
                                    case 3556653: //text
                                        sNode = topNode;
                                        break;
                                }
                            }
                            if (sNode != null) {
                                formData = sNode.getTextContent();
                                setTextStreamValue(38, formData);
                            }
                        }
                        break;
                }
            }
        }

        // Subtype 5 is set before the text stream below is built.
        subtype=5;

        if(formData!=null)
            setTextStreamValue(5137, createFakeDAforXFA(box.getFormFontInfo(), formData, formHAlign));

        //create the custom appearances of the form field with the font
        XFAFormStream.setupAppearances(this,false,box.getFormFontInfo());
    }

    /**
     * Sets the field font from the box's form font, then walks the direct children and copies what
     * later steps need into fields: the border's edge thickness, stroke and fill as caption border
     * values; picture patterns; ui border data through scanUINodes; value alignment; and the first
     * caption's placement, reserve, alignment, font and text. When the caption has no font, the
     * form font is used for it.
     */
    private void updateFormBasics() {

        // The Java font is built from the form font's typeface, weight and size; its font name is
        // what setFontName receives.
        Font font = new Font(box.getFormFontInfo().getTypeFace(), box.getFormFontInfo().getWeight()
                , box.getFormFontInfo().getSize());
        setTextFont(font);
        setFontName(font.getFontName());
        setTextSize(font.getSize());

        //cbox caption
        NodeList fullNodeList = node.getChildNodes();
        // Only the first caption child is read; later caption children are skipped.
        boolean foundCap = false;

        for (int i = 0; i < fullNodeList.getLength(); i++) {

            Node innerNode = fullNodeList.item(i);

            switch (innerNode.getNodeName().hashCode()) {
                // Each edge attribute matched by hash overwrites the previous one, so with several
                // edges the last edge's values remain.
                case -1383304148: { //border

                    for (int k = 0; k < innerNode.getChildNodes().getLength(); k++) {
                        Node nodeI = innerNode.getChildNodes().item(k);

                        switch (nodeI.getNodeName().hashCode()) {
                            case 3108285: { //edge
                                for (int m = 0; m < nodeI.getAttributes().getLength(); m++) {
                                    Node edgeVal = nodeI.getAttributes().item(m);

                                    switch (edgeVal.getNodeName().hashCode()) {
                                        case -1007552652: {
                                            // The thickness is converted to points, but only the
                                            // stroke and fill are used by updateButton.
                                            captionBorderThickness = XFAUtils.convertToPoints(edgeVal.getNodeValue());
                                            break;
                                        }
                                        case -891980232: {
                                            captionBorderStrokeStr = edgeVal.getNodeValue();
                                            break;
                                        }
                                    }
                                }

                                break;
                            }
                            case 3143043: { //fill

                                // Only the fill child found by lookForChild is read, and only its
                                // attribute matched by the value hash.
                                Node colorNode = XFAFormStream.lookForChild(nodeI, 94842723);

                                if (colorNode != null && colorNode.hasAttributes()) {
                                    for (int k_prod = 0; k_prod < colorNode.getAttributes().getLength(); k_prod++) {
                                        switch (colorNode.getAttributes().item(k_prod).getNodeName().hashCode()) {
                                            case 111972721: {
                                                captionBorderFillStr = colorNode.getAttributes().item(k_prod).getNodeValue();
                                                break;
                                            }
                                        }
                                    }
                                }

                                break;
                            }
                        }

                    }
                    break;
                }

                // The child with this hash is searched for a picture child, whose text becomes the
                // output pattern.
                case -1268779017: {
                    for (int n = 0; n < innerNode.getChildNodes().getLength(); n++) {
                        Node pictureNode = innerNode.getChildNodes().item(n);
                        switch (pictureNode.getNodeName().hashCode()) {
                            case -577741570: {
                                outputPicture = pictureNode.getTextContent();
                                break;
                            }
                        }
                    }
                    break;
                }

                // scanUINodes reads the ui node's border into the form border fields before its
                // picture child is read.
                case 3732: { //ui
                    scanUINodes(innerNode);

                    for (int n = 0; n < innerNode.getChildNodes().getLength(); n++) {
                        Node node6 = innerNode.getChildNodes().item(n);
                        switch (node6.getNodeName().hashCode()) {
                            case -577741570: {
                                inputPicture = node6.getTextContent();
                                break;
                            }
                        }
                    }
                    break;
                }

                // Horizontal alignment also sets int 33: 0 for left, 1 for center, 2 for right.
                // Unrecognised values leave both unchanged.
                case 3433440: { //form alignment
                    if (innerNode.hasAttributes()) {
                        NamedNodeMap paraAttrs = innerNode.getAttributes();
                        for (int r = 0; r < paraAttrs.getLength(); r++) {
                            String value = paraAttrs.item(r).getNodeValue();
                            switch (paraAttrs.item(r).getNodeName().hashCode()) {
                                case -1254185091: { //horizontal
                                    switch (value.hashCode()) {
                                        case -1364013995: {
                                            formHAlign = -1364013995;
                                            setIntNumber(33, 1);
                                            break;
                                        }
                                        case 3317767: {
                                            formHAlign = 3317767;
                                            setIntNumber(33, 0);
                                            break;
                                        }
                                        case 108511772: {
                                            formHAlign = 108511772;
                                            setIntNumber(33, 2);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Vertical value alignment is stored only as formVAlign; no int
                                // number is written for it.
                                case -853376977: { //vertical
                                    switch (value.hashCode()) {
                                        case -1383228885: {
                                            formVAlign = -1383228885;
                                            break;
                                        }
                                        case -1074341483: {
                                            formVAlign = -1074341483;
                                            break;
                                        }
                                        case 115029: {
                                            formVAlign = 115029;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }

                // The caption child supplies the placement and reserve from its attributes,
                // alignment, font and text from its children.
                case 552573414: { //caption

                    //only the first caption is used
                    if (foundCap)
                        break;
                    foundCap = true;
                    if (innerNode.hasAttributes()) {
                        NamedNodeMap attrsCaption = innerNode.getAttributes();
                        for (int r = 0; r < attrsCaption.getLength(); r++) {
                            switch (attrsCaption.item(r).getNodeName().hashCode()) {
                                case 1792938725: {
                                    // An unrecognised placement value becomes a hash that no case
                                    // matches. drawForm then shrinks the box from the left by
                                    // default, while drawFormCaption leaves the caption box as the
                                    // whole field.
                                    captionPlace = attrsCaption.item(r).getNodeValue().hashCode();
                                    break;
                                }
                                case 1097075900: {
                                    // Converted to points; a non-zero value here stops drawForm
                                    // from measuring the caption.
                                    reserveValue = XFAUtils.convertToPoints(attrsCaption.item(r).getNodeValue());
                                    break;
                                }
                            }
                        }
                    }

                    // Alignment values not listed keep the defaults or earlier values.
                    for (int k = 0; k < innerNode.getChildNodes().getLength(); k++) {
                        Node nodeI = innerNode.getChildNodes().item(k);

                        switch (nodeI.getNodeName().hashCode()) {

                            case 3433440: { //caption alignment
                                if (nodeI.hasAttributes()) {
                                    NamedNodeMap map = nodeI.getAttributes();
                                    for (int r = 0; r < map.getLength(); r++) {
                                        String name = map.item(r).getNodeName();
                                        String value = map.item(r).getNodeValue();
                                        switch (name.hashCode()) {
                                            case -1254185091: {
                                                switch (value.hashCode()) {
                                                    case 3317767: {
                                                        captionHAlign = 3317767;
                                                        break;
                                                    }
                                                    case -1364013995: {
                                                        captionHAlign = -1364013995;
                                                        break;
                                                    }
                                                    case 108511772: {
                                                        captionHAlign = 108511772;
                                                        break;
                                                    }
                                                }

                                                break;
                                            }
                                            case -853376977: {
                                                switch (value.hashCode()) {
                                                    case -1383228885: {
                                                        captionVAlign = -1383228885;
                                                        break;
                                                    }
                                                    case -1074341483: {
                                                        captionVAlign = -1074341483;
                                                        break;
                                                    }
                                                    case 115029: {
                                                        captionVAlign = 115029;
                                                        break;
                                                    }
                                                }

                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }


                            case 3148879: { //font
                                // A caption font replaces capFontInfo and stops the fallback to
                                // the form font at the end.
                                capFontInfo = XFontInfo.getFontInfoFromNode(nodeI);
                                foundCaptionFont = true;
                                break;
                            }

                            case 111972721: { //value
                                // Buttons keep only the trimmed text of the matched child. Other
                                // widgets serialize the child's body element as markup without an
                                // XML declaration and mark the caption as HTML.
                                Node exDataNode = XFAFormStream.lookForChild(nodeI, -1290477827);
                                if (exDataNode != null) {
                                    if (box.getWidgetSubType() == -1377687758) {
                                        captionData = exDataNode.getTextContent().trim();
                                    } else {

                                        // Any exception during serialization falls back to plain
                                        // trimmed text and clears the HTML mark.
                                        TransformerFactory tf = TransformerFactory.newInstance();
                                        Transformer transformer = null;
                                        try {
                                            transformer = tf.newTransformer();
                                            java.io.StringWriter writer = new StringWriter();
                                            transformer.setOutputProperty("omit-xml-declaration", "yes");
                                            Node bodyNode=XFAFormStream.lookForChild(exDataNode,3029410);
                                            transformer.transform(new DOMSource(bodyNode), new StreamResult(writer));
                                            captionData= writer .toString();
                                            isCaptionHTML=true;
                                        } catch (Exception e) {
                                            isCaptionHTML=false;
                                            captionData = exDataNode.getTextContent().trim();
                                        }
                                    }
                                } else {
                                    // Without the matched child, a text child is used as is,
                                    // untrimmed.
                                    Node textNode = XFAFormStream.lookForChild(nodeI, 3556653);
                                    if (textNode != null) {
                                        captionData = textNode.getTextContent();
                                    }
                                }
                                break;
                            }

                        }

                    }
                    break;
                }

            }
        }

        // The fallback must come after the loop, because the font child can appear in any order
        // among the caption's children.
        if(!foundCaptionFont)
            capFontInfo=box.getFormFontInfo();
    }

    /**
     * Applies the form border width, fill and stroke, then derives the four edge flags from the
     * first border found under the ui child. When no border exists at all, every edge is shown. It
     * runs after drawFormCaption in each update method that calls it.
     */
    private void completeFormBorder() {

        // The thickness is truncated to int and written both into the dictionary entry and as the
        // border width.
        getDictionary(4643).setIntNumber(39, (int) formBorderThickness);
        setBorderWidth((int) formBorderThickness);

        if (formBorderFillStr != null)
            setBackgroundColor(formBorderFillStr);
        if (formBorderStrokeStr != null) {

            // The color array is stored only when a stroke value exists, together with the stroke.
            getDictionary(7451).setFloatArray(4627, new float[]{0.6f, 0.6f, 0.7f});

            setBorderStroke(formBorderStrokeStr);

        }
        //check the  mattes
        boolean foundBorder = false;
        // The loop runs over the field's children; the local node shadows the field inside the
        // loop body.
        for (int z = 0; z < node.getChildNodes().getLength(); z++) {
            Node node = this.node.getChildNodes().item(z);

            switch (node.getNodeName().hashCode()) {
                // A direct border child only marks a border as found and leaves the mattes
                // unchanged.
                case -1383304148: { //border
                    foundBorder = true;
                    break;
                }
                case 3732: { //ui
                    // Searches all descendants of the ui child and uses only the first border
                    // found.
                    NodeList borderList = ((Element) node).getElementsByTagName("border");
                    if (borderList.getLength() > 0) {
                        foundBorder = true;
                        Element borderElement = (Element) borderList.item(0);
                        // A hidden border keeps the current mattes; this break leaves only the
                        // switch, so the loop goes on.
                        if (borderElement.getAttribute("presence").equals("hidden")) {
                            break;
                        }

                        //check mattes
                        NodeList edgeNodes = borderElement.getElementsByTagName("edge");
                        // No edges shows all four sides; a single edge turns all four sides on or
                        // off together.
                        if (edgeNodes.getLength() == 0) {
                            internalMattes = new int[]{1, 1, 1, 1};
                        } else if (edgeNodes.getLength() == 1) { //just one matte
                            Element edge = ((Element) edgeNodes.item(0));
                            if (edge.getAttribute("presence").equals("hidden")) {
                                internalMattes = new int[]{0, 0, 0, 0};
                            } else {
                                internalMattes = new int[]{1, 1, 1, 1};
                            }
                        } else if (edgeNodes.getLength() > 1) { //more than one parameter
                            // Several edges map in order to the first four slots. A visible edge
                            // sets its slot to 1, and a hidden edge leaves the slot unchanged. For
                            // example, three edges with the second hidden give {1,0,1,0} from the
                            // initial zeros.
                            for (int k = 0; k < Math.min(edgeNodes.getLength(), 4); k++) {
                                Element edge = ((Element) edgeNodes.item(k));
                                if (edge.getAttribute("presence").equals("hidden")) {
                                    //do nothing
                                } else {
                                    internalMattes[k] = 1;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Without any border child or ui border, all four edges are shown.
        if (!foundBorder) //no border registration so all mattes set
            internalMattes = new int[]{1, 1, 1, 1};

        setMatteBorderDetails(internalMattes);
    }


    /**
     * Places the caption in the outer box by placement, reserve and margins, records it on the
     * object, and draws it when a renderer exists. It must run after drawForm, which may compute
     * reserveValue.
     */
    public void drawFormCaption() {

        // Starts from the outer box, not from coordsXYWH, which drawForm has already shrunk.
        double[] finalBound = new double[]{fullBound[0], fullBound[1], fullBound[2], fullBound[3]};

        // Nothing is recorded or drawn for an invisible field or one without a caption.
        if (captionData != null && isVisible) {
            switch (captionPlace) {
                // The bottom caption is reserveValue high at the box's bottom edge, inset by the
                // left and bottom margins, with both side margins taken from the width.
                case -1383228885: //bottom
                    finalBound[3] = reserveValue;
                    finalBound[0] += box.getMarginLeft();
                    finalBound[1] += box.getMarginBottom();
                    finalBound[2] = finalBound[2] - box.getMarginLeft() - box.getMarginRight();
                    break;
                case 115029: //top
                    // The top caption starts reserveValue below the box's top edge and then moves
                    // down by the top margin.
                    finalBound[1] += finalBound[3] - reserveValue;
                    finalBound[3] = reserveValue;
                    finalBound[0] += box.getMarginLeft();
                    finalBound[1] -= box.getMarginTop();
                    finalBound[2] = finalBound[2] - box.getMarginLeft() - box.getMarginRight();
                    break;
                case 108511772: //right
                    // The right caption starts reserveValue from the right edge, shifted left by
                    // the right margin, and its width also loses the right margin.
                    finalBound[0] += (finalBound[2] - reserveValue);
                    finalBound[2] = reserveValue;
                    finalBound[0] -= box.getMarginRight();
                    finalBound[1] += box.getMarginBottom();
                    finalBound[2] -= box.getMarginRight();
                    finalBound[3] = finalBound[3] - box.getMarginTop() - box.getMarginBottom();
                    break;
                case 3317767: //left, the default case
                    // Example: box (10,20,200,30), reserve 50, margins left 2, top 1, bottom 1
                    // give the caption box (12,21,50,28).
                    finalBound[2] = reserveValue;
                    finalBound[0] += box.getMarginLeft();
                    finalBound[1] += box.getMarginBottom();
                    finalBound[3] = finalBound[3] - box.getMarginTop() - box.getMarginBottom();
                    break;
            }

            // Only plain right-aligned captions are trimmed, so trailing spaces do not push the
            // text away from the right edge.
            if (captionHAlign==108511772 && !isCaptionHTML) {
                captionData = captionData.trim();
            }

            // the caption and its box go with the field, for an output that shows them itself
            setNormalCaption(captionData);
            setCaptionBounds(finalBound);
            if (dvr == null) {
                return;
            }

            // The markup flag picks the layout: parseHTML for runs with their own fonts, alignText
            // for one font.
            if (isCaptionHTML) {
                parseHTML(finalBound, capFontInfo, captionData, captionHAlign, captionVAlign);
            } else {

                GraphicsState gs = new GraphicsState(0, 0);
                gs.setFillType(GraphicsState.STROKE);

                alignText(finalBound, capFontInfo, captionHAlign, captionVAlign, captionData);
            }
        }
    }

    /**
     * Works out the input box: measures the caption when no reserve is set, takes the reserve from
     * the side the caption sits on, removes the margins, and writes the result into both the
     * bounds and coordsXYWH. Each call shrinks coordsXYWH again, so each update method calls it
     * once.
     */
    public void drawForm() {

        // Works on a copy so the arithmetic below starts from the current coordsXYWH.
        double[] restBound = new double[]{coordsXYWH[0], coordsXYWH[1], coordsXYWH[2], coordsXYWH[3]};

        // A reserve given by the caption node is kept; only a zero reserve is measured here.
        if (reserveValue == 0) {

            if (captionData != null) {
                if (isCaptionHTML) {
                    // For markup, the laid-out size is used: width for side captions, height for
                    // top and bottom captions.
                    Dimension exDataDimension = findExdataDimension(coordsXYWH, box, capFontInfo, captionData, captionHAlign, captionVAlign);
                    if (captionPlace == 108511772 || captionPlace == 3317767) {
                        reserveValue = exDataDimension.getWidth();
                    } else if (captionPlace == 115029 || captionPlace == -1383228885) {
                        reserveValue = exDataDimension.getHeight();
                    }
                } else {
                    if (captionPlace == 108511772 || captionPlace == 3317767) {
                        // For plain text, a side caption reserves the text's measured width and a
                        // top or bottom caption reserves one font size.
                        reserveValue = XFAFormStream.getTempTotalWidth(capFontInfo, captionData,decoder,fontCache,pdfFontFactory);
                    } else if (captionPlace == 115029 || captionPlace == -1383228885) {
                        reserveValue = capFontInfo.getSize();
                    }
                }
                // The reserve is capped at the field width, for top and bottom captions too.
                if (reserveValue > coordsXYWH[2]) {
                    reserveValue = coordsXYWH[2];
                }
            }
        }

        // Only left and top captions move the rotation origin, by the negative reserve truncated
        // to int.
        if (reserveValue > 0) {
            switch (captionPlace) {
                case 3317767: //left
                    setRotationOriginX((int) (-reserveValue));
                    break;
                case 115029: //top
                    setRotationOriginY((int) (-reserveValue));
                    break;
            }
        }
        //resolve based on length of caption
        switch (captionPlace) {

            // For example, box (10,20,200,30), a left reserve of 48 and margins left 2, right 2,
            // top 1, bottom 1 give (60,21,148,28). A top caption keeps y and reduces only the
            // height.
            case 3317767: //left
                restBound[0] += reserveValue;
                restBound[2] -= reserveValue;
                break;
            case 115029: //top
                restBound[1] = restBound[1];
                restBound[3] -= reserveValue;
                break;
            case 108511772: //right
                restBound[0] = restBound[0];
                restBound[2] -= reserveValue;
                break;
            case -1383228885: //bottom
                restBound[1] += reserveValue;
                restBound[3] -= reserveValue;
                break;
            default:
                restBound[0] += reserveValue;
                restBound[2] -= reserveValue;
                break;
        }

        // Margins are taken after the reserve, from both sides of each axis.
        restBound[0] += box.getMarginLeft();
        restBound[1] += box.getMarginBottom();
        restBound[2] = restBound[2] - box.getMarginRight() - box.getMarginLeft();
        restBound[3] = restBound[3] - box.getMarginTop() - box.getMarginBottom();

        this.setXYWH(restBound);
        // Copied back so later steps, and a later drawForm call, see the shrunk box.
        System.arraycopy(restBound, 0, this.coordsXYWH, 0, 4);

    }

    //getters
    public String getName(){
        return this.name;
    }


    /**
     * Builds a small text stream for the value or caption. The message is escaped, each line is
     * placed by the alignment, and the stream is prefixed with the text color, the Arial font name
     * and the font size. It returns null when the Cp1252 encoding is unavailable.
     */
    public byte[] createFakeDAforXFA(XFontInfo xFontInfo,String message,int halignValue){

        //escape parenthesis
        message=message.replace("(","\\(").replace(")","\\)");
        //replace carriage returns
        message=message.replace('\r','\n');

        // A blank line becomes a single space because StringTokenizer drops empty tokens, which
        // would lose the line.
        message=message.replace("\n\n","\n \n");

        //mask password content
        if(subtype==4 || subtype==6){
            // The regex dot does not match line breaks, so masking keeps the line structure.
            message=message.replaceAll(".","*");
        }

        String beginStream;

        // Alignment is measured against the object's current bounding rectangle, so this should be
        // called after drawForm.
        double totalWidth=getBoundingRectangle().width;

        // One line: the text is offset by Td only when the computed start is positive. For
        // example, width 100 with text width 40 right-aligned gives "55.0 0 Td (text)Tj ".
        if(!message.contains("\n")){

            // The single-line width is measured with the caption font info, while the lines below
            // use the font info passed in.
            double textWidth = XFAFormStream.getPdfFontTotalWidth(capFontInfo, message,decoder,fontCache,pdfFontFactory);

            double startTx=0;
            // Left and other alignments keep a start of 0, which means no Td is written.
            switch (halignValue){
                case 108511772: //right
                    startTx=(totalWidth-textWidth-5);
                    break;
                case -1364013995: //center
                    startTx=((totalWidth-textWidth)/2.0)-5;
                    break;
            }
            if(startTx>0)
                beginStream= startTx+" 0 Td "
                    +'(' + message +")Tj ";
            else
                beginStream= '(' + message +")Tj ";

        }else{
            // Several lines: each Td moves by the change in start from the previous line and down
            // by one font size. For example, centred in width 100 with line widths 40 and 20 at
            // size 10 gives "25.0 -10 Td" then "10.0 -10 Td".
            StringTokenizer tokenizer = new StringTokenizer(message, "\n");
            StringBuilder yLoc = new StringBuilder(message.length());
            // startTx is kept across lines and stays 0 for left alignment.
            double prevStart=0,startTx=0;
            //add data per line
            while (tokenizer.hasMoreTokens()) {
                String  nextToken= tokenizer.nextToken();
                double singleWidth = XFAFormStream.getPdfFontTotalWidth(xFontInfo, nextToken,decoder,fontCache,pdfFontFactory);
                switch (halignValue){
                    case -1364013995: //center
                        startTx=((totalWidth-singleWidth)/2.0)-5;
                        break;
                    case 108511772: //right
                        startTx=(totalWidth-singleWidth-5);
                        break;
                }
                // A negative start is clamped to 0, so text wider than the field starts at the
                // left edge.
                if(startTx<0)
                    startTx=0;
                double diff=startTx-prevStart;
                yLoc.append(diff+" -"+xFontInfo.getSize()+" Td ");
                prevStart=startTx;
                yLoc.append(" [(" + nextToken + ")]TJ ");
            }
            beginStream =yLoc.toString();
        }

        // The components are written as integers from 0 to 255; black is used when no text color
        // is set.
        Color textColor=getTextColor();
        if(textColor==null)
            textColor= Color.BLACK;

        //resolve font
        XFAFormStream.resolveFont(xFontInfo, this.decoder,fontCache,pdfFontFactory);

        // The stream always names Arial, whatever face the font info holds; resolveFont above is
        // run for the font info only.
        String stream="BT "+textColor.getRed()+" "+ textColor.getGreen()+" "+
                textColor.getBlue()+" rg "+"Arial" + " " + xFontInfo.getSize() + " Tf 1 TFS "
                + beginStream;

        //byte representations differ between Windows and other systems
        if(DecoderOptions.isRunningOnWindows) {
            // On Windows the platform default charset is used; elsewhere Cp1252.
            return stream.getBytes();
        }
        else {
            try {
                return stream.getBytes("Cp1252");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Draws one caption run at (cellX, cellY). The font is resolved first, and the text matrix is
     * scaled by the font size with Tfs 1. The stream bytes from createFakeDAforXFA go to the
     * decoder and are also stored under key 5137, so the last run drawn overwrites earlier ones.
     */
    private void drawEmbeddedText(float[][] trm
            , int cellX, int cellY, GraphicsState gs, String captionData, XFontInfo capFontInfo) {

        //resolve font for this caption
        PdfFont currentFontData = XFAFormStream.resolveFont(capFontInfo, this.decoder, fontCache,pdfFontFactory);
        // The caller's graphics state, with its fill type and color, is handed to the decoder
        // before any text is decoded.
        textDecoder.setGS(gs);

        TextState textState = new TextState();

        textState.setTfs(1.0f);

        // The row order is the scale x, then the scale y, then the translation, so the text starts
        // at the given cell with the font size as its scale.
        textState.Tm = new float[][]{
                {capFontInfo.getSize(), 0, 0}, {0, capFontInfo.getSize(), 0}, {cellX, cellY, 1}
        };
        textState.setTMAtLineStart();

        if (captionData != null) {
            byte[] data = createFakeDAforXFA(capFontInfo, captionData,captionHAlign);
            // Stored on the object before decoding; update methods that call this first and set
            // 5137 later replace it with the value stream.
            setTextStreamValue(5137, data);
            textDecoder.TJ(textState, currentFontData, data, 0, data.length, false);
        }
    }

    public Node getNode() {
        return node;
    }

    /**
     * Draws a plain caption in one font inside finalBound. A caption that fits on one line is
     * positioned directly by the alignments. Longer text is broken into lines by
     * XFAFormStream.getTotalLines, and those lines are stacked downward, one font size apart.
     */
    public void alignText(double[] finalBound, XFontInfo capFontInfo,int captionHAlign, int captionVAlign, String captionData) {
        GraphicsState gs=new GraphicsState();
        gs.setFillType(GraphicsState.FILL);
        gs.nonstrokeColorSpace.setColor(capFontInfo.getColor());

        // finalBound holds x, y, width and height, with y at the bottom of the box.
        double xStart=finalBound[0];
        double yStart=finalBound[1];
        double totalWidth=finalBound[2];
        double totalHeight=finalBound[3];

        // The scale is the font size; the translation cells are filled below.
        float[][] trm=new float[3][3];
        trm[0][0]=capFontInfo.getSize();
        trm[1][1]=capFontInfo.getSize();

        //get descent
        Font captionFont = new Font(capFontInfo.getTypeFace(), capFontInfo.getWeight(), capFontInfo.getSize());
        AffineTransform af = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(af, false, false);

        // The descent comes from an AWT font on a sample string containing descenders. It lifts
        // single lines off the bottom edge.
        float descent = captionFont.getLineMetrics("Ayfgqp", frc).getDescent();

        //get total height
        double fontSize = captionFont.getSize();

        // The total width of the whole text is measured once, for centring or right-aligning a
        // single line.
        double totalWidthOfWord= XFAFormStream.getTempTotalWidth(capFontInfo,captionData,decoder,fontCache,pdfFontFactory);

        // Lines are keyed from 1 in order; a single entry means the text fits or is left whole.
        HashMap<Integer, String> totalLines = XFAFormStream.getTotalLines(totalWidth, captionData, capFontInfo,decoder,fontCache,pdfFontFactory);

        if(totalLines.size()==1){

            //then set x
            switch (captionHAlign){
                case 3317767: //left
                    trm[2][0]=(float) xStart;
                    break;
                case -1364013995: //center
                    // Centre: start = x + (width − text width) / 2. For example, x 10, width 100
                    // and text width 40 give 40.
                    trm[2][0]= (float) ((totalWidth-totalWidthOfWord)/2.0 +xStart);
                    break;
                case 108511772: //right
                    // With zero width, right alignment falls back to the left edge.
                    trm[2][0]= (totalWidth>0)? (float) (totalWidth-totalWidthOfWord+xStart):(float) xStart;
                    break;
                default:
                    trm[2][0]=(float) xStart;
                    break;
            }

            //then set y
            switch (captionVAlign){
                // Bottom places the baseline at y plus descent.
                case -1383228885: //bottom
                    trm[2][1]=(float) (yStart+descent);
                    break;
                case -1074341483: //middle
                    // Middle centres the font box when the height exceeds the font size. For
                    // example, y 100, height 20, size 10 and descent 2 give 107. Otherwise it acts
                    // as bottom.
                    trm[2][1]= (totalHeight>0)? ((totalHeight>fontSize)? (float) (yStart+descent+(totalHeight-fontSize)/2)
                            : (float) yStart+descent): (float) (yStart+descent);
                    break;
                case 115029: //top
                    // Top puts the baseline one font size below the top edge, or below y when the
                    // height is zero.
                    trm[2][1]= (totalHeight>0)? (float) (yStart+totalHeight-fontSize):(float) (yStart-fontSize);
                    break;
            }
            drawEmbeddedText(trm,(int) trm[2][0],(int) trm[2][1],gs,captionData,capFontInfo);
        }else{

            // The stacked height is the font size times the line count.
            int lineHeight=capFontInfo.getSize()*totalLines.size();

            switch (captionVAlign){
                case -1383228885: //bottom
                    // Each branch sets the start height, and every line then drops one font size
                    // before drawing. With 3 lines at size 10 in height 50, the lines land at
                    // y+20, y+10 and y+0 for bottom, y+30, y+20 and y+10 for middle, and y+40,
                    // y+30 and y+20 for top.
                    if(totalHeight<lineHeight)
                        trm[2][1]=(float) (totalHeight);
                    else
                        trm[2][1]=(float) (totalHeight-(totalHeight-lineHeight));
                    break;
                case -1074341483: //middle
                    // When the lines are taller than the box, the text starts at the top edge and
                    // runs past the bottom.
                    if(totalHeight<=lineHeight)
                        trm[2][1]=(float) (totalHeight);
                    else
                        trm[2][1]= (float) (totalHeight-((totalHeight-lineHeight)/2));
                    break;
                case 115029: //top
                    trm[2][1]= (float) (totalHeight);
                    break;
            }
            // The start is computed relative to the box and then shifted to the box's y.
            trm[2][1]+=yStart;

            // Centred and right-aligned lines are each measured alone, so each line is aligned on
            // its own.
            for(int i=1;i<=totalLines.size();i++){
                String line = totalLines.get(i);
                switch (captionHAlign){
                    case 3317767: //left
                        trm[2][0]=(float) (xStart);
                        break;
                    case -1364013995: //center
                        double singleWidth = XFAFormStream.getTempTotalWidth(capFontInfo, line,decoder,fontCache,pdfFontFactory);
                        trm[2][0]= (float) ((totalWidth-singleWidth)/2.0 +xStart);
                        break;
                    case 108511772: //right
                        double singleWidth2 = XFAFormStream.getTempTotalWidth(capFontInfo, line,decoder,fontCache,pdfFontFactory);
                        trm[2][0]= (totalWidth>0)? (float) (totalWidth-singleWidth2+xStart):(float) xStart;
                        break;
                    default:
                        trm[2][0]=(float) (xStart);
                        break;
                }
                // The drop happens before drawing, so the first line already sits one font size
                // below the start.
                trm[2][1]-=(float) fontSize;
                drawEmbeddedText(trm,(int)trm[2][0],(int)trm[2][1],gs,line,capFontInfo);
            }
        }
    }

    private HashMap<Integer,String> getTotalLines2(double totalWidth, String captionData, XFontInfo capFontInfo) {

        HashMap<Integer, String> valueMap = new HashMap<>();

        if (totalWidth>XFAFormStream.getTempTotalWidth(capFontInfo,captionData,decoder,fontCache,pdfFontFactory)&& !XFAUtils.hasLineFeed(captionData) || totalWidth<1) {
            valueMap.put(1,captionData);
            return valueMap;
        }

        //process
        String line = "";
        double trackLength=0;

        //loop through system
        for (int i = 0; i < captionData.length(); i++) {
            if (!XFAUtils.hasLineFeed(String.valueOf(captionData.charAt(i)))) {

                if (trackLength>=totalWidth) {
                    String tempLine= line+captionData.charAt(i);
                    if (tempLine.endsWith(" ") || tempLine.endsWith(".") || i+1==captionData.length() || tempLine.indexOf(' ')==-1) {
                        valueMap.put(valueMap.size()+1,tempLine);
                        line="";
                        trackLength=0;
                    } else {
                        valueMap.put(valueMap.size()+1, tempLine.substring(0, tempLine.lastIndexOf(' ')));
                        line = tempLine.substring(tempLine.lastIndexOf(' ') + 1);
                        trackLength = XFAFormStream.getTempTotalWidth(capFontInfo, line,decoder,fontCache,pdfFontFactory);

                    }
                } else {
                    line += captionData.charAt(i);
                    trackLength+= XFAFormStream.getTempTotalWidth(capFontInfo,String.valueOf(captionData.charAt(i)),decoder,fontCache,pdfFontFactory);
                }

            } else {
                valueMap.put(valueMap.size()+1,line);
                line="";
                trackLength=0;
            }
        }

        if (trackLength>1)
            valueMap.put(valueMap.size()+1,line);
        return valueMap;
    }

    /**
     * Draws a rectangle into dvr: type 1 strokes four edge lines, type 2 fills the rectangle as
     * one shape, and any other type draws nothing. A null color keeps the graphics state's
     * default.
     */
    public static void drawRectangle(DynamicVectorRenderer dvr
            , double[] finalBound, int shapeType, PdfColor strokeColor) {

        GraphicsState gs = new GraphicsState();

        // finalBound holds x, y, width and height; the edges run from (x,y) to (x+w,y+h).
        switch (shapeType) {

            case 1: //rectangle line/stroke
                if (strokeColor != null)
                    gs.setStrokeColor(strokeColor);
                gs.setFillType(GraphicsState.STROKE);

                if (dvr != null) {
                    drawColorLine(dvr, gs, finalBound[0] + finalBound[2], finalBound[1] + finalBound[3]
                            , finalBound[0], finalBound[1] + finalBound[3]); //top
                    drawColorLine(dvr, gs, finalBound[0] + finalBound[2], finalBound[1]
                            , finalBound[0] + finalBound[2], finalBound[1] + finalBound[3]); //right
                    drawColorLine(dvr, gs, finalBound[0], finalBound[1], finalBound[0] + finalBound[2], finalBound[1]); //bottom
                    drawColorLine(dvr, gs, finalBound[0], finalBound[1] + finalBound[3], finalBound[0], finalBound[1]); //left
                }
                break;
            case 2: //rectangle fill

                //draw shape
                float[][] Trm = new float[3][3];
                Trm[0][0] = 1;
                Trm[1][1] = 1;
                Trm[2][2] = 1;

                SwingShape currentShape = new SwingShape();
                currentShape.appendRectangle((float) finalBound[0], (float) finalBound[1], (float) finalBound[2], (float) finalBound[3]);

                // An identity matrix keeps the rectangle in the same coordinates as finalBound.
                Shape shape = currentShape.generateShapeFromPath(Trm, 3, 0, 4);

                if (strokeColor != null)
                    gs.setNonstrokeColor(strokeColor);
                gs.setFillType(GraphicsState.FILL);
                if (dvr != null) {
                    dvr.drawShape(shape, gs, 0x53);
                }
                break;
        }
    }

    public String getCaptionData() {
        return captionData;
    }

    public boolean hasBgColor() {
        return hasBgColor;
    }

    public int getSubtype() {
        return subtype;
    }

    /**
     * Reads the ui node's border: edges in order set their flags and the stroke value, and the
     * fill's color value becomes the form fill. The stroke is stored as the form border stroke
     * only when no edge is hidden; the last edge with a stroke value wins.
     */
    private void scanUINodes(Node innerNode) {

        String bolderPic=null;

        // singleNodePicker is given the border hash, so the border under the ui node is what gets
        // scanned.
        Node edgeNode = XFAFormStream.singleNodePicker(innerNode, -1383304148);
        //check mattes
        int mattePos = -1;
        // Each edge child takes the next of the four slots in order.
        boolean innerMattes[]=new boolean[4];
        boolean mattesMulti = false;
        if (edgeNode != null) {
            for (int j = 0; j < edgeNode.getChildNodes().getLength(); j++) {
                Node innerEdgeNode = edgeNode.getChildNodes().item(j);

                int innerNodeName = innerEdgeNode.getNodeName().hashCode();
                switch (innerNodeName) {

                    case 3108285: //edge

                        // An edge starts as shown, and the presence check below may clear it.
                        mattePos++;
                        innerMattes[mattePos]=true;
                        //scan for presence and stroke
                        if (innerEdgeNode.hasAttributes()) {
                            for (int x = 0; x < innerEdgeNode.getAttributes().getLength(); x++) {
                                Node edgeAttr = innerEdgeNode.getAttributes().item(x);
                                switch (edgeAttr.getNodeName().hashCode()) {
                                    case -1276666629: //presence
                                        // A hidden edge clears its flag and blocks the stroke from
                                        // being applied after the loop.
                                        if (edgeAttr.getNodeValue().hashCode() == -1217487446) { //hidden
                                            innerMattes[mattePos]=false;
                                            mattesMulti = true;
                                        }
                                        break;
                                    case -891980232:
                                        // This attribute hash is the same one treated as the
                                        // caption border stroke in updateFormBasics.
                                        bolderPic = edgeAttr.getNodeValue();
                                        break;
                                }
                            }
                        }
                        break;

                    case 3143043: { //fill
                        Node colorNode = XFAFormStream.lookForChild(innerEdgeNode, 94842723);
                        if (colorNode != null && colorNode.hasAttributes()) {
                            for (int k_prod = 0; k_prod < colorNode.getAttributes().getLength(); k_prod++) {
                                switch (colorNode.getAttributes().item(k_prod).getNodeName().hashCode()) {
                                    case 111972721:
                                        // Only the attribute matched by the value hash on the
                                        // fill's child is read.
                                        formBorderFillStr = colorNode.getAttributes().item(k_prod).getNodeValue();
                                        break;
                                }
                            }
                        }
                        break;
                    }
                }

            }

            // Without a border node, both form border fields are left unchanged.
            if(!mattesMulti) {
                formBorderStrokeStr=bolderPic;
            }
        }
    }

    /**
     * Draws one stroked line in a default graphics state; nothing happens when dvr is null.
     */
    public static void drawLine(DynamicVectorRenderer dvr
            , double x1, double y1, double x2, double y2) {

        if(dvr!=null) {
            GraphicsState gs = new GraphicsState(0, 0);

            gs.setFillType(GraphicsState.STROKE);

            //start of line
            SwingShape currentShape = new SwingShape();
            currentShape.moveTo((float) x1, (float) y1);
            currentShape.lineTo((float) x2, (float) y2);

            float[][] Trm = new float[3][3];
            Trm[0][0] = 1;
            Trm[1][1] = 1;
            Trm[2][2] = 1;

            // The identity matrix keeps the line in the given coordinates.
            Shape shape = currentShape.generateShapeFromPath(Trm, 3, 0, 4);
            dvr.drawShape(shape, gs, 0x53);
        }
    }

    /**
     * Like drawLine, but uses the caller's graphics state, so the stroke color set by
     * drawRectangle applies.
     */
    public static void drawColorLine(DynamicVectorRenderer dvr
            , GraphicsState gs, double x1, double y1, double x2, double y2) {

        //start of line
        if(dvr!=null) {
            SwingShape currentShape = new SwingShape();
            currentShape.moveTo((float) x1, (float) y1);
            currentShape.lineTo((float) x2, (float) y2);

            float[][] Trm = new float[3][3];
            Trm[0][0] = 1;
            Trm[1][1] = 1;
            Trm[2][2] = 1;

            Shape shape = currentShape.generateShapeFromPath(Trm, 3, 0, 4);
            dvr.drawShape(shape, gs, 0x53);
        }
    }

    /**
     * Picture pattern from the ui node, or null when none was read.
     */
    public String getInputPicture() {
        return inputPicture;
    }

    public String getOutputPicture() {
        return outputPicture;
    }

    /**
     * True only for fields built by updateDateTimeEdit.
     */
    public boolean isDateTimeField() {
        return isDateTimeField;
    }

    private static BufferedImage getHtmlAsImage(String HTMLData, int width, int height) {

        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        JLabel label = new JLabel(HTMLData); //create label
        label.setFont(new Font("Myriad Pro", Font.PLAIN, 9));
        label.setSize(width, height); // set the size
        Graphics graphics = bufferedImage.getGraphics();
        graphics.setColor(Color.BLACK);
        label.paint(graphics);
        graphics.dispose();
        return bufferedImage;
    }

    /**
     * Measures markup caption text without drawing it. The runs are grouped into lines exactly as
     * parseHTML groups them, except that the wrap width is the field width minus the side margins
     * and a run that exactly fills the rest of a line still fits. It returns the widest line's
     * width and the sum of each line's largest font size, both truncated to int. drawForm uses it
     * for the caption reserve.
     */
    public Dimension findExdataDimension(double[] fullBound, XBox box, XFontInfo capFontInfo, String captionData, int hAlign, int vAlign) {

        Map<Integer, List<XFAStyle>> widgetStyleTree = new HashMap<>();
        Map<Integer, XFAStyle> styles = XFADraw.parseExDataToMap(capFontInfo, captionData, hAlign, vAlign);

        // The wrap width comes from the array passed in, minus the margins of the box passed in,
        // which shadows the field of the same name.
        double maxWidth = fullBound[2] - box.getMarginRight() - box.getMarginLeft();
        // A box width of 0 turns off wrapping, so only line-break runs start new lines.
        if (box.getW() == 0) {
            for (int i = 0; i < styles.size(); i++) {
                XFAStyle xFAStyle = styles.get(i);
                List<XFAStyle> value = new ArrayList<>();
                // A line-break run is emptied and starts a new line of its own; later runs join it
                // until the next break.
                if (xFAStyle.getStyleData().equals("<br/>")) {
                    xFAStyle.setStyleData("");
                    value.add(xFAStyle);
                    widgetStyleTree.put(widgetStyleTree.size(), value);
                } else if (widgetStyleTree.containsKey(widgetStyleTree.size() - 1)) {
                    widgetStyleTree.get(widgetStyleTree.size() - 1).add(xFAStyle);
                } else {
                    value.add(xFAStyle);
                    widgetStyleTree.put(widgetStyleTree.size(), value);
                }
            }
        } else {
            //calculate available width
            double trackWidth = 0;
            // trackWidth is the width already used on the current line; a line-break run resets
            // it.
            for (int i = 0; i < styles.size(); i++) {
                XFAStyle xFAStyle = styles.get(i);
                String data = xFAStyle.getStyleData();
                List<XFAStyle> value = new ArrayList<>();

                if (xFAStyle.getStyleData().equals("<br/>")) {
                    xFAStyle.setStyleData("");
                    value.add(xFAStyle);
                    widgetStyleTree.put(widgetStyleTree.size(), value);
                    trackWidth = 0;
                } else {

                    // A run that fits in the remaining width joins the last line whole.
                    double newWidth = XFAFormStream.getTempTotalWidth(xFAStyle.getFontInfo(), data,decoder,fontCache,pdfFontFactory);
                    if (newWidth <= (maxWidth - trackWidth)) {
                        if (widgetStyleTree.containsKey(widgetStyleTree.size() - 1)) {
                            widgetStyleTree.get(widgetStyleTree.size() - 1).add(xFAStyle);
                        } else {
                            value.add(xFAStyle);
                            widgetStyleTree.put(widgetStyleTree.size(), value);
                        }
                        trackWidth += newWidth;
                    } else {
                        //split the block over several lines
                        StringBuilder line = new StringBuilder();
                        // A run that does not fit is split character by character, as worked
                        // through in parseHTML.
                        StringBuilder trackerBuilder = new StringBuilder();
                        for (int z = 0; z < data.length(); z++) {
                            String singleChar = String.valueOf(data.charAt(z));

                            double currentTrack = XFAFormStream.getTempTotalWidth(xFAStyle.getFontInfo(), trackerBuilder.toString(),decoder,fontCache,pdfFontFactory);
                            double currentSingleTrack = XFAFormStream.getTempTotalWidth(xFAStyle.getFontInfo(), singleChar,decoder,fontCache,pdfFontFactory);

                            double widthTer = maxWidth - trackWidth;
                            trackWidth += currentSingleTrack;
                            if (widthTer < currentSingleTrack && !singleChar.equals(" ")) {
                                XFAStyle style = new XFAStyle(null, xFAStyle.getFontInfo(), line.toString(), hAlign);

                                if (widgetStyleTree.containsKey(widgetStyleTree.size() - 1)) {
                                    value = widgetStyleTree.get(widgetStyleTree.size() - 1);
                                    value.add(style);
                                    widgetStyleTree.put(widgetStyleTree.size(), new ArrayList<>());
                                } else {
                                    value.add(style);
                                    widgetStyleTree.put(widgetStyleTree.size(), value);
                                    widgetStyleTree.put(widgetStyleTree.size(), new ArrayList<>());
                                }
                                line = new StringBuilder();
                                trackerBuilder.append(singleChar);
                                trackWidth = currentTrack + currentSingleTrack;
                                continue;
                            } else if (singleChar.equals(" ")) {
                                line.append(trackerBuilder.toString() + singleChar);
                                trackerBuilder = new StringBuilder();
                                continue;
                            } else {
                                trackerBuilder.append(singleChar);
                            }
                        }
                        // Leftover characters become one more run on the last line.
                        if (line.length() > 0 || trackerBuilder.length() > 0) {
                            XFAStyle style = new XFAStyle(null, xFAStyle.getFontInfo(), line.toString() + trackerBuilder.toString(), hAlign);
                            if (widgetStyleTree.containsKey(widgetStyleTree.size() - 1)) {
                                widgetStyleTree.get(widgetStyleTree.size() - 1).add(style);
                            } else {
                                value.add(style);
                                widgetStyleTree.put(widgetStyleTree.size(), value);
                            }

                            line = new StringBuilder();
                            trackerBuilder = new StringBuilder();
                        }
                    }
                }
            }
        }
        // For each line, the largest font size and the summed run widths are collected.
        Map<Integer, Integer> positionSizeMap = new HashMap<>();
        Map<Integer, Double> positionStartMap = new HashMap<>();

        for (int i = 0; i < widgetStyleTree.size(); i++) {
            int largestSize = 0;
            double totalWidth = 0;
            for (int z = 0; z < widgetStyleTree.get(i).size(); z++) {
                XFontInfo xFontInfo = widgetStyleTree.get(i).get(z).getFontInfo();
                largestSize = (xFontInfo.getSize() > largestSize) ? xFontInfo.getSize() : largestSize;
                totalWidth += XFAFormStream.getTempTotalWidth(xFontInfo, widgetStyleTree.get(i).get(z).getStyleData(),decoder,fontCache,pdfFontFactory);
            }
            positionSizeMap.put(i, largestSize);
            positionStartMap.put(i, totalWidth);
        }

        // Height is the sum of each line's largest font size, so a line mixing sizes 9 and 12
        // counts 12.
        double totalHeight = 0;
        for (Integer key : positionSizeMap.keySet()) { //calculate height
            totalHeight += positionSizeMap.get(key);
        }

        // Width is the widest line, not the sum of lines.
        double newWidth = 0;
        for (Integer key : positionStartMap.keySet()) { //calculate widest
            newWidth = (newWidth < positionStartMap.get(key)) ? positionStartMap.get(key) : newWidth;
        }

        return new Dimension((int) newWidth, (int) totalHeight);
    }

    /**
     * Lays out and draws markup caption runs. XFADraw.parseExDataToMap splits the markup into
     * styled runs keyed from 0. The runs are grouped into lines, each line's height is its largest
     * font size, the block is aligned vertically inside finalBound, and each line is aligned
     * horizontally. Runs are drawn one after another with their own fonts and colors.
     */
    public void parseHTML(double[] finalBound, XFontInfo capFontInfo, String captionData, int captionHAlign, int captionVAlign) {

        Map<Integer, List<XFAStyle>> widgetStyleTree = new HashMap<>();
        Map<Integer, XFAStyle> styles = XFADraw.parseExDataToMap(capFontInfo, captionData, captionHAlign, captionVAlign);
        // Wrap width is the caption box width, with no margins removed, unlike
        // findExdataDimension.
        double maxWidth = finalBound[2];

        // With a box width of 0, no wrapping happens and line-break runs alone start new lines.
        if (box.getW() == 0) {
            for (int i = 0; i < styles.size(); i++) {
                XFAStyle xFAStyle = styles.get(i);
                List<XFAStyle> value = new ArrayList<>();
                if (xFAStyle.getStyleData().equals("<br/>")) {
                    xFAStyle.setStyleData("");
                    value.add(xFAStyle);
                    widgetStyleTree.put(widgetStyleTree.size(), value);
                } else if (widgetStyleTree.containsKey(widgetStyleTree.size() - 1)) {
                    widgetStyleTree.get(widgetStyleTree.size() - 1).add(xFAStyle);
                } else {
                    value.add(xFAStyle);
                    widgetStyleTree.put(widgetStyleTree.size(), value);
                }
            }
        } else {
            //calculate available width
            double trackWidth = 0;
            for (int i = 0; i < styles.size(); i++) {
                XFAStyle xFAStyle = styles.get(i);
                String data = xFAStyle.getStyleData();
                List<XFAStyle> value = new ArrayList<>();

                if (xFAStyle.getStyleData().equals("<br/>")) {
                    xFAStyle.setStyleData("");
                    value.add(xFAStyle);
                    widgetStyleTree.put(widgetStyleTree.size(), value);
                    trackWidth = 0;
                } else {

                    // A run joins the current line only when it is strictly narrower than the
                    // remaining width.
                    double newWidth = XFAFormStream.getTempTotalWidth(xFAStyle.getFontInfo(), data,decoder,fontCache,pdfFontFactory);
                    // Example of the split below: width 50, each character 10 wide, run "aaa bbb".
                    // The space commits "aaa " to line. The second 'b' finds only 0 width left, so
                    // "aaa " is emitted on the current line, a new empty line opens, and "bb"
                    // carries over. The final "b" completes "bbb", which ends up on the new line.
                    if (newWidth < (maxWidth - trackWidth)) {
                        if (widgetStyleTree.containsKey(widgetStyleTree.size() - 1)) {
                            widgetStyleTree.get(widgetStyleTree.size() - 1).add(xFAStyle);
                        } else {
                            value.add(xFAStyle);
                            widgetStyleTree.put(widgetStyleTree.size(), value);
                        }
                        trackWidth += newWidth;
                    } else {
                        //split the block over several lines
                        StringBuilder line = new StringBuilder();
                        StringBuilder trackerBuilder = new StringBuilder();
                        for (int z = 0; z < data.length(); z++) {
                            String singleChar = String.valueOf(data.charAt(z));

                            // trackerBuilder holds the current word and line holds the words
                            // already committed. The word's width is used to restart trackWidth
                            // after a wrap.
                            double currentTrack = XFAFormStream.getTempTotalWidth(xFAStyle.getFontInfo(), trackerBuilder.toString(),decoder,fontCache,pdfFontFactory);
                            double currentSingleTrack = XFAFormStream.getTempTotalWidth(xFAStyle.getFontInfo(), singleChar,decoder,fontCache,pdfFontFactory);

                            double widthTer = maxWidth - trackWidth;
                            trackWidth += currentSingleTrack;
                            // Only a non-space character can trigger a wrap, so a space never
                            // starts a new line.
                            if (widthTer < currentSingleTrack && !singleChar.equals(" ")) {
                                XFAStyle style = new XFAStyle(null, xFAStyle.getFontInfo(), line.toString(), captionHAlign);

                                if (widgetStyleTree.containsKey(widgetStyleTree.size() - 1)) {
                                    value = widgetStyleTree.get(widgetStyleTree.size() - 1);
                                    value.add(style);
                                    widgetStyleTree.put(widgetStyleTree.size(), new ArrayList<>());
                                } else {
                                    value.add(style);
                                    widgetStyleTree.put(widgetStyleTree.size(), value);
                                    widgetStyleTree.put(widgetStyleTree.size(), new ArrayList<>());
                                }
                                line = new StringBuilder();
                                trackerBuilder.append(singleChar);
                                trackWidth = currentTrack + currentSingleTrack;
                                continue;
                            } else if (singleChar.equals(" ")) {
                                line.append(trackerBuilder.toString() + singleChar);
                                trackerBuilder = new StringBuilder();
                                continue;
                            } else {
                                trackerBuilder.append(singleChar);
                            }
                        }
                        // Remaining committed words and the current word are added as one run on
                        // the last line.
                        if (line.length() > 0 || trackerBuilder.length() > 0) {
                            XFAStyle style = new XFAStyle(null, xFAStyle.getFontInfo(), line.toString() + trackerBuilder.toString(), captionHAlign);
                            if (widgetStyleTree.containsKey(widgetStyleTree.size() - 1)) {
                                widgetStyleTree.get(widgetStyleTree.size() - 1).add(style);
                            } else {
                                value.add(style);
                                widgetStyleTree.put(widgetStyleTree.size(), value);
                            }

                            line = new StringBuilder();
                            trackerBuilder = new StringBuilder();
                        }
                    }
                }
            }
        }
        // Line sizes and widths are keyed by line index for the drawing loop below.
        Map<Integer, Integer> positionSizeMap = new HashMap<>();
        Map<Integer, Double> positionStartMap = new HashMap<>();

        for (int i = 0; i < widgetStyleTree.size(); i++) {
            int largestSize = 0;
            double totalWidth = 0;
            for (int z = 0; z < widgetStyleTree.get(i).size(); z++) {
                XFontInfo xFontInfo = widgetStyleTree.get(i).get(z).getFontInfo();
                largestSize = (xFontInfo.getSize() > largestSize) ? xFontInfo.getSize() : largestSize;
                totalWidth += XFAFormStream.getTempTotalWidth(xFontInfo, widgetStyleTree.get(i).get(z).getStyleData(),decoder,fontCache,pdfFontFactory);
            }
            positionSizeMap.put(i, largestSize);
            positionStartMap.put(i, totalWidth);
        }

        // The block height is summed from each line's largest font size.
        double totalHeight = 0;
        for (Integer key : positionSizeMap.keySet()) { //calculate height
            totalHeight += positionSizeMap.get(key);
        }

        // One fill state is shared by every run; its color is replaced before each run is drawn.
        GraphicsState gs = new GraphicsState(0, 0);
        gs.setFillType(GraphicsState.FILL);

        double startX = finalBound[0];
        double startY = finalBound[1];
        double width = finalBound[2];
        double height = finalBound[3];

        //get starting point based on height
        XRect rect = new XRect(startX, startY, width, height);
        // The value passed to moveFromY sets the starting height. Top uses the full height, bottom
        // uses the block height or the full height when the block is taller, and middle uses the
        // height minus half the spare space.
        switch (captionVAlign) {
            case -1383228885: //bottom
                if (height < totalHeight) {
                    rect.moveFromY(height);
                } else {
                    rect.moveFromY(height - (height - totalHeight));
                }
                break;
            case -1074341483: //middle
                if (height <= totalHeight) {
                    rect.moveFromY(height);
                } else {
                    rect.moveFromY(height - ((height - totalHeight) / 2));
                }
                break;
            case 115029: //top
                rect.moveFromY(height);
                break;
        }

        //draw line by line
        for (int i = 0; i < widgetStyleTree.size(); i++) {

            // Each line moves down by its own largest font size before its runs are drawn.
            int size = positionSizeMap.get(i);
            double totalWidth = positionStartMap.get(i);

            // Right and centre alignment offset x from the box's left edge by the spare width, or
            // half of it, measured against the line's total width.
            switch (captionHAlign) {
                case 3317767: //left
                    rect.setX(startX);
                    break;
                case 108511772: //right
                    rect.moveFromX(width - totalWidth);
                    break;
                case -1364013995: //center
                    rect.moveFromX((width - totalWidth) / 2);
                    break;
            }
            rect.moveFromY(-size);

            // A line with a single run uses that run's own alignment for right or centre instead
            // of the caption's.
            if (widgetStyleTree.get(i).size() == 1) {
                switch (widgetStyleTree.get(i).get(0).getTextAlign()) {
                    case 108511772: //right
                        rect.setX(startX);
                        rect.moveFromX(width - totalWidth);
                        break;
                    case -1364013995: //center
                        rect.setX(startX);
                        rect.moveFromX((width - totalWidth) / 2);
                        break;
                }
            }

            for (int z = 0; z < widgetStyleTree.get(i).size(); z++) {
                XFAStyle style = widgetStyleTree.get(i).get(z);
                XFontInfo xFontInfo2 = style.getFontInfo();

                float[][] Trm = new float[3][3];
                // Each run is drawn at its own font size and color, and x then advances by its
                // measured width.
                Trm[0][0] = Trm[1][1] = xFontInfo2.getSize();
                gs.nonstrokeColorSpace.setColor(xFontInfo2.getColor());
                drawEmbeddedText(Trm, (int) rect.getX(), (int) rect.getY(), gs, style.getStyleData(), xFontInfo2);
                rect.moveFromX(XFAFormStream.getTempTotalWidth(xFontInfo2, style.getStyleData(),decoder,fontCache,pdfFontFactory));
            }
            // x returns to the box's left edge before the next line.
            rect.setX(startX);
        }
    }

    /**
     * Hash code of the mark attribute value read by updateCheckButton, or the default when none
     * was read.
     */
    public int getCheckButtonMarkType() {
        return checkButtonMarkType;
    }

    /**
     * Changes from its default only when updateCheckButton matched the shape value.
     */
    public int getCheckButtonShape() {
        return checkButtonShape;
    }


}
