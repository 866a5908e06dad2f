/*
 * Renders an XFA field's appearance to a bitmap in three steps. flattenAPForm decodes the
 * appearance at a fixed scale of 4. addTextToXFAAPImage then decodes the field's text stream
 * through a PdfStreamDecoder into a SwingDisplay and paints it onto that same image. Finally
 * completeImage adds a drop-down arrow button for subtype 2. The image handed between the steps is
 * drawn on in place, so text and arrow land on top of the decoded background.
 */
package org.jpedal.objects.raw.xfa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FormAppearanceObject;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.parser.ParserOptions;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.render.SwingDisplay;
import org.jpedal.utils.LogWriter;

public class APImageForXFA {

    public static BufferedImage flattenAPForm(FormAppearanceObject appearanceObject, PdfObject acroRefObj, ParserOptions options, PdfObjectReader currentPdfFile){

        // The same factor is passed to the decoder and on to the text step, so text placement and
        // scaling match the decoded image.
        float scale=4;

        BufferedImage image = XFAFormStream.decodeApperanceObject(appearanceObject, scale);

        //add text to image
        addTextToXFAAPImage(acroRefObj, currentPdfFile, options, image,scale );

        //get as image and set on widget
        completeImage(appearanceObject,image, scale);

        return image;
    }

    /**
     * Draws nothing when the field has no text stream under key 5137. Otherwise the text is
     * decoded into vector objects held in a temporary ObjectStore, painted onto the image, and the
     * store is flushed afterwards.
     */
    public static void addTextToXFAAPImage(PdfObject acroRefObj, PdfObjectReader currentPdfFile, ParserOptions options, BufferedImage image, float scale){

        //text stream of the field
        byte[] textStream=acroRefObj.getTextStreamValueAsByte(5137);

        if(textStream !=null){

            ObjectStore textObjectStore=new ObjectStore();

            DynamicVectorRenderer vectorObject = new SwingDisplay(0, false, 20,textObjectStore);

            vectorObject.setHiResImageForDisplayMode(true);

            PdfStreamDecoder stream =new PdfStreamDecoder(currentPdfFile, true,null);
            stream.setParameters(true,true,3,65, false,options.useJavaFX());

            stream.setObjectValue(-8,textObjectStore);

            stream.setMultiplyer(1);

            stream.setRenderer(vectorObject);


            // A failure here is only logged and decoding still goes ahead, so the text is then
            // drawn without those resources.
            try {
                PdfObject resourcesObj = acroRefObj.getDictionary(2004251818);

                //read resources
                if(resourcesObj !=null)
                    stream.readResources(resourcesObj,false);

            } catch (Exception e) {
                if (LogWriter.isOutput()) {
                    LogWriter.writeLog("Exception: " + e.getMessage());
                }
            }
            stream.decodeStreamIntoObjects(textStream,false);

            // Vertical origin for the text, from the image height and the area the decoded objects
            // occupy. For example, height 80, scale 4, occupied y 10 and occupied height 20 give
            // (80+40)/2 - 2*(20-10) = 40.
            int ty=(int)(((image.getHeight()+(vectorObject.getOccupiedArea().y*scale))/2)-(2*(vectorObject.getOccupiedArea().height-vectorObject.getOccupiedArea().y)));

            Graphics2D g2=image.createGraphics();

            // Shifts 5 pixels in from the left, then scales with y negated so upward PDF y runs up
            // the image from ty.
            g2.translate(5,ty);
            g2.scale(scale,-scale);
            vectorObject.setG2(g2);

            vectorObject.paint(null,null, null);
            textObjectStore.flush();

        }


    }

    /**
     * complete display operations.
     */
    public static void completeImage(FormAppearanceObject appearanceObject, BufferedImage image, float scale){

        //set hi-res if scaled up
        Graphics2D g2=image.createGraphics();

        g2.setTransform(AffineTransform.getScaleInstance(((int) (appearanceObject.getWidth() * scale)) / 80.0F, ((int) (appearanceObject.getHeight() * scale)) / 80.0F));

        //add button graphic for combo boxes
        if(appearanceObject.getSubtype()==2){
            drawComboBoxDArrow(image);
        }
    }

    /**
     * Draws a bevelled button with a down arrow against the right edge, in fixed pixel sizes.
     * Layered black, white, medium grey and light grey rectangles leave a white highlight top and
     * left and a grey shadow right and bottom.
     */
    public static void drawComboBoxDArrow(BufferedImage image){

        int h = image.getHeight();
        int w = image.getWidth();
        Graphics2D g2 = image.createGraphics();

        final Color mediumGrey =new Color(128,128,128);
        final Color lightGrey = new Color(212, 208, 200);

        //BUT ARROW
        g2.setColor(Color.BLACK);
        g2.fill(new Rectangle2D.Double(w-34, 4, 30, h-8));

        g2.setColor(Color.WHITE);
        g2.fill(new Rectangle2D.Double(w-32, 6, 26, h-12));

        g2.setColor(mediumGrey);
        g2.fill(new Rectangle2D.Double(w-30, 8, 24, h-14));

        g2.setColor(lightGrey);
        g2.fill(new Rectangle2D.Double(w-30, 8, 22, h-16));

        // ARROW
        g2.setColor(Color.BLACK);
        int[] xPoints = {0, -8, -16};
        int[] yPoints = {0, 11, 0};
        int nPoints = 3;

        Polygon polygon = new Polygon(xPoints, yPoints, nPoints);
        // The template triangle points down and is 16 wide and 11 tall. For w=200 and h=40 its
        // corners land at (189,14), (181,25) and (173,14).
        polygon.translate(w-11,h/2 - 6);

        g2.fillPolygon(polygon);

        //ADJ TRIANGLE BORDER
        g2.setColor(mediumGrey);
        int[] xPoints2 = {w - 4, w - 2, w - 2};
        int[] yPoints2 = {4, 2, 4};
        Polygon polygon2 = new Polygon(xPoints2, yPoints2, nPoints);
        polygon2.translate(-4,4);
        g2.fillPolygon(polygon2);

        //S HYP
        g2.setColor(mediumGrey);
        int[] xPoints3 = {w-4,w-2, w-2};
        int[] yPoints3 = {4, 2, 4};
        Polygon polygon3 = new Polygon(xPoints3, yPoints3, nPoints);
        polygon3.translate(-28,h-10);
        g2.fillPolygon(polygon3);

        //E HYP
        g2.setColor(lightGrey);
        int[] xPoints4 = {w-4,w-2, w-2};
        int[] yPoints4 = {4, 2, 4};
        Polygon polygon4 = new Polygon(xPoints4, yPoints4, nPoints);
        g2.fillPolygon(polygon4);

        //BTM BORDER
        g2.setColor(lightGrey);
        int[] xPoints5 = {2,4, 4};
        int[] yPoints5 = {h-2, h-2, h-4};
        Polygon polygon5 = new Polygon(xPoints5, yPoints5, nPoints);
        g2.fillPolygon(polygon5);

    }
}
