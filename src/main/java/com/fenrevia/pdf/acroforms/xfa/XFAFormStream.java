/*
 * Reads a PDF's XFA packets, runs the form's scripts, lays out the template and sorts its fields
 * onto pages. The constructor first splits the form's XFA entry into template, datasets and config
 * bytes. It then processes a parsed template document in a fixed order: proto expansion, a copy
 * with images turned into base64 PNG, data merge, script events, text measurement, height and
 * position calculation, page break detection and finally one XFAField per field per page. The
 * results live in pageMapXFA and pageFormMap, keyed by 1-based page number; createAppearanceString
 * and updatePageData only read them, so they depend on the constructor having finished. Most
 * helpers tell elements apart by comparing String.hashCode values of node and attribute names with
 * fixed constants rather than comparing the strings.
 */
package com.fenrevia.pdf.acroforms.xfa;

import com.fenrevia.pdf.acroforms.xfa.objects.XFADraw;
import com.fenrevia.pdf.acroforms.xfa.objects.XFAField;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jpedal.examples.handlers.DefaultImageHelper;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.StandardFonts;
import org.jpedal.io.NameLookup;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.objects.acroforms.FormTypes;
import org.jpedal.objects.raw.FontObject;
import org.jpedal.objects.raw.FormAppearanceObject;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.FormStream;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.objects.raw.StreamObject;
import org.jpedal.parser.PdfFontFactory;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.XFAStreamDecoder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the per-page layout state built in the constructor and the static layout helpers it uses.
 * The helpers read and write layout values as attributes and stored values on the DOM nodes
 * themselves.
 */
public class XFAFormStream extends FormStream {

    public static boolean acrobatProMode = false;

    private static final boolean debugXFAstream = false;
    private static final boolean showXFAdata = false;

    /**
     * Raw XML of the datasets packet. readXFA fills it from one whole XDP stream or from one
     * indirect stream per packet, and sets it back to null when dynamic rendering is forbidden.
     */
    private byte[] dataset;
    /**
     * Raw XML of the template packet. It is what the constructor parses, so when it is null, no
     * layout or page map is built.
     */
    private byte[] template;
    /**
     * Raw XML of the config packet. readXFA passes it to parseConfig to find the dynamicRender
     * setting before deciding whether to keep the other packets.
     */
    private byte[] config;

    /**
     * Starts as XFA_DYNAMIC. readXFA switches it to XFA_LEGACY when the config forbids dynamic
     * rendering and alwaysUseXFA is off.
     */
    private Enum formType = FormTypes.XFA_DYNAMIC;

    /**
     * Text of the dynamicRender element found last by parseConfig. It stays empty when the config
     * has none, and only the value "forbidden" changes behaviour.
     */
    String dynamicRender = "";

    /**
     * Page number (1-based) to the page area and the layout nodes placed on that page. fillPageMap
     * fills it, and updatePageData and fillPageFormMap iterate it as keys 1..size().
     */
    private HashMap<Integer, XFAPageContent> pageMapXFA = new HashMap<>();
    /**
     * Page number (1-based) to the field objects for that page. fillPageFormMap writes an entry,
     * possibly an empty array, for every page from 1 to pageMapXFA.size().
     */
    private HashMap<Integer, FormObject[]> pageFormMap = new HashMap<>();

    /**
     * Deep copy of the template, taken after proto expansion but before data merge and scripts,
     * with images re-encoded. getAlteredTemplateBytes serialises it. It stays null when there is
     * no template or parsing failed first.
     */
    private Document copiedDocument;

    float xmlVersion;

    /**
     * Copied from the renderer before readXFA runs, because readXFA uses it to ignore a
     * "forbidden" dynamicRender setting.
     */
    private boolean alwaysUseXFA;


    public XFAFormStream(final PdfObject formObj,final PdfObjectReader currentPdfFile, AcroRenderer acro){
        // Must be set before readXFA, which reads it to decide whether the packets are kept.
        this.alwaysUseXFA = acro.alwaysuseXFA();
        // Must be set before readXFA as well, because the array form of the XFA entry is read
        // through this reader.
        this.currentPdfFile = currentPdfFile;
        this.readXFA(formObj);
        // The font factory and stream decoder are shared by the text measuring steps. They resolve
        // PDF fonts when caption and draw text is measured.
        PdfFontFactory ff = new PdfFontFactory(this.currentPdfFile);
        XFAStreamDecoder dc = new XFAStreamDecoder(currentPdfFile,true,null,acro);
        // Both calls return null after readXFA cleared the packets, so a forbidden form skips the
        // whole layout pipeline below.
        byte[] tempData = getXFA(1013350773);
        byte[] datasetData = getXFA(1130793076);


        // Without a template, both page maps stay empty, and createAppearanceString has no page
        // entries to read.
        if (tempData != null) {
            try {

                // The parser is not namespace aware, so prefixed packet names such as
                // "xfa:datasets" are matched later as plain tag names.
                DocumentBuilderFactory dbFactory = newSafeFactory();
                dbFactory.setIgnoringElementContentWhitespace(true);
                dbFactory.setNamespaceAware(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

                // templateDoc is the working document: every later step changes it in place,
                // adding positions, heights and renamed tags.
                Document templateDoc = dBuilder.parse(new ByteArrayInputStream(tempData));
                Document datasetDoc = null;

                // The dataset is optional. A null datasetDoc is still passed on to
                // XQuery.combineDataWithTemp.
                if (datasetData !=null) {
                    datasetDoc = dBuilder.parse(new ByteArrayInputStream(datasetData));
                }

                //expand proto types
                handleProtoTypes(templateDoc);


                //readable copy of template
                copiedDocument =  dBuilder.newDocument();
                // importNode with deep=true copies the whole expanded template into its own
                // document. The data merge, scripts and layout attributes applied to templateDoc
                // afterwards therefore never reach copiedDocument.
                Node n = copiedDocument.importNode(templateDoc.getDocumentElement(),true);
                copiedDocument.appendChild(n);

                /*
                 *  Process Images
                 *
                 *  embedded images will be converted to base64
                 *
                 */
                handleImages(copiedDocument,currentPdfFile);

                // Data values must be merged before scripts run, because the events read bound
                // field values.
                XQuery.combineDataWithTemp(templateDoc, datasetDoc);
                // executeEventsJXML always returns the same Document object it was given, so
                // styledDoc and templateDoc refer to one tree.
                Document styledDoc = executeEventsJXML(templateDoc);
                // Text measurement comes first because it grows h or minH attributes, which the
                // height steps below then read.
                adjustTextDrawings(styledDoc,dc,ff);
                // Captions are measured next and may grow the h or minH attribute of their parent
                // field.
                adjustCaptionFields(styledDoc,dc,ff);
                // Records a height for every field and draw. Multiline fields with a minimum
                // height get a measured text height; the rest get their box height.
                fillWidgetHeight(styledDoc);
                // Container heights are computed after widget heights exist, and findLocationTB
                // later reads them back through getCustomGlobalHeight.
                fillDynamicFormHeight(styledDoc);
                // Global positions depend on the container heights above, because each element is
                // stacked below the heights of its preceding siblings.
                fillGlobalPosition(styledDoc);
                // Page break detection needs the global positions. It splits the layout into pages
                // and fills pageMapXFA.
                buildPageMap(styledDoc, pageMapXFA);
                // Turns every field node on each mapped page into an XFAField, keyed by the same
                // page numbers.
                fillPageFormMap(pageMapXFA, currentPdfFile, pageFormMap,dc);
            } catch (Exception e){
                // Any exception stops the remaining steps. Whatever the maps already hold is kept,
                // so a failure partway through leaves a partial layout.
                e.printStackTrace();
                System.err.println("XFAFormStream : this XFA file contains unrecognized tags");
            }
        }
    }

    /**
     *  Get Processed Template for PDFEncoder
     *
     *  All of the properties on items are up to date. (x,y,w,h etc)
     *  Note that there are still some values missing (fonts etc.) that we do not want to put in here.
     *
     * @return byte[] represent Template in XFA
     */
    public byte[] getAlteredTemplateBytes() {

        // An identity transform writes copiedDocument out unchanged, including an XML declaration,
        // because OMIT_XML_DECLARATION is not set here.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(copiedDocument);
            StreamResult result = new StreamResult(bos);
            transformer.transform(source, result);

            bos.close();
            bos.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }



        // When the transform fails, the bytes written so far are returned, which may be an empty
        // array.
        return bos.toByteArray();
    }

