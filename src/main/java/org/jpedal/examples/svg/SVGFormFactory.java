package org.jpedal.examples.svg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

import org.jpedal.examples.html.HTMLFormElement;
import org.jpedal.examples.html.HTMLFormFactory;
import org.jpedal.objects.acroforms.GUIData;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.output.FontMapper;
import org.jpedal.render.output.GenericFontMapper;

/**
 * Writes form fields as XHTML placed inside SVG foreignObject elements.
 */
public class SVGFormFactory extends HTMLFormFactory {

    @Override
    protected String convertFormTagtoString(FormObject swingCon, HTMLFormElement txtInput, String value, String text, boolean textComponent) {

        // Eight units of padding are added to width and height when textComponent is false.
        final Rectangle coordsForSVG = getCoordsForSVG(swingCon,!textComponent);

        //foreignObject required for inclusion of xhtml in svg
        output.writeCustom(3, "<foreignObject x=\"" + coordsForSVG.x + "\" y=\"" + coordsForSVG.y + "\" width=\"" + coordsForSVG.width + "\" height=\"" + coordsForSVG.height + "\">\n");
        //A <body> tag needs to surround the xhtml or the browser tries to draw it in the wrong size or location
        output.writeCustom(3, "<body xmlns=\"http://www.w3.org/1999/xhtml\" style=\"margin: 0; padding: 0;\">\n");
        // The opening foreignObject and body tags are written before this call, so they precede
        // the field markup; the closing tags are appended to the returned string.
        String htmlContent = super.convertFormTagtoString(swingCon, txtInput, value, text, textComponent);

        // adds inline css so the form is rendered at the correct size when scaled
        htmlContent = addCssStyle(swingCon, htmlContent);

        //close body
        htmlContent += "</body>\n";

        //Close the foreignObject
        htmlContent += "</foreignObject>\n";

        return htmlContent;
    }

    /**
     * Styles are appended in a fixed order: border, background, text colour, alignment, size,
     * font. A part that yields an empty string adds nothing.
     */
    private String addCssStyle(FormObject swingCon, String htmlContent) {
        
        String cssStyle = getBorderCSS(swingCon);
        
        htmlContent = addStyleToFormTag(htmlContent, cssStyle);
                
        cssStyle = getBackgroundCSS(swingCon);
        
        htmlContent = addStyleToFormTag(htmlContent, cssStyle);
        
        cssStyle = getTextColorCSS(swingCon);
        
        htmlContent = addStyleToFormTag(htmlContent, cssStyle);
        
        cssStyle = getTextAlignmentCSS(swingCon);
        
        htmlContent = addStyleToFormTag(htmlContent, cssStyle);
        
        cssStyle = getFormPositionCSS(swingCon);
        
        htmlContent = addStyleToFormTag(htmlContent, cssStyle);
        
        boolean isMultiLine = false;
        // multiline field flag
        if (swingCon.getFieldFlags()[13]) {
            isMultiLine = true;
        }
        
        cssStyle = addFont(swingCon, isMultiLine);
        
        htmlContent = addStyleToFormTag(htmlContent, cssStyle);
        
        return htmlContent;
    }

    /**
     * Builds the font style for the given FormObject
     * @param swingCon - Form object
     * @param isMultiLine - true if textArea needed
     * @return the CSS font style, or an empty String if the form has no font
     */
    private String addFont(FormObject swingCon, boolean isMultiLine) {
        
        String fontStyle = "";
        
        Font font = swingCon.getTextFont();
        
        if (font != null) {
            
            FontMapper mapping = new GenericFontMapper(font.getFontName());
            String family = mapping.getFont();
            String weight = mapping.getWeight();
            // A size of 0 or -1 means none is set in the PDF; it is then derived from the field
            // rectangle.
            float fontSize = swingCon.getTextSize();
            
            // If no font size in pdf read the size from the rectangle
            if (fontSize == 0 || fontSize == -1) {
                
                // dont fix rotation as CSS handles this
                Rectangle crop = swingCon.getBoundingRectangle();
                
                final int rotation = pageData.getRotation(output.rawPageNumber);
                
                // At 90 or 270 degrees width and height are passed in swapped order.
                if (rotation == 90 || rotation == 270) {
                    fontSize = GUIData.calculateFontSize(crop.width, crop.height, isMultiLine, swingCon.getTextStreamValue(38));
                } else {
                    fontSize = GUIData.calculateFontSize(crop.height, crop.width, isMultiLine, swingCon.getTextStreamValue(38));
                }
            }
            
            // Size is scaled by output scaling over 1.33, e.g. size 12 gives 12px at scaling 1.33
            // and about 9.02px at scaling 1.
            float scaledSize = fontSize * (output.getScaling() / 1.33f);
            fontStyle += " font:" + weight + ' ' + scaledSize + "px " + family + ';';
        }
        
        return fontStyle;
    }

