/*
 * Constructing an XBox reads the node once: attributes give position, size and presence, the keep
 * child gives keepNext, and XMargin gives the insets. That instance never sees later changes, so
 * layout code builds a new XBox whenever it needs current values. The static members read and
 * write the j-attributes directly on the DOM node, storing numbers as Java decimal strings, so
 * every box built afterwards and XFAFormStream's page mapping read them back. getCalculatedHeight
 * therefore depends on a height having been stored first.
 */
package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The box of one XFA template node (field, draw, subform, exclGroup, area or contentArea): its
 * position and size in points, margin insets, presence, keep and layout, read from the node's
 * attributes and children. Any other node (a text node for example) gives an empty box.
 * <p>
 * The static part keeps what the layout works out for a node (bound data, SOM name, heights and
 * positions) as extra attributes on the node itself, as the other layout code does with jSomBind
 * or jOccur, so the values follow the node through renames and copies.
 */
public class XBox {

    /**
     * How a container lays out its children, from its layout attribute.
     */
    public enum XLayout {
        POSITION,
        TB,
        LEFTRIGHTTB,
        RIGHTLEFTTB,
        TABLE,
        ROW
    }

    /**
     * Attribute names under which the layout stores its results on template nodes; values are
     * written with String.valueOf or string concatenation and read back with Double.parseDouble.
     */
    private static final String CUSTOM_DATA = "jCustomData";
    private static final String CUSTOM_NAME = "jName";
    private static final String GLOBAL_HEIGHT = "jGlobalH";
    private static final String GLOBAL_POSITION = "jGlobalXY";
    private static final String CUSTOM_COORDS = "jCoords";

    private final Node node;

    /**
     * All in points after XFAUtils.convertToPoints, and 0 when the attribute is absent.
     */
    private double x, y, w, h, minH, minW;
    /**
     * True when the attribute was present, even if it converts to 0; getW and getH use these flags
     * to prefer w over minW and h over minH.
     */
    public boolean hasH, hasW, hasMinH, hasMinW;

    /**
     * Set from the single presence attribute, so at most one is true; all stay false when presence
     * is missing or has another value.
     */
    public boolean isHidden, isInvisible, isInactive;

    /**
     * hashCode of the next attribute of the keep child ("contentArea", "pageArea"...), 0 when none.
     */
    public int keepNext;

    /**
     * Insets in the order the getters read them: top, right, bottom, left.
     */
    private final double[] margins;

    public XBox(final Node node) {
        this.node = node;

        // getAttributes is null for non-element nodes, so for them the loop body never runs.
        final NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            final String value = attrs.item(i).getNodeValue();
            // Names are matched exactly and case-sensitively; any other attribute is ignored.
            switch (attrs.item(i).getNodeName()) {
                case "x":
                    x = XFAUtils.convertToPoints(value);
                    break;
                case "y":
                    y = XFAUtils.convertToPoints(value);
                    break;
                case "w":
                    w = XFAUtils.convertToPoints(value);
                    hasW = true;
                    break;
                case "h":
                    h = XFAUtils.convertToPoints(value);
                    hasH = true;
                    break;
                case "minW":
                    minW = XFAUtils.convertToPoints(value);
                    hasMinW = true;
                    break;
                case "minH":
                    minH = XFAUtils.convertToPoints(value);
                    hasMinH = true;
                    break;
                case "presence":
                    isHidden = "hidden".equals(value);
                    isInvisible = "invisible".equals(value);
                    isInactive = "inactive".equals(value);
                    break;
                default:
                    break;
            }
        }

        // Only a direct child counts, found by name hash; keepNext stays 0 when there is no keep
        // child or it has no next attribute.
        final Node keep = XFAFormStream.lookForChild(node, 3287941); //keep
        if (keep != null && keep.getAttributes() != null && keep.getAttributes().getNamedItem("next") != null) {
            // Only the String.hashCode of the value is kept, so callers compare it with fixed
            // hashes, as fillPageBreakPoints does.
            keepNext = keep.getAttributes().getNamedItem("next").getNodeValue().hashCode();
        }

