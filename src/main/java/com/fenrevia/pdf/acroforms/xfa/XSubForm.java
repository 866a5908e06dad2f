package com.fenrevia.pdf.acroforms.xfa;

import com.fenrevia.pdf.acroforms.xfa.objects.XFAField;

import java.util.ArrayList;

import org.jpedal.color.PdfColor;
import org.jpedal.render.DynamicVectorRenderer;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An object to represent an XFA subform element
 */
public class XSubForm extends XBox {

    /**
     * Set from the layout attribute values tb, lr-tb, rl-tb, table and row; a missing or any other
     * value means POSITION.
     */
    public enum XLayout {
        POSITION,
        TB,
        LEFTRIGHTTB,
        RIGHTLEFTTB,
        TABLE,
        ROW
    }

    private XLayout childLayout;
    public boolean isMainSubform = false;

    //break	afterTarget="pageTwo" />
    public boolean hasBreakAfter = false;
    public boolean hasBreakBefore = false;

    /**
     * Set by the mere presence of after or before on a break child, whatever their value;
     * hasBreakBefore and hasBreakAfter come from breakBefore and breakAfter children. checkBreaks
     * treats all four alike.
     */
    public boolean hasBreak_BreakBefore = false;
    public boolean hasBreak_BreakAfter = false;

    public String beforeTargetStr = null;
    public String afterTargetStr = null;

    //<occur	max="-1" min="2" />
    public boolean hasOccur = false;
    /**
     * Taken from occur's min or initial, whichever is read last; DOM attribute order is not
     * defined, so with both present either may win. max is not read.
     */
    public int occurCount = 1;

    public String targetType = null;//target pageArea or contentArea

    public String startNew = null;//start new page or new area="1"

    public PdfColor fillColor = null;

    //customFormCount value will link to size of Subform maintained out with the actual Tree
    private String customFormCount = "jOccur";

