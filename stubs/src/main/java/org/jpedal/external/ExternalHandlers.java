/*
 * Stand-in for the PDF engine's handler registry (org.jpedal.external.ExternalHandlers): the class
 * that resources such as /version.num are loaded through, and the checks for which viewer parts
 * are on the class path.
 */
package org.jpedal.external;

public final class ExternalHandlers {

    private ExternalHandlers() {
    }

    /** true when the form viewer's assets are on the class path */
    public static boolean isFormvuPresent() {
        return ExternalHandlers.class.getResource("/formviewer/js/formviewer.min.js") != null;
    }

    /** true when the page viewer's assets are on the class path */
    public static boolean isIDRViewerPresent() {
        return ExternalHandlers.class.getResource("/org/jpedal/render/output/idrviewer/idrviewer.js") != null;
    }
}
