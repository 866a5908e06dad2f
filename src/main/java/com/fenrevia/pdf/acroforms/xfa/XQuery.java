/*
 * Binds an XFA template to its dataset by stamping SOM-style path attributes onto DOM elements and
 * cloning subforms for their occurrence counts, alongside XPath and tag finders and XML printing
 * helpers. combineDataWithTemp drives the merge: fillSOM labels subforms and subform sets,
 * datasetToSomBind labels the dataset, and dynamic subforms are cloned to match min/initial or the
 * number of matching data records. Min-zero subforms are then hidden, and exclusion groups and
 * fields are labelled and filled from the dataset by walking getDataBindName paths through it. The
 * jSomBind attribute is the shared state: a node's full path is built by joining its ancestors'
 * values, so ancestors must be labelled before descendants are read. All methods change the passed
 * documents in place.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Query and binding helpers for XFA template and dataset document models.
 */
public class XQuery {

    /**
     * Tag names matched by the finders and selected by fillSOM's switch; getElementsByTagName and
     * XPath compare them case-sensitively.
     */
    public static final String FIELD_STRING = "field";
    public static final String EXCLGROUP_STRING = "exclGroup";
    public static final String DRAW_STRING = "draw";
    public static final String SUBFORM_STRING = "subform";
    public static final String SUBFORMSET_STRING = "subformSet";
    public static final String PROTO_STRING = "proto";
    public static final String EVENT_STRING = "event";
    public static final String XMLNS_String = "xmlns";
    public static final String TEXT_STIRNG = "text";
    public static final String VARIABLES_STRING = "variables";

    /**
     * Used only inside this class: the presence value given to min-zero subforms, and the tag
     * searched by findAllCaptions.
     */
    private static final String HIDDEN_STRING = "hidden";
    private static final String PRESENCE_STRING = "presence";
    private static final String CAPTION_STRING = "caption";

    //Data Attributes
    public static final String NODATABIND = "NoDataBind";
    public static final String JPEDALTHISDATA = "jpedalThisData";
    /**
     * Attribute holding a node's own SOM step, such as name[1]; full paths come from joining it
     * across ancestors in getSomBindName, getDataBindName and getDatasetSomName.
     */
    public static final String JSOMBIND = "jSomBind";
    /**
     * The same step as jSomBind with any [n] suffix removed, written only by fillSOM.
     */
    public static final String JSOMSINGLE = "jSomSingle";
    public static final String JDOMBIND = "jDomBind";
    /**
     * combineDataWithTemp checks this attribute so that copies and their sources are neither
     * cloned again nor hidden.
     */
    public static final String JDYNAMIC = "jDynamic"; // is a 'c' copy of an occurance or a 'p' parent occurance
    public static final String JRENAME = "className";

    /**
     * Finds all field and draw nodes.
     *
     * @param doc the document model to search within.
     * @return nodes that match the search queries.
     */
    public static NodeList findAllFieldsAndDraws(final Document doc) {
        // A new factory and expression are built on every call; the union yields fields and draws
        // together in document order, and an expression failure returns null rather than an empty
        // list, so callers must check for null.
        try {

            final XPathFactory xPathFactory = XPathFactory.newInstance();
            
            final XPathExpression xpath = xPathFactory.newXPath().compile("descendant::field | descendant::draw");

            final Object result = xpath.evaluate(doc, XPathConstants.NODESET);
            final NodeList nodes = (NodeList) result;

            return nodes;
        } catch (final XPathExpressionException e) {
            return null;
        }
    }
    
    /**
     * Finds the first node that has the given attribute set to the given value.
     *
     * @param doc the document model being searched.
     * @param name search query name (for example 'name').
     * @param value search query value (for example 'field').
     * @return the first node matching the search query.
     */
    public static Node findNodeWithAttrAndValue(final Document doc, String name, String value) {
        try {
            
            final XPathFactory xPathFactory = XPathFactory.newInstance();
            
            final XPath xp = xPathFactory.newXPath();
            // value is passed as a variable so it is never parsed as part of the expression
            xp.setXPathVariableResolver(variableName -> value);
            // The name is pasted into the expression text while the value goes through the
            // resolver, which answers every variable with value whatever its name; a name that is
            // not a valid attribute name makes compile throw, and null is returned, as it also is
            // when nothing matches. For example, name "name" and value "total" return the first
            // element in document order carrying name="total".
            final XPathExpression xpath = xp.compile("descendant::*[@" + name + "=$value]");

            final Node result = (Node) xpath.evaluate(doc, XPathConstants.NODE);

            return result;
        } catch (final XPathExpressionException e) {
            return null;
        }
    }

