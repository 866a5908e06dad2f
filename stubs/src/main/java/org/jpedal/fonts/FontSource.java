/*
 * Stand-in for the PDF engine's font origins (org.jpedal.fonts.FontSource): DR marks the fonts of an
 * AcroForm's default resources.
 */
package org.jpedal.fonts;

public enum FontSource {
    DR
}