    public XSubForm(final Node subFormNode) {
        super(subFormNode);

        childLayout = XLayout.POSITION;

        if (subFormNode.hasChildNodes()) {
            // Only the very first child node is compared, so pageSet must come before any other
            // node, text included.
            if (subFormNode.getFirstChild().getNodeName().hashCode() == -803560621) {//pageSet
                isMainSubform = true;
            }
        }

        final NamedNodeMap attrs = subFormNode.getAttributes();

        for (int j = 0; j < attrs.getLength(); j++) {
            final String name = attrs.item(j).getNodeName();
            final String value = attrs.item(j).getNodeValue();

            switch (name) {
                case "layout":
                    switch (value) {
                        case "tb":
                            childLayout = XLayout.TB;
                            break;

                        case "lr-tb":
                            childLayout = XLayout.LEFTRIGHTTB;
                            break;

                        case "rl-tb":
                            childLayout = XLayout.RIGHTLEFTTB;
                            break;

                        case "table":
                            childLayout = XLayout.TABLE;
                            break;

                        case "row":
                            childLayout = XLayout.ROW;
                            break;

                        default:
                            childLayout = XLayout.POSITION;
                            break;
                    }
                    break;

                default:
                    break;
            }

        }

        for (int i = 0; i < subFormNode.getChildNodes().getLength(); i++) {

            final int currentNodeHashCode = subFormNode.getChildNodes().item(i).getNodeName().hashCode();
            final Node currentNode = subFormNode.getChildNodes().item(i);
            switch (currentNodeHashCode) {

                case 94001407://break
                    for (int j = 0; j < currentNode.getAttributes().getLength(); j++) {
                        final String name = currentNode.getAttributes().item(j).getNodeName();
                        final String value = currentNode.getAttributes().item(j).getNodeValue();

                        switch (name) {
                            case "after":
                                hasBreak_BreakAfter = true;
                                break;

                            case "before":
                                hasBreak_BreakBefore = true;
                                break;

                            case "startNew":
                                startNew = value;
                                break;

                            case "beforeTarget":
                                beforeTargetStr = value;
                                break;

                            case "afterTarget":
                                afterTargetStr = value;
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                // breakBefore and breakAfter share targetType and startNew, so when both are
                // present the one later in document order sets them.
                case 908888414://breakBefore
                    hasBreakBefore = true;
                    for (int j = 0; j < currentNode.getAttributes().getLength(); j++) {
                        final String name = currentNode.getAttributes().item(j).getNodeName();
                        final String value = currentNode.getAttributes().item(j).getNodeValue();

                        switch (name) {
                            case "target":
                                beforeTargetStr = value;
                                break;

                            case "targetType":
                                targetType = value;
                                break;

                            case "startNew":
                                startNew = value;
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                case 1275364381://breakAfter
                    hasBreakAfter = true;
                    for (int j = 0; j < currentNode.getAttributes().getLength(); j++) {
                        final String name = currentNode.getAttributes().item(j).getNodeName();
                        final String value = currentNode.getAttributes().item(j).getNodeValue();

                        switch (name) {
                            case "target":
                                afterTargetStr = value;
                                break;

                            case "targetType":
                                targetType = value;
                                break;

                            case "startNew":
                                startNew = value;
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                case 105559020://occur
                    hasOccur = true;

                    if (currentNode.hasAttributes()) {
                        for (int j = 0; j < currentNode.getAttributes().getLength(); j++) {
                            final Node item = currentNode.getAttributes().item(j);

                            switch (item.getNodeName().hashCode()) {

                                case 108114://min
                                    // A non-integer value throws NumberFormatException out of the
                                    // constructor.
                                    occurCount = Integer.parseInt(item.getNodeValue());
                                    break;

                                case 1948342084://initial
                                    occurCount = Integer.parseInt(item.getNodeValue());
                                    break;
                            }
                        }
                    }
                    break;

                case -1383304148://border
                    for (int j = 0; j < currentNode.getChildNodes().getLength(); j++) {
                        final Node item = currentNode.getChildNodes().item(j);

                        switch (item.getNodeName().hashCode()) {
                            case 3143043://fill
                                final Node color = XFAFormStream.lookForChild(item, 94842723);//color

                                if (color != null && color.hasAttributes()) {
                                    for (int k = 0; k < color.getAttributes().getLength(); k++) {
                                        final int hashCode = color.getAttributes().item(k).getNodeName().hashCode();

                                        switch (hashCode) {
                                            case 111972721://value
                                                final String value = (color.getAttributes().item(k).getNodeValue());

                                                // The value must be "r,g,b" with three decimal
                                                // integers, e.g. "255,255,0"; fewer parts or spaces
                                                // make the constructor throw.
                                                final String[] rgb = value.split(",");
                                                final int[] iRgb = new int[3];
                                                for (int l = 0; l < 3; l++) {
                                                    iRgb[l] = Integer.parseInt(rgb[l]);
                                                }

                                                fillColor = new PdfColor(iRgb[0], iRgb[1], iRgb[2]);
                                                break;
                                        }
                                    }
                                }

                                break;

                        }
                    }

                    break;
            }
        }
    }

    /**
     * Draw Border and Background
     */
    public void drawBorderAndBackground(final DynamicVectorRenderer current, final Node target) {
        if (fillColor != null) {
            // target must be a pageArea node; it is parsed afresh on every call.
            final XPageArea pageArea = new XPageArea(target);
            final double[] pageAreaCoords = pageArea.getContentAreaCoords();
            final double[] pageCoords = pageArea.getFullPageCoords();

            final double[] xywh = resolveCustomCoords();

            // The resolved form height replaces the height from the coordinates.
            xywh[3] = resolveFormHeight();

            // Subform offsets are relative to the content area; adding its origin gives the page
            // position.
            xywh[0] = pageAreaCoords[0] + xywh[0];
            xywh[1] = pageAreaCoords[1] + xywh[1];
            // Flips Y to a bottom-up origin: page height 792, content y 36, subform y 100 and
            // height 50 give 792 - 136 - 50 = 606.
            xywh[1] = pageCoords[3] - xywh[1] - xywh[3];

            XFAField.drawRectangle(current, xywh, 2, fillColor);
        }
    }

    /**
     * Works out subform height in Points pt
     */
    public double getCalculatedHeight() {

        // A fresh XBox from the same node; an explicit h wins, otherwise the custom height.
        final XBox calculatedHeightXBox = new XBox(getNode());
        double height;

        if (calculatedHeightXBox.hasH) {
            height = calculatedHeightXBox.getH();
        } else {
            height = calculatedHeightXBox.getCustomHeight();
        }

        return height;
    }

    /**
     * Add value needed to show correct form Count
     */
    public void addCustomFormCount(final int count) {
        ((Element) getNode()).setAttribute(customFormCount, String.valueOf(count));
    }

    /**
     * Return the amount of subforms needed to be drawn under this subform
     */
    public int getCustomFormCount() {
        // Defaults to 1 when no count was stored. The count is an attribute on the DOM node, so
        // every XSubForm built for that node sees it.
        int i = 1;

        if (getNode().hasAttributes() && getNode().getAttributes().getNamedItem(customFormCount) != null) {
            i = Integer.parseInt(getNode().getAttributes().getNamedItem(customFormCount).getNodeValue());
        }

        return i;
    }

    public XLayout getChildLayout() {
        return childLayout;
    }

    public void setChildLayout(final XLayout childLayout) {
        this.childLayout = childLayout;
    }

    /**
     * Checks direct children only, not deeper descendants.
     */
    public static boolean hasContainForms(final Node parent) {
        boolean has = false;

        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            final Node current = parent.getChildNodes().item(i);

            if (current.getNodeName().hashCode() == -1867994364) {//subform
                has = true;
                break;
            }
        }

        return has;
    }

    /**
     * Checks direct children only.
     */
    public static boolean hasWidgets(final Node parent) {
        boolean has = false;

        if (parent.hasChildNodes()) {
            for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
                final Node current = parent.getChildNodes().item(i);
                if (XFAFormStream.isWidget(current)) {
                    has = true;
                    break;
                }
            }
        }

        return has;
    }

    public boolean hasPreviousSubforms() {
        final ArrayList<Node> subForms = getPreviousSubForms();
        return !subForms.isEmpty();
    }

    /**
     * Find and return true if the parent of this form is a subform
     */
    public boolean hasParentSubform() {
        final Node parent = getNode().getParentNode();

        if (parent != null) {
            return parent.getNodeName().hashCode() == -1867994364;//subform
        }

        return false;
    }

    /**
     * Determine whether this is the first instance of this subForm.
     *
     * @return true if it is the first instance
     */
    public boolean isFirstAppearance() {

        // Any previous sibling, even a text node, means this is not the first instance.
        if (getNode().getPreviousSibling() != null) {
            return false;
        }

        Node parent = getNode().getParentNode();
        while (parent != null) {
            if (parent.getNodeName().hashCode() == -1867994364) {//subform
                //we had a parent, if it is top level => this is the first instance, otherwise continue with parents of the parents
                if (parent.getParentNode() != null && parent.getParentNode().getNodeName().hashCode() == -1321546630) {//template
                    return true;
                } else {
                    final Node siblingOfParent = parent.getPreviousSibling();
                    if (siblingOfParent != null && (XFAFormStream.isContainer(siblingOfParent) || XFAFormStream.isWidget(siblingOfParent))) {
                        return false;
                    }
                }

            }
            parent = parent.getParentNode();
        }

        return true;
    }

    /**
     * Find and return for this subForm, the previous subform sibling
     *
     * @return the previous Node that is a subform on the same level with this, without any other subform in-between them
     */
    public Node getPreviousSubForm() {
        final ArrayList<Node> subForms = getPreviousSubForms();
        if (subForms.size() > 0) {
            return subForms.get(subForms.size() - 1);
        }

        return null;
    }

    /**
     * Find and return for this subForm all the previous subforms
     *
     * @return a list of previous subforms that are sibling with this, without any other subform in-between them and the list ends with the previous Node to this.
     * In other words, the list contains all the previous subforms in their order of appearance.
     */
    public ArrayList<Node> getPreviousSubForms() {
        final ArrayList<Node> subForms = new ArrayList<>();

        // With no previous sibling there is nothing to collect; checking this first also ensures a
        // parent exists for the scan below.
        final Node previous = getNode().getPreviousSibling();

        if (previous != null) {
            for (int i = 0; i < getNode().getParentNode().getChildNodes().getLength(); i++) {
                final Node child = getNode().getParentNode().getChildNodes().item(i);

                // Only subforms are collected and other nodes between them are skipped. The list
                // stays in document order, so its last entry is the nearest subform before this
                // node.
                if (child.getNodeName().hashCode() == -1867994364) {//subform

                    if (child.isSameNode(getNode())) {//we reached the node we checked
                        break;//leave immediately
                    }

                    subForms.add(child);
                }


            }
        }

        return subForms;
    }

    /**
     * If the subform has custom X,Y or W,H values they take precedence over the standard ones
     *
     * @return Custom Width and Height if they exist, otherwise the non-Custom values
     */
    public double[] resolveCustomCoords() {
        if (hasCustomCoords()) {
            return getCustomCoords();
        }

        return getXYWHwithMargin();
    }

    /**
     * Resolve the height to use based on if custom height exists, or if a minimum is set etc
     *
     * @return double value of the form height
     */
    public double resolveFormHeight() {
        // A custom height above zero wins unless h is larger: custom 40 and h 60 give 60. Without
        // a custom height, h counts only if set or given as a minimum; otherwise 0.
        double height = getCustomHeight();

        if (height > 0) {
            if (getH() > height) {
                height = getH();
            }
        } else if (hasH || hasMinH) {
            height = getH();
        } else {
            height = 0;
        }

        return height;
    }

    public boolean isAncestor(final Node ancestor) {

        // Starts from the parent, so a node is never its own ancestor.
        Node parent = getNode().getParentNode();

        while (parent != null) {
            if (parent.isSameNode(ancestor)) {
                return true;
            }

            parent = parent.getParentNode();
        }

        return false;
    }

    /**
     * Useful to work out if this contain forms can be drawn correctly to PDF, as somethings cause errors such as a Page Break within a container form
     *
     * @param containForm the form you want to know if it can be calculated
     * @return true or false
     */
    public static boolean canCalculateHeight(final Node containForm) {

        // Without direct subform children the height can always be calculated; with them, any
        // break in the subtree, this node included, makes it fail.
        if (hasContainForms(containForm)) {//if this has sub divisions fail because we can't currently work out where the boundary lies between section of the parent form
            final ArrayList<Boolean> breakList = new ArrayList<>();

            checkBreaks(containForm, breakList);

            if (breakList.isEmpty()) {
                return true;
            }
        } else {
            return true;
        }

        return false;

    }

    /**
     * Has Breaks or other layout requirements
     *
     * @return true or false
     */
    public boolean hasBreaks() {

        final ArrayList<Boolean> breakList = new ArrayList<>();

        // This node's own breaks count too when it is a form container.
        checkBreaks(getNode(), breakList);

        return !breakList.isEmpty();

    }

    /**
     * Recursive search to check for break in tree
     *
     * @param child    child node to check against
     * @param breakList An list populated if children have layout requirements
     */
    private static void checkBreaks(final Node child, final ArrayList<Boolean> breakList) {
        // The list only acts as a found flag; once it holds an entry the rest of the tree is not
        // visited.
        if (breakList.size() > 0) {
            return;
        }

        if (XFAFormStream.isFormContainer(child)) {
            final XSubForm childForm = new XSubForm(child);
            // Every container in the subtree is fully parsed as an XSubForm just to read these
            // flags.
            if (childForm.hasBreakAfter || childForm.hasBreakBefore || childForm.hasBreak_BreakAfter || childForm.hasBreak_BreakBefore) {
                breakList.add(true);
            }
        }

        // and a recursive call on each child
        final NodeList nl = child.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            checkBreaks(nl.item(i), breakList);
        }
    }

    /**
     * Checks the hidden, invisible and inactive values of this subform and the hidden and invisible values of its parent subforms
     *
     * @return true or false
     */
    public boolean canBeDisplayed() {

        // Parents are checked only for hidden and invisible; an inactive parent does not block
        // display.
        if (this.isHidden || this.isInvisible || this.isInactive) {
            return false;
        }
        // also if any of its parents is invisible return false
        final Node parent = this.getNode().getParentNode();

        Node current = parent;
        while (current != null) {
            // Every subform ancestor up to the root is parsed again as a full XSubForm.
            if (current.getNodeName().hashCode() == -1867994364) {//subform
                final XSubForm parentSub = new XSubForm(current);
                if (parentSub.isHidden || parentSub.isInvisible) {
                    // a hidden parent
                    return false;
                }
            }
            current = current.getParentNode();
        }

        return true;
    }

    /**
     * Returns the parent Node of this Xfa Node
     */
    public Node getMother() {
        return getNode().getParentNode();
    }

    /**
     * Calculate height based on laying out children correctly, for Height generation when no height supplied, based upon layoutType
     *
     * @param layout the layout type enum
     * @param child  the parent container subform
     * @return value containing the calculated height
     */
    public static double findHeightCalculation(final XLayout layout, final XSubForm child) {
        double yPosition = 0;

        // TABLE and ROW fall to default and give 0.
        switch (layout) {
            case LEFTRIGHTTB:
                yPosition = XSubForm.findHeightLeftToRight(child.getNode());
                break;

            case RIGHTLEFTTB:
                yPosition = XSubForm.findHeightRightToLeft(child.getNode());
                break;

            case TB:
                yPosition = XSubForm.findHeightTB(child.getNode());
                break;

            case POSITION:
                yPosition = XSubForm.findHeightPosition(child.getNode());
                break;

            default:
                break;
        }

        return yPosition;
    }

    /**
     * Calculate height based on layout of children to find y end position for a table layout subForm
     *
     * @param subform the parent container subform
     * @return value containing the calculated height
     */
    public static double findHeightTable(final Node subform) {

        final XBox parentXBox = new XBox(subform);
        double yPosition = 0;

        if (parentXBox.hasH) {
            return parentXBox.getH();
        }

        return yPosition;
    }

    /**
     * Calculate height based on layout of children to find y end position for top to bottom only layout
     *
     * @param subform the parent container subform
     * @return value containing the calculated height
     */
    public static double findHeightTB(final Node subform) {

        final XBox parentXBox = new XBox(subform);
        double yPosition = 0;

        // An explicit h is returned without looking at the children.
        if (parentXBox.hasH) {
            return parentXBox.getH();
        }
        // layout the xfaWidgets and add up the yPosition
        for (int i = 0; i < subform.getChildNodes().getLength(); i++) {
            final Node child = subform.getChildNodes().item(i);

            if (XFAFormStream.isFormContainer(child)) {
                final XSubForm childForm = new XSubForm(child);
                // Nested containers add the height calculated by their own layout.
                yPosition += XSubForm.findHeightCalculation(childForm.getChildLayout(), childForm);
            } else {
                final XBox xbox = new XBox(child);
                final double[] vals = xbox.getXYWHwithMargin();
                final double margin = xbox.getMarginBottom();
                // Each plain child adds its y, height and bottom margin: y 10, h 20 and margin 2
                // add 32.
                yPosition += vals[1] + vals[3] + margin;
            }

        }

        return yPosition;
    }

    /**
     * Calculate height based on layout of children to find y end position for left to right, top to bottom layout
     *
     * @param subform the parent container subform
     * @return value containing the calculated height
     */
    public static double findHeightLeftToRight(final Node subform) {

        final XBox parentXBox = new XBox(subform);
        double yPosition = 0;

        if (parentXBox.hasH) {
            return parentXBox.getH();
        }
        if (!parentXBox.hasW) {
            // -1 marks an unknown width; findHeightCalculation passes it on unchanged.
            return -1;//sanity check
        }

        //layouts left to right
        final double width = parentXBox.getW();
        double[] previous = null;

        // layout the xfaWidgets and add up the yPosition
        for (int i = 0; i < subform.getChildNodes().getLength(); i++) {
            final Node child = subform.getChildNodes().item(i);

            if (XFAFormStream.isFormContainer(child)) {
                final XSubForm childForm = new XSubForm(child);
                yPosition += XSubForm.findHeightCalculation(childForm.getChildLayout(), childForm);
            } else {
                final XBox xbox = new XBox(child);
                final double[] vals = xbox.getXYWHwithMargin();

                // Packs children into rows no wider than the parent, adding height only when a row
                // grows taller or a new row starts. Width 200 with children 80x20, 100x30 and
                // 50x10 gives 20, then 30 on the same row, then a new row, for a total of 40.
                if (previous == null) {
                    yPosition += vals[3];
                    previous = vals;
                } else {
                    if ((previous[2] + vals[2] <= width)) {
                        //use same line,but for Y height need to keep the maximum of the current elements on the row
                        yPosition = vals[3] > previous[3] ? yPosition + (vals[3] - previous[3]) : yPosition;

                        previous[2] = previous[2] + vals[2];
                        previous[3] = Math.max(previous[3], vals[3]);
                    } else {
                        yPosition += vals[3];
                        previous = vals;
                    }
                }
            }
        }

        return yPosition;
    }

    /**
     * Calculate height based on layout of children to find y end position for right to left, top to bottom layout
     *
     * @param subform the parent container subform
     * @return value containing the calculated height
     */
    public static double findHeightRightToLeft(final Node subform) {

        final XBox parentXBox = new XBox(subform);
        double yPosition = 0;

        if (parentXBox.hasH) {
            return parentXBox.getH();
        }

        //layouts right to left
        final double width = parentXBox.getW();
        double[] previous = null;

        // layout the xfaWidgets and add up the yPosition
        for (int i = 0; i < subform.getChildNodes().getLength(); i++) {
            final Node child = subform.getChildNodes().item(i);

            if (XFAFormStream.isFormContainer(child)) {
                final XSubForm childForm = new XSubForm(child);
                yPosition += XSubForm.findHeightCalculation(childForm.getChildLayout(), childForm);
            } else {
                final XBox xbox = new XBox(child);
                final double[] vals = xbox.getXYWHwithMargin();

                if (previous == null) {
                    yPosition += vals[3];
                    previous = vals;
                } else {
                    if ((previous[2] + vals[2] <= width)) {

                        //use same line,but for Y height need to keep the maximum of the current elements on the row
                        yPosition = vals[3] > previous[3] ? yPosition + (vals[3] - previous[3]) : yPosition;

                        previous[2] = previous[2] + vals[2];
                        previous[3] = Math.max(previous[3], vals[3]);

                    } else {
                        yPosition += vals[3];
                        previous = vals;
                    }
                }
            }
        }

        return yPosition;
    }

    /**
     * Calculate height based on layout of children to find y end position for sub forms with children in position layout
     *
     * @param subform the parent container subform
     * @return value containing the calculated height
     */
    public static double findHeightPosition(final Node subform) {
        final XBox parentXBox = new XBox(subform);
        double yPosition = 0;

        if (parentXBox.hasH) {
            return parentXBox.getH();
        }

        // layout the xfaWidgets and add up the yPosition
        for (int i = 0; i < subform.getChildNodes().getLength(); i++) {
            final Node child = subform.getChildNodes().item(i);

            if (XFAFormStream.isFormContainer(child)) {
                final XSubForm childForm = new XSubForm(child);
                yPosition += XSubForm.findHeightCalculation(childForm.getChildLayout(), childForm);
            } else {
                final XBox xbox = new XBox(child);
                final double[] vals = xbox.getXYWHwithMargin();
                // Plain children give the lowest bottom edge, e.g. bottoms 50 and 120 give 120;
                // nested containers' heights are added on top.
                yPosition = yPosition > (vals[1] + vals[3]) ? yPosition : (vals[1] + vals[3]);
            }

        }

        return yPosition;
    }

    public void printName() {
        // Prints null when there is no name attribute.
        System.err.println(this.getNode().getAttributes().getNamedItem("name"));
    }

    public int getOccurCount() {
        return occurCount;
    }
}
