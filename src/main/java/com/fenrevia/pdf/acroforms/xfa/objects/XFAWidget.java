/*
 * Builds a form widget from one XFA DOM element, either a field or a draw element. It fills the
 * inherited form object with a type, flags, reference name, value and rectangle, and paints fixed
 * content such as captions, borders, images and shapes into a DynamicVectorRenderer when one is
 * supplied. The constructor works out the rectangle and reads the element's own attributes. It
 * then dispatches on the element name, and on the first child of the element's key-3732 child, to
 * one update method. Most field update methods first run updateFormBasics, which fills the shared
 * caption text, caption fonts, reserve width and pictures, and then call drawForm and
 * drawFormCaption, which read those fields. Text reaches the page as a small content string from
 * createFakeDAforXFA, passed with a cached PdfFont to the TextDecoder.
 */
package com.fenrevia.pdf.acroforms.xfa.objects;

import com.fenrevia.pdf.acroforms.xfa.XBox;
import com.fenrevia.pdf.acroforms.xfa.XFAFormObject;
import com.fenrevia.pdf.acroforms.xfa.XFAFormStream;
import com.fenrevia.pdf.acroforms.xfa.XFAPageContent;
import com.fenrevia.pdf.acroforms.xfa.XFAUtils;
import com.fenrevia.pdf.acroforms.xfa.XFormatter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.xml.bind.DatatypeConverter;

import org.jpedal.color.PdfColor;
import org.jpedal.examples.handlers.DefaultImageHelper;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.StandardFonts;
import org.jpedal.io.ColorSpaceConvertor;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.SwingShape;
import org.jpedal.objects.TextState;
import org.jpedal.objects.raw.FontObject;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.parser.DecoderOptions;
import org.jpedal.parser.PdfFontFactory;
import org.jpedal.parser.text.TextDecoder;
import org.jpedal.render.DynamicVectorRenderer;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * this class is used to display a parsed XFA widget (field or draw node)
 */
public class XFAWidget extends XFAFormObject {

    /**
     * Decoder that renders all caption and draw text. drawEmbeddedText resets its graphics state
     * before each TJ call, so every piece of text drawn by this widget goes through this one
     * instance.
     */
    private TextDecoder textDecoder;

    /**
     * fonts already loaded, keyed by typeface name
     */
    private Map fontCache = new HashMap();

    /**
     * Rectangles in page units, given as x, bottom y, width and height. coordsXYWH is the working
     * rectangle handed to setXYWH. coordsNoMargin is the rectangle before margins are added.
     * fullBound keeps the outer bounds used for captions and rectangle edges. The constructor
     * fills all three before any update method runs.
     */
    private double[] coordsXYWH = new double[4],
            coordsNoMargin=new double[4],
            fullBound = new double[4];

    /**
     * Value of the element's name attribute. It is null when there is no name attribute, unless
     * the check-button path copies the parent's name. For round buttons that path also appends
     * "jpedalRadio" and the caption text.
     */
    private String name = null;

    private String id = null;

    /**
     * The XFA element this widget was built from; every update method reads its attributes and
     * children, and getNode returns it.
     */
    private Node node = null;

    /**
     * Field text size in points, kept as a whole number because updateFont truncates the converted
     * size; default 10.
     */
    private double fontSize = 10;

    private String fontTypeface="Arial";

    /**
     * Set from a baselineShift attribute by updateFont for both field and caption fonts, so the
     * last font element read decides its value.
     */
    private double fontBaselineShift = 0;

    /**
     * Doubles as the java.awt.Font style passed to new Font, where 0, 1 and 2 are PLAIN, BOLD and
     * ITALIC. A weight attribute sets 1 or 0 and an italic posture sets 2, so whichever is read
     * later decides. The value never combines bold with italic.
     */
    private int fontWeight=0;//0 - plain, 1-bold, 2-italic

    public String radioValue = null;

    /**
     * Caption text size in points, truncated to a whole number by updateFont; drawFormCaption
     * replaces it with fontSize when no caption font size was found.
     */
    private double capFontSize = 10;

    /**
     * Caption typeface. It also serves as the PdfFont cache key and is written by name into the
     * content bytes built by createFakeDAforXFA.
     */
    private String capFontTypeFace="Arial";

    private double capFontBaseLiseShift = 0;

    /**
     * Caption style, in the same 0, 1, 2 encoding as fontWeight.
     */
    private int capFontWeight=0;//0 - plain, 1-bold, 2-italic

    /**
     * Fill colour for caption and draw text. updateFont sets it from a font fill colour whether or
     * not it is reading a caption font, and alignText applies it as the non-stroke colour.
     */
    private PdfColor capTextColor = new PdfColor(0,0,0);

    /**
     * Holds the String.hashCode of a caption placement attribute, so the switch statements compare
     * ints; the literal constants are labelled by their inline comments. By default the caption
     * sits at the left.
     */
    private int captionPlace = 3317767; //left

    /**
     * Horizontal caption alignment as a hash code. updateFormBasics only accepts center, left and
     * right, and a para hAlign of right also sets it. drawFormCaption acts only on right.
     */
    private int captionHAlign = 3317767; //left
    /**
     * Vertical caption alignment as a hash code; updateFormBasics only accepts bottom and top and
     * otherwise leaves the default bottom.
     */
    private int captionVAlign = -1383228885; //bottom

    /**
     * Gates drawing of attribute-free border edges in updateDrawTextEdit; nothing in this class
     * sets it to false.
     */
    private boolean allowDrawTextBorder=true;

    private XFAFormObject captionForm = null;

    /**
     * Target for all shape and image painting. It may be null, and each drawing path checks it
     * before drawing; caption text is drawn through the TextDecoder instead.
     */
    private DynamicVectorRenderer dvr = null;

    /**
     * Text of a picture element under ui (input) and under format (output). The date-time and
     * numeric handlers use them to reformat the bound value; each is null when absent.
     */
    private String inputPicture = null, outputPicture = null;

    /**
     * True only after updateDateTimeEdit runs; exposed by isDateTimeField.
     */
    private boolean isDateTimeField = false;

    /**
     * Width or height in points given to the caption. It comes from the caption's reserve
     * attribute or, when that is zero or absent and a caption exists, from the measured width of
     * the caption text. drawForm subtracts it from the field rectangle on the caption's side.
     */
    double reserveValue = 0;

    /**
     * Caption text, trimmed. It is filled from a caption value for fields or from the value
     * element of a draw text element; null means no caption is drawn.
     */
    String captionData = null;

    private boolean isCaptionHTML = false;

    /**
     * Page area element handed to the coordinate helpers in XFAFormStream.
     */
    Node pageAreaNode = null;

    /**
     * Set when a caption font declares a size; otherwise drawFormCaption falls back to the field
     * font size.
     */
    private boolean foundCaptionFont = false;

    /**
     * Side length in points of the check box square. The default is 11, and the checkButton size
     * attribute overrides it.
     */
    private double clickBtnSize = 11;

    /**
     * Holds -1 until a handler assigns it: 7 for buttons, 8 for check buttons whose shape matches
     * the round value, and 9 for other check buttons. Returned by getSubtype.
     */
    int subtype = -1;

    /**
     * Cleared when presence is invisible or hidden. Captions and images are then skipped, but the
     * form object is still built.
     */
    private boolean isVisible = true;

    private boolean hasBgColor = false;

    private static final boolean MarksNewCode = true;

    /**
     * Built from the PdfObjectReader in the constructor; getFont uses it to load fonts by name.
     */
    PdfFontFactory pdfFontFactory;

    /**true if a field is set to read-only**/
    public boolean readOnly=false;

    /**
     * Wraps the same element and supplies margins, visibility, the custom name and the bound data
     * value.
     */
    private XBox box;

