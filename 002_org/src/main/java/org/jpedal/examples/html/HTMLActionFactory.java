/*
 * Turns a PDF action dictionary into HTML attribute text for a form element.
 * processActionDictionary picks a builder by action subtype, and each builder appends either
 * onclick handlers or data-action attributes to one shared StringBuilder; some builders also set
 * the element's title tooltip. The static legacyLinks flag decides once per JVM which of the two
 * forms is written, and title tooltips are skipped when the org.jpedal.noURLaccess property is
 * "true". init must run before any builder, because page references, scaling and resolution of
 * indirect objects all go through the two instance fields it sets.
 */
package org.jpedal.examples.html;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.acroforms.actions.DestHandler;
import org.jpedal.objects.acroforms.actions.SoundHandler;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.OutputUtils;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.StringUtils;

/**
 * provides support for converting actions to equivalent of HTML
 * This includes...
 * GoTo (local to document)
 * GoTo (remote document)
 * Open wav file
 * Open PDF
 * Open URL
 */
class HTMLActionFactory {

    /**
     * Output being written; supplies the end page, the current rawPageNumber, HTML page names,
     * per-page scaling, crop box and rotation, and the directories that audio files go into.
     */
    OutputDisplay output;

    /**
     * Reader used to resolve destinations, indirect arrays and sound objects; it is null until
     * init is called.
     */
    PdfObjectReader currentPdfFile;

    /**
     * True unless the experimentalSelection system property equals "true" (case ignored); when
     * true the builders write JavaScript onclick handlers, otherwise data-action-type style
     * attributes.
     */
    static boolean legacyLinks;

    /**
     * Read once at class load; only the exact value "true" stops the title tooltips set for URI,
     * GoTo and Launch links.
     */
    static final String noLinkToolTips = System.getProperty("org.jpedal.noURLaccess");

    static {

        legacyLinks = System.getProperty("experimentalSelection") == null ||
                !System.getProperty("experimentalSelection").equalsIgnoreCase("true");
    }

    /**
     * Must be called before processActionDictionary; the builders read both fields on every call
     * and keep no other state.
     */
    void init(OutputDisplay output, PdfObjectReader currentPdfFile) {
        this.output = output;
        this.currentPdfFile = currentPdfFile;
    }

    /**
     * @param aData    PdfObject which contains all the 'action' data
     * @param score
     * @param formData
     */
    void createNamed_link(final PdfObject aData, final StringBuilder score, final int[] formData) {

        // Constant naming the action; any value not matched below leaves str null, so nothing is
        // appended to score.
        int name = aData.getNameAsConstant(30);

        String str = null;
        // Extension added to the page reference in legacy, non-IDR navigation.
        String currentFileRef2 = ".html";

        String type = "";

        switch (name) {
            case 1013086841:
                type = "LastPage";
                str = getOnClickText(output.getEndPage(), output, currentFileRef2);
                break;

            case 1111047780:
                type = "Print";
                str = "onclick=\"window.print();\" ";
                break;

            case 1046904697:
                type = "NextPage";
                // Page targets are relative to the page being converted and are not clamped, so
                // NextPage on the last page targets one past it and PrevPage on page 1 targets 0.
                str = getOnClickText(output.rawPageNumber + 1, output, currentFileRef2);
                break;

            case 1177891956:
                type = "SaveAs";
                str = "onclick=\"alert('To save this web page click File then click " +
                        "Save As from the drop down menu in your web browser or use " +
                        "the shortcut key combination CTRL+S');\" ";
                break;

            case 1500740239:
                type = "FirstPage";
                str = getOnClickText(1, output, currentFileRef2);
                break;

            case 1081306235:
                type = "PrevPage";
                str = getOnClickText(output.rawPageNumber - 1, output, currentFileRef2);
                break;
        }

        // Non-legacy mode also tags the element with the action name, ahead of the data-page
        // attribute or handler held in str.
        if (str != null) {
            if (!legacyLinks)
                score.append("data-action-type=\"Named\" data-name=\"").append(type).append("\" ");

            score.append(str);
        }
    }

