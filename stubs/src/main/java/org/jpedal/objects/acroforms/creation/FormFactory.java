/*
 * Stand-in for the PDF engine's form factory type (org.jpedal.objects.acroforms.creation.FormFactory),
 * registered on the decoder as handler 3. While a page is decoded the engine hands each annotation of the
 * page to it: first flattenForm (true: the engine draws the annotation's appearance into the page), else
 * the method for the widget's field type, or annotationButton for an annotation that is no form field.
 */
package org.jpedal.objects.acroforms.creation;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.Javascript;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.actions.ActionHandler;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.render.DynamicVectorRenderer;

public interface FormFactory {

    /** form type of a list box, as the code gives it to a form object */
    int LIST = 1;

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
}
