package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An object to represent an XFA pageArea element
 */
public class XPageArea {
    /**
     * Stays all zero when there is no contentArea child; with several, the last one read wins.
     */
    private double[] contentAreaCoords = new double[4];
    private String id = null, name = null, contentAreaId = null, contentAreaName = null;
    private boolean isLandscape = false;
    /**
     * Zero means the medium gave no value; getFullPageCoords treats it as absent.
     */
    private double longVal = 0, shortVal = 0;//long and short sides of the pageArea
    private final Node pageAreaNode;

    /**
     * Construct the object specified by attributes under pageArea node
     * @param pageAreaNode Node representing Xfa pageArea
     */
    public XPageArea(final Node pageAreaNode) {
        this.pageAreaNode = pageAreaNode;

        for (int i = 0; i < pageAreaNode.getAttributes().getLength(); i++) {
            final Node node = pageAreaNode.getAttributes().item(i);
            final String name = node.getNodeName();
            final String value = node.getNodeValue();

            switch (name) {
                case "name":
                    this.name = value;
                    break;

                case "id":
                    this.id = value;
                    break;

                default:
                    break;
            }
        }

        for (int i = 0; i < pageAreaNode.getChildNodes().getLength(); i++) {
            final String s = pageAreaNode.getChildNodes().item(i).getNodeName();
            final Node pageAreaSubNode = pageAreaNode.getChildNodes().item(i);

            switch (s) {
                case "contentArea": {

                    final XBox xBox = new XBox(pageAreaSubNode);
                    contentAreaCoords = xBox.getXYWHwithMargin();
                    contentAreaId = xBox.getId();
                    contentAreaName = xBox.getName();
                    break;
                }
                case "medium": {
                    //read orientation and the long and short sides
                    final NamedNodeMap attrs = pageAreaSubNode.getAttributes();
                    for (int j = 0; j < attrs.getLength(); j++) {
                        final String value = attrs.item(j).getNodeValue();
                        switch (attrs.item(j).getNodeName()) {
                            case "orientation":
                                // Only "landscape" sets the flag; no other orientation ever clears
                                // it.
                                switch (value) {
                                    case "landscape":
                                        isLandscape = true;
                                        break;
                                }
                                break;
                            case "long":
                                longVal = XFAUtils.convertToPoints(value);
                                break;

                            case "short":
                                shortVal = XFAUtils.convertToPoints(value);
                                break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Get the Boundaries Of the Page, taken from the long and short sides of the medium
     * @return double[] containing the boundary values, index 0-1 are X and Y, 2-3 are Width and Height
     */
    public double[] getFullPageCoords() {
        // X and Y always stay 0, and since the sums below add zeros, width and height start at 0.
        final double[] pageCoords = new double[4];

        pageCoords[2] = pageCoords[0] + pageCoords[2];
        pageCoords[3] = pageCoords[1] + pageCoords[3];

        // Portrait size needs long to be set: long 792 and short 612 give width 612 and height
        // 792, and landscape swaps them to 792 by 612. Each side applies only when above zero.
        if (longVal > 0) {
            pageCoords[3] = longVal > pageCoords[3] ? longVal : pageCoords[3];
            pageCoords[2] = shortVal > pageCoords[2] ? shortVal : pageCoords[2];
        }

        if (isLandscape) {
            pageCoords[2] = longVal > 0 ? longVal : pageCoords[2];
            pageCoords[3] = shortVal > 0 ? shortVal : pageCoords[3];
        }

        return pageCoords;
    }

    /**
     * X,Y,W,H
     */
    public double[] getContentAreaCoords() {
        // Returns the stored array itself, so writes by a caller change this page area.
        return contentAreaCoords;
    }

    public XRect getContentAreaRect() {
        return new XRect(contentAreaCoords[0], contentAreaCoords[1], contentAreaCoords[2], contentAreaCoords[3]);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContentAreaId() {
        return contentAreaId;
    }

    public String getContentAreaName() {
        return contentAreaName;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public double getLongVal() {
        return longVal;
    }

    public double getShortVal() {
        return shortVal;
    }

    /**
     * The bottom of the content area: its y plus its height.
     */
    public double getContentEndPlace() {
        return contentAreaCoords[1] + contentAreaCoords[3];
    }

    /**
     * How many pages this pageArea may make (its occur max); -1, no limit, gives Integer.MAX_VALUE.
     */
    public int getMaxOccur() {
        final int max = new XOccur(pageAreaNode).getMax();
        return max < 0 ? Integer.MAX_VALUE : max;
    }

    /**
     * How many pages the pageArea node has made so far, counted on the node.
     */
    public static int getOccurConsume(final Node pageAreaNode) {
        final String count = ((Element) pageAreaNode).getAttribute("jOccurConsume");
        return count.isEmpty() ? 0 : Integer.parseInt(count);
    }

    public static void addOccurConsume(final Node pageAreaNode) {
        ((Element) pageAreaNode).setAttribute("jOccurConsume", String.valueOf(getOccurConsume(pageAreaNode) + 1));
    }
}
