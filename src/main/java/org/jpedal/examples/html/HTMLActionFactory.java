/*
 * Translates PDF action dictionaries into HTML behaviour on an HTMLFormElement: onclick handlers,
 * tooltips, pointer cursors, zoom data attributes and audio children. processActionDictionary
 * picks one create*_link method by action subtype, and that method writes into the element.
 * Settings are fixed early: disableOutboundLinks in the constructor, noLinkToolTips when the class
 * loads, and the JavaScript switch as a system property read on each call. Page targets map to
 * "index.html" for page 1 and to "<n>.html" otherwise, clamped to the output's page range.
 */
package org.jpedal.examples.html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.acroforms.actions.DestHandler;
import org.jpedal.objects.acroforms.actions.SoundHandler;
import org.jpedal.objects.acroforms.utils.FormUtils;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.OutputUtils;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.StringUtils;

class HTMLActionFactory {

    final OutputDisplay output;
    final PdfObjectReader currentPdfFile;
    /**
     * When true, URI actions produce nothing at all.
     */
    final boolean disableOutboundLinks;
    /**
     * When this property is "true", URI, Launch and destination links get no title tooltip.
     */
    static final String noLinkToolTips = System.getProperty("org.jpedal.noURLaccess");

    /**
     * Supplies the convertPDFExternalFileToOutputType and addJavaScript flags read by the link
     * builders.
     */
    final HTMLFormFactory htmlFormFactory;

    HTMLActionFactory(final OutputDisplay output, final PdfObjectReader currentPdfFile, HTMLFormFactory htmlFormFactory) {
        this.output = output;
        this.currentPdfFile = currentPdfFile;
        this.htmlFormFactory = htmlFormFactory;
        disableOutboundLinks = output.getBooleanValue(64);
    }

    /**
     * Clamps into the range 1 to getEndPage before naming the page. Page 0 becomes "index", and
     * page 12 with an end page of 10 becomes "10".
     */
    private static String getPageAsHTMLRef(int pageNumber, OutputDisplay output) {

        if (pageNumber < 1) {
            pageNumber = 1;
        }

        if (pageNumber > output.getEndPage()) {
            pageNumber = output.getEndPage();
        }

        return pageNumber == 1 ? "index" : String.valueOf(pageNumber);
    }

    /**
     * Next and previous are counted from rawPageNumber and clamped, so NextPage on the last page
     * points back to that page. Unrecognised names leave the element untouched, and only
     * recognised ones get the pointer cursor.
     */
    private void createNamed_link(HTMLFormElement formElement, PdfObject aData) {

        final int nameConstant = aData.getNameAsConstant(30);

        String nameAsString = null;

        switch (nameConstant) {
            case 1046904697:
                nameAsString = "NextPage";
                addNavigationOnClick(formElement, output.rawPageNumber + 1, output);
                break;
            case 1081306235:
                nameAsString = "PrevPage";
                addNavigationOnClick(formElement, output.rawPageNumber - 1, output);
                break;
            case 1500740239:
                nameAsString = "FirstPage";
                addNavigationOnClick(formElement, 1, output);
                break;
            case 1013086841:
                nameAsString = "LastPage";
                addNavigationOnClick(formElement, output.getEndPage(), output);
                break;
            case 1111047780:
                nameAsString = "Print";
                formElement.setProperty("onclick", "window.print();");
                break;
            case 1177891956:
                nameAsString = "SaveAs";
                formElement.setProperty("onclick", "alert('To save this web page click File then click Save As from the drop down menu in your web browser or use the shortcut key combination CTRL+S');");
                break;
        }

        if (nameAsString != null) {
            formElement.setStyle("cursor", "pointer");
        }
    }

