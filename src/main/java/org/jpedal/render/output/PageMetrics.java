package org.jpedal.render.output;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.print.attribute.standard.PageRanges;

import org.jpedal.objects.PdfPageData;
import org.jpedal.utils.LogWriter;

public class PageMetrics {

    private final static float DEFAULT_SCALING = 1.5277778F;

    private final float[] pageScalings;
    private final PdfPageData pageData;
    private final int pageCount;
    private final int fullPageCount;
    private final boolean fullNumbering;


    private final Integer[] pageNums;

    public PageMetrics(final PdfPageData pageData,
                       final int fullPageCount,
                       final ConversionOptions conversionOptions) {

        this.pageData = pageData;
        this.fullPageCount = fullPageCount;
        //get page ranges
        PageRanges logicalPageRanges = conversionOptions.getLogicalPageRange();

        //values required in subsequent steps, so set up outside of if block
        PageRanges pageRange;

        // A logical range takes priority and renumbers the selected pages from 1. Otherwise the
        // real range is used, and output numbers equal PDF page numbers. With neither range set,
        // every page is selected.
        if (logicalPageRanges != null) {
            fullNumbering = false;
            pageRange = logicalPageRanges;
        } else {
            fullNumbering = true;
            pageRange = conversionOptions.getRealPageRange();
        }

        if (pageRange == null) {
            pageRange = new PageRanges("1 - " + fullPageCount);
        }

        ArrayList<Integer> pgNumberBuilder = new ArrayList<>();
        // PageRanges.next(0) gives the first selected page, and -1 once none remain. The loop also
        // stops at the first page beyond fullPageCount, so a range reaching past the document is
        // cut off.
        int pgNum = pageRange.next(0);
        while (pgNum != -1) {
            pgNumberBuilder.add(pgNum);
            pgNum = pageRange.next(pgNum);

            //in case the of an invalid page range being specified
            if (pgNum > fullPageCount) {
                break;
            }
        }
        pageNums = pgNumberBuilder.toArray(new Integer[0]);
        // With full numbering, pageCount is the document's page count even when the real range
        // selects fewer pages.
        pageCount = (fullNumbering) ? fullPageCount : pageNums.length;

        String scaleString = getScaleString(conversionOptions);
        int maxPageWidth = conversionOptions.getMaxPageWidth();
        int maxPageHeight = conversionOptions.getMaxPageHeight();

        // Scaling is computed for every page, not only the selected ones, so any page can be
        // looked up.
        pageScalings = new float[fullPageCount];
        for (int i = 1; i <= fullPageCount; i++) {
            pageScalings[i - 1] = getScalingValue(scaleString, i, maxPageWidth, maxPageHeight);
        }
    }

    /**
     * Returns -1 for a page outside the logical range.
     */
    public int getOutputPageNumber(int rawPageNumber) {
        if (fullNumbering) {
            return rawPageNumber;
        } else {
            for (int i = 0; i < pageCount; i++) {
                if (pageNums[i] == rawPageNumber) {
                    return i + 1;
                }
            }
            return -1;
        }
    }