    /**
     * Obtains the scaled width and height of the form object for the CSS style
     * of the <input> tag
     *
     * @return String containing the width and height of the form object in the
     * pdf page
     */
    private String getFormPositionCSS(FormObject swingCon) {
        
        //the bounding rectangle of the FormObject
        Rectangle crop = swingCon.getBoundingRectangle();

        //cropbox dimensions for bottom margin
        int cropBoxX = pageData.getCropBoxX(output.rawPageNumber);
        int cropBoxW = pageData.getCropBoxWidth(output.rawPageNumber);

        int mediaBoxWidth = pageData.getMediaBoxWidth(output.rawPageNumber);
        int mediaBoxHeight = pageData.getMediaBoxHeight(output.rawPageNumber);

        // Right margin between crop box and media box, e.g. media width 612, crop x 10 and crop
        // width 592 give 10.
        int wb = mediaBoxWidth - cropBoxW - cropBoxX;

        int cropBoxY = pageData.getCropBoxY(output.rawPageNumber);
        int cropBoxH = pageData.getCropBoxHeight(output.rawPageNumber);
        int hb = pageData.getMediaBoxHeight(output.rawPageNumber) - cropBoxH - cropBoxY;

        int x, y;
        int w, h;

        int rotation = pageData.getRotation(output.rawPageNumber);
        // At 90 and 270 degrees width and height swap, so the CSS box matches the rotated field.
        switch(rotation) {
            case 180:
                x = mediaBoxWidth - wb + cropBoxW - crop.x - crop.width;
                y = -cropBoxY + crop.y;
                w = crop.width;
                h = crop.height;
                break;
            case 270:
                x = mediaBoxHeight - (crop.y + crop.height);
                y = mediaBoxWidth - (crop.x + crop.width);
                w = crop.height;
                h = crop.width;
                break;
            case 90:
                x = -cropBoxY + crop.y;
                y = -cropBoxX + crop.x;
                w = crop.height;
                h = crop.width;
                break;
            default:
                x = cropBoxX + crop.x;
                y = pageData.getMediaBoxHeight(output.rawPageNumber) - hb - crop.y - crop.height;
                w = crop.width;
                h = crop.height;
                break;
        }

        String tempFormStyle = "";

        // Only the scaled size reaches the CSS and is truncated, e.g. 100 by 21 at scaling 1.5
        // gives width:150px; height:31px.
        float scaling = output.getScaling();
        tempFormStyle += "\twidth:" + (int) (w * scaling) + "px;";
        tempFormStyle += "\theight:" + (int) (h * scaling) + "px;";

        return tempFormStyle;
    }

    /**
     * Gets the alignment of the formobject for CSS styling of an <input> tag,
     * unknown alignment values are treated as "justify"
     *
     * @return String containing the alignment for the <input> tag
     */
    private static String getTextAlignmentCSS(FormObject swingCon) {
        // -1 adds no alignment. 0 is center, 2 left, 4 right; 3 and any other value become
        // justify.
        int align = swingCon.getAlignment();

        String alignmentLiteral = "";

        //Allows text alignment to be edited for all varieties of the <input> box.
        if (align == -1) {
            //no alignment set
        } else {
            alignmentLiteral = " text-align: ";
            switch (align) {
                case 0:
                    alignmentLiteral += "center";
                    break;
                case 2:
                    alignmentLiteral += "left";
                    break;
                case 4:
                    alignmentLiteral += "right";
                    break;
                case 3:
                default:
                    alignmentLiteral += "justify";
                    break;
            }
            alignmentLiteral += ";";
        }
        return alignmentLiteral;
    }

    /**
     * Gets the color of the formobject text for CSS styling of an <input> tag
     *
     * @return String containing the color of the text to go into the <input>
     * tag.
     */
    private static String getTextColorCSS(FormObject swingCon) {
        String colorLiteral = "";
        java.awt.Color colorLit = swingCon.getTextColor();

        if (colorLit != null) { // if the color value wasn't found, just pretend like it's not there
            // getRGB packs ARGB; alpha is dropped, e.g. 0xFF336699 gives rgb(51,102,153).
            int col = colorLit.getRGB();

            colorLiteral = " color: rgb(" + ((col >> 16) & 0xFF) + ','
                    + ((col >> 8) & 0xFF) + ',' + (col & 0xFF) + ");";
        }
        return colorLiteral;
    }

