/*
 * Wraps one DOM node of the XFA template so that a form object can hand it to the scripting layer.
 */
package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Node;

/**
 * The template node of an XFA form object, as the scripting object model sees it: form objects
 * keep it so scripts can reach the node they belong to.
 */
public class XScriptNode {

    private final Node node;

    public XScriptNode(final Node node) {
        this.node = node;
    }
}
