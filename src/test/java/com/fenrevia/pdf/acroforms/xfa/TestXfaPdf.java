/*
 * Builds a one-page, letter-size PDF for the XFA tests and returns the File it was saved to. The
 * AcroForm's XFA entry is either an array that pairs each packet name with its stream, or a single
 * stream holding all three packets inside an xdp root. Each packet passes through add, which calls
 * stream, and both forms use the same TEMPLATE, DATASETS and config text. The document is closed
 * once it has been saved, so callers only get the file back.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/**
 * Makes the test XFA form: an AcroForm whose XFA array holds a template (a subform "person" with the
 * text fields firstName and lastName and the check button subscribe), datasets binding them to Jane,
 * Doe and 1, and a config that may forbid dynamic rendering; or the same packets in one XDP stream.
 */
public final class TestXfaPdf {

    /**
     * Field coordinates are relative to the person subform, which starts at the content area's
     * 0.25in offset. The test's expected rectangles are worked out from these numbers: a 3in field
     * minus its 1in caption reserve leaves 2in, or 144pt, of input.
     */
    static final String TEMPLATE = "<template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">\n"
            + "<subform name=\"form1\" layout=\"tb\">\n"
            + " <pageSet>\n"
            + "  <pageArea name=\"Page1\" id=\"Page1\">\n"
            + "   <contentArea x=\"0.25in\" y=\"0.25in\" w=\"8in\" h=\"10.5in\"/>\n"
            + "   <medium stock=\"letter\" short=\"8.5in\" long=\"11in\"/>\n"
            + "  </pageArea>\n"
            + " </pageSet>\n"
            + " <subform name=\"person\" w=\"8in\" h=\"3in\">\n"
            + "  <field name=\"firstName\" x=\"0.5in\" y=\"0.5in\" w=\"3in\" h=\"9mm\">\n"
            + "   <ui><textEdit/></ui><font typeface=\"Arial\" size=\"10pt\"/>\n"
            + "   <caption reserve=\"1in\"><value><text>First name</text></value></caption>\n"
            + "  </field>\n"
            + "  <field name=\"lastName\" x=\"0.5in\" y=\"1in\" w=\"3in\" h=\"9mm\">\n"
            + "   <ui><textEdit/></ui><font typeface=\"Arial\" size=\"10pt\"/>\n"
            + "   <caption reserve=\"1in\"><value><text>Last name</text></value></caption>\n"
            + "  </field>\n"
            + "  <field name=\"subscribe\" x=\"0.5in\" y=\"1.5in\" w=\"2in\" h=\"9mm\">\n"
            + "   <ui><checkButton/></ui>\n"
            + "   <caption placement=\"right\" reserve=\"1.5in\"><value><text>Subscribe</text></value></caption>\n"
            + "   <items><integer>1</integer><integer>0</integer></items>\n"
            + "  </field>\n"
            + " </subform>\n"
            + "</subform>\n"
            + "</template>";

    /**
     * The data elements repeat the subform and field names, so binding by name gives firstName
     * Jane and lastName Doe. The test expects subscribe 1, the first of the field's items, to be
     * read as checked.
     */
    static final String DATASETS = "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data>"
            + "<form1><person><firstName>Jane</firstName><lastName>Doe</lastName><subscribe>1</subscribe></person></form1>"
            + "</xfa:data></xfa:datasets>";

    /** a config; with forbidden true its dynamicRender forbids laying the template out */
    static String config(final boolean forbidden) {
        // When forbidden is false, the pdf element holds only the version, so the form is not
        // treated as AcroForm-only.
        return "<config xmlns=\"http://www.xfa.org/schema/xci/3.1/\"><present><pdf><version>1.7</version>"
                + (forbidden ? "<dynamicRender>forbidden</dynamicRender>" : "") + "</pdf></present></config>";
    }

    private TestXfaPdf() {
    }

    /**
     * Passes asOneStream as false, so the XFA entry is written as the name-and-stream array.
     */
    public static File write(final File file, final boolean dynamicRenderForbidden) throws IOException {
        return write(file, dynamicRenderForbidden, false);
    }

    /**
     * @param asOneStream true writes the XFA entry as one stream holding the whole XDP instead of an array
     */
    public static File write(final File file, final boolean dynamicRenderForbidden, final boolean asOneStream) throws IOException {
        // The try-with-resources block closes the document after save.
        try (PDDocument doc = new PDDocument()) {
            // PDRectangle.LETTER is 612 by 792 points, the page size the converter test checks
            // for.
            doc.addPage(new PDPage(PDRectangle.LETTER));
            final PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            // The entries alternate name string, then stream, in the order template, datasets,
            // config.
            final COSArray xfa = new COSArray();
            add(doc, xfa, "template", TEMPLATE);
            add(doc, xfa, "datasets", DATASETS);
            add(doc, xfa, "config", config(dynamicRenderForbidden));
            // In one-stream mode the array built above is left unused, and the XDP stream simply
            // joins the same three packets under one root element.
            form.getCOSObject().setItem(COSName.XFA, asOneStream ? stream(doc, "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">"
                    + TEMPLATE + DATASETS + config(dynamicRenderForbidden) + "</xdp:xdp>") : xfa);
            doc.save(file);
        }
        return file;
    }

    /**
     * Each name must come directly before its stream, because the array is read in pairs.
     */
    private static void add(final PDDocument doc, final COSArray xfa, final String name, final String xml) throws IOException {
        xfa.add(new COSString(name));
        xfa.add(stream(doc, xml));
    }

    /**
     * The stream is created through the document, so it is saved with it. Writing through a
     * FLATE_DECODE output stream compresses the bytes, and the data is only complete once that
     * output stream closes, which is why the return comes after the try block.
     */
    private static COSStream stream(final PDDocument doc, final String xml) throws IOException {
        final COSStream stream = doc.getDocument().createCOSStream();
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return stream;
    }
}
