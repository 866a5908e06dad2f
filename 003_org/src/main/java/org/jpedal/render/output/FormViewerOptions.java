/*
 * Holds options for a form-viewer output mode. It passes the JVM option map to the superclass,
 * reports mode value 13, and stores a submit URL and a map of form values that callers set and
 * read back.
 */
package org.jpedal.render.output;

import java.util.Map;

public class FormViewerOptions extends OutputModeOptions{

    private String submitUrl;
    private Map inputValues;
    public FormViewerOptions(final Map<String, String> jvmOptions) {
        super(jvmOptions);
    }

    public FormViewerOptions() {
        this(null);
    }

    @Override
    protected int getValue() {
        return 13;
    }

    @Override
    protected void setDefaults() {}

    @Override
    protected void setValuesFromJVMProperties(final Map<String, String> jvmOptions) {

        this.jvmOptions = jvmOptions;
        final String prefix = "org.jpedal.pdf2html.";

        for (String key : jvmOptions.keySet()) {
            if (key.startsWith(prefix)) {

                // Only prefixed keys reach the superclass, with the prefix stripped:
                // "org.jpedal.pdf2html.foo" is passed on as "foo". Other keys are ignored.
                key = key.substring(prefix.length());
                super.setValuesFromJVMProperties(key);
            }
        }
    }

    public void setSubmitUrl(String value){
        submitUrl=value;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }

    public void setFormsValues(Map values){
        inputValues=values;
    }

    @Override
    public Map getFormsValues(){
        return inputValues;
    }
}
