/*
 * Rewrites XFA script text into a JavaScript-ready form and supplies script engines. When asked,
 * replacePropertyEvents turns each listed property access into an attribute access with '.@' and
 * each read-only name into a method call, and it always renames uses of this to jpedalThisData.
 * getJavaScriptEngine and getEcmaScriptEngine look up engines by name through a new
 * ScriptEngineManager, and javaVarToScript binds one Java object into a fresh engine. Sample is a
 * small data class whose setter prints its argument.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.util.HashMap;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Scripting class handler
 */
public class XFAScript {

    /**
     * Must stay comma-separated with no spaces, because getPropertyMap splits on ',' alone and
     * uses each piece as both key and value.
     */
    private final static String properties = "access,accessKey,action,activity,addRevocationInfo,after,afterTarget,aliasNode,all,allowMacro,allowNeutral,allowRichText,anchorType,appType,archive,aspect,baselineShift,before,beforeTarget,bind,binding,blank,blankOrNotBlank,bofAction,bookendLeader,bookendTrailer,borderColor,borderWidth,bottomInset,break,calculationsEnabled,cap,change,charEncoding,checksum,circular,classAll,classId,classIndex,className,codeBase,codeType,colSpan,columnWidths,commandType,commitKey,commitOn,connection,contains,content,contentType,context,count,credentialServerPolicy,crlSign,cSpace,currentPage,currentRecordNumber,currentValue,cursorLocation,cursorType,data,dataColumnCount,dataDescription,dataEncipherment,dataLength,dataPrep,dataRowCount,db,decipherOnly,delayedOpen,delimiter,digitalSignature,disable,editValue,embedPDF,encipherOnly,endChar,eofAction,errorCorrectionLevel,executeType,fillColor,fontColor,format,formatMessage,formattedValue,formatTest,fracDigits,from,fullText,h,hAlign,hand,highlight,href,hScrollPolicy,id,imagingBBox,index,initial,initialNumber,input,instanceIndex,intact,inverted,isContainer,isDefined,isNull,join,keyAgreement,keyCertSign,keyDown,keyEncipherment,labelRef,language,layout,leadDigits,leader,leftInset,lineHeight,lineThrough,lineThroughPeriod,locale,lockType,long,mandatory,mandatoryMessage,marginLeft,marginRight,mark,match,max,maxChars,maxH,maxLength,maxW,min,minH,minW,model,modifier,moduleHeight,moduleWidth,multiLine,name,newContentType,newText,next,nonRepudiation,ns,nullTest,numbered,numberOfCells,numPages,oddOrEven,oneOfChild,open,operation,orientation,output,overflowLeader,overflowTarget,overflowTrailer,overline,overlinePeriod,override,pagePosition,parent,parentSubform,passwordChar,permissions,placement,platform,posture,presence,preserve,prevContentType,previous,prevText,printCheckDigit,priority,radius,radixOffset,rate,rawValue,ready,recordsAfter,recordsBefore,reenter,ref,relation,relevant,reserve,restoreState,rightInset,role,rotate,rowColumnRatio,runAt,save,savedValue,scope,scriptTest,selectedIndex,selEnd,selStart,server,shape,shift,short,signatureType,size,slope,soapFaultCode,soapFaultString,somExpression,spaceAbove,spaceBelow,startAngle,startChar,startNew,stateless,stock,stroke,sweepAngle,tabDefault,tabStops,target,targetType,textEncoding,textEntry,textIndent,textLocation,thickness,timeout,timeStamp,title,topInset,trailer,transferEncoding,transient,truncate,type,typeface,underline,underlinePeriod,upsMode,url,urlPolicy,usage,use,usehref,uuid,validationMessage,validationsEnabled,vAlign,value,valueRef,variation,version,vScollPolicy,w,weight,wideNarrowRatio,x,xdpContent,y";

    private final static String readOnlyProperties = "nodes";

    /**
     * Get a map of the specific script properties.
     *
     * @return
     */
    public final static HashMap<String, String> getPropertyMap() {
        // A new map is built on each call, so a caller can change it without affecting later
        // calls; duplicate names in the list collapse into one entry.
        HashMap<String, String> fieldsMap = new HashMap<String, String>();

        String[] values = properties.split(",");
        for (String tmpString : values) {
            fieldsMap.put(tmpString, tmpString);
        }
        return fieldsMap;
    }

    /**
     * Get a map of the specific script read-only properties.
     *
     * @return
     */
    public final static HashMap<String, String> getReadOnlyMap() {
        HashMap<String, String> fieldsMap = new HashMap<String, String>();

        String[] values = readOnlyProperties.split(",");
        for (String tmpString : values) {
            fieldsMap.put(tmpString, tmpString);
        }
        return fieldsMap;
    }

