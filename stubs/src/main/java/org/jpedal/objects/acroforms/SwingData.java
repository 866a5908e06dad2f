/*
 * Stand-in for the PDF engine's store of Swing form components (org.jpedal.objects.acroforms.SwingData):
 * only its switch for a Swing right-alignment workaround is used. The converter makes no Swing components,
 * so the switch changes nothing.
 */
package org.jpedal.objects.acroforms;

public final class SwingData {

    public static boolean JVMBugRightAlignFix;

    private SwingData() {
    }
}