        margins = new XMargin(node).getValues();
    }

    public Node getNode() {
        return node;
    }

    public String getId() {
        return getAttribute(node, "id");
    }

    public String getName() {
        return getAttribute(node, "name");
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * w, else minW, else 0.
     */
    public double getW() {
        return hasW ? w : minW;
    }

    /**
     * h, else minH, else 0.
     */
    public double getH() {
        return hasH ? h : minH;
    }

    public double[] getXYWH() {
        return new double[]{x, y, getW(), getH()};
    }

    /**
     * x, y, w and h, where the size is at least the margin insets: a box given no size still
     * takes the room of its margins.
     */
    public double[] getXYWHwithMargin() {
        // Example: with no w or minW and left and right insets of 5, the width is 10.
        return new double[]{x, y, Math.max(getW(), getMarginLeft() + getMarginRight()),
                Math.max(getH(), getMarginTop() + getMarginBottom())};
    }

    public double getMarginTop() {
        return margins[0];
    }

    public double getMarginRight() {
        return margins[1];
    }

    public double getMarginBottom() {
        return margins[2];
    }

    public double getMarginLeft() {
        return margins[3];
    }

    /**
     * h when given, else the height the layout worked out for the node, else minH.
     */
    public double getCalculatedHeight() {
        if (hasH) {
            return h;
        }
        // Reads what XFAFormStream.fillWidgetHeight or fillDynamicFormHeight stored; a malformed
        // value makes parseDouble throw NumberFormatException.
        final String stored = getAttribute(node, GLOBAL_HEIGHT);
        return stored != null ? Double.parseDouble(stored) : getH();
    }

    /**
     * The height the layout worked out for the node, 0 when none.
     */
    public double getCustomHeight() {
        return getCustomGlobalHeight(node);
    }

    public double[] getCustomCoords() {
        return getCustomCoords(node);
    }

    public boolean hasCustomCoords() {
        return getAttribute(node, CUSTOM_COORDS) != null;
    }

    /**
     * hashCode of the ui widget's element name (textEdit, checkButton, choiceList...), 0 when the
     * node has no ui widget.
     */
    public int getWidgetSubType() {
        final Node widget = getUIWidget(node);
        // Callers compare this hash with fixed values rather than with the name itself.
        return widget == null ? 0 : widget.getNodeName().hashCode();
    }

    /**
     * True for a textEdit widget with multiLine="1".
     */
    public boolean isContainMultiline() {
        final Node widget = getUIWidget(node);
        return widget != null && widget.getNodeName().hashCode() == -1004091177 //textEdit
                && "1".equals(getAttribute(widget, "multiLine"));
    }

    /**
     * The font of the node's font child; the XFA default (Courier 10pt) without one.
     */
    public XFontInfo getFormFontInfo() {
        final Node font = XFAFormStream.lookForChild(node, 3148879); //font
        return font == null ? new XFontInfo() : XFontInfo.getFontInfoFromNode(font);
    }

    /**
     * True when neither the node nor any of its ancestors is hidden, invisible or inactive: the
     * node is drawn.
     */
    public boolean isVisibleWidget(final Node widget) {
        // Walks from the given node, not this box's node, up to the document; nodes without
        // attributes give a null presence and pass.
        for (Node n = widget; n != null; n = n.getParentNode()) {
            final String presence = getAttribute(n, "presence");
            if ("hidden".equals(presence) || "invisible".equals(presence) || "inactive".equals(presence)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when neither the node nor any of its ancestors is hidden or inactive: the node takes
     * room in the layout (an invisible one does).
     */
    public boolean canDisplayWidget(final Node widget) {
        // Only the presence attribute of each node is read; invisible passes here, unlike in
        // isVisibleWidget.
        for (Node n = widget; n != null; n = n.getParentNode()) {
            if (hiddenOrInactive(n)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the node itself is hidden or inactive.
     */
    public static boolean hiddenOrInactive(final Node node) {
        final String presence = getAttribute(node, "presence");
        return "hidden".equals(presence) || "inactive".equals(presence);
    }

    /**
     * The layout of a container from its layout attribute; POSITION when missing or unknown.
     */
    public static XLayout findLayout(final Node node) {
        // Values match exactly and case-sensitively, so for example TB falls through to POSITION.
        final String layout = getAttribute(node, "layout");
        if (layout == null) {
            return XLayout.POSITION;
        }
        switch (layout) {
            case "tb":
                return XLayout.TB;
            case "lr-tb":
                return XLayout.LEFTRIGHTTB;
            case "rl-tb":
                return XLayout.RIGHTLEFTTB;
            case "table":
                return XLayout.TABLE;
            case "row":
                return XLayout.ROW;
            default:
                return XLayout.POSITION;
        }
    }

    /**
     * The nearest ancestor that lays out its children (subform, subformSet, exclGroup or area),
     * null at the top.
     */
    public static Node getVisibleParentForm(final Node node) {
        // Starts at the parent, so a container never returns itself.
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            if (XFAFormStream.isContainer(n)) {
                return n;
            }
        }
        return null;
    }

    /**
     * The nearest container ancestor that has a name: the parent in the SOM name, null at the top.
     */
    public static Node getVisibleNamedParentForm(final Node node) {
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            final String name = getAttribute(n, "name");
            // A name attribute that is present but empty counts as no name, so such containers are
            // passed over.
            if (XFAFormStream.isContainer(n) && name != null && !name.isEmpty()) {
                return n;
            }
        }
        return null;
    }

    /**
     * True when the nearest named container of the element holds the pageSet, that is when the
     * element belongs to the root form.
     */
    public static boolean isPageSetInNamedParentForm(final Element element) {
        final Node parent = getVisibleNamedParentForm(element);
        return parent != null && XFAFormStream.lookForChild(parent, -803560621) != null; //pageSet
    }

    /**
     * The nearest ancestor bound into the SOM (with a jSomBind attribute), null when none.
     */
    public static Node getVisibleSomParent(final Node node) {
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            // Starts above the node and looks for the marker attribute that XQuery.JSOMBIND names.
            if (getAttribute(n, XQuery.JSOMBIND) != null) {
                return n;
            }
        }
        return null;
    }

    /**
     * The nearest SOM-bound ancestor of an exclusion group, or of the group a node is in.
     */
    public static Node getVisibleSomParentFromExclusion(final Node node) {
        Node group = node;
        // Starts with the node itself, so an exclGroup finds itself. When no group lies above, the
        // search falls back to the node's own SOM parent.
        while (group != null && !XFAFormStream.isExclGroup(group)) {
            group = group.getParentNode();
        }
        return getVisibleSomParent(group != null ? group : node);
    }

    /**
     * True for a node inside a pageSet: it is placed on the page, not in the flow of the form.
     */
    public static boolean isPageAreaFamily(final Node node) {
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            final int type = n.getNodeName().hashCode();
            if (type == 858900412 || type == -803560621) { //pageArea, pageSet
                return true;
            }
        }
        return false;
    }

    /**
     * True when a pageArea or pageSet comes before any container above the node: the node sits
     * directly on the page.
     */
    public static boolean isPageSetBeforeParent(final Node node) {
        // The first match going up decides: a container met first means the node is laid out
        // inside that container, not on the page.
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            final int type = n.getNodeName().hashCode();
            if (type == 858900412 || type == -803560621) { //pageArea, pageSet
                return true;
            } else if (XFAFormStream.isContainer(n)) {
                return false;
            }
        }
        return false;
    }

    /**
     * The left (x) and top (y) margin insets of all the containers above the node, added up.
     */
    public static XRect getHierachyMarginRect(final Node node) {
        // Every container up to the root contributes, not just the nearest, so nested insets
        // accumulate.
        final XRect rect = new XRect();
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            if (XFAFormStream.isContainer(n)) {
                final XBox box = new XBox(n);
                rect.moveFromX(box.getMarginLeft());
                rect.moveFromY(box.getMarginTop());
            }
        }
        return rect;
    }

    public static double getHeirachyMarginTop(final Node node) {
        return getHierachyMarginRect(node).getY();
    }

    public static double getHeirachyMarginBottom(final Node node) {
        double bottom = 0;
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            if (XFAFormStream.isContainer(n)) {
                // Same walk as getHierachyMarginRect, summing bottom insets instead.
                bottom += new XBox(n).getMarginBottom();
            }
        }
        return bottom;
    }

    // ---- values the layout keeps on the node

    /**
     * The value bound to the node from the data, or null.
     */
    public static String getCustomData(final Node node) {
        return getAttribute(node, CUSTOM_DATA);
    }

    /**
     * The cast throws ClassCastException for a non-element node; an existing value is overwritten.
     */
    public static void addCustomData(final Node node, final String data) {
        ((Element) node).setAttribute(CUSTOM_DATA, data);
    }

    /**
     * The SOM name of the node, or the NoDataBind-type-n name the binding gave an unbound node.
     */
    public static String getCustomName(final Node node) {
        return getAttribute(node, CUSTOM_NAME);
    }

    public static void addCustomName(final Node node, final String name) {
        ((Element) node).setAttribute(CUSTOM_NAME, name);
    }

    /**
     * The height the layout worked out for the node, 0 when none.
     */
    public static double getCustomGlobalHeight(final Node node) {
        final String stored = getAttribute(node, GLOBAL_HEIGHT);
        // Gives 0 rather than NaN when nothing is stored, so callers summing heights treat an
        // unmeasured node as having no height.
        return stored == null ? 0 : Double.parseDouble(stored);
    }

    public static void addCustomGlobalHeight(final Node node, final double height) {
        ((Element) node).setAttribute(GLOBAL_HEIGHT, String.valueOf(height));
    }

    /**
     * The position of the node in the whole form (x, y from the top of the first page), a new
     * XRect on each call, or null when not worked out.
     */
    public static XRect getCustomGlobalPosition(final Node node) {
        final double[] xy = getNumbers(node, GLOBAL_POSITION);
        return xy == null ? null : new XRect(xy[0], xy[1]);
    }

    /**
     * Stored as "x y", for example "36.0 120.5", matching the single-space split in getNumbers.
     */
    public static void addCustomGlobalPosition(final Node node, final double x, final double y) {
        ((Element) node).setAttribute(GLOBAL_POSITION, x + " " + y);
    }

    /**
     * The x, y, w, h of the node on its page (from the content area's top left), a new array on
     * each call, or null when not worked out.
     */
    public static double[] getCustomCoords(final Node node) {
        return getNumbers(node, CUSTOM_COORDS);
    }

    public static void addCustomCoords(final Node node, final double[] coords) {
        // Joins the values with single spaces: {1, 2, 3, 4} becomes "1.0 2.0 3.0 4.0".
        final StringBuilder value = new StringBuilder();
        for (final double c : coords) {
            value.append(value.length() == 0 ? "" : " ").append(c);
        }
        ((Element) node).setAttribute(CUSTOM_COORDS, value.toString());
    }

    /**
     * Rewrites a measurement attribute of the template node (x, y, w, h...) in points.
     */
    public static void addGivenCoords(final Node node, final String attribute, final int value) {
        ((Element) node).setAttribute(attribute, value + "pt");
    }

    // ---- helpers

    private static String getAttribute(final Node node, final String name) {
        final NamedNodeMap attrs = node.getAttributes();
        // getAttributes is null for text and document nodes, so the ancestor walks above reach the
        // document node without error.
        final Node attr = attrs == null ? null : attrs.getNamedItem(name);
        return attr == null ? null : attr.getNodeValue();
    }

    private static double[] getNumbers(final Node node, final String name) {
        final String stored = getAttribute(node, name);
        if (stored == null) {
            return null;
        }
        // Values must be separated by exactly one space, as the add methods write them; a doubled
        // space would yield an empty part and make parseDouble throw.
        final String[] parts = stored.split(" ");
        final double[] numbers = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Double.parseDouble(parts[i]);
        }
        return numbers;
    }

    /**
     * The widget element of the node's ui child (its first child element other than picture or
     * extras), or null.
     */
    private static Node getUIWidget(final Node node) {
        final Node ui = XFAFormStream.lookForChild(node, 3732); //ui
        if (ui != null) {
            for (Node child = ui.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Text and comment nodes fail the node-type test; the first remaining element
                // other than picture or extras is taken as the widget.
                if (child.getNodeType() == Node.ELEMENT_NODE && !"picture".equals(child.getNodeName())
                        && !"extras".equals(child.getNodeName())) {
                    return child;
                }
            }
        }
        return null;
    }
}
