/*
 * Builds HTML inline event-handler attributes from the JavaScript actions stored in a form field's
 * dictionaries. addJavascript loops over every event id in FormStream.id, looks each one up in two
 * of the form's dictionaries, and joins the results into one attribute string. setIO and
 * setRenderer must be called first, because the reader resolves objects and the renderer is told
 * when JavaScript first appears.
 */
package org.jpedal.examples.html;

import org.jpedal.io.ObjectDecoder;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.FormStream;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.utils.StringUtils;

/**
 * Code to convert Javascript System to HTML
 */

public class HTMLJSParser {

    public PdfObjectReader currentPdfFile;
    DynamicVectorRenderer HTMLoutput;

    /**
     * Set by the first field that yields JavaScript, so the renderer is notified only once per
     * parser.
     */
    private boolean hasJS;


    public String addJavascript(FormObject form) {

        String js="";

        for (int eventType : FormStream.id) {

            //look in both action dictionaries of the form for the event
            js = setJavascriptForObject(form, 4369, eventType, js);
            js = setJavascriptForObject(form, 17, eventType, js);

        }

        if(!hasJS && !js.isEmpty()){
            hasJS = true;
            HTMLoutput.writeCustom(32, true);
        }

        return js;
    }

    private String setJavascriptForObject(FormObject form, int key, int eventType, String js) {

        PdfObject jsObj = form.getDictionary(key);

        ObjectDecoder inputDiv = new ObjectDecoder(currentPdfFile.getObjectReader());
        inputDiv.checkResolved(jsObj);

        if (jsObj == null)
            return js;

        //start at parent and walk down
        PdfObject possJS;
        // When the event id equals the dictionary key, the dictionary itself is the action; event
        // 4866 is looked up under key 19, and every other event under its own id.
        if (eventType == key)
            possJS = jsObj;
        else {
            if (eventType == 4866)
                possJS = jsObj.getDictionary(19);
            else
                possJS = jsObj.getDictionary(eventType);
        }

        if (possJS != null) {
            inputDiv.checkResolved(possJS);

            // The script is read as a decoded stream when stored as an object, and otherwise as a
            // text value under the same key.
            jsObj = possJS.getDictionary(6691);

            String jsStr;

            if (jsObj != null) // read, decode and render
                jsStr = StringUtils.getTextString(jsObj.getDecodedStream(), true);
            else
                jsStr = possJS.getTextStreamValue(6691);

            if (jsStr != null) {

                // Event 22 maps to onBlur, and 27 or 5695 map to onClick; every other event also
                // falls back to onBlur.
                String eventStr = "onBlur";
                switch (eventType) {
                    case 22:
                        eventStr = "onBlur";
                        break;
                    case 27:
                    case 5695:
                        eventStr = "onClick";
                        break;
                    default:
                        break;
                }

                // app. prefixes are stripped, and double quotes next to parentheses become single
                // quotes, so the script can sit inside a double-quoted attribute, e.g.
                // app.alert("Hi") becomes alert('Hi').
                jsStr = jsStr.replace("app.", "");
                //check for single quote in double quotes
                jsStr = jsStr.replace("(\"", "('");
                jsStr = jsStr.replace("\")", "')");

                // A second script for an event that is already present is spliced in after the
                // first semicolon following the event name, e.g. onClick="a();" plus b(); gives
                // onClick="a();b();"; otherwise a new attribute is appended with surrounding
                // spaces.
                if (js.contains(eventStr)) {

                    //append to current event
                    int eventPos = js.indexOf(eventStr);
                    int endEvent = js.indexOf(';', eventPos);

                    String firstPart = js.substring(0, endEvent + 1);
                    String secondPart = js.substring(endEvent + 1);

                    js = firstPart + jsStr + secondPart;

                } else
                    js += ' ' + eventStr + "=\"" + jsStr + "\" ";

            }
        }

        return js;
    }


    public void setRenderer(final DynamicVectorRenderer HTMLoutput) {
        this.HTMLoutput=HTMLoutput;
    }

    public void setIO(final PdfObjectReader currentPdfFile) {
        this.currentPdfFile=currentPdfFile;
    }
}
