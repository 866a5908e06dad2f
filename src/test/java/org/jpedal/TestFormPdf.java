/*
 * Builds a two-page A4 PDF holding an AcroForm of every common field kind, for converter tests to
 * read back. The single entry point, write, draws the static labels first and creates the form
 * with its default font resource. It then adds each field through the helpers text, button,
 * widget, states and stream. Each helper attaches the widget to its page's annotation list as well
 * as adding the field to the form, so both the page and the form can find it. The public constants
 * let tests match the URL and scripts they expect in the output.
 */
package org.jpedal;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionResetForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * Makes the test form: page 1 has a required text field "name" (max 20 characters), a multi-line field
 * "notes", a read-only field "code", a checked check box "subscribe" (state Yes), a radio group "size"
 * (S, M, L; M chosen), a combo box "country" (fr chosen), a multi-select list "colours" (Green and Blue
 * chosen), a field "qty" and a field "total" whose calculate script doubles qty, push buttons "reset" (reset
 * form), "web" (URI), "hello" (a script greeting the name), "send" (submit field name to URL by GET) and "post" (submit the
 * form to URL, no /Flags); page 2 has a text field "later".
 */
public final class TestFormPdf {

    /**
     * Target of both the "web" URI action and the file specification shared by the two submit
     * buttons.
     */
    public static final String URL = "https://example.com/form";
    /**
     * Action of the "hello" button; public so a test can look for this exact script text in
     * converted output.
     */
    public static final String GREET = "app.alert('Hello ' + this.getField('name').value);";
    /**
     * Calculate (C) action of "total"; the stored values qty 3 and total 6 agree with it, since 3
     * * 2 = 6.
     */
    public static final String CALCULATE = "event.value = this.getField(\"qty\").value * 2;";

    private TestFormPdf() {
    }