    /**
     * @param aData PdfObject which contains all the 'action' data
     * @param score
     */
    void createJavaScript_link(final PdfObject aData, final StringBuilder score) {
        // JavaScript
        PdfObject JSobj = aData.getDictionary(6691);

        String JSscript;
        if (JSobj != null) {

            // A stream value is decoded and turned into text; if there is no dictionary, the
            // script is read as a plain string under the same key.
            JSscript = StringUtils.getTextString(JSobj.getDecodedStream(), true);

        } else {
            JSscript = aData.getTextStreamValue(6691);
        }

        // CRLF is replaced before lone CR; doing CR first would turn each CRLF into two newlines.
        JSscript = JSscript.replace("\r\n", "\n");
        JSscript = JSscript.replace("\r", "\n");

        // If the quote adjuster fails, the whole script is replaced by a JavaScript comment, so
        // the onclick is still written but does nothing.
        try {
            JSscript = new JavaScriptQuoteAdjuster().process(JSscript);
        } catch (Exception e) {
            JSscript = "// Invalid JavaScript";
            LogWriter.writeLog("Exception: " + e.getMessage());
        }

        score.append(" onclick=\"").append(JSscript).append("\" ");
    }

    /**
     * Legacy mode gives an onclick that calls IDRViewer.goToPage or sets the location to the
     * page's HTML name plus extension; otherwise only data-page is written. E.g. legacy, non-IDR,
     * page 3 gives onclick="window.location.href='<ref of page 3>.html';".
     */
    private static String getOnClickText(int pageNumber, OutputDisplay output, String extension) {

        String str;
        if (legacyLinks) {

            if (output.getValue(63) == 12) { //IDR
                str = "onclick=\"IDRViewer.goToPage(" + pageNumber + ");\" ";
            } else {
                str = "onclick=\"window.location.href='" + output.getPageAsHTMLRef(pageNumber) + extension + "';\" ";
            }

        } else {
            str = "data-page=\"" + pageNumber + "\" ";
        }
        return str;
    }

    /**
     * @param formElement
     * @param aData       PdfObject which contains all the 'action' data
     * @param score
     * @param formdata
     */
    public void createURI_link(final HTMLFormElement formElement, final PdfObject aData, final StringBuilder score, final int[] formdata) {
        //Open URL

        String URLtxt = aData.getTextStreamValue(2433561);

        // Ampersands are escaped before quotes, so the &quot; entity added next is not re-escaped
        // into &amp;quot;.
        URLtxt = URLtxt.replaceAll("&", "&amp;");
        URLtxt = URLtxt.replaceAll("\"", "&quot;");

        if (!URLtxt.contains(":")) {
            URLtxt = "http://" + URLtxt;

        }
        if (legacyLinks) {
            // mailto: targets replace the current location, while every other URL opens in a new
            // tab; both go through escapeJSString because the URL sits inside a single-quoted
            // JavaScript string.
            if (URLtxt.startsWith("mailto:")) { //code to link a mail tag to the email client
                score.append("onclick=\"window.location.href='").append(escapeJSString(URLtxt)).append("';\" ");
            } else { //code to open the link in a new tab instead
                score.append("onclick=\"window.open('").append(escapeJSString(URLtxt)).append("','_blank');\" ");
            }
        } else {
            score.append("data-action-type=\"URI\" data-uri=\"").append(URLtxt).append("\" ");
        }
        if (noLinkToolTips == null || !noLinkToolTips.equals("true")) {
            formElement.setTitle(URLtxt);
        }
    }

    void createSubmitForm_link() {
    }

    /**
     * @param aData PdfObject which contains all the 'action' data
     * @param score
     */
    void createGotoR_link(final PdfObject aData, final StringBuilder score, final int[] formdata) {
        // Target file name stored as a string; if it is absent, the entry may be a file
        // specification dictionary whose own entry under the same key holds the name.
        String externalFile = aData.getTextStreamValue(22);

        //allow for /F or /F f
        if (externalFile == null) {
            PdfObject fDic = aData.getDictionary(22);
            if (fDic != null)
                externalFile = fDic.getTextStreamValue(22);
        }

        // String.valueOf turns a name that is still missing into the text "null" instead of
        // throwing.
        final String fileName = String.valueOf(externalFile);

        if (legacyLinks) {
            // The name is nested as a JavaScript string inside an HTML attribute, so it is escaped
            // for both places.
            score.append("onclick=\"window.location.href='").append(escapeAttribute(escapeJSString(fileName))).append("';\" ");
        } else {
            score.append("data-action-type=\"GoToR\" data-file=\"").append(escapeAttribute(fileName)).append("\" ");
        }

    }