    /**
     * Works in a fixed order: rectangle, element attributes, reference name, then one update
     * method chosen by element type. readOnly and isVisible must be set before the update method
     * runs because the handlers and drawing steps read them.
     */
    public XFAWidget(TextDecoder textDecoder, Node node, Node pageAreaNode, int pageInd, DynamicVectorRenderer dvr, PdfObjectReader currentPdfFile, XFAPageContent xfapc) {

        this.textDecoder = textDecoder;
        this.node = node;
        this.dvr = dvr;
        this.pageAreaNode = pageAreaNode;
        this.setPageNumber(pageInd);
        //Set box
        box = new XBox(node);
        //Set Coordinates
        if (XFAFormStream.newDynamic) {
            // In the new dynamic layout the helper already returns the final rectangle, so all
            // three arrays become separate copies of it and no margins are applied here.
            coordsXYWH = XFAFormStream.getDynamicCoordsBottom(node,pageAreaNode);
            fullBound = new double[]{coordsXYWH[0],coordsXYWH[1],coordsXYWH[2],coordsXYWH[3]};
            coordsNoMargin = new double[]{coordsXYWH[0],coordsXYWH[1],coordsXYWH[2],coordsXYWH[3]};
        } else {
            // Otherwise the raw rectangle is shifted by the margins. For a raw x of 100, bottom y
            // of 500, left margin 2 and top margin 3, coordsXYWH becomes x 102 and y 497, while
            // width and height stay the same.
            coordsNoMargin = XFAFormStream.getCoordsFromBottom(node, pageAreaNode);

            // left x
            coordsXYWH[0] = coordsNoMargin[0] + box.getMarginLeft();

            // bottom y
            coordsXYWH[1] = coordsNoMargin[1] - box.getMarginTop();

            // width
            coordsXYWH[2] = coordsNoMargin[2];

            // height
            coordsXYWH[3] = coordsNoMargin[3];

            // fullBound keeps the rectangle without margins, for caption placement and draw
            // rectangle edges.
            fullBound = new double[]{coordsNoMargin[0],coordsNoMargin[1],coordsNoMargin[2],coordsNoMargin[3]};
        }

        //invisible widgets get empty bounds
        if (!box.isVisibleWidget()) {
            // Elements the XBox reports as not visible get a zero rectangle, while fullBound keeps
            // its values.
            coordsXYWH = new double[]{0,0,0,0};
            coordsNoMargin = new double[]{0,0,0,0};
        }
        // The rectangle is stored now so every element type has one; the check-button handler and
        // drawForm later replace it.
        super.setXYWH(coordsXYWH);

        pdfFontFactory=new PdfFontFactory(currentPdfFile);

        NamedNodeMap attributes = node.getAttributes();
        String nodeName, nodeValue;
        // Attributes are read before dispatch because readOnly changes the default background
        // chosen by the handlers, and the name feeds the reference.
        for(int attr=0; attr<attributes.getLength(); attr++){

            nodeName = attributes.item(attr).getNodeName();
            nodeValue = attributes.item(attr).getNodeValue();
            //extract all basic information
            switch (nodeName) {
                case "name":
                    name = nodeValue;
                    break;
                case "id":
                    id = nodeValue;
                    break;
                case "access":
                    // Only the exact value readOnly marks the field read-only; any other access
                    // value leaves it editable.
                    if (nodeValue.equals("readOnly")) {
                        readOnly=true;
                    }
                    break;
                case "presence":
                    // Hidden and invisible are treated alike: the widget is flagged not visible
                    // and slot 1 of the array returned by getCharacteristics is set.
                    boolean[] Otherflags = getCharacteristics();
                    switch (nodeValue) {
                        case "invisible":
                        case "hidden":
                            this.isVisible = false;
                            Otherflags[1] = true;
                            break;
                    }
                    break;
            }
        }

        // The new dynamic layout takes the reference from the XBox custom name. Otherwise the name
        // attribute is used, and an element without one gets no reference here.
        if (XFAFormStream.newDynamic) {
            setRef(box.getCustomName());
        } else {
            if (name != null) {
                this.setRef(name);
            }
        }

        switch (node.getNodeName()) {
            case "field":
                // A field's widget kind is the name of the first child of its key-3732 child. That
                // child must have at least one child node, and unknown kinds build nothing
                // further.
                Node elementNode = XFAFormStream.lookForChild(node, 3732);
                if (elementNode != null) {
                    switch (elementNode.getFirstChild().getNodeName()) {
                        case "button":
                            updateButton();
                            break;
                        case "textEdit":
                            updateTextEdit();
                            break;
                        case "imageEdit":
                            updateImageEdit();
                            break;
                        case "numericEdit":
                            updateNumericEdit();
                            break;
                        case "checkButton":
                            updateCheckButton();
                            break;
                        case "choiceList":
                            updateChoiceList();
                            break;
                        case "passwordEdit":
                            updatePasswordEdit();
                            break;
                        case "dateTimeEdit":
                            updateDateTimeEdit();
                            break;
                        case "signature":
                            updateSignature();
                            break;
                    }
                }
                break;

            case "draw":
                // Draw elements with content are routed by the first child's name. A draw element
                // with no such content but with a key-111972721 child is drawn as a shape, and
                // anything else draws nothing.
                Node element = XFAFormStream.lookForChild(node, 3732);
                if(element != null && element.hasChildNodes()){
                    switch(element.getFirstChild().getNodeName()){

                        case "defaultUi":
                            updateDrawShape();
                            break;
                        case "textEdit":
                            updateDrawTextEdit();
                            break;
                        case "imageEdit":
                            updateDrawImageEdit();
                            break;
                    }
                }else if(XFAFormStream.lookForChild(node,111972721) != null){
                    updateDrawShape();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Push button: sets a fixed float array in the key-7451 dictionary, subtype 7, then the
     * appearances. A caption, when present, becomes the button's normal caption in the caption
     * font.
     */
    private void updateButton() {
        // The default background is set before updateFormBasics so that a border fill colour from
        // the element replaces it.
        setBackgroundColor("(212,208,200)");
        getDictionary(7451).setFloatArray(4627, new float[]{(float) 0.6,(float) 0.6,(float) 0.6});
        updateFormBasics();
        setType(1197118, true);
        setFlag(17, true);
        subtype = 7;
        XFAFormStream.setupAppearances(this,false);
        if(captionData != null){ //Caption Draw
            setTextFont(new Font(capFontTypeFace,capFontWeight,(int)capFontSize));
            setTextSize((int)capFontSize);
            setNormalCaption(captionData);
        }
    }

    //Option Button
    private void updateCheckButton() {
        // Check buttons default to a caption on the right. This is set before updateFormBasics so
        // a caption placement attribute overrides it.
        captionPlace = 108511772; //right

        updateFormBasics();

        setType(1197118, true);
        subtype = 9;

        // Reads the shape and size of the checkButton element: a round shape switches to subtype
        // 8, and size sets the box side in points.
        Node elementNode = XFAFormStream.lookForChild(node, 3732);
        if (elementNode != null) {
            Node checkButtonNode = XFAFormStream.lookForChild(elementNode, 282923610);
            if (checkButtonNode != null) {
                for (int k = 0; k < checkButtonNode.getAttributes().getLength(); k++) {
                    Node currentAttrNode = checkButtonNode.getAttributes().item(k);
                    switch (currentAttrNode.getNodeName()) {

                        case "shape":
                            if (currentAttrNode.getNodeValue().hashCode() == 108704142) { //round
                                subtype = 8;
                            }
                            break;
                        case "size":
                            clickBtnSize = XFAUtils.convertToPoints(currentAttrNode.getNodeValue());
                            break;

                    }
                }
            }
        }


        // With a caption, the caption and the box share the rectangle. For a right caption the
        // caption area starts after the box: x 100, width 150 and a box size of 11 give a caption
        // from x 111 with width 139. For a left caption the box itself moves right by
        // reserveValue. alignText then writes the caption aligned left and top inside the caption
        // area.
        if (captionData != null) { //Caption Draw
            if (dvr != null) {
                double[] pos = {coordsXYWH[0], coordsXYWH[1], coordsXYWH[2], coordsXYWH[3]};
                switch (captionPlace) {
                    case 3317767: //left
                        coordsXYWH[0] = coordsXYWH[0] + reserveValue;
                        break;
                    case 108511772: //right
                        pos[0] = pos[0] + clickBtnSize;
                        pos[2] = pos[2] - clickBtnSize;
                        break;
                }

                GraphicsState gs = new GraphicsState(false, 0, 0);
                gs.setFillType(GraphicsState.STROKE);
                float[][] Trm = new float[3][3];
                Trm[0][0] = (float) pos[2];
                Trm[1][1] = (float) pos[3];
                Trm[2][0] = (float) pos[0];
                Trm[2][1] = (float) pos[1];

                alignText(pos, 3317767, 115029); //left, top
            }
            // The box becomes a clickBtnSize square after the left margin. When the element is
            // taller it is centred vertically: a full height of 20 with size 11 raises it by 4.5.
            // The left-caption shift above only happens when a renderer is present.
            coordsXYWH[0] = coordsXYWH[0] + box.getMarginLeft(); //Updating positions after setting caption position but before putting data in coordsXYWH;
            coordsXYWH[2] = clickBtnSize;
            coordsXYWH[3] = clickBtnSize;

            if (fullBound[3] > clickBtnSize){
                coordsXYWH[1] = coordsXYWH[1] + ((fullBound[3] - clickBtnSize) / 2);
            }

            super.setXYWH(coordsXYWH);

        } else {
            super.setXYWH(coordsXYWH);
        }

        //----- Option Button Selection
        Node parentNode = node.getParentNode();
        // The parent element's name decides between a radio member of an exclusion group and a
        // stand-alone check box.
        String parentName = parentNode.getNodeName();

        if (parentName.hashCode() == 1644111747) { //Exclusion Group - Radio Button


            // The group's bound data is the 1-based position of the selected member among the
            // group's children that XFAFormStream.isWidget accepts, and destinationValue is this
            // element's 0-based position. For widget children A then B, B has index 1 and is
            // checked when the data is "2".
            XBox b2 = new XBox(parentNode);
            b2.getDataBindName();
            String checkValue = b2.getCustomData();

            boolean isThisChecked =false;
            if (checkValue != null) {		//Check the exclusion group data is not null checked for value selection
                int destinationValue = 0;
                int counter = 0;
                for(int childNode=0;childNode<parentNode.getChildNodes().getLength();childNode++){
                    Node currentChild = parentNode.getChildNodes().item(childNode);
                    if(currentChild.isSameNode(node)){
                        destinationValue = counter;
                    }
                    if(XFAFormStream.isWidget(currentChild)){
                        counter=counter+1;
                    }
                }

                // A match sets the on appearance name before setSelected and setupAppearances use
                // the checked state.
                if (checkValue.equalsIgnoreCase((destinationValue + 1) + "")) {
                    isThisChecked = true;
                    setName(4387, "On".getBytes()); //Set appearance stream to on here
                }
            }

            // Radio members take their reference from the XBox custom name and also store it as
            // text value 36.
            String refName = new XBox(node).getCustomName();
            setRef(refName);
            setTextStreamValue(36,refName.getBytes());
            setSelected(isThisChecked);
            XFAFormStream.setupAppearances(this,isThisChecked);

        } else {//Normal Checkbox

            String refName = new XBox(node).getCustomName();
            setRef(refName);

            // A stand-alone box is checked only when its bound data is exactly "1"; any other
            // value, or none, leaves it off.
            boolean isChecked = false;
            String checkValue = box.getCustomData();

            if (checkValue != null && checkValue.equals("1")) {
                isChecked = true;
                setName(4387, "On".getBytes());
            }
            setTextStreamValue(36,refName.getBytes());
            setSelected(isChecked);
            XFAFormStream.setupAppearances(this,isChecked);

        }
        //----- End of Option Button Selection

        if (!XFAFormStream.newDynamic) {
            // The older layout reads the shape again from the node picked by key 282923610 and may
            // rename the widget.
            String shapeVal;
            Node tempShapeNode = XFAFormStream.singleNodePicker(node,282923610);
            if (tempShapeNode != null && tempShapeNode.hasAttributes()) {
                NamedNodeMap attributes = tempShapeNode.getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    String objectName = attributes.item(j).getNodeName();
                    String objectValue = attributes.item(j).getNodeValue();
                    //check all relevant nodes
                    switch (objectName) {
                        case "shape":
                            shapeVal = objectValue;
                            switch (shapeVal.hashCode()) {
                                case 108704142: //Radio Value
                                    subtype = 8;
                                    break;
                            }
                            break;

                    }
                }
            }

            // Without its own name the element borrows its parent's name attribute, so radio
            // members of one group share a base name.
            if (name == null) {
                Node parentTemp = node.getParentNode();
                if (parentTemp != null && parentTemp.hasAttributes()) {
                    NamedNodeMap attributes1 = parentTemp.getAttributes();
                    for (int j = 0; j < attributes1.getLength(); j++) {
                        String objectName = attributes1.item(j).getNodeName();
                        String objectValue = attributes1.item(j).getNodeValue();
                        switch (objectName) {

                            case "name":
                                name = objectValue;
                                break;
                        }
                    }
                }
            }

            // radioName is the text of the caption value, used to tell members of a group apart.
            String radioName = null;
            Node capNode = XFAFormStream.lookForChild(node, 100526016);
            if (capNode != null) {
                Node valueNode = XFAFormStream.lookForChild(capNode, 1958052158);
                if (valueNode != null) {
                    radioName = valueNode.getTextContent();
                }
            }


            setType(1197118, true);
            switch (subtype) {
                // Round buttons get flag 16. With a name, value 36 gets the name plus
                // "jpedalRadio", while the reference also appends the caption text. A parent named
                // G1 and a caption Yes give value G1jpedalRadio and reference G1jpedalRadioYes.
                // Without a name, the reference and value are the current time in milliseconds as
                // text.
                case 8: //Radio Button
                    setFlag(16, true);
                    if (name != null) {
                        name = name + "jpedalRadio";
                        setTextStreamValue(36,name.getBytes());
                        if (radioName != null) {
                            name = name + radioName;
                        }
                        if (XFAFormStream.newDynamic) {
                            setRef(new XBox(node).getCustomName());
                        } else {
                            setRef(name);
                        }
                    } else {
                        String generatedRef = System.currentTimeMillis() + "";
                        setRef(generatedRef);
                        setTextStreamValue(36,generatedRef.getBytes());
                    }
                    break;
                // Every subtype other than 8 becomes 9 here; the reference is the name when one
                // exists.
                default: //Check Button
                    subtype = 9;
                    if (XFAFormStream.newDynamic) {
                        setRef(new XBox(node).getCustomName());
                    } else {
                        if (name != null) {
                            setRef(name);
                            setTextStreamValue(36,name.getBytes());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Choice list: builds the option pairs and sets type 4920 and flag 18. It then lays out the
     * rectangle and caption and selects the bound value.
     */
    private void updateChoiceList() {
        updateFormBasics();

        // Each child of the key-100526016 element gives one display string, as bytes in the
        // platform default charset.
        Node node1 = XFAFormStream.lookForChild(node, 100526016);
        if (node1 != null) {
            Object[] objectArr = new Object[node1.getChildNodes().getLength()];
            Object[] exportValues = new Object[objectArr.length];
            for (int i = 0; i < node1.getChildNodes().getLength(); i++) {
                objectArr[i] = node1.getChildNodes().item(i).getTextContent().getBytes();
            }
            // When the next sibling has the same element name, its children are export values and
            // each option pairs an export value with a display text. The loop runs over the
            // sibling's children, so that list must not be longer than the display list. Otherwise
            // each option pairs the display text with itself.
            Node next = node1.getNextSibling();
            if (next != null && next.getNodeName().hashCode() == 100526016) {
                Object[] optionArr = new Object[objectArr.length];
                for (int i = 0; i < next.getChildNodes().getLength(); i++) {
                    exportValues[i] = next.getChildNodes().item(i).getTextContent().getBytes();
                    Object[] miniArr = {exportValues[i], objectArr[i]};
                    optionArr[i] = miniArr;
                }
                setObjectArray(2048068, optionArr);
            } else {
                Object[] optionArr = new Object[objectArr.length];
                for (int i = 0; i < objectArr.length; i++) {
                    Object[] miniArr = {objectArr[i], objectArr[i]};
                    optionArr[i] = miniArr;
                }
                setObjectArray(2048068, optionArr);
            }
        }
        setType(4920, true);
        setFlag(18, true);

        drawForm();
        drawFormCaption();

        // With no bound value the first option is selected. A bound value is selected by item when
        // a values map exists; otherwise the options are replaced by a single pair built from the
        // value, which is then selected.
        String fieldVal = box.getCustomData();
        if (fieldVal == null) {
            setSelectedIndex(0);
        } else {
            if (getValuesMap(true) != null) {
                setSelectedItem(fieldVal);
            } else {
                Object[] optionArr = new Object[1];
                Object[] miniArr = {fieldVal.getBytes(), fieldVal.getBytes()};
                optionArr[0] = miniArr;
                setObjectArray(2048068, optionArr);
                setSelectedIndex(0);
            }
        }
    }

    /**
     * Date-time field: gets a background of (222,229,255) unless read-only, and clears flags 13
     * and 14. In the new dynamic layout the bound value is stored as value 38 with matching
     * appearance bytes 5137. It is reformatted first when both an input and an output picture
     * exist.
     */
    private void updateDateTimeEdit() {
        isDateTimeField = true;
        if (!readOnly) {
            setBackgroundColor("(222,229,255)");
        }
        updateFormBasics();
        setType(9288, true);
        setFlag(13, false);
        setFlag(14, false);

        String dateTxt = box.getCustomData();
        if (dateTxt != null) {
            if (XFAFormStream.newDynamic) {
                if (inputPicture != null && outputPicture != null) {
                    dateTxt = XFormatter.getFormattedDateTime(inputPicture, outputPicture, dateTxt);
                }
                setTextStreamValue(38,dateTxt);
                setTextStreamValue(5137,createFakeDAforXFA(dateTxt));
            }
        }
        drawForm();
        drawFormCaption();
    }

    private void updateImageEdit() {

    }

    /**
     * Numeric field: same flags as a text field plus the numeric marker. In the new dynamic layout
     * an output picture formats the value. Without one, a value containing ".00" is cut at its
     * first '.', so "12.00" becomes "12" and "12.005" also becomes "12".
     */
    private void updateNumericEdit() {
        if (!readOnly) {
            setBackgroundColor("(222,229,255)");
        }
        updateFormBasics();
        setType(9288, true);
        setFlag(13, false);
        setFlag(14, false);
        setNumericField(true);

        String numTxt = box.getCustomData();
        if (numTxt != null) {
            if (XFAFormStream.newDynamic) {
                if (outputPicture != null) {
                    numTxt = XFormatter.getFormattedNumeric(outputPicture, numTxt);
                } else if (numTxt.contains(".00")) {
                    numTxt = numTxt.substring(0, numTxt.indexOf('.'));
                }
                setTextStreamValue(38,numTxt);
                setTextStreamValue(5137,createFakeDAforXFA(numTxt));
            }
        }
        drawForm();
        drawFormCaption();
    }

    /**
     * Password field: like a text field but with flag 14 set; no value is written here.
     */
    private void updatePasswordEdit() {
        if (!readOnly) {
            setBackgroundColor("(222,229,255)");
        }
        updateFormBasics();
        setType(9288, true);
        setFlag(13, false);
        setFlag(14, true);
        drawForm();
        drawFormCaption();
    }

    /**
     * Signature: the default background is set even for read-only fields. Then type 2308407 is set
     * and the rectangle and caption are laid out.
     */
    private void updateSignature() {
        setBackgroundColor("(222,229,255)");
        updateFormBasics();
        setType(2308407, true);
        drawForm();
        drawFormCaption();
    }

    /**
     * Text field: flag 13 follows the presence of a multiLine attribute on the node picked by key
     * -1004091177, whatever its value. The bound value is read before layout, but it is written as
     * value 38 and appearance 5137 only in the new dynamic layout.
     */
    private void updateTextEdit() {
        if (!readOnly) {
            setBackgroundColor("(222,229,255)");
        }

        updateFormBasics();
        setType(9288, true); //Fields
        Node text = XFAFormStream.singleNodePicker(node, -1004091177);
        if (text != null && text.hasAttributes() && text.getAttributes().getNamedItem("multiLine") != null) {
            setFlag(13, true);
        } else {
            setFlag(13, false);
        }
        setFlag(14, false);
        // Re-applies the field font already set by updateFormBasics, using the whole-number size.
        setTextFont(new Font(fontTypeface, fontWeight, (int) fontSize));
        String text1 = box.getCustomData();
        drawForm();
        drawFormCaption();
        if (text1 != null) {
            if (XFAFormStream.newDynamic) {
                setTextStreamValue(38,text1);
                setTextStreamValue(5137,createFakeDAforXFA(text1));
            }
        }

    }

    /**
     * Draw text: paints borders and fill from the border element and reads the paragraph alignment
     * and the value text into captionData. It then draws that text inside coordsXYWH with
     * alignText. Alignment defaults to left and top.
     */
    private void updateDrawTextEdit() {


        int textAlignH = 3317767; //left
        int textAlignV = 115029; //top

        //Caption related attributes search
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node outerNode = node.getChildNodes().item(i);
            switch (outerNode.getNodeName()) {
                case "border":
                    // Edges are counted in document order and drawn on coordsNoMargin as top,
                    // right, bottom and left for the first four. Only edges with no attributes are
                    // drawn, but every edge advances the count, and a fifth or later edge draws
                    // nothing.
                    int tmpCnt = 1;
                    double[] tmpLocBounds = {coordsNoMargin[0],coordsNoMargin[1],coordsNoMargin[2],coordsNoMargin[3]};
                    for (int j = 0; j < outerNode.getChildNodes().getLength(); j++) {
                        Node currChild = outerNode.getChildNodes().item(j);
                        switch (currChild.getNodeName()) {
                            case "edge":
                                if (currChild.getAttributes().getLength() == 0 && dvr != null && allowDrawTextBorder) {
                                    switch (tmpCnt) {
                                        case 1:
                                            drawLine(dvr, tmpLocBounds[0] + tmpLocBounds[2], tmpLocBounds[1] + tmpLocBounds[3], tmpLocBounds[0], tmpLocBounds[1] + tmpLocBounds[3]);
                                            break;
                                        case 2:
                                            drawLine(dvr, tmpLocBounds[0] + tmpLocBounds[2], tmpLocBounds[1], tmpLocBounds[0] + tmpLocBounds[2], tmpLocBounds[1] + tmpLocBounds[3]);
                                            break;
                                        case 3:
                                            drawLine(dvr, tmpLocBounds[0], tmpLocBounds[1], tmpLocBounds[0] + tmpLocBounds[2], tmpLocBounds[1]);
                                            break;
                                        case 4:
                                            drawLine(dvr, tmpLocBounds[0], tmpLocBounds[1] + tmpLocBounds[3], tmpLocBounds[0], tmpLocBounds[1]);
                                            break;
                                    }
                                }
                                tmpCnt++;
                                break;
                            // A fill colour given as "r,g,b" fills coordsNoMargin; the value must
                            // have at least three integer parts or parsing throws.
                            case "fill":
                                Node tmpColorNode = XFAFormStream.lookForChild(currChild, 94842723);
                                if (tmpColorNode != null && tmpColorNode.hasAttributes()) {
                                    for (int l = 0; l < tmpColorNode.getAttributes().getLength(); l++) {
                                        String currAttrName = tmpColorNode.getAttributes().item(l).getNodeName();
                                        switch (currAttrName) {
                                            case "value":
                                                String tmpVal = tmpColorNode.getAttributes().item(l).getNodeValue();
                                                String[] vals = tmpVal.split(",");
                                                int[] vals2 = new int[3];
                                                for (int m = 0; m < 3; m++) {
                                                    vals2[m] = Integer.parseInt(vals[m]);
                                                }
                                                PdfColor color = new PdfColor(vals2[0], vals2[1], vals2[2]);

                                                drawRectangle(dvr, coordsNoMargin, 2, color);
                                                break;
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    break;
                // Alignment strings are stored as hash codes to match the cases in alignText.
                case "para":
                    for (int l = 0; l < outerNode.getAttributes().getLength(); l++) {
                        String currAttrName = outerNode.getAttributes().item(l).getNodeName();
                        String currAttrVal = outerNode.getAttributes().item(l).getNodeValue();
                        switch (currAttrName) {
                            case "vAlign":
                                textAlignV = currAttrVal.hashCode();
                                break;
                            case "hAlign":
                                textAlignH = currAttrVal.hashCode();
                                break;
                        }
                    }
                    break;
                case "value":
                    // Takes the first child of the value element, so a value element must have a
                    // child.
                    captionData = outerNode.getChildNodes().item(0).getTextContent().trim();
                    break;
            }
        }
        // Reads the caption font from the draw element itself; alignText uses it.
        updateFont(node, true);
        if (dvr != null && captionData != null) {
            GraphicsState gs = new GraphicsState(false, 0, 0);
            gs.setFillType(GraphicsState.STROKE);
            int x = (int)(coordsXYWH[0]);
            int y = (int)(coordsXYWH[1] + coordsXYWH[3] - capFontSize);
            float[][] Trm = new float[3][3];
            Trm[0][0] = (float) coordsXYWH[2];
            Trm[1][1] = (float) coordsXYWH[3];
            Trm[2][0] = (float) coordsXYWH[0];
            Trm[2][1] = (float) coordsXYWH[1];
            if (isCaptionHTML) {
                if ((int) coordsXYWH[2] > 0 && (int) coordsXYWH[3] > 0) {
                }
            }
            Trm[0][0] = (float) capFontSize;
            Trm[1][1] = (float) capFontSize;

            // Text is only drawn when a renderer exists and a value was found.
            alignText(coordsXYWH, textAlignH, textAlignV);
        }
    }

    /**
     * Draw image: decodes inline base64 image data and places it in coordsXYWH according to the
     * aspect attribute. An image given by href is not drawn.
     */
    private void updateDrawImageEdit() {
        Node xfaImage = XFAFormStream.lookForChild(node, 111972721);
        String imageBase64Data = null;
        Node hrefAttr = null;
        Node aspectAttr = null;
        if (xfaImage != null) {
            hrefAttr = (xfaImage.getChildNodes().item(0)).getAttributes().getNamedItem("href");
            aspectAttr = (xfaImage.getChildNodes().item(0)).getAttributes().getNamedItem("aspect");
            //source for image can be an external path or base64 data; only base64 data is drawn
            if (hrefAttr != null) {
                hrefAttr.getNodeValue();

            } else {
                imageBase64Data = xfaImage.getChildNodes().item(0).getTextContent();
            }

        }
        byte[] data;
        try {
            if (imageBase64Data != null) {
                // Any decoding or reading failure is swallowed by the catch blocks, and nothing is
                // drawn.
                data = DatatypeConverter.parseBase64Binary(imageBase64Data);
                try {
                    BufferedImage img = DefaultImageHelper.read(data);
                    GraphicsState gs = new GraphicsState(false);
                    // CTM[0][0] and CTM[1][1] are the drawn width and height, and CTM[2][0] and
                    // CTM[2][1] are the bottom-left corner. They start as the whole rectangle,
                    // truncated to whole points.
                    gs.CTM[0][0] = (int) coordsXYWH[2];
                    gs.CTM[1][1] = (int) coordsXYWH[3];
                    int x = (int) coordsXYWH[0];
                    int y = (int) coordsXYWH[1];
                    // With no aspect, and with fit, XFAUtils.propotionate sizes the image to the
                    // box. The image is then top-aligned by moving y down from the box top by the
                    // new height.
                    if (aspectAttr == null) {
                        Rectangle newContentBounds = XFAUtils.propotionate(img.getWidth(), img.getHeight(), coordsXYWH[2], coordsXYWH[3]);
                        y = (int) ((coordsXYWH[1] + coordsXYWH[3]) - newContentBounds.getHeight());//Top Align
                        gs.CTM[0][0] = (float) newContentBounds.getWidth();
                        gs.CTM[1][1] = (float) newContentBounds.getHeight();
                    } else {
                        double ratio;
                        switch (aspectAttr.getNodeValue()) {

                            // width scales to the box width and top-aligns: a box 200 wide and 100
                            // high at y 500 with a 400x100 image gives ratio 0.5, height 50 and y
                            // 550. height scales to the box height and keeps the bottom edge. none
                            // stretches to the box, and any other value keeps the starting size.
                            case "width":
                                ratio = coordsXYWH[2] / img.getWidth();
                                gs.CTM[0][0] = (float) (coordsXYWH[2]);
                                gs.CTM[1][1] = (float) (img.getHeight() * ratio);
                                y = (int) ((coordsXYWH[1] + coordsXYWH[3]) - gs.CTM[1][1]);//Top Align
                                break;
                            case "height":
                                ratio = coordsXYWH[3] / img.getHeight();
                                gs.CTM[0][0] = (float) (img.getWidth() * ratio);
                                gs.CTM[1][1] = (float) (coordsXYWH[3]);
                                break;
                            case "none":
                                gs.CTM[0][0] = (float) (coordsXYWH[2]);
                                gs.CTM[1][1] = (float) (coordsXYWH[3]);
                                break;

                            case "fit":
                                Rectangle newContentBounds = XFAUtils.propotionate(img.getWidth(), img.getHeight(), coordsXYWH[2], coordsXYWH[3]);
                                y = (int) ((coordsXYWH[1] + coordsXYWH[3]) - newContentBounds.getHeight());//Top Align
                                gs.CTM[0][0] = (float) newContentBounds.getWidth();
                                gs.CTM[1][1] = (float) newContentBounds.getHeight();

                                break;
                            default:
                                break;
                        }
                    }

                    gs.x = (int) x;
                    gs.y = y;

                    gs.CTM[2][0] = (int) x;
                    gs.CTM[2][1] = (int) y;

                    if (isVisible) {
                        // Images of type 0, TYPE_CUSTOM, are converted to ARGB before drawing.
                        if (img.getType() == 0) {
                            img = ColorSpaceConvertor.convertToARGB(img);
                        }
                        if (dvr != null) {
                            dvr.drawImage(1,img, gs, false, this.name,0,-1 );
                        }
                    }

                } catch (NegativeArraySizeException e) {

                }

            }

        } catch (Exception e) {
            //image data could not be decoded
        }
    }

    /**
     * Draw shape: walks the children of the key-111972721 element, which must exist. It draws each
     * image, line or rectangle in child order, so later children paint over earlier ones.
     */
    private void updateDrawShape() {
        Node node1 = XFAFormStream.lookForChild(node, 111972721);
        NodeList list = node1.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node item = list.item(i);
            switch (item.getNodeName()) {
                // Same sizing rules as updateDrawImageEdit, but only an IOException is caught
                // here.
                case "image":
                    Node aspectAttr = item.getAttributes().getNamedItem("aspect");
                    String imageBase64Data = item.getTextContent();
                    byte[] data;
                    try {
                        if (imageBase64Data != null) {
                            data = DatatypeConverter.parseBase64Binary(imageBase64Data);
                            BufferedImage img = DefaultImageHelper.read(data);
                            GraphicsState gs = new GraphicsState(false);
                            gs.CTM[0][0] = (int) coordsXYWH[2];
                            gs.CTM[1][1] = (int) coordsXYWH[3];
                            gs.x = (int) coordsXYWH[0];
                            int x = (int) coordsXYWH[0];
                            int y = (int) coordsXYWH[1];
                            if (aspectAttr == null) {
                                Rectangle newContentBounds = XFAUtils.propotionate(img.getWidth(), img.getHeight(), coordsXYWH[2], coordsXYWH[3]);
                                y = (int) ((coordsXYWH[1] + coordsXYWH[3]) - newContentBounds.getHeight());//Top Align
                                gs.CTM[0][0] = (float) newContentBounds.getWidth();
                                gs.CTM[1][1] = (float) newContentBounds.getHeight();
                            } else {
                                double ratio;
                                switch (aspectAttr.getNodeValue()) {

                                    case "width":
                                        ratio = coordsXYWH[2] / img.getWidth();
                                        gs.CTM[0][0] = (float) (coordsXYWH[2]);
                                        gs.CTM[1][1] = (float) (img.getHeight() * ratio);
                                        y = (int) ((coordsXYWH[1] + coordsXYWH[3]) - gs.CTM[1][1]);//Top Align
                                        break;
                                    case "height":
                                        ratio = coordsXYWH[3] / img.getHeight();
                                        gs.CTM[0][0] = (float) (img.getWidth() * ratio);
                                        gs.CTM[1][1] = (float) (coordsXYWH[3]);
                                        break;
                                    case "none":
                                        gs.CTM[0][0] = (float) (coordsXYWH[2]);
                                        gs.CTM[1][1] = (float) (coordsXYWH[3]);
                                        break;
                                    case "fit":
                                        Rectangle newContentBounds = XFAUtils.propotionate(img.getWidth(), img.getHeight(), coordsXYWH[2], coordsXYWH[3]);
                                        y = (int) ((coordsXYWH[1] + coordsXYWH[3]) - newContentBounds.getHeight());//Top Align
                                        gs.CTM[0][0] = (float) newContentBounds.getWidth();
                                        gs.CTM[1][1] = (float) newContentBounds.getHeight();

                                        break;
                                    default:
                                        break;
                                }
                            }

                            gs.x = (int) x;
                            gs.y = y;

                            gs.CTM[2][0] = (int) x;
                            gs.CTM[2][1] = (int) y;

                            if (isVisible) {
                                if (img.getType() == 0) {
                                    img = ColorSpaceConvertor.convertToARGB(img);
                                }
                                if (dvr != null) {
                                    dvr.drawImage(1,img, gs, false, this.name,0,-1 );
                                }
                            }
                        }
                    } catch (IOException e) {
                        //image could not be read
                    }
                    break;
                // A line runs diagonally from the bottom-left corner to the top-right corner of
                // coordsXYWH, using the default stroke state.
                case "line":
                    GraphicsState gs1 = new GraphicsState(false, 0, 0);
                    gs1.setFillType(GraphicsState.STROKE);
                    SwingShape currentShape = new SwingShape();

                    currentShape.moveTo((float) coordsXYWH[0], (float) coordsXYWH[1]);
                    currentShape.lineTo((float) coordsXYWH[0] + (float) coordsXYWH[2], (float) coordsXYWH[1] + (float) coordsXYWH[3]);
                    float[][] Trm = new float[3][3];
                    Trm[0][0] = 1;
                    Trm[1][1] = 1;
                    Trm[2][2] = 1;

                    Shape shape = currentShape.generateShapeFromPath(Trm, (float) 3.0, 0, 4);
                    if (dvr != null) {
                        dvr.drawShape(shape, gs1, 83);
                    }
                    break;
                // A coloured edge outlines fullBound in that colour. Every fill element paints
                // coordsXYWH with its own colour, or with the last colour found so far, which may
                // be null. When no edge or fill colour was found, coordsXYWH is also outlined with
                // the default colour.
                case "rectangle":
                    PdfColor tmpColor = null;
                    Node tempFillNode = item;
                    boolean isFillColor = false;
                    for (int j = 0; j < tempFillNode.getChildNodes().getLength(); j++) {
                        Node tempChild = tempFillNode.getChildNodes().item(j);
                        switch (tempChild.getNodeName()) {
                            case "edge":
                                Node colorExist = XFAFormStream.lookForChild(tempChild, 94842723);
                                if (colorExist != null && colorExist.hasAttributes()) {
                                    // The edge's color element must carry a value attribute here,
                                    // whereas the fill branch checks for it.
                                    String valOfColor = colorExist.getAttributes().getNamedItem("value").getNodeValue();
                                    String[] colorVal = valOfColor.split(",");
                                    int R = Integer.parseInt(colorVal[0]);
                                    int G = Integer.parseInt(colorVal[1]);
                                    int B = Integer.parseInt(colorVal[2]);
                                    tmpColor = new PdfColor(R, G, B);
                                    drawRectangle(dvr, this.fullBound, 1, tmpColor);
                                    isFillColor = true;
                                }
                                break;
                            case "fill":
                                Node colorNodeExist = XFAFormStream.lookForChild(tempChild, 94842723);
                                if (colorNodeExist != null && colorNodeExist.hasAttributes() && colorNodeExist.getAttributes().getNamedItem("value") != null) {
                                    String valOfColor = colorNodeExist.getAttributes().getNamedItem("value").getNodeValue();
                                    String[] colorVal = valOfColor.split(",");
                                    int R = Integer.parseInt(colorVal[0]);
                                    int G = Integer.parseInt(colorVal[1]);
                                    int B = Integer.parseInt(colorVal[2]);
                                    tmpColor = new PdfColor(R, G, B);
                                    isFillColor = true;
                                }
                                drawRectangle(dvr, coordsXYWH, 2, tmpColor);
                                break;
                        }
                    }
                    if (!isFillColor) {
                        drawRectangle(dvr, coordsXYWH, 1, tmpColor);
                    }
                    break;
            }
        }

    }

    /**
     * Shared setup for field widgets: applies the field font, reads the ui, format, border,
     * caption and para children into the shared fields, and finally derives reserveValue. Callers
     * set any default caption placement or background before calling it, so the element's own
     * values win.
     */
    private void updateFormBasics() {
        updateFont(node, false);
        setTextSize((int) fontSize);
        NodeList firstChilds = node.getChildNodes();
        for (int i = 0; i < firstChilds.getLength(); i++) {
            Node tempChild = firstChilds.item(i);
            switch (tempChild.getNodeName()) {

                // scanUINodes picks up stroke attributes at any depth, and a picture child of ui
                // gives the input picture.
                case "ui":
                    scanUINodes(tempChild);
                    for (int j = 0; j < tempChild.getChildNodes().getLength(); j++) {
                        Node tmpNode = tempChild.getChildNodes().item(j);
                        switch (tmpNode.getNodeName()) {
                            case "picture":
                                inputPicture = tmpNode.getTextContent();
                                break;
                        }
                    }
                    break;

                case "format":
                    for (int k = 0; k < tempChild.getChildNodes().getLength(); k++) {
                        Node tempVal = tempChild.getChildNodes().item(k);
                        switch (tempVal.getNodeName()) {
                            case "picture":
                                outputPicture = tempVal.getTextContent();
                                break;
                        }
                    }
                    break;

                case "border":
                    //for child node of border
                    for (int j = 0; j < tempChild.getChildNodes().getLength(); j++) {
                        Node tmpNode = tempChild.getChildNodes().item(j);
                        switch (tmpNode.getNodeName()) {

                            // A border fill colour becomes the background as "(r,g,b)", the same
                            // form as the defaults used by the handlers.
                            case "fill":
                                //for color-value node
                                Node tmpFillNode = XFAFormStream.lookForChild(tmpNode, 94842723);
                                if (tmpFillNode != null && tmpFillNode.hasAttributes()) {
                                    for (int k = 0; k < tmpFillNode.getAttributes().getLength(); k++) {
                                        String currAttrName = tmpFillNode.getAttributes().item(k).getNodeName();
                                        switch (currAttrName) {

                                            case "value":
                                                String tmpVal = tmpFillNode.getAttributes().item(k).getNodeValue();
                                                setBackgroundColor("(" + tmpVal + ")");
                                                break;
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    break;

                case "caption":
                    // The caption's own font element sets the caption font fields.
                    updateFont(tempChild, true);
                    if (tempChild.hasAttributes()) {
                        NamedNodeMap map = tempChild.getAttributes();
                        for (int j = 0; j < map.getLength(); j++) {
                            switch (map.item(j).getNodeName()) {

                                case "placement":
                                    // Placement is stored as a hash code and reserve is converted
                                    // to points; a reserve of 0 is treated as unset further down.
                                    captionPlace = map.item(j).getNodeValue().hashCode();
                                    break;

                                case "reserve":
                                    reserveValue = XFAUtils.convertToPoints(map.item(j).getNodeValue());
                                    break;
                            }
                        }
                    }

                    for (int j = 0; j < tempChild.getChildNodes().getLength(); j++) {
                        Node tmpNode = tempChild.getChildNodes().item(j);
                        switch (tmpNode.getNodeName()) {
                            case "value":
                                captionData = tmpNode.getTextContent().trim();
                                break;

                            // Only bottom and top vertical values and center, left and right
                            // horizontal values are taken; others leave the previous alignment.
                            case "para":
                                for (int k = 0; k < tmpNode.getAttributes().getLength(); k++) {
                                    String currAttrName = tmpNode.getAttributes().item(k).getNodeName();
                                    String currAttrVal = tmpNode.getAttributes().item(k).getNodeValue();
                                    switch (currAttrName) {
                                        case "vAlign":
                                            switch (currAttrVal.hashCode()) {
                                                case -1383228885:
                                                    captionVAlign = -1383228885;//bottom
                                                    break;
                                                case 115029:
                                                    captionVAlign = 115029;//top
                                                    break;
                                            }
                                            break;
                                        case "hAlign":
                                            switch (currAttrVal.hashCode()) {
                                                case -1364013995: //center
                                                    captionHAlign = -1364013995;
                                                    break;
                                                case 3317767://left
                                                    captionHAlign = 3317767;
                                                    break;
                                                case 108511772://right
                                                    captionHAlign = 108511772;
                                                    break;
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    break;

                case "para":
                    if (tempChild.hasAttributes()) {

                        NamedNodeMap attributes = tempChild.getAttributes();
                        for (int j = 0; j < attributes.getLength(); j++) {
                            String nodeValuePara = attributes.item(j).getNodeValue();
                            String nodeNamePara = attributes.item(j).getNodeName();
                            //extract all basic information
                            switch (nodeNamePara) {
                                // Any hAlign on the field's para sets int value 33 to 2; only
                                // right also changes the caption alignment.
                                case "hAlign":
                                    setIntNumber(33,2);

                                    switch (nodeValuePara.hashCode()) {
                                        case 108511772: //Right
                                            captionHAlign = 108511772;
                                            break;
                                    }
                                    break;
                            }
                        }
                        break;
                    }
                    break;
                default:
                    break;
            }
        }

        // With no reserve, the caption gets exactly the width of its text, measured with the AWT
        // caption font, so drawForm gives the field the rest.
        if (reserveValue == 0 && captionData != null) {
            AffineTransform at = new AffineTransform();
            FontRenderContext frc = new FontRenderContext(at, false, false);
            reserveValue = (new Font(capFontTypeFace, capFontWeight, (int) capFontSize)).getStringBounds(captionData, frc).getWidth();
        }
    }

    /**
     * Applies the font element found under the given node by key 3148879 to either the field or
     * the caption font fields. Missing attributes keep their previous values.
     */
    private void updateFont(Node node, boolean isCaption) {
        Node templlchild = XFAFormStream.lookForChild(node, 3148879);
        if (templlchild != null) {
            for (int i = 0; i < templlchild.getAttributes().getLength(); i++) { //Font Styling
                String objectName = templlchild.getAttributes().item(i).getNodeName();
                String objectValue = templlchild.getAttributes().item(i).getNodeValue();
                switch (objectName) {

                    case "typeface":
                        if (isCaption) capFontTypeFace = objectValue;
                        else fontTypeface = objectValue;
                        break;

                    case "weight":
                        if (isCaption) {
                            if (objectValue.equalsIgnoreCase("bold")) capFontWeight = 1;
                            else capFontWeight = 0;
                        } else {
                            if (objectValue.equalsIgnoreCase("bold")) fontWeight = 1;
                            else fontWeight = 0;
                        }
                        break;

                    case "posture":
                        if (objectValue.equalsIgnoreCase("italic")) {
                            if (isCaption) capFontWeight = 2;
                            else fontWeight = 2;
                        }

                        break;

                    // The converted size is truncated, so 10.5 points becomes 10.
                    case "size":
                        if (isCaption) {
                            capFontSize = (int) XFAUtils.convertToPoints(objectValue);
                            foundCaptionFont = true;

                        } else fontSize = (int) XFAUtils.convertToPoints(objectValue);
                        break;

                    // baselineShift goes to one shared field whatever isCaption is.
                    case "baselineShift":
                        fontBaselineShift = XFAUtils.convertToPoints(objectValue);
                        break;
                }
            }

            for (int j = 0; j < templlchild.getChildNodes().getLength(); j++) {
                Node tempChild = templlchild.getChildNodes().item(j);
                switch (tempChild.getNodeName()) {

                    // Only a fill colour given as "r,g,b" with integer parts is read, and it
                    // always sets capTextColor.
                    case "fill": //For Color
                        for (int k = 0; k < tempChild.getChildNodes().getLength(); k++) {
                            Node currChild = tempChild.getChildNodes().item(k);
                            switch (currChild.getNodeName()) {

                                case "color":
                                    for (int l = 0; l < currChild.getAttributes().getLength(); l++) {
                                        String currAttrName = currChild.getAttributes().item(l).getNodeName();
                                        String currAttrVal = currChild.getAttributes().item(l).getNodeValue();
                                        switch (currAttrName) {

                                            case "value":
                                                String colorValue = currAttrVal;
                                                String[] colorVal = colorValue.split(",");
                                                int R = Integer.parseInt(colorVal[0]);
                                                int G = Integer.parseInt(colorVal[1]);
                                                int B = Integer.parseInt(colorVal[2]);
                                                capTextColor = new PdfColor(R, G, B);
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
        }

        // The field font is pushed to the form object even when no font element exists, using the
        // defaults.
        if (!isCaption) {
            setTextFont(new Font(this.fontTypeface, this.fontWeight, (int) this.fontSize));
            setTextSize((int) fontSize);
        }

    }

    public XFAFormObject getCaptionForm() {
        return captionForm;
    }

    /**
     * Draws the caption around fullBound. The placement picks the caption area, right alignment
     * moves the text so it ends at the reserve edge, and the text is written at the resulting
     * whole-point position. Nothing is drawn without a renderer, without caption text, or when the
     * widget is not visible.
     */
    public void drawFormCaption() {
        double[] tempVal = {this.fullBound[0],this.fullBound[1],this.fullBound[2],this.fullBound[3]};
        GraphicsState gs = new GraphicsState(false, 0, 0);
        gs.setFillType(GraphicsState.STROKE);
        Font font = new Font(capFontTypeFace, capFontWeight, (int) capFontSize);
        if (dvr != null && captionData != null && isVisible) {
            captionData = captionData.trim();
            // bottom keeps y and uses reserveValue as height. top moves y down by one caption size
            // from the top. left and right centre vertically with getMiddleYPosition, and right
            // also takes the last reserveValue points of the width.
            switch (captionPlace) {
                case -1383228885: //bottom
                    tempVal[1] = (tempVal[1]);
                    tempVal[3] = reserveValue;
                    break;

                case 115029: //top
                    tempVal[1] = tempVal[1] + tempVal[3] - capFontSize;
                    break;

                case 3317767: //left
                    tempVal[1] = XFAUtils.getMiddleYPosition(tempVal[1], tempVal[3], capFontSize);

                    break;

                case 108511772: //right
                    tempVal[1] = XFAUtils.getMiddleYPosition(tempVal[1], tempVal[3], capFontSize);
                    tempVal[0] = tempVal[0] + tempVal[2] - reserveValue;
                    tempVal[2] = reserveValue;
                    break;
            }

            // Right alignment uses the PDF font width: with x 300, reserve 60 and a text width of
            // 40, the caption starts at 320.
            double txtWidth = getPdfFontTotalWidth(capFontTypeFace, captionData);
            switch (captionHAlign) {

                case 108511772: //right
                    tempVal[0] = tempVal[0] + reserveValue - txtWidth;
                    tempVal[2] = txtWidth;
                    break;
            }
            int x = (int)tempVal[0];
            int y = (int)tempVal[1];
            float[][] Trm = new float[3][3];
            Trm[0][0] = (float) tempVal[2];
            Trm[1][1] = (float) tempVal[3];
            Trm[2][0] = (float) tempVal[0];
            Trm[2][1] = (float) tempVal[1];

            Trm[0][0] = (float) capFontSize;
            Trm[1][1] = (float) capFontSize;

            //fall back to the field font size when the caption has no font of its own
            if (!foundCaptionFont) {
                // The fall-back size is set just before drawing, so drawEmbeddedText uses it for
                // the text matrix, while the position above used the earlier caption size.
                capFontSize = fontSize;
            }
            drawEmbeddedText(Trm, x, y, gs, captionData);
        }
    }

    /**
     * Gives the form object its field area: coordsXYWH minus reserveValue on the caption side,
     * then minus all four margins. Working on a copy leaves coordsXYWH unchanged, so repeated
     * calls do not shrink it further. For example, x 100, width 200, reserve 50, a left caption,
     * left margin 2 and right margin 3 give x 152 and width 145.
     */
    public void drawForm() { //To be called in each creation

        double[] mainCoords={coordsXYWH[0],coordsXYWH[1],coordsXYWH[2],coordsXYWH[3]};

        // Unknown placements are treated like left.
        switch (captionPlace) {
            case -1383228885: //bottom
                mainCoords[1] =  mainCoords[1]+reserveValue;
                mainCoords[3]= mainCoords[3] - reserveValue;
                break;
            case 115029: //top
                mainCoords[1] = mainCoords[1];
                mainCoords[3] = mainCoords[3] - reserveValue;
                break;
            case 3317767: //left
                mainCoords[0] = mainCoords[0] + reserveValue;
                mainCoords[2] = mainCoords[2] - reserveValue;
                break;
            case 108511772: //right
                mainCoords[0] = mainCoords[0];
                mainCoords[2] = mainCoords[2] - reserveValue;
                break;
            default:
                mainCoords[0] = mainCoords[0] + reserveValue;
                mainCoords[2] = mainCoords[2] - reserveValue;
                break;
        }

        //Adjust position for in-use margins
        mainCoords[0] = mainCoords[0] + (box.getMarginLeft());
        mainCoords[1] = mainCoords[1] + (box.getMarginBottom());
        mainCoords[2] = mainCoords[2] - box.getMarginRight() - box.getMarginLeft();
        mainCoords[3] = mainCoords[3] - box.getMarginTop() - box.getMarginBottom();

        this.setXYWH(mainCoords);
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a short text-drawing content string. Parentheses in the value are escaped with
     * backslashes and the value is wrapped, so a(b) becomes (a\(b\))tj. It follows "BT 0 0 0 RG",
     * the caption typeface, the caption size with its decimal part, and "Tf 1 TFS". On Windows the
     * platform default charset encodes it and elsewhere Cp1252 does; null is returned if Cp1252 is
     * unsupported.
     */
    public byte[] createFakeDAforXFA(String val) {
        byte[] addVal;
        String textVal = val;
        textVal = textVal.replace("(", "\\(");
        textVal = textVal.replace(")", "\\)");
        textVal = "(" + textVal + ")";
        textVal = textVal + "tj";

        String defAppVal = "BT 0 0 0 RG" + " " + capFontTypeFace +" "+ capFontSize + " Tf 1 TFS " + textVal;

        if (DecoderOptions.isRunningOnWindows) {
            addVal = defAppVal.getBytes();
        } else {
            try {
                addVal = defAppVal.getBytes("Cp1252");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return addVal;
    }

    /**
     * resolve font from typeface name, caching the result so each font is loaded only once
     */
    private PdfFont resolveFont(String head, int fontWeight) {
        // The cache key is the typeface name alone, so different weights share an entry. A name
        // that yields no font, or a font not marked substituted, is resolved to Arial and cached
        // under the requested name, so the lookup runs once per name.
        PdfFont pdfFont = (PdfFont) fontCache.get(head);
        if (pdfFont == null) {
            pdfFont = getFont(head);
            if (pdfFont == null || !pdfFont.isFontSubstituted()) {
                pdfFont = getFont("Arial");
            }
            fontCache.put(head, pdfFont);
        }
        return pdfFont;
    }

    /**
     * Builds a minimal font object under a fixed reference, with the typeface as its names, and
     * asks the font factory for it. A PdfException is printed and null is returned.
     */
    private PdfFont getFont(String head) {
        PdfFont pdfFont=null;
        PdfObject pdfFontObj=new FontObject("1 0 R");
        pdfFontObj.setName(678461817, head);
        pdfFontObj.setName(879786873, head);
        pdfFontObj.setConstant(1147962727, 1228944677);

        try {
            pdfFont=pdfFontFactory.createFont(pdfFontObj,head,new ObjectStore(),true,null,false);
            //standard fonts use encoding 2
            if(StandardFonts.isStandardFont(head,true)){
                pdfFont.putFontEncoding(2);
            }
        }catch (PdfException pdfE){
            pdfE.printStackTrace();
        }
        return pdfFont;
    }

    /**
     * Draws text at x, y with the caption font. The text state has size 1 and a text matrix scaled
     * by capFontSize, so the glyph size comes from the matrix. The bytes from createFakeDAforXFA
     * are handed to TJ in full.
     */
    private void drawEmbeddedText(float[][] Trm, int x, int y, GraphicsState gs, String content) {
        PdfFont pdfFont = resolveFont(capFontTypeFace, capFontWeight);
        textDecoder.setGS(gs);
        TextState tstate = new TextState();
        tstate.setTfs(1.0F);
        float[][] tempTrm = new float[3][3];
        tempTrm[0][0] = (float) capFontSize;
        tempTrm[1][1] = (float) capFontSize;
        tempTrm[2][2] = 1;
        tstate.Tm=tempTrm;
        tstate.Tm[2][0]=x;
        tstate.Tm[2][1]=y;
        tstate.setTMAtLineStart();
        byte[] chars = createFakeDAforXFA(content);
        textDecoder.TJ(tstate, pdfFont, chars, 0, chars.length);
    }

    public Node getNode() {
        return node;
    }

    /**
     * Writes captionData in the given rectangle, not the field, using the caption font and colour
     * and wrapping with getTotalLines. The coordsXYWH parameter shadows the field of the same
     * name.
     */
    public void alignText(double[] coordsXYWH, int alignH, int alignV) {
        GraphicsState gs = new GraphicsState(false);
        gs.setFillType(GraphicsState.FILL);
        gs.nonstrokeColorSpace.setColor(capTextColor);
        double x = coordsXYWH[0];
        double y = coordsXYWH[1];
        double width = coordsXYWH[2];
        double height = coordsXYWH[3];

        Font font = new Font(capFontTypeFace, capFontWeight, (int) capFontSize);
        float[][] Trm = new float[3][3];
        Trm[0][0] = font.getSize();
        Trm[1][1] = font.getSize();
        AffineTransform at = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(at, false, false);
        LineMetrics lm = font.getLineMetrics(captionData, frc);

        float descent, ascent, height1;
        descent = lm.getDescent();
        height1 = lm.getHeight();

        ascent = (float) box.getMarginBottom();
        float margines = (float) box.getMarginTop();
        double stringHeight = font.getStringBounds(captionData, frc).getHeight();
        double pdfStringWidth = font.getStringBounds(captionData, frc).getWidth();
        HashMap<Integer, String> lines = getTotalLines(width, font, frc, captionData);

        // Single line: center puts x at (width - text width)/2 + x, so width 200, text 80 and x
        // 100 give 160; right needs a positive width; other values align left. Vertically, bottom
        // uses y, middle uses y + height/2 - lineHeight/2, and top uses y + height - lineHeight,
        // so y 500, height 40 and line height 12 give 528. With no height every case uses y -
        // lineHeight, and an unknown vertical value leaves y at 0.
        if (lines.size() == 1) {
            switch (alignH) {

                case -1364013995: //center
                    Trm[2][0] = (float) ((width - pdfStringWidth) / 2 + x);
                    break;

                case 3317767: //left
                    Trm[2][0] = (float) (x);
                    break;

                case 108511772: //right
                    Trm[2][0] = width > 0 ? (float) (width - pdfStringWidth + x) : (float) (x);
                    break;

                default:
                    Trm[2][0] = (float) x;
                    break;
            }

            // Put the text on the page
            switch (alignV) {

                case -1383228885: //bottom
                    if (height > 0) {
                        Trm[2][1] = (float) (y);
                    } else {
                        Trm[2][1] = (float) (y - height1);
                    }

                    break;

                case -1074341483: //middle
                    if (height > 0) {
                        Trm[2][1] = (float) (y + height / 2 - height1 / 2);
                    } else {
                        Trm[2][1] = (float) (y - height1);
                    }
                    break;

                case 115029: //top
                    if (height > 0) {
                        Trm[2][1] = (float) (y + height - height1);
                    } else {
                        Trm[2][1] = (float) (y - height1);
                    }
                    break;
            }
            drawEmbeddedText(Trm, (int) Trm[2][0], (int) Trm[2][1], gs, captionData);
        } else {
            for (int i = 1; i <= lines.size(); i++) {
                String key = lines.get(i);
                switch (alignH) {
                    case -1364013995: //center
                        double lineStringWidth = font.getStringBounds(key, frc).getWidth();
                        Trm[2][0] = (float) ((width - lineStringWidth) / 2 + x);
                        break;
                    case 3317767: //left
                        Trm[2][0] = (float) x;
                        break;
                    case 108511772: //right
                        lineStringWidth = font.getStringBounds(key, frc).getWidth();
                        Trm[2][0] = width > 0 ? (float) (width - lineStringWidth + x) : (float) (x);
                        break;
                    default:
                        Trm[2][0] = (float) x;
                        break;
                }
                Trm[2][1] = (float) (coordsXYWH[1] + coordsXYWH[3] - stringHeight - (stringHeight * (i - 1)));
                drawEmbeddedText(Trm, (int) Trm[2][0], (int) Trm[2][1], gs, key);
            }
        }
    }

    /**
     * Splits text into lines keyed from 1. Wrapping happens only when width is at least 1 and
     * either captionData is at least as wide as width or text holds a line feed; otherwise the
     * whole text is one line.
     */
    public HashMap<Integer, String> getTotalLines(double width, Font font, FontRenderContext frc, String text) {
        HashMap<Integer, String> hashMap = new HashMap<>();
        if ((width <= font.getStringBounds(captionData, frc).getWidth() || (XFAUtils.hasLineFeed(text))) && width >= 1) {
            String lineSoFar = "";
            int accumulatedWidth = 0;
            // A line feed ends the current line, even an empty one. Widths are summed per
            // character in whole points and checked before the next character is added, so a line
            // can pass width by one character. With width 50 and 10-point characters, "abcde fgh"
            // yields "abcde " and "fgh".
            for (int i = 0; i < text.length(); i++) {
                boolean hasLineFeed = XFAUtils.hasLineFeed("" + text.charAt(i));
                if (hasLineFeed) {
                    String lineText = lineSoFar;
                    hashMap.put(hashMap.size() + 1, (lineText));
                    lineSoFar = "";
                    accumulatedWidth = 0;
                } else if ((accumulatedWidth) >= width) {
                    lineSoFar = lineSoFar + text.charAt(i);
                    // After an overflow, the line breaks at the current character when it ends in
                    // a space or period, is the last character, or holds no space. Otherwise it
                    // breaks at the last space, and the trailing word starts the next line with
                    // its width measured again.
                    if (lineSoFar.endsWith(" ") || lineSoFar.endsWith(".") || i + 1 == text.length() || !(lineSoFar.indexOf(' ') != -1)) {
                        hashMap.put(hashMap.size() + 1, lineSoFar);
                        lineSoFar = "";
                        accumulatedWidth = 0;
                    } else {
                        String lineSoFarTemp = lineSoFar.substring(0, lineSoFar.lastIndexOf(' '));
                        hashMap.put(hashMap.size() + 1, (lineSoFarTemp));
                        lineSoFar = lineSoFar.substring(lineSoFar.lastIndexOf(' ') + 1);
                        accumulatedWidth = (int) font.getStringBounds(lineSoFar, frc).getWidth();
                    }
                } else {
                    lineSoFar = lineSoFar + text.charAt(i);
                    accumulatedWidth = accumulatedWidth + (int) font.getStringBounds("" + text.charAt(i), frc).getWidth();
                }
            }
            // The leftover is kept only when wider than 1 point, so an empty tail after a final
            // line feed adds no line.
            if (accumulatedWidth > 1) {
                String lineText = lineSoFar;
                hashMap.put(hashMap.size() + 1, (lineText));
            }
        } else {
            hashMap.put(1, text);
        }
        return hashMap;
    }

    /**
     * Sums the caption font's glyph widths times capFontSize. Characters above 255 are looked up
     * as themselves, and others through encoding 2 of StandardFonts. A glyph width of 0.5 at size
     * 10 adds 5 per character.
     */
    public double getPdfFontTotalWidth(String text){
        PdfFont pdfFont=resolveFont(capFontTypeFace,capFontWeight);
        double totalWidth=0;

        for(int i=0;i<text.length();i++){
            char glyph=text.charAt(i);
            String uni;
            if(glyph>255){
                uni=String.valueOf(glyph);
            }else{
                uni=StandardFonts.getUnicodeChar(2,glyph);
            }
            totalWidth += pdfFont.getGlyphWidth(uni,glyph,glyph+"")*capFontSize;
        }
        return totalWidth;
    }

    /**
     * Same as the one-argument form but for a named font; the weight and size are still the
     * caption's.
     */
    public double getPdfFontTotalWidth(String extFont,String text){
        PdfFont pdfFont=resolveFont(extFont,capFontWeight);
        double totalWidth=0;

        for(int i=0;i<text.length();i++){
            char glyph=text.charAt(i);
            String uni;
            if(glyph>255){
                uni=String.valueOf(glyph);
            }else{
                uni=StandardFonts.getUnicodeChar(2,glyph);
            }
            totalWidth += pdfFont.getGlyphWidth(uni,glyph,glyph+"")*capFontSize;
        }
        return totalWidth;
    }

    /**
     * Mode 1 strokes the four sides as separate lines (top, right, bottom, left) in the given
     * colour, and mode 2 fills the rectangle as one shape. Any other value draws nothing, and a
     * null colour keeps the state's default.
     */
    public static void drawRectangle(DynamicVectorRenderer dvr, double[] coordsXYWH, int tmpCnt, PdfColor color) {
        GraphicsState gs = new GraphicsState(false);
        switch (tmpCnt) {
            case 1: //Edge One

                if (color != null) {
                    gs.setStrokeColor(color);
                }
                gs.setFillType(GraphicsState.STROKE);
                if (dvr != null) {
                    drawColorLine(dvr, gs, coordsXYWH[0] + coordsXYWH[2], coordsXYWH[1] + coordsXYWH[3], coordsXYWH[0], coordsXYWH[1] + coordsXYWH[3]);
                    drawColorLine(dvr, gs, coordsXYWH[0] + coordsXYWH[2], coordsXYWH[1], coordsXYWH[0] + coordsXYWH[2], coordsXYWH[1] + coordsXYWH[3]);
                    drawColorLine(dvr, gs, coordsXYWH[0], coordsXYWH[1], coordsXYWH[0] + coordsXYWH[2], coordsXYWH[1]);
                    drawColorLine(dvr, gs, coordsXYWH[0], coordsXYWH[1] + coordsXYWH[3], coordsXYWH[0], coordsXYWH[1]);
                }
                break;

            case 2: //Filled One
                float[][] Trm = new float[3][3];
                Trm[0][0] = 1;
                Trm[1][1] = 1;
                Trm[2][2] = 1;
                SwingShape currentShape = new SwingShape();
                currentShape.appendRectangle((float) coordsXYWH[0], (float) coordsXYWH[1], (float) coordsXYWH[2], (float) coordsXYWH[3]);
                Shape rectSh = currentShape.generateShapeFromPath(Trm, (float) 3.0, 0, 4);
                if (color != null) {
                    gs.setNonstrokeColor(color);
                }
                gs.setFillType(GraphicsState.FILL);
                if (dvr != null) {
                    dvr.drawShape(rectSh, gs, 83);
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

    /**
     * Returns -1 when no handler set a subtype.
     */
    public int getSubtype() {
        return subtype;
    }


    /**
     * Goes depth-first over every descendant of the ui element, passing each stroke attribute to
     * setBorderStroke in document order.
     */
    private void scanUINodes(Node uiNode) {
        for (int k = 0; k < uiNode.getChildNodes().getLength(); k++) {
            Node currNode = uiNode.getChildNodes().item(k);
            if (currNode.hasAttributes()) {
                for (int l = 0; l < currNode.getAttributes().getLength(); l++) {
                    String currAttribNameTemp = currNode.getAttributes().item(l).getNodeName();
                    String currAtrVal = currNode.getAttributes().item(l).getNodeValue();
                    switch (currAttribNameTemp) {

                        case "stroke":
                            setBorderStroke(currAtrVal);
                            break;

                        default:
                            break;
                    }
                }
            }

            if (currNode.hasChildNodes()) {
                scanUINodes(currNode);
            }
        }
    }

    /**
     * Draws one line with a fresh stroke state; the identity matrix keeps the page coordinates as
     * given.
     */
    public static void drawLine(DynamicVectorRenderer dvr, double x1, double y1, double x2, double y2) {
        if (dvr != null) {
            GraphicsState ref1 = new GraphicsState(false, 0, 0);
            ref1.setFillType(GraphicsState.STROKE);
            SwingShape currentShape = new SwingShape();

            currentShape.moveTo((float) x1, (float) y1);
            currentShape.lineTo((float) x2, (float) y2);
            float[][] Trm = new float[3][3];
            Trm[0][0] = 1;
            Trm[1][1] = 1;
            Trm[2][2] = 1;

            Shape shape = currentShape.generateShapeFromPath(Trm, (float) 3.0, 0, 4);
            dvr.drawShape(shape, ref1, 83);
        }
    }

    /**
     * Same as drawLine but with the caller's state, so the colour set by drawRectangle applies to
     * all four sides.
     */
    public static void drawColorLine(DynamicVectorRenderer dvr, GraphicsState gs, double x1, double y1, double x2, double y2) {
        if (dvr != null) {
            SwingShape currentShape = new SwingShape();

            currentShape.moveTo((float) x1, (float) y1);
            currentShape.lineTo((float) x2, (float) y2);
            float[][] Trm = new float[3][3];
            Trm[0][0] = 1;
            Trm[1][1] = 1;
            Trm[2][2] = 1;

            Shape shape = currentShape.generateShapeFromPath(Trm, (float) 3.0, 0, 4);
            dvr.drawShape(shape, gs, 83);
        }
    }

    public String getInputPicture() {
        return this.inputPicture;
    }

    public String getOutputPicture() {
        return this.outputPicture;
    }

    public boolean isDateTimeField() {
        return this.isDateTimeField;
    }

    /**
     * Paints an HTML string into a transparent ARGB image of the given size through a JLabel, in
     * black with a fixed 9-point plain font. Width and height must be positive for BufferedImage.
     */
    private static BufferedImage getHtmlAsImage(String html, int width, int height) {
        BufferedImage dummyImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        JLabel myJLabel = new JLabel(html);
        myJLabel.setFont(new Font("Myriad Pro", Font.PLAIN, 9));
        myJLabel.setSize(width, height);
        Graphics g = dummyImage.getGraphics();
        g.setColor(Color.black);
        myJLabel.paint(g);
        g.dispose();
        return dummyImage;
    }

}
