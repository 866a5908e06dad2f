/*
 * Draws a checkbox appearance onto an image. draw picks a routine by border style: styles 1 to 5
 * and unknown values stroke a dashed or solid square, 6 to 9 build a bevel from four shared
 * triangles, and 0 draws only the mark. Every style routine that draw calls ends in
 * drawCheckBoxMarkType, which adds the mark when the box is selected. Frames are laid out in a
 * fixed 80 by 80 unit space scaled to the image, while marks are drawn on a fresh Graphics2D in
 * plain pixels. The triangle arrays, dash patterns and fill colour are static and shared by all
 * calls.
 */
package org.jpedal.objects.raw.xfa;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.objects.raw.FormAppearanceObject;

public class CheckBoxAP {

    /**
     * Triangles 1 and 2 are the outer top-left and bottom-right halves of the square from (2,3) to
     * (69,70). Triangles 3 and 4 are the inner halves, from about (5,6) to (66,66). Filling them
     * in order, then the centre square at (9,10) of size 53, leaves two bands whose colours make
     * the bevel.
     */
    private final static int[] chkXPoints1 = {2, 68, 2};
    private final static int[] chkYPoints1 = {3, 3, 68};

    private final static int[] chkXPoints2 = {2, 69, 69};
    private final static int[] chkYPoints2 = {70, 70, 3};

    private final static int[] chkXPoints3 = {5, 65, 5};
    private final static int[] chkYPoints3 = {6, 6, 65};

    private final static int[] chkXPoints4 = {4, 65, 66};
    private final static int[] chkYPoints4 = {66, 66, 6};

    /**
     * Dash arrays for BasicStroke, alternating drawn and skipped lengths in the 80-unit space, so
     * 15,3 draws 15 units and skips 3. The solid entry skips 0, giving an unbroken line.
     */
    private final static float[] patternDashed={15,3,15,3};
    private final static float[] patternDotted={8,3,8,3};
    private final static float[] patternDashDot={15,3,8,3};
    private final static float[] patternDashDotDot={15,3,8,3,8,3};
    private final static float[] patternSolid={1,0};

    /**
     * Chosen once when the class loads, from a static flag of XFAFormStream, so later changes to
     * that flag do not change it. It fills every box centre.
     */
    private static Color acrobatColor=com.fenrevia.pdf.acroforms.xfa.XFAFormStream.acrobatProMode ? new Color(215, 215, 219) : new Color(0xff,0xff,0xff);

    /**
     * draw field
     */
    public static void draw(BufferedImage image, FormAppearanceObject appearanceObject) {

        //border style of the field
        switch (appearanceObject.getBorderStroke()) {
            // Style 0 draws no border, only the mark of a selected box.
            case 0:
                drawCheckBoxMarkType(image,appearanceObject);
                break;
            // Styles 1 to 5 differ only in dash pattern; any value outside 0 to 9 falls back to
            // the solid pattern.
            case 1:
                drawDashedCheckbox(image,appearanceObject,patternDashed);
                break;
            case 2:
                drawDashedCheckbox(image,appearanceObject,patternDotted);
                break;
            case 3:
                drawDashedCheckbox(image,appearanceObject,patternDashDot);
                break;
            case 4:
                drawDashedCheckbox(image,appearanceObject,patternDashDotDot);
                break;
            case 5:
                drawDashedCheckbox(image,appearanceObject,patternSolid);
                break;
            // Styles 6 to 9 share the same triangle layout and differ only in the four triangle
            // colours.
            case 6:
                drawCheckboxLowered(image,appearanceObject);
                break;
            case 7:
                drawCheckboxRaised(image,appearanceObject);
                break;
            case 8:
                drawCheckboxEtched(image,appearanceObject);
                break;
            case 9:
                drawCheckboxEmbossed(image,appearanceObject);
                break;
            default:
                drawDashedCheckbox(image,appearanceObject,patternSolid);
                break;
        }
    }

