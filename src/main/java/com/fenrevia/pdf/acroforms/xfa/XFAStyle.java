/*
 * Builds a text style from an inline CSS string. The constructors start from a copy of a base font
 * description, then apply the entries matching the alignment, font family, weight, size, letter
 * spacing and colour constants, and keep the result alongside a free-form style-data buffer. The
 * second constructor takes its starting font from the enclosing style instead: the entry just
 * below the top of a stack of open style strings, parsed by getFontInfoFromStyle. Property names
 * are matched by their hash codes, while keyword values are compared as exact, case-sensitive
 * strings. After construction, the getters and setters only read or replace the stored values.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.util.Stack;

import org.jpedal.color.PdfColor;

/**
 * Handles text's styles.
 * CSS property names and alignment values are held as their String hash codes.
 */
public class XFAStyle {

    private static final int FONTFAMILYCSS = 108532386;

    private static final int FONTSTYLECSS = -1923578189;  //normal, italic, oblique

    private static final int FONTWEIGHTCSS = 598800822;  //normal, bold

    private static final int FONTSIZECSS = -1586082113;  //medium

    private static final int LETTERSPACINGCSS = -1988401764;

    private static final int TEXTALIGNCSS = 746232421;

    private static final int COLORCSS = 94842723;


    /**
     * Holds the hash code of an alignment word rather than the word itself; both constructors
     * overwrite this default with the caller's value.
     */
    private int textAlign = "left".hashCode();

    /**
     * Whole points, truncated from the converted value; it stays 0 unless the style sets it.
     */
    private int letterSpacing;

    /**
     * Free text carried through parsing untouched; addStyleData appends to it without a separator.
     */
    private StringBuilder styleData = new StringBuilder();

    private XFontInfo fontInfo = new XFontInfo();


    /**
     * styleStr is read as 'name:value' pairs separated by ';', applied in order, so a later
     * duplicate wins. Names and values are not trimmed, so a space around a name or a keyword
     * value such as bold leaves it unmatched and ignored. An entry without ':' or without a
     * value is skipped, and a trailing ';' is fine because split drops trailing
     * empty strings.
     */
    public XFAStyle(String styleStr, XFontInfo fontInfo, String styleDataToAdd, int textAlign) {

        this.textAlign = textAlign;
        this.styleData.append(styleDataToAdd);

        // A new XFontInfo is built from the caller's values, so the setters below act on it rather
        // than on the object passed in.
        this.fontInfo = new XFontInfo(fontInfo.getTypeFace(), fontInfo.getSize(), fontInfo.getWeight(), fontInfo.getColor());

        if (styleStr != null) {

            String[] items = styleStr.split(";");


            for (String ss : items) {

                String[] iss = ss.split(":");
                if (iss.length < 2) {
                    continue;
                }

                String property = iss[0];
                // Only the piece before a second ':' is used, so a value holding a colon is cut
                // short: a family of a:b is read as a.
                String value = iss[1];

                switch (property.hashCode()) {
                    case TEXTALIGNCSS:

                        // An unknown keyword keeps the alignment passed to the constructor, not
                        // left.
                        switch (value) {
                            case "left":
                                this.textAlign = "left".hashCode();

                                break;
                            case "center":
                                this.textAlign = "center".hashCode();

                                break;
                            case "right":
                                this.textAlign = "right".hashCode();

                                break;

                            default:
                                //left
                                break;
                        }
                        break;
                    case FONTFAMILYCSS:
                        this.fontInfo.setTypeFace(value);

                        break;
                    case FONTWEIGHTCSS:
                        // Weights are coded 0 for normal, 1 for bold and 2 for italic; any other
                        // value keeps the inherited weight.
                        switch (value) {
                            case "normal":
                                this.fontInfo.setWeight(0);
                                break;
                            case "bold":
                                this.fontInfo.setWeight(1);

                                break;
                            case "italic":
                                this.fontInfo.setWeight(2);

                                break;
                            default:
                                break;
                        }
                        break;
                    case FONTSIZECSS:

                        double size = XFAUtils.convertToPoints(value);

                        // Rounded to the nearest point before the int cast, so a converted 10.6
                        // becomes 11, while letter spacing below is truncated instead.
                        size = Math.round(size);

                        this.fontInfo.setSize((int) size);
                        break;

                    case FONTSTYLECSS:

                        break;
                    case LETTERSPACINGCSS:
                        // The cast drops the fraction, so 2.7 becomes 2.
                        this.letterSpacing = (int) XFAUtils.convertToPoints(value);

                        break;

                    case COLORCSS:
                        PdfColor tmpColor = XFAUtils.getPdfColorFromStyle(value);
                        // A colour the helper cannot read gives null and leaves the inherited
                        // colour in place.
                        if (tmpColor != null) {
                            this.fontInfo.setColor(tmpColor);
                        }
                        break;
                    default:
                        break;
                }


            }
        }
    }

