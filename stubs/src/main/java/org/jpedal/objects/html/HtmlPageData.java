/*
 * Stand-in for the PDF engine's document-wide holder of HTML output data (org.jpedal.objects.html.HtmlPageData):
 * one per converted document, shared by the pages' displays and form factories.
 */
package org.jpedal.objects.html;

public class HtmlPageData {

    private Object sharedFormData;

    public Object getSharedFormData() {
        return sharedFormData;
    }

    public void setSharedFormData(final Object sharedFormData) {
        this.sharedFormData = sharedFormData;
    }
}