    /**
     * finds subform items.
     *
     * @param doc the document model being searched.
     * @return the nodes that correspond to subform.
     */
    public static NodeList findAllSubforms(final Document doc) {
        // getElementsByTagName returns a live list, so elements inserted later, such as subform
        // copies, appear in it while it is being iterated.
        return doc.getElementsByTagName(SUBFORM_STRING);
    }

    /**
     * finds ExclGroup items.
     *
     * @param doc the document to search the nodes within.
     * @return the list of exclgroups in doc.
     */
    public static NodeList findAllExclGroups(final Document doc) {
        return doc.getElementsByTagName(EXCLGROUP_STRING);
    }

    /**
     * finds Field items.
     *
     * @param doc the document to search the nodes within.
     * @return the list of fields in doc.
     */
    public static NodeList findAllFields(final Document doc) {
        return doc.getElementsByTagName(FIELD_STRING);
    }

    /**
     * finds Draw items.
     *
     * @param doc the document to search the nodes within.
     * @return the list of draws in doc.
     */
    public static NodeList findAllDraws(final Document doc) {
        return doc.getElementsByTagName(DRAW_STRING);
    }
    
    /**
     * Find all nodes called caption.
     * @param doc the document to search.
     * @return the list of captions in doc.
     */
    public static NodeList findAllCaptions(final Document doc) {
        return doc.getElementsByTagName(CAPTION_STRING);
    }

    public static NodeList findDrawsContainsHTML(final Document doc) {
        try {
            
            final XPathFactory xPathFactory = XPathFactory.newInstance();

            // Selects draw elements that have at least one descendant with
            // contentType='text/html'; a draw appears once even when several of its descendants
            // match.
            final XPathExpression xpath = xPathFactory.newXPath().compile("//draw[descendant::*[@contentType='text/html']]");

            final Object result = xpath.evaluate(doc, XPathConstants.NODESET);
            final NodeList nodes = (NodeList) result;
            
            return nodes;
        } catch (final XPathExpressionException e) {
            return null;
        }
    }

