/*
 * Each setting lives in a private field that holds its default. applyOptions merges the system
 * properties with the options map, normalises every key and hands it to setOption. setOption
 * parses the value with getBoolean, getInt, getPageRanges or a dedicated parser. When a value
 * fails, a line is appended to errors and the field keeps its current value. setNames records
 * which settings were given, by applyOptions or by the setters through mark, and notSet reads it.
 * Subclasses add settings by overriding setOption and returning true for the names they handle.
 */
package org.jpedal.render.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.print.attribute.standard.PageRanges;

/**
 * Settings of a conversion, shared by the HTML and SVG output. Each setting can come from a system
 * property {@code org.jpedal.pdf2html.<name>}, from an options map (property names or command line
 * keys such as {@code --text-mode}; the map wins over the system properties) or from its setter.
 * A value that cannot be used leaves the setting as it was and is collected in getErrors().
 */
public abstract class ConversionOptions {

    public enum Font {
        WOFF, EOT, OTF
    }

    /**
     * How the page is drawn: SVG or an image for everything but the text, and the text as real text,
     * as shapes that can still be selected, or as shapes alone.
     */
    public enum TextMode {
        SVG_REALTEXT, SVG_SHAPETEXT_SELECTABLE, SVG_SHAPETEXT_NONSELECTABLE,
        IMAGE_REALTEXT, IMAGE_SHAPETEXT_SELECTABLE, IMAGE_SHAPETEXT_NONSELECTABLE
    }

    /**
     * Says which scaling field is in effect. SCALE reads scaling, FITWIDTH reads scalingFitWidth,
     * FITHEIGHT reads scalingFitHeight and FITWIDTHHEIGHT reads scalingFitWidthHeight. The setters
     * switch the mode.
     */
    public enum ScalingMode {
        SCALE, FITWIDTH, FITHEIGHT, FITWIDTHHEIGHT
    }

    /**
     * Only ever appended to, one line per refused value, so errors from every applyOptions call
     * and setter parse build up here.
     */
    private final StringBuilder errors = new StringBuilder();
    /**
     * Holds lower-case setting names without separators, such as "textmode". Both the normalised
     * keys from applyOptions and the camel-case names given to mark end up in this form.
     */
    private final Set<String> setNames = new HashSet<>();

    private String password;
    private String originalFileName;
    private boolean omitNameDir;
    private PageRanges realPageRange;
    private PageRanges logicalPageRange;
    private boolean useLegacyImageFileType;
    private String applyBranding = "";
    /**
     * Only the field that scalingMode names is current; the setters leave the others as they were.
     */
    private ScalingMode scalingMode = ScalingMode.SCALE;
    private float scaling = 1;
    private int scalingFitWidth;
    private int scalingFitHeight;
    /**
     * Holds {width, height}. It stays {0, 0} until setScalingFitWidthHeight gets two positive
     * sizes.
     */
    private int[] scalingFitWidthHeight = {0, 0};
    private int maxPageWidth;
    private int maxPageHeight;
    private TextMode textMode = TextMode.SVG_REALTEXT;
    private boolean embedImagesAsBase64Stream;
    private boolean compressSVG;
    private boolean convertSpacesToNbsp;
    private boolean disableLinkGeneration;
    private boolean disableOutboundLinks;
    /**
     * Lower-cased font names. setFontsToRasterizeInTextMode replaces the whole list on each call.
     */
    private final List<String> fontsToRasterize = new ArrayList<>();
    private Font[] includedFonts = {Font.WOFF};
    private boolean keepGlyfsSeparate;
    private boolean separateToWords;
    /**
     * A pair of the charset's Java name and the name written into the output, in the order
     * setEncoding takes them.
     */
    private String[] encoding = {"UTF-8", "utf-8"};
    private String formTag = "<form>";
    private boolean convertPDFExternalFileToOutputType = true;

