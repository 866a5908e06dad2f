/*
 * Stand-in for the PDF engine's form kinds (org.jpedal.objects.acroforms.FormTypes): an XFA form laid out
 * from its template (dynamic), or one whose config forbids that, read as its AcroForm (legacy).
 */
package org.jpedal.objects.acroforms;

public enum FormTypes {
    XFA_DYNAMIC,
    XFA_LEGACY
}
