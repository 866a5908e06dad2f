/*
 * Holds the form-viewer conversion settings. Each setter writes one named entry into the inherited
 * booleanValues or stringValues maps. setValuesFromJVMProperties maps recognised
 * org.jpedal.pdf2html keys onto those setters, and hands all other keys to the parent's
 * two-argument handler. Both constructors pass their option map, possibly null, to the inherited
 * handleJvmOptions. The public setters can change values after construction.
 */
package org.jpedal.render.output;

import java.util.Map;

import org.jpedal.utils.LogWriter;

public class FormViewerOptions extends OutputModeOptions {

    /**
     * Each constant picks which of two flags setOutputContentMode turns off, the FDF/XFA dump and
     * the menu. DEFAULT keeps both on and REDUCED_CONTENT turns both off.
     */
    public enum OutputContentMode {
        NO_FDFXFADUMP,
        NO_MENU,
        REDUCED_CONTENT,
        DEFAULT
    }

    public FormViewerOptions( Map<String, String> jvmOptions) {
        handleJvmOptions(jvmOptions);
    }

    public FormViewerOptions() {
        this(null);
    }

    @Override
    protected int getValue() {
        // Fixed constant for this options type; IDRViewerOptions returns 12 instead.
        return 13;
    }

    @Override
    protected void setValuesFromJVMProperties(Map<String, String> jvmOptions) {

        for (Map.Entry<String, String> option : jvmOptions.entrySet()) {

            String key = option.getKey();
            String value = option.getValue();

            // Keys are matched exactly and case-sensitively. Boolean values are converted by the
            // inherited getBooleanValue, with the key passed alongside.
            switch (key) {
                case "org.jpedal.pdf2html.inlineJavaScriptAndCSS":
                    setInlineJavaScriptAndCSS(getBooleanValue(key, value));
                    break;
                // The enableFDFJavaScript key and the enableAcroFormJS key both set the same
                // SETTING_ENABLE_ACROFORM_JS flag.
                case "org.jpedal.pdf2html.enableFDFJavaScript":
                case "org.jpedal.pdf2html.enableAcroFormJS":
                    setEnableAcroFormJS(getBooleanValue(key, value));
                    break;
                case "org.jpedal.pdf2html.noCheckboxOrRadioButtonImages":
                    setNoCheckboxOrRadioButtonImages(getBooleanValue(key, value));
                    break;

                case "org.jpedal.pdf2html.submitUrl":
                    // The URL string is stored as given, with no conversion or checking.
                    setSubmitUrl(value);
                    break;

                case "org.jpedal.pdf2html.outputContentMode":
                    try {
                        // Upper-casing makes the match case-insensitive, so "no_menu" becomes
                        // NO_MENU. A name that matches no constant throws
                        // IllegalArgumentException, which is logged here and leaves both flags
                        // unchanged.
                        OutputContentMode outputContentMode = OutputContentMode.valueOf(value.toUpperCase());
                        setOutputContentMode(outputContentMode);
                    } catch (IllegalArgumentException e) {
                        LogWriter.writeLog(e);
                    }
                    break;
                case "org.jpedal.pdf2html.useFormVuAPI":
                    setUseFormVuAPI(getBooleanValue(key, value));
                    break;
                case "org.jpedal.pdf2html.useDRFormFonts":
                    setUseDRFontsForFormFields(getBooleanValue(key, value));
                    break;
                case "org.jpedal.pdf2html.dumpAcroFormJS":
                    // This flag and noTextFieldAPImages have no setter in this class, so they are
                    // written straight into booleanValues here.
                    booleanValues.put("SETTING_DUMP_ACROFORM_JS", getBooleanValue(key, value));
                    break;
                case "org.jpedal.pdf2html.formFieldBorderHighlight":
                    setFormFieldBorderHighlight(value);
                    break;
                case "org.jpedal.pdf2html.formFieldBackgroundHighlight":
                    setFormFieldBackgroundHighlight(value);
                    break;
                case "org.jpedal.pdf2html.decoupleFormData":
                    setDecoupleFormData(getBooleanValue(key, value));
                    break;
                case "org.jpedal.pdf2html.decoupleEmptyValues":
                    setDecoupleEmptyValues(getBooleanValue(key, value));
                    break;
                case "org.jpedal.pdf2html.noTextFieldAPImages":
                    booleanValues.put("SETTING_NO_TEXTFIELD_AP_IMAGES", getBooleanValue(key, value));
                    break;
                default:
                    // Any key not handled above goes to the inherited overload of the same name,
                    // which takes the key and value separately.
                    setValuesFromJVMProperties(key, value);
            }

        }

    }

