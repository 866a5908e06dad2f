/*
 * Converts a PDF rectangle, measured from the bottom-left of the page's crop box, into an integer
 * box {x, y, width, height} measured from the top-left of the displayed page. Each public method
 * builds a one-use instance that holds the working float box, applies its steps in a fixed order,
 * then rounds. The border is removed before rotation, so it acts on the unrotated width and
 * height. Growth for text size comes after scaling, because it compares against the scaled text
 * size.
 */
package org.jpedal.render.output;

import java.awt.Rectangle;

import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfObject;

final class ElementPositioner {

    private ElementPositioner(){}

    public static int[] getExactPosition(final PdfPageData pageData, final float scaling, final Rectangle bounds, final int pageNumber){
        final ElementPositionerInstance epi = new ElementPositionerInstance(pageData, bounds, pageNumber);

        epi.handlePageRotation();
        epi.handleScaling(scaling);
        epi.removeNegativeDimensions();

        return epi.output();
    }

    public static int[] getFormPosition(final PdfPageData pageData, final float scaling, final FormObject formObject, final boolean hasBorder, final int pageNumber){
        // The form's bounding rectangle is the source box.
        final ElementPositionerInstance epi = new ElementPositionerInstance(pageData, formObject.getBoundingRectangle(), pageNumber);

        if (hasBorder) {
            epi.handleBorder(formObject);
        }
        epi.handlePageRotation();
        epi.handleScaling(scaling);
        epi.handleLargerText(formObject.getTextSize(), scaling);
        epi.removeNegativeDimensions();

        return epi.output();
    }

    private static final class ElementPositionerInstance{

        private final float cropWidth;
        private final float cropHeight;
        private final int pageRotation;

        private float x;
        private float y;
        private float w;
        private float h;

        private ElementPositionerInstance(final PdfPageData pageData, final Rectangle pos, final int pageNumber){
            final float cropX = pageData.getCropBoxX2D(pageNumber);
            final float cropY = pageData.getCropBoxY2D(pageNumber);
            this.cropWidth = pageData.getCropBoxWidth2D(pageNumber);
            this.cropHeight = pageData.getCropBoxHeight2D(pageNumber);

            // Flips y to count from the top: with cropHeight 800, cropY 0, pos.y 100 and height
            // 50, y becomes 650.
            this.x = (pos.x - cropX);
            this.y = cropHeight - (pos.y-cropY) - pos.height;
            this.w = pos.width;
            this.h = pos.height;

            pageRotation = pageData.getRotation(pageNumber);
        }

        private void handleBorder(final FormObject formObject){
            // Falls back to 1 when there is no BS dictionary or when its width is negative.
            int borderOffset = 1;
            // border style (BS) dictionary
            final PdfObject borderStyle = formObject.getDictionary(4643);
            if (borderStyle != null) {
                // border width (W)
                borderOffset = borderStyle.getInt(39);

                if (borderOffset < 0) {
                    borderOffset = 1;
                }
            }

            /*
             * shrink the element by the border width.
             */
            w -= borderOffset;
            h -= borderOffset;
        }

        private void handlePageRotation() {
            // Quarter turns swap width and height. Rotations other than 90, 180 and 270 leave the
            // box unchanged.
            if (this.pageRotation == 90 || this.pageRotation == 270) {
                final float temp = w;
                w = h;
                h = temp;
            }

            float tempX = x;
            switch (this.pageRotation) {
                case 90:
                    // Example: with cropHeight 800, y 650 and a swapped w of 50, x becomes 100.
                    x = cropHeight - y - w;
                    y = tempX;
                    break;
                case 180:
                    x = cropWidth - x - w;
                    y = cropHeight - y - h;
                    break;
                case 270:
                    x = y;
                    y = cropWidth - tempX - h;
                    break;
            }
        }

        private void handleScaling(final float scaling){
            x *= scaling;
            y *= scaling;
            w *= scaling;
            h *= scaling;
        }

        private void handleLargerText(final int textSize, final float scaling){
            // Only raises a positive height that is shorter than the scaled text size. With
            // textSize 12 and scaling 2, an h of 20 becomes 24. A zero or negative h is left for
            // the clamp that follows.
            if(h > 0 && h < textSize * scaling){
                h = textSize * scaling;
            }
        }

        private void removeNegativeDimensions(){
            if (w < 0) {
                w = 0;
            }
            if (h < 0) {
                h = 0;
            }
        }

        private int[] output(){
            // Rounds both edges and derives the size from them. For x 1.4 and w 1.4 this gives x1
            // 1 and x2 3, so the width is 2 rather than round(1.4) = 1.
            final int x1 = Math.round(x);
            final int y1 = Math.round(y);
            final int x2 = Math.round(x+w);
            final int y2 = Math.round(y+h);

            return new int[]{x1, y1, x2-x1, y2-y1};
        }


    }
}
