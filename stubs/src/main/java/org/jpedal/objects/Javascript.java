/*
 * Stand-in for the PDF engine's document JavaScript holder (org.jpedal.objects.Javascript): one per open
 * document, handed to the form factory with its display. The HTML page output reads nothing from it.
 */
package org.jpedal.objects;

public class Javascript {
}
