/*
 * Reads the margin child elements of the given node and converts each inset attribute to points
 * with XFAUtils.convertToPoints, storing the values in a four-slot array. Any inset that is not
 * present keeps its default of zero. When there are several margin children, a later one
 * overwrites the earlier values.
 */
package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Node;

/**
 * Holds the margin values for a subform.
 */
public class XMargin {

    /**
     * array of margin length values for top, right, bottom, left respectively
     */
    private double[] values = {0, 0, 0, 0};

    public XMargin(final Node margin) {

        for (int j = 0; j < margin.getChildNodes().getLength(); j++) {


            final Node n = margin.getChildNodes().item(j);

            // Only children whose name matches "margin" by hash code and that have attributes are
            // read; all other children are skipped.
            if (n.getNodeName().hashCode() == "margin".hashCode() && n.hasAttributes()) {

                for (int i = 0; i < n.getAttributes().getLength(); i++) {

                    final Node marginAttr = n.getAttributes().item(i);
                    // Each attribute is converted before its name is checked, so an attribute that
                    // is not recognised is converted as well and then ignored by the default
                    // branch.
                    final double value = XFAUtils.convertToPoints(marginAttr.getNodeValue());

                    switch (marginAttr.getNodeName().hashCode()) {
                        case -986497848://topInset
                            values[0] = value;
                            break;
                        case 1721482582://leftInset
                            values[3] = value;
                            break;
                        case -629442126://bottomInset
                            values[2] = value;
                            break;
                        case -1408130975://rightInset
                            values[1] = value;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the internal array itself, so a caller that writes to it changes this margin.
     */
    public double[] getValues() {
        return values;
    }
}
