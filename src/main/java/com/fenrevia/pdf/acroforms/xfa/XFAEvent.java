/*
 * Holds one XFA event read from a DOM node. The constructor scans the node's attributes: it keeps
 * the String hash code of the "activity" value and the raw "name" value. It then copies the text
 * of the "script" child returned by XFAFormStream.lookForChild. Callers compare getActivity
 * against the EVENT_ constants. A non-element node leaves the defaults: activity -1, name null and
 * empty script.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * store event data
 */
public class XFAEvent {
    /**
     * Each constant is the String.hashCode of an event name, as main prints them; for example,
     * EVENT_CLICK is "click".hashCode(). Matching by hash means the activity text must match the
     * name exactly, including case.
     */
    public static final int EVENT_CHANGE = -1361636432;
    public static final int EVENT_CLICK = 94750088;
    public static final int EVENT_DOCCLOSE = 815524768;
    public static final int EVENT_DOCREADY = 829155147;
    public static final int EVENT_ENTER = 96667352;
    public static final int EVENT_EXIT = 3127582;
    public static final int EVENT_FULL = 3154575;
    public static final int EVENT_INDEXCHANGE = 873841442;
    public static final int EVENT_INITIALIZE = 871091088;
    public static final int EVENT_MOUSEDOWN = 585890535;
    public static final int EVENT_MOUSEENTER = 983628083;
    public static final int EVENT_MOUSEEXIT = 585928547;
    public static final int EVENT_MOUSEUP = 1243066912;
    public static final int EVENT_POSTEXECUTE = -784465227;
    public static final int EVENT_POSTOPEN = 756867850;
    public static final int EVENT_POSTPRINT = 1989053933;
    public static final int EVENT_POSTSAVE = 756973117;
    public static final int EVENT_POSTSIGN = 756980349;
    public static final int EVENT_POSTSUBMIT = 1619578072;
    public static final int EVENT_PREEXECUTE = -150786222;
    public static final int EVENT_PREOPEN = -319339635;
    public static final int EVENT_PREPRINT = -1308607030;
    public static final int EVENT_PRESAVE = -319234368;
    public static final int EVENT_PRESIGN = -319227136;
    public static final int EVENT_PRESUBMIT = -1823663973;
    public static final int EVENT_READY = 108386723;
    public static final int EVENT_VALIDATIONSTATE = -81268840;

    /**
     * None of the EVENT_ constants is -1, so this value shows that no activity attribute was read.
     */
    private int activity= -1;
    private String name;
    private String scriptData = "";

    /**
     * init the event, extract it from the xml node
     */
    public XFAEvent(Node event) {
        if (event.getNodeType() != Node.ELEMENT_NODE) return;

        Element e = (Element) event;
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node at = e.getAttributes().item(i);
            // Attribute names are matched by their hash codes, and any other attribute is skipped.
            switch (at.getNodeName().hashCode()) {
                case -1655966961: // "activity"
                    // Storing the hash rather than the text lets callers test the activity against
                    // the EVENT_ constants with == or a switch.
                    this.activity = at.getNodeValue().hashCode();
                    break;
                case 3373707: // "name"
                    this.name = at.getNodeValue();
                    break;
                default:
                    break;
            }
        }

        // -907685685 is the hash of "script"
        Node xcoded = XFAFormStream.lookForChild(e, -907685685);
        if (xcoded != null) {
            // getTextContent joins the text of all descendants of the script node.
            scriptData = xcoded.getTextContent();
        }
    }

    /**
     * provide activity , see EVENT_*
     */
    public int getActivity() {
        return activity;
    }

    /**
     * provide name
     */
    public String getName() {
        return name;
    }

    /**
     * provide code
     */
    public String getScriptData() {
        return scriptData;
    }

    /**
     * Regenerates the EVENT_ declarations: it sorts the names, then prints each upper-cased name
     * with its hash code, followed by the names as one comma-separated list.
     */
    public static void main(String[] args) {
        String[] ev = "change,click,docClose,docReady,enter,exit,full,indexChange,initialize,mouseDown,mouseEnter,mouseExit,mouseUp,postExecute,postOpen,postPrint,postSave,postSign,postSubmit,preExecute,preOpen,prePrint,preSave,preSign,preSubmit,ready,validationState".split(",");
        Arrays.sort(ev);
        for (String s : ev) {
            System.out.println("public static final int EVENT_" + s.toUpperCase() + " = " + s.hashCode() + " ;");
        }
        System.out.println("\n\n");
        for (String s : ev) {
            System.out.print(s+",");
        }
    }
}
