/*
 * Extends ConversionOptions with one setting, addborder: the constructors pass the option map to
 * the inherited applyOptions, and the setOption override stores addborder itself while handing
 * every other name to the superclass.
 */
package org.jpedal.render.output.svg;

import java.util.Map;

import org.jpedal.render.output.ConversionOptions;

/**
 * Conversion settings for SVG output; see ConversionOptions for how they are given.
 */
public class SVGConversionOptions extends ConversionOptions {

    /**
     * False until the addborder option or setAddBorder sets it.
     */
    private boolean addBorder;

    /**
     * Settings from the {@code org.jpedal.pdf2html.*} system properties.
     */
    public SVGConversionOptions() {
        this(null);
    }

    /**
     * @param options options map read over the system properties; null for the properties alone
     */
    public SVGConversionOptions(final Map<String, String> options) {
        applyOptions(options);
    }

    @Override
    protected boolean setOption(final String name, final String key, final String value) {
        // Claims only the name addborder, answering true; any other name gets the superclass's
        // answer.
        if ("addborder".equals(name)) {
            addBorder = getBoolean(key, value, addBorder);
            return true;
        }
        return super.setOption(name, key, value);
    }

    /**
     * @return true draws a border around each page
     */
    public boolean getAddBorder() {
        return addBorder;
    }

    public void setAddBorder(final boolean value) {
        addBorder = value;
    }
}
