/*
 * Stand-in for the PDF engine's form renderer (org.jpedal.objects.acroforms.AcroRenderer): the AcroForm of
 * the open document and the form factory (handler 3). For each decoded page it makes a FormObject of every
 * annotation on the page and hands it to the factory: flattened ones are drawn into the page by the content
 * decoder, the others go to the factory method for their field type, or to annotationButton. Around them
 * the factory gets the page's tab order and open/close JavaScript first and indexAllKids last.
 * When the AcroForm has an XFA form, the XFA layer (XFAFormStream) reads and lays it out on first use, and
 * isXFA/useXFA answer from it. outputJavascriptXFA is a plain writer of what the layer computed: the
 * template and data, and each page's size and fields (with their captions) as JSON in a script, with a page that shows them
 * through the layer's browser script (jpedalES.js).
 */
package org.jpedal.objects.acroforms;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fenrevia.pdf.acroforms.xfa.XFAFormObject;
import com.fenrevia.pdf.acroforms.xfa.XFAFormStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.actions.ActionHandler;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.utils.LogWriter;

public class AcroRenderer {

    private PdfObjectReader currentPdfFile;
    private FormFactory formFactory;
    private ActionHandler actionHandler;
    private ComponentData compData = new ComponentData();
    private XFAFormStream xfaForm;

    /** binds the renderer to a newly opened document */
    public void openFile(final PdfObjectReader currentPdfFile) {
        this.currentPdfFile = currentPdfFile;
        compData = new ComponentData();
        xfaForm = null;
    }

    private PDAcroForm getAcroForm() {
        return currentPdfFile == null ? null : currentPdfFile.getDocument().getDocumentCatalog().getAcroForm(null);
    }

    /** true when the document has an AcroForm with fields or an XFA form */
    public boolean hasForm() {
        final PDAcroForm form = getAcroForm();
        return form != null && (!form.getFields().isEmpty() || form.hasXFA());
    }

    /** true when an XFA form is read as XFA even where its config forbids dynamic rendering; not set here */
    public boolean alwaysuseXFA() {
        return false;
    }

    /** hands the newly opened file (its form resources, page data and object reader) to the form factory */
    public void resetFormFactory(final PdfPageData pageData) {
        if (formFactory != null) {
            formFactory.reset(getFormResources(), actionHandler, pageData, currentPdfFile);
        }
    }

    /** 0: no form, 1: AcroForm fields only, 2: an XFA form */
    public int getPDFformType() {
        final PDAcroForm form = getAcroForm();
        return form == null ? 0 : form.hasXFA() ? 2 : form.getFields().isEmpty() ? 0 : 1;
    }

    /** the XFA layer's reading of the form, made on first use; null when the AcroForm has no XFA */
    private XFAFormStream getXFAForm() {
        final PDAcroForm form = getAcroForm();
        if (xfaForm == null && form != null && form.hasXFA()) {
            final COSDictionary acro = form.getCOSObject();
            xfaForm = new XFAFormStream(new PdfObject(acro, acro.getKey()), currentPdfFile, this);
        }
        return xfaForm;
    }

    /** true when the form is an XFA form that the XFA layer reads as one (its config allows dynamic rendering) */
    public boolean isXFA() {
        final XFAFormStream xfa = getXFAForm();
        return xfa != null && xfa.getPDFFormType() == FormTypes.XFA_DYNAMIC;
    }

    public boolean useXFA() {
        return isXFA();
    }