    public static NodeList findDrawsContainsNormal(Document templateDoc) {
        try {
            
            final XPathFactory xPathFactory = XPathFactory.newInstance();

            // Selects draws with a textEdit anywhere below them, excluding those whose direct
            // value child holds an exData child; a failure prints the stack trace and returns
            // null.
            final XPathExpression xpath = xPathFactory.newXPath().compile("//draw[descendant::textEdit and not(value/exData)]");

            final Object result = xpath.evaluate(templateDoc, XPathConstants.NODESET);
            final NodeList nodes = (NodeList) result;
            
            return nodes;
        } catch (final XPathExpressionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * clones forms based on occurrance.
     * @param templateDoc the xfa document model to edit. Clones of forms and fields will be added based
     * on the occurrance property of the related forms.
     */
    public static void cloneFormsBasedOnOccurence(final Document templateDoc) {

        final NodeList forms = XQuery.findAllSubforms(templateDoc);

        // The live list is walked backwards, so copies inserted after a form fall at indices that
        // were already visited and are not cloned a second time.
        for (int s = forms.getLength() - 1; s >= 0; s--) {
            final Node form = forms.item(s);
            final XOccur o = new XOccur(form);
            // The copy count is the larger of min and initial, used only when either exceeds 1;
            // for example min 1 and initial 3 give 3.
            int cloneAmount = 1;
            if (o.getMin() > 1
                    || o.getInitial() > 1) {
                //clone if needed
                cloneAmount = Math.max(o.getMin(), o.getInitial());
            }

            // Starting at 1 counts the original as the first occurrence, so a count of 3 adds two
            // deep copies.
            for (int c = 1; c < cloneAmount; c++) {
                final Node child = form.cloneNode(true);
                //add copy on attribute
                if (o.isDynamic()) {
                    ((Element) child).setAttribute(JDYNAMIC, "c");
                }
                XFAFormStream.insertAfterCurrent(child, form);
            }
            //add parent on attribute
            if (o.isDynamic()) {
                ((Element) form).setAttribute(JDYNAMIC, "p");
            }
        }
    }

    /**
     * Recursivly go through Dataset nodes to add jSomBind value to nodes based
     * on node occurrence (while omiting zero count).
     * @param node the node to get jSomBind value.
     * @param traversedNodes traversed nodes list.
     */
    public static void datasetToSomBindZeroOmit(final Node node, final ArrayList traversedNodes) {
        // Labels the children of each element before recursing into them, so when a child is later
        // visited its own jSomBind already holds its full path for its children to build on. A
        // name that occurs once gets the plain path, such as form1.name, while repeated names get
        // [0], [1] and so on.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element cElem = (Element) node;
            final HashMap<String, Integer> childNameCounts = new HashMap<>();
            // Counting by node name includes whitespace text as #text; those entries are later
            // skipped because getDirectChild returns null for non-elements.
            for (int a = 0; a < node.getChildNodes().getLength(); a++) {
                final String nodeName = node.getChildNodes().item(a).getNodeName();
                if (childNameCounts.containsKey(nodeName)) {
                    childNameCounts.put(nodeName, childNameCounts.get(nodeName) + 1);
                } else {
                    childNameCounts.put(nodeName, 1);
                }
            }

            //go through child nodes and add somBind to all of them
            for (String nodeName : childNameCounts.keySet()) {
                if (childNameCounts.get(nodeName) == 1) {
                    final Element cChild = getDirectChild(cElem, nodeName, 0);
                    if (cChild != null) {
                        cChild.setAttribute(JSOMBIND, getDatasetSomName(cChild));
                    }
                } else {
                    for (int a = 0; a < childNameCounts.get(nodeName); a++) {
                        final Element cChild = getDirectChild(cElem, nodeName, a);
                        if (cChild != null) {
                            cChild.setAttribute(JSOMBIND, getDatasetSomName(cChild) + "[" + a + "]");
                        }
                    }
                }
            }
        }
        // Every visited node, text nodes included, is appended in pre-order; the list is filled
        // here but never read.
        traversedNodes.add(node);
        final NodeList nl = node.getChildNodes();

        for (int a = 0; a < nl.getLength(); a++) {
            datasetToSomBindZeroOmit(nl.item(a), traversedNodes);
        }
    }

    /**
     * Recursivly go through Dataset nodes to add jSomBind value to nodes based
     * on node occurrence.
     * @param node the dataset node object to add jSomBind value.
     * @param traversedNodes traversed nodes list.
     */
    public static void datasetToSomBind(final Node node, final ArrayList<Node> traversedNodes) {

        // Works like datasetToSomBindZeroOmit except that every child, single or not, gets an
        // index, and the xfa:datasets element labels none of its children, so their paths start
        // without it. For example, if xfa:datasets holds xfa:data, which holds one form1 with two
        // name children, form1 gets form1[0] and the names get form1[0].name[0] and
        // form1[0].name[1].
        if (node.getNodeType() == Node.ELEMENT_NODE && !node.getNodeName().equals("xfa:datasets")) {
            Element cElem = (Element) node;
            HashMap<String, Integer> childNameCounts = new HashMap<>();
            for (int a = 0; a < node.getChildNodes().getLength(); a++) {
                String nodeName = node.getChildNodes().item(a).getNodeName();
                if (childNameCounts.containsKey(nodeName)) {
                    childNameCounts.put(nodeName, childNameCounts.get(nodeName) + 1);
                } else {
                    childNameCounts.put(nodeName, 1);
                }
            }

            //go through child nodes and add somBind to all of them
            for (String nodeName : childNameCounts.keySet()) {

                // Indices restart at 0 for each distinct name, so interleaved children a, b, a get
                // a[0], b[0] and a[1]; the HashMap's iteration order does not change the result.
                for (int a = 0; a < childNameCounts.get(nodeName); a++) {
                    Element cChild = getDirectChild(cElem, nodeName, a);
                    if (cChild != null) {
                        cChild.setAttribute(JSOMBIND, getDatasetSomName(cChild) + "[" + a + "]");
                    }
                }
            }
        }
        traversedNodes.add(node);
        NodeList nl = node.getChildNodes();

        for (int a = 0; a < nl.getLength(); a++) {
            datasetToSomBind(nl.item(a), traversedNodes);
        }
    }


    /**
     * Gives each element in the list a jName, then gives each named element a jSomBind step
     * indexed among same-named elements under the same visible named parent form, plus a
     * jSomSingle without the index. The switch maps someType to the tag searched when counting,
     * and combineDataWithTemp passes the code whose case matches the list's own tag.
     */
    public static void fillSOM(Document templateDoc, NodeList formRootsOLD, int someType) {

        // someType is the hash code of the tag name to look up
        String name = null;
        switch (someType) {
            case 471239358:
                name = SUBFORMSET_STRING;
                break;
            case 97427706:
                name = FIELD_STRING;
                break;
            case -1867994364:
                name = SUBFORM_STRING;
                break;
            case 1644111747:
                name = EXCLGROUP_STRING;
                break;
            default:
                break;
        }

        if (formRootsOLD == null) {
            return;
        }
        for (int s = 0; s < formRootsOLD.getLength(); s++) {

            final Node currentForm = formRootsOLD.item(s);
            final Element cElem = (Element) currentForm;
            
            // jName is set whether or not the element has a name; for example, the fourth field in
            // the list gets NoDataBind-field-3.
            cElem.setAttribute("jName", XQuery.NODATABIND + "-" + name + "-" + s);
            
            String cName = cElem.getAttribute("name");

            int index = 0;
            
            XBox.isPageSetInNamedParentForm(cElem); 
            
            new XOccur(currentForm);
            if(cName.isEmpty()==false){
                
                // Candidates are all descendants of the parent form with the searched tag, kept
                // only when their own nearest visible named parent form is that same node, so
                // elements in deeper nested forms do not raise the count.
                final Node parentForm = XBox.getVisibleNamedParentForm(cElem);

                if (parentForm != null) {

                    NodeList searchNodes = ((Element) parentForm).getElementsByTagName(name);
                    
                    int lowestInt = 0;
                    // lowestInt is read before index is incremented, so it counts the same-named
                    // matches that come before the current element. With three elements named row
                    // and the current one second, index ends at 3 and lowestInt at 1, giving
                    // row[1].
                    for (int i = 0; i < searchNodes.getLength(); i++) {
                        Node possibleParent = searchNodes.item(i);
                        Node g = XBox.getVisibleNamedParentForm(possibleParent); 

                        if(g.isSameNode(parentForm)){
                           if(possibleParent.isSameNode( currentForm))
                               lowestInt = index;
                           if (((Element)possibleParent).getAttribute("name").equals(cName)) //count nodes sharing this name
                            {
                                index++;
                            }
                        }
                    }
                    
                    //for init Name - can set Name based on position and init value
                    if (index > 1) {
                            cName = cName + "[" + lowestInt + "]";
                        
                    }
                }else{
                     // Without a visible named parent form, the direct parent element becomes the
                     // search root, and only candidates whose visible named parent form is that
                     // element are counted; a non-element parent leaves the name unindexed.
                     Node root = currentForm.getParentNode();
                    if(root.getNodeType() == Node.ELEMENT_NODE){
                        Element cRoot = (Element) root;
                        
                        NodeList searchNodes = cRoot.getElementsByTagName(name);
                                        
                        int lowestInt = 0;
                        for (int i = 0; i < searchNodes.getLength(); i++) {
                            Node possibleParent = searchNodes.item(i);
                            Node g = XBox.getVisibleNamedParentForm(possibleParent); 
    
                            if(g!=null && g.isSameNode(cRoot)){
                               if(possibleParent.isSameNode( currentForm))
                                   lowestInt = index;
                               if (((Element)possibleParent).getAttribute("name").equals(cName))//count nodes sharing this name
                                {
                                    index++;
                                }
                            }
                        }
                        if (index > 1) {
                                cName = cName + "[" + lowestInt + "]";
                            
                        }
                    }
                }
                
                //set SOM name
                cElem.setAttribute(JSOMBIND, cName);
                
                //set Single SOM
                if (cName.contains("[")) {
                    // Everything from the first [ is dropped, so row[1] gives row.
                    cName = cName.substring(0, cName.indexOf("["));
                }

                cElem.setAttribute(JSOMSINGLE, cName);
                
            }
        }
    }

    

    /**
     * Returns the index-th direct child with the given node name, counting every same-named child
     * including non-elements; index is decremented only on a name match, so index 1 skips the
     * first match. A match that is not an Element, or running out of children, gives null.
     */
    private static Element getDirectChild(final Element parent, final String name, int index) {
        final NodeList kids = parent.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            final Node k = kids.item(i);
            if (k.getNodeName().equals(name) && index-- == 0) {
                return k instanceof Element ? (Element) k : null;
            }
        }
        return null;
    }

