/*
 * Reads the given node's name attribute and, from its children, the occur element's max, min and
 * initial counts and the bind element's match and ref attributes. The counts default to 1, and the
 * dynamic flag is derived from them once an occur child has been read. The ref value is reduced to
 * a plain data name by removing its data prefix and any trailing "[*]". Getters expose the parsed
 * results. Name and refBindName stay null when their attributes are absent.
 */
package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Node;

/**
 * Wraps an occur node from an XFA.
 */
public class XOccur {

    /**
     * maximum occurrences
     */
    private int max = 1;

    /**
     * minimum occurrences
     */
    private int min = 1;

    /**
     * initial occurrence
     */
    private int initial = 1;

    /**
     * whether or not occur is dynamic
     */
    private boolean dynamic;

    /**
     * The name of the data that is repeated/matched.
     */
    private String dataBindMatch = "";

    /**
     * Data name taken from the bind ref. It stays null when there is no ref or when the ref starts
     * with neither "$." nor "$data".
     */
    private String refBindName;

    private String name;

    public XOccur(final Node occur) {

        if (occur.hasAttributes()) {
            final Node name = occur.getAttributes().getNamedItem("name");
            if (name != null) {
                this.name = name.getNodeValue();
            }
        }
        for (int i = 0; i < occur.getChildNodes().getLength(); i++) {

            final Node n = occur.getChildNodes().item(i);
            final String nodeName = n.getNodeName();

            // Children are matched by the hash code of their node name. Children that match
            // neither case fall through to the default branch and are ignored.
            switch (nodeName.hashCode()) {
                case 105559020: //occur
                    if (n.hasAttributes()) {
                        for (int j = 0; j < n.getAttributes().getLength(); j++) {

                            final Node attr = n.getAttributes().item(j);

                            switch (attr.getNodeName().hashCode()) {
                                case 107876:
                                    // Integer.parseInt throws NumberFormatException for a value
                                    // that is not an integer, and nothing here catches it, so the
                                    // exception leaves the constructor.
                                    max = Integer.parseInt(attr.getNodeValue()); //max
                                    break;
                                case 108114: //min
                                    min = Integer.parseInt(attr.getNodeValue());
                                    break;
                                case 1948342084: //initial
                                    initial = Integer.parseInt(attr.getNodeValue());
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // This runs after all attributes of the occur element have been read. For
                    // example, min 0, max 1 and initial 1 gives true, while all three at 1 gives
                    // false. Without an occur child the flag stays false.
                    dynamic = min != max || min != initial;
                    break;
                case 3023933://bind
                    if (n.hasAttributes()) {
                        for (int j = 0; j < n.getAttributes().getLength(); j++) {

                            final Node attr = n.getAttributes().item(j);

                            switch (attr.getNodeName().hashCode()) {

                                case 103668165://match
                                    dataBindMatch = attr.getNodeValue();
                                    break;
                                case 112787: //ref
                                    final String ref = attr.getNodeValue();
                                    // Example: "$.rows[*]" becomes "rows[*]" after the first two
                                    // characters are dropped, and then "rows" after cutting at the
                                    // last "[".
                                    if (ref.startsWith("$.")){
                                        refBindName = ref.substring(2, ref.length());
                                        if(ref.endsWith("[*]")){
                                            refBindName = refBindName.substring(0, refBindName.lastIndexOf("["));
                                        }
                                    }else if(ref.startsWith("$data")){
                                        // substring(6) drops "$data" together with the character
                                        // that follows it, so "$data.total" gives "total".
                                        refBindName = ref.substring(6);
                                    }
                                    break;
                                default:
                                    break;

                            }
                        }

                        final Node match = n.getAttributes().getNamedItem("match");

                        if (match != null) {
                            dataBindMatch = match.getNodeValue();
                        }
                    }
                    break;
                default:
                    break;
            }


        }

    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getInitial() {
        return initial;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public String getDataBindMatch() {
        return dataBindMatch;
    }

    public String getRefBindName() {
        // Returns null when no usable ref attribute was found.
        return refBindName;
    }
}