    /**
     * The script comes from the stream dictionary when there is one, otherwise from the text
     * value; if both are absent, onclick is set to null.
     */
    private static void createJavaScript_link(HTMLFormElement formElement, final PdfObject aData) {

        String JSscript;
        final PdfObject JSobj = aData.getDictionary(6691);

        if (JSobj != null) {
            JSscript = StringUtils.getTextString(JSobj.getDecodedStream(), true);
        } else {
            JSscript = aData.getTextStreamValue(6691);
        }

        if (JSscript != null) {

            // CRLF is replaced before a lone CR, so each Windows line break becomes one newline
            // rather than two.
            JSscript = JSscript.replace("\r\n", "\n");
            JSscript = JSscript.replace('\r', '\n');

            try {
                JSscript = new JavaScriptQuoteAdjuster().process(JSscript);
            } catch (final Exception e) {
                // When adjustment fails, the handler is only a comment, so it does nothing.
                JSscript = "// Invalid JavaScript";
                LogWriter.writeLog("Exception: " + e.getMessage());
            }
        }

        formElement.setProperty("onclick", JSscript);
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string held in a double-quoted HTML attribute
     */
    private static String escapeForJSAttribute(final String value) {
        // Order matters: "&" goes first so the "&" in "&quot;" is not escaped twice, and
        // backslashes go before quotes so the added backslash is not doubled. a'b"c becomes
        // a\'b&quot;c. Null passes through.
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("\\", "\\\\").replace("'", "\\'");
    }

    private static void addNavigationOnClick(HTMLFormElement formElement, int pageNumber, OutputDisplay output) {
        formElement.setProperty("onclick", "window.location.href='" + getPageAsHTMLRef(pageNumber, output) + ".html';");
    }

    private static void createURI_link(HTMLFormElement formElement, final PdfObject aData) {
        String text;
        text = aData.getTextStreamValue(2433561).trim();

        if (!text.toLowerCase().startsWith("javascript")) {

            text = text.replaceAll("&", "&amp;");
            text = text.replaceAll("\"", "&quot;");

            if (!text.contains(":")) {
                text = "http://" + text;
            }

            if (!"true".equals(noLinkToolTips)) {
                formElement.setProperty("title", FormUtils.htmlEncodeTextForProperty(text));
            }

            // escape for use inside a single-quoted JavaScript string
            final String jsText = text.replace("\\", "\\\\").replace("'", "\\'");

            // mailto links replace the current location, while all other URIs open in a new
            // window.
            if (text.startsWith("mailto:")) {
                formElement.setProperty("onclick", "window.location.href='" + jsText + "';");
            } else {
                formElement.setProperty("onclick", "window.open('" + jsText + "','_blank');");
            }
        }
    }

    /**
     * The filename is looked up first as a text value and then in a nested dictionary. With
     * conversion on, the last four characters are cut and spaces become underscores, so "My
     * Doc.pdf" becomes "../My_Doc/index.html".
     */
    private void createGotoR_link(HTMLFormElement formElement, final PdfObject aData) {
        String filename = aData.getTextStreamValue(22);
        if (filename == null) {
            PdfObject fDic = aData.getDictionary(22);
            if (fDic != null) {
                filename = fDic.getTextStreamValue(22);
            }
        }

        if (filename != null && htmlFormFactory.convertPDFExternalFileToOutputType) {
            filename = "../" + filename.substring(0, filename.length() - 4).replaceAll(" ", "_") + '/' + getPageAsHTMLRef(1, output) + ".html";
        }

        formElement.setProperty("onclick", "window.location.href='" + escapeForJSAttribute(filename) + "';");
    }

    /**
     * Reading the page number moves the iterator, so it is reset before the zoom is read. The
     * plain onclick handler is always set; GoTo data attributes are added only when a zoom exists.
     * A page value of 69561 is shown as -1 in the tooltip.
     */
    public void createDestination_link(HTMLFormElement formElement, final PdfArrayIterator destination, final int[] formPosition) {

        final int page = DestHandler.getPageNumberFromLink(destination, currentPdfFile);

        //reset destination as reading the page number moves through it
        destination.resetToStart();

        Object[] zoomArray = DestHandler.getZoomFromDest(currentPdfFile, destination);

        formElement.setProperty("onclick", "window.location.href='" + getPageAsHTMLRef(page, output) + ".html';");

        if (zoomArray != null) {
            formElement.setProperty("data-action-type", "GoTo");
            formElement.setProperty("data-page", String.valueOf(page));
            // The zoom string is adjusted by the target page's scaling, crop box and rotation so
            // that it matches that page's output.
            String zoom = OutputUtils.applyScalingToZoomValues(DestHandler.convertZoomArrayToString(zoomArray), output.getPageScaling(page), output.getCropBox(page), output.getPageRotation(page));
            formElement.setProperty("data-zoom", zoom);
        }

        if (!"true".equals(noLinkToolTips)) {
            int pageNumber = page;
            if (pageNumber == 69561) {
                pageNumber = -1;
            }
            formElement.setProperty("title", "Page " + pageNumber);
        }
    }

    /**
     * Does nothing without a file dictionary that holds a text target. Only targets ending in
     * ".pdf", in any case, are redirected to a converted output directory.
     */
    private void createLaunch_link(HTMLFormElement formElement, final PdfObject aData) {

        final PdfObject dict = aData.getDictionary(22);
        if (dict != null) {
            String target = dict.getTextStreamValue(22);
            if (target == null) {
                return;
            }

            if (htmlFormFactory.convertPDFExternalFileToOutputType && target.toLowerCase().endsWith(".pdf")) {
                target = "../" + target.substring(0, target.length() - 4).replaceAll(" ", "_") + '/' + getPageAsHTMLRef(1, output) + ".html";
            }

            if (!"true".equals(noLinkToolTips)) {
                formElement.setProperty("title", FormUtils.htmlEncodeTextForProperty("External file " + target));
            }
            formElement.setProperty("onclick", "window.location.href='" + escapeForJSAttribute(target) + "';");
            formElement.setStyle("cursor", "pointer");
        }
    }

    /**
     * Flags bit 1 is passed on as the exclude argument. With addJavaScript and fields A and B
     * under flags 1, the script is "idrform.doc.resetForm(true, new Array('A', 'B'));". When the
     * output value 63 equals 13, a no-argument reset is used; otherwise every form element on the
     * page is reset.
     */
    private void createResetForm_link(HTMLFormElement formElement, final PdfObject aData) {

        final int flags = aData.getInt(1009858393);
        // Get the Flags value. Bit 1 (flags&1 = 1) indicates that the listed fields shall be excluded rather than included
        final boolean shouldExclude = (flags & 1) == 1;

        // Get the list of fields from the Fields array
        final PdfArrayIterator fields = aData.getMixedArray(893143676);
        final StringBuilder fieldsStringStr = new StringBuilder();
        while (fields.hasMoreTokens()) {
            // Get the field
            final String field = fields.getNextValueAsString(true);
            // Append the quoted field to the array string, followed by a comma if applicable
            fieldsStringStr.append('\'').append(escapeForJSAttribute(field)).append('\'');
            // Only add a comma if this is not the last item
            if (fields.hasMoreTokens()) {
                fieldsStringStr.append(", ");
            }
        }

        final String fieldsString = fieldsStringStr.toString();

        // Construct the actual method to be used
        String resetScript;
        if (htmlFormFactory.addJavaScript) {
            resetScript = new StringBuilder().append("idrform.doc.resetForm(").append(shouldExclude ? "true" : "false").append(", new Array(").append(fieldsString).append(')').append(");").toString();
        } else if (output.getValue(63) == 13) {
            resetScript = "idrform.doc.resetForm();";
        } else {
            resetScript = "var list = document.getElementsByTagName('form');\n" +
                    "for(var i = 0; i < list.length; i ++) {\n" +
                    "\tvar form = list.item(i);\n" +
                    "\tform.reset();\n" +
                    "}";
        }
        // And now call checkRelease for each of the inputs
        resetScript += "if (inputs) { for (var i = 0; i < inputs.length; i ++) { checkRelease(i); } }";

        formElement.setProperty("onclick", resetScript);
    }

    /**
     * The sound is converted to WAV in memory, written as "<fileName>/audio/<object ref>.wav", and
     * then referenced by a source child. Any exception is logged and skips the remaining steps, so
     * neither the child nor the cursor is added.
     */
    private void createSound_link(HTMLFormElement formElement, final PdfObject aData) {
        final PdfObject soundObj = aData.getDictionary(1061502534);

        if (soundObj != null) {
            currentPdfFile.checkResolved(soundObj);

            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                final AudioInputStream audioInputStream = SoundHandler.getAudioInputStream(soundObj);
                AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, byteArrayOutputStream);

                final String fileTarget = output.fileName + "/audio/" + soundObj.getObjectRefAsString() + ".wav";
                try (final ByteArrayInputStream byteStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray())) {
                    output.getIO().writeFileFromStream(output.rootDir, fileTarget, byteStream);
                }

                String input = "\t<source src=\"" + fileTarget + "\" type=\"audio/wav\" />\n" +
                        "\tYour browser does not support the audio tag.\n";

                formElement.appendChild(input);

                formElement.setStyle("cursor", "pointer");

            } catch (Exception e) {
                LogWriter.writeLog("Exception: " + e.getMessage());
            }
        }
    }


    /**
     * Unknown subtypes change nothing. Named, Launch and Sound actions set their own cursor only
     * when they produce something; the other handled subtypes set it here.
     */
    public void processActionDictionary(HTMLFormElement formElement, final PdfObject aData, final int actionSubType, final int[] formPosition) {

        switch (actionSubType) {
            case 826094930:
                createNamed_link(formElement, aData);
                break;

            case 390014015:
                // The destination may be an indirect reference, so it is resolved before its page
                // is read.
                PdfArrayIterator dest = DestHandler.resolveIfIndirect(aData, aData.getMixedArray(20), currentPdfFile);
                createDestination_link(formElement, dest, formPosition);
                formElement.setStyle("cursor", "pointer");
                break;

            case -2006286978:
                // Don't support JavaScript Annotations by default, but if the system property is set then it will be
                if (Boolean.getBoolean("org.jpedal.pdf2html.enableJsAnnotations")) {
                    createJavaScript_link(formElement, aData);
                    formElement.setStyle("cursor", "pointer");
                }
                break;

            case 2433561:
                if (!disableOutboundLinks) {
                    createURI_link(formElement, aData);
                    formElement.setStyle("cursor", "pointer");
                }
                break;

            case 1059340089:
                createGotoR_link(formElement, aData);
                formElement.setStyle("cursor", "pointer");
                break;

            case 1161711465:
                createLaunch_link(formElement, aData);
                break;
            case 1266841507:
                createResetForm_link(formElement, aData);
                formElement.setStyle("cursor", "pointer");
                break;

            case 1061502534:
                createSound_link(formElement, aData);
                break;
        }
    }
}
