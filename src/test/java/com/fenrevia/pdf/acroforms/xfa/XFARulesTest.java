/*
 * Calls static helpers of the XFA layer directly, unit conversion, SOM name indexing, rewriting of
 * event scripts, subform height under flowed layout and picture-clause formatting, each with
 * inputs and the exact output expected.
 */
package com.fenrevia.pdf.acroforms.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The rules the XFA layout rests on: measurements, SOM names, event scripts and picture clauses.
 */
class XFARulesTest {

    @Test
    void measurementsConvertToPoints() {
        // pt is taken as is, in times 72, a bare number as inches, mm and cm through 25.4 mm per
        // inch, px at 0.75 point; spaces are trimmed, signs kept, and auto gives 0.
        assertEquals(10, XFAUtils.convertToPoints("10pt"), 1e-9);
        assertEquals(36, XFAUtils.convertToPoints("0.5in"), 1e-9);
        assertEquals(72, XFAUtils.convertToPoints("1"), 1e-9);
        assertEquals(72, XFAUtils.convertToPoints("25.4mm"), 1e-9);
        assertEquals(72, XFAUtils.convertToPoints(" 2.54cm "), 1e-9);
        assertEquals(9, XFAUtils.convertToPoints("12px"), 1e-9);
        assertEquals(-72, XFAUtils.convertToPoints("-1in"), 1e-9);
        assertEquals(0, XFAUtils.convertToPoints("auto"), 1e-9);
    }

    @Test
    void somNamesGetAnIndexOnEverySegment() {
        // Every segment without an index gets [0], an explicit index is kept, and [*] turns into
        // [0].
        assertEquals("form1[0].person[0].name[0]", XFAUtils.convertXFANameToZeroArrayFormat("form1.person.name"));
        assertEquals("form1[0].person[2].name[0]", XFAUtils.convertXFANameToZeroArrayFormat("form1.person[2].name"));
        assertEquals("items[0].item[0]", XFAUtils.convertXFANameToZeroArrayFormat("items.item[*]"));
    }

    @Test
    void eventScriptsReadThisAsTheFieldKeepingTheirOperators() {
        // Only this is rewritten to jpedalThisData; the operators, quotes and spacing around it
        // stay unchanged.
        assertEquals("if('12'==jpedalThisData.rawValue){x=1;}", XFAScript.replacePropertyEvents("if('12'==this.rawValue){x=1;}", false));
        assertEquals("total=jpedalThisData.rawValue*2;", XFAScript.replacePropertyEvents("total=this.rawValue*2;", false));
        assertEquals("x = jpedalThisData.rawValue;", XFAScript.replacePropertyEvents("x = this.rawValue;", false));
    }

    /** children laid out in rows as wide as the subform: a row is as high as its highest child */
    @Test
    void flowedSubformIsAsHighAsItsRows() throws Exception {
        final Element subform = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<subform layout=\"lr-tb\" w=\"200pt\"><field w=\"50pt\" h=\"20pt\"/><field w=\"50pt\" h=\"30pt\"/>"
                        + "<field w=\"50pt\" h=\"40pt\"/><field w=\"100pt\" h=\"10pt\"/></subform>"))).getDocumentElement();
        // Width 200 takes three 50pt fields in the first row and the 100pt field wraps, 250 being
        // over 200; rows of height 40 and 10 give 50, the same in either direction.
        assertEquals(50, XSubForm.findHeightLeftToRight(subform), 1e-9);
        assertEquals(50, XSubForm.findHeightRightToLeft(subform), 1e-9);
    }

    @Test
    void pictureClausesFormatTheValue() {
        // 9 takes a digit and X any character, text{} wraps a pattern, and a value that does not
        // fit, like the x in 12x456, comes back unchanged.
        assertEquals("123-456", XFormCalc.getFormattedText("999-999", "123456"));
        assertEquals("K1A 0B1", XFormCalc.getFormattedText("text{A9A 9A9}", "K1A0B1"));
        assertEquals("12x456", XFormCalc.getFormattedText("999-999", "12x456"));
        assertEquals("AB-12", XFormCalc.getFormattedText("XX-99", "AB12"));
        // z is a digit whose leading zero is dropped, 9 a digit always shown, 8 a fraction digit
        // whose trailing zero is dropped, quoted text is literal, null{} gives the text for an
        // empty value, and non-numbers pass unchanged.
        assertEquals("1,234.50", XFormCalc.getFormattedNumeric("num{z,zz9.99}", "1234.5"));
        assertEquals("$42", XFormCalc.getFormattedNumeric("'$'zzz9", "42"));
        assertEquals("1,234.5", XFormCalc.getFormattedNumeric("z,zz9.88", "1234.50"));
        assertEquals("n/a", XFormCalc.getFormattedNumeric("null{'n/a'}|zz9", ""));
        assertEquals("abc", XFormCalc.getFormattedNumeric("zz9", "abc"));
        // The value is read with the first pattern and written with the second; text that does not
        // parse comes back unchanged.
        assertEquals("05/03/2024", XFormCalc.getFormattedDateTime("YYYY-MM-DD", "DD/MM/YYYY", "2024-03-05"));
        assertEquals("not a date", XFormCalc.getFormattedDateTime("YYYY-MM-DD", "DD/MM/YYYY", "not a date"));
    }
}
