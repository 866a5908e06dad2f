/*
 * Holds the HTML-only conversion switches. The constructor hands the options to the inherited
 * applyOptions. The setOption override stores the six settings named here and leaves every other
 * name to ConversionOptions. The getters then pass the values to the HTML writers.
 */
package org.jpedal.render.output.html;

import java.util.Map;

import org.jpedal.render.output.ConversionOptions;

/**
 * Conversion settings for HTML output; see ConversionOptions for how they are given.
 */
public class HTMLConversionOptions extends ConversionOptions {

    /**
     * All six fields start at the Java defaults, false and 0, and keep them unless a setting names
     * them.
     */
    private boolean disableComments;
    private boolean inlineSVG;
    private boolean overlay;
    private float minFontSize;
    private boolean embedSvgAsBase64Image;
    private boolean addJavaScript;

    /**
     * Settings from the {@code org.jpedal.pdf2html.*} system properties.
     */
    public HTMLConversionOptions() {
        this(null);
    }

    /**
     * @param options options map read over the system properties; null for the properties alone
     */
    public HTMLConversionOptions(final Map<String, String> options) {
        // Runs after the superclass constructor and this class's field setup, so nothing resets
        // the values applied here.
        applyOptions(options);
    }

    @Override
    protected boolean setOption(final String name, final String key, final String value) {
        // Each case passes the key, the raw value and the field's current value to the inherited
        // parser, then returns true to mark the name as handled.
        switch (name) {
            case "disablecomments":
                disableComments = getBoolean(key, value, disableComments);
                return true;
            case "inlinesvg":
                inlineSVG = getBoolean(key, value, inlineSVG);
                return true;
            case "overlay":
                overlay = getBoolean(key, value, overlay);
                return true;
            case "minfontsize":
                minFontSize = getFloat(key, value, minFontSize);
                return true;
            case "embedsvgasbase64image":
                embedSvgAsBase64Image = getBoolean(key, value, embedSvgAsBase64Image);
                return true;
            case "addjavascript":
                addJavaScript = getBoolean(key, value, addJavaScript);
                return true;
            default:
                // Any other name is left to ConversionOptions, and its result is returned.
                return super.setOption(name, key, value);
        }
    }

    /**
     * @return true leaves the marker comments out of the pages
     */
    public boolean getDisableComments() {
        return disableComments;
    }

    /**
     * @return true writes the SVG of a page into its HTML instead of a separate file
     */
    public boolean getInlineSVG() {
        return inlineSVG;
    }

    /**
     * @return true puts a transparent layer over the page background
     */
    public boolean getOverlay() {
        return overlay;
    }

    /**
     * @return the smallest font size in pixels text is written at; smaller text is scaled down
     */
    public float getMinFontSize() {
        return minFontSize;
    }

    /**
     * @return true puts the page's SVG into the HTML as a base64 image
     */
    public boolean getEmbedSvgAsBase64Image() {
        return embedSvgAsBase64Image;
    }

    /**
     * @return true adds the PDF's form JavaScript to the output
     */
    public boolean getAddJavaScript() {
        return addJavaScript;
    }
}
