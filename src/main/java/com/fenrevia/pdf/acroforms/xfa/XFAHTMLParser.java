/*
 * Turns a string of HTML-styled text into plain text with line breaks. The constructor records the
 * renderer, the four bound values and the starting font, then passes the data through
 * insertBreaks, and getDataString returns that result. insertBreaks feeds the text to Swing's HTML
 * parser, keeps only the character data, and adds a newline where a block break falls between
 * pieces of text. getHeaderFontSize scales a font size by a factor chosen from the hash code of a
 * tag name.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.jpedal.render.DynamicVectorRenderer;

/**
 * Parses texts with inline HTML styles.
 */
public class XFAHTMLParser {


    private DynamicVectorRenderer dvr;

    private double boundX;

    private double boundY;

    private double boundW;

    private double boundH;

    private String dataString = "";

    // tag and CSS property names are held as their String hash codes

    private final int h1 = 3273;   //2em or 200%

    private final int h2 = 3274;   //1.5em or 150%

    private final int h3 = 3275;   //1.2em or 120%

    private final int h4 = 3276;   //1em or 100%

    private final int h5 = 3277;   //0.8em or 80%

    private final int h6 = 3278;   //0.7em or 70%

    private final int p = 112;

    private final int div = 99473;

    private final int span = 3536714;

    private final int br = 3152;

    private final int style = 109780401;

    private final int fontStyleCSS = -1923578189; //normal, italic, oblique

    private final int fontWeightCSS = 598800822;  //normal, bold

    private final int fontFamilyCSS = 108532386; //names

    private final int fontSizeCSS = -1586082113; //medium

    private final int marginCSS = -1081309778; //1.0em
    
    private final int marginTopCSS = 1970025654; //pt

    private final int marginBottomCSS = 2086035242; //pt

    private final int marginLeftCSS = 941004998; //pt

    private final int marginRightCSS = -887955139; //pt

    private Font initialFont;


    /**
     * Creates a text parser
     *
     * @param dvr
     * @param bounds
     * @param fnt
     */
    public XFAHTMLParser(DynamicVectorRenderer dvr, double[] bounds, Font fnt, String data) {

        this.dvr = dvr;
        // bounds must hold at least four values, which are read in the order boundX, boundY,
        // boundW, boundH.
        this.boundX = bounds[0];
        this.boundY = bounds[1];
        this.boundW = bounds[2];
        this.boundH = bounds[3];
        this.initialFont = fnt;
        this.dataString = data;

        // The raw data is replaced straight away, so tags do not survive construction unless the
        // parser fails to read them.
        this.dataString = insertBreaks(dataString);
    }


    /**
     * Get the data string with breaks
     *
     * @return the new data string
     */
    public String getDataString() {

        System.out.println("ccc " + this.dataString);
        return this.dataString;
    }

    /**
     * Draw the text data.
     */
    private void drawData() {


    }


    private static String insertBreaks(String html) {
        final StringBuilder sb = new StringBuilder();
        // The callback shares sb with the enclosing method. readyForNewline is true only after
        // text has been appended since the last break, so no break comes before the first text and
        // two block tags in a row give a single newline.
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            public boolean readyForNewline;

            @Override
            public void handleText(final char[] data, final int pos) {
                sb.append(data);
                readyForNewline = true;
            }

            @Override
            public void handleStartTag(final HTML.Tag t, final MutableAttributeSet a, final int pos) {
                // A break goes before an opening div, br or p and after a closing p. For
                // <p>x</p><p>y</p>: x is added, the first </p> adds a newline, the second <p> adds
                // nothing because no text came between, then y and a newline, giving x\ny\n.
                if (readyForNewline && (t == HTML.Tag.DIV|| t == HTML.Tag.BR || t == HTML.Tag.P)) {
                    sb.append("\n");
                    readyForNewline = false;
                }

            }

            @Override
            public void handleEndTag(final HTML.Tag t, final int pos) {
                if (readyForNewline && (t == HTML.Tag.P)) {
                    sb.append("\n");
                    readyForNewline = false;
                }
            }

            @Override
            public void handleSimpleTag(final HTML.Tag t, final MutableAttributeSet a, final int pos) {
                // Swing's parser reports tags without content, such as br, here, so they follow
                // the same break rule as opening tags.
                handleStartTag(t, a, pos);
            }
        };
        try {
            new ParserDelegator().parse(new StringReader(html), callback, false);
        } catch (IOException e) {
            // If reading fails, the original string is returned with its tags, rather than partial
            // text.
            return html;
        }
        return sb.toString();
    }

    /**
     * Get the font size for the header tag.
     *
     * @param tag
     * @param fontSize
     * @return
     */
    private double getHeaderFontSize(String tag, double fontSize) {
        // The scale follows the per-constant comments. For a size of 10, the h2 case gives 15 and
        // the h6 case gives 7; a hash that matches no case returns the size unchanged.
        switch (tag.hashCode()) {
            case h1:
                return fontSize * 2.0;

            case h2:
                return fontSize * 1.5;

            case h3:
                return fontSize * 1.2;

            case h4:
                return fontSize;

            case h5:
                return fontSize * 0.8;

            case h6:
                return fontSize * 0.7;

        }
        return fontSize;
    }

    /***
     *
     * For testing
     * @param arg
     */
    public static void main(String[] arg) {

        // a and genda come out joined as agenda, because a closing div writes nothing; the
        // paragraph's opening and closing p each add one newline.
        System.out.println(insertBreaks("<div>a</div>genda<p>Cool sana <span>How are you doing</span></p>the span system"));
    }


}