    PdfPageData getPageData() {
        return pageData;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Page numbers out of range fall back to page 1, as getPageRotation and getCropBox also do.
     */
    public float getPageScaling(final int page) {
        if (page >= 1 && page <= fullPageCount) {
            return pageScalings[page - 1];
        } else {
            return pageScalings[0];
        }
    }

    public int getPageRotation(final int page) {
        if (page >= 1 && page <= fullPageCount) {
            return pageData.getRotation(page);
        } else {
            return pageData.getRotation(1);
        }
    }

    public Rectangle2D getCropBox(int page) {
        if (page < 1 || page > fullPageCount) {
            page = 1;
        }

        float cropX = pageData.getCropBoxX2D(page);
        float cropY = pageData.getCropBoxY2D(page);
        float cropW = pageData.getCropBoxWidth2D(page);
        float cropH = pageData.getCropBoxHeight2D(page);

        return new Rectangle2D.Double(cropX, cropY, cropW, cropH);
    }

    /**
     * Encodes the mode in the string form calculateScaling parses back: "fitwidth<N>",
     * "fitheight<N>", "<W>x<H>" or a plain number.
     */
    private static String getScaleString(final ConversionOptions conversionOptions){
        switch (conversionOptions.getScalingMode()) {
            case FITWIDTH:
                return "fitwidth" + conversionOptions.getScalingFitWidth();
            case FITHEIGHT:
                return "fitheight" + conversionOptions.getScalingFitHeight();
            case FITWIDTHHEIGHT:
                int[] widthHeight = conversionOptions.getScalingFitWidthHeight();
                return widthHeight[0] + "x" + widthHeight[1];
            default:
                return String.valueOf(conversionOptions.getScaling());
        }
    }


    /**
     * null means DEFAULT_SCALING and "none" means 1. The fit prefixes are stripped by their
     * lengths, 8 and 9, and neither contains an "x". A plain number multiplies DEFAULT_SCALING, so
     * "2" gives twice the default.
     */
    private static float calculateScaling(String userScaling, float actualWidth, float actualHeight){

        if (userScaling == null) {
            return DEFAULT_SCALING;
        } else if ("none".equals(userScaling)) {
            return 1f;
        } else {
            /* User scaling is either fitwidth, fitheight, fitwidthheight or a float scaling value
             * (float can be absolute or a multiplier). Calculate the required scaling */
            if (userScaling.contains("fitwidth")) {
                //scale so that the PDF width fits the user specified width
                String preferWidth = userScaling.substring(8);
                // Adding 0.99 makes the scaled width N.99, so truncating it still gives N;
                // fitwidth800 on a 612 wide page gives 800.99 / 612.
                float pw = Integer.parseInt(preferWidth) + 0.99f;
                return pw / actualWidth;
            } else if (userScaling.contains("fitheight")) {
                //scale so that the PDF height fits the user specified height
                String preferHeight = userScaling.substring(9);
                float ph = Integer.parseInt(preferHeight) + 0.99f;
                return ph / actualHeight;
            } else if (userScaling.contains("x")) {
                //scale so that that neither of the user specified dimensions are exceeded
                String[] temp = userScaling.split("x");
                float prefWidth = Integer.parseInt(temp[0]);
                float prefHeight = Integer.parseInt(temp[1]);
                prefWidth += .99f;
                prefHeight += .99f;
                float dScaleW = prefWidth / actualWidth;
                float dScaleH = prefHeight / actualHeight;
                // The smaller factor keeps both dimensions within their limits.
                return Math.min(dScaleW, dScaleH);
            } else {
                //apply user provided float scaling value as a factor of default scaling
                return DEFAULT_SCALING * Float.parseFloat(userScaling);
            }
        }
    }

    /**
     * A limit of zero or less disables that dimension through Float.MAX_VALUE. With both disabled,
     * the caller's Math.min keeps the user scaling.
     */
    private static float calculateMaxScaling(int maxPageWidth, int maxPageHeight, float actualWidth, float actualHeight){

        /*
         * Calculate the scaling that would set the PDF to either the maximum allowed width
         * or height, whichever is smallest - this ensures that the scaled size remains below
         * both limits at once.
         */
        float maxWidthScale = (maxPageWidth > 0) ? (maxPageWidth + .99f) / actualWidth : Float.MAX_VALUE;
        float maxHeightScale = (maxPageHeight > 0) ? (maxPageHeight + .99f) / actualHeight : Float.MAX_VALUE;

        return Math.min(maxWidthScale, maxHeightScale);
    }

    private float getScalingValue(final String userScaling, final  int pageToDecode, final int maxPageWidth,
                                  final int maxPageHeight) {
        try{

            //get un-scaled dimensions of the page
            float actualWidth = pageData.getCropBoxWidth2D(pageToDecode);
            float actualHeight = pageData.getCropBoxHeight2D(pageToDecode);

            //swap height and width values for rotated pages
            int pageRotation = pageData.getRotation(pageToDecode);
            // Width and height are swapped for 90 and 270 degree pages, so the fit and max limits
            // apply to the page as displayed.
            if (pageRotation == 90 || pageRotation == 270) {
                float temp = actualWidth;
                actualWidth = actualHeight;
                actualHeight = temp;
            }

            //calculate scaling based on provided scaling mode or factor
            float scaling = calculateScaling(userScaling, actualWidth, actualHeight);

            //calculate scaling required to satisfy max width and height constraints
            float maxScaling = calculateMaxScaling(maxPageWidth, maxPageHeight, actualWidth, actualHeight);

            //return the smallest of the two scalings in order to respect user provided and max width & height
            return Math.min(scaling, maxScaling);

        }catch(NumberFormatException e){
            // An unparsable scaling string gives -1 for that page rather than an exception.
            LogWriter.writeLog("Exception in handling scaling value " + e);
            return -1f;
        }
    }

}
