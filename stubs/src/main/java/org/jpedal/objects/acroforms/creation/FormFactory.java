/*
 * Stand-in for the PDF engine's form factory type (org.jpedal.objects.acroforms.creation.FormFactory),
 * registered on the decoder as handler 3. While a page is decoded the engine hands each annotation of the
 * page to it: first flattenForm (true: the engine draws the annotation's appearance into the page), else
 * the method for the widget's field type, or annotationButton for an annotation that is no form field.
 */
package org.jpedal.objects.acroforms.creation;

import java.util.EnumSet;
import java.util.Map;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.Javascript;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.actions.ActionHandler;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.render.DynamicVectorRenderer;

public interface FormFactory {

    /** form type of a list box, as the code gives it to a form object */
    int LIST = 1;

    /** FormObject.getFormType() of a radio button and of a check box */
    int RADIOBUTTON = 8;
    int CHECKBOXBUTTON = 9;

    /** binds the factory to the display of the page about to be decoded */
    void setDVR(DynamicVectorRenderer display, Javascript javascript);

    /** formResources is AcroRenderer.getFormResources(): {PdfObject DR or null, Object[] CO or null} */
    void reset(Object[] formResources, ActionHandler actionHandler, PdfPageData pageData, PdfObjectReader currentPdfFile);

    int getType();

    boolean flattenForm(FormObject formObject);

    Object annotationButton(FormObject formObject);

    Object pushBut(FormObject formObject);

    Object radioBut(FormObject formObject);

    Object checkBoxBut(FormObject formObject);

    Object singleLineText(FormObject formObject);

    Object singleLinePassword(FormObject formObject);

    Object multiLineText(FormObject formObject);

    Object multiLinePassword(FormObject formObject);

    Object comboBox(FormObject formObject);

    Object listField(FormObject formObject);

    Object signature(FormObject formObject);

    // ---- calls the engine makes around each page's fields (nothing by default) ----

    /** before the fields of a page: object reference ("num gen R") to tab position ("1", "2", ...) */
    default void setAnnotOrder(final Map<String, String> annotOrder) {
    }

    default void appendAnnotOrder(final Map<String, String> annotOrder) {
    }

    /** a page's open (key O) or close (key C) JavaScript */
    default void addPageScript(final int pageNumber, final int key, final String script) {
    }

    /** after the fields of a page */
    default void indexAllKids() {
    }

    default void setOptions(final EnumSet<FormOptions> formSettings) {
    }

    /** values by field name that replace the document's own */
    default void setFormValues(final Map<String, Object> values) {
    }

    default Object getReplacementValue(final String name) {
        return null;
    }

    /** reads the fonts of the AcroForm's default resources */
    default void setupDRFonts() {
    }
}
