package org.jpedal.render.output;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds web addresses and e-mail addresses written as plain text on a page, so they can be made
 * into links. The display hands it each text block as it is written; detectLinks() then finds the
 * addresses, each with its bounds on the page (PDF user space, taken in proportion to the
 * characters' places in the block).
 */
public class LinkDetector {

    /**
     * A match must start at a word boundary. The URL forms run until whitespace, '<', '>' or a
     * double quote, so trailing punctuation is caught by the pattern and trimmed afterwards.
     */
    private static final Pattern LINK = Pattern.compile(
            "\\b(?:(?:https?|ftp)://[^\\s<>\"]+|www\\.[a-zA-Z0-9-]+\\.[^\\s<>\"]+|[a-zA-Z0-9._%+-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,})");

    /**
     * texts and bounds are parallel lists: entry i of one belongs to entry i of the other.
     */
    private final List<String> texts = new ArrayList<>();
    private final List<float[]> bounds = new ArrayList<>();
    private final List<DetectedLink> detectedLinks = new ArrayList<>();

    /**
     * @param text        the block's text
     * @param blockBounds the block's bounds {x, y, w, h} in PDF user space
     */
    void addText(final String text, final float[] blockBounds) {
        texts.add(text);
        bounds.add(blockBounds);
    }

    public void detectLinks() {
        // Clearing first means repeated calls give one link per address, not duplicates.
        detectedLinks.clear();
        for (int i = 0; i < texts.size(); i++) {
            final String text = texts.get(i);
            final float[] b = bounds.get(i);
            final Matcher matcher = LINK.matcher(text);
            while (matcher.find()) {
                String match = matcher.group();
                // punctuation that ends a sentence is not part of the address
                while (match.matches(".*[.,;:!?)\\]]")) {
                    match = match.substring(0, match.length() - 1);
                }
                final String uri;
                if (match.contains("://")) {
                    uri = match;
                } else if (match.startsWith("www.")) {
                    uri = "http://" + match;
                } else {
                    uri = "mailto:" + match;
                }
                // x is interpolated by character index, as if all characters were the same width.
                // In a block at x 100, 200 wide, with 40 characters, a match at index 10 of
                // trimmed length 8 spans x 150 to 190.
                final float x1 = b[0] + b[2] * matcher.start() / text.length();
                final float x2 = b[0] + b[2] * (matcher.start() + match.length()) / text.length();
                final int x = (int) Math.floor(x1);
                final int y = (int) Math.floor(b[1]);
                // The rectangle takes the block's full height and rounds outward (floor on the
                // left and bottom, ceil on the right and top), so it covers the whole interpolated
                // span.
                detectedLinks.add(new DetectedLink(new Rectangle(x, y, (int) Math.ceil(x2) - x, (int) Math.ceil(b[1] + b[3]) - y), uri));
            }
        }
    }

    public Collection<DetectedLink> getDetectedLinks() {
        return detectedLinks;
    }

    public static final class DetectedLink {
        private final Rectangle bounds;
        private final String uri;

        private DetectedLink(final Rectangle bounds, final String uri) {
            this.bounds = bounds;
            this.uri = uri;
        }

        /**
         * @return the link's area in PDF user space
         */
        public Rectangle getBounds() {
            return bounds;
        }

        public String getUri() {
            return uri;
        }
    }
}
