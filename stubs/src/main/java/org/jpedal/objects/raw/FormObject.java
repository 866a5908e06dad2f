/*
 * Stand-in for the PDF engine's form object (org.jpedal.objects.raw.FormObject): one annotation or form
 * widget of a page, as the engine hands it to the form factory. Its appearance (AP) and appearance
 * characteristics (MK) dictionaries are never null: an empty one stands in for a missing one.
 */
package org.jpedal.objects.raw;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class FormObject extends PdfObject {

    private static final int AP = 4384, MK = 7451;
    private static final Pattern FONT_SIZE = Pattern.compile("([0-9.]+)\\s+Tf");

    private int pageNumber;
    private boolean addedToHTML;

    public FormObject(final COSDictionary dictionary, final COSObjectKey ref, final int pageNumber) {
        super(dictionary, ref);
        this.pageNumber = pageNumber;
    }

    @Override
    public PdfObject getDictionary(final int key) {
        final PdfObject value = super.getDictionary(key);
        if (value == null && (key == AP || key == MK)) {
            return new PdfObject(new COSDictionary(), null);
        }
        return value;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setAddedToHTML(final boolean added) {
        addedToHTML = added;
    }

    /** the Rect entry in PDF units, corners in any order */
    public Rectangle getBoundingRectangle() {
        final PDRectangle r = getRect(getCOSObject());
        final int x = Math.round(r.getLowerLeftX()), y = Math.round(r.getLowerLeftY());
        return new Rectangle(x, y, Math.round(r.getUpperRightX()) - x, Math.round(r.getUpperRightY()) - y);
    }

    private static PDRectangle getRect(final COSDictionary dic) {
        final org.apache.pdfbox.cos.COSArray rect = dic.getCOSArray(COSName.RECT);
        return rect == null ? new PDRectangle() : new PDRectangle(rect);
    }

    /** font size of the default appearance (DA, inherited from parent fields), 0 when none or auto */
    public int getTextSize() {
        for (COSDictionary d = getCOSObject(); d != null; d = d.getCOSDictionary(COSName.PARENT)) {
            final String da = d.getString(COSName.DA);
            if (da != null) {
                final Matcher m = FONT_SIZE.matcher(da);
                return m.find() ? Math.round(Float.parseFloat(m.group(1))) : 0;
            }
        }
        return 0;
    }

    // ---- form objects the code builds itself (XFA fields and their appearance states)

    private static final int FT = 5668, V = 38;
    private static final Pattern DA_RGB = Pattern.compile("([0-9]*\\.?[0-9]+)\\s+([0-9]*\\.?[0-9]+)\\s+([0-9]*\\.?[0-9]+)\\s+rg");

    private String refName;
    private boolean[] characteristics, fieldFlags;
    private int borderStroke, borderWidth;
    private int[] matteBorderDetails;
    private Font textFont;
    private String fontName, selectedItem, normalOnState;
    private int textSize, selectedIndex = -1;
    private float[] textColor;
    private boolean numericField, appearancesUsed;
    /** the selected (on) state of a check box or of an appearance state */
    public boolean isSelected;

    /** an empty form object with no reference */
    public FormObject() {
        this(new COSDictionary(), null, 0);
    }

    /** an empty form object with the reference ref ("num gen R") */
    public FormObject(final String ref) {
        this(new COSDictionary(), parseRef(ref), 0);
    }

    /** true for a form object made from an XFA form */
    public boolean isXFAObject() {
        return false;
    }

    public void setPageNumber(final int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /** gives the object a reference of its own (an XFA field uses its SOM name) */
    public void setRef(final String ref) {
        this.refName = ref;
    }

    @Override
    public String getObjectRefAsString() {
        return refName != null ? refName : super.getObjectRefAsString();
    }

    /** annotation flags (F): index i is bit i + 1 (1 hidden, 2 print...); the array can be written */
    public boolean[] getCharacteristics() {
        if (characteristics == null) {
            characteristics = readBits(getCOSObject().getInt(COSName.F, 0), 1);
        }
        return characteristics;
    }

    /** field flags (Ff, inherited): index i is bit i (1 read-only, 13 multiline, 16 radio...); the array can be written */
    public boolean[] getFieldFlags() {
        if (fieldFlags == null) {
            int ff = 0;
            for (COSDictionary d = getCOSObject(); d != null; d = d.getCOSDictionary(COSName.PARENT)) {
                if (d.containsKey(COSName.FF)) {
                    ff = d.getInt(COSName.FF, 0);
                    break;
                }
            }
            fieldFlags = readBits(ff, 0);
        }
        return fieldFlags;
    }

    private static boolean[] readBits(final int flags, final int shift) {
        final boolean[] bits = new boolean[33];
        for (int i = 0; i < 32; i++) {
            bits[i + shift] = (flags & (1 << i)) != 0;
        }
        return bits;
    }

    /** sets field flag bit (1-based, as in getFieldFlags) */
    public void setFlag(final int bit, final boolean value) {
        getFieldFlags()[bit] = value;
    }

    /** sets the field type (FT) to the name whose int is type, e.g. Tx, Btn, Ch, Sig */
    public void setType(final int type, final boolean isSet) {
        if (isSet) {
            setConstant(FT, type);
        }
    }

    /** border style: 0 none, 1 dashed, 2 dotted, 3 dashDot, 4 dashDotDot, 5 solid, 6 lowered, 7 raised, 8 etched, 9 embossed */
    public int getBorderStroke() {
        return borderStroke;
    }

    public void setBorderStroke(final int stroke) {
        this.borderStroke = stroke;
    }

    /** border style by its XFA name (solid, dashed, lowered...); an unknown one is solid */
    public void setBorderStroke(final String stroke) {
        final int index = List.of("dashed", "dotted", "dashDot", "dashDotDot", "solid", "lowered", "raised", "etched", "embossed").indexOf(stroke);
        this.borderStroke = index < 0 ? 5 : index + 1;
    }

    public void setBorderWidth(final int width) {
        this.borderWidth = width;
    }

    /** which border edges are drawn: top, right, bottom, left, 1 for drawn; empty when not set */
    public int[] getMatteBorderDetails() {
        return matteBorderDetails == null ? new int[0] : matteBorderDetails;
    }

    public void setMatteBorderDetails(final int[] details) {
        this.matteBorderDetails = details;
    }

    /** background colour (MK BG) from "r,g,b" or "(r,g,b)", 0-255 */
    public void setBackgroundColor(final String rgb) {
        final String[] parts = rgb.replace("(", "").replace(")", "").split(",");
        if (parts.length == 3) {
            getMK().setItem(COSName.getPDFName("BG"), toArray(new float[]{Float.parseFloat(parts[0].trim()) / 255,
                    Float.parseFloat(parts[1].trim()) / 255, Float.parseFloat(parts[2].trim()) / 255}));
        }
    }

    /** the caption of a push button (MK CA) */
    public void setNormalCaption(final String caption) {
        getMK().setItem(COSName.getPDFName("CA"), new COSString(caption));
    }

    private COSDictionary getMK() {
        COSDictionary mk = getCOSObject().getCOSDictionary(COSName.MK);
        if (mk == null) {
            mk = new COSDictionary();
            getCOSObject().setItem(COSName.MK, mk);
        }
        return mk;
    }

    private static COSArray toArray(final float[] values) {
        final COSArray array = new COSArray();
        array.setFloatArray(values);
        return array;
    }

    public void setTextFont(final Font font) {
        this.textFont = font;
    }

    public void setFontName(final String name) {
        this.fontName = name;
    }

    public void setTextSize(final int size) {
        this.textSize = size;
    }

    /** text colour as r, g, b from 0 to 1 */
    public void setTextColor(final float[] rgb) {
        this.textColor = rgb;
    }

    /** the text colour set, else the rg colour of the default appearance (DA, inherited), else null */
    public Color getTextColor() {
        if (textColor != null) {
            return new Color(Math.min(1, textColor[0]), Math.min(1, textColor[1]), Math.min(1, textColor[2]));
        }
        for (COSDictionary d = getCOSObject(); d != null; d = d.getCOSDictionary(COSName.PARENT)) {
            final String da = d.getString(COSName.DA);
            if (da != null) {
                final Matcher m = DA_RGB.matcher(da);
                return m.find() ? new Color(Math.min(1, Float.parseFloat(m.group(1))), Math.min(1, Float.parseFloat(m.group(2))),
                        Math.min(1, Float.parseFloat(m.group(3)))) : null;
            }
        }
        return null;
    }

    public void setNumericField(final boolean numeric) {
        this.numericField = numeric;
    }

    /**
     * an array value: each item a byte[] (a string) or an Object[] of byte[] (an array of strings),
     * as the options (Opt) of a choice field
     */
    public void setObjectArray(final int key, final Object[] values) {
        final COSArray array = new COSArray();
        for (final Object value : values) {
            if (value instanceof Object[]) {
                final COSArray pair = new COSArray();
                for (final Object item : (Object[]) value) {
                    pair.add(item instanceof byte[] ? new COSString((byte[]) item) : null);
                }
                array.add(pair);
            } else {
                array.add(value instanceof byte[] ? new COSString((byte[]) value) : null);
            }
        }
        put(key, array);
    }

    /**
     * the options of a choice field (Opt): export value to display value when keyToDisplay, else
     * display value to export value; null when it has none
     */
    public Map<String, String> getValuesMap(final boolean keyToDisplay) {
        final COSArray opt = getCOSObject().getCOSArray(COSName.OPT);
        if (opt == null) {
            return null;
        }
        final Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < opt.size(); i++) {
            final COSBase item = opt.getObject(i);
            String key = null, display = null;
            if (item instanceof COSArray && ((COSArray) item).size() == 2) {
                key = text(((COSArray) item).getObject(0));
                display = text(((COSArray) item).getObject(1));
            } else if (item instanceof COSString) {
                key = display = ((COSString) item).getString();
            }
            if (key != null && display != null) {
                values.put(keyToDisplay ? key : display, keyToDisplay ? display : key);
            }
        }
        return values;
    }

    private static String text(final COSBase value) {
        return value instanceof COSString ? ((COSString) value).getString() : null;
    }

    /** the item selected by the code, else the option at the selected index, else the value (V) */
    public String getSelectedItem() {
        if (selectedItem != null) {
            return selectedItem;
        }
        final Map<String, String> options = getValuesMap(true);
        if (options != null && selectedIndex >= 0 && selectedIndex < options.size()) {
            return List.copyOf(options.keySet()).get(selectedIndex);
        }
        return getTextStreamValue(V);
    }

    public void setSelectedItem(final String item) {
        this.selectedItem = item;
    }

    public void setSelectedIndex(final int index) {
        this.selectedIndex = index;
    }

    public void setSelected(final boolean selected) {
        this.isSelected = selected;
    }

    /** name of the on state of a check box */
    public void setNormalOnState(final String state) {
        this.normalOnState = state;
    }

    /** true when the object's appearances were built by the code */
    public void setAppreancesUsed(final boolean used) {
        this.appearancesUsed = used;
    }
}