    /**
     * Replace the properties with '.@' prefix. This enables the properties to become real commands.
     *
     * @param script the script expression.
     * @param convertToJS
     * @return the adjusted script expression.
     */
    public final static String replacePropertyEvents(String script, boolean convertToJS) {

        // Trace of the second script in main with convertToJS true: sanita.presence == 5 becomes
        // sanita.@presence == 5, jam.w=7 becomes jam.@w=7, and dabby.widget is left alone because
        // widget is not listed. Through the final this rules, ==this.rawValue becomes
        // ==jpedalThisData.rawValue.
        String newScript = script;

        if (convertToJS) {
            // HashMap key order is unspecified, so the result must not depend on which property is
            // handled first. Each pattern needs the name right after a dot, followed by a space,
            // ';' or '=', so a name followed by ')' is not rewritten. A run of spaces or
            // semicolons after the name is collapsed to one.
            for (String tmpString : getPropertyMap().keySet()) {

                // add '.@' so the class.property is read as an attribute
                newScript = newScript.replaceAll("\\." + tmpString + "[ ]+", ".@" + tmpString + " ");
                newScript = newScript.replaceAll("\\." + tmpString + "[;]+", ".@" + tmpString + ";");
                // Only one '=' is consumed, so in x.w==y the first '=' is matched and x.@w==y
                // results.
                newScript = newScript.replaceAll("\\." + tmpString + "[=]{1}", ".@" + tmpString + "=");
            }

            for (String tmpString : getReadOnlyMap().keySet()) {

                // add '()' so the read-only property becomes a method call
                newScript = newScript.replaceAll("\\." + tmpString + "[ ]+", "." + tmpString + "() ");
                // With the single read-only name, a.nodes; becomes a.nodes();.
                newScript = newScript.replaceAll("\\." + tmpString + "[;]+", "." + tmpString + "();");
                newScript = newScript.replaceAll("\\." + tmpString + "[=]{1}", "." + tmpString + "()=");
            }
        }

        // references to 'this' become jpedalThisData to differentiate them
        return newScript.replaceAll("[ ]this\\.", " jpedalThisData.").replaceAll("[\\(]{1}this\\.", " (jpedalThisData.").replaceAll("[=]{1}this\\.", "=jpedalThisData.").replaceAll("[\\(]{1}this[\\)]{1}", "(jpedalThisData)").replaceAll("[ ]{0}this[\\)]{1}", " jpedalThisData)");
    }

    /**
     * Get the java script engine
     *
     * @return
     */
    public static ScriptEngine getJavaScriptEngine() {

        // ScriptEngineManager returns null when no engine is registered under the name, and
        // javaVarToScript would then fail on put.
        return (new ScriptEngineManager()).getEngineByName("javascript");

    }

    public static ScriptEngine getEcmaScriptEngine() {
        return (new ScriptEngineManager()).getEngineByName("ECMAScript");
    }

    public static ScriptEngine javaVarToScript(String scriptLanguage, Object sample) {

        // Each call builds a new engine, so a value bound here is not seen by engines from other
        // calls.
        ScriptEngine engine = getJavaScriptEngine();

        // scriptLanguage is the binding name under which sample is stored in the engine, which
        // is returned so that scripts run in it see the value.
        engine.put(scriptLanguage, sample);
        return engine;
    }

    public static void main(String[] arg) {

        // With convertToJS false only the this rules run. mathis. is untouched because this. must
        // follow a space, '(' or '='. The closing this) becomes jpedalThisData) with a space put
        // in front, leaving two spaces after the comma.
        String scriptEx = "countryScript.mathis.getCountries(mano, this);";
        String script = replacePropertyEvents(scriptEx, false);

        System.out.println(script);

        scriptEx = "if('12'==this.rawValue){sanita.presence == 5;\njam.w=7; dabby.widget=17;}";

        script = replacePropertyEvents(scriptEx, true);

        System.out.println(script);

        // test xml
        ScriptEngine engine = getEcmaScriptEngine();

        try {
            engine.eval("var emps  = <root><employee id='14' job='outside' col='22'><name id='mister'>first</name><age>1</age></employee><employee><name>second</name><age>2</age></employee></root>;");
            // Adds getAttribute to XML values. It walks attributes() and returns the value of the
            // one whose name matches, or 'g' when none does.
            engine.eval("Object.defineProperty(XML.prototype, 'getAttribute', {value: function(atrName) {  var val = 'g'; for(var z=0;z<this.attributes().length();z++){ if(this.attributes()[z].name()==atrName){return this.@[atrName]};}; return val;}, configurable: true, enumerable: true, writable: true});");

            engine.eval("println(emps.employee[0].getAttribute('col'));");

            // Ends the JVM after a successful run; if any eval throws, the stack trace is printed
            // and main returns normally.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // for testing data classes
    public static class Sample {

        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * Calls toString on the argument, so a null argument throws NullPointerException.
         */
        public void setBill(Object text) {
            System.out.println("bill " + text.toString());
        }
    }


}