    /**
     * Checks the FormObject to see if it has a color to fill in the background
     * of the xhtml form, if none it tries to set the css of the background to
     * transparent
     *
     * @return String that contains the css background color of the form object
     */
    private static String getBackgroundCSS(FormObject swingCon) {
        //contains the CSS background color required to color the form object
        //attempts to follow convention of giving all css values for each object
        String cssFormBack = "";

        // MK dictionary, BG entry
        PdfObject appearanceObject = swingCon.getDictionary(7451);
        float[] backgroundColor = appearanceObject.getFloatArray(4631);
        Color backColor = FormObject.generateColor(backgroundColor);

        // With no usable colour the background is made transparent, so the page content shows
        // through.
        if (backColor != null) {
            int value = backColor.getRGB();
            cssFormBack += " background-color: rgb(" + ((value >> 16) & 0xFF) + ','
                    + ((value >> 8) & 0xFF) + ',' + (value & 0xFF) + ");";
        } else {
            cssFormBack += " background: transparent;";
        }
        return cssFormBack;
    }

    /**
     * Gets the border color of the formObject, if none in pdf it tries to set
     * it as transparent
     *
     * @return String containing the border details of the form object for CSS
     * coloring
     */
    private static String getBorderCSS(FormObject swingCon) {

        // MK dictionary, BC entry
        float[] borderColor = swingCon.getDictionary(7451).getFloatArray(4627);

        // button fields fall back to the float array of the form object
        if (borderColor == null && swingCon.getParameterConstant(1147962727) == 1110792305) {
            // For this parameter constant a missing border colour falls back to the form object's
            // own float array.
            borderColor = swingCon.getFloatArray(19);
        }

        // White is the highlight side of inset and beveled borders.
        Color borderCol = Color.WHITE;
        Color backGroundCol = FormObject.generateColor(borderColor);

        // With no border colour, XFA fields get black and other fields a transparent border.
        if (backGroundCol == null) {
            if(swingCon.isXFAObject()){
                //for generated objects, border color is black
                backGroundCol = Color.BLACK;
            } else {
                //set to transparent when not found
                return " border-color:transparent;";
            }
        }

        String borderCSS = ""; //the CSS style string to return

        int backGroundColor = backGroundCol.getRGB();
        int backGrRed = (backGroundColor >> 16) & 0xFF;
        int backGrGre = (backGroundColor >> 8) & 0xFF;
        int backGrBlu = (backGroundColor) & 0xFF;

        int highlightColor = borderCol.getRGB();
        int highRed = (highlightColor >> 16) & 0xFF;
        int highGre = (highlightColor >> 8) & 0xFF;
        int highBlu = highlightColor & 0xFF;

        // XFA fields take per-side widths in the order top, right, bottom, left; entries beyond
        // four are ignored.
        if(swingCon.isXFAObject()){
            StringBuilder tempBorder = new StringBuilder();
            int[] matteBorderDetails = swingCon.getMatteBorderDetails();
            for (int i = 0; i < matteBorderDetails.length; i++) {
                int value = matteBorderDetails[i];
                switch(i){
                    case 0:
                        tempBorder.append("border-top-style:solid;border-top-width:").append(value).append("px;");
                        break;
                    case 1:
                        tempBorder.append("border-right-style:solid;border-right-width:").append(value).append("px;");
                        break;
                    case 2:
                        tempBorder.append("border-bottom-style:solid;border-bottom-width:").append(value).append("px;");
                        break;
                    case 3:
                        tempBorder.append("border-left-style:solid;border-left-width:").append(value).append("px;");
                        break;
                }
            }
            tempBorder.append("border-color: rgb(")
                    .append(backGrRed).append(',')
                    .append(backGrGre).append(',')
                    .append(backGrBlu)
                    .append("); ");
            borderCSS = tempBorder.toString();

        } else {

            //extract border width from the BS dictionary, default to 1px
            int borderWidth = -1;
            PdfObject appearanceObj = swingCon.getDictionary(4643);
            if(appearanceObj != null){
                borderWidth = appearanceObj.getInt(39);
            }
            // A missing or negative width becomes 1px.
            if (borderWidth < 0) {
                borderWidth = 1;
            }
            borderCSS += " border-width:" + borderWidth + "px;";

            // border style, defaults to solid
            int style = 35;
            if(appearanceObj != null){
                style = appearanceObj.getNameAsConstant(35);
                // -1 means no style is given; it falls back to solid.
                if(style == -1){ //default
                    style = 35;
                }
            }

            switch (style) {
                case 20: // dashed
                    borderCSS += " border-style:dashed;";
                    borderCSS += " border-color: rgb(" + backGrRed + ',' + backGrGre + ',' + backGrBlu + "); ";
                    break;
                // Inset: white top and left, border colour on right and bottom; beveled below is
                // the reverse.
                case 18: // inset
                    borderCSS += " border-style:solid;";
                    borderCSS += " border-top-color:rgb(" + highRed + ',' + highGre + ',' + highBlu + ");";
                    borderCSS += " border-left-color:rgb(" + highRed + ',' + highGre + ',' + highBlu + ");";
                    borderCSS += " border-right-color:rgb(" + backGrRed + ',' + backGrGre + ',' + backGrBlu + ");";
                    borderCSS += " border-bottom-color:rgb(" + backGrRed + ',' + backGrGre + ',' + backGrBlu + ");";
                    break;
                case 25: // beveled
                    borderCSS += " border-style:solid;";
                    borderCSS += " border-top-color:rgb(" + backGrRed + ',' + backGrGre + ',' + backGrBlu + ");";
                    borderCSS += " border-left-color:rgb(" + backGrRed + ',' + backGrGre + ',' + backGrBlu + ");";
                    borderCSS += " border-right-color:rgb(" + highRed + ',' + highGre + ',' + highBlu + ");";
                    borderCSS += " border-bottom-color:rgb(" + highRed + ',' + highGre + ',' + highBlu + ");";
                    break;
                case 37: // underline
                    borderCSS += " border-bottom-style:solid;";
                    borderCSS += " border-color: rgb(" + backGrRed + ',' + backGrGre + ',' + backGrBlu + "); ";
                    break;
                case 35: // solid, regular form box
                    borderCSS += " border-style:solid;";
                    borderCSS += " border-color: rgb(" + backGrRed + ',' + backGrGre + ',' + backGrBlu + "); ";
                    break;
                // Unknown styles keep only the width, with no style or colour.
                default:
                    break;
            }
        }

        return borderCSS;
    }

