/*
 * Stand-in for the PDF engine's action handler of the HTML form output
 * (org.jpedal.objects.acroforms.actions.HTMLActionHandler): the handler the HTML form factory gives the
 * decoder (handler 5). In a conversion no action is run, so it only knows its factory.
 */
package org.jpedal.objects.acroforms.actions;

import org.jpedal.examples.html.HTMLFormFactory;

public class HTMLActionHandler implements ActionHandler {

    private HTMLFormFactory formFactory;

    public void init(final HTMLFormFactory formFactory) {
        this.formFactory = formFactory;
    }
}