    /**
     * This gets the font information from the style
     *
     * @param styleStr
     * @param fontInfo
     * @return
     */
    private static XFontInfo getFontInfoFromStyle(String styleStr, XFontInfo fontInfo) {
        // Starts from a fresh copy of the base font and applies only the family, weight, size and
        // colour entries. Alignment and letter spacing in the enclosing style are not carried
        // over.
        XFontInfo newFontInfo = new XFontInfo(fontInfo.getTypeFace(), fontInfo.getSize(), fontInfo.getWeight(), fontInfo.getColor());

        if (styleStr != null) {

            String[] items = styleStr.split(";");


            for (String ss : items) {

                String[] iss = ss.split(":");
                if (iss.length < 2) {
                    continue;
                }

                String property = iss[0];
                String value = iss[1];

                switch (property.hashCode()) {
                    case FONTFAMILYCSS:
                        newFontInfo.setTypeFace(value);

                        break;
                    case FONTWEIGHTCSS:
                        switch (value) {
                            case "normal":
                                newFontInfo.setWeight(0);
                                break;
                            case "bold":
                                newFontInfo.setWeight(1);

                                break;
                            case "italic":
                                newFontInfo.setWeight(2);

                                break;
                            default:
                                break;
                        }
                        break;
                    case FONTSIZECSS:

                        double size = XFAUtils.convertToPoints(value);

                        size = Math.round(size);

                        newFontInfo.setSize((int) size);
                        break;

                    case COLORCSS:
                        PdfColor tmpColor = XFAUtils.getPdfColorFromStyle(value);
                        if (tmpColor != null) {
                            newFontInfo.setColor(tmpColor);
                        }
                        break;
                    default:
                        break;
                }


            }
        }

        return newFontInfo;
    }


    /**
     * Parses styleStr the same way as the first constructor; only the starting font differs. With
     * fewer than two stacked entries the base font is used. Otherwise only the entry at size-2 is
     * read, so deeper entries contribute nothing. For example, if that entry sets the weight to
     * bold, this style starts bold before its own entries are applied.
     */
    public XFAStyle(String styleStr, XFontInfo fontInfo, String styleDataToAdd, int textAlign, Stack<String> openStyleTags) {

        this.textAlign = textAlign;
        this.styleData.append(styleDataToAdd);

        //get the style of the tag before this
        if (!openStyleTags.isEmpty() && openStyleTags.size() > 1) {
            // the second last item in the stack is the enclosing style tag
            XFontInfo fontToUse = getFontInfoFromStyle(openStyleTags.get(openStyleTags.size() - 2), fontInfo);

            this.fontInfo = new XFontInfo(fontToUse.getTypeFace(), fontToUse.getSize(), fontToUse.getWeight(), fontToUse.getColor());

        } else {
            //get default font info
            this.fontInfo = new XFontInfo(fontInfo.getTypeFace(), fontInfo.getSize(), fontInfo.getWeight(), fontInfo.getColor());

        }

        // The current tag's own entries are applied after the inherited font, so they override it.
        if (styleStr != null) {

            String[] items = styleStr.split(";");


            for (String ss : items) {

                String[] iss = ss.split(":");
                if (iss.length < 2) {
                    continue;
                }

                String property = iss[0];
                String value = iss[1];

                switch (property.hashCode()) {
                    case TEXTALIGNCSS:

                        switch (value) {
                            case "left":
                                this.textAlign = "left".hashCode();

                                break;
                            case "center":
                                this.textAlign = "center".hashCode();

                                break;
                            case "right":
                                this.textAlign = "right".hashCode();

                                break;

                            default:
                                //left
                                break;
                        }
                        break;
                    case FONTFAMILYCSS:
                        this.fontInfo.setTypeFace(value);

                        break;
                    case FONTWEIGHTCSS:
                        switch (value) {
                            case "normal":
                                this.fontInfo.setWeight(0);
                                break;
                            case "bold":
                                this.fontInfo.setWeight(1);

                                break;
                            case "italic":
                                this.fontInfo.setWeight(2);

                                break;
                            default:
                                break;
                        }
                        break;
                    case FONTSIZECSS:

                        double size = XFAUtils.convertToPoints(value);

                        size = Math.round(size);

                        this.fontInfo.setSize((int) size);
                        break;

                    case FONTSTYLECSS:

                        break;
                    case LETTERSPACINGCSS:
                        this.letterSpacing = (int) XFAUtils.convertToPoints(value);

                        break;

                    case COLORCSS:
                        PdfColor tmpColor = XFAUtils.getPdfColorFromStyle(value);
                        if (tmpColor != null) {
                            this.fontInfo.setColor(tmpColor);
                        }
                        break;
                    default:
                        break;
                }


            }
        }
    }


    public String getStyleData() {
        return styleData.toString();
    }

    public void addStyleData(String styleStr) {
        styleData.append(styleStr);
    }

    public void setStyleData(String styleStr) {
        // Replaces the buffer with a new one instead of appending to it.
        this.styleData = new StringBuilder(styleStr);
    }

    public int getTextAlign() {
        return textAlign;
    }

    public int getLetterSpacing() {
        return letterSpacing;
    }

    public XFontInfo getFontInfo() {
        // Returns the stored object itself, so changes made through it change this style.
        return fontInfo;
    }

    public void setFontInfo(XFontInfo fontInfo) {
        // Stores the reference without copying, unlike the constructors, so later changes to the
        // argument show up here.
        this.fontInfo = fontInfo;
    }
}