    /**
     * Generates System X and Y coordinates equivalent for SVG relative to 0,0
     * of browser window
     *
     * @return the scaled position and size of the form object
     */
    private Rectangle getCoordsForSVG(FormObject fobj, boolean textEdit) {

        float x = fobj.getBoundingRectangle().x;
        // Flips the PDF bottom-up y to top-down from the crop box top, e.g. crop y 0, height 792,
        // field y 700, height 20 gives 72.
        float y = pageData.getCropBoxY(output.rawPageNumber) + pageData.getCropBoxHeight(output.rawPageNumber) - (fobj.getBoundingRectangle().y + fobj.getBoundingRectangle().height);
        float w = fobj.getBoundingRectangle().width;
        float h = fobj.getBoundingRectangle().height;

        // Scaling is applied before the rotation step, which therefore uses scaled crop box sizes.
        x *= output.getScaling();
        y *= output.getScaling();
        w *= output.getScaling();
        h *= output.getScaling();

        // correct for rotation setting
        int rotation = pageData.getRotation(output.rawPageNumber);

        if (rotation != 0) {

            // 90 and 270 swap width and height; other values leave the position unrotated.
            switch(rotation) {
                case 180:
                    x = (pageData.getCropBoxWidth(output.rawPageNumber) * output.getScaling()) - (x + w);
                    y = (pageData.getCropBoxHeight(output.rawPageNumber) * output.getScaling()) - (y + h);
                    break;
                case 90:
                    float tmpW = w;
                    float tmpX2 = x;
                    x = (pageData.getCropBoxHeight(output.rawPageNumber) * output.getScaling()) - (y + h);
                    y = tmpX2;

                    w = h;
                    h = tmpW;
                    break;
                case 270:
                    float tmpH = h;
                    float tmpY2 = y;
                    y = (pageData.getCropBoxWidth(output.rawPageNumber) * output.getScaling()) - (x + w);
                    x = tmpY2;

                    h = w;
                    w = tmpH;
                    break;
            }
        }

        if (textEdit) {
            w += 8f; //allow for box round text
            h += 8f;

        }

        // The int casts truncate, e.g. 72.9 becomes 72.
        return new Rectangle((int) x, (int) y, (int) w, (int) h);
    }

    @Override
    public int getType() {
        return 4;
    }
}