    public void setSubmitUrl(String value) {
        stringValues.put("SETTING_SUBMIT_URL", value);
    }

    /**
     * Private, so outside this class the flag can only be set through the useDRFormFonts property.
     */
    private void setUseDRFontsForFormFields(boolean value) {
        booleanValues.put("SETTING_INCLUDE_DR_FONTS_FOR_FORM_FIELDS", value);
    }

    public void setInlineJavaScriptAndCSS(boolean value) {
        booleanValues.put("SETTING_INLINE_JAVASCRIPT_AND_CSS", value);
    }

    /**
     * @deprecated please use setEnableAcroFormJS instead
     */
    @Deprecated
    public void setEnableFDFJavaScript(boolean value) {
        setEnableAcroFormJS(value);
    }

    public void setEnableAcroFormJS(boolean value) {
        booleanValues.put("SETTING_ENABLE_ACROFORM_JS", value);
    }

    public void setNoCheckboxOrRadioButtonImages(boolean value) {
        booleanValues.put("SETTING_NO_CHECKBOX_OR_RADIO_BUTTON_IMAGES", value);
    }

    public void setOutputContentMode(OutputContentMode outputContentMode) {
        // Derives two flags from one mode. The dump stays on unless the mode is REDUCED_CONTENT or
        // NO_FDFXFADUMP, and the menu stays on unless it is REDUCED_CONTENT or NO_MENU. For
        // example, NO_MENU gives dump true and menu false, while DEFAULT or null gives both true.
        booleanValues.put("SETTING_ENABLE_FDF_XFA_DUMP",
                outputContentMode != OutputContentMode.REDUCED_CONTENT && outputContentMode != OutputContentMode.NO_FDFXFADUMP);
        booleanValues.put("SETTING_ENABLE_MENU",
                outputContentMode != OutputContentMode.REDUCED_CONTENT && outputContentMode != OutputContentMode.NO_MENU);
    }

    public void setUseFormVuAPI(boolean value) {
        booleanValues.put("SETTING_USE_FORMVU_API", value);
    }

    public void setFormFieldBorderHighlight(String value) {
        stringValues.put("SETTING_FORM_FIELD_BORDER_HIGHLIGHT", value);
    }

    public void setFormFieldBackgroundHighlight(String value) {
        stringValues.put("SETTING_FORM_FIELD_BACKGROUND_HIGHLIGHT", value);
    }

    public boolean getInlineJavaScriptAndCSS() {
        // Unboxes the Boolean that setInlineJavaScriptAndCSS stored in booleanValues.
        return booleanValues.get("SETTING_INLINE_JAVASCRIPT_AND_CSS");
    }

    @Override
    public void setGenerateSearchFile(boolean value) {
        // This override and the three thumbnail setters below only delegate to the parent, keeping
        // the inherited behaviour.
        super.setGenerateSearchFile(value);
    }

    @Override
    public void setOutputThumbnails(boolean value) {
        super.setOutputThumbnails(value);
    }

    @Override
    public void setThumbnailMaxWidth(int value) {
        super.setThumbnailMaxWidth(value);
    }

    @Override
    public void setThumbnailMaxHeight(int value) {
        super.setThumbnailMaxHeight(value);
    }

    public void setDecoupleFormData(boolean value) {
        booleanValues.put("SETTING_DECOUPLE_FORM_DATA", value);
    }

    public void setDecoupleEmptyValues(boolean value) {
        // Stored under SETTING_DECOUPLE_EMPTY_FIELDS, whose wording differs from the method name.
        booleanValues.put("SETTING_DECOUPLE_EMPTY_FIELDS", value);
    }
}