    /**
     * Reads the system properties and the map's entries over them. Subclass constructors call this
     * once their own fields are set up.
     *
     * @param options options map, or null for the system properties alone
     */
    protected final void applyOptions(final Map<String, String> options) {
        // The map entries win over the system properties with the same setting, so the map can
        // override a property.
        for (final Map.Entry<String, String> option : OutputModeOptions.mergeWithSystemProperties(options).entrySet()) {
            // Normalising lets a property name and a command line key for the same setting reach
            // the same case label.
            final String name = OutputModeOptions.normalizeKey(option.getKey());
            // An entry is skipped when normalizeKey gives null or its value is null. Values are
            // trimmed, so " true " reads as true. A recognised name is recorded as set even when
            // its value was refused, since setOption returns true for every name it knows.
            if (name != null && option.getValue() != null && setOption(name, option.getKey(), option.getValue().trim())) {
                setNames.add(name);
            }
        }
    }

    /**
     * Applies one setting.
     *
     * @param name the key as OutputModeOptions.normalizeKey gives it
     * @return false for a key that is not a setting of these options
     */
    protected boolean setOption(final String name, final String key, final String value) {
        // The case labels are normalised names. Returning false from the default branch keeps an
        // unknown key out of setNames, and the key is not reported as an error.
        switch (name) {
            case "password":
                // Text settings such as this one, originalfilename, applybranding and formtag take
                // the value as given, without any check.
                password = value;
                break;
            case "originalfilename":
                originalFileName = value;
                break;
            case "omitnamedir":
                omitNameDir = getBoolean(key, value, omitNameDir);
                break;
            case "realpagerange":
                realPageRange = getPageRanges(key, value, realPageRange);
                break;
            case "logicalpagerange":
                logicalPageRange = getPageRanges(key, value, logicalPageRange);
                break;
            case "uselegacyimagefiletype":
                useLegacyImageFileType = getBoolean(key, value, useLegacyImageFileType);
                break;
            case "applybranding":
                applyBranding = value;
                break;
            case "scaling":
                // Scaling goes through the setters, so it also switches scalingMode.
                setScalingFromString(key, value);
                break;
            case "maxpagewidth":
                maxPageWidth = getInt(key, value, maxPageWidth);
                break;
            case "maxpageheight":
                maxPageHeight = getInt(key, value, maxPageHeight);
                break;
            case "textmode":
                try {
                    // The enum name matches in any case: "image_realtext" gives IMAGE_REALTEXT,
                    // while "image-realtext" is refused.
                    textMode = TextMode.valueOf(value.toUpperCase(Locale.ROOT));
                } catch (final IllegalArgumentException e) {
                    addError(key, value, "one of " + Arrays.toString(TextMode.values()));
                }
                break;
            case "embedimagesasbase64stream":
                embedImagesAsBase64Stream = getBoolean(key, value, embedImagesAsBase64Stream);
                break;
            case "compresssvg":
                compressSVG = getBoolean(key, value, compressSVG);
                break;
            case "convertspacestonbsp":
                convertSpacesToNbsp = getBoolean(key, value, convertSpacesToNbsp);
                break;
            case "disablelinkgeneration":
                disableLinkGeneration = getBoolean(key, value, disableLinkGeneration);
                break;
            case "disableoutboundlinks":
                disableOutboundLinks = getBoolean(key, value, disableOutboundLinks);
                break;
            case "fontstorasterizeintextmode":
                // This parse cannot fail; every non-blank comma-separated name is kept.
                setFontsToRasterizeInTextMode(value);
                break;
            case "includedfonts":
                setIncludedFontsFromString(key, value);
                break;
            case "keepglyfsseparate":
                keepGlyfsSeparate = getBoolean(key, value, keepGlyfsSeparate);
                break;
            case "separatetowords":
                separateToWords = getBoolean(key, value, separateToWords);
                break;
            case "formtag":
                formTag = value;
                break;
            case "convertpdfexternalfiletooutputtype":
                convertPDFExternalFileToOutputType = getBoolean(key, value, convertPDFExternalFileToOutputType);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Only "true" and "false" are read, in any case. A value such as "yes" or "1" is reported and
     * the current value is returned, so a refused value never flips the setting.
     */
    protected boolean getBoolean(final String key, final String value, final boolean current) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        addError(key, value, "true or false");
        return current;
    }

    /**
     * Integer.parseInt takes only an optional sign and digits. So "1.5", or a number past
     * Integer.MAX_VALUE, is reported and the current value is returned.
     */
    protected int getInt(final String key, final String value, final int current) {
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            addError(key, value, "a whole number");
            return current;
        }
    }