    /**
     * Sunken look: both outer triangles dark, inner top-left medium grey, inner bottom-right
     * light. The black square goes first so any pixel the triangles miss stays black.
     */
    private static void drawCheckboxLowered(BufferedImage image, FormAppearanceObject appearanceObject) {

        int h = image.getHeight();
        int w = image.getWidth();

        Graphics2D g2 = image.createGraphics();

        // Maps the 80-unit layout onto the image. A 40 by 40 image gives 0.5 pixels per unit, so
        // the 67-unit square becomes 33.5 pixels.
        g2.setTransform(AffineTransform.getScaleInstance(w/80.0F,h/80.0F));

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

        g2.setColor(Color.BLACK);

        g2.fillRect(2, 3, 67, 67);

        //tl
        g2.setColor( new Color(77, 80, 89));

        g2.fillPolygon(chkXPoints1, chkYPoints1, 3);

        //btm
        g2.setColor( new Color(77, 80, 89));
        g2.fillPolygon(chkXPoints2, chkYPoints2, 3);

        //inside tl
        g2.setColor(new Color(161, 163, 172));
        g2.fillPolygon(chkXPoints3, chkYPoints3, 3);

        //brctr
        g2.setColor(new Color(215, 215, 219));
        g2.fillPolygon(chkXPoints4, chkYPoints4, 3);

        //center
        g2.setColor(acrobatColor);
        g2.fill(new Rectangle2D.Double(9, 10, 53, 53));

        // The mark is drawn on a new Graphics2D without this scale, so it is sized from the pixel
        // width and height.
        drawCheckBoxMarkType(image,appearanceObject);
    }