    /**
     * Prefixes the child's node name with only the parent's jSomBind, which already holds the full
     * path because parents are labelled first; with no parent value the result is just the node
     * name. For example, parent form1[0] and child name give form1[0].name.
     */
    public static String getDatasetSomName(final Node cChild) {
        String pathTemp = "";
        final Node cParent = cChild.getParentNode();
        if (cParent.hasAttributes()) {
            final Node pSOMValue = cParent.getAttributes().getNamedItem(XQuery.JSOMBIND);
            if (pSOMValue != null) {
                final String som = pSOMValue.getNodeValue();
                pathTemp = som + "." + pathTemp;
            }
        }

        // Covers an empty parent jSomBind, where joining it with a dot would leave a leading dot.
        if (pathTemp.startsWith(".")) {
            pathTemp = pathTemp.substring(1);
        }

        return pathTemp + cChild.getNodeName();
    }

    /**
     * Binds the template's subforms, exclusion groups and fields to the dataset,
     * cloning dynamic subforms where needed.
     * @param templateDoc the xfa document model to edit.
     * @param dataset the dataset that the template will be combined with.
     */
    public static void combineDataWithTemp(final Document templateDoc, final Document dataset) {

        // Subforms and subform sets are labelled first because the clone pass needs their jSomBind
        // to build data paths; groups and fields are collected and labelled only after cloning, so
        // fields inside copies are in those later lists.
        final NodeList subformRoot = XQuery.findAllSubforms(templateDoc);

        fillSOM(templateDoc, subformRoot, -1867994364);
        fillSOM(templateDoc, templateDoc.getElementsByTagName(SUBFORMSET_STRING), 471239358);
        
        // A null dataset skips every data lookup: cloning then depends on min and initial alone,
        // and no group or field values are filled.
        if(dataset!=null){
            datasetToSomBind(dataset, new ArrayList<>());
        }

        for (int s = 0; s < subformRoot.getLength(); s++) {
            final Node currentForm = subformRoot.item(s);
            
            final XOccur o = new XOccur(currentForm);
            
            final Node somBindNode = currentForm.getAttributes().getNamedItem(XQuery.JSOMBIND);
            // Only dynamic forms that received a jSomBind and carry no jDynamic are expanded; an
            // unnamed form gets no jSomBind from fillSOM and is never cloned here.
            if (o.isDynamic() && somBindNode != null && currentForm.getAttributes().getNamedItem(XQuery.JDYNAMIC) == null) {
            	String somBind = somBindNode.getNodeValue();
                int cloneAmount = 1;
                if (o.getMin() > 1
                        || o.getInitial() > 1) {
                    //clone if needed
                    cloneAmount = Math.max(o.getMin(), o.getInitial());
                }

                int datasetCount = 0;
        
                if(dataset!=null){
                    
                    // The final [n] is removed so that the leaf step counts every matching record
                    // rather than one; a path ending in item[0] ends in item after this.
                    String name = XFAUtils.convertXFANameToZeroArrayFormat(XQuery.getDataBindName(currentForm));
                    if((name.endsWith("]"))){
                        name=name.substring(0,name.lastIndexOf("["));
                    }
                    String[] path = name.split("\\.");
                    if (path.length > 0) {
                        Element leafData = dataset.getDocumentElement();
                        for (int e = 0; e < path.length; e++) {

                            // At the leaf, only elements directly under the current data node are
                            // counted, and counting stops at the first one marked as a dataGroup.
                            if (e == path.length - 1) {
                                final NodeList zes = leafData.getElementsByTagName(path[e]);
                                
                                for (int a = 0; a < zes.getLength(); a++) {
                                    Element f = (Element)zes.item(a);
                                    
                                    if(f.getAttribute("xfa:dataNode").equals("dataGroup")){
                                        break;
                                    }else{
                                        if (f.getParentNode().isSameNode(leafData)) {
                                            datasetCount++;
                                        }
                                    }
                                }
                                
                            } else {
                                // Intermediate steps follow the n-th descendant of that name, not
                                // only a direct child, with [*] read as the first; a missing step
                                // ends the walk with datasetCount at 0, so min and initial alone
                                // decide.
                                int a = 0;
                                String nodeName = path[e];
                                if (path[e].contains("[")) {
                                    nodeName = path[e].substring(0, path[e].indexOf("["));
                                    
                                    String count = path[e].substring(path[e].indexOf("[") + 1, path[e].length() - 1);
                                    if (count.equals("*")) {
                                        count = "0";
                                    }
                                    a = Integer.parseInt(count);
                                }
                                Node y = leafData.getElementsByTagName(nodeName).item(a);
                                
                                if (y == null) {
                                    break;
                                }
                                
                                final Element cElem = (Element) y;
                                leafData = cElem;
                            }
                        }

                    }
                }
                
                 // The total is the larger of the occurrence count and the number of data records;
                 // for example, initial 2 with 5 records gives 5, so four copies are added.
                 int realCloneAmount = cloneAmount; 
                
                if(cloneAmount > datasetCount){
                    realCloneAmount = cloneAmount;
                }else{
                    realCloneAmount = datasetCount;
                }
                
                // Copies get indices counting down from realCloneAmount-1, so 5 gives [4], [3],
                // [2] and [1] in insertion order, and the original takes [0]; any existing suffix
                // on somBind is stripped before the new one is added.
                for (int c = 1; c < realCloneAmount; c++) {
                    final Node child = currentForm.cloneNode(true);
                    //add copy on attribute
                    if (o.isDynamic()) {
                        ((Element) child).setAttribute(JDYNAMIC, "c");
                        if(somBind.contains("[")){
                            somBind = somBind.substring(0, somBind.indexOf("["));
                        }
                        ((Element) child).setAttribute(JSOMBIND, somBind+"["+(realCloneAmount-c)+"]");
                    }
                    XFAFormStream.insertAfterCurrent(child, currentForm);
                }
                //add parent on attribute
                if (o.isDynamic() && realCloneAmount > 1) {
                    ((Element) currentForm).setAttribute(JDYNAMIC, "p");
                    ((Element) currentForm).setAttribute(JSOMBIND,somBind+"["+(0)+"]");
                }
            }
        }
        
        //forms with a minimum occurrence of 0 start hidden
        for (int s = 0; s < subformRoot.getLength(); s++) {
            final Node currentForm = subformRoot.item(s);
            final XOccur o = new XOccur(currentForm);
            // The live list now includes the copies; copies and sources carry jDynamic and stay
            // visible, while every other min-zero subform is given presence hidden.
            if(o.getMin()==0){
                if(currentForm.hasAttributes()==false || (currentForm.hasAttributes() && currentForm.getAttributes().getNamedItem("jDynamic")==null)){ //skip dynamic parents and copies
                    ((Element) currentForm).setAttribute(PRESENCE_STRING, HIDDEN_STRING);
                }
            }
        }

        //now all forms have correct subforms check all groups and fields
        final NodeList groups = XQuery.findAllExclGroups(templateDoc);

        // Groups are labelled only now, so their paths build on the final subform steps, including
        // those of copies.
        fillSOM(templateDoc, groups, 1644111747);

        if (dataset != null) {
            
            //for groups find values in dataset and if match set field as selected
            for (int a = 0; a < groups.getLength(); a++) {
                final Element cGroup = (Element) groups.item(a);

                // Unnamed groups have no jSomBind from fillSOM and are skipped.
                if (!cGroup.getAttribute(JSOMBIND).isEmpty()) {
                    //Find path to leaf tag
                    String[] path = XFAUtils.convertXFANameToZeroArrayFormat(XQuery.getDataBindName(cGroup)).split("\\.");
                    if (path.length > 0) {
                        Element leafData = dataset.getDocumentElement();
                        for (int e = 0; e < path.length; e++) {

                            if (e == path.length - 1) {
                                int a2 = 0;
                                String nodeName = path[e];
                                if (path[e].contains("[")) {
                                    nodeName = path[e].substring(0, path[e].indexOf("["));
                                    
                                    String count = path[e].substring(path[e].indexOf("[") + 1, path[e].length() - 1);
                                    a2 = Integer.parseInt(count);
                                }
                                Node y = leafData.getElementsByTagName(nodeName).item(a2);
                                
                                // Each direct child of the group is checked for an items child
                                // whose text equals the data value, and every match, not only the
                                // first, gets custom data 1.
                                if (y != null) {
                                    //set selected any child whose items value matches the data
                                    for (int x = 0; x < cGroup.getChildNodes().getLength(); x++) {
                                        final Node faChild = cGroup.getChildNodes().item(x);
                                        final Node fChild = XFAFormStream.lookForChild(faChild, 100526016); // hash of "items"

                                        if (fChild != null && fChild.getTextContent().equals(y.getTextContent())) {
                                            XBox.addCustomData(faChild, "1");
                                        }

                                    }
                                    
                                    // The walk ends once the leaf is handled; a missing leaf
                                    // simply leaves nothing selected.
                                    break;
                                }
                            } else {
                                int a2 = 0;
                                String nodeName = path[e];
                                if (path[e].contains("[")) {
                                    nodeName = path[e].substring(0, path[e].indexOf("["));
                                    
                                    String count = path[e].substring(path[e].indexOf("[") + 1, path[e].length() - 1);
                                    if (count.equals("*")) {
                                        count = "0";
                                    }
                                    a2 = Integer.parseInt(count);
                                }
                                Node y = leafData.getElementsByTagName(nodeName).item(a2);
                                
                                if (y == null) {
                                    break;
                                } else {
                                    final Element cElem = (Element) y;
                                    leafData = cElem;
                                }

                            }
                        }

                    }
                }
            }
        }

        NodeList fields = XQuery.findAllFields(templateDoc);
        fillSOM(templateDoc, fields, 97427706);
        
        for (int a = 0; a < fields.getLength(); a++) {
            Element formField = (Element) fields.item(a);
                       
            Node currentField = formField.getParentNode();
            XOccur o = new XOccur(formField);
            
            if (dataset != null) {
                //Override with data name
                if(o.getDataBindMatch().hashCode()!=3387192){ // hash of "none"
                	if(!formField.getAttribute(JSOMBIND).isEmpty()){
                        if(o.getDataBindMatch().hashCode()==-1243020381){ // hash of "global"
                            // Global binding ignores the path and takes the text of the first
                            // dataset element anywhere whose tag equals the field's name
                            // attribute, storing it as rawValue.
                            NodeList y = dataset.getElementsByTagName(formField.getAttribute("name"));
                           
                            if(y.getLength()!=0){
                                formField.setAttribute("rawValue", y.item(0).getTextContent());
                            }
                        }else if ((currentField.getNodeName().hashCode())
                                != 1644111747) { // hash of "exclGroup"
                            //Find path to leaf tag
                            String[] path = XFAUtils.convertXFANameToZeroArrayFormat(XQuery.getDataBindName(formField)).split("\\.");
                            // Reached only when the field's parent is not an exclGroup, since
                            // those fields get their state from the group pass; the walk mirrors
                            // the group one, and the leaf text becomes the field's custom data.
                            if (path.length > 0) {
                                Element leafData = dataset.getDocumentElement();
                                for (int e = 0; e < path.length; e++) {
                                    
                                    if (e == path.length - 1) {
                                        int a2 = 0;
                                        String nodeName = path[e];
                                        if (path[e].contains("[")) {
                                            nodeName = path[e].substring(0, path[e].indexOf("["));
                                            
                                            String count = path[e].substring(path[e].indexOf("[") + 1, path[e].length() - 1);
                                            a2 = Integer.parseInt(count);
                                        }
                                        Node y = leafData.getElementsByTagName(nodeName).item(a2);
                                        
                                        if (y != null) {
                                            
                                            XBox.addCustomData(formField, y.getTextContent());
                                            
                                            break;
                                        }
                                    } else {
                                        int a2 = 0;
                                        String nodeName = path[e];
                                        if (path[e].contains("[")) {
                                            nodeName = path[e].substring(0, path[e].indexOf("["));
                                            
                                            String count = path[e].substring(path[e].indexOf("[") + 1, path[e].length() - 1);
                                            if (count.equals("*")) {
                                                count = "0";
                                            }
                                            a2 = Integer.parseInt(count);
                                        }
                                        Node y = leafData.getElementsByTagName(nodeName).item(a2);
                                        
                                        if (y == null) {
                                            break;
                                        } else {
                                            final Element cElem = (Element) y;
                                            leafData = cElem;
                                        }
                                        
                                    }
                                }
                                
                            }
                        }
                    }
                }
            }
            
                // Whether or not there is a dataset, the full path is rebuilt by joining jSomBind
                // values from the field up through every ancestor, so form1[0], page[0] and name
                // give form1[0].page[0].name; it is stored as the custom name only for fields with
                // their own jSomBind.
                String pathTemp = "";
           
                Node po = formField;
                while (po != null) {
                    if (po.hasAttributes()) {
                        final Node pSOMValue = po.getAttributes().getNamedItem(XQuery.JSOMBIND);
                        if (pSOMValue != null) {
                            final String som = pSOMValue.getNodeValue();
                            if(pathTemp.isEmpty()){
                                pathTemp = som;
                            }else{
                                pathTemp = som + "." + pathTemp;
                            }
                        }
                    }
                    po = po.getParentNode();
                }
                                
                if (!pathTemp.isEmpty() && !formField.getAttribute(JSOMBIND).isEmpty()) {
                    XBox.addCustomName(formField, pathTemp);
                }
        }
    }