    /**
     * Float.parseFloat also accepts forms such as "1e3", "NaN" and "Infinity", and these are
     * returned as parsed.
     */
    protected float getFloat(final String key, final String value, final float current) {
        try {
            return Float.parseFloat(value);
        } catch (final NumberFormatException e) {
            addError(key, value, "a number");
            return current;
        }
    }

    /**
     * Text that the PageRanges constructor refuses, such as "a", is reported and the current range
     * is kept. An accepted value replaces the whole range.
     */
    private PageRanges getPageRanges(final String key, final String value, final PageRanges current) {
        try {
            return new PageRanges(value);
        } catch (final IllegalArgumentException e) {
            addError(key, value, "a page range such as 1-3,5");
            return current;
        }
    }

    /**
     * Accepts a factor of the default scaling ("1.5"), a box to fit in ("800x600"), "fitWidth800"
     * or "fitHeight600".
     */
    private void setScalingFromString(final String key, final String value) {
        // Spaces are removed and case is dropped first, so "fitWidth 800" reads as "fitwidth800".
        // The substring offsets 8 and 9 are the lengths of "fitwidth" and "fitheight".
        final String lower = value.toLowerCase(Locale.ROOT).replace(" ", "");
        try {
            if (lower.startsWith("fitwidth")) {
                setScalingFitWidth(positive(Integer.parseInt(lower.substring(8))));
            } else if (lower.startsWith("fitheight")) {
                setScalingFitHeight(positive(Integer.parseInt(lower.substring(9))));
            } else if (lower.contains("x")) {
                // A box needs exactly two parts. "800x600" gives 800 and 600. "800x" splits into
                // one part and is refused, and "x600" fails on the empty width.
                final String[] sizes = lower.split("x");
                if (sizes.length != 2) {
                    throw new NumberFormatException(value);
                }
                setScalingFitWidthHeight(positive(Integer.parseInt(sizes[0])), positive(Integer.parseInt(sizes[1])));
            } else {
                final float factor = Float.parseFloat(lower);
                // The negated comparison also catches NaN, which is neither above nor below 0, as
                // well as zero and negative factors; infinite factors are refused too.
                if (!(factor > 0) || Float.isInfinite(factor)) {
                    throw new NumberFormatException(value);
                }
                setScaling(factor);
            }
        } catch (final NumberFormatException e) {
            // Every failure above, including those thrown by positive, ends in this one catch and
            // leaves the scaling as it was.
            addError(key, value, "a number above 0, a size such as 800x600, fitWidth800 or fitHeight600");
        }
    }

    /**
     * Throws NumberFormatException instead of returning a flag, so zero and negative sizes share
     * the error path of unreadable numbers.
     */
    private static int positive(final int value) {
        if (value <= 0) {
            throw new NumberFormatException(String.valueOf(value));
        }
        return value;
    }

    /**
     * All or nothing: "woff, otf" gives [WOFF, OTF], but one unknown name such as "ttf" reports
     * the whole value and keeps the previous fonts. Duplicates are kept, and an empty value is
     * refused because its single empty name matches no font.
     */
    private void setIncludedFontsFromString(final String key, final String value) {
        final List<Font> fonts = new ArrayList<>();
        for (final String font : value.split(",")) {
            try {
                fonts.add(Font.valueOf(font.trim().toUpperCase(Locale.ROOT)));
            } catch (final IllegalArgumentException e) {
                addError(key, value, "a comma separated list of " + Arrays.toString(Font.values()));
                return;
            }
        }
        includedFonts = fonts.toArray(new Font[0]);
    }

