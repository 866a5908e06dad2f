/*
 * Collects the CSS declarations, child markup, rotation and flags for one form field, then emits
 * them through an OutputDisplay. Callers create it with an id built from a running count and the
 * field's page, add CSS and child values in any order, and call writeout. writeout appends the
 * rotation rules to the same CSS list, so the rotation must be set before that call, and a second
 * call would write those rules again. The id, title and field name are exposed so callers can
 * refer to the element.
 */
package org.jpedal.examples.html;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.objects.raw.FormObject;
import org.jpedal.render.output.OutputDisplay;

/**
 *
 * Generic class for holding information required to generate HTML elements to be inserted onto the HTML page after rendering the PDF page
 */
public class HTMLFormElement {

    /**
     * Built as form<count>_<page>, e.g. count 3 on page 2 gives form3_2, and used as the CSS id
     * selector in writeout.
     */
    private String elementId;
    private boolean isButton;
    private boolean hasBorder;
    private int rot;
    /**
     * Declarations are written in the order they were added, inside the element's rule block, and
     * null entries are skipped.
     */
    private final List<String> CSSValues = new ArrayList<String>();
    /**
     * Markup for child elements, written after the CSS block under a different writeCustom key;
     * null entries are skipped.
     */
    private final List<String> elementValues = new ArrayList<String>();
    private String title;
    private String fieldName;

    public void setTitle(final String title) {
        this.title = title;
    }

    HTMLFormElement(final FormObject fm, final int elementCount) {

        elementId = "form" + (elementCount) + '_' + fm.getPageNumber();

    }

    /**
     * Write out the CSS for the form element followed by the values of its child elements
     */
    void writeout(final OutputDisplay output){

        // A zero angle adds no transform; otherwise four vendor-prefixed rotate rules are
        // appended, e.g. 90 gives -moz-transform:rotate(90deg); and its three siblings, so they
        // come last in the block.
        if(rot!=0){
            addCSS("-moz-transform:rotate("+rot+"deg);");
            addCSS("-webkit-transform:rotate("+rot+"deg);");
            addCSS("-o-transform:rotate("+rot+"deg);");
            addCSS("-ms-transform:rotate("+rot+"deg);");


        }

        // Opens the id selector with a fixed z-index; the id is set in the constructor and has no
        // setter, so this branch always runs.
        if(elementId!=null) {
                   output.writeCustom(5, "#" + elementId + '{');
                   output.writeCustom(5, "\tz-index:2;");
        }

        //apply the styles
        for (String css : CSSValues) {
            if (css != null) {
                output.writeCustom(5, '\t');
                output.writeCustom(5, css);
            }
        }

        // Closes the rule before any child markup is emitted, so the values never land inside the
        // CSS block.
        output.writeCustom(5, "}\n");

        //add the values of elements that are children of this element
        for (String value : elementValues) {
            if (value != null) {
                output.writeCustom(3, value);
            }
        }

    }

    void addElement(final String value) {
        elementValues.add(value);
    }

    void addCSS(final String css) {
        CSSValues.add(css);
    }


    void addRotation(final int rot) {
        this.rot=rot;
    }

    public String getElementId() {
        return elementId;
    }

    boolean isButton() {
       return isButton;
    }

    void setButton(boolean isButton) {
        this.isButton=isButton;
    }

    boolean hasBorder() {
        return hasBorder;
    }

    void setBorder(boolean hasBorder) {
        this.hasBorder=hasBorder;
    }

    /**
     * Returns an attribute with a trailing space, or an empty string, so callers can concatenate
     * the result into a tag unconditionally; the flags array must have at least three entries.
     */
    static String addRequired(final FormObject fm) {

        //get the field flag
        final boolean[] fieldFlags = fm.getFieldFlags();

        //index 2 is the required flag
        if (fieldFlags[2])
            return "required=\"required\" ";

        else
            return "";
    }

    String getTitle() {
        return title;
    }

    public void setFieldName(final String name) {
        this.fieldName=name;
    }

    public String getFieldName(){
        return fieldName;
    }
}