    /**
     * Prints the XML contents of a document model to standard output.
     * @param dom the document model to print.
     */
    public static void printXML(final Document dom) {
        try {
            // Any failure, an unsupported encoding included, is reduced to one fixed message on
            // standard error with no detail.
            final Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            tf.setOutputProperty(OutputKeys.METHOD, "xml");
            tf.setOutputProperty(OutputKeys.INDENT, "yes");
            tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tf.transform(new DOMSource(dom), new StreamResult(new OutputStreamWriter(System.out, "UTF-8")));
        } catch (final Exception ex) {
            System.err.println("XML printing error");
        }
    }

    /**
     *  output XML contents of a document model, but to a file rather than to console.
     * @param dom the document model to print.
     * @param outPath the File to output the contents of the .dom contents to. 
     */
    public static void printXMLtoFile(final Document dom, final File outPath) {
        try {
            // Uses the same output settings as printXML, but the StreamResult built from a File
            // writes to that path instead of the console.
            final Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            tf.setOutputProperty(OutputKeys.METHOD, "xml");
            tf.setOutputProperty(OutputKeys.INDENT, "yes");
            tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            StreamResult out = new StreamResult(outPath);
            tf.transform(new DOMSource(dom), out);
        } catch (final Exception ex) {
            System.err.println("XML printing error");
        }
    }