    /**
     * writes the XFA form into rootDir: js/jpedalES.js, form.js (var xfaForm = the form as JSON) and
     * index.html, which shows it; settings "inlineJavaScriptAndCSS" = "true" puts both scripts into the page
     */
    public void outputJavascriptXFA(final String rootDir, final String name, final Map<String, String> settings) {
        final XFAFormStream xfa = getXFAForm();
        final PdfPageData pageData = new PdfPageData();
        xfa.updatePageData(pageData);
        final StringBuilder json = new StringBuilder("{\"name\":").append(quote(name)).append(",\"pages\":[");
        final int pageCount = xfa.getPageMapXFA().size();
        for (int page = 1; page <= pageCount; page++) {
            json.append(page > 1 ? "," : "").append("{\"number\":").append(page)
                    .append(",\"width\":").append(pageData.getCropBoxWidth2D(page))
                    .append(",\"height\":").append(pageData.getCropBoxHeight2D(page)).append(",\"fields\":[");
            boolean first = true;
            for (final FormObject field : xfa.createAppearanceString(this, page)) {
                if (field != null) {
                    json.append(first ? "" : ",").append(toJson(field));
                    first = false;
                }
            }
            json.append("]}");
        }
        final byte[] datasets = xfa.getXFA(1130793076);
        json.append("],\"template\":").append(quote(new String(xfa.getAlteredTemplateBytes(), StandardCharsets.UTF_8)))
                .append(",\"datasets\":").append(datasets == null ? "null" : quote(new String(datasets, StandardCharsets.UTF_8))).append('}');

        final String formScript = "var xfaForm = " + json + ";\n";
        final boolean inline = "true".equals(settings.get("inlineJavaScriptAndCSS"));
        final String scripts = inline ? "<script>\n" + xfa.getJPedalEcmaScript() + "\n" + formScript + "</script>\n"
                : "<script src=\"js/jpedalES.js\"></script>\n<script src=\"form.js\"></script>\n";
        final String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + name.replace("<", "&lt;") + "</title>\n"
                + scripts + "</head>\n<body onload=\"xfaShowForm(xfaForm, document.body)\">\n</body>\n</html>\n";
        try {
            final File dir = new File(rootDir);
            Files.createDirectories(dir.toPath());
            if (!inline) {
                Files.createDirectories(new File(dir, "js").toPath());
                Files.write(new File(dir, "js/jpedalES.js").toPath(), xfa.getJPedalEcmaScript().getBytes(StandardCharsets.UTF_8));
                Files.write(new File(dir, "form.js").toPath(), formScript.getBytes(StandardCharsets.UTF_8));
            }
            Files.write(new File(dir, "index.html").toPath(), html.getBytes(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            LogWriter.writeLog("XFA form " + name + " not written: " + e.getMessage());
        }
    }

    /**
     * one field: SOM name, type (FT), value (V), bounds x, y, w, h (PDF points from the bottom left) and state;
     * a caption the layout placed beside the field as label and labelRect
     */
    private static String toJson(final FormObject field) {
        final Rectangle r = field.getBoundingRectangle();
        final StringBuilder json = new StringBuilder("{\"name\":").append(quote(field.getTextStreamValue(36)))
                .append(",\"som\":").append(quote(field.getObjectRefAsString()))
                .append(",\"type\":").append(quote(field.getTextStreamValue(5668)))
                .append(",\"value\":").append(quote(field.getTextStreamValue(38)))
                .append(",\"rect\":[").append(r.x).append(',').append(r.y).append(',').append(r.width).append(',').append(r.height).append(']')
                .append(",\"readOnly\":").append(field.getFieldFlags()[1])
                .append(",\"hidden\":").append(field.getCharacteristics()[1])
                .append(",\"multiline\":").append(field.getFieldFlags()[13])
                .append(",\"password\":").append(field.getFieldFlags()[14]);
        if (field.getFieldFlags()[17]) {
            json.append(",\"caption\":").append(quote(field.getDictionary(7451).getTextStreamValue(4881)));
        } else if ("Btn".equals(field.getTextStreamValue(5668))) {
            json.append(",\"checked\":").append(field.isSelected);
        }
        final double[] label = field instanceof XFAFormObject ? ((XFAFormObject) field).getCaptionBounds() : null;
        if (label != null) {
            json.append(",\"label\":").append(quote(field.getDictionary(7451).getTextStreamValue(4881))).append(",\"labelRect\":[")
                    .append(Math.round(label[0])).append(',').append(Math.round(label[1])).append(',')
                    .append(Math.round(label[2])).append(',').append(Math.round(label[3])).append(']');
        }
        final Map<String, String> options = field.getValuesMap(true);
        if (options != null) {
            json.append(",\"selected\":").append(quote(field.getSelectedItem())).append(",\"options\":[");
            boolean first = true;
            for (final Map.Entry<String, String> option : options.entrySet()) {
                json.append(first ? "" : ",").append('[').append(quote(option.getKey())).append(',').append(quote(option.getValue())).append(']');
                first = false;
            }
            json.append(']');
        }
        return json.append('}').toString();
    }

    private static String quote(final String text) {
        if (text == null) {
            return "null";
        }
        final StringBuilder quoted = new StringBuilder("\"");
        for (final char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 32 || c == '<' || c == 0x2028 || c == 0x2029) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    public ComponentData getCompData() {
        return compData;
    }

    /** {PdfObject: the AcroForm's default resources (DR) or null, Object[]: calculation order (CO) as byte[] "num gen R" or null} */
    public Object[] getFormResources() {
        final PDAcroForm form = getAcroForm();
        if (form == null) {
            return new Object[]{null, null};
        }
        final COSDictionary acro = form.getCOSObject();
        final COSDictionary dr = acro.getCOSDictionary(COSName.DR);
        Object[] co = null;
        final COSArray coArray = acro.getCOSArray(COSName.CO);
        if (coArray != null) {
            co = new Object[coArray.size()];
            for (int i = 0; i < co.length; i++) {
                final COSBase ref = coArray.get(i);
                if (ref instanceof COSObject) {
                    final COSObject o = (COSObject) ref;
                    co[i] = (o.getObjectNumber() + " " + o.getGenerationNumber() + " R").getBytes();
                }
            }
        }
        return new Object[]{dr == null ? null : new PdfObject(dr, null), co};
    }

    public ActionHandler getActionHandler() {
        return actionHandler;
    }

    public void setActionHandler(final ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    public void setFormFactory(final FormFactory formFactory) {
        this.formFactory = formFactory;
    }

    /** true for an annotation dictionary (it has a Subtype), widgets of form fields included */
    public static boolean isAnnotation(final FormObject formObject) {
        return formObject.getCOSObject().containsKey(COSName.SUBTYPE);
    }

    /** hands every annotation of the page to the form factory; flattened ones are drawn by decoder */
    public void createDisplayComponentsForPage(final int pageNumber, final PDPage page, final PdfStreamDecoder decoder) {
        if (formFactory == null) {
            return;
        }
        List<FormObject> list = compData.getListForPage(pageNumber);
        if (list == null) {
            list = new ArrayList<>();
            final COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            for (int i = 0; annots != null && i < annots.size(); i++) {
                final COSBase raw = annots.get(i);
                final COSBase value = raw instanceof COSObject ? ((COSObject) raw).getObject() : raw;
                if (value instanceof COSDictionary) {
                    list.add(new FormObject((COSDictionary) value, raw instanceof COSObject ? raw.getKey() : null, pageNumber));
                }
            }
            compData.setListForPage(pageNumber, list, true);
        }
        startPageFields(pageNumber, page, list);
        for (final FormObject formObject : list) {
            try {
                if (formFactory.flattenForm(formObject)) {
                    decoder.flattenAnnotation(PDAnnotation.createAnnotation(formObject.getCOSObject()));
                } else {
                    createField(formObject);
                }
            } catch (final Exception e) {
                LogWriter.writeLog("Annotation " + formObject.getObjectRefAsString() + " on page " + pageNumber + " not output: " + e);
            }
        }
        formFactory.indexAllKids();
    }

    /**
     * Before a page's fields go to the factory: each form object learns the AcroForm (default appearance and resources), the
     * factory gets the tab order (annotation order on the page) and the page's open and close JavaScript.
     */
    private void startPageFields(final int pageNumber, final PDPage page, final List<FormObject> list) {
        final PDAcroForm form = getAcroForm();
        final Map<String, String> order = new HashMap<>();
        for (final FormObject formObject : list) {
            formObject.setAcroForm(form == null ? null : form.getCOSObject());
            if (!formObject.getObjectRefAsString().isEmpty()) {
                order.put(formObject.getObjectRefAsString(), String.valueOf(order.size() + 1));
            }
        }
        formFactory.setAnnotOrder(order);
        final COSDictionary pageActions = page.getCOSObject().getCOSDictionary(COSName.AA);
        for (final String trigger : new String[]{"O", "C"}) {
            final COSDictionary action = pageActions == null ? null : pageActions.getCOSDictionary(COSName.getPDFName(trigger));
            if (action != null && "JavaScript".equals(action.getNameAsString(COSName.S))) {
                final String script = new PDActionJavaScript(action).getAction();
                if (script != null) {
                    formFactory.addPageScript(pageNumber, PdfDictionary.getIntKey(trigger), script);
                }
            }
        }
    }

    private void createField(final FormObject formObject) {
        final COSDictionary dic = formObject.getCOSObject();
        final String fieldType = COSName.WIDGET.equals(dic.getCOSName(COSName.SUBTYPE)) ? getInherited(dic, COSName.FT) : null;
        final COSBase flagValue = getInheritedItem(dic, COSName.FF);
        final int flags = flagValue instanceof COSNumber ? ((COSNumber) flagValue).intValue() : 0;
        if ("Btn".equals(fieldType)) {
            if ((flags & (1 << 16)) != 0) {
                formFactory.pushBut(formObject);
            } else if ((flags & (1 << 15)) != 0) {
                formFactory.radioBut(formObject);
            } else {
                formFactory.checkBoxBut(formObject);
            }
        } else if ("Tx".equals(fieldType)) {
            final boolean password = (flags & (1 << 13)) != 0;
            if ((flags & (1 << 12)) != 0) {
                if (password) {
                    formFactory.multiLinePassword(formObject);
                } else {
                    formFactory.multiLineText(formObject);
                }
            } else if (password) {
                formFactory.singleLinePassword(formObject);
            } else {
                formFactory.singleLineText(formObject);
            }
        } else if ("Ch".equals(fieldType)) {
            if ((flags & (1 << 17)) != 0) {
                formFactory.comboBox(formObject);
            } else {
                formFactory.listField(formObject);
            }
        } else if ("Sig".equals(fieldType)) {
            formFactory.signature(formObject);
        } else {
            formFactory.annotationButton(formObject);
        }
    }

    private static COSBase getInheritedItem(final COSDictionary dic, final COSName key) {
        for (COSDictionary d = dic; d != null; d = d.getCOSDictionary(COSName.PARENT)) {
            if (d.containsKey(key)) {
                return d.getDictionaryObject(key);
            }
        }
        return null;
    }

    private static String getInherited(final COSDictionary dic, final COSName key) {
        final COSBase value = getInheritedItem(dic, key);
        return value instanceof COSName ? ((COSName) value).getName() : null;
    }
}
