/*
 * Holds the font settings read from an XFA font element: typeface, size in points, style bits,
 * baseline shift and colour. getFontInfoFromNode starts from the defaults (Courier, 10 pt, plain,
 * black). It then applies the node's own attributes, then any colour found in a color element
 * under a fill child. Style flags accumulate by OR, so bold and italic can combine in either
 * attribute order.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.awt.Font;

import org.jpedal.color.PdfColor;
import org.w3c.dom.Node;

/**
 * Store font data from XFA
 *
 */
public class XFontInfo {

    private String typeFace = "Courier";
    private int size = 10;               //in points
    /**
     * AWT Font style mask built from Font.BOLD and Font.ITALIC; the default 0 equals Font.PLAIN.
     */
    private int weight;
    private double baseLineShift;
    private PdfColor color = new PdfColor(0,0,0);


    /**
     * Colour stays at the default black.
     */
    public XFontInfo(String typeFace, int size, int weight) {
        this.typeFace = typeFace;
        this.size = size;
        this.weight = weight;
    }

    public XFontInfo(String typeFace, int size, int weight, PdfColor color) {
        this.typeFace = typeFace;
        this.size = size;
        this.weight = weight;
        this.color = color;
    }

    public XFontInfo() { }


    public static XFontInfo getFontInfoFromNode(Node fontNode) {

        XFontInfo fontInfo = new XFontInfo();

        //handle all attributes
        for (int i = 0; i < fontNode.getAttributes().getLength(); i++) {

            String attrName = fontNode.getAttributes().item(i).getNodeName();
            String val = fontNode.getAttributes().item(i).getNodeValue();

            switch (attrName) {

                case "size":
                    // The cast drops any fraction of the converted points, so 10.5 becomes 10.
                    fontInfo.setSize((int) XFAUtils.convertToPoints(val));
                    break;

                case "typeface":
                    fontInfo.setTypeFace(val);
                    break;

                case "baselineShift":
                    fontInfo.setBaseLineShift(XFAUtils.convertToPoints(val));
                    break;

                case "weight":

                    // Only "bold" changes the mask; any other weight value leaves it unchanged.
                    switch (val) {
                        case "bold":
                            // OR keeps an italic bit already set if posture came first, giving
                            // BOLD|ITALIC = 3.
                            fontInfo.setWeight(fontInfo.getWeight() | Font.BOLD);
                            break;
                    }
                    break;

                case "posture":
                    // Italic is combined with any bold style already set.
                    if (val.equalsIgnoreCase("italic"))
                        fontInfo.setWeight(fontInfo.getWeight() | Font.ITALIC);
                    break;
            }
        }

        //handle all sub nodes
        for (int i = 0; i < fontNode.getChildNodes().getLength(); i++) {

            Node subNode = fontNode.getChildNodes().item(i);

            String subNodeName = subNode.getNodeName();

            switch (subNodeName) {

                case "fill":

                    //handle all options in this node
                    for (int j = 0; j < subNode.getChildNodes().getLength(); j++) {

                        // Only color elements are read; if several appear, the last one read sets
                        // the colour.
                        Node subSubNode = subNode.getChildNodes().item(j);

                        switch (subSubNode.getNodeName()) {

                            case "color":

                                //handle all attributes in this node
                                for (int k = 0; k < subSubNode.getAttributes().getLength(); k++) {

                                    String attrName = subSubNode.getAttributes().item(k).getNodeName();
                                    String val = subSubNode.getAttributes().item(k).getNodeValue();

                                    switch (attrName) {

                                        case "value":
                                            // Expects "r,g,b" integers, so "255,0,0" gives red.
                                            // Fewer than three parts throws
                                            // ArrayIndexOutOfBoundsException. Padded parts such as
                                            // " 0" throw NumberFormatException, since parseInt
                                            // does not trim.
                                            String[] rgb = val.split(",");
                                            fontInfo.setColor(new PdfColor(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])));
                                            break;
                                    }
                                }
                                break;

                        }
                    }


                    break;

            }


        }

        return fontInfo;
    }


    public String getTypeFace() {
        return typeFace;
    }

    public void setTypeFace(String name) {
        // Strips every single quote, so "'Arial'" is stored as Arial; a null name throws
        // NullPointerException.
        this.typeFace = name.replaceAll("'", "");
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public double getBaseLineShift() {
        return baseLineShift;
    }

    /**
     * getFontInfoFromNode passes this value already converted to points.
     */
    public void setBaseLineShift(double baseLineShift) {
        this.baseLineShift = baseLineShift;
    }

    public PdfColor getColor() {
        return color;
    }

    public void setColor(PdfColor color) {
        this.color = color;
    }
}
