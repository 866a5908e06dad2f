/*
 * Stand-in for the PDF engine's action handler type (org.jpedal.objects.acroforms.actions.ActionHandler):
 * what a form factory gives the decoder as handler 5 and gets back in reset().
 */
package org.jpedal.objects.acroforms.actions;

public interface ActionHandler {
}