    /**
     * print all the children of the all nodes in a nodeList.
     * @param nodeList the nodelist which should be searched through, finding all child nodeNames(with values) to print.
     */
    public static void printNodeList(final NodeList nodeList) {
        // Prints each node's name, then for each element child its namespace URI on one line and a
        // tab-indented "name : text" line; non-element children are skipped.
        for (int s = 0; s < nodeList.getLength(); s++) {

            System.out.println(nodeList.item(s).getNodeName());
            for (int i = 0; i < nodeList.item(s).getChildNodes().getLength(); i++) {
                final Node y = nodeList.item(s).getChildNodes().item(i);
                if (y.getNodeType() == Node.ELEMENT_NODE) {
                    System.out.println(y.getNamespaceURI());
                    System.out.println("\t" + y.getNodeName() + " : " + y.getTextContent());
                }

            }
        }

    }

    /**
     * get the dataset attribute value for the jSomBind attribute value.
     * @param item the node to find a dataset somBind attribute value for.
     * @return the dataset somBind attribute value associated with that node.
     */
    public static String getDataBindName(Node item) {
        // Walks from the node up to the root, prepending each ancestor's jSomBind step with a dot
        // and skipping subformSet elements and nodes bound as none. When XOccur supplies a ref
        // name, it replaces the step but keeps any trailing index, so step item[2] with ref row
        // gives row[2].
        StringBuilder name = new StringBuilder();

        Node n = item;

        while (n != null) {

            if (n.hasAttributes() && !n.getNodeName().equals("subformSet")) {
                final NamedNodeMap attribs2 = n.getAttributes();
                final Node node1 = attribs2.getNamedItem(XQuery.JSOMBIND);
                if (node1 != null) {
                    final String cTag = node1.getNodeValue();

                    XOccur o = new XOccur(n);
                    //nodes bound as "none" are left out of the data path
                    if(o.getDataBindMatch().hashCode()!=3387192){ // hash of "none"
                        String cTag2 = cTag;
                        final String r = o.getRefBindName(); //jpedal ref
                        if (r != null) {
                            String suf = "";
                            if(cTag2.endsWith("]")){
                                suf = cTag2.substring(cTag2.lastIndexOf("["));
                            }
                            cTag2 = r+suf;
                        }
                        if (name.length() == 0) {
                            name.append(cTag2);
                        } else {
                            name.insert(0, cTag2 + ".");
                        }
                    }
                }
            }

            n = n.getParentNode();
        }
        
        return name.toString();
    }

    /**
     * loop up the tree of nodes and get the somBind values and add them together for the whole tree.
     * @param item the node whom ancestors and itself you want to get a full tree somBind name.
     * @return the full somBind name for that node.
     */
    public static String getSomBindName(Node item) {
        StringBuilder name = new StringBuilder();

        Node n = item;

        // Unlike getDataBindName, this uses the raw jSomBind values with no ref or none handling
        // and stops at the first non-element ancestor, such as the Document; getAttribute returns
        // an empty string when the attribute is absent, so unlabelled elements add nothing.
        while (n != null && n.getNodeType() == Node.ELEMENT_NODE) {

            final String cTag = ((Element) n).getAttribute(JSOMBIND);
            
            if(!cTag.isEmpty()){
                if (name.length() == 0) {
                    name.append(cTag);
                } else {
                    name.insert(0, cTag + ".");
                }
            }

            n = n.getParentNode();
        }
        return name.toString();
    }
    
}