    /**
     * Draws only when the box is selected. The mark type is matched against fixed int codes, and
     * an unmatched code draws nothing.
     */
    private static void drawCheckBoxMarkType(BufferedImage image, FormAppearanceObject appearanceObject) {
        int h = image.getHeight();
        int w = image.getWidth();

        Graphics2D g2 = image.createGraphics();

        //add check
        if(appearanceObject.isSelected)
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            switch(appearanceObject.getXFACheckButtonMarkType()){

                case -1360216880:
                    //circle
                    drawCircle(g2,w,h);
                    break;
                case -894674659:
                    //square
                    drawSquare(g2,w,h);
                    break;
                case 3540562:
                    //star
                    drawStar(g2,w,h);
                    break;
                case 94627080:
                    //check
                    drawTick(g2,w,h);
                    break;
                case 94935104:
                    //cross
                    drawCross(g2,w,h);

                    break;
                case 1655054676:
                    //diamond
                    drawDiamond(g2,w,h);
                    break;
                default:
                    break;
            }
        }else{
            g2.setColor(acrobatColor);
        }
    }

    /**
     * Raised look: near-white inner top-left and medium grey inner bottom-right, the reverse of
     * the lowered style.
     */
    private static void drawCheckboxRaised(BufferedImage image, FormAppearanceObject appearanceObject) {
        int h = image.getHeight();
        int w = image.getWidth();

        Graphics2D g2 = image.createGraphics();

        g2.setTransform(AffineTransform.getScaleInstance(w/80.0F,h/80.0F));

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

        g2.setColor(Color.BLACK);

        g2.fillRect(2, 3, 67, 67);

        //tl
        g2.setColor( new Color(77, 80, 89));
        g2.fillPolygon(chkXPoints1, chkYPoints1, 3);

        //btm
        g2.setColor( new Color(77, 80, 89));
        g2.fillPolygon(chkXPoints2, chkYPoints2, 3);

        //inside tl
        g2.setColor(new Color(243, 246, 255));
        g2.fillPolygon(chkXPoints3, chkYPoints3, 3);

        //brctr
        g2.setColor(new Color(161, 163, 172));
        g2.fillPolygon(chkXPoints4, chkYPoints4, 3);

        //center
        g2.setColor(acrobatColor);
        g2.fill(new Rectangle2D.Double(9, 10, 53, 53));

        //add check
        drawCheckBoxMarkType(image,appearanceObject);
    }

    /**
     * Etched look: outer triangles medium grey then light, inner ones light then medium grey, so
     * the outer and inner bands swap shades.
     */
    private static void drawCheckboxEtched(BufferedImage image, FormAppearanceObject appearanceObject) {

        int h = image.getHeight();
        int w = image.getWidth();

        Graphics2D g2 = image.createGraphics();

        g2.setTransform(AffineTransform.getScaleInstance(w/80.0F,h/80.0F));

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

        g2.setColor(new Color(161, 163, 172));

        g2.fillRect(2, 3, 67, 67);

        //tl
        g2.setColor( new Color(161, 163, 172));
        g2.fillPolygon(chkXPoints1, chkYPoints1, 3);

        //btm
        g2.setColor( new Color(243, 246, 255));
        g2.fillPolygon(chkXPoints2, chkYPoints2, 3);

        //inside tl
        g2.setColor(new Color(243, 246, 255));
        g2.fillPolygon(chkXPoints3, chkYPoints3, 3);

        //brctr
        g2.setColor(new Color(161, 163, 172));
        g2.fillPolygon(chkXPoints4, chkYPoints4, 3);

        //center
        g2.setColor(acrobatColor);
        g2.fill(new Rectangle2D.Double(9, 10, 53, 53));

        //add check
        drawCheckBoxMarkType(image,appearanceObject);
    }

    /**
     * Embossed look: outer triangles medium grey then dark, inner ones dark then medium grey.
     */
    private static void drawCheckboxEmbossed(BufferedImage image, FormAppearanceObject appearanceObject) {
        int h = image.getHeight();
        int w = image.getWidth();

        Graphics2D g2 = image.createGraphics();

        g2.setTransform(AffineTransform.getScaleInstance(w/80.0F,h/80.0F));

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

        g2.setColor( new Color(161, 163, 172));
        g2.fillRect(2, 3, 67, 67);

        //tl
        g2.setColor(new Color(161, 163, 172));
        g2.fillPolygon(chkXPoints1, chkYPoints1, 3);

        //btm
        g2.setColor( new Color(77, 80, 89));
        g2.fillPolygon(chkXPoints2, chkYPoints2, 3);

        //inside tl
        g2.setColor(new Color(77, 80, 89));
        g2.fillPolygon(chkXPoints3, chkYPoints3, 3);

        //brctr
        g2.setColor(new Color(161, 163, 172));
        g2.fillPolygon(chkXPoints4, chkYPoints4, 3);

        //center
        g2.setColor(acrobatColor);
        g2.fill(new Rectangle2D.Double(9, 10, 53, 53));

        //add check
        drawCheckBoxMarkType(image,appearanceObject);
    }

    /**
     * draw rollover border
     */
    public static void drawRollover(BufferedImage image, FormAppearanceObject appearanceObject){

        // Outlines the image in unscaled pixels with a 1-pixel black rectangle, ending at x w-2
        // and y h-2.
        int h = image.getHeight();
        int w = image.getWidth();

        Graphics2D g2 = image.createGraphics();

        g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g2.setColor(Color.BLACK);
        g2.drawRect(0, 0, w-2, h-2);
    }

    /**
     * Fills the square with the shared colour, strokes a 6-unit border with the given dash pattern
     * at 60 percent opacity so the dark colour blends with the fill, then draws the mark.
     */
    private static void drawDashedCheckbox(BufferedImage image, FormAppearanceObject appearanceObject, float[] pattern) {
        int h = image.getHeight();
        int w = image.getWidth();

        Graphics2D g2 = image.createGraphics();
        g2.setTransform(AffineTransform.getScaleInstance(w/80.0F,h/80.0F));

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(acrobatColor);
        g2.fillRect(3,3,66,65);

        g2.setColor(new Color(21, 21, 21));

        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.6f));

        BasicStroke solidPattern = new BasicStroke(6, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,10, pattern, 0);
        g2.setStroke(solidPattern);
        // The 6-unit stroke is centred on the outline, extending 3 units each way and reaching x 0
        // and y 0.
        g2.drawRect(3, 3, 66, 64);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));

        //add check
        drawCheckBoxMarkType(image,appearanceObject);
    }

    /**
     * checkbox 'check'
     * single colour - black
     */

    private static void drawSquare(Graphics2D g2, int w, int h) {
        g2.setColor(Color.BLACK);
        // A third of each side, offset by a third: a 60 by 60 image gives a 20 by 20 square at
        // (20,20).
        g2.fillRect(w / 3, h / 3, w / 3, h / 3);
    }

    private static void drawDiamond(Graphics2D g2, int w, int h) {
        g2.setColor(Color.BLACK);
        // Turns the graphics about the image centre before filling the same square as drawSquare.
        g2.rotate(95, w / 2, h / 2);
        g2.fillRect(w / 3, h / 3, w / 3, h / 3);
    }

    private static void drawCircle(Graphics2D g2, int w, int h) {
        g2.setColor(Color.BLACK);
        // The offset is w/4 with integer division and the size is w/2.5, so for w=60 the circle
        // spans 15 to 39, centred at 27.
        g2.fill(new Ellipse2D.Double(w / 4, h / 4, w/2.5, h / 2.5));
    }

    /**
     * Builds an 11-point closed outline from fractions of w and h, with the last point equal to
     * the first. It is then shifted by (w/8, h/8), using integer division, and filled.
     */
    private static void drawStar(Graphics2D g2, int w, int h) {
        double r=0;
        double x=0, y=h/3.9,
                x1=y, y1=h/4.1,
                x2=w/2.9, y2=r,
                x3=w/2.5, y3=h/4.4,
                x4=w/1.5, y4=y,
                x5=w/1.9, y5=h/2.8,
                x6=w/1.8, y6=h/1.6,
                x7=w/3.2, y7=h/2.1,
                x8=w/9.4, y8=y6,
                x9=w/6.9, y9=h/3,
                x10=x, y10=y4;
        g2.setColor(Color.BLACK);
        double[][] points= {{x,y},{x1,y1},{x2,y2},{x3,y3},{x4,y4},
                {x5,y5},{x6,y6},{x7,y7},{x8,y8},{x9,y9},{x10,y10}};
        GeneralPath star = new GeneralPath();
        star.moveTo(points[0][0], points[0][1]);
        for (int k = 1; k < points.length; k++)
            star.lineTo(points[k][0], points[k][1]);
        star.closePath();

        //translate with w and h
        AffineTransform at = new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f,  w/8, h/8);
        star.transform(at);

        g2.fill(star);
    }

    /**
     * A 7-point closed outline whose last point equals the first. For an 80 by 80 image the points
     * run (0,29.6), (7.5,26.2), (15.1,33.3), (50,0), (53.3,0), (15.1,61.5), all before the (10,10)
     * shift.
     */
    private static void drawTick(Graphics2D g2, int w, int h) {
        g2.setColor(Color.BLACK);

        double r=0;
        double x=r, y=h/2.7,
                x1=w/10.7, y1=h/3.05,
                x2=w/5.3, y2=h/2.4,
                x3=w/1.6, y3=r,
                x4=w/1.5, y4=r,
                x5=x2, y5=h/1.3,
                x6=x,y6=y;

        double[][] points= {{x,y},{x1,y1},{x2,y2},{x3,y3}, {x4,y4},{x5,y5},{x6,y6}};
        GeneralPath tick = new GeneralPath();
        tick.moveTo(points[0][0], points[0][1]);
        for (int k = 1; k < points.length; k++)
            tick.lineTo(points[k][0], points[k][1]);
        tick.closePath();

        //translate with w and h
        AffineTransform at = new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f,  w/8, h/8);
        tick.transform(at);
        g2.fill(tick);
    }

    /**
     * A 13-point closed outline from fractions of w and h, with several points reusing earlier
     * coordinates. It is shifted by (w/8, h/8) and filled.
     */
    private static void drawCross(Graphics2D g2, int w, int h) {

        g2.setColor(Color.BLACK);

        double r=0;
        double x0=r, y0=h/8,
                x1=w/8, y1=r,
                x2=w/3, y2=h/4,
                x3=w/2.1, y3=h/16,
                x4=w/1.5, y4=r,
                x5=w/2.5, y5=h/2.7,
                x6=x4, y6=h/1.6,
                x7=x3, y7=y6,
                x8=w/3.2, y8=h/2.3,
                x9=w/5.3, y9=y6,
                x10=r, y10=y7,
                x11=w/4.6, y11=y5,
                x12=w/32, y12=y3;


        double[][] points= {{x0,y0},{x1,y1},{x2,y2},{x3,y3}, {x4,y4},{x5,y5},{x6,y6},{x7,y7},{x8,y8},{x9,y9},
                {x10,y10},{x11,y11},{x12,y12}};
        GeneralPath cross = new GeneralPath();
        cross.moveTo(points[0][0], points[0][1]);
        for (int k = 1; k < points.length; k++)
            cross.lineTo(points[k][0], points[k][1]);
        cross.closePath();

        //translate with w and h
        AffineTransform at = new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f,  w/8, h/8);
        cross.transform(at);

        g2.fill(cross);
    }

}