    /**
     * Escapes a single-quoted JavaScript string. Backslashes are doubled first so that the
     * backslashes added for quotes and line breaks are not doubled again; e.g. it's becomes it\'s.
     */
    private static String escapeJSString(final String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * & is replaced first so the entities made for quotes and angle brackets keep a single
     * ampersand.
     */
    private static String escapeAttribute(final String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     *
     * @param formElement
     * @param destination
     * @param score
     * @param formdata
     */
    public void createDestination_link(final HTMLFormElement formElement, final PdfArrayIterator destination, final StringBuilder score, final int[] formdata) {
        //either go to named object or IDs into parts
        int page = DestHandler.getPageNumberFromLink(destination, currentPdfFile);

        // Rewound so that zoom parsing reads the destination from its first element, whatever
        // position the page lookup left it in.
        destination.resetToStart();
        Object[] zoomArray = DestHandler.getZoomFromDest(destination);

        String currentFileRef2 = ".html";
        // Only legacy mode writes a navigation handler here; the data attributes below depend on
        // zoom values being present, not on the mode.
        if (legacyLinks) {
            int pageOffset = page;

            if (output.getValue(63) == 12) { //IDR
                score.append("onclick=\"IDRViewer.goToPage(").append(pageOffset).append(");\" ");
            } else {
                score.append("onclick=\"window.location.href='").append(output.getPageAsHTMLRef(pageOffset)).append(currentFileRef2).append("';\" ");
            }
        }

        // Written in both modes whenever zoom values exist; the zoom string is adjusted by that
        // page's output scaling, crop box and rotation.
        if (zoomArray != null) {
            score.append("data-action-type=\"GoTo\" data-page=\"").append(page).append("\" ");

            String zoom = DestHandler.convertZoomArrayToString(zoomArray);
            zoom = OutputUtils.applyScalingToZoomValues(zoom, output.getPageScaling(page), output.getCropBox(page), output.getPageRotation(page));

            score.append("data-zoom=\"").append(zoom).append("\" ");
        }

        // The tooltip reads "Page N". The value 69561 is shown as -1 here only, after the
        // attributes above have already used the original number.
        if (noLinkToolTips == null || !noLinkToolTips.equals("true")) {
            //some odd local links
            if (page == 69561) {
                page = -1;
            }

            formElement.setTitle("Page " + page);
        }

    }

    /**
     * @param formElement
     * @param aData PdfObject which contains all the 'action' data
     * @param score
     * @param formdata
     */
    void createLaunch_link(final HTMLFormElement formElement, final PdfObject aData, final StringBuilder score, final int[] formdata) {

        // Nothing is emitted unless the launch action has a file dictionary with a file name under
        // the same key.
        final PdfObject dict = aData.getDictionary(22);
        if (dict != null) {


            String targetFile = dict.getTextStreamValue(22);
            if (targetFile == null) {
                return;
            }

            // When this output option is on and the target is a PDF, the link points to that
            // file's converted pages: ".pdf" is removed, spaces become underscores, and the first
            // page is used from a sibling directory. E.g. My File.pdf becomes ../My_File/<first
            // page ref>.html.
            if (output.getBooleanValue(38) && targetFile.toLowerCase().endsWith(".pdf")) {

                targetFile = "../" + targetFile.substring(0, targetFile.length() - 4).replaceAll(" ", "_") + '/' + output.getPageAsHTMLRef(1) + ".html";

            }

            if (legacyLinks) {
                score.append("onclick=\"window.location.href='").append(escapeAttribute(escapeJSString(targetFile))).append("';\" ");
            } else {
                score.append("data-action-type=\"Launch\" data-file=\"").append(escapeAttribute(targetFile)).append("\" ");
            }

            if (noLinkToolTips == null || !noLinkToolTips.equals("true")) {
                formElement.setTitle("External file " + escapeAttribute(targetFile));
            }
        }
    }

    /**
     * Action which describes a Reset Form action
     *
     * @param aData
     * @param score
     */
    public void createResetForm_link(PdfObject aData, final StringBuilder score) {

        //handle flags
        int flags = aData.getInt(1009858393);

        // Bit 1 of the flags is passed to resetForm as its first argument; the fallback script
        // below does not use it.
        boolean shouldExclude = false;
        if ((flags & 1) == 1)
            shouldExclude = true;

        //Reset the data in the form if requested
        String javascript;

        // create a string with all fields added
        PdfArrayIterator fields = aData.getMixedArray(893143676);

        String nxtField;
        StringBuilder fieldsStringStr = new StringBuilder();
        // Builds a comma-separated list of quoted, escaped field names, e.g. 'a', 'b'; with no
        // fields it stays empty, giving new Array().
        while (fields.hasMoreTokens()) {
            nxtField = fields.getNextValueAsString(true);

            fieldsStringStr.append('\'').append(escapeAttribute(escapeJSString(nxtField))).append('\'');

            if (fields.hasMoreTokens()) {
                fieldsStringStr.append(", ");
            }
        }
        String fieldsString = fieldsStringStr.toString();

        // With this option on, the generated resetForm call gets the flag and the field list;
        // otherwise every form in the document is reset and both are ignored.
        if (output.getBooleanValue(56)) {

            javascript = "resetForm(" + (shouldExclude ? "true" : "false") + ", new Array(" + fieldsString + ')' + ");";

        } else {
            javascript = "var list = document.getElementsByTagName('form');\nfor(var i = 0; i < list.length; i ++) {\n" +
                    "\tvar form = list.item(i);\n" +
                    "\tform.reset();\n" +
                    '}';
        }

        //option to add observed callbacks to resets
        javascript += "if (inputs) { for (var i = 0; i < inputs.length; i ++) { checkRelease(i); } }";

        // The whole script goes into a double-quoted onclick attribute; the field names were
        // attribute-escaped above, and the fixed text has no double quotes.
        javascript = "onclick=\"" + javascript + "\" ";
        score.append(javascript);


    }

    /**
     *
     * @param aData PdfObject which contains all the 'action' data
     * @param score
     */
    void createSound_link(final PdfObject aData, StringBuilder score) {
        PdfObject soundObj = aData.getDictionary(1061502534);

        if (soundObj != null) {
            // Resolved through the reader before its entries are read.
            currentPdfFile.checkResolved(soundObj);

            try {

                // Values missing as -1 default to one channel, 8 bits per sample and a fixed
                // format constant; the sampling rate has no default.
                int channels = soundObj.getInt(19);
                if (channels == -1) {
                    channels = 1;
                }
                int bitsPerSample = soundObj.getInt(18);
                if (bitsPerSample == -1) {
                    bitsPerSample = 8;
                }
                float samplingRate = soundObj.getInt(34);
                int audioFormat = soundObj.getNameAsConstant(21);
                if (audioFormat == -1) {
                    audioFormat = 1551661165;
                }
                // Sets the format that SoundHandler uses when getAudioInputStream wraps the
                // decoded bytes below, so it has to come before the write.
                SoundHandler.setAudioFormat(audioFormat, bitsPerSample, samplingRate, channels);

                // The file is written under rootDir + fileName/audio/, while the src attribute
                // uses only the part relative to rootDir, e.g. fileName/audio/<object ref>.wav.
                String location = output.fileName + "/audio/";
                File audioDir = new File(output.rootDir + location);
                if (!audioDir.exists()) {
                    audioDir.mkdirs();
                }

                String fileTarget = location + soundObj.getObjectRefAsString() + ".wav";

                AudioSystem.write(SoundHandler.getAudioInputStream(soundObj.getDecodedStream()), AudioFileFormat.Type.WAVE, new File(output.rootDir + fileTarget));
                // Appends the source element, the fallback text and the closing audio tag; this
                // method does not write the matching opening tag.
                score.append("\t<source src=\"").append(fileTarget).append("\" type=\"audio/wav\" />\n");
                score.append("\tYour browser does not support the audio tag.\n");
                score.append("</audio>\n");
            } catch (Exception e) {
                LogWriter.writeLog("Exception: " + e.getMessage());
            }

        }
    }

    /**
     *
     * @param formElement
     * @param aData PdfObject which contains all the 'action' data
     * @param actionSubType
     * @param formdata
     * @return
     */
    public StringBuilder processActionDictionary(final HTMLFormElement formElement, final PdfObject aData,
                                                 final int actionSubType, final int[] formdata) {

        // A new builder for each action; it stays empty for unmatched subtypes, SubmitForm, a
        // Launch with no file, or unmatched named actions.
        final StringBuilder score = new StringBuilder();

        switch (actionSubType) {
            case -2006286978: //JavaScript
                createJavaScript_link(aData, score);
                break;

            case 2433561: //URI
                createURI_link(formElement, aData, score, formdata);
                break;

            case 1059340089: //GoToR
                createGotoR_link(aData, score, formdata);
                break;

            case 1161711465: //Launch
                createLaunch_link(formElement, aData, score, formdata);
                break;

            case 1061502534: //Sound
                createSound_link(aData, score);
                break;

            case 826094930: //Named
                createNamed_link(aData, score, formdata);
                break;

            case 1216126662: //SubmitForm
                createSubmitForm_link();
                break;

            case 1266841507: //ResetForm
                createResetForm_link(aData, score);
                break;

            case 390014015: //GoTo
                //Code to open internal PDF
                final PdfArrayIterator D = DestHandler.resolveIfIndirect(aData, aData.getMixedArray(20), currentPdfFile);
                // The destination array is resolved, if indirect, into an iterator before the link
                // is built.
                createDestination_link(formElement, D, score, formdata);
                break;

            default:
                break;
        }

        // Only elements that received action text get a pointer cursor.
        if (score.length() > 0) {
            formElement.addCSS("cursor: pointer;");
        }

        return score;
    }

}
