/*
 * Stand-in for the PDF engine's form object (org.jpedal.objects.raw.FormObject): one annotation or form
 * widget of a page, as the engine hands it to the form factory. Its appearance (AP) and appearance
 * characteristics (MK) dictionaries are never null: an empty one stands in for a missing one. A widget's
 * field entries (FT, Ff, V, DV, DA, Q, MaxLen, Opt, I) come from its parent fields when it lacks them, and T
 * of a form field reads as its fully qualified name.
 */
package org.jpedal.objects.raw;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingConstants;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.jpedal.objects.acroforms.creation.FormFactory;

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

    /** font size of the default appearance (DA, inherited from parent fields, else the AcroForm's for a field), 0 when none or auto */
    public int getTextSize() {
        for (COSDictionary d = getCOSObject(); d != null; d = d.getCOSDictionary(COSName.PARENT)) {
            final String da = d.getString(COSName.DA);
            if (da != null) {
                final Matcher m = FONT_SIZE.matcher(da);
                return m.find() ? Math.round(Float.parseFloat(m.group(1))) : 0;
            }
        }
        final String da = acroForm == null || !isField() ? null : acroForm.getString(COSName.DA);
        final Matcher m = da == null ? null : FONT_SIZE.matcher(da);
        return m != null && m.find() ? Math.round(Float.parseFloat(m.group(1))) : 0;
    }

    // ---- field data the HTML form output reads ----

    private static final int T = PdfDictionary.getIntKey("T"), V = PdfDictionary.getIntKey("V"), AS = PdfDictionary.getIntKey("AS");
    private static final int TP = PdfDictionary.getIntKey("TP"), N = PdfDictionary.getIntKey("N"), D = PdfDictionary.getIntKey("D");
    /** the field entries a widget takes from its parent fields when it has none itself */
    private static final Set<Integer> INHERITED = Set.of(PdfDictionary.getIntKey("FT"), PdfDictionary.getIntKey("Ff"), V,
            PdfDictionary.getIntKey("DV"), PdfDictionary.getIntKey("DA"), PdfDictionary.getIntKey("Q"),
            PdfDictionary.getIntKey("MaxLen"), PdfDictionary.getIntKey("Opt"), PdfDictionary.getIntKey("I"));
    private static final Pattern DA_FONT = Pattern.compile("/([^\\s/]+)\\s+[0-9.]+\\s+Tf");
    private static final Pattern DA_COLOR = Pattern.compile("((?:[0-9.]+\\s+){0,3}[0-9.]+)\\s+(g|rg|k)(?:\\s|$)");

    /** colour given to fields without a background; null: none */
    public static Color FieldsHightlightColor;

    private String htmlElementId;
    private COSDictionary acroForm;

    /** the document's AcroForm: its default appearance (DA) serves fields without one, its resources (DR) hold the DA fonts */
    public void setAcroForm(final COSDictionary acroForm) {
        this.acroForm = acroForm;
    }

    /** the nearest of this widget and its parent fields that holds the entry, or null */
    private PdfObject holder(final int key) {
        if (super.getRawValue(key) != null) {
            return null;
        }
        if (INHERITED.contains(key)) {
            COSDictionary d = getCOSObject().getCOSDictionary(COSName.PARENT);
            for (int depth = 0; d != null && depth < 64; depth++, d = d.getCOSDictionary(COSName.PARENT)) {
                final PdfObject parent = new PdfObject(d, null);
                if (parent.getRawValue(key) != null) {
                    return parent;
                }
            }
        }
        return null;
    }

    private boolean isField() {
        return COSName.WIDGET.equals(getCOSObject().getCOSName(COSName.SUBTYPE)) || getCOSObject().containsKey(COSName.FT);
    }

    /** T of a form field is its fully qualified name; other inherited field entries come from the parents */
    @Override
    public String getTextStreamValue(final int key) {
        if (key == T && isField()) {
            String name = null;
            COSDictionary d = getCOSObject();
            for (int depth = 0; d != null && depth < 64; depth++, d = d.getCOSDictionary(COSName.PARENT)) {
                final String partial = d.getString(COSName.T);
                if (partial != null) {
                    name = name == null ? partial : partial + '.' + name;
                }
            }
            return name;
        }
        final PdfObject holder = holder(key);
        return holder != null ? holder.getTextStreamValue(key) : super.getTextStreamValue(key);
    }

    @Override
    public int getNameAsConstant(final int key) {
        final PdfObject holder = holder(key);
        return holder != null ? holder.getNameAsConstant(key) : super.getNameAsConstant(key);
    }

    @Override
    public int getInt(final int key) {
        final PdfObject holder = holder(key);
        return holder != null ? holder.getInt(key) : super.getInt(key);
    }

    @Override
    public PdfArrayIterator getMixedArray(final int key) {
        final PdfObject holder = holder(key);
        return holder != null ? holder.getMixedArray(key) : super.getMixedArray(key);
    }

    /** a name value without its slash, or null */
    public String getName(final int key) {
        final COSBase value = getRawValue(key);
        return value instanceof COSName ? ((COSName) value).getName() : null;
    }

    /**
     * the Ff bits (inherited), indexed from 1 as the PDF numbers them (1 ReadOnly, 2 Required, 3 NoExport, ...
     * 13 Multiline, 16 Radio); read once, then the same array, which the code can write
     */
    public boolean[] getFieldFlags() {
        if (fieldFlags == null) {
            fieldFlags = toBits(Math.max(0, getInt(PdfDictionary.getIntKey("Ff"))), 1);
        }
        return fieldFlags;
    }

    /**
     * the annotation flags F, indexed from 0 (0 Invisible, 1 Hidden, 2 Print, ... 9 LockedContents); read once,
     * then the same array, which the code can write
     */
    public boolean[] getCharacteristics() {
        if (characteristics == null) {
            characteristics = toBits(Math.max(0, getInt(PdfDictionary.getIntKey("F"))), 0);
        }
        return characteristics;
    }

    private static boolean[] toBits(final int value, final int first) {
        final boolean[] bits = new boolean[33];
        for (int bit = 0; bit < 32; bit++) {
            bits[bit + first] = (value & (1 << bit)) != 0;
        }
        return bits;
    }

    /**
     * 1 list, 2 combo box, 3 text, 4 password, 5 multi-line text, 7 push button, FormFactory.RADIOBUTTON 8,
     * FormFactory.CHECKBOXBUTTON 9, 10 signature, -1 no field
     */
    public int getFormType() {
        final String type = getTextStreamValue(PdfDictionary.getIntKey("FT"));
        final boolean[] flags = getFieldFlags();
        if ("Btn".equals(type)) {
            return flags[17] ? 7 : flags[16] ? FormFactory.RADIOBUTTON : FormFactory.CHECKBOXBUTTON;
        } else if ("Tx".equals(type)) {
            return flags[14] ? 4 : flags[13] ? 5 : 3;
        } else if ("Ch".equals(type)) {
            return flags[18] ? 2 : 1;
        } else if ("Sig".equals(type)) {
            return 10;
        }
        return -1;
    }

    public String getHTMLElementId() {
        return htmlElementId;
    }

    public void setHTMLElementId(final String id) {
        htmlElementId = id;
    }

    /** the value V as text ("" when none), a name without its slash */
    public String getTextString() {
        final String value = getValue();
        return value == null ? "" : value;
    }

    /** the value V as text, or null */
    public String getValue() {
        return getTextStreamValue(V);
    }

    public String getParentRef() {
        final COSBase parent = getCOSObject().getItem(COSName.PARENT);
        return parent instanceof COSObject ? ((COSObject) parent).getObjectNumber() + " " + ((COSObject) parent).getGenerationNumber() + " R" : null;
    }

    public PdfObject getParentPdfObj() {
        final COSDictionary parent = getCOSObject().getCOSDictionary(COSName.PARENT);
        return parent == null ? null : new PdfObject(parent, null);
    }

    /** true when the annotation is shown by an appearance: its normal one (AP N), or the default icon of a note or file attachment */
    public boolean isAppearanceUsed() {
        final String subtype = getCOSObject().getNameAsString(COSName.SUBTYPE);
        return getDictionary(AP).getRawValue(N) != null || "Text".equals(subtype) || "FileAttachment".equals(subtype);
    }

    /** the name of the "on" state of a check box or radio button: the appearance state that is not Off */
    public String getNormalOnState() {
        for (final int key : new int[]{N, D}) {
            final PdfObject states = getDictionary(AP).getDictionary(key);
            if (states != null) {
                for (final COSName name : states.getCOSObject().keySet()) {
                    if (!"Off".equals(name.getName())) {
                        return name.getName();
                    }
                }
            }
        }
        return null;
    }

    /** caption position TP of the appearance characteristics (0 caption only ... 6 overlaid), -1 when none */
    public int getTextPosition() {
        return getDictionary(MK).getInt(TP);
    }

    /** quadding Q (the field's, else the AcroForm's) as a javax.swing.SwingConstants value (LEFT 2, CENTER 0, RIGHT 4), -1 when none */
    public int getAlignment() {
        final int q = getInt(PdfDictionary.getIntKey("Q"));
        switch (q != -1 || acroForm == null || !isField() ? q : acroForm.getInt(COSName.Q, -1)) {
            case 0:
                return SwingConstants.LEFT;
            case 1:
                return SwingConstants.CENTER;
            case 2:
                return SwingConstants.RIGHT;
            default:
                return -1;
        }
    }

    private String getDefaultAppearance() {
        final String da = getTextStreamValue(PdfDictionary.getIntKey("DA"));
        return da != null || acroForm == null || !isField() ? da : acroForm.getString(COSName.DA);
    }

    /** the text colour set by the code, else the one DA sets, or null */
    public Color getTextColor() {
        if (textColor != null) {
            return new Color(Math.min(1, textColor[0]), Math.min(1, textColor[1]), Math.min(1, textColor[2]));
        }
        final String da = getDefaultAppearance();
        if (da == null) {
            return null;
        }
        final Matcher m = DA_COLOR.matcher(da);
        if (!m.find()) {
            return null;
        }
        final String[] parts = m.group(1).trim().split("\\s+");
        final float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i]);
        }
        return generateColor(values);
    }

    /** base font name (no subset prefix) of the font DA names, else the resource name DA gives, or null */
    public String getFontName() {
        final String da = getDefaultAppearance();
        final Matcher m = da == null ? null : DA_FONT.matcher(da);
        if (m == null || !m.find()) {
            return null;
        }
        final COSDictionary dr = acroForm == null ? null : acroForm.getCOSDictionary(COSName.DR);
        final COSDictionary fonts = dr == null ? null : dr.getCOSDictionary(COSName.FONT);
        final COSDictionary font = fonts == null ? null : fonts.getCOSDictionary(COSName.getPDFName(m.group(1)));
        final String base = font == null ? null : font.getNameAsString(COSName.BASE_FONT);
        if (base == null) {
            return m.group(1);
        }
        return base.length() > 7 && base.charAt(6) == '+' ? base.substring(7) : base;
    }

    /** the options of a choice field, each {export value, shown text} */
    public String[][] getChoiceOptions() {
        final int opt = PdfDictionary.getIntKey("Opt");
        final PdfObject holder = holder(opt);
        final COSBase raw = (holder != null ? holder : this).getRawValue(opt);
        final List<String[]> options = new ArrayList<>();
        if (raw instanceof COSArray) {
            for (final COSBase item : (COSArray) raw) {
                final COSBase value = item instanceof COSObject ? ((COSObject) item).getObject() : item;
                if (value instanceof COSArray && ((COSArray) value).size() >= 2) {
                    options.add(new String[]{((COSArray) value).getString(0), ((COSArray) value).getString(1)});
                } else if (value instanceof COSString) {
                    final String text = ((COSString) value).getString();
                    options.add(new String[]{text, text});
                }
            }
        }
        return options.toArray(new String[0][]);
    }

    /** the shown texts of a choice field's options, or null when it has none */
    public String[] getItemsList() {
        if (getMixedArray(PdfDictionary.getIntKey("Opt")).isRawDataNull()) {
            return null;
        }
        return Arrays.stream(getChoiceOptions()).map(o -> o[1]).toArray(String[]::new);
    }

    /** the export values of a choice field's options */
    public String[] getExportList() {
        return Arrays.stream(getChoiceOptions()).map(o -> o[0]).toArray(String[]::new);
    }

    public String[][] choiceIndicesToOptions(final int[] indices) {
        final String[][] options = getChoiceOptions();
        return Arrays.stream(indices).filter(i -> i >= 0 && i < options.length).mapToObj(i -> options[i]).toArray(String[][]::new);
    }

    /** export value to shown text (toExport false) or back (true); a value that is no option stays as it is */
    public String flipChoiceOption(final String value, final boolean toExport) {
        for (final String[] option : getChoiceOptions()) {
            if (option[toExport ? 1 : 0].equals(value)) {
                return option[toExport ? 0 : 1];
            }
        }
        return value;
    }

    /** the item selected by the code, else the option at the index the code selected, else the selected value V (the first one of several), or null */
    public String getSelectedItem() {
        if (selectedItem != null) {
            return selectedItem;
        }
        final Map<String, String> options = getValuesMap(true);
        if (options != null && selectedIndex >= 0 && selectedIndex < options.size()) {
            return List.copyOf(options.keySet()).get(selectedIndex);
        }
        final String[] items = getSelectedItems();
        return items == null || items.length == 0 ? null : items[0];
    }

    /** the selected values V, or null */
    public String[] getSelectedItems() {
        final PdfArrayIterator value = getMixedArray(V);
        if (value.isRawDataNull()) {
            return null;
        }
        final String[] items = new String[value.getTokenCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = value.getNextValueAsString(true);
        }
        return items;
    }

    /** the option whose export value is the selected value, or -1 */
    public int getSelectedIndex() {
        return Arrays.asList(getExportList()).indexOf(getSelectedItem());
    }

    /** the selected option indices I, or null */
    public int[] getSelectionIndices() {
        final PdfArrayIterator indices = getMixedArray(PdfDictionary.getIntKey("I"));
        if (indices.isRawDataNull() || indices.getTokenCount() == 0) {
            return null;
        }
        final int[] values = new int[indices.getTokenCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (int) Float.parseFloat(indices.getNextValueAsString(true));
        }
        return values;
    }

    /** a colour of 1 (grey), 3 (RGB) or 4 (CMYK) components from 0 to 1, or null */
    public static Color generateColor(final float[] c) {
        if (c == null) {
            return null;
        }
        switch (c.length) {
            case 1:
                return new Color(c[0], c[0], c[0]);
            case 3:
                return new Color(c[0], c[1], c[2]);
            case 4:
                return new Color((1 - c[0]) * (1 - c[3]), (1 - c[1]) * (1 - c[3]), (1 - c[2]) * (1 - c[3]));
            default:
                return null;
        }
    }

    /** a blank (fully transparent) image that stands in for a missing on or off appearance */
    public static BufferedImage getOpaqueImage() {
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }

    // ---- form objects the code builds itself (XFA fields and their appearance states)

    private static final int FT = 5668;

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
