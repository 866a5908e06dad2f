/*
 * Turns PDF form action dictionaries into HTML behaviour on a form element:
 * processActionDictionary dispatches on the action subtype, and each helper sets an onclick
 * handler, a cursor style, a title or child markup on the HTMLFormElement. Field names and URLs
 * from the PDF are escaped before they go into single-quoted JavaScript strings, which themselves
 * sit inside double-quoted attributes. The helpers use state inherited from HTMLActionFactory:
 * output for writing files and reading mode values, currentPdfFile for resolving referenced
 * objects, htmlFormFactory for the JavaScript switch, and the link flags.
 */
package org.jpedal.examples.html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.acroforms.actions.SoundHandler;
import org.jpedal.objects.acroforms.utils.FormUtils;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.utils.LogWriter;

class FormVuActionFactory extends HTMLActionFactory {

    FormVuActionFactory(final OutputDisplay output, final PdfObjectReader currentPdfFile, final HTMLFormFactory htmlFormFactory) {
        super(output, currentPdfFile, htmlFormFactory);
    }

    /**
     * create a link to a PDF file (printing)
     */
    private static void createNamed_link(final HTMLFormElement formElement, final PdfObject aData) {
        //get the name
        final int name = aData.getNameAsConstant(30);

        // Only this one name constant is handled; any other name leaves the element unchanged.
        if (1111047780 == name) {
            formElement.setProperty("onclick", "window.print();");

            formElement.setStyle("cursor", "pointer");
        }
    }

    /**
     * create a URL link (embedded or external)
     */
    private static void createURI_link(final HTMLFormElement formElement, final PdfObject aData) {
        //get the text
        String text = aData.getTextStreamValue(2433561);

        //(could be Javascript?)
        text = text.trim();
        // Text beginning with "javascript" in any case gets no handler and no title, although the
        // caller still sets a pointer cursor.
        if (!text.toLowerCase().startsWith("javascript")) {
            // escape characters that would break the attribute value
            text = text.replaceAll("&", "&amp;");
            text = text.replaceAll("\"", "&quot;");

            if (!text.contains(":")) { // assume no scheme -> html
                //put http if not present
                text = "http://" + text;
            }

            //build reference
            if (!"true".equals(noLinkToolTips)) {
                // noLinkToolTips is compared as a string, so null or any value other than "true"
                // keeps the tooltip.
                formElement.setProperty("title", FormUtils.htmlEncodeTextForProperty(text));
            }

            // keep the link inside the single-quoted JavaScript string
            final String jsText = text.replace("\\", "\\\\").replace("'", "\\'");

            // mailto links replace the current location so the system mail handler opens them;
            // every other link opens a new window or tab.
            if (text.startsWith("mailto:")) { // Anchor tag only seems to support default mail app on linux
                formElement.setProperty("onclick", "window.location.href='" + jsText + "';");
            } else {
                formElement.setProperty("onclick", "window.open('" + jsText + "','_blank');");
            }
        }
    }

    /**
     * create a reset form link according to the given properties
     */
    private void createResetForm_link(final HTMLFormElement formElement, final PdfObject aData) {
        // Only the lowest bit of the flags value is read; it becomes shouldExclude, which is
        // passed as the first resetForm argument.
        final int flags = aData.getInt(1009858393);
        final boolean shouldExclude = (flags & 1) == 1;

        final PdfArrayIterator fields = aData.getMixedArray(893143676);
        final StringBuilder fieldsStringStr = new StringBuilder();

        // Builds a comma-separated list of quoted, escaped names; for example, fields a and b's
        // give 'a', 'b\'s'.
        while (fields.hasMoreTokens()) {
            final String field = fields.getNextValueAsString(true);

            fieldsStringStr.append('\'').append(escapeScriptString(String.valueOf(field))).append('\'');

            if (fields.hasMoreTokens()) {
                fieldsStringStr.append(", ");
            }
        }

        final String fieldsString = fieldsStringStr.toString();

        final String resetScript;
        // There are three script forms. A JavaScript-enabled factory calls idrform.doc.resetForm
        // with the exclude flag and the field list. Otherwise one output mode value selects a bare
        // resetForm() call, and any other value resets every form element on the page.
        if (htmlFormFactory.addJavaScript) {
            resetScript = "idrform.doc.resetForm(" + (shouldExclude ? "true" : "false") + ", new Array(" + fieldsString + ')' + ");";
        } else {
            if (output.getValue(63) == 13) {
                resetScript = "idrform.doc.resetForm();";
            } else {
                resetScript =
                        "var list = document.getElementsByTagName('form');\n" +
                                "for(var i = 0; i < list.length; i ++) {\n" +
                                "\tvar form = list.item(i);\n" +
                                "\tform.reset();\n}";
            }
        }

        // This is appended to every variant; it relies on page script defining inputs and
        // checkRelease, and it loops only when inputs is truthy.
        final String inputsResetScript = "if (inputs) { for (var i = 0; i < inputs.length; i ++) { checkRelease(i); } }";

        formElement.setProperty("onclick", resetScript + inputsResetScript);
    }

