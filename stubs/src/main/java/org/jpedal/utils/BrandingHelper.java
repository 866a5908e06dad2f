/*
 * Stand-in for the PDF engine's branding helper (org.jpedal.utils.BrandingHelper): the markup of the
 * product badge that a converted document shows when branding is asked for.
 */
package org.jpedal.utils;

public final class BrandingHelper {

    private BrandingHelper() {
    }

    /**
     * @param applyBranding the branding setting; a link target when it is an http(s) URL
     * @param productName name shown as the badge's title
     * @param base64Logo PNG logo as base64
     * @return a fixed badge in the bottom right corner of the page
     */
    public static String outputBranding(final String applyBranding, final String productName, final String base64Logo) {
        final String image = "<img src=\"data:image/png;base64," + base64Logo + "\" alt=\"" + productName + "\" title=\"" + productName + "\" style=\"width:150px;\"/>";
        final boolean isLink = applyBranding.startsWith("http://") || applyBranding.startsWith("https://");
        return "<div class=\"branding\" style=\"position:fixed; right:10px; bottom:10px; z-index:10;\">"
                + (isLink ? "<a href=\"" + applyBranding + "\" target=\"_blank\">" + image + "</a>" : image)
                + "</div>";
    }
}
