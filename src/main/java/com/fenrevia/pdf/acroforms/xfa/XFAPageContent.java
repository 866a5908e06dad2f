package com.fenrevia.pdf.acroforms.xfa;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * This class makes the page content as objects to be used in rendering.
 */
public class XFAPageContent {

    // holds the different nodes (fields and items) content for the page.
    private ArrayList<Node> nodeList;

    // holds the page area nodes
    private Node pageAreaNode;

    // holds the different nodes (fields and items) content for the page not belonging to layout.
    private ArrayList<Node> otherNodeList;

    //constructor
    public XFAPageContent() {

        // Both lists start empty and the getters hand out these same lists, so callers add nodes
        // to them directly.
        this.nodeList = new ArrayList<Node>();

        this.otherNodeList = new ArrayList<Node>();

    }

    /**
     * returns the PageArea node
     *
     * @return
     */
    public Node getPageAreaNode() {
        // Null until setPageAreaNode has been called.
        return pageAreaNode;
    }

    /**
     * sets the PageArea node for the page
     *
     * @param pageAreaNode
     */
    public void setPageAreaNode(Node pageAreaNode) {
        this.pageAreaNode = pageAreaNode;
    }

    /**
     * returns the node list containing the fields and items.
     *
     * @return
     */
    public ArrayList<Node> getNodeList() {
        return nodeList;
    }

    /**
     * returns the others nodes not belonging to layout.
     *
     * @return otherNodeList
     */
    public ArrayList<Node> getOtherNodeList() {
        return otherNodeList;
    }

}