    /**
     * create a link to a sound clip
     */
    private void createSound_link(final HTMLFormElement formElement, final PdfObject aData) {
        // A missing sound entry leaves the element untouched. Otherwise the sound is re-encoded in
        // memory as WAVE and written under audio/, named by its object reference, and a source
        // child pointing at that file is appended. Any exception is logged and leaves the element
        // without the child or the cursor.
        final PdfObject soundObj = aData.getDictionary(1061502534);

        if (soundObj != null) {
            currentPdfFile.checkResolved(soundObj);

            try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                AudioSystem.write(SoundHandler.getAudioInputStream(soundObj), AudioFileFormat.Type.WAVE, byteArrayOutputStream);
                // The same string is the path written relative to rootDir and the src in the
                // markup, which keeps the two in step.
                final String fileTarget = output.fileName + "/audio/" + soundObj.getObjectRefAsString() + ".wav";
                try (final ByteArrayInputStream byteStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray())) {
                    output.getIO().writeFileFromStream(output.rootDir, fileTarget, byteStream);
                }
                final String input =
                        "	<source src=\"" + fileTarget + "\" type=\"audio/wav\" />\n" +
                                "	Your browser does not support the audio tag.\n";

                formElement.appendChild(input);

                formElement.setStyle("cursor", "pointer");
            } catch (Exception e) {
                LogWriter.writeLog("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * create a submit form action
     */
    private void createSubmitForm(final HTMLFormElement formElement, final PdfObject aData) {
        this.output.getOutputModeOptions().getBooleanValue("SETTING_USE_FORMVU_API", true);

        // The flag bits become a one-based boolean array that lines up with flagNames below.
        final boolean[] flags = submitFormFlags(aData.getInt(1009858393));

        final PdfObject fDict = aData.getDictionary(22);

        // No handler is set when this dictionary is missing.
        if (fDict != null) {
            currentPdfFile.checkResolved(fDict);
            final String url = fDict.getTextStreamValue(22);

            final PdfArrayIterator fieldsArray = aData.getMixedArray(893143676);
            final String fields;

            // fields becomes the JavaScript literal undefined here; otherwise it is an array
            // literal such as ['a','b'].
            if (fieldsArray.isRawDataNull()) { // submit whole form unless set to exclude (see flags) (or leave as set values if export format in use)
                fields = "undefined";
            } else { //only given fields
                final StringBuilder fieldString = new StringBuilder();

                fieldString.append('[');
                while (fieldsArray.hasMoreTokens()) {
                    // A length of 1 means only '[' has been written, so the first entry gets no
                    // leading comma.
                    if (fieldString.length() != 1) {
                        fieldString.append(',');
                    }
                    fieldString.append('\'').append(escapeScriptString(String.valueOf(fieldsArray.getNextValueAsString(true)))).append('\'');
                }
                fieldString.append(']');
                fields = fieldString.toString();
            }

            final String[] flagNames = new String[]{"unused", "exclude", "IncludeNoValueFields", "ExportFormat", "GetMethod", "SubmitCoordinates", "XFDF", "IncludeAppendSaves", "IncludeAnnotations", "SubmitPDF", "CanonicalFormat", "ExclNonUserAnnots", "ExclFKey", "unused", "EmbedForm"};

            // Only set flags are listed; for example, flag value 20 marks indexes 3 and 5 and
            // gives {'ExportFormat':true,'SubmitCoordinates':true}.
            final StringBuilder flagsString = new StringBuilder();
            flagsString.append('{');
            for (int i = 0; i < flags.length; i++) {
                if (flags[i]) {
                    if (flagsString.length() != 1) {
                        flagsString.append(',');
                    }
                    flagsString.append('\'').append(flagNames[i]).append("':true");
                }
            }
            flagsString.append('}');

            // Only the URL is escaped here; fields and flagsString are already finished JavaScript
            // literals.
            formElement.setProperty("onclick", "FormViewer.handleSubmitButton('" + escapeScriptString(String.valueOf(url)) + "', " + fields + ", " + flagsString + ')');
        }
    }

    /**
     * escape a value for a single-quoted JavaScript string inside a double-quoted attribute
     */
    private static String escapeScriptString(final String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. HTML entities then protect the surrounding double-quoted attribute;
        // for example, it's becomes it\'s and a"b becomes a&quot;b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n")
                .replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Index i holds bit i-1 of flagBits, so index 0 is never set. For example, 6 is binary 110,
     * reversed to 011, which sets flags[2] and flags[3].
     */
    private static boolean[] submitFormFlags(final int flagBits) {
        final boolean[] flags = new boolean[15]; // n+1 to match up indexes as 0 is on the other end

        // invert string to show in same format
        final String binaryString = new StringBuilder(Integer.toBinaryString(flagBits)).reverse().toString();

        for (int i = binaryString.length(); i > 0; i--) {
            flags[i] = binaryString.charAt(i - 1) == '1';
        }

        return flags;
    }

    /**
     * handle actions
     */
    @Override
    public void processActionDictionary(final HTMLFormElement formElement, final PdfObject aData, final int actionSubType, final int[] formPosition) {
        // Subtypes not listed leave the element unchanged, and formPosition is not used here.
        switch (actionSubType) {
            case 2433561: // URI
                // URI links, including their pointer cursor, are skipped entirely when
                // disableOutboundLinks is set.
                if (!disableOutboundLinks) {
                    createURI_link(formElement, aData);
                    formElement.setStyle("cursor", "pointer");
                }
                break;
            case 826094930: // Named
                createNamed_link(formElement, aData);
                break;
            case 1061502534: // Sound
                createSound_link(formElement, aData);

                break;
            case 1216126662: // SubmitForm
                createSubmitForm(formElement, aData);
                break;
            case 1266841507: // ResetForm
                createResetForm_link(formElement, aData);
                // ResetForm always gets a pointer cursor here, while Sound sets one itself only on
                // success and SubmitForm sets none.
                formElement.setStyle("cursor", "pointer");
                break;
            default:
                break;
        }
    }
}