    /**
     * Builds the whole document in memory, saves it to file and returns the same File object; the
     * try-with-resources closes the document even when a step throws.
     */
    public static File write(final File file) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage(PDRectangle.A4);
            final PDPage page2 = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            doc.addPage(page2);
            final PDType1Font helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            // Page 1's label text is written and its stream closed before any widget is added, so
            // the content stream holds only the labels.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(helvetica, 20);
                cs.newLineAtOffset(50, 780);
                cs.showText("Order form");
                cs.setFont(helvetica, 11);
                // labels and ys are paired by index and must stay the same length; each baseline
                // sits a few points above its field's lower edge, e.g. Name at 732 beside the name
                // field spanning 725 to 745.
                final String[] labels = {"Name", "Notes", "Code", "Subscribe", "Size  S  M  L", "Country", "Colours", "Quantity", "Total"};
                final int[] ys = {732, 672, 612, 582, 552, 522, 462, 402, 372};
                float y = 780;
                for (int i = 0; i < labels.length; i++) {
                    // newLineAtOffset moves relative to the previous line start, so the step is
                    // the difference of baselines: the first is 732 - 780 = -48, the second 672 -
                    // 732 = -60.
                    cs.newLineAtOffset(0, ys[i] - y);
                    y = ys[i];
                    cs.showText(labels[i]);
                }
                cs.endText();
            }

            final PDAcroForm form = new PDAcroForm(doc);
            // The form only becomes part of the document once the catalog refers to it.
            doc.getDocumentCatalog().setAcroForm(form);
            final PDResources resources = new PDResources();
            // The key Helv must match the font name in the default appearance string set just
            // below.
            resources.put(COSName.getPDFName("Helv"), helvetica);
            form.setDefaultResources(resources);
            form.setDefaultAppearance("/Helv 11 Tf 0 g");

            // text already placed the widget and registered the field, so only field-specific
            // settings follow.
            final PDTextField name = text(form, page, "name", 150, 725, 200, 20);
            name.setRequired(true);
            name.setMaxLen(20);
            name.setValue("Ada");

            final PDTextField notes = text(form, page, "notes", 150, 640, 300, 45);
            notes.setMultiline(true);
            notes.setValue("Line one\nLine two");

            // The value is stored before the field is marked read-only.
            final PDTextField code = text(form, page, "code", 150, 605, 100, 20);
            code.setValue("X-1");
            code.setReadOnly(true);

            final PDCheckBox subscribe = new PDCheckBox(form);
            subscribe.setPartialName("subscribe");
            // The check box's one widget gets two drawn states, Yes and Off, from states.
            final PDAnnotationWidget box = widget(page, subscribe.getWidgets().get(0), 150, 578, 14, 14);
            box.setAppearance(states(doc, "Yes", 14));
            // The field value V and the widget's appearance state AS are both set to Yes, so the
            // stored value and the drawn state agree.
            subscribe.getCOSObject().setItem(COSName.V, COSName.getPDFName("Yes"));
            box.setAppearanceState("Yes");
            form.getFields().add(subscribe);

            final PDRadioButton size = new PDRadioButton(form);
            size.setPartialName("size");
            final String[] sizes = {"S", "M", "L"};
            // The three radio widgets are built by hand and linked both ways: each widget's Parent
            // is the field, and the field's Kids array lists the widgets.
            final COSArray kids = new COSArray();
            for (int i = 0; i < sizes.length; i++) {
                // Widgets step 30 points to the right: x = 150, 180 and 210 for S, M and L.
                final PDAnnotationWidget radio = widget(page, new PDAnnotationWidget(), 150 + 30 * i, 548, 14, 14);
                radio.getCOSObject().setItem(COSName.PARENT, size);
                radio.setAppearance(states(doc, sizes[i], 14));
                // Each widget's on state is named after its own size, so only the M widget shows
                // on and the other two show Off, matching V = M below.
                radio.setAppearanceState("M".equals(sizes[i]) ? "M" : "Off");
                kids.add(radio);
            }
            size.getCOSObject().setItem(COSName.KIDS, kids);
            size.getCOSObject().setItem(COSName.V, COSName.getPDFName("M"));
            form.getFields().add(size);

            final PDComboBox country = new PDComboBox(form);
            country.setPartialName("country");
            widget(page, country.getWidgets().get(0), 150, 515, 150, 20);
            // The first list holds export values and the second the shown names, so "fr" is stored
            // and France is what appears.
            country.setOptions(List.of("de", "fr", "uk"), List.of("Germany", "France", "United Kingdom"));
            form.getFields().add(country);
            country.setValue("fr");

            final PDListBox colours = new PDListBox(form);
            colours.setPartialName("colours");
            // In PDFBox a list accepts a value list of more than one entry only when multi-select
            // is on, so this must come before setValue.
            colours.setMultiSelect(true);
            widget(page, colours.getWidgets().get(0), 150, 440, 150, 50);
            colours.setOptions(List.of("Red", "Green", "Blue"));
            form.getFields().add(colours);
            colours.setValue(List.of("Green", "Blue"));

            final PDTextField qty = text(form, page, "qty", 150, 395, 60, 20);
            qty.setValue("3");
            final PDTextField total = text(form, page, "total", 150, 365, 60, 20);
            total.setValue("6");
            // The C entry of the field's additional actions is the calculate action; it is
            // attached to "total", not to "qty".
            final PDFormFieldAdditionalActions actions = new PDFormFieldAdditionalActions();
            actions.setC(new PDActionJavaScript(CALCULATE));
            total.getCOSObject().setItem(COSName.AA, actions);
            // The form's calculation order array CO lists total; viewers run calculate scripts in
            // the order given there.
            final COSArray order = new COSArray();
            order.add(total);
            form.getCOSObject().setItem(COSName.CO, order);

            // A reset action with no Fields entry applies to every field of the form.
            final PDActionResetForm reset = new PDActionResetForm();
            button(doc, form, page, "reset", "Reset", 150, 320).setAction(reset);
            final PDActionURI uri = new PDActionURI();
            uri.setURI(URL);
            button(doc, form, page, "web", "Website", 250, 320).setAction(uri);
            button(doc, form, page, "hello", "Hello", 350, 320).setAction(new PDActionJavaScript(GREET));
            final PDActionSubmitForm submit = new PDActionSubmitForm();
            // Setting FS to URL makes the file specification a web address instead of a file path;
            // the same object serves both submit actions.
            final PDComplexFileSpecification target = new PDComplexFileSpecification();
            target.getCOSObject().setItem(COSName.FS, COSName.URL);
            target.setFile(URL);
            submit.setFile(target);
            // The Fields array limits the "send" submission to the field named "name".
            final COSArray sent = new COSArray();
            sent.add(new COSString("name"));
            submit.getCOSObject().setItem(COSName.FIELDS, sent);
            submit.setFlags(8); // GetMethod
            button(doc, form, page, "send", "Send", 450, 320).setAction(submit);
            // With no Flags entry the GetMethod bit is clear, so this submission uses POST. With
            // no Fields entry it covers the whole form.
            final PDActionSubmitForm post = new PDActionSubmitForm();
            post.setFile(target);
            button(doc, form, page, "post", "Post", 450, 290).setAction(post);

            // A field on page 2 lets tests check that widgets on later pages are found too.
            text(form, page2, "later", 150, 700, 200, 20).setValue("Second page");
            doc.save(file);
        }
        return file;
    }

    /**
     * Prepares an existing widget: it sets the rectangle from lower-left x, y with size w by h,
     * the page and the print flag. It gives a one-component (gray) border colour of 0, which is
     * black. It also adds the widget to the page's annotations, which the field alone does not do.
     */
    private static PDAnnotationWidget widget(final PDPage page, final PDAnnotationWidget widget, final float x, final float y,
                                             final float w, final float h) throws IOException {
        widget.setRectangle(new PDRectangle(x, y, w, h));
        widget.setPage(page);
        widget.setPrinted(true);
        final PDAppearanceCharacteristicsDictionary mk = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
        final COSArray black = new COSArray();
        black.add(COSInteger.ZERO);
        mk.getCOSObject().setItem(COSName.BC, black);
        widget.setAppearanceCharacteristics(mk);
        page.getAnnotations().add(widget);
        return widget;
    }

    /**
     * Creates a text field whose single widget is placed by widget, and registers it in the form;
     * callers then set value and flags on the returned field.
     */
    private static PDTextField text(final PDAcroForm form, final PDPage page, final String name, final float x, final float y,
                                    final float w, final float h) throws IOException {
        final PDTextField field = new PDTextField(form);
        field.setPartialName(name);
        widget(page, field.getWidgets().get(0), x, y, w, h);
        form.getFields().add(field);
        return field;
    }

    /**
     * Every button is 80 by 24 points. The caption appears both in the appearance characteristics
     * and drawn in the appearance stream. Callers set the action on the returned widget.
     */
    private static PDAnnotationWidget button(final PDDocument doc, final PDAcroForm form, final PDPage page, final String name,
                                             final String caption, final float x, final float y) throws IOException {
        final PDPushButton button = new PDPushButton(form);
        button.setPartialName(name);
        final PDAnnotationWidget widget = widget(page, button.getWidgets().get(0), x, y, 80, 24);
        widget.getAppearanceCharacteristics().setNormalCaption(caption);
        // Fills the whole 80 x 24 box with 0.8 gray, then writes the caption in 12-point black
        // Helvetica starting 12 points in and 7 up; the caption goes unescaped into a PDF string,
        // so callers pass plain words without parentheses or backslashes.
        final PDAppearanceStream look = stream(doc, 80, 24, "0.8 g 0 0 80 24 re f BT /Helv 12 Tf 0 g 12 7 Td (" + caption + ") Tj ET");
        final PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(look);
        widget.setAppearance(appearance);
        form.getFields().add(button);
        return widget;
    }

    /** normal appearance with an "on" state drawing a filled square and Off drawing an empty one */
    private static PDAppearanceDictionary states(final PDDocument doc, final String on, final float size) throws IOException {
        final COSDictionary normal = new COSDictionary();
        // For size 14 the outline is the rectangle 0.5 0.5 13 13 stroked 1 wide, which stays
        // inside the 14-point box, and the on mark is the filled rectangle 3 3 8 8.
        normal.setItem(COSName.getPDFName(on), stream(doc, size, size, "0 G 1 w 0.5 0.5 " + (size - 1) + ' ' + (size - 1) + " re S 0 g 3 3 " + (size - 6) + ' ' + (size - 6) + " re f"));
        normal.setItem(COSName.Off, stream(doc, size, size, "0 G 1 w 0.5 0.5 " + (size - 1) + ' ' + (size - 1) + " re S"));
        final PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.getCOSObject().setItem(COSName.N, normal);
        return appearance;
    }

    /**
     * Each stream gets a bounding box from 0,0 to w,h and its own Helv font resource, because the
     * button content refers to /Helv. The content string is written as ISO-8859-1 bytes, one byte
     * per character.
     */
    private static PDAppearanceStream stream(final PDDocument doc, final float w, final float h, final String content) throws IOException {
        final PDAppearanceStream stream = new PDAppearanceStream(doc);
        stream.setBBox(new PDRectangle(w, h));
        final PDResources resources = new PDResources();
        resources.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        stream.setResources(resources);
        try (var out = stream.getStream().createOutputStream()) {
            out.write(content.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        return stream;
    }
}