    /**
     * Only the first image element inside each draw is looked at. An href that names an entry of
     * the PDF's names lookup is replaced by inline PNG data. An inline image whose contentType is
     * "image/tif" is re-encoded as PNG. Any failure leaves that image element as it was.
     */
    private static void handleImages(Document templateDoc, PdfObjectReader pdf) {

        NodeList digs = templateDoc.getElementsByTagName("draw");

        for (int i = 0; i < digs.getLength(); i++) {
            Element e = (Element)digs.item(i);
            NodeList ee = e.getElementsByTagName("image");
            if (ee.getLength() > 0) {
                Element img = (Element)ee.item(0);
                // Until one of the branches overwrites it, this variable holds the contentType
                // attribute, not encoded data.
                String base64 = img.getAttribute("contentType");
                String hrefName = img.getAttribute("href");
                //convert href image into base64
                if (!hrefName.isEmpty()) {
                    NameLookup lookup = pdf.getNamesLookup();
                    // An href that the names lookup does not know leaves the element unchanged,
                    // with its href kept.
                    if (lookup.containsKey(hrefName)) {

                        // The lookup value is cast to a raw byte array, which is the form ImageIO
                        // reads below.
                        byte[] imgByte = (byte[]) lookup.get(hrefName);

                        try {
                            // ImageIO.read returns null for a format it cannot decode.
                            // ImageIO.write then throws IllegalArgumentException, and the catch
                            // below absorbs it.
                            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imgByte));
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            ImageIO.write(image, "png", bos);

                            bos.close();
                            bos.flush();
                            base64 = DatatypeConverter.printBase64Binary(bos.toByteArray());

                            // The base64 PNG text replaces the element's content, and the
                            // contentType is rewritten to match. The href is dropped so the image
                            // no longer points at the names tree.
                            img.setTextContent(base64);
                            img.setAttribute("contentType", "image/png");
                            img.removeAttribute("href");
                        } catch (Exception ex) {
                            System.err.println("XFA embedded image not recognized in XFAFormStream");
                        }
                    }
                } else if (base64 !=null && base64.equals("image/tif")) {

                    // Inline TIFF data is held as base64 text content, so it is decoded first and
                    // read through DefaultImageHelper rather than ImageIO.
                    byte[] imgByte = DatatypeConverter.parseBase64Binary(ee.item(0).getTextContent());

                    try {
                        BufferedImage image = DefaultImageHelper.read(imgByte);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ImageIO.write(image, "png", bos);

                        bos.close();
                        bos.flush();
                        base64 = DatatypeConverter.printBase64Binary(bos.toByteArray());

                        img.setTextContent(base64);
                        img.setAttribute("contentType", "image/png");
                    } catch (Exception ex){
                        System.err.println("XFA embedded image not recognized in XFAFormStream");
                    }
               }
            }
        }
    }


    /**
     * Loads every script child of every variables element into the target engine. An unnamed
     * script is evaluated directly. A named script is first run in a separate JavaScript engine to
     * discover its top-level bindings; then a constructor function named by the upper-cased script
     * name copies each binding onto "this", and an instance is stored under the original name. For
     * name "util" and code "var a=1;", the target engine receives the code followed by "function
     * UTIL(){ this.a = a; }; var util = new UTIL();".
     */
    private static void initializeScriptVariables(Document templateDoc, ScriptEngine engine) {
        NodeList variables = templateDoc.getElementsByTagName("variables");
        for (int i = 0; i < variables.getLength(); i++) {
            Node variableNode = variables.item(i);
            for (int j = 0; j < variableNode.getChildNodes().getLength(); j++) {
                Node currentNode = variableNode.getChildNodes().item(j);
                switch (currentNode.getNodeName()){
                    case "script":

                        // A script element that has attributes but no name attribute matches
                        // neither branch, so it is not evaluated.
                        if(currentNode.hasAttributes()){// named script object
                            Node name = null;

                            if((name = currentNode.getAttributes().getNamedItem("name"))!=null){

                                String varName = name.getNodeValue();
                                String codes = currentNode.getTextContent();


                                //execute in java and fetch variable value
                                ScriptEngine e = XFAScript.getJavaScriptEngine();
                                try {
                                    e.eval(codes);

                                    // Keys containing "context" are left out of the wrapper, so
                                    // engine-supplied context objects are not copied as members.
                                    Bindings bind = e.getBindings(ScriptContext.ENGINE_SCOPE);
                                    //modify variable type and give it to wrapper function
                                    String warpFunc = codes + '\n' + "function " + varName.toUpperCase() +"(){\n";

                                    for (String key:bind.keySet()) {
                                        if (!key.contains("context")) {
                                            warpFunc += "this."+key + " = " + key + ";\n";
                                        }
                                    }
                                    warpFunc+="};\n";
                                    warpFunc+="var "+ varName + " = new " + varName.toUpperCase() + "();\n";

                                    // The wrapper is passed through
                                    // XFAScript.replacePropertyEvents before evaluation, the same
                                    // rewriting that event scripts get.
                                    String finalWarp = XFAScript.replacePropertyEvents(warpFunc, true);
                                    // The object is created in the shared engine, so the event
                                    // scripts evaluated later can reach it as a global.
                                    engine.eval(finalWarp);

                                } catch (Exception |StackOverflowError ex){

                                }

                            }
                        }
                        else {
                            try{
                                String codes = currentNode.getTextContent();
                                engine.eval(codes);
                            } catch (Exception ex){

                            }

                        }
                        break;
                    default:

                }
            }
        }
    }


    //Returns Template
    private Document executeEventsJXML(Document templateDoc){

        // Gathers every event element. A template without any returns at once, skipping engine
        // creation and the tag renaming.
        NodeList eventList = templateDoc.getElementsByTagName("event");
        //no need for more process
        if (eventList.getLength() == 0){
            return templateDoc;
        }

        ArrayList<Element> initialize = new ArrayList<>();
        ArrayList<Element> change = new ArrayList<>();

        // Events are sorted by their activity attribute. Activities other than initialize and
        // change are ignored.
        for (int i = 0; i < eventList.getLength(); i++) {
            Element e = (Element)eventList.item(i);
            switch (e.getAttribute("activity")){
                case "initialize":
                    initialize.add(e);
                    break;
                case "change":
                    change.add(e);
                    break;
            }
        }

        // One engine holds the script variables, the DOM library and every event script, so
        // globals defined by one are visible to the others.
        ScriptEngine engine = XFAScript.getEcmaScriptEngine();

        // Script variables must be in the engine before the events run, because event code may
        // call them.
        initializeScriptVariables(templateDoc, engine);

        // Renames each element that has a jSomSingle attribute to that name and stores its tag in
        // className, so the script wrapper can reach elements by form name. decodeToSom below must
        // undo it.
        encodeToSom(templateDoc, templateDoc.getDocumentElement(), new ArrayList<Node>());


        try {
            //add XFAModel and JXML and their methods
            engine.eval(getEcmaScriptDOM());

            //instantiate XFA
            engine.eval("var xfa = new XFAModel();");

            //maps the template Document to xfa.layout
            //pass it into JavaScript engine
            engine.put("jxmlTemp", templateDoc.getDocumentElement());
            // The live root element, not a serialised copy, is handed to the engine, so script
            // changes act on templateDoc itself.
            engine.eval("xfa.layout = new JXML(jxmlTemp);");

            //build xfa wrapper around DOM
            engine.eval("xfa.layout.generateECMA()");

            //run change events of exclGroup children
            for (Element e:change) {

                // The event's parent is the element the script belongs to, and the wrapper built
                // below makes it the script's "this" object.
                Element parent = (Element)e.getParentNode();

                // After encodeToSom, className holds an element's original tag name. This test
                // therefore keeps only events whose owner sits directly inside an element that was
                // an exclGroup.
                if (!((Element)parent.getParentNode()).getAttribute("className").equals("exclGroup")){
                    //only do this for exclGroup
                    continue;
                }
                //give this to engine
                engine.put("src", parent);

                // jpedalThisData is redefined for each event, so "this." accesses rewritten below
                // always reach the current owner.
                engine.eval("var jpedalThisData = new JXML(src);");

                // Each child of the visible parent becomes a global variable bound to its node
                // under xfa.layout, so sibling fields can be named bare in the script. With bind
                // name B and child C, the engine evaluates "var C = xfa.layout.B.C;".
                Element somParent = (Element) XBox.getVisibleSomParent(parent);

                //declare all of the fields
                if (somParent != null) {
                    String bind = XQuery.getSomBindName(somParent);

                    HashMap<String, String> vars = new HashMap<>();

                    for (int i = 0; i < somParent.getChildNodes().getLength(); i++) {

                        Node tempNode = somParent.getChildNodes().item(i);

                        String command = "var " + tempNode.getNodeName() + " = " + "xfa.layout."+bind+"." +tempNode.getNodeName() + ";";
                        engine.eval(command);
                    }
                }



                //run
                XFAEvent fullEvent = new XFAEvent(e);



                //avoid environments....change all property access
                String scriptCodes = XFAScript.replacePropertyEvents(fullEvent.getScriptData(), false);

                try {
                    //include jXML methods for some of these objects...
                    scriptCodes = scriptCodes.replaceAll("\\nthis\\.", "; jpedalThisData.");
                    // A failing event is skipped without affecting the others. The trailing
                    // semicolon ends the last statement.
                    engine.eval(scriptCodes + ";");
                } catch (Exception ev) {
                    // catch and ignore
                }
            }

        } catch (ScriptException e) {

        }

        // Restores the original tag names and removes className, so the layout steps see the
        // normal template vocabulary again.
        decodeToSom(templateDoc,templateDoc.getDocumentElement(),new ArrayList<Node>());

        // Always the same Document object that was passed in, now changed by the scripts.
        return templateDoc;

    }

    /**
     * Runs initialize events and exclusive-group change events against an XML object built by the
     * script library loaded from ecma357.txt, instead of against the live DOM. Afterwards the text
     * that script produces is parsed back into a new Document. Field values are reached through
     * data paths made from the elements' jSomBind and custom names.
     */
    private Document executeEvents(Document templateDoc){

        // Despite the variable name, these are field elements. A field qualifies when its parent's
        // tag hash equals the value isExclGroup tests and it has a jSomBind.
        NodeList draws = templateDoc.getElementsByTagName("field");

        //determine what must be included in envrioment
        ArrayList<Node> envEles1 = new ArrayList<Node>();
        ArrayList<Node> envEles2 = new ArrayList<Node>();

        for (int i = 0; i < draws.getLength(); i++) {

            Node draw = draws.item(i);
            Element el = (Element)draw;
            if(    draw.getParentNode().getNodeName().hashCode() == 1644111747 //check if parent is exclGroup
                && !el.getAttribute("jSomBind").isEmpty()          //check if field has a dataset Binding
                ){
                envEles1.add(draw);
            }

        }

        NodeList events = templateDoc.getElementsByTagName("event");

        for (int i = 0; i < events.getLength(); i++) {
            Node event = events.item(i);
            XFAEvent wrapper = new XFAEvent(event);
            // The parent of each initialize event is collected. A parent with several initialize
            // events is therefore listed once per event.
            if(wrapper.getActivity() == XFAEvent.EVENT_INITIALIZE){
                envEles2.add(event.getParentNode());
            }
        }
        //silently return if there is no possible data binding events
        if(envEles1.isEmpty() && envEles2.isEmpty()){
            return templateDoc;
        }


        ScriptEngine engine = XFAScript.getEcmaScriptEngine();

        initializeScriptVariables(templateDoc, engine);

        encodeToSom(templateDoc, templateDoc, new ArrayList<Node>());

        //Write into the Java env.
        String docString = getNodeAsString(templateDoc);

        try {
            // The serialised template, without an XML declaration, is handed to the engine as a
            // string. The script library then builds its XML object from it.
            engine.put("xmlData",docString);
            engine.eval(getJPedaLEcmaScript_357());
            //create a new javascript compatible XML document
            engine.eval("var mainEle = new XML(xmlData);");


            /*
             *  Some event itr can be included in relative position ModF
             */
            envEles2:
            for(Node o:envEles2){

                // The nearest visible parent with a SOM binding sets the data path that the
                // owner's siblings are reached through.
                Node attNode = XBox.getVisibleSomParent(o);
                if (attNode != null) {
                    Node bind = attNode.getAttributes().getNamedItem("jSomBind");

                    String somName = bind.getNodeValue();

                    String customName = XBox.getCustomName(o);

                    //skip nodes without data binding
                    if(customName.startsWith("NoDataBind-")){
                        customName = customName.split("-")[1];
                        continue envEles2;
                    }

                    // The path prefix is everything in the custom name before the bound name. For
                    // customName "a.b.c.f" and somName "c", id is "a.b." and fullDataTree is
                    // "a.b.c".
                    String id = customName.substring(0, customName.indexOf(somName));
                    String fullDataTree = id + somName;

                    //some javascript uses '..' so recreate the doc with dotdot access
                    String dataTree = fullDataTree.replaceAll("\\.", "..");

                    String somMapper = "";

                    for (int i = 0; i < attNode.getChildNodes().getLength(); i++) {

                        Node somNode = attNode.getChildNodes().item(i);
                        //only element nodes
                        if (somNode.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }

                        Element somEle = (Element) somNode;

                        String somData = somEle.getAttribute("jSomBind");
                        String somName1 = somEle.getAttribute("jSomSingle");

                        if (!somData.isEmpty()) {
                            // Each bound child becomes a script variable pointing into the XML.
                            // For jSomSingle "f1" and jSomBind "x", this adds "var f1 =
                            // mainEle..a..b..c.x;".
                            somMapper += "var " + somName1 + " = " + "mainEle.." + dataTree + "." + somData + "; \n";
                        }
                    }


                    dataTree = customName;
                    dataTree = dataTree.replaceAll("\\.", "..");
                    // jpedalThisData points at the owner's own node, using the owner's custom name
                    // turned into double-dot form.
                    String declThis = "var " + "jpedalThisData" + " = " + "mainEle.." + dataTree + "; \n";
                    engine.eval(somMapper + declThis);

                    NodeList nl = ((Element) o).getElementsByTagName("event");

                    for (int i = 0; i < nl.getLength(); i++) {
                        Node ev = nl.item(i);

                        XFAEvent wrapper = new XFAEvent(ev);

                        switch (wrapper.getActivity()){
                            // Only initialize scripts run for these owners. Other activities on
                            // the same element are passed over.
                            case XFAEvent.EVENT_INITIALIZE:
                                //avoid environments....change all property access
                                String scriptCodes = XFAScript.replacePropertyEvents(wrapper.getScriptData(), true);

                                try {
                                    //include jXML methods for some of these objects...
                                    scriptCodes = scriptCodes.replaceAll("\\nthis\\.","; jpedalThisData.");
                                    engine.eval(scriptCodes + ";");
                                } catch (ScriptException|StackOverflowError e){

                                }
                                break;
                        }

                    }

                }
            }



            /*
             *  Some event can be included in 'exclusive' Widget ModF
             */
            envEles1:
                for(Node o:envEles1) {

                // For exclusive groups, the binding parent is searched from the group, meaning the
                // field's parent, rather than from the field itself.
                Node attNode = XBox.getVisibleSomParentFromExclusion(o.getParentNode());


                if (attNode != null) {
                    Node bind = attNode.getAttributes().getNamedItem("jSomBind");

                    String somName = bind.getNodeValue();

                    String customName = XBox.getCustomName(o);


                    String id = customName.substring(0, customName.indexOf(somName));
                    String fullDataTree = id + somName;

                    //some javascript uses '..' so recreate the doc with dotdot access
                    String dataTree = fullDataTree.replaceAll("\\.", "..");

                    String somMapper = "";

                    for (int i = 0; i < attNode.getChildNodes().getLength(); i++) {

                        Node somNode = attNode.getChildNodes().item(i);
                        //only element nodes
                        if (somNode.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }

                        Element somEle = (Element) somNode;

                        String somData = somEle.getAttribute("jSomBind");
                        String somName1 = somEle.getAttribute("jSomSingle");

                        if (!somData.isEmpty()) {
                            somMapper += "var " + somName1 + " = " + "mainEle.." + dataTree + "." + somData + "; \n";
                        }
                    }


                    dataTree = customName;
                    dataTree = dataTree.replaceAll("\\.", "..");
                    String declThis = "var " + "jpedalThisData" + " = " + "mainEle.." + dataTree + "; \n";
                    engine.eval(somMapper + declThis);

                    NodeList nl = ((Element) o).getElementsByTagName("event");

                    for (int i = 0; i < nl.getLength(); i++) {
                        Node ev = nl.item(i);


                        XFAEvent wrapper = new XFAEvent(ev);
                        switch (wrapper.getActivity()) {
                            // Only change scripts run for exclusive-group fields. Unlike the
                            // initialize branch, their "this." references are left as written.
                            case XFAEvent.EVENT_CHANGE:

                                //avoid environments....change all property access
                                String scriptCodes = XFAScript.replacePropertyEvents(wrapper.getScriptData(), true);

                                try {
                                    engine.eval(scriptCodes + ";");
                                } catch (ScriptException ev1) {

                                }
                                break;
                        }

                    }
                }

            }

            // A helper function is defined so the updated XML can be fetched back as a string
            // after all scripts have run.
            engine.eval("function getTemplateBack(){return mainEle.toXMLString();};");

            //invoke into java environment
            Invocable invocable = (Invocable) engine;
            String finalXML = (String) invocable.invokeFunction("getTemplateBack",null);

            // On success templateDoc now refers to a newly parsed document, so the returned
            // Document is not the object that was passed in.
            templateDoc = getCustomDataAsDocument(finalXML);

        } catch (Exception ev){
            // A failure keeps whichever document templateDoc last pointed to. The tag restore and
            // blank-text cleanup below still run on it.
            ev.printStackTrace();
        } catch(StackOverflowError e){
            e.printStackTrace();
            System.err.println("XFAFormStream: File contains unsupported javascripts");
        }


        //add som mapping
        decodeToSom(templateDoc,templateDoc,new ArrayList<Node>());

        //remove blank text...
        removeBlankText(templateDoc,templateDoc,new ArrayList<Node>());

        // Returned after both the tag names and the whitespace-only text nodes have been restored
        // or trimmed.
        return templateDoc;
    }

    // disable external entity and DTD loading for embedded XML
    private static DocumentBuilderFactory newSafeFactory() {
        // A new factory on every call. Each caller sets its own whitespace and namespace options
        // on top of the three disabled entity and DTD features.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ignored) {
        }
        return dbFactory;
    }

    /**
     * The fragment is wrapped in a synthetic root element, so several top-level siblings or bare
     * text still parse. The wrapper root is what is returned.
     */
    private static Element getCustomDataAsElement(String nodeToCopy) throws Exception {
        String xml = "<root>"+nodeToCopy+"</root>";

        DocumentBuilderFactory dbFactory = newSafeFactory();
        dbFactory.setIgnoringElementContentWhitespace(true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document result = dBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return result.getDocumentElement();
    }

    private static Document getCustomDataAsDocument(String nodeToCopy) throws Exception {
        // A UTF-8 declaration is put in front, so the input must not already start with its own
        // XML declaration, because a second one is not well-formed.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+nodeToCopy;

        DocumentBuilderFactory dbFactory = newSafeFactory();
        // Namespace awareness is off, as in the constructor's parser, so prefixed names stay
        // literal tag names in the returned document.
        dbFactory.setNamespaceAware(false);
        dbFactory.setIgnoringElementContentWhitespace(true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document result = dBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return result;
    }

    /**
     * Depth-first, parent before children. An element with a non-empty jSomSingle keeps its
     * original tag name in className and is renamed to that value; for example <field
     * jSomSingle="total"> becomes <total className="field">. Any existing className is
     * overwritten, and decodeToSom later renames every element that carries one.
     */
    private static void encodeToSom (final Document doc, final Node node, final List<Node> notFound){
        if (node.getNodeType() != Node.ELEMENT_NODE){
            return;
        }

        Element el = (Element)node;
        String somName = el.getAttribute("jSomSingle");
        if(!somName.isEmpty()){
            //add as className
            el.setAttribute("className", node.getNodeName());
            doc.renameNode(node,null,somName);
        }

        // Every visited element is added to the list. Callers pass a fresh list and do not keep
        // it.
        notFound.add(node);
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            encodeToSom(doc, nodes.item(i), notFound);
        }
    }

    /**
     * Trims text nodes that are whitespace only or begin or end with a newline. For example "\n
     * Hello\n" becomes "Hello", while " Hello " is left as is. The walk descends through every
     * node that is not text.
     */
    private static void removeBlankText(final Document doc, final Node node, final List<Node> notFound) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            //invalid blank text...
            String contents = node.getTextContent();
            if (contents.trim().isEmpty() || contents.startsWith("\n") || contents.endsWith("\n")) {
                node.setTextContent(node.getTextContent().trim());
            }
            return;
        }

        notFound.add(node);
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            removeBlankText(doc, nodes.item(i), notFound);
        }
    }

    /**
     * Inverse of encodeToSom: every element with a non-empty className is renamed back to that
     * value and the attribute is removed, so the two must run as a pair.
     */
    private static void decodeToSom (final Document doc, final Node node, final List<Node> notFound){
        if (node.getNodeType() != Node.ELEMENT_NODE){
            return;
        }

        Element el = (Element)node;
        String jClassName = el.getAttribute("className");
        if(!jClassName.isEmpty()){
            //restore original name from className
            doc.renameNode(node,null,jClassName);
            el.removeAttribute("className");
        }

        notFound.add(node);
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            decodeToSom(doc, nodes.item(i), notFound);
        }
    }

    /**
     * Serialises any node without an XML declaration. If the transform fails, whatever was written
     * so far, possibly an empty string, is returned.
     */
    private static String getNodeAsString(Node n){
        StringWriter writer = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(n), new StreamResult(writer));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return writer.toString();
    }

    /**
     * Expands template references. It only runs when the first proto element has children. Each
     * subform, field or draw with a use or useHref attribute takes the text after the last dot; a
     * leading "#" selects matching by id, otherwise matching is by name. For use="#base", the
     * element with id "base" is deep-cloned and merged in; for use="lib.addr", the element named
     * "addr" is.
     */
    public static void handleProtoTypes(Document doc){
        /*
         *   Handle types like proto
         *
         *   handle subforms, fields or draws
         */

        //get all protoNodes
        NodeList protos = doc.getElementsByTagName("proto");

        if (protos.getLength() > 0) {

            Node n1 = protos.item(0);

            //check for proto node
            if (!n1.hasChildNodes()) {
                // An empty first proto element stops all expansion, even if later proto elements
                // have content.
                return;
            }

            //look for element nodes that have a use parameter (lookup)
            String[] listOfTasks = {"subform", "field", "draw"};

            for (String task : listOfTasks) {

                NodeList subforms = doc.getElementsByTagName(task);

                for (int i = 0; i < subforms.getLength(); i++) {

                    Node subform = subforms.item(i);

                    if (subform.hasAttributes()) {

                        Node useNode = null;

                        // use takes priority. useHref is only read when use is absent, and
                        // elements with neither are skipped.
                        if ((useNode = subform.getAttributes().getNamedItem("use")) == null) {
                            useNode = subform.getAttributes().getNamedItem("useHref");
                            if (useNode == null) {
                                continue;
                            }
                        }
                        String type = useNode.getNodeValue();

                        String attrib, strID;

                        if (type.contains(".")) {
                            //i could include parentLookup here, but only a few exists...
                            type = type.substring(type.lastIndexOf(".") + 1);
                        }

                        if (type.startsWith("#")) {
                            //id
                            type = type.substring(1);
                            attrib = "id";

                        } else {
                            attrib = "name";
                        }
                        // XQuery returns the template node to copy. A reference that finds nothing
                        // leaves the element unchanged.
                        Node templateNode = XQuery.findNodeWithAttrAndValue(doc, attrib, type);

                        if (templateNode != null) {
                            // A deep clone is merged, so the template node itself is never changed
                            // or moved by the merge.
                            mergeTwoNodes((Element) subform, (Element) templateNode.cloneNode(true));
                        }
                    }
                }
            }
            // Only the first proto element is removed, after all references have been resolved, so
            // later lookups cannot find template nodes inside it.
            n1.getParentNode().removeChild(n1);

        }

    }


    /**
     * Merges a template node into a referring element. Missing attributes are copied first. Then
     * every template child whose tag hash matches none of the element's children is cloned and
     * appended, so an element with its own font child keeps it and ignores the template's font.
     */
    private static void mergeTwoNodes(Node parent, Node son){
        mergeAttributes(parent, son);

        // Additions are collected before appending, so every check is made against the element's
        // original children. Two same-named template children that the element lacks are therefore
        // both added.
        ArrayList<Node> forAdding = new ArrayList<>();

        for(int j = 0;j<son.getChildNodes().getLength();j++){
            if(lookForChild(parent,son.getChildNodes().item(j).getNodeName().hashCode())==null){
                forAdding.add(son.getChildNodes().item(j).cloneNode(true));
            }
        }

        for (Node n: forAdding) {
            parent.appendChild(n);
        }
    }

    /**
     * Copies each template attribute into the element only where the element's value is empty.
     * Four attribute-name hashes are never copied; two of them carry comments as id and name, so
     * the element keeps its own identity.
     */
    private static void mergeAttributes(Node parent, Node son) {
        if (parent.getNodeType() != Node.ELEMENT_NODE){
            return;
        }
        Element parentNode = (Element)parent;
        Element sonNodes = (Element)son;

        for (int i = 0; i < sonNodes.getAttributes().getLength(); i++) {

             Node toCheck = sonNodes.getAttributes().item(i);

             switch (toCheck.getNodeName().hashCode()){
                 case 3355:
                     //id -> don't override specific id
                     continue;
                 case 3373707:
                     //name -> don't override specific name
                     continue;
                 case -147412686:
                     continue;
                 case 116103:
                     continue;
             }

            String str = parentNode.getAttribute(toCheck.getNodeName());
            if (str.isEmpty()){
                parentNode.setAttribute(toCheck.getNodeName(), toCheck.getNodeValue());
            }
        }
    }