    /**
     * The key is reported as the caller wrote it, so a command line key shows with its dashes.
     */
    private void addError(final String key, final String value, final String expected) {
        errors.append("Setting ").append(key).append(" failed with value: ").append(value).append(". The value must be ").append(expected).append(".\n");
    }

    /**
     * Lower-casing turns a camel-case name into the normalised form: "realPageRange" becomes
     * "realpagerange", the same as its setOption case.
     */
    private void mark(final String name) {
        setNames.add(name.toLowerCase(Locale.ROOT));
    }

    /**
     * @param key a setting's property name (or command line key)
     * @return true when the setting was given neither by a property, the options map nor a setter
     */
    public boolean notSet(final String key) {
        final String name = OutputModeOptions.normalizeKey(key);
        // When normalizeKey gives null, the key is reduced by hand: "--text-mode" loses its dashes
        // and becomes "textmode".
        return !setNames.contains(name != null ? name : key.replace("-", "").toLowerCase(Locale.ROOT));
    }

    /**
     * @return every setting that could not be used, one a line; "" when there were none
     */
    public String getErrors() {
        return errors.toString();
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return the name the output is named after instead of the file's own, or null
     */
    public String getOriginalFileName() {
        return originalFileName;
    }

    /**
     * @return true writes into the output directory itself instead of a folder named after the PDF
     */
    public boolean getOmitNameDir() {
        return omitNameDir;
    }

    /**
     * @return the pages to convert, keeping their numbers, or null for all
     */
    public PageRanges getRealPageRange() {
        return realPageRange;
    }

    public void setRealPageRange(final PageRanges realPageRange) {
        this.realPageRange = realPageRange;
        mark("realPageRange");
    }

    /**
     * @return the pages to convert, numbered again from 1 in the output, or null
     */
    public PageRanges getLogicalPageRange() {
        return logicalPageRange;
    }

    public void setLogicalPageRange(final PageRanges logicalPageRange) {
        this.logicalPageRange = logicalPageRange;
        mark("logicalPageRange");
    }

    public boolean getUseLegacyImageFileType() {
        return useLegacyImageFileType;
    }

    public void setUseLegacyImageFileType(final boolean useLegacyImageFileType) {
        this.useLegacyImageFileType = useLegacyImageFileType;
        mark("useLegacyImageFileType");
    }

    /**
     * @return the branding setting, "" for none
     */
    public String getApplyBranding() {
        return applyBranding;
    }

    public ScalingMode getScalingMode() {
        return scalingMode;
    }

    /**
     * @return the factor the default scaling is multiplied by
     */
    public float getScaling() {
        return scaling;
    }

    /**
     * @param scaling factor of the default scaling; 0 or less keeps the default
     */
    public void setScaling(final float scaling) {
        // Zero, negative and NaN factors all become 1. Either way, the mode returns to SCALE.
        this.scaling = scaling > 0 ? scaling : 1;
        scalingMode = ScalingMode.SCALE;
        mark("scaling");
    }

    public int getScalingFitWidth() {
        return scalingFitWidth;
    }

    /**
     * @param width output page width in pixels; 0 or less keeps the default scaling
     */
    public void setScalingFitWidth(final int width) {
        // A size of 0 or less changes neither the width nor the mode, but scaling still counts as
        // set.
        if (width > 0) {
            scalingFitWidth = width;
            scalingMode = ScalingMode.FITWIDTH;
        }
        mark("scaling");
    }

    public int getScalingFitHeight() {
        return scalingFitHeight;
    }

    /**
     * @param height output page height in pixels; 0 or less keeps the default scaling
     */
    public void setScalingFitHeight(final int height) {
        if (height > 0) {
            scalingFitHeight = height;
            scalingMode = ScalingMode.FITHEIGHT;
        }
        mark("scaling");
    }

    public int[] getScalingFitWidthHeight() {
        return scalingFitWidthHeight;
    }

    /**
     * Scales each page to fit in the box, keeping its shape.
     */
    public void setScalingFitWidthHeight(final int width, final int height) {
        // Both sizes must be positive. Otherwise the previous box and mode stay, though scaling
        // still counts as set.
        if (width > 0 && height > 0) {
            scalingFitWidthHeight = new int[]{width, height};
            scalingMode = ScalingMode.FITWIDTHHEIGHT;
        }
        mark("scaling");
    }

    /**
     * @return the widest a page may be in pixels, 0 or less for no limit
     */
    public int getMaxPageWidth() {
        return maxPageWidth;
    }

    public int getMaxPageHeight() {
        return maxPageHeight;
    }

    public TextMode getTextMode() {
        return textMode;
    }

    public void setTextMode(final TextMode textMode) {
        this.textMode = textMode;
        mark("textMode");
    }

    public boolean getEmbedImagesAsBase64Stream() {
        return embedImagesAsBase64Stream;
    }

    /**
     * @param value true puts images (and fonts) into the output as data URIs instead of files
     */
    public void setEmbedImagesAsBase64Stream(final boolean value) {
        embedImagesAsBase64Stream = value;
        mark("embedImagesAsBase64Stream");
    }

    public boolean getCompressSVG() {
        return compressSVG;
    }

    public boolean getConvertSpacesToNbsp() {
        return convertSpacesToNbsp;
    }

    public void setConvertSpacesToNbsp(final boolean value) {
        convertSpacesToNbsp = value;
        mark("convertSpacesToNbsp");
    }

    public boolean getDisableLinkGeneration() {
        return disableLinkGeneration;
    }

    public boolean getDisableOutboundLinks() {
        return disableOutboundLinks;
    }

    /**
     * @return the font names (lower case) whose text is drawn as shapes even in a real text mode
     */
    public List<String> getFontsToRasterizeInTextMode() {
        return fontsToRasterize;
    }

    /**
     * @param fonts comma separated font names, such as "Arial,Courier New"
     */
    public void setFontsToRasterizeInTextMode(final String fonts) {
        // Clearing first makes each call replace the list rather than add to it. Blank names are
        // skipped, so "Arial, ,Courier New" gives arial and courier new.
        fontsToRasterize.clear();
        for (final String font : fonts.split(",")) {
            if (!font.trim().isEmpty()) {
                fontsToRasterize.add(font.trim().toLowerCase(Locale.ROOT));
            }
        }
        mark("fontsToRasterizeInTextMode");
    }

    /**
     * @return the formats embedded fonts are written in
     */
    public Font[] getIncludedFonts() {
        return includedFonts;
    }

    public void setIncludedFonts(final Font[] fonts) {
        // The array is cloned, so later changes to the caller's array do not reach the options.
        includedFonts = fonts.clone();
        mark("includedFonts");
    }

    public boolean getKeepGlyfsSeparate() {
        return keepGlyfsSeparate;
    }

    /**
     * @param value true writes every glyph as its own text element
     */
    public void setKeepGlyfsSeparate(final boolean value) {
        keepGlyfsSeparate = value;
        mark("keepGlyfsSeparate");
    }

    public boolean getSeparateToWords() {
        return separateToWords;
    }

    /**
     * @param value true writes every word as its own text element
     */
    public void setSeparateToWords(final boolean value) {
        separateToWords = value;
        mark("separateToWords");
    }

    /**
     * @param javaName the charset's Java name, such as "UTF-8"
     * @param htmlName its name in the output, such as "utf-8"
     */
    public void setEncoding(final String javaName, final String htmlName) {
        encoding = new String[]{javaName, htmlName};
        mark("encoding");
    }

    /**
     * @return the tag the form viewer's form starts with
     */
    public String getFormTag() {
        return formTag;
    }

    public void setFormTag(final String formTag) {
        this.formTag = formTag;
        mark("formTag");
    }

    /**
     * @return true links to other PDF files point at their converted output
     */
    public boolean getConvertPDFExternalFileToOutputType() {
        return convertPDFExternalFileToOutputType;
    }

    public void setConvertPDFExternalFileToOutputType(final boolean value) {
        convertPDFExternalFileToOutputType = value;
        mark("convertPDFExternalFileToOutputType");
    }
}
