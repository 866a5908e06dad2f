/*
 * Builds the HTML attribute text that attaches a form field's JavaScript to browser events, by
 * reading the field's action dictionaries. addJavascript walks every key in FormStream.id and, for
 * each one, calls setJavascriptForObject against two dictionaries of the field. Each call appends
 * a new event attribute or merges script into an existing one in the growing string. setRenderer
 * and setIO must be called first: the reader resolves indirect objects, and the renderer decides
 * quoting and receives a one-time marker. hasJS persists across calls, so that marker is written
 * only for the first field that yields any script.
 */
package org.jpedal.examples.html;

import org.jpedal.io.ObjectDecoder;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.FormStream;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.utils.StringUtils;

public class HTMLJSParser {

    DynamicVectorRenderer HTMLoutput;

    public PdfObjectReader currentPdfFile;

    /**
     * Set once the renderer has received custom value 13; nothing in this class clears it, so
     * later fields never trigger that write again.
     */
    private boolean hasJS = false;

    public HTMLJSParser() {

    }

    public String addJavascript(FormObject formObject) {

        String onClick="";

        //Write Javascript into page Using PDF Renderer
        int[] FileJSFormID = FormStream.id;
        int t_FileJSFormID = FileJSFormID.length;
        // Every id is tried against both dictionaries, and the results build up in onClick, so a
        // later key can extend an event attribute that an earlier key created.
        for (int ID = 0; ID < t_FileJSFormID; ID++) {

            int selectedJavascript = FileJSFormID[ID];

            //collect the Javascript from both action dictionaries for this key
            onClick = setJavascriptForObject(formObject, 4369, selectedJavascript, onClick);
            onClick = setJavascriptForObject(formObject, 17, selectedJavascript, onClick);

        }

        // Only a non-empty result counts, so fields without script leave the flag and the renderer
        // untouched.
        if(!hasJS && !onClick.isEmpty()){
            hasJS = true;
            HTMLoutput.writeCustom(13, true);
        }

        return onClick;
    }

    /**
     * Returns function unchanged when there is no dictionary, no entry for the requested type, or
     * no script text; otherwise returns function with the script added under the event mapped from
     * type.
     */
    private String setJavascriptForObject(FormObject formObject, int streamType, int type, String function) {

        //Get Text Property
        PdfObject jsValues = formObject.getDictionary(streamType);
        ObjectDecoder objectDecoder=new ObjectDecoder(currentPdfFile.getObjectReader());

        objectDecoder.checkResolved(jsValues);

        //Don't do anything if the Javascript is null
        if (jsValues == null) {
            return function;
        }

        PdfObject code = null;//holds JS

        //Get Javascript based on type required
        if (type == streamType) {
            code = jsValues;
        } else if (type == 4866) {
            code = jsValues.getDictionary(19);
        } else {
            code = jsValues.getDictionary(type);
        }

        if (code != null) {

            objectDecoder.checkResolved(code);

            //Get the Java Script
            String javaScript = null;
            // The script may be held as a stream under key 6691, which is decoded and converted to
            // text, or as a plain text value under the same key.
            PdfObject streamObj=code.getDictionary(6691);

            if(streamObj!=null){
                javaScript = StringUtils.getTextString(streamObj.getDecodedStream(), true);
            }else{
                javaScript = code.getTextStreamValue(6691);
            }

            if (javaScript != null) {
                // Types 22 map to onBlur and 27 or 5695 to onClick; any other type keeps the
                // onBlur default.
                String event = "onBlur";

                //Convert type value into javascript event
                switch (type) {
                    case 22:
                        event = "onBlur";
                        break;
                    case 27:
                        event = "onClick";
                        break;
                    case 5695:
                        event = "onClick";
                        break;
                    default:
                        break;
                }

                //Clean up code to create safe javascript
                javaScript = javaScript.replace("app.", "");

                //Fix the speech marks
                if(HTMLoutput.getType() == 5){
                    javaScript=javaScript.replace("\"", "'");
                    javaScript=javaScript.replace("\"", "'");
                }else{
                    javaScript=javaScript.replace("(\"", "('");
                    javaScript=javaScript.replace("\")", "')");
                }
                
                //Create the function call
                if (function.contains(event)) {
                    //Code for if the event already has some Javascript linked to it
                    int jsFunctionEnd = function.indexOf(';', function.indexOf(event));
                    String end = function.substring(jsFunctionEnd + 1, function.length());
                    function = function.substring(0, jsFunctionEnd + 1);

                    function = function + javaScript + end;

                } else {
                    //Code for if no Javascript has been linked to the event so far

                    function += ' ' + event + '=' + '\"' + javaScript + "\" ";
                }
            }
        }
        return function;
    }

    public void setRenderer(DynamicVectorRenderer HTMLoutput) {
        this.HTMLoutput = HTMLoutput;
    }

    public void setIO(PdfObjectReader currentPdfFile) {
        this.currentPdfFile = currentPdfFile;
    }
}