/*
    Measures text drawings and adjusts their height
 */
    private static void adjustTextDrawings(Document doc, PdfStreamDecoder dc, PdfFontFactory ff){
        // Font cache keyed by resolved font name, shared by both passes so each face is resolved
        // once. It is cleared at the end.
        Map beenGotten = new HashMap<String, PdfFont>();
        // First pass: draws holding rich text. Their measured text height replaces the box height
        // whenever it is larger.
        NodeList htmList = XQuery.findDrawsContainsHTML(doc);

        for (int i = 0; i < htmList.getLength(); i++) {

            Node drawNode = htmList.item(i);


            //extract html code
            Node htmlNode = singleNodePicker(drawNode, -1290477827);
            Node fontstyle = singleNodePicker(drawNode, 3148879);
            XFontInfo fontInfo = null;
            //default fontstyle checker
            if (fontstyle == null) {
                // Without a font element, measuring falls back to Arial at size 10 with style 0.
                fontInfo = new XFontInfo("Arial", 10, 0);
            } else {
                fontInfo = XFontInfo.getFontInfoFromNode(fontstyle);
            }

            if(htmlNode !=null){
                String html = "";
                try {
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    StringWriter writer = new StringWriter();
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    // Only the first child of the rich-text container is serialised, so the HTML
                    // is expected to sit under one root element.
                    transformer.transform(new DOMSource(htmlNode.getFirstChild()), new StreamResult(writer));
                    html = writer.toString();
                } catch (Exception dm){
                    dm.printStackTrace();
                }


                XBox bc1 = new XBox(drawNode);
                double[] bc = new double[]{bc1.getX(), bc1.getY(), bc1.getW(), bc1.getH()};
                final double lineHeight = XFADraw.getHtmlDataHeight(bc, bc1, fontInfo, html, 3317767, 115029, dc, beenGotten, ff);
                // Heights only grow. A measured height of 30 with margins of 2 and 3 in a box of
                // height 20 writes h="35.0pt".
                if(lineHeight > bc1.getH()) {
                    double totalheight = lineHeight + bc1.getMarginBottom() + bc1.getMarginTop();
                    Element eh = (Element)drawNode;
                    eh.setAttribute("h", totalheight+"pt");
                }
            }

        }

        // Second pass: draws with plain text. Only those without an explicit h are resized.
        NodeList textList = XQuery.findDrawsContainsNormal(doc);
        for (int i = 0; i < textList.getLength(); i++) {

            final Node drawNode = textList.item(i);
            //default fontstyle checker
            XFontInfo fontInfo = new XFontInfo("Arial", 10, 0);
            Node fontstyle = singleNodePicker(drawNode, 3148879);
            if (fontstyle != null) {
                fontInfo = XFontInfo.getFontInfoFromNode(fontstyle);
            }

            Node textNode = lookForChild(drawNode, 111972721);
            if (textNode!=null) {

                XBox xbox = new XBox(drawNode);
                //try to do something if there is Min height / no height and width could be found
                if (!xbox.hasH) {

                    String text = textNode.getTextContent();

                    //always have one line, and cannot judge if w is drawn badly
                    int textLine = 1;
                    // Zero width counts as a single line, because no wrapping width is known.
                    if (xbox.getW()>0) {
                        final HashMap<Integer, String> lines = getTotalLines(xbox.getW(), text, fontInfo, dc, beenGotten, ff);
                        textLine = lines.size();
                    }

                    // Line height is taken as the font size, with no extra leading. Three lines at
                    // size 10 give 30, and with margins of 2 and 2 the written value is "34.0pt".
                    double textHeight = (fontInfo.getSize()) * textLine;
                    if (textHeight > xbox.getH()) {
                        double totalheight = textHeight + xbox.getMarginBottom() + xbox.getMarginTop();
                        Element eh = (Element) drawNode;
                        String attField = "h";
                        if (eh.hasAttributes()) {
                            // An existing h attribute is overwritten. Otherwise the value goes to
                            // minH, so the box can still grow later.
                            String attName = (eh.getAttributes().getNamedItem("h") != null) ? "h" : "minH";
                            attField = attName;
                        }
                        eh.setAttribute(attField, totalheight + "pt");
                    }
                }
            }
        }

        beenGotten.clear();
    }

    /*
      Adjust caption and height if necessary, WIP
     */
    private static void adjustCaptionFields(Document templateDoc, PdfStreamDecoder dc, PdfFontFactory ff) {
        // For each caption the text is taken from the first child of its exData, or else from its
        // text child. The font comes from the caption, or else from the owning element.
        NodeList captions = templateDoc.getElementsByTagName("caption");

        for (int j = 0; j < captions.getLength(); j++) {

            Node caption = captions.item(j);
            String capString = null;
            Node exdata = lookForChild(caption, -1290477827);
            if (exdata != null) {
                try {
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    StringWriter writer = new StringWriter();
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    transformer.transform(new DOMSource(exdata.getFirstChild()), new StreamResult(writer));
                    capString = writer.toString();
                } catch (Exception dm) {
                    System.err.println("exdata read exception occurs");
                }

            } else {
                Node textNode = lookForChild(caption, 111972721);

                if (textNode != null) {
                    capString = textNode.getTextContent();
                }
            }

            if (capString != null) {

                //get parent text
                //if measurement requirement specified.
                Node parent = caption.getParentNode();
                // reserve is the caption width in points. 0 means no size was given, and the
                // caption is then skipped.
                double reserve = 0;
                // The placement default. Only this value and one other placement hash are resized
                // below.
                int loc = 3317767;
                Node reserveAtt;
                Node fontstyle = lookForChild(caption, 3148879);
                XFontInfo inf = new XFontInfo();

                //default check
                if (fontstyle == null) {
                    fontstyle = lookForChild(parent, 3148879);
                }
                if (fontstyle != null) {
                    inf = XFontInfo.getFontInfoFromNode(fontstyle);
                }
                //check for properties
                if (caption.hasAttributes()) {

                    reserveAtt = caption.getAttributes().getNamedItem("reserve");
                    Node plac = caption.getAttributes().getNamedItem("placement");

                    if (reserveAtt != null) {
                        reserve = XFAUtils.convertToPoints(reserveAtt.getNodeValue());    //convert to points
                    }
                    if (plac != null) {
                        loc = plac.getNodeValue().hashCode();
                    }

                    //not possible to resize then... fix later
                    if (reserve == 0) {
                        // Without a reserve no wrapping width is known, so the caption is left
                        // alone.
                        continue;
                    }
                    //check if possible size
                    XBox bc = new XBox(parent);
                    // A negative reserve becomes the parent width less 12 when the parent contains
                    // a descendant with that hash, and otherwise its absolute value.
                    if (reserve < 0) {
                        Node meet = singleNodePicker(parent, 282923610);
                        if (meet != null) {
                            reserve = bc.getW() - 12;
                        } else {
                            //other type button
                            reserve = Math.abs(reserve);//leave negative fields as positive widths
                        }
                    }
                    //resize if necessary
                    double h = bc.getH();

                    // A fresh font cache per caption, unlike the cache shared across draws.
                    Map fontsUsed = new HashMap<String, PdfFont>();

                    //call methods
                    double parentFontSize = inf.getSize();

                    if (loc == 3317767 || loc == 108511772) {

                        double toAdd = 0;

                        // Rich-text captions in these placements are not measured, and the height
                        // is left unchanged.
                        if (exdata != null) {
                            //might be important
                        } else {

                            HashMap<Integer, String> lines;
                            lines = getTotalLines(reserve, capString, inf, dc, fontsUsed, ff);
                            // Line count times font size, with no margins. With reserve 100, 3
                            // lines at size 10 give 30, and a parent of height 20 then gets
                            // "30.0pt".
                            toAdd = lines.size() * parentFontSize;

                            //add height if necessary
                            if (toAdd > bc.getH()) {
                                //take min height possible
                                String attField = "h";
                                Element eh = (Element) parent;
                                if (parent.hasAttributes()) {
                                    // Writes h when the parent already has one, otherwise minH,
                                    // the same rule the draw pass uses.
                                    String attName = (parent.getAttributes().getNamedItem("h") != null) ? "h" : "minH";
                                    attField = attName;
                                }
                                eh.setAttribute(attField, toAdd + "pt");
                            }
                        }

                    } else {
                        //TOP && LEFT && RIGHT -> not supported
                    }
                }
            }
        }
    }

    /**
     * returns the type of form being read
     *
     * @return Enum FormTypes
     */
    public Enum getPDFFormType(){
        return formType;
    }

    /**
     * Converts the xml into a Node element
     *
     * @param code
     * @param sourceData
     * @return
     */
    private Node toDocument(int code, byte[] sourceData){

        // Parses with the factory from newSafeFactory. Any parse or setup error returns null
        // instead of throwing.
        DocumentBuilderFactory dbFactory = newSafeFactory();
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document result = dBuilder.parse(new ByteArrayInputStream(sourceData));

            return result;
        } catch (Exception ex){
            return null;
        }
    }


    /**
     * Maps the three fixed packet codes to the stored template, dataset and config arrays; any
     * other code gives null. The stored array itself is returned, not a copy.
     */
    @Override
    /**
     * getters for constants of property code
     */
    public byte[] getXFA(int code) {
        byte[] result = null;
        switch (code) {
            case 1013350773:
                result = template;
                break;
            case 1130793076:
                result = dataset;
                break;
            case 1043741046:
                result = config;
                break;
        }
        return result;
    }

    private void readXFA(PdfObject formObject) {

        PdfArrayIterator iter = null;
        // The XFA entry is tried first as a single stream holding the whole XDP. The same key is
        // then tried as an array.
        PdfObject xfaObj = formObject.getDictionary(2627089);

        //some cases do not have a dictionary
        if (xfaObj == null) {
            iter = formObject.getMixedArray(2627089);
            // An array with no tokens is treated as if the entry were missing.
            if (iter != null && iter.getTokenCount() == 0) {
                iter = null;
            }
        }

        if (xfaObj != null) {
            // one stream holds the whole XDP: its template, datasets and config packets are read from it
            Node xdp = toDocument(2627089, xfaObj.getDecodedStream());
            // Walks the XDP root's direct children. Tag names are compared literally, so
            // whitespace text nodes and other packets fall to default.
            for (Node packet = xdp == null ? null : ((Document) xdp).getDocumentElement().getFirstChild(); packet != null; packet = packet.getNextSibling()) {
                // Each packet is written back out as its own XML text without a declaration, so it
                // can later be parsed as a standalone document.
                byte[] packetValue = getNodeAsString(packet).getBytes(StandardCharsets.UTF_8);
                switch (packet.getNodeName()) {
                    case "template":
                        this.template = packetValue;
                        break;
                    case "xfa:datasets":
                        this.dataset = packetValue;
                        break;
                    case "config":
                        this.config = packetValue;
                        break;
                    default:
                }
            }
        } else {

            /*
             *  Iterate through the AcroFormDictionary to fetch values
             */
            while (iter != null && iter.hasMoreTokens()) {

                // Array entries come in pairs: a name constant, then an indirect reference to that
                // packet's stream.
                final int nameConstant = iter.getNextValueAsConstant(true);
                final String id = iter.getNextValueAsString(true);

                PdfObject xfaData = new StreamObject(id);
                currentPdfFile.readObject(xfaData);
                byte[] streamValue = xfaData.getDecodedStream();

                switch (nameConstant) {
                    //Default XML Schema Type
                    case 1013350773:
                        this.template = streamValue;
                        this.toDocument(nameConstant,template);
                        break;
                    //Also use this dataset
                    case 1130793076:
                        this.dataset = streamValue;
                        break;
                    case 1043741046:
                        this.config = streamValue;
                        break;
                    default:
                }
            }
        }

        //if dynamic render is forbidden then the template should NOT be loaded.
        //since the template supports older versions of Adobe.
        if(config != null){
            // xmlToNode returns the first config element carrying an xmlns attribute, and
            // parseConfig searches it for dynamicRender.
            parseConfig(xmlToNode(1043741046, config));
        }

        /**
         * if the dynamicRender is forbidden, do not read it as XFA
         * just remove all references of it - it will render as acroform
         */
        if(!alwaysUseXFA && dynamicRender.equals("forbidden")){
            // Clearing the packets makes the constructor skip layout, so the form is rendered from
            // its AcroForm fields instead.
            dataset = null;
            config = null;
            template = null;
            pageMapXFA.clear();
            formType = FormTypes.XFA_LEGACY;
            isXFA = false;
        }else{
            // XFA stays on whenever rendering is not forbidden, even if no packets were found.
            isXFA = true;
            formType = FormTypes.XFA_DYNAMIC;
        }
    }

    /**
     * Converts the xml into a Node element
     *
     * @param code
     * @param sourceData
     * @return
     */
    public static Node xmlToNode(int code, byte[] sourceData){

        DocumentBuilderFactory dbFactory = newSafeFactory();
        Document result;
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            result = dBuilder.parse(new ByteArrayInputStream(sourceData));
        } catch (Exception ex){
            return null;
        }

        // After parsing, the requested packet's element is picked. For config it is the first
        // config element with a non-empty xmlns, for template the first template with a non-empty
        // xmlns:xfa, and for datasets the first xfa:datasets element or null.
        switch (code) {
            case 1043741046:
                NodeList configList = result.getElementsByTagName("config");
                for (int i = 0; i < configList.getLength(); i++) {
                    Element value = (Element) configList.item(i);
                    String neededElement = value.getAttribute("xmlns");
                    if (!neededElement.isEmpty()) {
                        return value;
                    }
                }
                break;
            case 1013350773:
                NodeList templateList = result.getElementsByTagName("template");
                for (int i = 0; i < templateList.getLength(); i++) {
                    Element value = (Element) templateList.item(i);
                    String neededElement = value.getAttribute("xmlns:xfa");
                    if (!neededElement.isEmpty()) {
                        return value;
                    }
                }
                break;
            case 1130793076:
                return (Element) result.getElementsByTagName("xfa:datasets").item(0);
            default:
        }
        return null;
    }

    /*
     * Check if there is a dataset
     */
    @Override
    public boolean hasXFADataSet(){
        // True for any stored dataset, even an empty array. False after readXFA has cleared the
        // packets.
        return dataset != null;
    }



    /**
     * pageNumber is 1-based, matching the keys fillPageFormMap wrote.
     */
    public FormObject[] createAppearanceString(AcroRenderer acro,int pageNumber){
        return dynamiceFormPicker(acro, pageNumber);
    }


    public static void fillPageFormMap(HashMap<Integer, XFAPageContent> pageMap, PdfObjectReader pdf,
                                                HashMap<Integer, FormObject[]> pageFormMap, PdfStreamDecoder dc){

        // Shared by every XFAField built below, across all pages, and emptied once every page is
        // done.
        final Map beenAdded = new HashMap<>();

        // Pages are looked up as p+1 for p below the map size, so keys are expected to run 1..n. A
        // missing key gives an empty array.
        for (int p = 0; p < pageMap.size(); p++) {

            final ArrayList<FormObject> resultFormObjs = new ArrayList<>();
            ArrayList<Node> fields = new ArrayList<>();

            final XFAPageContent content = pageMap.get(p+1);
            if(content != null) {
                Node pageArea = content.getPageAreaNode();
                // Collects every descendant of the page area, at any depth, whose tag hash matches
                // the value isField tests.
                nodePicker(pageArea, 97427706, fields, new ArrayList<>(), 0);


                // Only the layout nodes placed directly on the page are checked, not their
                // descendants; any with the same hash are added.
                for (Node n : content.getNodeList()) {
                    if (n.getNodeName().hashCode() == 97427706) {
                        fields.add(n);
                    }
                }


                for (Node n : fields) {
                    XFAField field = new XFAField(null, n, pageArea, p + 1, null, pdf, content, null, beenAdded);
                    resultFormObjs.add(field);
                }
            }

            FormObject[] converted = resultFormObjs.toArray(new FormObject[resultFormObjs.size()]);
            pageFormMap.put(p+1, converted);
        }

        beenAdded.clear();

    }


    /**
     * Orders a page's fields row by row. Fields are grouped by bounding-box y and sorted by
     * ascending x within a row, and rows are emitted from the largest y down to 1. For fields at
     * (50,700), (10,700) and (30,500) the order is (10,700), (50,700), (30,500).
     */
    private FormObject[] dynamiceFormPicker(AcroRenderer acro,int pageNumber){
        FormObject[] forms;
        forms = pageFormMap.get(pageNumber);

        final HashMap<Integer, ArrayList<FormObject>> map = new HashMap<>();

        int viH = 0;
        for(FormObject f : forms) {
            Integer X = f.getBoundingRectangle().x;
            Integer Y = f.getBoundingRectangle().y;
            viH = Math.max(Y, viH);
            if(map.containsKey(Y)){
                ArrayList<FormObject> fs = map.get(Y);
                int index = -1;
                for (int i = 0; i < fs.size(); i++) {
                    FormObject a1 = fs.get(i);
                    // index ends at the last field with a smaller x. Inserting after it keeps the
                    // row sorted, and a field with an equal x goes after the smaller ones but
                    // before the existing equal ones.
                    if(a1.getBoundingRectangle().x < X){
                        index = i;
                    }
                }

                if(index == -1) {
                    fs.add(0, f);
                } else {
                    fs.add(index+1, f);
                }
            } else {
                ArrayList<FormObject> fs = new ArrayList<>();
                fs.add(f);
                map.put(Y, fs);
            }
        }

        // The array has one slot per field. Rows with y at or below zero are not visited, so their
        // slots at the end remain null.
        FormObject[] formLayered = new FormObject[forms.length];
        int index = 0;

        for (int l = viH; l >0; l--) {
            ArrayList<FormObject> fs = map.get(l);
            if(fs != null){
                for(FormObject o:fs){
                    formLayered[index] = o;
                    index++;
                }
            }
        }

        return formLayered;
    }

    /**
     * Prints a tree dump. Names and attributes go to standard error, indented by three spaces per
     * level. Nodes without attributes also print their text content to standard output.
     */
    private static void printDataNode(Node dataNode, ArrayList<Node> line, int offset){
        for (int i = 0; i < offset; i++) {
            System.err.print(" ");
        }
        System.err.print(dataNode.getNodeName());

        if(dataNode.hasAttributes()){
            for (int i = 0; i < dataNode.getAttributes().getLength(); i++) {
                System.err.print("\t" + dataNode.getAttributes().item(i));
            }
        }

        System.err.println();
        if(!dataNode.hasAttributes()) {
            System.out.println("[" + dataNode.getTextContent() + " ]");
        }

        line.add(dataNode);

        NodeList children =  dataNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            printDataNode(children.item(i),line,offset+3);
        }
    }


    /**
     * Builds an appearance dictionary with normal and down sub-dictionaries, each holding two
     * FormAppearanceObjects keyed by fixed constants. All four get the same geometry and font
     * values through copyInParms. state only chooses the normal on-state name "On" or "Off".
     */
    public static void setupAppearances(final XFAField node,boolean state,XFontInfo inf){

        final int subtype = node.getSubtype();

        if(node.getBorderStroke() != 6){
        }

        /*
         *  Copy data into a new Appearance Command Form
         */
        boolean needsProcess = true;

            if(needsProcess){

                if(state){
                    node.setNormalOnState("On");
                }else{
                    node.setNormalOnState("Off");
                }

                node.setAppreancesUsed(state);

                node.setAppreancesUsed(true);

                final String ref = node.getObjectRefAsString();

                    // All three dictionary objects share the field's object reference string.
                    FormObject AP = new FormObject(ref);
                    FormObject N  = new FormObject(ref);
                    FormObject D  = new FormObject(ref);

                    AP.setDictionary(30, N);
                    AP.setDictionary(34, D);

                    node.setDictionary(4384, AP);

                    /**
                     * Add in AP states
                     */
                    if (true) {

                        FormAppearanceObject Nnormal = new FormAppearanceObject(ref);
                        XFAFormStream.copyInParms(Nnormal,node,inf.getTypeFace(),inf.getWeight(), inf.getSize());
                        FormAppearanceObject Nselected = new FormAppearanceObject(ref);
                        XFAFormStream.copyInParms(Nselected,node,inf.getTypeFace(),inf.getWeight(), inf.getSize());
                        N.setDictionary(7998, Nnormal);
                        N.setDictionary(2045494, Nselected);

                        FormAppearanceObject Dnormal = new FormAppearanceObject(ref);
                        XFAFormStream.copyInParms(Dnormal,node,inf.getTypeFace(),inf.getWeight(), inf.getSize());
                        FormAppearanceObject Dselected = new FormAppearanceObject(ref);
                        XFAFormStream.copyInParms(Dselected,node,inf.getTypeFace(),inf.getWeight(), inf.getSize());
                        D.setDictionary(7998, Dnormal);
                        D.setDictionary(2045494, Dselected);

                        // The first entry under normal is marked selected and the second is not.
                        // Both down entries are also marked rollover.
                        Nnormal.setSelected(true);
                        Nselected.setSelected(false);

                        Dnormal.setRollover(true);
                        Dnormal.setSelected(true);

                    Dselected.setRollover(true);
                    Dselected.setSelected(false);
                }

            }
        }

    /**
     * Copies subtype, border stroke, a float array taken from one of the field's dictionaries and
     * the bounding-box size into the appearance object. Subtypes 8 and 9 also get the check-button
     * shape and mark type.
     */
    public static void copyInParms(final FormAppearanceObject appear, final XFAField rec, final String fontType, final int fontWeight, final int fontSize){
        /**
         * Width, Height and Form Format
         */
        appear.setSubtype(rec.getSubtype());

        switch (rec.getSubtype()){
            case 8:
            case 9:
                appear.setXfaCheckButtonShapeType(rec.getCheckButtonShape());
                appear.setXFACheckButtonMarkType(rec.getCheckButtonMarkType());
                break;
        }

        appear.setBorderStroke(rec.getBorderStroke());

        appear.setFloatArray(4631, rec.getDictionary(7451).getFloatArray(4631));

        final Rectangle box = rec.getBoundingRectangle();

        appear.setWidth(box.width);
        appear.setHeight(box.height);
    }


    /**
     * Returns the first page area, in list order, whose id attribute equals id exactly, or null.
     */
    public static Node getPageAreaNodeById(String id, ArrayList<Node> areas){

        for(Node area: areas){
            Node idNode = area.getAttributes().getNamedItem("id");
            if(idNode != null){
                if(idNode.getNodeValue().equals(id)){
                    return area;
                }
            }
        }
        return null;
    }

    /**
     * Same as the id lookup, but matches the name attribute.
     */
    public static Node getPageAreaNodeByName(String name, ArrayList<Node> areas){

        for(Node area: areas){
            Node idNode = area.getAttributes().getNamedItem("name");
            if(idNode != null){
                if(idNode.getNodeValue().equals(name)){
                    return area;
                }
            }
        }
        return null;
    }

    /**
     * Adds up the h of every node placed on the page, with no regard to position or overlap. Nodes
     * of heights 20, 30 and 15 give 65.
     */
    public static final double getPreviousFormHeights(XFAPageContent options){

        double summedH = 0;
        for(Node n :options.getNodeList()){
            final double[] height = getCoordsXYWH(n);
            summedH+=height[3];
        }

        return summedH;
    }

    /**
     * True when the node has a "y" attribute, an attribute with the hash isDynamicH checks, or one
     * more fixed hash. A node without attributes gives false.
     */
    public static boolean hasHeight(Node formNode){
        boolean hasCoords = false;
        if(!formNode.hasAttributes()) return false;
        for (int i = 0; i < formNode.getAttributes().getLength(); i++) {
            Node toCheck = formNode.getAttributes().item(i);
            switch (toCheck.getNodeName().hashCode()) {
                case 'y':
                    hasCoords = true;
                    break;
                case 3351606:
                    hasCoords = true;
                    break;
                case 104:
                    hasCoords = true;
                    break;
            }
        }
        return hasCoords;
    }

    /**
     * Looks only for the single-character "y" attribute, via its char hash.
     */
    public static boolean hasCoordsY(Node formNode){
        boolean hasCoords = false;
        if(!formNode.hasAttributes()) return false;
        for (int i = 0; i < formNode.getAttributes().getLength(); i++) {
            Node toCheck = formNode.getAttributes().item(i);
            switch (toCheck.getNodeName().hashCode()) {
                case 'y':
                    hasCoords = true;
                    break;
            }
        }
        return hasCoords;
    }

    /**
     * Depth-first, node before children. It collects every node, the starting node included, whose
     * tag hash equals typeCode. Every visited node is also appended to stopNodes. Different names
     * with equal hash codes would match as well.
     */
    public static void nodePicker(Node parentNode, int typeCode, ArrayList<Node> foundNodes, ArrayList<Node> stopNodes, int levelNumber){
        //invalid node
        if (parentNode == null){
            return;
        }
        if (parentNode.getNodeName().hashCode() == typeCode) {
            foundNodes.add(parentNode);
        }

        stopNodes.add(parentNode);

        NodeList childNods = parentNode.getChildNodes();

        for (int i = 0; i < childNods.getLength(); i++) {
            nodePicker(childNods.item(i), typeCode, foundNodes, stopNodes, levelNumber+3);
        }
    }

    /**
     * Returns the first match in document order, the starting node included, or null.
     */
    public static Node singleNodePicker(Node parentNode, int typeCode){
        ArrayList<Node> foundNodes = new ArrayList<>();
        singleNodeIterator(parentNode,typeCode,foundNodes,new ArrayList<>(),0);
        if(!foundNodes.isEmpty()){
            return foundNodes.get(0);
        } else {
            return null;
        }
    }

    private static void singleNodeIterator(Node parentNode, int typeCode, final ArrayList<Node> result,
                                                  final ArrayList<Node> stopNode,int childLevel){

        // Only checked on entry. Children are handed to nodePicker, which collects every match
        // below; the first list element is still the earliest in document order, because
        // nodePicker also visits parents before children.
        if(!result.isEmpty()){
            return;
        }

        if (parentNode.getNodeName().hashCode() == typeCode) {
            result.add(parentNode);
        }

        stopNode.add(parentNode);

        NodeList childNods = parentNode.getChildNodes();

        for (int i = 0; i < childNods.getLength(); i++) {
            nodePicker(childNods.item(i), typeCode, result, stopNode, 0);
        }
    }

    /**
     * Reads coordinates from the page area's direct children with that hash. The last such child
     * wins, and with none the result is four zeros.
     */
    public static double[] getPageAreaCoordsXYWH(Node pageAreaNode){

        double[] coordsXYWH = new double[4];
        int type;
        //Search Coords box first..
        for (int i = 0; i < pageAreaNode.getChildNodes().getLength(); i++) {

            Node child = pageAreaNode.getChildNodes().item(i);
            type = child.getNodeName().hashCode();

            switch (type){
                case -389704538:
                    coordsXYWH = getCoordsXYWH(child);
                    break;
            }
        }
        return coordsXYWH;
    }


/**
 * Returns the page's right and bottom extent, not a width and height. A content area at x 36, y
 * 36, 540 by 720 gives 576 and 756. The h and w read from the other child then raise these to at
 * least h and w, so 612 and 792 give 612 and 792.
 */
public static double[] getFullPageCoords(Node pageAreaNode){

    double[] figCor = new double[4];
    int type;
    double h = 0, w = 0;
    boolean isAbs = false;

    //Search Coords box first..
    NodeList htmForms = pageAreaNode.getChildNodes();
    for (int i = 0; i < htmForms.getLength(); i++) {

        Node child = htmForms.item(i);
        type = child.getNodeName().hashCode();
        NamedNodeMap atts;
        switch (type){
            // Reads the attributes of this child into h and w, converted to points. One
            // attribute's value, matched by its hash, sets isAbs.
            case -1078030475:

                atts = child.getAttributes();
                for (int j = 0; j < atts.getLength(); j++) {
                    final String value = atts.item(j).getNodeValue();
                    switch (atts.item(j).getNodeName().hashCode()){
                        case 3327612:
                            h = XFAUtils.convertToPoints(value);
                            break;
                        case 109413500:
                            w = XFAUtils.convertToPoints(value);
                            break;
                        case -1439500848:
                            switch (value.hashCode()){
                                case 1430647483:
                                    //absolute
                                    isAbs = true;
                                    break;
                            }
                            break;
                    }
                }

                break;
            case -389704538:
                figCor = getCoordsXYWH(child);
                break;
        }
    }

    // Turns x plus width and y plus height into extents, so [2] and [3] now hold right and bottom.
    figCor[2] = figCor[0] + figCor[2];
    figCor[3] = figCor[1] + figCor[3];

    if(h>0){
        figCor[3] = (h > figCor[3])?h:figCor[3];
        figCor[2] = (w > figCor[2]) ? w : figCor[2];
    }
    // In absolute mode [2] takes h and [3] takes w, each only when positive.
    if(isAbs){
        figCor[2] = (h>0)?h:figCor[2];
        figCor[3] = (w>0)?w:figCor[3];
    }

    return figCor;
}

public static double[] getPageCoordsXYWH(int pageNo, HashMap<Integer, XFAPageContent> pageMap){

    double[] coordsXYWH = new double[4];

    // Page 1's page area is the fallback. A later page without its own entry uses page 1's size,
    // and a missing page 1 gives four zeros.
    final XFAPageContent content = pageMap.get(1);

    if(content != null){
        Node pageAreaNode = content.getPageAreaNode();
        if(pageNo > 1){
            Node additionalPageNode = null;
            final XFAPageContent pageContent = pageMap.get(pageNo);
            if(pageContent != null){
                additionalPageNode = pageContent.getPageAreaNode();
            }
            if(additionalPageNode != null){
                pageAreaNode = additionalPageNode;
            }
        }
        coordsXYWH = getFullPageCoords(pageAreaNode);
    }

    return coordsXYWH;
}

    /**
     * Records a height for every field and draw. A multiline field with a minimum height gets a
     * measured text height when that is larger than its box height; every other element gets its
     * box height.
     */
    private static void fillWidgetHeight(Document doc){

        NodeList fieldOrDrawList = XQuery.findAllFieldsAndDraws(doc);

        for (int i = 0; i < fieldOrDrawList.getLength(); i++) {

            final Node fieldOrDraw = fieldOrDrawList.item(i);
            final int typevalue = fieldOrDraw.getNodeName().hashCode();
            boolean hasCalculatedHeight = false;
            XBox box = new XBox(fieldOrDraw);

            switch (typevalue) {
                // Only elements with the hash isField tests are measured; draws always take the
                // plain box height.
                case 97427706:

                    if (box.isContainMultiline()) {

                        // Value supplied through XBox comes first. Only when it is null is the
                        // field's text child used.
                        String textField = XBox.getCustomData(fieldOrDraw);
                        if (textField == null) {
                            Node textNode = lookForChild(fieldOrDraw, 111972721);
                            if (textNode != null) {
                                textField = textNode.getTextContent();
                            }
                        }


                        if (textField != null) {
                            if(box.hasMinH) {

                                double lineHeight = 14;
                                lineHeight = getJavaLineHeight(box.getFormFontInfo(), textField);

                                // Lines are wrapped at the inner width with AWT font metrics. 3
                                // lines at a line height of 13.8 give 41.4, which replaces a box
                                // height of 30.
                                double ht = getTotalLinesMap(box.getW() - box.getMarginLeft() - box.getMarginRight(),
                                        textField, box.getFormFontInfo()).size() * lineHeight;
                                if (ht > box.getH()) {
                                    hasCalculatedHeight = true;
                                    //calculate if it is possible and within global height
                                    XBox.addCustomGlobalHeight(fieldOrDraw, ht);
                                }
                            }
                        }
                    }
                    break;
            }

            if (!hasCalculatedHeight) {
                //simply add height
                XBox.addCustomGlobalHeight(fieldOrDraw, box.getH());
            }
        }
    }

    /**
     * Turns top-down XFA coordinates into bottom-up PDF ones by subtracting y plus height from the
     * page's bottom extent. With a bottom of 792, y 100 and height 20, the result is 672. Elements
     * that belong to a page area use their stored global position; others are offset by the
     * content area's origin first.
     */
    public static double[] getDynamicCoordsBottom(Node formNode, Node pageAreaNode){
        XPageArea apg = new XPageArea(pageAreaNode);
        XBox thisBox = new XBox(formNode);

        double[] pageAreaContent = apg.getContentAreaCoords();
        double[] pageAreaFull = apg.getFullPageCoords();
        double[] compos = thisBox.getXYWH();

        if(XBox.isPageAreaFamily(formNode)) {
            XRect rect = XBox.getCustomGlobalPosition(formNode);
            compos = (rect!=null)?new double[]{rect.getX(),rect.getY(), compos[2],compos[3]}:compos;
            compos[1] = pageAreaFull[3] - compos[1]  - compos[3];
            return compos;
        } else {
            double[] coordsXYWH = XBox.getCustomCoords(formNode);

            coordsXYWH[0] = pageAreaContent[0] + coordsXYWH[0];
            coordsXYWH[1] = pageAreaContent[1] + coordsXYWH[1];
            coordsXYWH[1] = pageAreaFull[3] - coordsXYWH[1] - coordsXYWH[3];
            return coordsXYWH;
        }
    }

    /**
     * Returns the index in plsList of the first page area matching target, or -1. With a
     * non-negative type the target's leading character is dropped when it contains "#". A dotted
     * target is cut at the first dot and matched by page-area id and then name, so "#page2.area"
     * looks for "page2".
     */
    private static int findRequiredPageAreaPosition(String target, NodeList plsList, int type){

        if (type == -1) {
            if(target == null){
                return -1;
            }

            String areaId = target;

            if(areaId.contains("#")){
                areaId = areaId.substring(1);
            }

            for (int i = 0; i < plsList.getLength(); i++) {
                final Node plsNode = plsList.item(i);
                XPageArea plsProxy = new XPageArea(plsNode);
                if(       plsProxy.getId() != null
                   &&     plsProxy.getId().equals(target)){
                    return i;
                }

            }
        } else {

            String areaName = null;

            if(target != null){
                areaName = target;
                if(areaName.contains("#")){
                    areaName = areaName.substring(1);
                }
                if(areaName.contains(".")){
                    areaName = areaName.split("\\.")[0];
                    type = 858900412;
                }
            }

            switch (type) {
                case -389704538:
                    for (int i = 0; i < plsList.getLength(); i++) {
                        final Node plsNode = plsList.item(i);
                        XPageArea plsProxy = new XPageArea(plsNode);
                        if(       plsProxy.getContentAreaId() != null
                                && plsProxy.getContentAreaId().equals(areaName)){
                            return i;
                        } else if(       plsProxy.getContentAreaName() != null
                                && plsProxy.getContentAreaName().equals(areaName)){
                            return i;
                        }
                    }
                    break;
                case 858900412:
                    for (int i = 0; i < plsList.getLength(); i++) {
                        final Node plsNode = plsList.item(i);
                        XPageArea plsProxy = new XPageArea(plsNode);
                        //check id first, then names
                        if (plsProxy.getId() != null
                                && plsProxy.getId().equals(areaName)) {
                            return i;
                        } else if (plsProxy.getName() != null
                                && plsProxy.getName().equals(areaName)) {
                            return i;
                        }
                    }
                    break;
            }
        }

        //system invalid
        return -1;
    }

    /**
     * Matches only page-area ids, after the first character is dropped when the target contains
     * "#". A null target matches nothing and gives null.
     */
    private static Node getSpecificPageArea(String target, ArrayList<Node> plsList){

        String areaId = target;

        if(areaId != null && areaId.contains("#")){
            areaId = areaId.substring(1);
        }

        for (final Node plsNode: plsList) {
            XPageArea plsProxy = new XPageArea(plsNode);
            if(       plsProxy.getId() != null
                    &&    plsProxy.getId().equals(areaId)){
                return plsNode;
            }

        }

        //system invalid
        return null;
    }

    /**
     * Like the index lookup: depending on type it matches by content-area id or name, or by
     * page-area id or name. A dotted target always uses the page-area id and name search.
     */
    private static Node getSpecificPageArea(String target, ArrayList<Node> plsList, int type){

        String areaName = null;

        if(target != null){
            areaName = target;
            if(areaName.contains("#")){
                areaName = areaName.substring(1);
            }
            if(areaName.contains(".")){
                areaName = areaName.split("\\.")[0];
                type = 858900412;
            }
        }

        switch (type){
            case -389704538:
                for (final Node plsNode: plsList) {
                    XPageArea plsProxy = new XPageArea(plsNode);
                    if(       plsProxy.getContentAreaId() != null
                            && plsProxy.getContentAreaId().equals(areaName)){
                        return plsNode;
                    } else if(       plsProxy.getContentAreaName() != null
                            && plsProxy.getContentAreaName().equals(areaName)){
                        return plsNode;
                    }
                }
                break;
            case 858900412:
                for (final Node plsNode: plsList) {
                    XPageArea plsProxy = new XPageArea(plsNode);
                    //check id first, then names
                    if (plsProxy.getId() != null
                            && plsProxy.getId().equals(areaName)) {
                        return plsNode;
                    } else if (plsProxy.getName() != null
                            && plsProxy.getName().equals(areaName)) {
                        return plsNode;
                    }

                }
                break;
        }

        //system invalid
        return null;
    }

    /**
     * True for four tag hashes: the exclGroup hash, the two isFormContainer hashes and one more.
     */
    public static boolean isContainer(Node form){

        boolean result = false;
        int type =  form.getNodeName().hashCode();
        switch (type) {
            case 1644111747:
            case -1867994364:
            case 471239358:
            case 3002509:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Narrower than isContainer: only the two hashes the layout code treats as nested forms.
     */
    public static boolean isFormContainer(Node form){

        final int type =  form.getNodeName().hashCode();

        switch (type) {
            case -1867994364:
            case 471239358:
                return true;
            default:

                return false;
        }
    }

    /**
     * True for the hashes isField and isDraw test, the two kinds of leaf element placed on pages.
     */
    public static boolean isWidget(Node form){

        boolean result = false;
        int type =  form.getNodeName().hashCode();
        switch (type) {
            case 3091780:
            case 97427706:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    public static boolean isField(Node form){

        boolean result = false;
        int type =  form.getNodeName().hashCode();
        switch (type) {
            case 97427706:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }


    public static boolean isDraw(Node form){

        boolean result = false;
        int type =  form.getNodeName().hashCode();
        switch (type) {
            case 3091780:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    public static boolean isExclGroup(Node form){

        boolean result = false;
        int type =  form.getNodeName().hashCode();
        switch (type) {
            case 1644111747:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /*
     *  TODO... borders
     */
    public static double[] getMarginAdjust(Node formComp){
        // Only [0] and [1] are filled, from two attributes of the margin child and only where the
        // element's own x or y is 0. [2] and [3] always stay 0.
        double[] coords = getCoordsXYWH(formComp);
        double[] output = new double[4];

        Node region = lookForChild(formComp, -1081309778);

        if(region != null){
            if(region.hasAttributes()){
                final NamedNodeMap nodes = region.getAttributes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node paramNode = nodes.item(i);
                    final int hash = paramNode.getNodeName().hashCode();
                    switch (hash){
                        case 1721482582:
                            if(coords[0] == 0) {
                                output[0] = XFAUtils.convertToPoints(paramNode.getNodeValue());
                            }
                            continue;
                        case -986497848:
                            if(coords[1] == 0) {
                                output[1] = XFAUtils.convertToPoints(paramNode.getNodeValue());
                            }
                            continue;
                    }
                }
            }
        }

        return output;
    }


    /**
     * Checks direct children only and returns the first whose tag hash matches. Unlike
     * singleNodePicker, it does not search deeper.
     */
    public static Node lookForChild(Node parent, int type){

        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            if(parent.getChildNodes().item(i).getNodeName().hashCode()==type){
                return parent.getChildNodes().item(i);
            }
        }

        return null;
    }


    /**
     * True when an attribute has the hash hasHeight also accepts, meaning the height may grow.
     */
    public static boolean isDynamicH(Node n){

        if (n.hasAttributes()) {
            for (int i = 0; i < n.getAttributes().getLength(); i++) {

                Node temp = n.getAttributes().item(i);

                switch (temp.getNodeName().hashCode()) {
                    case 3351606:
                        return true;

                }
            }
        }

        return false;
    }

    /**
     * The width counterpart of isDynamicH, with its own attribute hash.
     */
    public static boolean isDynamicW(Node n){

        if (n.hasAttributes()) {
            for (int i = 0; i < n.getAttributes().getLength(); i++) {

                Node temp = n.getAttributes().item(i);

                switch (temp.getNodeName().hashCode()) {
                    case 3351621:
                        return true;

                }
            }
        }

        return false;
    }

    /**
     * A new XBox is built for each call, so values read through it reflect the node's attributes
     * at that moment.
     */
    public static double[] getCoordsXYWH(final Node n){
        XBox box = new XBox(n);
        return box.getXYWH();
    }

    public HashMap<Integer,XFAPageContent> getPageMapXFA(){
        return this.pageMapXFA;
    }
    /**
     * give x,y,w,h of the page to the ModF
     * set rotation to 0
     * update page data
     */
    public void updatePageData(PdfPageData page){

        // For each page the media and crop boxes become [0, bottom, right, 0] from
        // getPageCoordsXYWH, so 612 by 792 gives [0, 792, 612, 0]. Rotation is reset to 0.
        for (int p = 0; p < this.pageMapXFA.size(); p++) {
            double[] coordsXYWH = getPageCoordsXYWH(p + 1, this.pageMapXFA);
            page.setMediaBox(new float[]{0, (float)coordsXYWH[3], (float)coordsXYWH[2], 0});
            page.setCropBox(new float[]{0, (float)coordsXYWH[3], (float)coordsXYWH[2], 0});

            //set Rotation to 0
            page.setPageRotation(0, p + 1);

            page.checkSizeSet(p + 1);
        }

    }

    /**
     * Finds the the dynamicRender config node
     * not supporting typeOfUser node...(wip)
     *
     * @param configNode
     */
    private void parseConfig(Node configNode){

        // Walks every descendant, children before the node's own check. The last dynamicRender
        // element in document order decides the value.
        NodeList ns = configNode.getChildNodes();
        for (int i = 0; i < ns.getLength(); i++) {

            Node child = ns.item(i);
            String propName = child.getNodeName();

            if(child.hasChildNodes()){
                parseConfig(ns.item(i));
            }

            switch (propName){
                case "dynamicRender":
                    this.dynamicRender = child.getTextContent();
                    break;
            }
        }
    }

    /**
     * Builds the page map from the page areas and page break points
     *
     * @param root
     * @param pageMap
     */
    private static void buildPageMap(Node root, HashMap<Integer, XFAPageContent> pageMap){


        // The first descendant with this hash holds the page areas. Its direct children with the
        // page-area hash are collected in document order.
        Node subformSet = singleNodePicker(root,-803560621);

        ArrayList<Node> sd = new ArrayList<>();
        for (int i = 0; i < subformSet.getChildNodes().getLength(); i++) {
            Node n = subformSet.getChildNodes().item(i);


            switch (n.getNodeName().hashCode()){
                case 858900412:
                    sd.add(n);
                    break;
            }

        }

        TreeMap<Integer,Node> finalMap = new TreeMap<>();

        // The first page area starts the layout at break point 0. Without any page area this
        // throws, and the constructor's catch ends processing.
        Node firstNode = sd.get(0);
        finalMap.put(0,firstNode);
        // Break points must be complete before nodes are assigned to pages, because the assignment
        // looks up the interval each y falls in.
        fillPageBreakPoints(root,sd,finalMap, new ArrayList<>());
        fillPageMap(root,finalMap, pageMap);


    }


    /**
     * Walks every node and places each visible widget or exclGroup on a page. Its global y, moved
     * by the hierarchy margins, is matched to the break interval it falls in. It gets coordinates
     * relative to that break and joins the page whose number is the break's position counting from
     * 1. With breaks at 0 and 720, y 800 goes to page 2 at page-relative y 80.
     */
    private static void fillPageMap(Node root, TreeMap<Integer,Node> pageBreaks,
                                    HashMap<Integer,XFAPageContent> pageMap){
        XBox box = new XBox(root);

        /*
         *  Check if only when component can return bordering page break points ...
         *  if container, ignore..
         */
        if(   isWidget(root) || isExclGroup(root)){

            if(!XBox.hiddenOrInactive(root)){

                // Elements that belong to a page area keep their global position and get zero
                // width and height. They are not added to any page list.
                if (XBox.isPageAreaFamily(root)) {
                    //set global position
                    XRect rect = XBox.getCustomGlobalPosition(root);
                    if(rect != null){
                        double[] pageCoords = new double[]{rect.getX(), rect.getY(),0,0};
                        XBox.addCustomCoords(root,pageCoords);
                    }

                } else {

                   XRect rect = XBox.getCustomGlobalPosition(root);
                   XRect margin = XBox.getHierachyMarginRect(root);

                   if (rect != null) {
                       rect.moveFromX(margin.getX());
                       rect.moveFromY(margin.getY());
                       int test1 = 0;
                       //get the correct section of pageBreak points
                       Node targetPageArea = pageBreaks.firstEntry().getValue();
                       int startingBreakPoint = 0, startingBreakPointNumber = 0;
                       Object[] pageBreakPoints = pageBreaks.keySet().toArray();

                       // The last interval runs to Integer.MAX_VALUE. A y below the first break
                       // matches no interval, so the loop ends on the last break.
                       for (int i = 0;i < pageBreakPoints.length;i++) {

                           test1++;
                           startingBreakPointNumber = test1;
                           //check closet breakpoints
                           int currentBreakPoint = (Integer) pageBreakPoints[i];
                           startingBreakPoint = (Integer) pageBreakPoints[i];
                           targetPageArea = pageBreaks.get(currentBreakPoint);

                           int nextbreakPoint = Integer.MAX_VALUE;
                           if (i < pageBreakPoints.length - 1) {
                               nextbreakPoint = (Integer) pageBreakPoints[i + 1];
                           }

                           if (rect.getY() >= currentBreakPoint && rect.getY() < nextbreakPoint) {
                               //target page area found
                               break;
                           }

                       }

                       //set position relative to page
                       double[] pageCoords = new double[]{rect.getX(), rect.getY() - startingBreakPoint, box.getW(), box.getCalculatedHeight()};
                       XBox.addCustomCoords(root, pageCoords);

                       //get page mapping
                       //check if in page range
                       if (box.canDisplayWidget(root)) {
                           XFAPageContent content;
                           if (pageMap.containsKey(startingBreakPointNumber)) {
                               content = pageMap.get(startingBreakPointNumber);
                               content.getNodeList().add(root);
                               pageMap.put(startingBreakPointNumber, content);
                           } else {
                               content = new XFAPageContent();
                               content.setPageAreaNode(targetPageArea);
                               content.getNodeList().add(root);
                               pageMap.put(startingBreakPointNumber, content);
                           }
                       }
                   }
               }
            }
        }

        /*
         *  Recursive
         */
        NodeList nd = root.getChildNodes();
        for (int i = 0; i < nd.getLength(); i++) {
            fillPageMap(nd.item(i),pageBreaks,pageMap);
        }
    }


    /**
     * Walks the tree and adds a page break, keyed by global y and mapped to a page area, wherever
     * a subform forces or needs one, or a widget runs past the bottom of the current page. The
     * list only ever grows, so its size is the number of form containers visited so far; the first
     * two in document order take the root-level branch.
     */
    private static void fillPageBreakPoints(final Node root, final ArrayList<Node> pageAreas,
                                               final TreeMap<Integer,Node> pageBreaks,
                                          final ArrayList<Integer> nodeWavedDepth){

        /*
         *  Check Only Container
         */
        if(isFormContainer(root)){

            /*
             *  First calculate all of the page breaks
             */
            nodeWavedDepth.add(1);
            XSubForm sub = new XSubForm(root);

            if(  (nodeWavedDepth.size() != 1) && (nodeWavedDepth.size() != 2)){
                XRect rect = XBox.getCustomGlobalPosition(root);
                //only applicable to subform
                double heightInPoints = sub.getCalculatedHeight();
                double marginTop = XBox.getHeirachyMarginTop(root);

                // The current page is the page area of the highest break so far.
                Node targetPageArea = pageBreaks.lastEntry().getValue();
                if(sub.hasBreakBefore) {

                    if(rect != null) {

                        XPageArea pageAreaProxy = new XPageArea(targetPageArea);
                        // The page ends at the last break plus the page area's content end. For
                        // example a break at 0 with a content end of 720 and a subform at y 700
                        // with height 50 gives a bottom of 750, past 720, so a break is added at
                        // 700.
                        final double pageAreaHeight = pageAreaProxy.getContentEndPlace();

                        int pageSpaceHeight = (int) (pageBreaks.lastEntry().getKey() + pageAreaHeight);
                        int formBottomHeight = (int) (rect.getY() + marginTop + heightInPoints);

                        boolean hasSpaceLeft = true;
                        // When the subform must stay with the next one, the first following
                        // sibling that is a container or widget and has no such setting is checked
                        // to see whether it still fits on the page.
                        if(sub.keepNext == -389704538){
                            for(Node n = root.getNextSibling();n!=null;n = n.getNextSibling()){
                                XBox nextBox = new XBox(n);
                                if(       nextBox.keepNext != -389704538
                                        && (isFormContainer(n) || isWidget(n))){
                                    int targetHeight = (int) (pageSpaceHeight - pageAreaProxy.getContentAreaRect().getY());
                                    XRect rect2 = XBox.getCustomGlobalPosition(n);
                                    double height2 = nextBox.getCalculatedHeight();
                                    double marginTop2 = XBox.getHeirachyMarginTop(n);
                                    double marginBot = XBox.getHeirachyMarginBottom(n);
                                    double test = rect2.getY() + height2 + marginTop2 + marginBot + 1;
                                    hasSpaceLeft = (test < targetHeight);
                                    break;
                                }
                            }
                        }

                        // A new page starts when startNew is set, when the subform overflows, when
                        // a keep-with-next neighbour would not fit, or when the target type is
                        // "pageArea".
                        if(sub.startNew != null
                                || (formBottomHeight > pageSpaceHeight)
                                || (sub.keepNext == -389704538 && !hasSpaceLeft)
                                || (sub.targetType != null && sub.targetType.equals("pageArea"))) {

                            /*
                             *  Page Break Point location is based on previous page
                             */
                            if(sub.targetType != null){
                                targetPageArea = getSpecificPageArea(sub.beforeTargetStr,pageAreas,sub.targetType.hashCode());
                            } else {
                                targetPageArea = getSpecificPageArea(sub.beforeTargetStr,pageAreas);
                            }

                            //if Page Area Cannot be found, GET IT
                            if(targetPageArea == null){

                                final int maxOccurs = pageAreaProxy.getMaxOccur();
                                final int occur = XPageArea.getOccurConsume(pageBreaks.lastEntry().getValue());

                                // With no matching page area, the next page area after the current
                                // one in document order is used. The current one is kept when it
                                // is the last page area, or when startNew is set with no target
                                // and its occurrences are below their maximum.
                                if((sub.startNew == null || sub.beforeTargetStr != null) || (occur >= maxOccurs)){
                                    int index = 0;
                                    for (int i = 0;i<pageAreas.size();i++) {
                                        if((pageBreaks.lastEntry().getValue()).isSameNode(pageAreas.get(i))){
                                            index  = i;
                                            break;
                                        }
                                    }
                                    if(pageAreas.size() > index+1) {
                                        targetPageArea = pageAreas.get(index + 1);
                                    } else {
                                        targetPageArea = (pageBreaks.lastEntry().getValue());
                                    }
                                } else {
                                    targetPageArea = (pageBreaks.lastEntry().getValue());
                                }

                            }

                            // The break sits at the subform's top margin edge. Its page area's
                            // occurrence count goes up, which later maximum-occurrence checks
                            // read.
                            pageBreaks.put((int)(rect.getY() + marginTop), targetPageArea);
                            XPageArea.addOccurConsume(targetPageArea);//only done when there's a pageBreak

                        }

                    }
                } else if(sub.hasBreak_BreakBefore && rect != null){

                    // The other break-before form only matches by id, falling back to the next
                    // page area in document order, and does not count occurrences.
                    targetPageArea = getSpecificPageArea(sub.beforeTargetStr,pageAreas);

                    //if pageArea cannot be found, get next one
                    if(targetPageArea == null){
                        int index = 0;
                        for (int i = 0;i<pageAreas.size();i++) {
                            if((pageBreaks.lastEntry().getValue()).isSameNode(pageAreas.get(i))){
                                index  = i;
                                break;
                            }
                        }
                        if(pageAreas.size() > index+1) {
                            targetPageArea = pageAreas.get(index + 1);
                        } else {
                            targetPageArea = (pageBreaks.lastEntry().getValue());
                        }
                    }

                    pageBreaks.put((int)(rect.getY() + marginTop), targetPageArea);
                }

                if (sub.hasBreakAfter && rect != null) {

                    if(sub.targetType != null){
                        targetPageArea = getSpecificPageArea(sub.afterTargetStr,pageAreas,sub.targetType.hashCode());
                    } else {
                        targetPageArea = getSpecificPageArea(sub.afterTargetStr,pageAreas);
                    }

                    if (targetPageArea == null) {
                        targetPageArea = pageBreaks.get(pageBreaks.lastEntry().getKey());//fall back to the last page area
                    }
                    // A break-after sits at the subform's bottom edge. With no match, it keeps the
                    // current page area.
                    pageBreaks.put((int)(rect.getY() + marginTop + heightInPoints), targetPageArea);

                } else if(sub.hasBreak_BreakAfter && rect != null ) {

                    targetPageArea = getSpecificPageArea(sub.afterTargetStr,pageAreas);

                    if (targetPageArea == null) {
                        targetPageArea = pageBreaks.get(pageBreaks.lastEntry().getKey());//fall back to the last page area
                    }

                    pageBreaks.put((int)(rect.getY() + marginTop + heightInPoints), targetPageArea);
                }

            } else {

                //only applied to root level subforms
                if ((sub.hasBreak_BreakBefore || sub.hasBreakBefore) && sub.beforeTargetStr != null) {

                    //get specific target pageArea
                    Node pageArea = getSpecificPageArea(sub.beforeTargetStr, pageAreas);

                    if (pageArea != null) {

                        // A root-level break-before with a matching target replaces page 1's page
                        // area and counts one occurrence of it.
                        pageBreaks.put(0, pageArea);
                        //Start with child occur of one
                        XPageArea.addOccurConsume(pageArea);
                    }
                }
             }
        }

        /*
         *  Check for EXCL Breaks
         */
        if(isExclGroup(root) || isWidget(root)) {

            Node targetPageArea = pageBreaks.lastEntry().getValue();
            XPageArea page = new XPageArea(targetPageArea);
            double contentHeight = page.getContentAreaRect().getH();
            // The current page starts at this break and can hold contentHeight points of content.
            int widgetAddPlaceHeight = (int) (pageBreaks.lastEntry()).getKey();

            XBox proxy = new XBox(root);
            if (!XBox.isPageAreaFamily(root) && !XBox.hiddenOrInactive(root)) {

                XRect rect = XBox.getCustomGlobalPosition(root);
                double marginTop = XBox.getHeirachyMarginTop(root);
                double marginBot = XBox.getHeirachyMarginBottom(root);

                if(rect!=null) {
                    rect.moveFromY(marginTop);
                    // Truncated to whole points. A widget whose bottom passes the page end is
                    // either split, if it is multiline text, or moved to start a new page.
                    double correspondingPageBreak_Y = (int) (rect.getY() + proxy.getCalculatedHeight());
                    if ((correspondingPageBreak_Y) > widgetAddPlaceHeight + contentHeight) {
                        /*
                         * split multiline text across the page break
                         */
                        boolean flag = false;
                        String str = XBox.getCustomData(root);
                        if (proxy.isContainMultiline() && str!= null) {

                            double lineHeight = 14;
                            lineHeight = getJavaLineHeight(proxy.getFormFontInfo(), str);
                            HashMap<Integer,String> fp = getTotalLinesMap(proxy.getW() - proxy.getMarginLeft() - proxy.getMarginRight(), str, proxy.getFormFontInfo());
                            double ht = fp.size() * lineHeight;

                            // For a page ending at 700 and a widget at 680 with height 60 and line
                            // height 12, overdraw is 40 and the visible height 20, so 1 line
                            // stays. The remaining lines move into a clone.
                            double overdraw = correspondingPageBreak_Y - (widgetAddPlaceHeight + contentHeight);
                            double visibleHeight = proxy.getCalculatedHeight() - overdraw;
                            int lineCount = (int)(visibleHeight / lineHeight);


                            String data = "";
                            String overflow = "";
                            for (int i = 1;i<= fp.size();i++) {

                                String dribble = fp.get(i);

                                if (i <= lineCount) {
                                    data += dribble + "\n";
                                } else {
                                    overflow += dribble + "\n";
                                }

                            }

                            // The clone is a sibling inserted after this node. getChildNodes is
                            // live, so the parent's walk reaches the clone next and may split it
                            // again.
                            Node cloneB = root.cloneNode(true);
                            insertAfterCurrent(cloneB, root);
                            XBox.addCustomData(cloneB, overflow);
                            XBox.addCustomGlobalHeight(cloneB,proxy.getCalculatedHeight() - (lineCount * lineHeight));
                            XBox.addGivenCoords(cloneB, "y", 0);
                            // The clone starts one point below the page end and keeps the original
                            // x. Its height is the original height less the kept lines.
                            XBox.addCustomGlobalPosition(cloneB,XBox.getCustomGlobalPosition(root).getX(), widgetAddPlaceHeight + contentHeight + 1);

                            // The stub suffix is built by joining strings, so a break at 0 and
                            // content height 700.0 give "[stub]0700.0".
                            XBox.addCustomName(cloneB,XBox.getCustomName(root) + "[stub]" + widgetAddPlaceHeight + contentHeight);
                            flag = true;


                            XBox.addCustomGlobalHeight(root,((lineCount)*lineHeight));
                            XBox.addCustomData(root, data);

                            //so the float on page can be found..
                            (pageBreaks).put((int) (widgetAddPlaceHeight+contentHeight), targetPageArea);


                        }

                        // Without a split, the next page starts at the widget's own y when it
                        // begins inside this page, otherwise at the page end.
                        if(!flag){
                            //widget component does not carry over
                            if((rect.getY()) < widgetAddPlaceHeight + contentHeight){
                                (pageBreaks).put((int) (rect.getY()), targetPageArea);
                            } else {
                                (pageBreaks).put((int) (widgetAddPlaceHeight + contentHeight), targetPageArea);
                            }
                        }

                    }
                }
            }
        }

        /*
         *  Recursive
         */
        NodeList nd = root.getChildNodes();
        for (int i = 0; i < nd.getLength(); i++) {
            fillPageBreakPoints(nd.item(i), pageAreas, pageBreaks,nodeWavedDepth);
        }
    }

    /**
     * Pre-order, so parents get their global position before their children, and
     * findRelativePosition reads the parent's. Elements that belong to a page area are recomputed
     * on every visit; others are only computed once.
     */
    private static void fillGlobalPosition(Node root){

        if(    XBox.getCustomGlobalPosition(root)==null
             &&    !XBox.isPageAreaFamily(root)
             &&    (isContainer(root) || isWidget(root))){

            XRect rect = findRelativePosition(root);
            if(rect != null){
                XBox.addCustomGlobalPosition(root, rect.getX(), rect.getY());
            }


        } else if(XBox.isPageAreaFamily(root) && (isContainer(root) || isWidget(root))){

            XRect rect = findPageAreaFamilyRelativePosition(root);
            if(rect != null){
                XBox.addCustomGlobalPosition(root, rect.getX(), rect.getY());
            }

        }

        NodeList nd = root.getChildNodes();
        for (int i = 0; i < nd.getLength(); i++) {
            fillGlobalPosition(nd.item(i));
        }
    }

    /**
     * Takes the node's own x and y when its page set comes before its parent. Otherwise it is
     * placed like any other element.
     */
    private static XRect findPageAreaFamilyRelativePosition(final Node pageAreaRef){

        if(XBox.isPageSetBeforeParent(pageAreaRef)){
            XBox box = new XBox(pageAreaRef);
            return new XRect(box.getX(),box.getY());
        } else {
            return findRelativePosition(pageAreaRef);
        }
    }

    /**
     * The offset inside the parent comes from the parent's layout. It is then shifted by the
     * parent's global position. Without a visible parent the element's own x and y are used. A
     * hidden or inactive parent gives null, so no position is stored.
     */
    private static XRect findRelativePosition(final Node formComp){

        XRect shift = null;
        Node parentForm = XBox.getVisibleParentForm(formComp);

        if(parentForm == null){
            XBox box = new XBox(formComp);
            return new XRect(box.getX(),box.getY());
        } else {
            if(XBox.hiddenOrInactive(parentForm)) return null;
        }
        XBox.XLayout parentLayout = XBox.findLayout(parentForm);

        shift = new XRect();
        XRect parentRect;

        /*
         *  parent form exclGroup has special formHeight -> constructed from widget dimension
         */
        if(isExclGroup(formComp.getParentNode())){

            Node parent = formComp.getParentNode();
            parentRect = XBox.getCustomGlobalPosition(parent);

            // In an exclusive group laid out left to right, the group's position is moved right by
            // the width of every widget before this one.
            if(XBox.findLayout(parent) == XBox.XLayout.LEFTRIGHTTB){
                NodeList nodeList = parent.getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node childL = nodeList.item(i);
                    if(isWidget(childL)){
                        if(formComp.isSameNode(childL)){
                            break;
                        } else {
                            XBox box1 = new XBox(childL);
                            parentRect.moveFromX(box1.getW());
                        }
                    }
                }
            }


        } else if(formComp.getParentNode().getNodeName().hashCode()==3002509){
            //its area...
            parentRect = XBox.getCustomGlobalPosition(formComp.getParentNode());
            // Inside this container type the container's own layout decides the offset.
            parentLayout = XBox.findLayout(formComp.getParentNode());
        } else {
            //get form parent
            parentRect = XBox.getCustomGlobalPosition(parentForm);
        }

        // Layouts not listed leave an empty rectangle, so the element sits at the parent's origin.
        switch (parentLayout) {
            case LEFTRIGHTTB:

                shift = findLocationLeftToRight(formComp);
                break;
            case RIGHTLEFTTB:

                shift = findLocationRightToLeft(formComp);
                break;
            case TB:

                shift = findLocationTB(formComp);
                break;
            case POSITION:

                shift = findLocationPosition(formComp);
                break;
            case TABLE:

                shift = findLocationTable(formComp);
                break;
            case ROW:

                shift = findLocationRow(formComp);
                break;
        }

        /*
         *  Adjust Coordinates
         */

        if(parentRect !=null) {
            shift.moveFromX(parentRect.getX());
            shift.moveFromY(parentRect.getY());

        }

        return shift;
    }

    /**
     * Top-to-bottom stacking: y is the sum of the heights of all earlier children. Nested forms
     * use the height stored by fillDynamicFormHeight, others their calculated height, so a
     * preceding subform of 100 and a field of 20 give 120.
     */
    private static XRect findLocationTB(final Node formComp){

        Node visibleParent = XBox.getVisibleParentForm(formComp);
        XRect thisRect = new XRect();

        for (int i = 0; i < visibleParent.getChildNodes().getLength(); i++) {

            Node childL = visibleParent.getChildNodes().item(i);
            XBox childProx = new XBox(childL);

            /* return if you've found the element
             */
            if(childL.isSameNode(formComp)){
                return thisRect;
            }

            if(isFormContainer(childL)){
                thisRect.moveFromY(XBox.getCustomGlobalHeight(childL));
            } else {
                thisRect.moveFromY(childProx.getCalculatedHeight());
            }

        }

        return thisRect;
    }

    //TODO exclGroup horizontal location may get wrong
    private static XRect findLocationLeftToRight(Node formComp){

        // Flow layout: earlier containers and widgets are placed along a row whose usable width is
        // the parent width less its margins. A row wraps when x plus width, truncated to an int,
        // exceeds it; a width of 0 never wraps.
        Node visibleParent = XBox.getVisibleParentForm(formComp);
        XBox parentForm = new XBox(visibleParent);

        /*
         *  top level form without width is laid out top to bottom
         */

        if((visibleParent.getFirstChild().getNodeName().hashCode()==-803560621)
            && (XBox.getVisibleParentForm(visibleParent) == null) && !parentForm.hasW){
            // A top-level form whose first child has this hash and which has no width is stacked
            // top to bottom instead.
            return findLocationTB(formComp);
        }


        /*
         * WIDTH consumable, How much width the parent box has left
         */
        double W = (parentForm.getW()) - parentForm.getMarginLeft() - parentForm.getMarginRight();
        XRect thisRect = new XRect();
        //TEMP RECT includes the currentRowX and currentRowY
        XRect tempRect = new XRect();

        for (int i = 0; i < visibleParent.getChildNodes().getLength(); i++) {

            Node childL = visibleParent.getChildNodes().item(i);

            if(    isContainer(childL)
                    || isWidget(childL)){

                XBox proxy = new XBox(childL);
                double rawDim = 0;
                double scanHeight = 0;

                switch (childL.getNodeName().hashCode()){
                    case -1867994364:
                        rawDim = findFormWidth(childL);
                        scanHeight = findFormHeight(childL);
                        break;
                    case 471239358:
                        rawDim = findFormWidth(childL);
                        scanHeight = findFormHeight(childL);
                        break;
                    case 1644111747:
                        if(proxy.getW() == 0) {
                            for (int j = 0; j < childL.getChildNodes().getLength(); j++) {
                                rawDim += new XBox(childL.getChildNodes().item(j)).getW();
                            }
                        } else {
                            rawDim = proxy.getW();
                        }
                        if(proxy.getH() == 0){
                            for(int j = 0;j<childL.getChildNodes().getLength();j++){
                                XBox highestBox = new XBox(childL.getChildNodes().item(j));
                                scanHeight = (scanHeight>highestBox.getCalculatedHeight())?scanHeight:highestBox.getCalculatedHeight();
                            }
                        } else {
                            scanHeight = proxy.getH();
                        }
                        break;
                    default:

                        // Hidden or inactive elements take no space in the row.
                        rawDim = (proxy.isHidden || proxy.isInactive) ? 0 : proxy.getW();
                        scanHeight = (proxy.isHidden || proxy.isInactive) ? 0 : proxy.getCalculatedHeight();
                }

                /*
                 * return if you've found the element
                 */
                if(childL.isSameNode(formComp)){
                    // With usable width 200 and earlier widths 80 and 80, x is 160; a target of
                    // width 60 reaches 220, so it moves to x 0 below the tallest element of the
                    // row.
                    if(((int) (tempRect.getX() + rawDim)) > W && W!=0){
                        thisRect.moveFromY(tempRect.getY() + tempRect.getH());//move the separate rect.
                    } else {
                        thisRect.moveFromX(tempRect.getX());//shift horizontal
                        thisRect.moveFromY(tempRect.getY());//shift vertical
                    }

                    return thisRect;
                }

                /*
                 * Add width, wrap to next row if it does not fit
                 */
                if(((int) (tempRect.getX() + rawDim)) > W && W!= 0) {
                    //move vertical
                    tempRect.moveFromY(tempRect.getH());
                    // The wrapping element starts the new row, so x becomes its width and the row
                    // height becomes its height.
                    tempRect.setH(scanHeight);
                    tempRect.setX(rawDim);
                } else {
                    tempRect.moveFromX(rawDim);//move to the right
                    tempRect.setH( (scanHeight>tempRect.getH())?scanHeight:tempRect.getH());
                }
            }
        }
        return thisRect;
    }

    /**
     * Same row flow as left to right, but a fitting target adds its own x to the row x. Group
     * heights use the plain box height instead of the calculated one.
     */
    private static XRect findLocationRightToLeft(Node formComp){
        Node visibleParent = XBox.getVisibleParentForm(formComp);
        XBox parentForm = new XBox(visibleParent);

        double W = (parentForm.getW()) - parentForm.getMarginLeft() - parentForm.getMarginRight();
        XRect thisRect = new XRect();
        XRect tempRect = new XRect();
        for (int i = 0; i < visibleParent.getChildNodes().getLength(); i++) {
            Node childL = visibleParent.getChildNodes().item(i);
            if(    isContainer(childL)
                    || isWidget(childL)){

                XBox proxy = new XBox(childL);
                double rawDim = 0;
                double scanHeight = 0;

                switch (childL.getNodeName().hashCode()){
                    case -1867994364:
                        rawDim = findFormWidth(childL);
                        scanHeight = findFormHeight(childL);
                        break;
                    case 471239358:
                        rawDim = findFormWidth(childL);
                        scanHeight = findFormHeight(childL);
                        break;
                    case 1644111747:
                        if(proxy.getW() == 0) {
                            for (int j = 0; j < childL.getChildNodes().getLength(); j++) {
                                rawDim += new XBox(childL.getChildNodes().item(j)).getW();
                            }
                        } else {
                            rawDim = proxy.getW();
                        }
                        if(proxy.getH() == 0){
                            for(int j = 0;j<childL.getChildNodes().getLength();j++){
                                XBox highestBox = new XBox(childL.getChildNodes().item(j));
                                scanHeight = (scanHeight>highestBox.getH())?scanHeight:highestBox.getH();
                            }
                        } else {
                            scanHeight = proxy.getH();
                        }
                        break;
                    default:

                        rawDim = proxy.getW();
                        scanHeight = proxy.getCalculatedHeight();
                }

                /*
                 * return if you've found the element
                 */
                if(childL.isSameNode(formComp)){

                    if(((int) (tempRect.getX() + rawDim)) > W && W!=0){
                        thisRect.moveFromY(tempRect.getY() + tempRect.getH());//move the separate rect.
                    } else {
                        XBox tempProxy = new XBox(formComp);
                        thisRect.moveFromX((tempRect.getX() + tempProxy.getX()));//get bottom right width x offset
                        thisRect.moveFromY(tempRect.getY());//shift vertical
                    }

                    return thisRect;
                }

                /*
                 * Add width, wrap to next row if it does not fit
                 */
                if(((int) (tempRect.getX() + rawDim)) > W && W!= 0) {
                    //move vertical
                    tempRect.moveFromY(tempRect.getH());
                    tempRect.setH(scanHeight);
                    tempRect.setX(rawDim);
                } else {
                    tempRect.moveFromX(rawDim);//move to the right
                    tempRect.setH( (scanHeight > tempRect.getH())?scanHeight:tempRect.getH());
                }
            }
        }
        return thisRect;
    }


    /**
     * Only nested forms get an offset: y is the sum of earlier nested forms' heights plus their
     * top margins, and x stays 0.
     */
    private static XRect findLocationTable(Node formComp){

        XRect tempRect = new XRect();
        if(isFormContainer(formComp)){

            Node parent = formComp.getParentNode();

            for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
                Node childL = parent.getChildNodes().item(i);

                //found your element
                if(childL.isSameNode(formComp)){

                    return tempRect;
                }

                if(isFormContainer(childL)){
                    XBox proxy = new XBox(childL);
                    tempRect.moveFromY(findFormHeight(childL)+proxy.getMarginTop());
                }
            }

        }


        return tempRect;
    }

    /**
     * Absolute layout: the element's own two coordinate attributes, converted to points, give the
     * offset.
     */
    private static XRect findLocationPosition(Node formComp){

        double X = 0, Y = 0;
        if(formComp.hasAttributes()){
            for (int i = 0; i < formComp.getAttributes().getLength(); i++) {
                Node attW = formComp.getAttributes().item(i);
                switch (attW.getNodeName().hashCode()){
                    case 120:
                        X = XFAUtils.convertToPoints(attW.getNodeValue());
                        break;
                    case 121:
                        Y = XFAUtils.convertToPoints(attW.getNodeValue());
                        break;
                }
            }
        }

        return new XRect( X, Y);
    }

    /**
     * For a cell in a row, the element's h and minH are set to the row height, for example
     * "24.0pt". When the table has columnWidths, the cell's x is the sum of earlier cells' column
     * widths and its w is its own span.
     */
    private static XRect findLocationRow(Node formComp){
        /*
         *  case for form components in row, should evaluate height
         */
        XRect thisRect = new XRect();

        if(isContainer(formComp) || isWidget(formComp)){

            Node visibleParent = XBox.getVisibleParentForm(formComp);
            XBox proxy = new XBox(visibleParent);

            thisRect.moveFromY(proxy.getMarginTop());

            double rowHeight = findFormHeight(visibleParent);
            Element e1 = (Element)formComp;
            e1.setAttribute("h",String.valueOf(rowHeight)+"pt");
            e1.setAttribute("minH",String.valueOf(rowHeight)+"pt");

            Node exclGroupParent = XBox.getVisibleParentForm(visibleParent);
            Node columnWidths = exclGroupParent.getAttributes().getNamedItem("columnWidths");
            //Widths wanted
            if(columnWidths != null) {
                String widths = columnWidths.getNodeValue();

                String[] columns = widths.split(" ");
                double[] column = new double[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    column[i] = XFAUtils.convertToPoints(columns[i]);
                }

                ArrayList<Node> sd = new ArrayList<>();
                for(int i = 0;i<visibleParent.getChildNodes().getLength();i++){

                    Node toAdd = visibleParent.getChildNodes().item(i);
                    if(isWidget(toAdd) || isFormContainer(toAdd)){
                        sd.add(toAdd);
                    }

                }
                int vCount = 0;
                for (int i = 0; i < column.length; i++) {
                    if(sd.size() > i) {

                        Node draw = sd.get(i);

                        int colSpan = 1;
                        for (int j = 0; j < draw.getAttributes().getLength(); j++) {

                            switch (draw.getAttributes().item(j).getNodeName().hashCode()){
                                case 948710634:
                                    // A colSpan attribute must be an integer; -1 spans every
                                    // remaining column.
                                    colSpan = Integer.parseInt(draw.getAttributes().item(j).getNodeValue());
                                    break;
                            }
                        }

                        double W = 0;
                        if(colSpan == -1){
                            for (int spanIndex = i;spanIndex<column.length;spanIndex++){
                                W+=column[spanIndex];
                            }
                        } else if (colSpan == 1){
                            // Column widths converting to 50, 100 and 50 points give the second
                            // single-span cell x 50 and w "100.0pt".
                            W = column[vCount];
                        } else if (colSpan > 1){
                            for (int spanIndex = vCount;spanIndex<((vCount+colSpan));spanIndex++){
                                W+=column[spanIndex];
                            }
                            // A multi-column span moves the column counter past the extra columns
                            // it covers.
                            vCount+=colSpan-1;
                        }

                        if (draw.isSameNode(formComp)) {
                            Element ele = (Element) draw;
                            ele.setAttribute("w",String.valueOf(W) + "pt");
                            return thisRect;
                        } else {
                            thisRect.moveFromX(W);//correct move
                            vCount++;
                        }

                    }
                }





            }
        }

        return thisRect;
    }

    /**
     * Stores a computed height on every node with one of three container hashes. Each height is
     * worked out independently by findFormHeight, so nesting does not change the result.
     */
    private static void fillDynamicFormHeight(Node root){
        switch (root.getNodeName().hashCode()){
            case -1867994364:
                XBox.addCustomGlobalHeight(root,findFormHeight(root));
                break;
            case 471239358:
                XBox.addCustomGlobalHeight(root,findFormHeight(root));
                break;
            case 3002509:
                XBox.addCustomGlobalHeight(root,findFormHeight(root));
                break;
        }

        NodeList nd = root.getChildNodes();
        for (int i = 0; i < nd.getLength(); i++) {
            fillDynamicFormHeight(nd.item(i));
        }
    }

    /**
     * An explicit positive width wins. Otherwise the width comes from the layout: the widest child
     * for stacked and positioned forms (positioned ones also add margins), and the sum of
     * columnWidths for tables and rows, for example 100+50+50=200. Hidden or inactive forms count
     * as 0.
     */
    public static double findFormWidth(Node formNode){

        double maxW = 0;
        double w = 0;
        XBox box, proxy;

        if(XBox.hiddenOrInactive(formNode)) return 0;

        proxy = new XBox(formNode);
        // if containing w
        if(proxy.getW() > 0){
            maxW = proxy.getW();
        } else {
            // if no w

            switch (XBox.findLayout(formNode)){
                case TB:

                    for (int i = 0; i < formNode.getChildNodes().getLength(); i++) {

                        Node childNode = formNode.getChildNodes().item(i);

                        box = new XBox(childNode);

                        if (isFormContainer(childNode)) {
                            w = findFormWidth(childNode);
                        } else {
                            w = box.getW();
                        }

                        maxW = (w > maxW)?w:maxW;
                    }
                    break;
                case POSITION:

                    maxW = proxy.getW();
                    //container lacks W
                    if(maxW == 0) {
                        for (int i = 0; i < formNode.getChildNodes().getLength(); i++) {

                            Node childNode = formNode.getChildNodes().item(i);

                            box = new XBox(childNode);

                            if (isFormContainer(childNode)) {
                                w = findFormWidth(childNode);
                            } else {
                                w = box.getW();
                            }
                            maxW = (w > maxW) ? w : maxW;
                        }
                        maxW = maxW + proxy.getMarginRight() + proxy.getMarginLeft();
                    }


                    break;
                case LEFTRIGHTTB:

                    //Could be calculated with X+Y, might cause error if positioning is 'R2' and 'L2' (over drawing)
                    maxW = proxy.getW();
                    break;
                case RIGHTLEFTTB:

                    maxW = proxy.getW();
                    break;
                case TABLE:

                    Node columns = formNode.getAttributes().getNamedItem("columnWidths");
                    if(columns != null){
                        String[] columnList = columns.getNodeValue().split(" ");
                        double totalWidth = 0;
                        for (String s:columnList) {
                            double dbl = XFAUtils.convertToPoints(s);
                            totalWidth+=dbl;
                        }
                        maxW = totalWidth;
                    } else {
                        //use width given
                        maxW = proxy.getW();
                    }

                    break;
                case ROW:
                    Node parent = formNode.getParentNode();
                    Node parentcolumns = parent.getAttributes().getNamedItem("columnWidths");
                    if(parentcolumns != null){
                        String[] columnList = parentcolumns.getNodeValue().split(" ");
                        double totalWidth = 0;
                        for (String s:columnList) {
                            double dbl = XFAUtils.convertToPoints(s);
                            totalWidth+=dbl;
                        }
                        maxW = totalWidth;
                    } else {
                        maxW = proxy.getW();
                    }
                    break;
                default:
                    break;
            }
        }


        return maxW;
    }


    /**
     * Height by layout. Forms that cannot be displayed, and layouts not listed, count as 0.
     */
    public static double findFormHeight(Node formNode){

        XBox proxy = new XBox(formNode);
        double maxH = 0;

        //check form visible
        if(!proxy.canDisplayWidget(formNode)){
            return 0;
        }

        XBox.XLayout formLay = XBox.findLayout(formNode);

        switch (formLay){
            case TB:

                maxH = findFormHeightTB(formNode);
                break;
            case POSITION:

                maxH = findFormHeightPosition(formNode);

                break;
            case LEFTRIGHTTB:

                maxH = findFormHeightLeftToRight(formNode);
                break;
            case RIGHTLEFTTB:

                maxH = findFormHeightRightToLeft(formNode);
                break;
            case TABLE:

                maxH = findFormHeightTable(formNode);
                break;
            case ROW:

                maxH = findFormHeightRow(formNode);
                break;
        }


        return maxH;
    }
    /**
     * An explicit h wins. Otherwise it adds up each nested form's height plus its top and bottom
     * margins; widgets directly in the table are not counted.
     */
    public static double findFormHeightTable(Node formNode){

        XBox proxy = new XBox(formNode);
        if(proxy.hasH){
            return proxy.getH();
        }

        double maxH = 0;
        for (int i = 0; i < formNode.getChildNodes().getLength(); i++) {

            Node point = formNode.getChildNodes().item(i);

            if ( isFormContainer(point) ) {
                XBox pro = new XBox(point);
                maxH += findFormHeight(point) + pro.getMarginBottom()+pro.getMarginTop();
            }
        }

        return maxH;
    }

    /**
     * An explicit h wins. Otherwise the tallest child gives the row height.
     */
    public static double findFormHeightRow(Node formNode){

        XBox proxy = new XBox(formNode);
        if(proxy.hasH){
            return proxy.getH();
        }

        double maxH = 0;
        for (int i = 0; i < formNode.getChildNodes().getLength(); i++) {

            Node point = formNode.getChildNodes().item(i);

            if ( isFormContainer(point) ) {
                double thisH = findFormHeight(point);
                maxH = (thisH>maxH)?thisH:maxH;
            } else {
                XBox pro = new XBox(point);
                double thisH = pro.getCalculatedHeight();
                maxH = (thisH>maxH)?thisH:maxH;
            }
        }

        return maxH;
    }

    public static double findFormHeightTB(Node formNode){
        double maxH = 0;
        XBox proxy = new XBox(formNode);

        // An explicit h is used, except for elements named "subform", whose height is always
        // summed from their children.
        if(proxy.hasH && !formNode.getNodeName().equals("subform")){
            return proxy.getH();
        }

        for (int i = 0; i < formNode.getChildNodes().getLength(); i++) {

            Node subForm = formNode.getChildNodes().item(i);
            if(    isFormContainer(subForm)
                    || subForm.getNodeName().equals("area")) {
                XBox proxy1 = new XBox(subForm);
                if(proxy1.canDisplayWidget(subForm)){
                    double currentForm = findFormHeight(subForm);//this could be another form container..
                    maxH = maxH + currentForm;
                }
            } else {

                if (isWidget(subForm)) {

                    XBox proxy1 = new XBox(subForm);
                    if (proxy1.canDisplayWidget(subForm)) {
                        double[] comp = proxy1.getXYWH();
                        // A widget adds its y as well as its height, so fields at y 0 and y 5,
                        // each of height 20, give 45 before the margins.
                        maxH = maxH + comp[1] + comp[3];
                    }
                }
            }
        }


        maxH = maxH + proxy.getMarginTop() + proxy.getMarginBottom();

        return maxH;

    }


    /**
     * Works out the height of a row-wrapping layout by laying the children out as the placement
     * code does. A wrap adds the new component's height; a taller component in the same row adds
     * only the difference. Width 200 with A 120x20, B 100x30 and C 50x40 gives 20, then 50 after B
     * wraps, then 60 when C fits but is taller, plus margins.
     */
    public static double findFormHeightLeftToRight(Node formNode){
        XBox proxy = new XBox(formNode);

        if(proxy.hasH){
            return proxy.getH();
        }


        /*
            Get WIDTH
         */
        double formWidth = proxy.getW() - proxy.getMarginLeft()- proxy.getMarginRight();
            //in case there is not width
            if(!proxy.hasW){
                formWidth = 0;
            }



        XBox proxyChild;

        double componentHeight = 0;
        double componentWidth = 0;
        double totalHeight = 0;
        double rowW = 0;
        double rowH = 0;

        for (int i = 0; i < formNode.getChildNodes().getLength(); i++) {

            Node subForm = formNode.getChildNodes().item(i);

            /*
             *  Draw, Subform, Container and FIELD
             */
            if(       isContainer(subForm)
                    ||    isWidget(subForm)){

                //get component height
                if (isFormContainer(subForm)) {
                    proxyChild = new XBox(subForm);
                    if (proxyChild.canDisplayWidget(subForm)) {
                        componentHeight = findFormHeight(subForm);
                        componentWidth = findFormWidth(subForm);
                    } else {
                        componentHeight = 0;
                        componentWidth = 0;
                    }
                } else {
                    proxyChild = new XBox(subForm);
                    if (proxyChild.canDisplayWidget(subForm)) {
                        componentHeight = proxyChild.getCalculatedHeight() ;
                        componentWidth = proxyChild.getW() ;
                    } else {
                        componentHeight = 0;
                        componentWidth = 0;
                    }
                }


                /*
                 *  Try and make it fit in row
                 */
                if(totalHeight == 0){
                    totalHeight = componentHeight;
                    rowH = componentHeight;
                    rowW = componentWidth;
                } else {

                    //check if it fits in row...
                    if (((int) (rowW + componentWidth)) > formWidth && formWidth != 0) {
                        totalHeight += componentHeight;
                        rowW = componentWidth;
                        rowH = componentHeight;
                    } else {
                        //adjust rowW
                        rowW += componentWidth;
                        //adjust rowH
                        if (componentHeight > rowH) {
                            totalHeight += (componentHeight - rowH);
                            rowH = componentHeight;
                        }
                    }
                }
            }
        }
        totalHeight = totalHeight + proxy.getMarginBottom() + proxy.getMarginTop();

        return totalHeight;
    }

    public static double findFormHeightRightToLeft(Node formNode){
        return findFormHeightLeftToRight(formNode);
    }

    /**
     * An explicit h wins. Otherwise it takes the lowest bottom edge: nested forms' heights, or
     * widgets' y plus height with margins, plus this form's margins.
     */
    public static double findFormHeightPosition(Node formNode){

        XBox proxy = new XBox(formNode);

        if(proxy.hasH){
            return proxy.getH();
        }

        double maxH = 0;
        for (int i = 0; i < formNode.getChildNodes().getLength(); i++) {

            Node formChild = formNode.getChildNodes().item(i);

            if(isFormContainer(formChild)){
                double currentForm = findFormHeight(formChild);
                maxH = (currentForm>maxH)?currentForm:maxH;
            } else {
                double[] dims = new XBox(formChild).getXYWHwithMargin();
                maxH = ((maxH>(dims[1]+dims[3]))?maxH:dims[1]+dims[3]);
            }
        }


        maxH = maxH + proxy.getMarginTop() + proxy.getMarginBottom();

        return maxH;
    }





    /**
     *  Static calculators and assistive Static methods
     */
    public static void insertAfterCurrent(Node newNode, Node currNode){
        // -> case ... last case nextSibling is null


        Node insertingAfter = currNode;
        // With no next sibling the node is appended; either way it lands right after currNode.
        // currNode must have a parent.
        if(insertingAfter.getNextSibling() == null){
            insertingAfter.getParentNode().appendChild(newNode);
        } else {
            insertingAfter.getParentNode().insertBefore(newNode, insertingAfter.getNextSibling());
        }
    }

    private static double getJavaLineHeight(XFontInfo info, String gh){
        // The weight is used as the AWT style, 0 plain, 1 bold and 2 italic. The identity
        // transform without antialiasing gives layout metrics at the nominal size.
        Font font = new Font(info.getTypeFace(),info.getWeight(),info.getSize());
        AffineTransform affinetransform = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(affinetransform,false,false);
        return (font.getLineMetrics(gh,frc)).getHeight();
    }

    private static double getJavaFontTotalWidth(XFontInfo info, String gh){
        Font font = new Font(info.getTypeFace(),info.getWeight(),info.getSize());
        AffineTransform affinetransform = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(affinetransform,false,false);
        Rectangle2D r = font.getStringBounds(gh, frc);
        return r.getWidth();
    }

    /**
     * Wraps text by AWT width. Input lines are split first; a whole line is kept when it fits or
     * the width is below 1. Otherwise characters are added until the width reaches the limit, then
     * the segment is cut at its last space. At 10 points per character and width 50, "aaaa bbbb"
     * gives 1:"aaaa" and 2:"bbbb". Keys run from 1 in order.
     */
    private static HashMap<Integer, String> getTotalLinesMap(double lineBoundingWidth, String line, XFontInfo inf){


        HashMap<Integer, String> lines = new HashMap<>();
        //stores exdata line breaks by acrobat
        ArrayList<String> footPrints = new ArrayList<>();
        Scanner st = new Scanner(line);
        // hasNext needs a token, so trailing blank lines are dropped, and an empty string gives no
        // lines and therefore height 0.
        while(st.hasNext()){
            footPrints.add(st.nextLine());
        }


        for(String line1:footPrints){

            //do not change lines for no space and no exdata line-breaks
            if ( (lineBoundingWidth > getJavaFontTotalWidth(inf, line1))
                    || (lineBoundingWidth < 1.0d) ) {
                lines.put(lines.size()+1, line1);
                continue;
            }

            String lineSect = "";
            double totalWidth = 0;
            for (int i = 0; i < line1.length(); i++) {
                //line is full
                if(totalWidth>= lineBoundingWidth){
                    lineSect+=line1.charAt(i);
                    //check if it exceeds line size
                    if(lineSect.endsWith(" ")
                            || lineSect.endsWith(".") || (i+1 == line1.length()) || (lineSect.indexOf(' ')==-1) ){
                        lines.put(lines.size()+1, lineSect);

                        lineSect = "";
                        totalWidth = 0;
                    } else {
                        String frontStr  = lineSect;
                        String slicedStr = frontStr.substring(0,frontStr.lastIndexOf(' '));

                        //put front half to lines, keep the remaining word
                        lines.put(lines.size()+1, slicedStr);

                        //get remaining back to lineSect, reset totalWidth
                        lineSect = frontStr.substring(frontStr.lastIndexOf(' ')+1);
                        // The part after the last space moves to the next line, and its width is
                        // measured again.
                        totalWidth = getJavaFontTotalWidth(inf, lineSect);
                    }


                } else {
                    totalWidth += getJavaFontTotalWidth(inf, String.valueOf(line1.charAt(i)));
                    lineSect += line1.charAt(i);
                }
            }


            // A leftover segment narrower than one point is dropped.
            if (totalWidth > 1.0d){
                lines.put(lines.size()+1,lineSect);
            }
        }






        return lines;
    }






    /**
     * Tries the decoder's fonts, then the cache, then builds the font with getFont. When building
     * fails or the font reports it was not substituted, Arial is used. The result is cached under
     * the looked-up name even when Arial took its place.
     */
    public static PdfFont resolveFont(XFontInfo info, PdfStreamDecoder dc, Map beenAdded, PdfFontFactory fFactory){

        String embeddedFontName = getEmbeddedFontNameXFA(info.getTypeFace(), info.getWeight(), dc);

        PdfFont font = null;

        if(dc != null) {
            font = dc.resolveFont(embeddedFontName);
        }

        if (font == null) {
            font = (PdfFont) beenAdded.get(embeddedFontName);
        }
            if( font == null){

                font = getFont(embeddedFontName, fFactory);
                if(font == null || !font.isFontSubstituted()) {
                    font = getFont("Arial", fFactory);
                }

                beenAdded.put(embeddedFontName, font);
            }

        return font;
    }

    //TODO   Some font encoding type may cause chars to be lost

    public static double getPdfFontTotalWidth(XFontInfo info, String words, PdfStreamDecoder dc, Map beenAdded, PdfFontFactory fFactory){

        // Each character's glyph width is multiplied by the point size. Characters above 255 are
        // passed as themselves, others are mapped through StandardFonts with encoding 2.
        final PdfFont font = resolveFont(info,dc,beenAdded, fFactory);

        double totalWidth = 0;
        String word;
        for (int i = 0; i < words.length(); i++) {
            char decodedChar = words.charAt(i);
            //exceeds 255... add word manually
            if(decodedChar > 255){
                char ch = words.charAt(i);
                word = String.valueOf(ch);
            } else {
                word = StandardFonts.getUnicodeChar(2, decodedChar);
            }
            float dval = font.getGlyphWidth(word, decodedChar, String.valueOf(decodedChar));
            int textSize = info.getSize();
            double wX = dval*textSize;


            totalWidth += wX;
        }
        return totalWidth;
    }

    /**
     * Wraps the face name in a FontObject, under two name keys plus a fixed constant, so the
     * factory can build a PdfFont without a PDF dictionary. Returns null when the factory throws
     * PdfException.
     */
    public static PdfFont getFont(String fontname, PdfFontFactory fFactory){

        PdfObject pdfObject = new FontObject("1 0 R");
        //set settings... use fontobject as wrapper
        pdfObject.setName(678461817, fontname);
        pdfObject.setName(879786873, fontname);
        pdfObject.setConstant(1147962727, 1228944677);

        PdfFont font = null;
        try {
            font = fFactory.createFont(pdfObject, fontname, new ObjectStore(), true, null,false);

            //fix substitution
            if(StandardFonts.isStandardFont(fontname,true)) {
                font.putFontEncoding(2);
            }
        } catch (PdfException p) {
            p.printStackTrace();
        }

        return font;
    }
    /**
     * Turns an XFA face and style into a PostScript-style name. Times New Roman styles 0 to 2 map
     * to fixed names. Other faces lose their spaces and get -Regular, -Bold or -It, so "Book Face"
     * bold becomes "BookFace-Bold". Without a decoder the result is always "Arial".
     */
    public static String getEmbeddedFontNameXFA (String fontName, int fontStyle, PdfStreamDecoder dc) {

        if(fontName.equals("Times New Roman")) {
            switch (fontStyle) {
                case 0:
                    return "TimesNewRomanPSMT";
                case 1:
                    return "TimesNewRomanPS-BoldMT";
                case 2:
                    return "TimesNewRomanPS-ItalicMT";
            }
        }

        String result = fontName.replace(" ", "");
        String split = "";
        String finalFont = "";
        String style = "";
        if(fontStyle==0){
            style="Regular";
        } else if(fontStyle==1){
            style="Bold";
        } else if(fontStyle==2){
            style="It";
        }

        finalFont = result+"-"+style;

        /*
         *  match similar find, with a little bit of precedence
         */
        if(dc!=null){
            // An exact match in either font cache of the decoder is used as is.
            if(dc.getObjectCache().resolvedFonts.containsKey(finalFont) || dc.getObjectCache().unresolvedFonts.containsKey(finalFont)){
                result = finalFont;
            } else {

                // Otherwise the last key that starts with the name and contains the style wins.
                // Resolved fonts are scanned last, so they take priority; after a match, later
                // keys are tested against the matched name.
                for (String str:(Set<String>) dc.getObjectCache().unresolvedFonts.keySet()) {
                    if(str.startsWith(result)){
                        if(str.contains(style)){
                            result = str;
                        }
                    }
                }

                //references case
                for (String str:(Set<String>) dc.getObjectCache().resolvedFonts.keySet()) {
                    if(str.startsWith(result)){
                        if(str.contains(style)){
                            result = str;
                        }
                    }

                }
            }
        }else{
            result="Arial";
        }




        return result;
    }
    /**
     * Adds up each character's PDF width times the point size. A character that throws is skipped,
     * and a null font makes every call throw.
     */
    public static double getTempTotalWidth(XFontInfo info, String words, PdfStreamDecoder dc, Map beenAdded, PdfFontFactory fFactory){

        double totalWidth = 0;

        PdfFont font = resolveFont(info, dc, beenAdded, fFactory);

        char[] chars = words.toCharArray();
        for (int i = 0; i < chars.length; i++) {

            try {

                float dval = font.getWidth(words.charAt(i));
                double wX = dval * info.getSize();
                totalWidth += wX;
            } catch (Exception e) {
                continue;
            }
        }

        // With a total of 0, AWT string bounds for the same face, style and size are used instead.
        if(totalWidth == 0) {
            Font font1 = new Font(info.getTypeFace(), info.getWeight(), info.getSize());
            AffineTransform affinetransform = new AffineTransform();
            FontRenderContext frc = new FontRenderContext(affinetransform, false, false);
            Rectangle2D r = font1.getStringBounds(words, frc);
            totalWidth = r.getWidth();
        }
        return totalWidth;
    }


    /**
     * The same wrapping as getTotalLinesMap, but widths come from getTempTotalWidth with PDF
     * fonts, so the line count follows the fonts in the file.
     */
    public static HashMap<Integer, String> getTotalLines(double lineBoundingWidth, String line, XFontInfo inf,PdfStreamDecoder dc,Map beenAdded, PdfFontFactory fFactory){

        HashMap<Integer, String> lines = new HashMap<>();
        //stores exdata line breaks by acrobat
        ArrayList<String> footPrints = new ArrayList<>();
        Scanner st = new Scanner(line);
        while(st.hasNext()){
            footPrints.add(st.nextLine());
        }


        for(String line1:footPrints){

            //do not change lines for no space and no exdata line-breaks
            if ( (lineBoundingWidth > getTempTotalWidth(inf, line1, dc, beenAdded, fFactory))
                    || (lineBoundingWidth < 1.0d) ) {
                lines.put(lines.size()+1, line1);
                continue;
            }

            String lineSect = "";
            double totalWidth = 0;
            for (int i = 0; i < line1.length(); i++) {
                //line is full
                if(totalWidth>= lineBoundingWidth){
                    lineSect+=line1.charAt(i);
                    //check if it exceeds line size
                    if(lineSect.endsWith(" ")
                            || lineSect.endsWith(".") || (i+1 == line1.length()) || (lineSect.indexOf(' ')==-1) ){
                        lines.put(lines.size()+1, lineSect);

                        lineSect = "";
                        totalWidth = 0;
                    } else {
                        String frontStr  = lineSect;
                        String slicedStr = frontStr.substring(0,frontStr.lastIndexOf(' '));

                        //put front half to lines, keep the remaining word
                        lines.put(lines.size()+1, slicedStr);

                        //get remaining back to lineSect, reset totalWidth
                        lineSect = frontStr.substring(frontStr.lastIndexOf(' ')+1);
                        totalWidth = getTempTotalWidth(inf, lineSect, dc, beenAdded, fFactory);
                    }


                } else {
                    totalWidth += getTempTotalWidth(inf, String.valueOf(line1.charAt(i)), dc, beenAdded, fFactory);
                    lineSect += line1.charAt(i);
                }
            }


            if (totalWidth > 1.0d){
                lines.put(lines.size()+1,lineSect);
            }

        }






        return lines;
    }
    public String getJPedalEcmaScript(){

        InputStream internal = this.getClass().getResourceAsStream("/com/fenrevia/pdf/acroforms/xfa/res/js/jpedalES.js");
        // The \A delimiter reads the whole resource as one token, and an empty resource gives "".
        // The resource must be on the class path.
        Scanner s = new Scanner(internal).useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";

        try {
            internal.close();
        } catch (IOException e) {
            /**/}

        return result;
    }
    public String getJPedaLEcmaScript_357(){

        // Loads the XML script library that executeEvents evaluates before building its XML
        // object.
        InputStream internal = this.getClass().getResourceAsStream("/com/fenrevia/pdf/acroforms/xfa/res/js/ecma357.txt");
        Scanner s = new Scanner(internal).useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";

        try {
            internal.close();
        } catch (IOException e) {
            /**/}

        return result;
    }


    public String getEcmaScriptDOM(){

        // Loads the DOM library that defines XFAModel and JXML for executeEventsJXML.
        InputStream internal = this.getClass().getResourceAsStream("/com/fenrevia/pdf/acroforms/xfa/res/js/ecmaDOM.txt");
        Scanner s = new Scanner(internal).useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";

        try {
            internal.close();
        } catch (IOException e) {
            /**/}

        return result;
    }


    /*
     *  Reads the psMap font names from the config
     */
    public void addPSNamesForMapping(){

        byte[] configData = getXFA(1043741046);
        if(configData != null){

            DocumentBuilderFactory dbFactory = newSafeFactory();
            dbFactory.setIgnoringElementContentWhitespace(true);
            dbFactory.setNamespaceAware(false);

            try {
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document templateDoc = dBuilder.parse(new ByteArrayInputStream(configData));
                NodeList nd = templateDoc.getElementsByTagName("psMap");
                for (int i = 0; i < nd.getLength(); i++) {
                    Element childNodes = (Element) nd.item(i);

                    NodeList nc = childNodes.getElementsByTagName("font");
                    for (int j = 0; j < nc.getLength(); j++) {

                        Element fonty = (Element)nc.item(j);
                        String typeF = fonty.getAttribute("typeface");
                        String psN = fonty.getAttribute("psName");

                        if(!typeF.isEmpty()) {
                            if(!psN.isEmpty()){
                            }
                        }

                    }
                }

            } catch (Exception e){

            }
        }
    }

    /**
     * Serialises a document without a declaration and returns "" if the transform fails.
     */
    public static String getDocumentAsString(Document doc){
        String docString = "";
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter wr = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(wr));
            docString = wr.getBuffer().toString();
        } catch (Exception f){
        }
        return docString;
    }
}
