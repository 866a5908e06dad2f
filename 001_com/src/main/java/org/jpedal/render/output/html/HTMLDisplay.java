/*
 * Turns each rendered PDF page into HTML. During drawing, text divs, CSS rules, form markup, SVG
 * fragments and scripts are collected in buffers through writeCustom's numbered locations, and
 * completeOutput then emits them in one pass. init opens the page's output stream, either as a new
 * file or as an append to a file shared with earlier pages. writeoutTextAsDiv and
 * writeTextPosition turn text blocks into positioned divs, interning font attributes into small
 * numbered maps so that each distinct combination yields exactly one CSS class. completeOutput
 * picks one complete* layout writer by viewMode, and that writer emits the header, navigation,
 * page content (through addPageContent) and closing tags in a fixed order. The bookmark flag is
 * static, so bookmarks are converted and written at most once, however many instances run.
 */
package org.jpedal.render.output.html;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jpedal.fonts.PdfFont;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.render.ShapeFactory;
import org.jpedal.render.output.FontMapper;
import org.jpedal.render.output.GenericFontMapper;
import org.jpedal.render.output.HTMLConversionOptions;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.svg.SVGShape;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * HTML DISPLAY OBJECT - designed to host data
 * and return as HTML.
 */
public class HTMLDisplay extends OutputDisplay {

    /**
     * data structures for Layout plus css counter
     */
    private boolean requiresJSResizeGlobal = false;
    /**
     * True for even page numbers. completeOutput sets it, and addPageContent reads it to decide
     * which pages of a magazine spread emit the loadNavBar call.
     */
    private boolean firstOfMagazineMode;
    /**
     * True when this page must emit the once-per-file opening parts, such as the header, wrapper
     * divs and shared JS. completeOutput sets it for every mode, and the two split-spread writers
     * overwrite it with their own rule: page 1 or any even page, because each even page starts a
     * two-page spread.
     */
    private boolean includeInAllFilesOnceAtStart;
    /**
     * True when this page must emit the once-per-file closing parts. It is set in completeOutput
     * for the last page, and for every page in multi-file output except the even page of a
     * magazine spread, whose file is finished by the following odd page. addBrand and the
     * single-file spread social section read it.
     */
    private boolean includeInAllFilesOnceAtEnd;

    /**
     * version string of the HTML output
     */
    public static final String HTMLversion = "2013.11.29";

    /**
     * ids of divs which need a transform origin
     */
    private ArrayList<String> transformDivs = new ArrayList<String>();
    /**
     * Ratio of the vertical to the horizontal scale of the current text matrix. writeoutTextAsDiv
     * sets it before writing the position rule, and writeTextPosition reads it to append scaleY to
     * a matrix transform. Values within a small tolerance of 1 are snapped to exactly 1, so that
     * most text gets no extra scale class.
     */
    private float yScale;

    //the raw , uncached html for bookmarks
    private StringBuilder bookmarksOutput = null;

    //flag to show if outline already generated
    private static boolean output_bookmarks = true;

    private static final boolean DEBUG_BOOKMARKS = false;

    /**
     * Style class of the wrapper div currently open in the text-div buffer. writeoutTextAsDiv
     * closes and reopens the wrapper only when the class changes, so a run of same-styled blocks
     * shares one wrapper; null means no wrapper has been opened yet.
     */
    private String currentClass;
    /**
     * Next number to hand out for each attribute map below. All counters start at 1, so the value
     * -1 is free to mean a normal weight or style with no map entry when a StylesKey is built.
     */
    private int fontSizeKey = 1;
    private int fontYScaleKey = 1;
    private int fontFamilyKey = 1;
    private int fontColorKey = 1;
    private int fontWeightKey = 1;
    private int fontStyleKey = 1;
    private int stylesID = 1;
    /**
     * Intern tables mapping each distinct attribute value to its number, so two text blocks with
     * equal values get equal numbers and therefore equal StylesKeys. The size and vertical-scale
     * maps use Float keys, so only values that are exactly equal match; for example 10.5f and
     * 10.500001f get different numbers.
     */
    private HashMap<Float,Integer> fontSizeMap = new HashMap<Float, Integer>();
    private HashMap<Float,Integer> fontYScaleMap = new HashMap<Float, Integer>();
    private HashMap<String,Integer> fontFamilyMap = new HashMap<String, Integer>();
    private HashMap<ColorKey,Integer> fontColorMap = new HashMap<ColorKey, Integer>();
    private HashMap<String,Integer> fontWeightMap = new HashMap<String, Integer>();
    private HashMap<String,Integer> fontStyleMap = new HashMap<String, Integer>();
    /**
     * Maps each combination of five attribute numbers to the Style that owns a CSS class name, and
     * addPageContent writes one CSS rule per entry. Class names carry a running counter and the
     * current page number, e.g. s3_2 for the third style created while page 2 was being written.
     */
    private HashMap<StylesKey,Style> stylesMap = new HashMap<StylesKey, Style>();
    
    
    /**
     * Only sets Helper to an HTMLHelper after the superclass has stored the page data and options.
     * No output stream is opened here; that happens in init, which must run before anything is
     * written.
     */
    public HTMLDisplay(String pageNumberAsString, int PDFdisplayRoot, int pageCount, PdfPageData pageData, HTMLConversionOptions htmlOptions) {

        //4 is the output type code handed to the shared display
        super(4, pageNumberAsString, PDFdisplayRoot, pageCount, pageData, htmlOptions);

        Helper = new HTMLHelper();
        
    }

    /**
     * Writes a bare page fragment with no html, head or body tags. It contains a charset meta tag,
     * an optional form validation script, and a relatively positioned jpedal div holding the top
     * section, the shared CSS and JS, and the page content. firstPage controls whether the shared
     * JS (the loaders and addLoadEvent) is emitted; the page-turning layout passes true only for
     * page 1.
     */
    protected void completeNOVIEWER(boolean firstPage) {

        // encodingType[1] is the charset label written into the HTML, while init hands
        // encodingType[0] to the stream setup.
        writeCustom(0, "<meta charset=\"" + encodingType[1] + "\" />");

        //add JavaScript validation for forms
        if (addJavaScript && hasJavascript) {

            if(enableComments){
                writeCustom(0, "<!-- javascript for validation -->\n");
            }
            writeCustom(0, "<script type=\"text/javascript\" src=\"js/aform.js\"></script>");
            // The aform.js library file is copied into js/ only on page 1; later pages just
            // reference the existing copy.
            if(outputPageNumber == 1) {
                writeOutAFormJS();
            }
        }

        // The wrapper is relatively positioned so that the absolutely positioned text divs, the
        // overlay and the background inside it are placed relative to the page rather than the
        // document.
        writeCustom(0,"\n<div id=\"jpedal\" style=\"position:relative;\">");

        if (topSection.length() > 0) {
            writeCustom(0, topSection.toString());
        }

        // The shared .t rules are only needed when selectable text was actually positioned;
        // writeTextPosition sets requiresTextGlobal the first time it writes a position.
        if (isTextSelectable && requiresTextGlobal) {
            addSharedCSSSection();
        }

        // The shared JS defines addLoadEvent and the loader registration, so it must be present
        // once before any page relies on it.
        if (firstPage) {
            addSharedJSSection();
        }

        addPageContent();
        
        
        writeCustom(0,"\n</div>");
        
        //write out SVG ref to a separate file
        if (isSVGMode && !inlineSVG) {
            // With external SVG, the page content references <page>/<n>.svg through an object tag,
            // so that file is written here, after the clip and drawing buffers have been filled
            // for this page.
            writeOutSVGModeFile();
        }
    }

    /**
     * Page-turning layout with AJAX loading. It writes the bare fragment, copies jBook.js on page
     * 1, and rewrites index.html (and the sitemap) on every page with the same values, then writes
     * the header tags for this page's title.
     */
    protected void completePAGETURNINGAJAX(){

        // Only page 1 gets the shared JS, so the loader functions and addLoadEvent are defined
        // once for the whole viewer.
        completeNOVIEWER(outputPageNumber == 1);

        //write out main AJAX pageturning JS file
        if (outputPageNumber == 1){
            // jBook.js is referenced by index.html, so it only needs copying once.
            writeOutJBookJS();
        }

        //write out index.html
        writeOutPageTurningIndexFile();

        // The title uses the last element of rootDir's path, so an output folder /out/report on
        // page 3 gives the title report Page3.
        String titleText = new File(rootDir).getName();

        addHeader(titleText + " Page" + outputPageNumber);
    }

    /**
     * One HTML file per page. Each file gets a full header, the form script, the nav bar, a
     * fixed-size centered jpedal div clipping the page content, then the footer items and the
     * closing body and html tags. Everything a page needs, including the shared JS, is repeated in
     * every file because each page is opened on its own.
     */
    protected void completeMULTIFILE(){

        //add header
        String titleText = new File(rootDir).getName();
        addHeader(titleText + " Page" + outputPageNumber);

        //write out top section
        if (topSection.length() > 0) {
            writeCustom(0, topSection.toString());
        }

        if(addJavaScript && hasJavascript){

            if(enableComments){
                writeCustom(0, "<!-- javascript for validation -->\n");
            }
            writeCustom(0, "<script type=\"text/javascript\" src=\"js/aform.js\"></script>");

            if(outputPageNumber == 1){
                writeOutAFormJS();
            }
        }

        // addNavBarSection fills navbarSection and may return without writing anything, which is
        // why the length is checked before output.
        addNavBarSection(canvasWidthScaled);

        //to hold all information
        if (navbarSection.length() > 0 && (isCSSNavBar || (isThumbnailNavBar && (navPosition == 0 || navPosition == 3 || navPosition == 2)))) {
            // A CSS nav bar is always written before the page because its markup opens the wrapper
            // divs the page sits in. A thumbnail bar goes here only for navPosition 0, 2 or 3;
            // navPosition 1 is written after the page further down.
            writeCustom(0, '\n' + navbarSection.toString() + '\n');
        }

        // The fixed canvas size with overflow hidden crops anything drawn outside the page area,
        // and auto margins center the page.
        writeCustom(0,"\n<div id=\"jpedal\" style=\"position:relative; width: " + canvasWidthScaled + "px; " +
                "height: " + canvasHeightScaled + "px; overflow: hidden; margin: 0 auto; box-shadow: 0 2px 6px rgba(100, 100, 100, 0.5);\">");

        if (isTextSelectable && requiresTextGlobal) {
            addSharedCSSSection();
        }

        //Ensures these objects are found on all pages
        addSharedJSSection();//init, load, setFontSize

        addPageContent();
        
        
        writeCustom(0,"\n</div>");

        //if div is used around navbar and content,
        //close the navbar's div
        if (isCSSNavBar) {
            // Closes one of the wrapper divs opened at the end of the CSS nav bar markup.
            writeCustom(0,"\n</div>");
        }
        
        // Thumbnail bar placed after the page for navPosition 1; the CSS nav bar never takes this
        // path.
        if (addNavBar && navPosition == 1 && !isCSSNavBar) {

            if(enableComments){
                writeCustom(0,"\n<!-- Begin Nav Bar -->");
            }
            
            writeCustom(0, navbarSection + (enableComments ? "<!-- End Nav Bar -->" : ""));
        }
        
        // Any single enabled sharing service triggers the section; addSocialMediaButtonSection
        // tests each flag again to decide which buttons to write.
        if(addTwitter || addFacebook || addGooglePlus || addReddit || addLinkedIn || addDigg || addStumbleUpon || addTumblr){
            addSocialMediaButtonSection();
        }

        // isOnlineConverter is a string, so only the exact lowercase text true enables the brand
        // block; the logo file itself is copied only on page 1.
        if(isOnlineConverter != null && isOnlineConverter.equals("true")){
            addBrand(outputPageNumber == 1);
        }
        
        // The CSS nav bar is started by a script that defines a heights array with one thumbnail
        // height per page and then calls makeNavBar(pageCount, current page, width, height, type,
        // heights). navLoc 0 is passed as the type, which makeNavBar handles as separate page
        // files.
        if (isCSSNavBar) {

            int navLoc = 0;
            int canvWidth = canvasWidthScaled;
            int pgHeight;
            float pgScale;

            writeCustom(0,"<script type=\"text/javascript\">");

            StringBuilder ht = new StringBuilder();
            ht.append("var heights = new Array(");

            // Each page height is fitted to a 160px-wide thumbnail. Landscape pages scale by
            // 160/width; portrait pages scale the same way but are capped at 200px. For example
            // 800x600 gives a 0.2 scale and height 120; 612x792 gives 792*0.2614=207, capped to
            // 200; 600x700 gives 186.
            for (int i = 1; i <= pageCount ; i++) {
                int pgWidth = pageData.getCropBoxWidth(i);
                pgHeight = pageData.getCropBoxHeight(i);

                if(pgWidth > pgHeight) {
                    pgScale = 160.0f / pgWidth;
                    pgHeight = (int)(pgHeight * pgScale);
                } else {
                    pgScale = 160.0f / pgWidth;
                    if(pgHeight*pgScale < 200) {
                        pgHeight = (int) (pgHeight * pgScale);
                    } else {
                        pgHeight = 200;
                    }
                }

                ht.append(pgHeight + ",");
            }
            // The substring drops the comma after the last height, so 'var heights = new
            // Array(120,200,' becomes '...(120,200' before ');' closes the call.
            writeCustom(0, '\t'+ht.substring(0, ht.length()-1) + ");");

            // Values are joined with commas into the JS call, e.g.
            // makeNavBar(12,3,612,792,0,heights) for page 3 of a 12-page document.
            writeCustom(0, "\tmakeNavBar(" + pageCount + ',' + outputPageNumber + ',' + canvWidth + ',' + canvasHeightScaled + ','+ navLoc +  ",heights);");
            writeCustom(0,"</script>");
        }
        
        writeCustom(0, "</body>");
        
        writeCustom(0, "</html>");

        //write out SVG refs to a separate file
        if (isSVGMode && !inlineSVG) {
            writeOutSVGModeFile();
        }
    }

    /**
     * One scrolling file holding every page. Each call appends one page to the same stream,
     * because init opens the first page's file in append mode for later pages. The header, wrapper
     * div, shared CSS and JS, and form script are emitted only for page 1, and the closing div,
     * footers and body/html only for endPage, so the file is complete only after the last page has
     * run.
     */
    protected void completeSINGLEFILE(){

        /**
         * add header if first page
         */
        if(outputPageNumber == 1){
            // Only page 1 starts the document, so only it writes the doctype, head and body
            // opening.
            addHeader(new File(rootDir).getName());
        }

        /**
         * add top section
         */
        if (topSection.length() > 0) {
            writeCustom(0, topSection.toString());
        }

        /**
         * add JavaScript validation for forms
         */
        if (addJavaScript && hasJavascript && outputPageNumber == 1) {

            if(enableComments){
                writeCustom(0, "<!-- javascript for validation -->\n");
            }
            writeCustom(0, "<script type=\"text/javascript\" src=\"js/aform.js\"></script>");
            writeOutAFormJS();
        }
        
        // The CSS nav bar is written once, above the first page, for the whole single file.
        if(isCSSNavBar && outputPageNumber == 1) {
            addNavBarSection(canvasWidthScaled);
            writeCustom(0, '\n' + navbarSection.toString() + '\n');
        }

        // Opens the wrapper that holds every page; it stays open across calls until endPage closes
        // it.
        if(outputPageNumber == 1){
            writeCustom(0,"\n<div id=\"jpedal\" style=\"position:relative;\">");
        }

        if (isTextSelectable && outputPageNumber == 1) {
            addSharedCSSSection();
        }

        if (outputPageNumber == 1) {
            addSharedJSSection();
        }

        // Every page div gets the scaled canvas size, a white background and a 10px bottom margin,
        // which leaves a gap between the stacked pages.
        String widthStyle = " style=\"position:relative; width:" + canvasWidthScaled + "px; height:" + canvasHeightScaled + "px; overflow: hidden; background-color: white;";
        String centerPage = widthStyle + " margin: 0 auto 10px;";
        String pageStyle = centerPage + "\"";

        if (enableComments) {
            writeCustom(0, "<!-- Begin output for page " + outputPageNumber + "-->");
        }

        //Page container div
        writeCustom(0, "<div id=\"page" + outputPageNumber + '"' + pageStyle + '>');

        addPageContent();
        
        
        writeCustom(0,"\n</div>");

        if(enableComments) {
            writeCustom(0, "<!-- End output for page " + outputPageNumber + "-->\n");
        }

        // Closes the jpedal wrapper that page 1 opened.
        if(outputPageNumber == endPage){
            writeCustom(0, "</div>");
        }

        if(outputPageNumber == endPage && (addTwitter || addFacebook || addGooglePlus || addReddit || addLinkedIn || addDigg || addStumbleUpon || addTumblr)){
            addSocialMediaButtonSection();
        }

        if(outputPageNumber == endPage && isOnlineConverter != null && isOnlineConverter.equals("true")){
            addBrand(true);
        }

        // The single-file nav bar passes 1 as the current page and 2 as the type, which makeNavBar
        // handles by scrolling to page divs in this file instead of opening other files.
        if (isCSSNavBar && outputPageNumber == endPage) {
            int navLoc = 2;
            int canvWidth = canvasWidthScaled;

            int pgHeight;
            float pgScale;

	        writeCustom(0,"<script type=\"text/javascript\">");

            StringBuilder ht = new StringBuilder();
            ht.append("var heights = new Array(");

            for (int i = 1; i <= pageCount ; i++) {
                int pgWidth = pageData.getCropBoxWidth(i);
                pgHeight = pageData.getCropBoxHeight(i);

                if(pgWidth > pgHeight) {
                    pgScale = 160.0f / pgWidth;
                    pgHeight = (int)(pgHeight * pgScale);
                } else {
                    pgScale = 160.0f / pgWidth;
                    if(pgHeight*pgScale < 200) {
                        pgHeight = (int) (pgHeight * pgScale);
                    } else {
                        pgHeight = 200;
                    }
                }

                ht.append(pgHeight + ",");
            }
            writeCustom(0, '\t'+ht.substring(0, ht.length()-1) + ");");

            // Builds the same makeNavBar call as the multi-file layout, but with the fixed current
            // page and type described above.
            writeCustom(0,
                    new StringBuilder().append("\tmakeNavBar(").append(pageCount).append(',').append(1).append(',').
                            append(canvWidth).append(',').append(canvasHeightScaled).append(',').append(navLoc).append(",heights);").toString());
            writeCustom(0,"</script>");
        }

        if(outputPageNumber == endPage){
            writeCustom(0, "</body>");

            writeCustom(0, "</html>");
        }

        //write out SVG refs to a separate file
        if (isSVGMode && !inlineSVG) {
            writeOutSVGModeFile();
        }
    }

    /**
     * Two-page spread files. Page 1 stands alone, then each even page opens a file that the next
     * odd page appends to; for example pages 2 and 3 share one file and 4 and 5 the next. The even
     * page writes the header, wrappers and a container wide enough for both pages, and the odd
     * page (or an even last page) writes the closing parts. Pages float left inside the container
     * so each pair sits side by side.
     */
    protected void completeMULTIFILESPLITSPREADS(){

        //add header
        String titleText = ""; String pageNum = "";
        // Recomputed with the spread rule, overriding the value completeOutput set for this page.
        includeInAllFilesOnceAtStart = ((outputPageNumber == 1 || outputPageNumber % 2 == 0));

        String name = new File(rootDir).getName();
        // Page 1 is titled alone. An even page names its spread, e.g. Page 4-5, unless it is the
        // last page, e.g. Page 6 when endPage is 6. Odd pages after 1 keep an empty title, but
        // they never write a header because they append to an open file.
        if (outputPageNumber == 1) {
            pageNum = " Page " + outputPageNumber;
            titleText = name + pageNum;
        } else if(outputPageNumber % 2 == 0) {
            if(outputPageNumber == endPage){
                pageNum = " Page " + outputPageNumber;
                titleText = name + pageNum;
            }
            else { // if not last
                pageNum = " Page " + outputPageNumber + '-' + (outputPageNumber+1);
                titleText = name + pageNum;
            }
        }

        // Only a page that starts a file writes the head and body opening.
        if(includeInAllFilesOnceAtStart) {
            addHeader(titleText);
        }

        //write out top section
        if (topSection.length() > 0) {
            writeCustom(0, topSection.toString());
        }

        if(addJavaScript && hasJavascript && includeInAllFilesOnceAtStart){

            if(enableComments){
                writeCustom(0, "<!-- javascript for validation -->\n");
            }
            writeCustom(0, "<script type=\"text/javascript\" src=\"js/aform.js\"></script>");

            if(outputPageNumber == 1){
                writeOutAFormJS();
            }
        }

        // Without a CSS nav bar the jpedal wrapper centers the spread and prevents wrapping; with
        // a CSS nav bar the nav bar markup supplies the outer wrappers instead.
        if(includeInAllFilesOnceAtStart && !isCSSNavBar) {
            writeCustom(0,"\n<div id=\"jpedal\" style=\"position:relative; white-space:nowrap; text-align:center;\">");
        }

        if (isTextSelectable && includeInAllFilesOnceAtStart && requiresTextGlobal) {
            addSharedCSSSection();
        }

        //Ensures these objects are found on all pages
        if(includeInAllFilesOnceAtStart) {
            addSharedJSSection();//init, load, setFontSize
        }

        // All pages share the same fixed canvas size with overflow hidden; float:left is added
        // further down.
        String widthStyle = " style=\"position:relative; width:" + canvasWidthScaled + "px; height:" + canvasHeightScaled + "px; overflow: hidden;";

        if(includeInAllFilesOnceAtStart) {
            int nextPageWidth = 0;
            // For a spread opener that is not the last page, the container reserves room for the
            // following page. A page rotated by 90 or 270 degrees shows its crop-box height as its
            // width. For example a 612px canvas plus a following 612-point page at scaling 1 gives
            // a 1224px container.
            if(outputPageNumber != 1 && outputPageNumber != endPage && outputPageNumber < endPage) {
                if(pageData.getRotation(rawPageNumber + 1) == 90 || pageData.getRotation(rawPageNumber + 1) == 270){
                    nextPageWidth = (int) (pageData.getCropBoxHeight2D(rawPageNumber + 1) * scaling);
                }
                else nextPageWidth = (int) (pageData.getCropBoxWidth2D(rawPageNumber + 1) * scaling);
            }

            if(isCSSNavBar){
                addNavBarSection(canvasWidthScaled);
                if (enableComments) {
                    writeCustom(0,"\n<!-- Begin Nav Bar -->");
                }

                writeCustom(0, navbarSection + (enableComments ? "<!-- End Nav Bar -->" : ""));
            }

            if(isCSSNavBar) {
                // The container id carries the opening page number, e.g. container4 for the 4-5
                // spread, and the spread nav bar script looks containers up by that id.
                writeCustom(0,"\n<div id=\"container" + outputPageNumber + "\" style=\"clear:both; margin: 0 auto; width:" + (canvasWidthScaled+nextPageWidth) + "px;\">");
            } else {
                writeCustom(0,"\n<div id=\"container" + outputPageNumber + "\" style=\"clear:both; margin: 0 auto; width:" + (canvasWidthScaled+nextPageWidth) + "px; display: inline-flex;\">");
            }
        }

        // float:left places the two pages of a spread next to each other inside the container.
        String floatStyle = widthStyle + " float:left;";
        String pageStyle = floatStyle + "\"";

        if (enableComments) {
            // The begin comment is skipped when the document has only one page.
            if (isSingleFileOutput || enableMagazineSplitSpreads) {
                if (endPage != 1) writeCustom(0, "<!-- Begin output for page " + outputPageNumber + "-->\n");
            }
        }

        writeCustom(0, "\n<div id=\"page" + outputPageNumber + '"' + pageStyle + '>');

        addPageContent();
        
        
        writeCustom(0,"\n</div>");

        if(enableComments){
            writeCustom(0, "<!-- End output for page " + outputPageNumber + "-->\n");
        }

        // The container closes after its last page, which is any odd page after 1, or page 1
        // itself.
        if(!includeInAllFilesOnceAtStart || outputPageNumber == 1) {
            writeCustom(0, "</div>");
        }

        if (isCSSNavBar && !includeInAllFilesOnceAtStart) {
            writeCustom(0,"\n</div>");
        }

        // Without a CSS nav bar the jpedal div also closes at the end of each file. Tracing 5
        // pages: page 1 closes both the container and jpedal, page 2 closes nothing, and page 3
        // closes both and ends its file.
        if(!isCSSNavBar && (!includeInAllFilesOnceAtStart || (outputPageNumber == endPage || outputPageNumber == 1))){
            writeCustom(0, "</div>");
        }

        // The thumbnail bar is written once per file, by its closing page.
        if (addNavBar && !isCSSNavBar && (outputPageNumber % 2 != 0 || outputPageNumber == endPage)) {
            addNavBarSection(canvasWidthScaled);

            if (enableComments) {
                writeCustom(0,"\n<!-- Begin Nav Bar -->");
            }
            
            writeCustom(0, navbarSection + (enableComments ? "<!-- End Nav Bar -->" : ""));
        }

        // The brand block appears only at the closing page of each file; the logo image is copied
        // only when this is page 3.
        if((!includeInAllFilesOnceAtStart || outputPageNumber == endPage) && isOnlineConverter != null && isOnlineConverter.equals("true")){
            addBrand(outputPageNumber == 3);
        }


        // Only a page that ends a file writes the nav bar script and the closing body and html
        // tags.
        if(!includeInAllFilesOnceAtStart || (outputPageNumber == endPage || outputPageNumber == 1)) {
            if (isCSSNavBar) {
                //type 1 = splitspreads
                int navType = 1;
                int navLoc, navWidth;

                // navLoc chooses the page the nav bar treats as current, and navWidth spans one
                // page or two. With pageCount 6, page 1 gives navLoc 1 and a single width, page 6
                // gives navLoc 6 and a single width, and page 5 gives navLoc 4 and twice the
                // canvas width.
                if (outputPageNumber == 1 || (pageCount % 2 == 0 && outputPageNumber == pageCount)) {
                    navWidth = canvasWidthScaled;
                    if (outputPageNumber == 1) {
                        navLoc = 1;
                    } else {
                        navLoc = pageCount;
                    }
                } else {
                    navLoc = outputPageNumber - 1;
                    navWidth = canvasWidthScaled * 2;
                }

                writeCustom(0, "<script type=\"text/javascript\">");

                StringBuilder ht = new StringBuilder();
                ht.append("var heights = new Array(");

                int pgWidth, pgHeight;
                float pgScale;
                for (int i = 1; i <= pageCount; i++) {
                    pgWidth = pageData.getCropBoxWidth(i);
                    pgHeight = pageData.getCropBoxHeight(i);

                    if (pgWidth > pgHeight) {
                        pgScale = 160.0f / pgWidth;
                        pgHeight = (int) (pgHeight * pgScale);
                    } else {
                        pgScale = 160.0f / pgWidth;
                        if (pgHeight * pgScale < 200) {
                            pgHeight = (int) (pgHeight * pgScale);
                        } else {
                            pgHeight = 200;
                        }
                    }

                    ht.append(pgHeight + ",");
                }
                writeCustom(0, '\t' + ht.substring(0, ht.length() - 1) + ");");

                // navType 1 is the value makeNavBar handles as split spreads, listing 1, 2-3, 4-5
                // and so on in the goto list.
                writeCustom(0, "\tmakeNavBar(" + pageCount + ',' + navLoc + ',' + navWidth + ',' + canvasHeightScaled + ',' + navType + ",heights);");
                writeCustom(0, "</script>");
            }

            writeCustom(0, "</body>");
            
            writeCustom(0, "</html>");
        }

        //write out SVG refs to a separate file
        if (isSVGMode && !inlineSVG) {
            writeOutSVGModeFile();
        }
    }

    /**
     * Single file holding two-page spreads. As in completeSINGLEFILE, all pages append to one
     * stream, with the head parts on page 1 and the closing parts on endPage. In addition each
     * even page opens a container wide enough for itself and the following page, and the next odd
     * page closes that container.
     */
    protected void completeSINGLEFILESPLITSPREADS(){

        // Page 1 or an even page opens a spread container here; odd pages after 1 join the
        // container already open.
        includeInAllFilesOnceAtStart = (outputPageNumber == 1 || outputPageNumber % 2 == 0);

        /**
         * add header if first page
         */
        if(outputPageNumber == 1){
            addHeader(new File(rootDir).getName());
        }

        /**
         * add top section
         */
        if (topSection.length() > 0) {
            writeCustom(0, topSection.toString());
        }

        /**
         * add JavaScript validation for forms
         */
        if (addJavaScript && hasJavascript && outputPageNumber == 1) {

            if(enableComments) {
                writeCustom(0, "<!-- javascript for validation -->\n");
            }
            writeCustom(0, "<script type=\"text/javascript\" src=\"js/aform.js\"></script>");
            writeOutAFormJS();
        }
        
        if (outputPageNumber == 1) {
            writeCustom(0,"\n<div id=\"jpedal\" style=\"position:relative;\">");
        }

        if (isTextSelectable && requiresTextGlobal && outputPageNumber == 1) {
            addSharedCSSSection();
        }

        if (outputPageNumber == 1) {
            addSharedJSSection();
        }

        String widthStyle = " style=\"position:relative; width:" + canvasWidthScaled + "px; height:" + canvasHeightScaled + "px; overflow: hidden;";

        // Rotated following pages contribute their height as width, using the same rule as the
        // multi-file spread layout.
        if(includeInAllFilesOnceAtStart) {
            int nextPageWidth = 0;
            if(outputPageNumber != 1 && outputPageNumber != endPage && outputPageNumber < endPage) {
                if(pageData.getRotation(rawPageNumber + 1) == 90 || pageData.getRotation(rawPageNumber + 1) == 270){
                    nextPageWidth = (int) (pageData.getCropBoxHeight2D(rawPageNumber + 1) * scaling);
                }
                else nextPageWidth = (int) (pageData.getCropBoxWidth2D(rawPageNumber + 1) * scaling);
            }

            // excludeMetadata drops the centering margin, so containers then sit at the left edge.
            writeCustom(0,
                    "<div id=\"container" +  outputPageNumber + "\" style=\"clear:both; width:"
                    + (canvasWidthScaled+nextPageWidth) + "px;" + (!excludeMetadata ? " margin: 0 auto;" : "") + "\">");
        }

        String floatStyle = widthStyle + " float:left;";
        String pageStyle = floatStyle + "\"";

        if (enableComments) {
            if (isSingleFileOutput || enableMagazineSplitSpreads) {
                if (endPage != 1) writeCustom(0, "<!-- Begin output for page " + outputPageNumber + "-->");
            }
        }

        //Page container div
        writeCustom(0, "<div id=\"page" + outputPageNumber + '"' + pageStyle + '>');

        addPageContent();
        
        
        writeCustom(0,"\n</div>");

        if(enableComments) {
            writeCustom(0, "<!-- End output for page " + outputPageNumber + "-->\n");
        }

        // Closes the spread container after its second page, or after page 1, which stands alone.
        if(!includeInAllFilesOnceAtStart || outputPageNumber == 1) {
            writeCustom(0, "</div>");
        }

        // Closes the jpedal wrapper opened on page 1.
        if(outputPageNumber == endPage){
            writeCustom(0, "</div>");
        }

        // Social buttons need at least one enabled service and a page allowed to write closing
        // parts.
        if((addTwitter || addFacebook || addGooglePlus || addReddit || addLinkedIn || addDigg || addStumbleUpon || addTumblr)
                && (includeInAllFilesOnceAtEnd || outputPageNumber == endPage)){
            addSocialMediaButtonSection();
        }

        if(outputPageNumber == endPage && isOnlineConverter != null && isOnlineConverter.equals("true")){
            addBrand(true);
        }

        if(outputPageNumber == endPage){
            writeCustom(0, "</body>");

            writeCustom(0, "</html>");
        }

        //write out SVG refs to a separate file
        if (isSVGMode && !inlineSVG) {
            writeOutSVGModeFile();
        }
    }

    /**
     * Single file with the pages laid side by side. It works like completeSINGLEFILE, but the
     * wrapper disables wrapping and each page div is an inline-block, so all pages form one
     * horizontal row.
     */
    protected void completeSINGLEFILEHORIZONTAL(){

        /**
         * add header if first page
         */
        if(outputPageNumber == 1){
            addHeader(new File(rootDir).getName());
        }

        /**
         * add top section
         */
        if (topSection.length() > 0) {
            writeCustom(0, topSection.toString());
        }

        /**
         * add JavaScript validation for forms
         */
        if (addJavaScript && hasJavascript && outputPageNumber == 1) {

            if(enableComments) {
                writeCustom(0, "<!-- javascript for validation -->\n");
            }
            writeCustom(0, "<script type=\"text/javascript\" src=\"js/aform.js\"></script>");
            writeOutAFormJS();
        }
        
        if(outputPageNumber == 1){
            // font-size 0 on the wrapper keeps the whitespace between the inline-block page divs
            // from adding gaps between pages.
            writeCustom(0,"\n<div id=\"jpedal\" style=\"position: relative; white-space: nowrap; font-size: 0;\">");
        }

        if (isTextSelectable && outputPageNumber == 1) {
            addSharedCSSSection();
        }

        if (outputPageNumber == 1) {
            addSharedJSSection();
        }

        String widthStyle = " style=\"position:relative; width:" + canvasWidthScaled + "px; height:" + canvasHeightScaled + "px; overflow: hidden;";
        // inline-block instead of float keeps the pages on one line under the wrapper's nowrap.
        String changeDisplay = widthStyle + " display: inline-block;";
        String pageStyle = changeDisplay + "\"";

        if (enableComments) {
            writeCustom(0, "<!-- Begin output for page " + outputPageNumber + "-->");
        }

        //Page container div
        writeCustom(0, "<div id=\"page" + outputPageNumber + '"' + pageStyle + '>');

        addPageContent();
        
        
        writeCustom(0,"\n</div>");

        if(enableComments) {
            writeCustom(0, "<!-- End output for page " + outputPageNumber + "-->\n");
        }

        // Closes the horizontal wrapper opened on page 1.
        if(outputPageNumber == endPage){
            writeCustom(0, "</div>");
        }

        if(outputPageNumber == endPage && (addTwitter || addFacebook || addGooglePlus || addReddit || addLinkedIn || addDigg || addStumbleUpon || addTumblr)){
            addSocialMediaButtonSection();
        }

        if(outputPageNumber == endPage && isOnlineConverter != null && isOnlineConverter.equals("true")){
            addBrand(true);
        }

        if(outputPageNumber == endPage){
            writeCustom(0, "</body>");

            writeCustom(0, "</html>");
        }

        //write out SVG refs to a separate file
        if (isSVGMode && !inlineSVG) {
            writeOutSVGModeFile();
        }
    }

    /**
     * Called once per page after drawing. It writes the bookmarks once, computes the once-per-file
     * flags, merges pending form CSS, flushes the buffered text into divs, then dispatches on
     * viewMode to the matching layout writer and flushes the stream. A viewMode with no branch
     * writes nothing here but is still flushed.
     */
    @Override
    protected void completeOutput() {

        // output_bookmarks is static, so after any instance writes bookmarks.html no later page or
        // instance rewrites it; the same flag also stops writeCustom location 29 from converting
        // the bookmarks again.
        if(bookmarksOutput!=null && !excludeMetadata) {
            if(output_bookmarks){
                customIO.writePlainTextFile(rootDir+ "/bookmarks/bookmarks.html", bookmarksOutput);

                //update flag to stop rewriting every page
                output_bookmarks = false;
            }
        }


        // In magazine mode an even page starts a spread file.
        firstOfMagazineMode = (outputPageNumber % 2 == 0);
        // Opening parts go in every file in plain multi-file output, only on page 1 in single-file
        // output, and on page 1 plus every even page for multi-file spreads. For example, with
        // multi-file spreads page 4 gives true and page 5 gives false.
        includeInAllFilesOnceAtStart = (outputPageNumber == 1 || (!isSingleFileOutput && !enableMagazineSplitSpreads) ||
                (enableMagazineSplitSpreads && firstOfMagazineMode && !isSingleFileOutput));
        // Closing parts go on the last page, and in multi-file output on every page except the
        // even opener of a spread.
        includeInAllFilesOnceAtEnd = (outputPageNumber == endPage || (!isSingleFileOutput && (!enableMagazineSplitSpreads || !firstOfMagazineMode)));

        // Form CSS is moved into the main CSS buffer and then cleared, so addPageContent writes it
        // in the same style block and it is not carried over to the next page.
        if(form_css.length() > 0){
            css.append(form_css);
            form_css.setLength(0);
        }

        // flushText must run before the layout writer so that the last pending text block becomes
        // a div whose CSS is already in the buffers the writer emits.
        flushText();

        // viewMode values 1, 5, 11, 0, 3, 7 and 9 select the matching layout writer, whose name
        // gives its layout.
        if (viewMode == 1) {
            
            completeMULTIFILE(); 
        	
        } else if(viewMode == 5) {

            completeSINGLEFILE();

        } else if (viewMode == 11){

            completePAGETURNINGAJAX();

        } else if (viewMode == 0) {

            completeNOVIEWER(true);

        } else if (viewMode == 3) {

            completeMULTIFILESPLITSPREADS();
            
        } else if(viewMode == 7){

            completeSINGLEFILESPLITSPREADS();

        } else if(viewMode == 9){

            completeSINGLEFILEHORIZONTAL();
        }

        // Flushes whatever the layout writer produced to the stream that init opened through
        // customIO.
        customIO.flush();

    }

    /**
     * Writes the doctype, the html tag and the head (compatibility and charset meta tags, title,
     * optional analytics script, raw user head code), then the opening body tag. For the
     * page-turning layout, and for viewMode 1, 3 or 5 with a CSS nav bar, it also copies the
     * toolbar icons into assets/, where the nav bar markup expects them.
     */
    private void addHeader(String titleText) {

        writeCustom(0,"<!DOCTYPE html >");
        // The extra xmlns:fb namespace is declared only when the Facebook button is enabled.
        String fbName = (addFacebook)?"xmlns:fb=\"http://ogp.me/ns/fb#\" ":"";
        writeCustom(0,"<html "+fbName+"lang=\"en\">");
        writeCustom(0,"<head>");
        /*
         * force IE to use its latest rendering mode
         */
        writeCustom(0,"<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" />");
        writeCustom(0,"<meta charset=\"" + encodingType[1] + "\" />");
        /**
         * add title
         */
        writeCustom(0, "<title>" + titleText + "</title>");

        //enables google analytics
        if (enableAnalytics) {
            // googleAnalyticsID becomes the account string of the asynchronous loader script,
            // which inserts ga.js before the first script element of the page.
            writeCustom(0,
                    new StringBuilder().append("<script type=\"text/javascript\">\n").
                            append("  var _gaq = _gaq || [];\n").append("  _gaq.push(['_setAccount', '").
                            append(googleAnalyticsID).append("']);\n").append("  _gaq.push(['_trackPageview']);\n").
                            append('\n').append("  (function() {\n").
                            append("    var ga = document.createElement('script'); ga.type = 'text/javascript'; ga.async = true;\n").
                            append("    ga.src = ('https:' == document.location.protocol ? 'https://ssl' : 'http://www') + '.google-analytics.com/ga.js';\n").
                            append("    var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(ga, s);\n").
                            append("  })();\n").append("</script> ").toString());
        }

        //adds user defined code into head of document.
        if(insertIntoHead != null && !insertIntoHead.isEmpty()) {
            if (enableComments) {
                writeCustom(0, "<!-- Begin user code -->");
            }
            // insertIntoHead is written exactly as given, so it must already be valid head markup;
            // comments around it appear only when enableComments is on.
            writeCustom(0, insertIntoHead);
            if (enableComments) {
                writeCustom(0, "<!-- End user code -->");
            }
        }

        writeCustom(0, "</head>\n");
        // Only the page-turning layout and the nav-bar layouts need the icon files and the styled
        // body opening below.
        if(viewMode == 11 || ((viewMode == 1 || viewMode == 3 || viewMode == 5) && isCSSNavBar)) {
            // When bodyBackgroundColor equals this one default value, a tiled bg.png replaces the
            // plain colour, except in the page-turning layout, which keeps the plain colour and
            // adds only the attribution comment.
            if (bodyBackgroundColor.equals("#919191") && viewMode != 11)
                writeCustom(0, "<!-- Background pattern courtesy of http://subtlepatterns.com/grey-washed-wall/ -->\n<body style=\"background:url('assets/bg.png') repeat scroll 0 0 transparent;\">");
            else {
                writeCustom(0, "<body style=\"background-color:" + bodyBackgroundColor + ";\">");
                if (viewMode == 11)
                    writeCustom(0, "<!-- Background pattern courtesy of http://subtlepatterns.com/grey-washed-wall/ -->");
            }

            //Write out background image
            try {
                // bg.png is copied only when the tiled background is used; every other icon is
                // copied each time a header is written, overwriting earlier copies.
                if (bodyBackgroundColor.equals("#919191")) {
                    BufferedImage bgIcon = ImageIO.
                            read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/bg.png"));
                    customIO.
                            writeImage(rootDir + "assets/", "bg", bgIcon);
                }

                BufferedImage navIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/nav.png"));
                customIO.
                        writeImage(rootDir + "assets/", "nav", navIcon);

                BufferedImage pgThumbsIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/pgThumbs.png"));
                customIO.
                        writeImage(rootDir + "assets/", "pgThumbs", pgThumbsIcon);

                BufferedImage pgShareIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/pgShare.png"));
                customIO.
                        writeImage(rootDir + "assets/", "pgShare", pgShareIcon);

                BufferedImage pgBeginIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/pgBegin.png"));
                customIO.
                        writeImage(rootDir + "assets/", "pgBegin", pgBeginIcon);

                BufferedImage pgLastIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/pgLast.png"));
                customIO.
                        writeImage(rootDir + "assets/", "pgLast", pgLastIcon);

                BufferedImage pgNextIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/pgNext.png"));
                customIO.
                        writeImage(rootDir + "assets/", "pgNext", pgNextIcon);

                BufferedImage pgPrevIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/pgPrev.png"));
                customIO.
                        writeImage(rootDir + "assets/", "pgPrev", pgPrevIcon);

                BufferedImage pgZoomInIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/pgZoomIn.png"));
                customIO.
                        writeImage(rootDir + "assets/", "pgZoomIn", pgZoomInIcon);

                BufferedImage pgZoomOutIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/pgZoomOut.png"));
                customIO.
                        writeImage(rootDir + "assets/", "pgZoomOut", pgZoomOutIcon);

                BufferedImage pgSelectIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/pgSelect.png"));
                customIO.
                        writeImage(rootDir + "assets/", "pgSelect", pgSelectIcon);

                BufferedImage pgHandIcon = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/pgHand.png"));
                customIO.
                        writeImage(rootDir + "assets/", "pgHand", pgHandIcon);

            } catch (IOException e) {
                // An IOException from any icon read or write stops the remaining copies and is
                // only logged, so the page is still written without them.
                if(LogWriter.isOutput())
                    LogWriter.writeLog("Exception: " + e.getMessage());
            }
        } else{
            // Every other layout gets a plain coloured body.
            writeCustom(0, "<body style=\"background-color:" + bodyBackgroundColor + ";\">");
        }
    }

    /**
     * Emits the shared script block. In single-file output it defines load(), which calls load1()
     * and, on the first page of a multi-page file, registers the lazy-load scroll handler. It then
     * writes addLoadEvent, the registration of this page's loader, the lazy-load code and the
     * word-spacing routine. Single-file layouts call this only for page 1, so load() is the single
     * entry point there.
     */
    private void addSharedJSSection() {

        if (enableComments) {
            writeCustom(0, "<!-- Begin shared JS -->");
        }

        writeCustom(0, "<script type=\"text/javascript\">\n");

        // Only single-file output gets load(); other layouts register loadN for their own page
        // directly.
        if((isSingleFileOutput)) {
            writeCustom(0, "function load() {");

            writeCustom(0, "\tload1();");

            // The scroll handler exists only when there are later pages to load lazily.
            if (isSingleFileOutput && outputPageNumber == 1 && endPage != 1) {
                //Add the scroll event to mainContainer if using CSSNavBar
                if(isCSSNavBar) {
                    // With a CSS nav bar the page scrolls inside mainContent rather than the
                    // window, so scroll events are taken from that element.
                    writeCustom(0, "\taddevnt(\"scroll\", mainContainer, scrollEv);");
                }
                else writeCustom(0, "\taddevnt(\"scroll\", window, scrollEv);");
            }

            writeCustom(0, "}\n");
        }

        if (enableComments) {
            writeCustom(0, "// Ensure that we're not replacing any onload events");
        }

        // addLoadEvent chains handlers: if window.onload already holds a function, the new handler
        // wraps it and calls the old one first, so several registrations never replace one
        // another.
        writeCustom(0, "function addLoadEvent(func) {\n" +
                "\tvar oldonload = window.onload;\n" +
                "\tif (typeof window.onload != 'function') {\n" +
                "\t\twindow.onload = func;\n" +
                "\t} else {\n" +
                "\t\twindow.onload = function() {\n" +
                "\t\t\tif (oldonload) {\n" +
                "\t\t\t\toldonload();\n" +
                "\t\t\t}\n" +
                "\t\t\tfunc();\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}");

        // makeNonAjaxPage receives endPage and the analytics flag as its two arguments.
        String parameters = endPage+","+enableAnalytics;
        // Chooses what runs at window load. Non-AJAX page turning calls loadN plus
        // makeNonAjaxPage, AJAX page turning registers nothing here, single-file output calls
        // load(), and other layouts call loadN for this page, e.g. load7 for page 7.
        if (enablePageTurning) {
            if(!enablePageTurningAjax) {
                writeCustom(0, "addLoadEvent(function(){load" + outputPageNumber + "(); makeNonAjaxPage(" + parameters + ")});");
            }
        } else if (isSingleFileOutput) {
            writeCustom(0, "addLoadEvent(function(){load();});\n");
        } else {
            writeCustom(0, "addLoadEvent(function(){load" + outputPageNumber + "();});\n");
        }

        // Lazy loading is only needed when one file holds more than one page, and it is written
        // only once, with page 1's shared JS.
        if ((!enablePageTurning) && isSingleFileOutput && outputPageNumber == 1 && endPage != 1) {
            addLazyLoad();
        }

        //write out fontsize change code
        if ((requiresJSResizeGlobal || isSingleFileOutput || enableMagazineSplitSpreads)
                && (!enablePageTurning || (enablePageTurning && outputPageNumber == 1))) {
            // adjustWordSpacing is written when any text block queued a width
            // (requiresJSResizeGlobal), and always in single-file or spread output, where later
            // pages in the same file may need it after this block is already written. With page
            // turning only page 1 writes it.
            addSetFontSizeJS();
        }

        writeCustom(0, "</script>");

        if (enableComments) {
            writeCustom(0, "<!-- End shared JS -->\n");
        }
    }

    /**
     * Writes the .t rules for text that is positioned at four times its size. The container is
     * scaled by 0.25 from its top-left corner, bringing the text back to page size, and the inner
     * divs are absolute and unwrapped. In iPad compatibility mode the inner selector is never
     * opened, so the position, white-space and overflow lines become part of the .t rule itself.
     */
    private void addSharedCSSSection() {

        if (enableComments) {
            writeCustom(0, "\n<!-- Begin shared CSS values -->");
        }

        if (!ipadCompatibilityMode) {
            // In a conditional comment, IE before version 9 gets zoom 25% on the inner divs in
            // place of the scale transform.
            writeCustom(0, "<!--[if lt IE 9]><style type=\"text/css\">.t div div{zoom: 25%;}</style><![endif]-->");
        }

        writeCustom(0, "<style type=\"text/css\" >");
        writeCustom(0, ".t {");
        writeCustom(0, "\tposition: absolute;");
        writeCustom(0, "\t-webkit-transform-origin: top left;");
        writeCustom(0, "\t-moz-transform-origin: top left;");
        writeCustom(0, "\t-o-transform-origin: top left;");
        writeCustom(0, "\t-ms-transform-origin: top left;");
        writeCustom(0, "\t-webkit-transform: scale(0.25);");
        writeCustom(0, "\t-moz-transform: scale(0.25);");
        writeCustom(0, "\t-o-transform: scale(0.25);");
        writeCustom(0, "\t-ms-transform: scale(0.25);");
        writeCustom(0, "\tz-index: 1;");
        // The brace and second selector split the rules between the scaled container and its inner
        // text divs.
        if (!ipadCompatibilityMode) {
            writeCustom(0, "}");
            writeCustom(0, ".t div div {");
        }
        writeCustom(0, "\tposition:absolute;");
        writeCustom(0, "\twhite-space:nowrap;");
        writeCustom(0, "\toverflow:visible;");
        writeCustom(0, "}");
        writeCustom(0, "</style>");

        if (enableComments) {
            writeCustom(0, "<!-- End shared CSS values -->\n");
        }
    }

    /**
     * Builds a standalone SVG document from the clip definitions (svgClips) and the drawn content
     * (svgInHTML), and writes it to the path the object tag in addPageContent points at.
     */
    private void writeOutSVGModeFile() {

        StringBuilder s = new StringBuilder();


        s.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n").
                append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\"\n").
                append("\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n").
                append("<svg version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");


        // Clips go into defs so drawn elements can refer to them by id.
        s.append("<defs>\n").append(svgClips).append("</defs>\n");
        s.append(svgInHTML).append("</svg>");

        // The file sits at rootDir/pageNumberAsString/outputPageNumber.svg, e.g. .../3/3.svg when
        // pageNumberAsString is 3.
        customIO.writePlainTextFile(rootDir + '/' + pageNumberAsString + '/' + outputPageNumber + ".svg", s);
    }

    /**
     * Writes index.html for the AJAX page-turning viewer. It loads js/jBook.js, calls makeAjaxPage
     * with the page count, canvas size and an analytics prefix, and leaves empty toolBar and
     * container divs between the user-supplied top, left, right and bottom snippets, where a null
     * snippet becomes empty. It runs on every page and each time overwrites the same file.
     */
    private void writeOutPageTurningIndexFile() {

        StringBuilder index = new StringBuilder();
        index.append("<!DOCTYPE html >\n").
                append("<html lang=\"en\">\n").
                append("\t<head>\n").
                append("\t\t<script type=\"text/javascript\" src=\"js/jBook.js\"></script>\n").
                append("\t\t<meta charset=\"utf-8\" />\n").
                append("\t\t").append(userHeadIndex != null ? userHeadIndex : "");
        // The sitemap link is added only when a sitemap URL was configured, matching the sitemap
        // file written below.
        if(sitemapURL != null)
            index.append("\t\t<link rel=\"sitemap\" type=\"application/xml\" title=\"Sitemap\" href=\"sitemap.xml\" />");
        index.append("\t</head>\n").
        append("\t<body onload=\"makeAjaxPage(").append(pageCount).append(',').append(canvasWidthScaled).append(',').
                append(canvasHeightScaled).append(",'").append(enableAnalytics ? pageTurningAnalyticsPrefix : "").
                append("')\">\n").append("\t\t<div id=\"main\">\n").append("\t\t\t<div id=\"userTop\">").
                append(userTopIndex != null ? userTopIndex : "").append("</div>\n").
                append("\t\t\t<div id=\"toolBar\"></div>\n").append("\t\t\t<div id=\"userLeft\">").
                append(userLeftIndex != null ? userLeftIndex : "").append("</div>\n").
                append("\t\t\t<div id=\"container\"></div>\n").append("\t\t\t<div id=\"userRight\">").
                append(userRightIndex != null ? userRightIndex : "").append("</div>\n").
                append("\t\t\t<div id=\"userBottom\">").append(userBottomIndex != null ? userBottomIndex : "").
                append("</div>\n").append("\t\t</div>\n").append("\t</body>\n").append("</html>\n");

        // index.html is written fresh each call, so its content depends only on settings that are
        // the same for every page.
        customIO.writePlainTextFile(rootDir + "/index.html", index);

        // The sitemap lists ?page=1 and then every odd page from 3 up to pageCount+1; for example
        // pageCount 6 gives 1, 3, 5 and 7, one entry per two-page view.
        if(sitemapURL != null){

            String sm_indexname;
            // Avoids a double slash between the base URL and index.html.
            if(sitemapURL.endsWith("/"))
                sm_indexname = "index.html";
            else
                sm_indexname = "/index.html";

            StringBuilder sitemap = new StringBuilder();

            sitemap.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sitemap.append("<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">\n");

            sitemap.append("\t<url>\n");
            sitemap.append("\t\t<loc>").append(sitemapURL).append(sm_indexname).append("?page=1").append("</loc>\n");
            sitemap.append("\t</url>\n");

            // Starting at 3 and stepping by 2 gives one URL per spread after the first page.
            for(int sm_counter = 3; sm_counter <= pageCount + 1; sm_counter += 2) {
                sitemap.append("\t<url>\n");
                sitemap.append("\t\t<loc>").append(sitemapURL).append(sm_indexname).append("?page=").append(sm_counter).append("</loc>\n");
                sitemap.append("\t</url>\n");
            }

            sitemap.append("</urlset>");

            customIO.writePlainTextFile(rootDir + "/sitemap.xml", sitemap);
        }
    }

    /**
     * Copies logo.png into icons/ when outputFile is true, then writes the linked logo block only
     * in files that receive closing parts (includeInAllFilesOnceAtEnd).
     */
    private void addBrand(boolean outputFile) {
        // Logo
        if(outputFile) {
            // A failed logo copy is only logged; the logo markup below is still written and refers
            // to icons/logo.png.
            try {
                BufferedImage logo = ImageIO.
                        read(this.getClass().getResourceAsStream("/org/jpedal/examples/javafx/icons/logo.png"));
                customIO.
                        writeImage(rootDir + "icons/", "logo", logo);
            } catch (IOException e) {
                if(LogWriter.isOutput()) {
                    LogWriter.writeLog("Exception: " + e.getMessage());
                }
            }
        }

        // The block clears floats so it sits below any floated pages or nav bar.
        if(includeInAllFilesOnceAtEnd) {
            writeCustom(0, "<div id=\"brand\" style=\"margin:0 auto; width:94px; padding:5px; clear: both;\">");
            writeCustom(0, "<a href=\"http://www.vendor.example\" target=\"_blank\">");
            writeCustom(0, "<img title=\"PDF to HTML5 Conversion by Acme Converters\" alt=\"PDF to HTML5 Conversion by Acme Converters\" style=\"border:0;\" src=\"icons/logo.png\" />");
            writeCustom(0, "</a>");
            writeCustom(0, "</div>");
        }
    }

    /**
     * Emits one page's collected buffers in a fixed order: inline CSS (position rules, transform
     * origins, style classes, vertical-scale classes), IE legacy CSS, embedded font faces, text
     * divs, form scripts, form markup, SVG font defs, a transparent overlay, the page background
     * (SVG, image or empty holder) and the loadN script. The CSS is written before the divs that
     * use it, and the overlay and background come after the text divs.
     */
    private void addPageContent() {

        if (css.length() > 0) {

            if (enableComments) {
                writeCustom(0, "\n<!-- Begin inline CSS -->");
            }

            writeCustom(0, "<style type=\"text/css\" >\n");

            writeCustom(0, css.toString());

            //add additional requirements for divs which are tranformed
            if(requiresTransformGlobal){
                // Builds one selector list of all transformed text divs, e.g. '#t1_3,#t5_3' after
                // the trailing comma is dropped, so a single rule gives all of them a top-left
                // transform origin.
                String list="";
                for(String div:transformDivs){
                    list=list+'#'+div+',';
                }

                list=list.substring(0,list.length()-1);

                writeCustom(0, list+" {");
                writeCustom(0, "\t-webkit-transform-origin: left top;");
                writeCustom(0,"\t-ms-transform-origin: left top;");
                writeCustom(0,"\t-moz-transform-origin: left top;");
                writeCustom(0,"\t-o-transform-origin: left top;");
                writeCustom(0,"}\n");
            }

            // One CSS class per interned Style. The font size is written four times larger to
            // match the 0.25 scale on .t; for example size 10.25 becomes 41.0px with the new
            // spacing code, or 41px (truncated) without it.
            for(Style style : stylesMap.values()) {
                float fontSize  = style.getFontSize();
                String fontFamily = style.getFontFamily();
                ColorKey colorKey = style.getColorKey();
                int[] componsiteCol = colorKey.getColorArray();
                String fontWeight = style.getFontWeight();
                String fontStyle = style.getFontStyle();
                String tempCurrentClass = style.getStyleClass();

                writeCustom(0, '.' + tempCurrentClass +'{');
                // The new spacing code keeps one decimal place so fractional sizes are not rounded
                // away.
                if (enableNewSpacingCode) {
                    writeCustom(0, "\tFONT-SIZE: "+ String.format(Locale.ROOT, "%.1f",4*fontSize)+"px;");
                } else {
                    writeCustom(0, "\tFONT-SIZE: "+ (int)(4*fontSize)+"px;");
                }
                writeCustom(0, "\tFONT-FAMILY: "+fontFamily+';');
                // Alpha 0 (text that is not real text, or invisible text) becomes fully
                // transparent white so it stays selectable but unseen; IE compatibility mode
                // additionally hides it through the legacy CSS.
                if(componsiteCol[3]==0){
                    writeCustom(0,"\tcolor: rgba(255, 255, 255, 0);");
                    if(IECompatibilityMode){
                        writeCustom(28,'.' + tempCurrentClass +'{');
                        writeCustom(28,"\tdisplay: none;");
                        writeCustom(28,"}\n");
                    }
                }else{
                    writeCustom(0,"\tcolor: rgb("+componsiteCol[0]+','+componsiteCol[1]+','+componsiteCol[2]+");");
                }
                if (fontWeight != null) {
                    writeCustom(0,"\tFONT-WEIGHT: "+fontWeight+';');
                }
                if (fontStyle != null) {
                    writeCustom(0,"\tFONT-STYLE: "+fontStyle+';');
                }
                writeCustom(0, "}\n");
            }

            // One .vN class per distinct vertical scale, with the same rule for each vendor
            // prefix. Normally it is scaleY(yScale); in iPad compatibility mode the 0.25 downscale
            // is folded in, e.g. yScale 1.5 gives scale(0.25, 0.38).
            for(Map.Entry<Float,Integer> entry : fontYScaleMap.entrySet()) {
                writeCustom(0, ".v" + entry.getValue() + '{');
                for(String browser : new String[] {"-webkit-", "-ms-", "-moz-", "-o-"}) {
                    if (ipadCompatibilityMode) {
                        writeCustom(0, browser + "transform: scale(0.25, " + String.format(Locale.ROOT, "%.2f", entry.getKey() * 0.25f) + ");");
                    } else {
                        writeCustom(0, browser + "transform: scaleY(" + String.format(Locale.ROOT, "%.2f", entry.getKey()) + ");");
                    }
                }
                writeCustom(0, "}\n");
            }

            writeCustom(0, "</style>");

            if (enableComments) {
                writeCustom(0, "<!-- End inline CSS -->");
            }
        }

        // The legacy CSS is wrapped in an IE conditional comment, so only IE before version 9
        // applies it.
        if (IECompatibilityMode && legacyCss.length() > 0) {

            if (enableComments) {
                writeCustom(0, "<!-- Legacy CSS for IE8 or lower -->");
            }

            writeCustom(0, "<!--[if lt IE 9]><style type=\"text/css\" >\n");

            writeCustom(0, legacyCss.toString());

            writeCustom(0, "</style><![endif]-->");

            if (enableComments) {
                writeCustom(0, "<!-- End of Legacy CSS -->");
            }
        }
        
        // Embedded font definitions are emitted only for selectable text, in the iteration order
        // of embeddedFonts' key set.
        if(hasEmbededFonts && isTextSelectable){

            Iterator<String> e = embeddedFonts.keySet().iterator();

            if (enableComments) {
                writeCustom(0, "\n<!-- Begin embedded font definitions -->");
            }

            writeCustom(0, "<style type=\"text/css\" >\n");


            while(e.hasNext()){
                String objectRef = e.next();

                writeCustom(0,embeddedFonts.get(objectRef));
            }

            writeCustom(0, "</style>");

            if (enableComments) {
                writeCustom(0, "<!-- End embedded font definitions -->");
            }
        }

        if (testDivs.length() > 0) {

            if (enableComments) {
                writeCustom(0, "\n<!-- Begin text definitions (Positioned/styled in CSS) -->");
            }

            // Outside iPad mode the text divs are wrapped in the scaled .t div. testDivs still
            // ends with its last style wrapper open, so the first closing tag below closes that
            // wrapper and the second closes .t.
            if (ipadCompatibilityMode) {
                writeCustom(0, testDivs.toString());
            } else {
                writeCustom(0, "<div class=\"t\"" + ((isSingleFileOutput) ? "style=\"white-space:normal;\"" : "") + '>');

                writeCustom(0, testDivs + "</div>");

                writeCustom(0, "</div>");
            }

            if (enableComments) {
                writeCustom(0, "<!-- End text definitions -->\n");
            }
        }

        // Form scripts. formJSOnLoad runs inline, and calculateEvent() holds formJS and then calls
        // one function for each calculated field in calculationOrder.
        if (addJavaScript) {

            if (enableComments) {
                writeCustom(0, "\n<!-- Begin form JavaScript -->");
            }

            writeCustom(0, "<script type=\"text/javascript\">");

            writeCustom(0, formJSOnLoad.toString() + '\n');

            writeCustom(0, "function calculateEvent() {");

            writeCustom(0, formJS.toString());

            // Each name is passed through StringUtils.makeHTMLNameSafe before being called, and
            // the calls run in the order the names were added through location 21.
            for (String s:calculationOrder) {
                writeCustom(0, StringUtils.makeHTMLNameSafe(s) + "();");
            }

            writeCustom(0, "}");

            writeCustom(0, "</script>");

            if (enableComments) {
                writeCustom(0, "\n<!-- End form JavaScript -->");
            }
        }

        if (form.length() > 0) {

            if (enableComments) {
                writeCustom(0, "\n<!-- Begin Form Data -->");
            }

            writeCustom(0, formTag);
            writeCustom(0, form.toString());
            writeCustom(0, "</form>");

            if (enableComments) {
                writeCustom(0, "<!-- End Form Data -->");
            }

            // replaceChecks() is called only when image-based radio and check boxes were
            // registered through writeCustom location 9.
            if (jsImagesAdded) {
                writeCustom(0, "\n<!-- call to setup Radio and Checkboxes as images, without this call images dont work for them -->\n<script type=\"text/javascript\">\nreplaceChecks();\n</script>");
            }
        }
                        
        // Font shapes go into SVG defs only in SVG mode with rasterized or non-real text; outside
        // SVG mode they are written into the page script below instead.
        if (isSVGMode && (hasRasterizedText || !isRealText) && fonts_as_shapes.length() > 0) {
            writeCustom(22, "<defs>");
            writeCustom(22, fonts_as_shapes.toString());
            writeCustom(22, "</defs>");
        }

        String widthHeight = " style=\"width:" + canvasWidthScaled + "px; height:" + canvasHeightScaled + "px; background-color:white;";
        String content = " -moz-transform:scale(1); z-index: -1;\"";

        //write SVG object
        String object;
        // inlineSVG builds the svg element directly in the page; otherwise an object tag points at
        // the external <page>/<n>.svg file. Both use the canvas size, a white background and
        // z-index -1, so they sit behind the text.
        if (inlineSVG) {

            StringBuilder svgPage = new StringBuilder();
            svgPage.append("<svg ").append("width=\"").append(canvasWidthScaled).append("\" ").
                    append("height=\"").append(canvasHeightScaled).append('\"').append(widthHeight).
                    append(content).append(" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
            svgPage.append("<defs>\n").append(svgClips).append("</defs>\n");
            svgPage.append(svgInHTML);
            svgPage.append("</svg>");

            object = svgPage.toString();
        } else {
            object = new StringBuilder().append("<object width=\"").append(canvasWidthScaled).append("\" height=\"").
                    append(canvasHeightScaled).append("\" ").append("data=\"").append(pageNumberAsString).append('/').
                    append(outputPageNumber).append(".svg\" type=\"image/svg+xml\" id=\"pdf").append(outputPageNumber).
                    append('\"').append(widthHeight).append(content).append("></object>").toString();
        }

        String url = pageNumberAsString+'/'+outputPageNumber+".png";

        // Base64 embedding replaces the PNG path with an inline data stream, and only for image
        // output, never in SVG mode.
        if(embedImageAsBase64 && !isSVGMode){
            url = createBase64ImageStream(base64Background);
        }

        String imageWithRef = "<img src=\""+url+ "\" id=\"pdf" + outputPageNumber+'"' +widthHeight+"\"/>";

        if (enableComments) {
            writeCustom(0, "<!-- Begin page background -->");
        }

        /**
         * Add overlay before svg/image
         */
        String selectionOverlay = "width:100%; height:100%; position:absolute; z-index:0; background-color:rgba(0,0,0,0);";
        // In iPad mode the overlay also switches off text selection on itself.
        if(ipadCompatibilityMode){
            selectionOverlay += " -webkit-user-select: none;";
        }

        // The transparent overlay covers the whole page area; its id pgNOverlay is what the
        // horizontal lazy-load code measures to find a page's position.
        writeCustom(0, "<div id=\"pg" + outputPageNumber + "Overlay\" style=\"" + selectionOverlay + "\"></div>");

        /**
         * Add page (SVG or image or just empty div)
         */
        if (isSVGMode && disableImageFallback &&
                ((!isSingleFileOutput || outputPageNumber == 1))) {
            // SVG without image fallback writes the SVG now, except on later pages of a single
            // file. Page turning, and non-SVG output other than later single-file pages, write the
            // image now. Everything else gets an empty holder that loadN fills later.
            writeCustom(0, "<div id=\"pg" + outputPageNumber + "\">" + object + "</div>");
        } else if (enablePageTurning || !(isSVGMode || (isSingleFileOutput && outputPageNumber != 1))) {
            writeCustom(0,"<div id=\"pg" + outputPageNumber + "\">" + imageWithRef + "</div>\n");
        } else {
            writeCustom(0, "<div id=\"pg" + outputPageNumber + "\"></div>");
        }


        if (enableComments) {
            writeCustom(0, "<!-- End page background -->\n");
        }

        //write load event JavaScript
        if (enableComments) {
            writeCustom(0, "<!-- Begin page loading JS -->");
        }

        // Page-turning and metadata-free output give the loader script an id of the form ldN, e.g.
        // ld4.
        if (enablePageTurning || excludeMetadata) {
            writeCustom(0, "<script id=\"ld" + outputPageNumber + "\" type=\"text/javascript\">\n");
        } else {
            writeCustom(0, "<script type=\"text/javascript\">");
        }

        // Outside SVG mode the glyph shapes are JS, so they go inside this script.
        if (fonts_as_shapes.length() > 0 && !isSVGMode) {
            writeCustom(0, fonts_as_shapes.toString());
        }

        // Word-spacing jobs: fN is the list of [divId, width] pairs from textJS, cN is its cursor,
        // and fontAdjustmentsN handles one entry per call. It calls itself directly, but after
        // every tenth entry it goes through setTimeout with 0 so the browser regains control
        // before the next batch.
        if(textJS.length() > 0) {
            String fonts = "f" + outputPageNumber;
            String counters = "c" + outputPageNumber;

            if(ipadCompatibilityMode){
                writeCustom(0, "var isIE = false;");
            }
            // textJS ends with a comma after its last entry, which is removed before the array is
            // closed.
            writeCustom(0, "var " + fonts + " = [" + textJS.toString().substring(0, textJS.length()-1) + "];");
            writeCustom(0, "var " + counters + " = 0;");
            writeCustom(0, "function fontAdjustments"+outputPageNumber+"(){;");
            writeCustom(0, "\tif (" + counters +'<'+fonts + ".length) {");
            if(ipadCompatibilityMode){
                writeCustom(0, "\tif (isIE) f1[c1][1] = f1[c1][1] * 4;");
            }
            writeCustom(0, "\t\tadjustWordSpacing(" + fonts + '[' + counters + "][0]," + fonts + '[' + counters + "][1]);");
            writeCustom(0, "\t\t" + counters + "++;");
            writeCustom(0, "\t\tif (" + counters + "%10 == 0) {");
            writeCustom(0, "\t\t\tsetTimeout(function(){fontAdjustments" + outputPageNumber + "()},0);");
            writeCustom(0, "\t\t} else {");
            writeCustom(0, "\t\t\tfontAdjustments" + outputPageNumber + "();");
            writeCustom(0, "\t\t}");
            writeCustom(0, "\t}");
            writeCustom(0, "};");
        }

        // loadN is what the registered load event, the lazy loader or the preceding spread page
        // calls to put this page's background in place and start its text adjustments.
        writeCustom(0, "function load" + outputPageNumber + "(){");

        if (!enablePageTurning) {
            // SVG with image fallback: the browser's SVG feature test picks either the SVG markup
            // or the PNG image. The object markup is escaped because it goes inside a
            // single-quoted JS string.
            if (isSVGMode && !disableImageFallback) {
                writeCustom(0, "\t// Displays SVG if supported, otherwise falls back to image");
                writeCustom(0, "\tvar pg" + outputPageNumber + " = document.getElementById('pg" + outputPageNumber + "');");
                writeCustom(0, "\tif (document.implementation.hasFeature(\"http://www.w3.org/TR/SVG11/feature#Image\", \"1.1\")) {");
                writeCustom(0, "\t\tpg" + outputPageNumber + ".innerHTML = '" + escapeJSString(object) + "';");
                writeCustom(0, "\t} else {");
                writeCustom(0, "\t\tpg" + outputPageNumber + ".innerHTML = '" + imageWithRef + "';");
                writeCustom(0, "\t}");
            } else if (isSingleFileOutput && outputPageNumber != 1) {
                if (disableImageFallback) {
                    writeCustom(0, "\tdocument.getElementById('pg" + outputPageNumber + "').innerHTML = '" + escapeJSString(object) + "';");
                } else {
                    writeCustom(0, "\tdocument.getElementById('pg" + outputPageNumber + "').innerHTML = '" + imageWithRef + "';");
                }
            }
        }

        // Multi-file pages with more than one page fill the thumbnail bar on load; in spread mode
        // only page 1 or an even page, i.e. one page per file, makes the call.
        if (isThumbnailNavBar && !isSingleFileOutput && !isSingleFileOutput
                && (!this.enableMagazineSplitSpreads || this.firstOfMagazineMode || outputPageNumber == 1)
                && this.endPage > 1) {
            writeCustom(0, "\tloadNavBar();");
        }

        // Word-spacing adjustments start after a 100ms delay, or 500ms on mobile user agents.
        if(textJS.length() > 0) {
            writeCustom(0, "\tvar timeout = 100;");
            writeCustom(0, "\tif (navigator.userAgent.match(/iPhone|iPad|iPod|Android/i)) timeout = 500;");
            writeCustom(0, "\tsetTimeout(fontAdjustments" + outputPageNumber + ",timeout);");
        }

        // In multi-file spreads the even page's loader also loads the following odd page in the
        // same file, e.g. load4 calls load5, because only the even page registers a loader for
        // that file.
        if (!isSingleFileOutput && enableMagazineSplitSpreads && includeInAllFilesOnceAtStart && outputPageNumber!=1&& outputPageNumber < endPage) {
            writeCustom(0, "\tload" + (outputPageNumber + 1) + "();");
        }

        writeCustom(0, '}');

        writeCustom(0, "</script>");

        // For IE before version 9, a conditional script sets isIE and, for each text div tN_page
        // with N in base 36, multiplies top and left by 4 and sets zoom to 25%. divCount is
        // textID, so the loop covers ids 1 to textID-1.
        if (ipadCompatibilityMode) {
            writeCustom(0, "<!--[if lt IE 9]><script type=\"text/javascript\">");
            writeCustom(0, "isIE = true;\n");
            writeCustom(0, new StringBuilder().append("var divCount = ").append(textID).append(";\n").
                    append("for (var i = 1; i < divCount; i++) {\n").append("\tvar div = document.getElementById(\"t\" + i.toString(36) + \"_").
                    append(outputPageNumber).append("\");\n").append("\tdiv.style.top = (div.offsetTop * 4) + \"px\";\n").
                    append("\tdiv.style.left = (div.offsetLeft * 4) + \"px\";\n").
                    append("\tdiv.style.zoom = \"25%\";").append('}').toString());
            writeCustom(0, "</script><![endif]-->");
        }

        if (enableComments) {
            writeCustom(0, "<!-- End page loading JS -->");
        }
    }

    /**
     * Copies the jBook.js page-turning library from the classpath into js/. It reads line by line,
     * so line endings become \n, and any failure, including a missing resource, is only logged.
     */
    private void writeOutJBookJS() {
        try {
            BufferedReader br= new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/org/jpedal/examples/html/jBook.js")));
            StringBuilder js = new StringBuilder();

            String s;
            while ((s = br.readLine()) != null) {
                js.append(s).append('\n');
            }

            customIO.writePlainTextFile(rootDir+ "/js/jBook.js", js);
        } catch (Exception e) {
            if(LogWriter.isOutput())
                LogWriter.writeLog("Exception: " + e.getMessage());
        }
    }

    /**
     * Copies aform.js from the classpath into js/ in the same line-by-line way; any failure is
     * only logged, and the page still references js/aform.js.
     */
    private void writeOutAFormJS() {
        try {
            BufferedReader br= new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/org/jpedal/examples/html/aform.js")));
            StringBuilder js = new StringBuilder();

            String s;
            while ((s = br.readLine()) != null) {
                js.append(s).append('\n');
            }

            customIO.writePlainTextFile(rootDir+ "/js/aform.js", js);
        } catch (Exception e) {
            if(LogWriter.isOutput())
                LogWriter.writeLog("Exception: " + e.getMessage());
        }
    }

    /**
     * Copies touchEvts.js into js/, creating the folder if needed, then references it and adds
     * inline code. On mobile user agents that code builds a PDFTouchEventHandlerCreator for this
     * page and attaches touch handlers to every canvas whose id starts with pdf.
     */
    private void addTouchEventJS() {

        File js = new File(rootDir+"/js");
        if(!js.exists()) {
            js.mkdirs();
        }

        File touchEvts = new File(js, "touchEvts.js");
        // On page 1 any old copy is deleted, so each conversion run writes a fresh file; later
        // pages reuse it.
        if(outputPageNumber == 1 && touchEvts.exists()) touchEvts.delete();
        // jsWorked records whether the file is present, either from an earlier page or after a
        // successful copy; the script tag is written only in that case.
        boolean jsWorked = touchEvts.exists();
        
        if(!jsWorked) {
            
        try {

            InputStream is = this.getClass().getResourceAsStream("/org/jpedal/examples/html/touchEvts.js");

            OutputStream out = new FileOutputStream(touchEvts);

            // Copies in 4KB chunks until read returns no more bytes.
            byte buf[] = new byte[4096];
            int len;
            while((len = is.read(buf))>0) {
                out.write(buf, 0, len);
            }
            out.close();
            is.close();
            jsWorked = true;
            
        } catch (Exception e) {
            if(LogWriter.isOutput())
                LogWriter.writeLog("Exception: " + e.getMessage());
        }
        }
        
        // Without a usable touchEvts.js file only the inline script below is written.
        if(jsWorked) {
            if(enableComments){
                writeCustom(0, "<!-- javascript for validation -->\n");
            }
            writeCustom(0, "<script type=\"text/javascript\" src=\"js/touchEvts.js\"></script>");
        }
        
        /*
         * add script to detect clicks on android phone/iphone
         */
        String js1= "\n"+
                "var PDFTouchEventHandler = null;\n"+
                "\n"+
                "// object to check if you're on an android phone\n"+
                "var isMobile = {\n"+
                "\tAndroid: function() {\n"+
                "\t\treturn navigator.userAgent.match(/Android/i);\n"+
                "\t},\n"+
                "\tBlackBerry: function() {\n"+
                "\t\treturn navigator.userAgent.match(/BlackBerry/i);\n"+
                "\t},\n"+
                "\tiOS: function() {\n"+
                "\t\treturn navigator.userAgent.match(/iPhone|iPad|iPod/i);\n"+
                "\t},\n"+
                "\tOpera: function() {\n"+
                "\t\treturn navigator.userAgent.match(/Opera Mini/i);\n"+
                "\t},\n"+
                "\tWindows: function() {\n"+
                "\t\treturn navigator.userAgent.match(/IEMobile/i);\n"+
                "\t},\n"+
                "\tany: function() {\n"+
                "\t\treturn (isMobile.Android() || isMobile.BlackBerry() || isMobile.iOS() || isMobile.Opera() || isMobile.Windows());\n"+
                "\t}\n"+
                "};\n"+
                "\n"+
                "if(isMobile.any()) {\n"+
                "// if we add this and the mobile object into another JS file we can force it to only load the touchEvts JS if they are on a mobile\n"+
                "\tvar s = document.createElement(\"script\");\n"+
                "\ts.setAttribute(\"type\", \"text/javascript\");\n"+
                "\ts.setAttribute(\"src\", \"js/touchEvts.js\");\n"+
                "\tdocument.body.appendChild(s);\n"+
                "\tPDFTouchEventHandler = new PDFTouchEventHandlerCreator("+ outputPageNumber +", "+endPage+");\n"+
                "\n"+
                "\tvar canvases = document.getElementsByTagName(\"canvas\");\n"+
                "\tfor(var i = 0; i < canvases.length; i ++) {\n"+
                "\t\tvar canvas = canvases.item(i);\n"+
                "\t\tif(canvas.id.indexOf(\"pdf\") == 0) { // make sure it starts with pdf\n"+
                "\t\t\tcanvas.addEventListener(\"touchstart\", function(event) {PDFTouchEventHandler.touchStart(event, canvas.id)}, false);\n"+
                "\t\t\tcanvas.addEventListener(\"touchend\", function(event) {PDFTouchEventHandler.touchEnd(event)}, false);\n"+
                "\t\t\tcanvas.addEventListener(\"touchcancel\", function(event) {PDFTouchEventHandler.touchCancel(event)}, false);\n"+
                "\t\t\tcanvas.addEventListener(\"touchleave\", function(event) {PDFTouchEventHandler.touchEnd(event)}, false);\n"+
                "\t\t\tcanvas.addEventListener(\"touchmove\", function(event) {PDFTouchEventHandler.touchMove(event)}, false);\n"+
                "\t\t}\n"+
                "\t}\n"+
                "}";

        // The inline script also loads js/touchEvts.js dynamically on mobile user agents, passing
        // this page and endPage to the handler constructor.
        writeCustom(0, "<script type=\"text/javascript\">");
        writeCustom(0, js1);
        writeCustom(0, "</script>");
    }

    /**
     * Writes the lazy-loading script for single files. In the horizontal layout each scroll calls
     * loadN for the next unloaded pages while a page's overlay is within two page widths of the
     * scroll position, stopping at the first that is not. In the vertical layout scrolling is
     * debounced, acting only if the offset is unchanged 250ms later, and then loads every unloaded
     * page whose top is within one page height of the viewport.
     */
    private void addLazyLoad() {

        // The horizontal list starts with pdf1, so its length is the first page number still to
        // check.
        if(enableSinglePageHorizontal) {
            writeCustom(0,"//Array to ensure we only draw each page once");
            writeCustom(0,"var loaded = new Array();\n" +
                    "\tloaded.push(\"pdf1\");");

            writeCustom(0,"\n//Get Position of element code");
            writeCustom(0,"function getPosition(element) {\n" +
                    "    var xPosition = 0;\n" +
                    "    var yPosition = 0;\n" +
                    "  \n" +
                    "    while(element) {\n" +
                    "        xPosition += (element.offsetLeft - element.scrollLeft + element.clientLeft);\n" +
                    "        yPosition += (element.offsetTop - element.scrollTop + element.clientTop);\n" +
                    "        element = element.offsetParent;\n" +
                    "    }\n" +
                    "    return { x: xPosition, y: yPosition };\n" +
                    "}");

            writeCustom(0,"\n//Scroll Event");
            writeCustom(0,new StringBuilder().append("function scrollEv(evt) {\n").append("\tvar scrollX = window.pageXOffset;\n").
                    append("\tfor(var i=loaded.length; i <= ").append(endPage).append("; i++) {\n").
                    append("\t\tvar elm = document.getElementById('pg' + i + 'Overlay');\n").
                    append("\t\tif(getPosition(elm).x - 2*elm.clientWidth <= scrollX && loaded.indexOf(elm.id)===-1) {\n").
                    append("\t\t\twindow['load' + i]();\n").append("\t\t\tloaded.push(elm.id);\n").
                    append("\t\t} else {\n").append("\t\t\tbreak;\n").append("\t\t}\n").
                    append("\t}\n").append('}').toString());

        } else {

            // The vertical array has one flag per page; page 1 starts as loaded because it is
            // drawn immediately.
            writeCustom(0,"//Array to ensure we only draw each page once");
            writeCustom(0,new StringBuilder().append("var loaded = new Array();\n").append("for (var i = 1; i <= ").append(endPage).append("; i++) {\n").
                    append("\tloaded[i] = false;\n").
                    append("}\n").append("loaded[1] = true;").toString());

            writeCustom(0,"\n//Scroll Event");
            // scrollEv records the offset and checks it again 250ms later, so a burst of scroll
            // events triggers loading only once scrolling stops.
            writeCustom(0,"var scrlY = 0;\n" +
                    "function scrollEv(evt) {\n" +
                    "\tvar scrollY = window.pageYOffset;\n" +
                    "\tscrlY = scrollY;\n" +
                    "\tsetTimeout(function(){scrollUpdate(scrollY)}, 250);\n" +
                    "}\n" +
                    "\n" +
                    "function scrollUpdate(scrollY) {\n" +
                    "\tif (scrollY == scrlY) {\n");

            // With a CSS nav bar the same handler also updates curPg and the goto list: page 1
            // while its top is still below the viewport top, otherwise the first page whose top
            // lies between minus half and plus a quarter of its height.
            if(isCSSNavBar) {
                writeCustom(0, new StringBuilder().append("\t\tif (document.getElementById('page1').getBoundingClientRect().top > 0) {\n").
                        append("\t\t\tcurPg = 1;\n").append("\t\t\tdocument.getElementById('goBtn').selectedIndex = curPg - 1;\n").
                        append("\t\t} else {\n").append("\t\t\tfor (var i = 1; i <= ").append(endPage).append("; i++) {\n").
                        append("\t\t\t\tvar elm = document.getElementById('page' + i);\n").append("\t\t\t\tvar y = elm.getBoundingClientRect().top;\n").
                        append("\t\t\t\tif (y <= elm.clientHeight*0.25 && y > -elm.clientHeight*0.5) {\n").append("\t\t\t\t\tcurPg = i;\n").
                        append("\t\t\t\t\tdocument.getElementById('goBtn').selectedIndex = curPg - 1;\n").append("\t\t\t\t\tbreak;\n").
                        append("\t\t\t\t}\n").append("\t\t\t}\n").append("\t\t}\n").toString());
            }

            // Any unloaded page whose top is within one page height above or below the viewport
            // top is loaded and marked, so pages load just before they come into view.
            writeCustom(0, new StringBuilder().append("\t\n").append("\t\tfor(var i=1; i <= ").append(endPage).append("; i++) {\n").
                    append("\t\t\tif (!loaded[i]) {\n").
                    append("\t\t\t\tvar elm = document.getElementById('page' + i);\n").
                    append("\t\t\t\tvar y = elm.getBoundingClientRect().top;\n").append("\t\t\t\tif(y <= elm.clientHeight && y >= -elm.clientHeight) {\n").
                    append("\t\t\t\t\twindow['load' + i]();\n").append("\t\t\t\t\tloaded[i] = true;\n").append("\t\t\t\t}\n").
                    append("\t\t\t}\n").append("\t\t}\t\n").append("\t}\n").append('}').toString());

        }

        // addevnt uses addEventListener where available and attachEvent, with an on prefix, for
        // old IE; in browsers with neither it does nothing.
        writeCustom(0,"function addevnt(evnt, elem, func) {\n" +
                "\tif (elem.addEventListener) // W3C DOM\n" +
                "\t\telem.addEventListener(evnt,func,false);\n" +
                "\telse if (elem.attachEvent) { // IE DOM\n" +
                "\t\tvar r = elem.attachEvent(\"on\"+evnt, func);\n" +
                "\t\treturn r;\n" +
                "\t}\n" +
                "\t// browser doesn't support events\n" +
                "}\n");
    }

    /**
     * Writes adjustWordSpacing only when useWordSpacing is on. When the target width is wider than
     * the rendered div, the script raises word-spacing from 0 in 1px steps, up to 40px, while the
     * gap shrinks or stays equal, then steps back 1px if the last step widened it. For example,
     * target 300 with widths 290, 294, 298, 302 and 306 for spacing 0 to 4 ends at 3px.
     */
    private  void addSetFontSizeJS() {

        if(this.useWordSpacing){

            writeCustom(0, "function adjustWordSpacing(divName,actualWidth) {\n" +
                    "\n" +
                    "\tvar el = document.getElementById(divName);\n" +
                    "\tvar rawWidth=el.offsetWidth;\n" +
                    "\tif(actualWidth>rawWidth){\n" +
                    "\t\tvar spacing= 0;\n" +
                    "\t\tvar s=spacing+'px';\n" +
                    "\t\tel.style.wordSpacing = s;\n" +
                    "\t\trawWidth=el.offsetWidth;\n" +
                    "\n" +
                    "\t\tvar diff=rawWidth-actualWidth;\n" +
                    "\t\tif(diff<0)\n" +
                    "\t\t\tdiff=-diff;\n" +
                    "\t\tvar newDiff=diff-1;\n" +
                    "\n" +
                    "\t\twhile (spacing<40 && (newDiff===diff || newDiff<diff)){\n" +
                    "\n" +
                    "\t\t\tdiff=newDiff;\n" +
                    "\t\t\tspacing= spacing+1;\n" +
                    "\n" +
                    "\t\t\ts=spacing+'px';\n" +
                    "\t\t\tel.style.wordSpacing = s;\n" +
                    "\n" +
                    "\t\t\tnewDiff=el.offsetWidth-actualWidth;\n" +
                    "\t\t\tif(newDiff<0)\n" +
                    "\t\t\t\tnewDiff=-newDiff;\n" +
                    "\t\t}\n" +
                    "\t\tif(diff<=newDiff)\n" +
                    "\t\t\tspacing=spacing-1;\n" +
                    "\t\ts=spacing+'px';\n" +
                    "\t\tel.style.wordSpacing =s;\n" +
                    "\t}\n" +
                    "}\n");
        }

    }

    /**
     * Creates the SVG shape for a drawn path, always passing a new identity AffineTransform. When
     * a clip is given, its integer bounding box is passed together with pRectangle; otherwise both
     * are passed as null.
     */
    @Override
    public ShapeFactory generateSVGShape(int type, float strokeWidth, Shape cachedLastShape, GraphicsState currentGraphicsState,
                                         AffineTransform rawAf, Point2D pRectangle, Rectangle2D clipRect, int pageType, int cs, PdfPageData pageData,
                                         int currentFillGS, boolean isFilled, String currentColor) {

        // Without a clip rectangle the shape is built with no position and no clip.
        if(clipRect == null)
            return new SVGShape(type, strokeWidth, cachedLastShape, currentGraphicsState, new AffineTransform(), null, null, pageType, cs, pageData,
                    currentFillGS, isFilled, currentColor);
        return new SVGShape(type, strokeWidth, cachedLastShape, currentGraphicsState, new AffineTransform(), pRectangle, clipRect.getBounds(), pageType, cs, pageData,
                currentFillGS, isFilled, currentColor);
    }

    /**
     * Writes a centered block of share buttons; each enabled service adds its own markup and
     * loader script, in a fixed order ending with Twitter.
     */
    private void addSocialMediaButtonSection(){

        writeCustom(0, "<div id=\"socialMediaButtons\" style=\"margin: 0 auto; text-align: center; clear:both;\">");

        if(addTumblr){
            writeCustom(0, "<a href=\"http://www.tumblr.com/share\" title=\"Share on Tumblr\" style=\"display:inline-block; text-indent:-9999px; overflow:hidden; width:61px; height:20px; background:url('http://platform.tumblr.com/v1/share_2.png') top left no-repeat transparent;\">Share on Tumblr</a>");
            writeCustom(0, "<script src=\"http://platform.tumblr.com/v1/share.js\"></script>");
        }

        if(addStumbleUpon){
            writeCustom(0, "<su:badge layout=\"1\"></su:badge>");
            writeCustom(0, "<script type=\"text/javascript\">\n" +
                    "  (function() {\n" +
                    "    var li = document.createElement('script'); li.type = 'text/javascript'; li.async = true;\n" +
                    "    li.src = ('https:' == document.location.protocol ? 'https:' : 'http:') + '//platform.stumbleupon.com/1/widgets.js';\n" +
                    "    var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(li, s);\n" +
                    "  })();\n" +
                    "</script>");
        }

        if(addDigg){
            writeCustom(0, "<script type=\"text/javascript\"> (function () { var diggScript = 'http://widgets.digg.com/buttons.js'; var script = document.createElement('script'), script1 = document.getElementsByTagName('script')[0]; script.src = diggScript; script.async = true; script.type = 'text/javascript'; script1.parentNode.insertBefore(script, script1); })(); </script>");
            writeCustom(0, "<a class=\"DiggThisButton DiggCompact\"></a>");
        }

        if(addLinkedIn){
            writeCustom(0, "<script src=\"//platform.linkedin.com/in.js\" type=\"text/javascript\"></script>");
            writeCustom(0, "<script type=\"IN/Share\" data-counter=\"right\"></script>");
        }

        if(addReddit){
            writeCustom(0,"<script type=\"text/javascript\" src=\"http://www.reddit.com/static/button/button1.js\"></script>");
        }

        if(addGooglePlus){
            writeCustom(0,"<script src=\"https://apis.google.com/js/plusone.js\"></script>");
            writeCustom(0,"<div class=\"g-plus\" data-action=\"share\" data-annotation=\"bubble\"></div>");
        }

        if(addFacebook){
            // The Facebook like button is created with a fixed data-href, and a small script then
            // sets its href attribute to the current page location.
            writeCustom(0,"<div id=\"fb-root\"></div>\n<script>    (function (d, s, id) {\n        var js, fjs = d.getElementsByTagName(s)[0];\n        if (d.getElementById(id)) return;\n        js = d.createElement(s); js.id = id;\n        js.src = \"//connect.facebook.net/en_US/all.js#xfbml=1\";\n        fjs.parentNode.insertBefore(js, fjs);\n    } (document, 'script', 'facebook-jssdk'));\n</script>");
            writeCustom(0,"<div id=\"facebook_like\" class=\"fb-like\" data-href=\"http://www.vendor.example/\" data-send=\"false\" data-layout=\"button_count\" data-width=\"450\" data-show-faces=\"false\"></div>");
            writeCustom(0,"<script>\n" +
                    "var el = document.getElementById(\"facebook_like\")\n" +
                    "el.setAttribute(\"href\", window.location);\n" +
                    "</script>");
        }

        // When viaTwitter is set, a data-via attribute is added to the tweet button.
        if(addTwitter){
            String via = "";
            if(viaTwitter != null){
                via = "data-via=\"" + viaTwitter + "\" ";
            }

            writeCustom(0,new StringBuilder().
                    append("<a href=\"https://twitter.com/share\" class=\"twitter-share-button\" data-lang=\"en\" ").
                    append(via).append(">Tweet</a>\n").append('\n').
                    append("<script>!function(d,s,id){var js,fjs=d.getElementsByTagName(s)[0];if(!d.getElementById(id)){js=d.createElement(s);js.id=id;js.src=\"https://platform.twitter.com/widgets.js\";fjs.parentNode.insertBefore(js,fjs);}}(document,\"script\",\"twitter-wjs\");</script>").toString());
        }

        writeCustom(0, "</div>");
    }

    /**
     * Fills navbarSection (location 18) with one of two nav bars: the CSS nav bar, a full viewer
     * with toolbar, thumbnail panel, outline panel and zoom, or a thumbnail strip that loadNavBar
     * builds at page load. Callers write navbarSection out afterwards.
     */
    private void addNavBarSection(int canvWidth) {

        // Nothing is written when nav bars are off, or in single-file spread and horizontal
        // layouts, even when addNavBar is set.
        if(!addNavBar || (isSingleFileOutput && (enableMagazineSplitSpreads || enableSinglePageHorizontal))){
            return;
        }

        // The CSS nav bar keeps viewer state in global variables. makeNavBar(pageCount, curPage,
        // w, h, type, heights) fills the goto list (type 1 lists 1, 2-3, 4-5 and selects
        // curPage/2), applies a zoom from the URL or fits the width, builds the thumbnail frames
        // and loads bookmarks/bookmarks.html into the outline panel with a synchronous request.
        // The markup ends with mainContent and contentContainer open, and the page is written
        // inside them.
        if(isCSSNavBar){
            // goToPage carries zoom, sidebar and pan mode into the query string. getPageHref names
            // page 1 index and pads other pages to the digits of the page count, e.g. page 7 of
            // 120 is 007, and getMagazinePageHref joins spread pairs, e.g. 04-05.
            // loadThumbnailFrames treats a negative height -n as n pages reusing the previous
            // height, and thumbnails load 200ms after scrolling stops.
            writeCustom(18, "<script type=\"text/javascript\">\n" +
                    "\n" +
                    "    var zoom = 1;\n" +
                    "    var width = 0;\n" +
                    "    var height = 0;\n" +
                    "    var curPg = 0;\n" +
                    "    var pgCount = 0;\n" +
                    "\tvar jpedal;\n" +
                    "\tvar container;\n" +
                    "\tvar mainContainer;\n" +
                    "\tvar type;\n" +
                    "\tvar sizes = new Array();\n" +
                    "\tvar thumbnailBar;\n" +
                    "    var thmbnls=false;\n" +
                    "    var outline=false;\n" +
                    "    var selectMode;\n" +
                    "\n" +
                    "\tvar isMobile;\n" +
                    "\tvar isMouseDown = false;\n" +
                    "\tvar mouseX;\n" +
                    "\tvar mouseY;\n" +
                    "\n" +
                    "    var CUR_DEFAULT = 0;\n" +
                    "    var CUR_GRAB = 1;\n" +
                    "    var CUR_GRABBING = 2;\n" +
                    "\n" +
                    "    var SEL_SELECT = 0;\n" +
                    "    var SEL_MOVE = 1;\n" +
                    "\t\n" +
                    "    function makeNavBar(pageCount, curPage, w, h, t, heights) {\n" +
                    "\t\t//type 0 = single pages\n" +
                    "\t\t//type 1 = splitspreads\n" +
                    "\t\t//type 2 = singlefile\n" +
                    "\t\t\n" +
                    "\t\tisMobile = /Android|webOS|iPhone|iPad|iPod|BlackBerry|IEMobile|Opera Mini/i.test(navigator.userAgent);\n" +
                    "\n" +
                    "\t\tcontainer = d(\"contentContainer\");\n" +
                    "\t\tmainContainer = d(\"mainContent\");\n" +
                    "        pgCount = pageCount;\n" +
                    "        curPg = curPage;\n" +
                    "        width = w;\n" +
                    "\t\theight = container.clientHeight - 6;//-padding\n" +
                    "\t\ttype = t;\n" +
                    "        var opt;\n" +
                    "\t\t\n" +
                    "\t\td('pgCount').innerHTML = \"/\" + pgCount;\n" +
                    "\t\t\n" +
                    "        container.style.width = width + \"px\";\n" +
                    "        container.style.height = height + \"px\";\n" +
                    "\n" +
                    "        //Populate the goto dropdown with page numbers\n" +
                    "        var goBtn = d(\"goBtn\");\n" +
                    "\t\t\n" +
                    "\t\tif (type == 0) {\n" +
                    "\t\t\tjpedal = d(\"jpedal\");\n" +
                    "\t\t\t\n" +
                    "\t\t\tfor (var i = 1; i <= pgCount; i++) {\n" +
                    "\t\t\t\topt = document.createElement('option');\n" +
                    "\t\t\t\topt.value = i;\n" +
                    "\t\t\t\topt.innerHTML = \"\" + i;\n" +
                    "\t\t\t\tgoBtn.appendChild(opt);\n" +
                    "\t\t\t}\n" +
                    "\t\t\tgoBtn.selectedIndex = curPage - 1;\n" +
                    "\t\t} else if (type == 1) {//splitspreads\n" +
                    "\t\t\tjpedal = d(\"container\" + curPage);\n" +
                    "\t\t\td(\"goBtn\").style.width = \"65px\";\n" +
                    "\t\t\t\n" +
                    "\t\t\topt = document.createElement('option');\n" +
                    "            opt.value = 1;\n" +
                    "            opt.innerHTML = \"\" + 1;\n" +
                    "\t\t\tgoBtn.appendChild(opt);\n" +
                    "\t\t\t\n" +
                    "\t\t\tfor (var i = 2; i <= pgCount; i += 2) {\n" +
                    "\t\t\t\n" +
                    "\t\t\t\topt = document.createElement('option');\n" +
                    "\t\t\t\topt.value = i;\n" +
                    "\t\t\t\tvar text;\n" +
                    "\t\t\t\tif (i != pgCount || pgCount % 2 == 1) {\n" +
                    "\t\t\t\t\ttext = \"\" + i + \"-\" + (i+1);\n" +
                    "\t\t\t\t} else {\n" +
                    "\t\t\t\t\ttext = \"\" + i;\n" +
                    "\t\t\t\t}\n" +
                    "\t\t\t\topt.innerHTML = text;\n" +
                    "\t\t\t\tgoBtn.appendChild(opt);\n" +
                    "\t\t\t}\n" +
                    "\t\t\t\n" +
                    "\t\t\tgoBtn.selectedIndex = curPage/2;\n" +
                    "\t\t\t\n" +
                    "\t\t} else if (type == 2) { //singlefile\n" +
                    "\t\t\tjpedal = d(\"jpedal\");\n" +
                    "\t\t\tif (pageCount > 1) scrollEv(null);\n" +
                    "\t\t\t\n" +
                    "\t\t\tfor (var i = 1; i <= pgCount; i++) {\n" +
                    "\t\t\t\topt = document.createElement('option');\n" +
                    "\t\t\t\topt.value = i;\n" +
                    "\t\t\t\topt.innerHTML = \"\" + i;\n" +
                    "\t\t\t\tgoBtn.appendChild(opt);\n" +
                    "\t\t\t\t\n" +
                    "\t\t\t\tif (i != pgCount) {\n" +
                    "\t\t\t\t\td('page' + i).style.margin = \"0 0 10px\";\n" +
                    "\t\t\t\t} else {\n" +
                    "\t\t\t\t\td('page' + i).style.margin = \"\";\n" +
                    "\t\t\t\t}\n" +
                    "\t\t\t\t\n" +
                    "\t\t\t\tvar pageElm = d('page' + i);\n" +
                    "\t\t\t\tsizes[i] = {width: pageElm.clientWidth, height: pageElm.clientHeight};\n" +
                    "\t\t\t}\n" +
                    "\t\t\tgoBtn.selectedIndex = curPage - 1;\n" +
                    "\t\t}\n" +
                    "\n" +
                    "        jpedal.style.transformOrigin = \"top left\";\n" +
                    "        jpedal.style.webkitTransformOrigin = \"top left\";\n" +
                    "        jpedal.style.msTransformOrigin = \"top left\";\n" +
                    "        jpedal.style.mozTransformOrigin = \"top left\";\n" +
                    "        jpedal.style.oTransformOrigin = \"top left\";\n" +
                    "        jpedal.style.margin = \"0\";\n" +
                    "\n" +
                    "\t\tif (!isMobile) {\n" +
                    "\t\t\tvar zm = parseFloat(getURLParamValue('zoom'));\n" +
                    "\t\t\tvar zoomBtn = d(\"zoomBtn\");\n" +
                    "\t\t\tif (width > getWidth()) {\n" +
                    "\t\t\t\tzoomBtn.options[1].text = \"100%\";\n" +
                    "\t\t\t\tzoomBtn.options[2].text = \"Fit Width (Reset)\";\n" +
                    "\t\t\t}\n" +
                    "\n" +
                    "\t\t\tif (!isNaN(zm) && zm > 0 && zm != 1) {\n" +
                    "\t\t\t\tzoom = zm;\n" +
                    "\t\t\t\tupdateZoom();\n" +
                    "\t\t\t} else if (width > getWidth()) {\n" +
                    "\t\t\t\tzoomBtn.selectedIndex = 2;\n" +
                    "\t\t\t\tzoomUpdate();\n" +
                    "\t\t\t}\n" +
                    "\t\t} else {\n" +
                    "\t\t\tvar rm = d('zoomIn'); rm.parentNode.removeChild(rm);\n" +
                    "\t\t\trm = d('zoomBtn'); rm.parentNode.removeChild(rm);\n" +
                    "\t\t\trm = d('zoomOut'); rm.parentNode.removeChild(rm);\n" +
                    "\t\t\trm = d('toggle'); rm.parentNode.removeChild(rm);\n" +
                    "\t\t}\n" +
                    "\t\tthumbnailBar = document.getElementById(\"thumbnailPanel\");\n" +
                    "\n" +
                    "\t\tloadThumbnailFrames(heights);\n" +
                    "\t\t// Initialise loaded array\n" +
                    "\t    for(var i = 0; i < pgCount; i++){\n" +
                    "\t    \tloadedThumbsArray[i] = false;\n" +
                    "\t    }\n" +
                    "\n" +
                    "        var curThumb = d('thumb' + curPage);\n" +
                    "        curThumb.className = \"thumbnail currentPageThumbnail\";\n" +
                    "        curThumb.scrollIntoView();\n" +
                    "\n" +
                    "        thmbnls = false;\n" +
                    "        outline = false;\n" +
                    "        if (getURLParamValue('sidebar') == 'thumbnails') {\n" +
                    "            thmbnls = true;\n" +
                    "            outline = false;\n" +
                    "        } else if (getURLParamValue('sidebar') == 'outlines') {\n" +
                    "            thmbnls = true;\n" +
                    "            outline = true\n" +
                    "        }\n" +
                    "\n" +
                    "        if (thmbnls) {\n" +
                    "            d('main').style.left = \"200px\";\n" +
                    "            d('left').style.width = \"200px\";\n" +
                    "            scrollNext(-1);\n" +
                    "        }\n" +
                    "        if (outline) {\n" +
                    "            d('thumbnailPanel').style.display = \"none\";\n" +
                    "            d('outlinePanel').style.display = \"inline\";\n" +
                    "        }\n" +
                    "\n" +
                    "        selectMode = (getURLParamValue('mode') == 'pan') ? SEL_MOVE : SEL_SELECT;\n" +
                    "        setSelectMode(selectMode);\n" +
                    "\n" +
                    "\n" +
                    "\t\taddevnt(\"scroll\", thumbnailBar, thumbnailLoadEvent);\n" +
                    "\n" +
                    "        var xmlhttp = window.XMLHttpRequest ? new XMLHttpRequest : new ActiveXObject(\"Microsoft.XMLHTTP\");\n" +
                    "        xmlhttp.onreadystatechange=function(){\n" +
                    "            if (xmlhttp.readyState==4 && xmlhttp.status==200){\n" +
                    "                d('outlinePanel').innerHTML = xmlhttp.responseText;\n" +
                    "                var txt = outline ? 'Thumbnails' : 'Outlines';\n" +
                    "                var bFloat = outline ? 'left' : 'right';\n" +
                    "                d('leftNav').innerHTML = '<button id=\"panelToggle\" style=\"margin: 0 5px; height: 30px; float: ' + bFloat + ';\" onclick=\"toggleOutlines();\">' + txt + '</button>';\n" +
                    "            }\n" +
                    "        }\n" +
                    "        xmlhttp.open(\"GET\",\"bookmarks/bookmarks.html\",false);\n" +
                    "        xmlhttp.send();\n" +
                    "    }\n" +
                    "\n" +
                    "    function getURLParamValue(param) {\n" +
                    "        var url = document.URL;\n" +
                    "        var jumIdx = url.toString().indexOf('?');\n" +
                    "        var params = (jumIdx != -1) ? params = url.substr(jumIdx + 1).split(\"&\") : \"\";\n" +
                    "        for (var i = 0; i < params.length; i++) {\n" +
                    "            params[i] = params[i].split('=');\n" +
                    "            if (params[i][0] == param) {\n" +
                    "                return params[i][1];\n" +
                    "            }\n" +
                    "        }\n" +
                    "        return \"\";\n" +
                    "    }\n" +
                    "\n" +
                    "    function toggleOutlines() {\n" +
                    "        if (outline) {\n" +
                    "            d('thumbnailPanel').style.display = \"inline\";\n" +
                    "            d('outlinePanel').style.display = \"none\";\n" +
                    "            d('panelToggle').innerHTML = \"Outlines\";\n" +
                    "            d('panelToggle').style.cssFloat = \"right\";\n" +
                    "            d('thumb' + curPg).scrollIntoView();\n" +
                    "        } else {\n" +
                    "            d('thumbnailPanel').style.display = \"none\";\n" +
                    "            d('outlinePanel').style.display = \"inline\";\n" +
                    "            d('panelToggle').innerHTML = \"Thumbnails\";\n" +
                    "            d('panelToggle').style.cssFloat = \"left\";\n" +
                    "        }\n" +
                    "        outline = !outline;\n" +
                    "    }\n" +
                    "\n" +
                    "\n" +
                    "    var loadedThumbsArray = new Array();\n" +
                    "    // Load the frames for all the thumbnails\n" +
                    "    function loadThumbnailFrames(heights){\n" +
                    "\n" +
                    "\t\tvar thumbHeight;\n" +
                    "\t\tvar repeat = 0;\n" +
                    "\t\tvar heightsIndex = 0;\n" +
                    "\t\t\n" +
                    "\t\tfor(var page = 1; page <= pgCount; page++){\n" +
                    "\n" +
                    "\t\t\tif(heights[heightsIndex] < 0 && repeat <= 0){\n" +
                    "\t\t\t\trepeat = Math.abs(heights[heightsIndex]) - 1;\n" +
                    "\t\t\t\theightsIndex++;\n" +
                    "\t\t\t}else if(repeat > 0){\n" +
                    "\t\t\t\trepeat--;\n" +
                    "\t\t\t}else{\n" +
                    "\t\t\t\tthumbHeight = heights[heightsIndex];\n" +
                    "\t\t\t\theightsIndex++;\n" +
                    "\t\t\t}\n" +
                    "\t\t\t\n" +
                    "\t\t    var div = document.createElement(\"div\");\n" +
                    "\t\t    div.style.height=thumbHeight + \"px\";\n" +
                    "\t\t    div.className = \"thumbnail\";\n" +
                    "            div.id = \"thumb\" + page;\n" +
                    "            div.setAttribute('onclick', 'goToPage(' + page + ');');\n" +
                    "            div.setAttribute('title', 'Page ' + page);\n" +
                    "\t\t\tdiv.innerHTML='<img />';\n" +
                    "\t\t    thumbnailBar.appendChild(div);\n" +
                    "\t\t}\n" +
                    "\n" +
                    "    }\n" +
                    "    \n" +
                    "    function loadThumbnailAt(page){\n" +
                    "\t\tif(!loadedThumbsArray[page]) {\n" +
                    "            thumbnailBar.children[page].children[0].setAttribute(\"src\", \"thumbnails/\" + (page + 1) + \".png\");\n" +
                    "            loadedThumbsArray[page] = true;\n" +
                    "        }\n" +
                    "    }\n" +
                    "\n" +
                    "    var scrlTop = 0;\n" +
                    "    var lastScroll = 0;\n" +
                    "    function thumbnailLoadEvent(evt){\n" +
                    "\t\tvar scrollTop = thumbnailBar.scrollTop;\n" +
                    "\t\tlastScroll = scrlTop;\n" +
                    "\t\tscrlTop = scrollTop;\n" +
                    "\n" +
                    "\t\tsetTimeout(function(){scrollNext(scrollTop);}, 200);\n" +
                    "    }\n" +
                    "\n" +
                    "    // Load the viewable thumbnails\n" +
                    "    // If -1 is passed as a param, it will load any unloaded viewable thumbnails (allows for reuse when first loading thumbs )\n" +
                    "    function scrollNext(scrollTop){\n" +
                    "    \tif(scrollTop != scrlTop && scrollTop != -1)\n" +
                    "    \t\treturn;\n" +
                    "\n" +
                    "\t\t// load thumbs in view\n" +
                    "\t\tfor(var thumbIndex = 0; thumbIndex < pgCount; thumbIndex++){\n" +
                    "\t\t\tif(!loadedThumbsArray[thumbIndex]){\n" +
                    "                var curThumb = thumbnailBar.children[thumbIndex];\n" +
                    "                // Bails out of the loop when the next thumbnail is below the viewable area\n" +
                    "                if( curThumb.offsetTop > thumbnailBar.scrollTop + thumbnailBar.clientHeight){\n" +
                    "                    break;\n" +
                    "                }\n" +
                    "                if( (curThumb.offsetTop + curThumb.clientHeight) > thumbnailBar.scrollTop){\n" +
                    "                    loadThumbnailAt(thumbIndex);\n" +
                    "                }\n" +
                    "            }\n" +
                    "\t\t}\n" +
                    "    }\n" +
                    "\n" +
                    "    function setSelectMode(type) {\n" +
                    "        //0 Text selectin (SEL_SELECT)\n" +
                    "        //1 Panning (SEL_MOVE)\n" +
                    "\n" +
                    "        selectMode = type;\n" +
                    "        if (type == SEL_SELECT) {\n" +
                    "            d('btnSelect').checked = \"checked\";\n" +
                    "            d('btnMove').checked = \"\";\n" +
                    "            container.style.cursor = getCursor(CUR_DEFAULT);\n" +
                    "            container.onmousedown = function(e) { }\n" +
                    "            window.onmouseup = function(e) { }\n" +
                    "            window.onmousemove = function(e) { }\n" +
                    "        } else {\n" +
                    "            d('btnSelect').checked = \"\";\n" +
                    "            d('btnMove').checked = \"checked\";\n" +
                    "            if (window.getSelection) {\n" +
                    "                if (window.getSelection().empty) {  // Chrome\n" +
                    "                    window.getSelection().empty();\n" +
                    "                } else if (window.getSelection().removeAllRanges) {  // Firefox\n" +
                    "                    window.getSelection().removeAllRanges();\n" +
                    "                }\n" +
                    "            } else if (document.selection) {  // IE?\n" +
                    "                document.selection.empty();\n" +
                    "            }\n" +
                    "            \n" +
                    "            container.style.cursor = getCursor(CUR_GRAB);\n" +
                    "\n" +
                    "            container.onmousedown = function(e) {\n" +
                    "                container.style.cursor = getCursor(CUR_GRABBING);\n" +
                    "                mouseX = e.screenX;\n" +
                    "                mouseY = e.screenY;\n" +
                    "                isMouseDown = true;\n" +
                    "                return false;\n" +
                    "            }\n" +
                    "            window.onmouseup = function(e) {\n" +
                    "                container.style.cursor = getCursor(CUR_GRAB);\n" +
                    "                isMouseDown = false;\n" +
                    "            }\n" +
                    "            window.onmousemove = function(e) {\n" +
                    "                if (isMouseDown) {\n" +
                    "\t\t\t\t\tmainContainer.scrollLeft = mainContainer.scrollLeft + mouseX - e.screenX;\n" +
                    "\t\t\t\t\tmainContainer.scrollTop = mainContainer.scrollTop + mouseY - e.screenY;\n" +
                    "                    mouseX = e.screenX;\n" +
                    "                    mouseY = e.screenY;\n" +
                    "                }\n" +
                    "            }\n" +
                    "        }\n" +
                    "    }\n" +
                    "\t\n" +
                    "\tfunction getCursor(type) {\n" +
                    "\t\t//0 Default (CUR_DEFAULT)\n" +
                    "\t\t//1 Open grab (CUR_GRAB)\n" +
                    "\t\t//2 Close grab (CUR_GRABBING)\n" +
                    "\t\t\n" +
                    "\t\t//Courtesy of http://stackoverflow.com/questions/9847580/how-to-detect-safari-chrome-ie-firefox-and-opera-browser\n" +
                    "\t\tvar isOpera = !!window.opera || navigator.userAgent.indexOf(' OPR/') >= 0;\n" +
                    "\t\tvar isFirefox = typeof InstallTrigger !== 'undefined';\n" +
                    "\t\tvar isChrome = !!window.chrome && !isOpera;\n" +
                    "\t\t\n" +
                    "\t\tif (isFirefox) {\n" +
                    "\t\t\tif (type == CUR_DEFAULT) return \"\";\n" +
                    "\t\t\telse if (type == CUR_GRAB) return \"-moz-grab\";\n" +
                    "\t\t\telse return \"-moz-grabbing\";//CUR_GRABBING\n" +
                    "\t\t} else if (isChrome) {\n" +
                    "\t\t\tif (type == CUR_DEFAULT) return \"\";\n" +
                    "\t\t\telse if (type == CUR_GRAB) return \"-webkit-grab\";\n" +
                    "\t\t\telse return \"-webkit-grabbing\";//CUR_GRABBING\n" +
                    "\t\t} else {//CUR_DEFAULT\n" +
                    "\t\t\tif (type == CUR_DEFAULT) return \"\";\n" +
                    "\t\t\telse return \"all-scroll\";//CUR_GRABBING\n" +
                    "\t\t}\n" +
                    "\t}\n" +
                    "\t\n" +
                    "\tfunction getWidth() {\n" +
                    "\t\tvar w = 0;\n" +
                    "\t\tif (self.innerHeight) {\n" +
                    "\t\t\tw = self.innerWidth;\n" +
                    "\t\t} else if (document.documentElement && document.documentElement.clientHeight) {\n" +
                    "\t\t\tw = document.documentElement.clientWidth;\n" +
                    "\t\t} else if (document.body) {\n" +
                    "\t\t\tw = document.body.clientWidth;\n" +
                    "\t\t}\n" +
                    "\t\treturn w;\n" +
                    "\t}\n" +
                    "\n" +
                    "    function updateZoom() {\n" +
                    "\t\tvar scrollX = mainContainer.scrollLeft;\n" +
                    "\t\tvar scrollY = mainContainer.scrollTop;\n" +
                    "\t\tvar curHeight = d(\"contentContainer\").getBoundingClientRect().height;\n" +
                    "\t\n" +
                    "        jpedal.style.transform = \"scale(\" + zoom + \")\";\n" +
                    "        jpedal.style.WebkitTransform = \"scale(\" + zoom + \")\";\n" +
                    "        jpedal.style.msTransform = \"scale(\" + zoom + \")\";\n" +
                    "        jpedal.style.MozTransform = \"scale(\" + zoom + \")\";\n" +
                    "        jpedal.style.OTransform = \"scale(\" + zoom + \")\";\n" +
                    "        container.style.width = width * zoom + \"px\";\n" +
                    "        container.style.height = height * zoom + \"px\";\n" +
                    "\n" +
                    "        var percent = Math.floor(zoom*100) + \"%\";\n" +
                    "        d(\"zoomBtn\").options[0].innerHTML = percent;\n" +
                    "        d(\"zoomBtn\").selectedIndex = 0;\n" +
                    "\t\t\n" +
                    "\t\tvar scaledBy = d(\"contentContainer\").getBoundingClientRect().height / curHeight;\n" +
                    "\t\tmainContainer.scrollTop = scrollY * scaledBy;\n" +
                    "    }\n" +
                    "\n" +
                    "    function zoomIn() {\n" +
                    "        zoom = zoom*1.2;\n" +
                    "        updateZoom();\n" +
                    "    }\n" +
                    "\n" +
                    "    function zoomUpdate() {\n" +
                    "        var index = d(\"zoomBtn\").selectedIndex;\n" +
                    "\n" +
                    "        if (index == 0) {\n" +
                    "            //Always current. Do nothing\n" +
                    "        } else if (index == 1) {//Reset\n" +
                    "            zoom = 1;\n" +
                    "        } else if (index == 2) {//Fit Width\n" +
                    "            var winWidth = mainContainer.clientWidth;\n" +
                    "\t\t\tif (type == 2) {\n" +
                    "\t\t\t\twidth = sizes[curPg].width;\n" +
                    "\t\t\t}\n" +
                    "            zoom = (winWidth - 6) / width;\n" +
                    "        } else if (index == 3) {//Fit Height\n" +
                    "            var winHeight = mainContainer.clientHeight;\n" +
                    "\t\t\tvar hScale = (winHeight - 6) / height;\n" +
                    "\t\t\t\n" +
                    "\t\t\tif (type == 2) {\n" +
                    "\t\t\t\tpgHeight = sizes[curPg].height;\n" +
                    "\t\t\t\thScale = (winHeight - 6) / pgHeight;\n" +
                    "\t\t\t}\n" +
                    "            zoom = hScale;\n" +
                    "        } else if (index == 4) {//Fit Page\n" +
                    "            var winWidth = mainContainer.clientWidth;\n" +
                    "            var winHeight = mainContainer.clientHeight;\n" +
                    "\t\t\tvar pgHeight;\n" +
                    "\t\t\tif (type == 2) {\n" +
                    "\t\t\t\twidth = sizes[curPg].width;\n" +
                    "\t\t\t\tpgHeight = sizes[curPg].height;\n" +
                    "\t\t\t}\n" +
                    "            var wScale = (winWidth - 6) / width;\n" +
                    "            var hScale = (winHeight - 6) / height;//-6 because clientHeight doesn't take into account margins\n" +
                    "\t\t\tif (type == 2) {\n" +
                    "\t\t\t\thScale = (winHeight - 6) / pgHeight;\n" +
                    "\t\t\t}\n" +
                    "\n" +
                    "            if (wScale > hScale) {\n" +
                    "                zoom = hScale;\n" +
                    "            } else {\n" +
                    "                zoom = wScale;\n" +
                    "            }\n" +
                    "        }\n" +
                    "\n" +
                    "        updateZoom();\n" +
                    "    }\n" +
                    "\n" +
                    "    function zoomOut() {\n" +
                    "        zoom = zoom/1.2;\n" +
                    "        updateZoom();\n" +
                    "    }\n" +
                    "\n" +
                    "    function goToPage(pg) {\n" +
                    "        if (pg == 0) {\n" +
                    "            if (type == 0 || type == 2) {\n" +
                    "                pg = d(\"goBtn\").selectedIndex + 1;\n" +
                    "            } else {\n" +
                    "                pg = (d(\"goBtn\").selectedIndex * 2) + 1;\n" +
                    "            }\n" +
                    "        }\n" +
                    "        if (pg != curPg) {\n" +
                    "            var paramArr = new Array();\n" +
                    "            if (zoom != 1) paramArr[paramArr.length] = \"zoom=\" + zoom;\n" +
                    "            if (thmbnls && !outline) paramArr[paramArr.length] = \"sidebar=thumbnails\";\n" +
                    "            if (thmbnls && outline) paramArr[paramArr.length] = \"sidebar=outlines\";\n" +
                    "            if (selectMode == SEL_MOVE) paramArr[paramArr.length] = \"mode=pan\";\n" +
                    "\n" +
                    "            var params = \"?\";\n" +
                    "            for (var i = 0; i < paramArr.length; i++) {\n" +
                    "                if (i > 0) params = params + \"&\";\n" +
                    "                params = params + paramArr[i];\n" +
                    "            }\n" +
                    "            if (params.length == 1) params = \"\";\n" +
                    "\n" +
                    "\t\t\tvar link;\n" +
                    "\t\t\tif (type == 0) {\n" +
                    "\t\t\t\tlink = getPageHref(pg, pgCount);\n" +
                    "\t\t\t\twindow.open(link + \".html\" + params, \"_self\");\n" +
                    "\t\t\t} else if (type == 1) {\n" +
                    "\t\t\t\tlink = getMagazinePageHref(pg, pgCount);\n" +
                    "\t\t\t\twindow.open(link + \".html\" + params, \"_self\");\n" +
                    "\t\t\t} else if (type == 2) {\n" +
                    "\t\t\t\td('page' + pg).scrollIntoView();\n" +
                    "\t\t\t\tvar scrollX = window.pageXOffset;\n" +
                    "\t\t\t\tvar scrollY = window.pageYOffset;\n" +
                    "\t\t\t\twindow.scrollTo(scrollX, scrollY - 50);\n" +
                    "\n" +
                    "                for (var i = 1; i <= pgCount; i++) {\n" +
                    "                    d('thumb' + i).className = \"thumbnail\";\n" +
                    "                }\n" +
                    "                d('thumb' + pg).className = \"thumbnail currentPageThumbnail\";\n" +
                    "\t\t\t}\n" +
                    "        }\n" +
                    "    }\n" +
                    "\n" +
                    "    function getPageHref(page, count) {\n" +
                    "        var iWithLeadingZeros = page.toString();\n" +
                    "        var leadingZerosNeeded = count.toString().length - iWithLeadingZeros.length;\n" +
                    "\n" +
                    "        if(page === 1) {\n" +
                    "            iWithLeadingZeros = \"index\"\n" +
                    "        } else {\n" +
                    "            for(var n = 0; n < leadingZerosNeeded; n ++) {\n" +
                    "                iWithLeadingZeros = \"0\" + iWithLeadingZeros;\n" +
                    "            }\n" +
                    "        }\n" +
                    "        return iWithLeadingZeros;\n" +
                    "    }\n" +
                    "\t\n" +
                    "\tfunction getMagazinePageHref(page, count) {\n" +
                    "\t\tif(page > count) page = count;\n" +
                    "\t\tif(page === 1)\n" +
                    "\t\t\treturn getPageHref(page, count);\n" +
                    "\t\telse if(page % 2 === 0) {\n" +
                    "\t\t\tif(page === count)\n" +
                    "\t\t\t\treturn getPageHref(page, count);\n" +
                    "\t\t\telse\n" +
                    "\t\t\t\treturn getPageHref(page, count) + \"-\" + getPageHref(page + 1, count);\n" +
                    "\t\t} else {\n" +
                    "\t\t\treturn getPageHref(page-1, count) + \"-\" + getPageHref(page, count);\n" +
                    "\t\t}\n" +
                    "\t}\n" +
                    "\n" +
                    "    function next() {\n" +
                    "        if (type == 1) {\n" +
                    "            if (curPg+1 < pgCount) goToPage(curPg + 2);\n" +
                    "        } else {\n" +
                    "            if (curPg < pgCount) goToPage(curPg + 1);\n" +
                    "        }\n" +
                    "    }\n" +
                    "\n" +
                    "    function prev() {\n" +
                    "        if (curPg > 1) goToPage(curPg - 1);\n" +
                    "    }\n" +
                    "\t\n" +
                    "\tfunction addevnt(evnt, elem, func) {\n" +
                    "\t\tif (elem.addEventListener) // W3C DOM\n" +
                    "\t\t\telem.addEventListener(evnt,func,false);\n" +
                    "\t\telse if (elem.attachEvent) { // IE DOM\n" +
                    "\t\t\tvar r = elem.attachEvent(\"on\"+evnt, func);\n" +
                    "\t\t\treturn r;\n" +
                    "\t\t}\n" +
                    "\t}\n" +
                    "\n" +
                    "    function d(id){\n" +
                    "        return document.getElementById(id);\n" +
                    "    }\n" +
                    "\n" +
                    "\tfunction toggleThumbnails() {\n" +
                    "\t\tif (thmbnls) {\n" +
                    "\t\t\td('main').style.left = \"0\";\n" +
                    "\t\t\td('left').style.width = \"0\";\n" +
                    "\t\t} else {\n" +
                    "            scrollNext(-1);\n" +
                    "\t\t\td('main').style.left = \"200px\";\n" +
                    "\t\t\td('left').style.width = \"200px\";\n" +
                    "\t\t}\n" +
                    "\t\tthmbnls = !thmbnls;\n" +
                    "\t}\n" +
                    "\n" +
                    "</script>\n" +
                    "\n" +
                    "<style type=\"text/css\">\n" +
                    "    body {\n" +
                    "        margin:0;\n" +
                    "    }\n" +
                    "\t#mainNav img {\n" +
                    "\t\tborder: 1px solid white;\n" +
                    "\t\tborder-radius: 5px;\n" +
                    "\t}\n" +
                    "    #btnPrev, #btnNext {\n" +
                    "        vertical-align: middle;\n" +
                    "    }\n" +
                    "    #goBtn {\n" +
                    "\t\twidth: 55px;\n" +
                    "\t\theight: 23px;\n" +
                    "        vertical-align: middle;\n" +
                    "        background-color: #B0B0B0;\n" +
                    "        color: white;\n" +
                    "    }\n" +
                    "    #btnZoomOut, #btnZoomIn {\n" +
                    "        vertical-align: middle;\n" +
                    "\t\tfont-size:16px;\n" +
                    "    }\n" +
                    "\t#toggle {\n" +
                    "\t\tmargin-right:20px;\n" +
                    "        margin-left: 10px;\n" +
                    "\t}\n" +
                    "\t#toggle * {\n" +
                    "        vertical-align: middle;\n" +
                    "\t}\n" +
                    "    #zoomBtn {\n" +
                    "        width: 60px;\n" +
                    "        height: 25px;\n" +
                    "        vertical-align: middle;\n" +
                    "        background-color: #B0B0B0;\n" +
                    "        color: white;\n" +
                    "    }\n" +
                    "\t.thumbnail {\n" +
                    "\t\tpadding: 5px 0;\n" +
                    "\t\tmargin: 0 auto;\n" +
                    "\t\twidth:164px;\n" +
                    "\t\ttext-align:center;\n" +
                    "\t}\n" +
                    "\t.thumbnail img{\n" +
                    "        border-radius:3px;\n" +
                    "\t\tborder: 2px solid #B0B0B0;\n" +
                    "\t\tmax-width:160px;\n" +
                    "\t}\n" +
                    "\t.thumbnail img:hover{\n" +
                    "\t\tborder: 2px solid #0026FF;\n" +
                    "        cursor: pointer;\n" +
                    "\t}\n" +
                    "\t.currentPageThumbnail img{\n" +
                    "\t\tborder: 2px solid #FFD900;\n" +
                    "\t}\n" +
                    "    #outlinePanel ul {\n" +
                    "        list-style-type: none;\n" +
                    "        padding: 0 5px;\n" +
                    "    }\n" +
                    "    #outlinePanel ul ul {\n" +
                    "        padding-left: 15px;\n" +
                    "        padding-right: 0;\n" +
                    "    }\n" +
                    "    #outlinePanel li {\n" +
                    "        color: white;\n" +
                    "        padding: 2px;\n" +
                    "        font-family: Arial;\n" +
                    "        font-size: 15px;\n" +
                    "    }\n" +
                    "    #outlinePanel li:hover {\n" +
                    "        background-color: rgba(0,0,0,0.3);\n" +
                    "        cursor: pointer;\n" +
                    "    }\n" +
                    "</style>\n" +
                    "\n" +
                    "<div id=\"left\" style=\"transition-duration: 200ms; transition-timing-function: ease; left: 0; width: 0px; height: 100%; position: absolute;\">\n" +
                    "<div id=\"leftNav\" style=\"background:url('assets/nav.png') repeat scroll 0 0 transparent; padding-top: 5px; top: 0; height: 34px; border-bottom: 1px solid #555555; text-align: center;\"></div>\n" +
                    "<div id=\"leftContent\" style=\"top: 40px; bottom: 0; left: 0; right: 0; position: absolute; overflow-y: scroll; background-color: rgba(0,0,0,0.3);\">\n" +
                    "    <div id=\"thumbnailPanel\"></div>\n" +
                    "    <div id=\"outlinePanel\" style=\"display:none;\"></div>\n" +
                    "</div>\n" +
                    "</div>\n" +
                    "\n" +
                    "<div id=\"main\" style=\"transition-duration: 200ms; transition-timing-function: ease; left: 0px; right: 0; height: 100%; position: absolute;\">\n" +
                    "\n" +
                    "<!-- Background pattern courtesy of http://subtlepatterns.com/mocha-grunge/ -->\n" +
                    "<div id=\"mainNav\" style=\"background:url('assets/nav.png') repeat scroll 0 0 transparent; padding-top: 7px; text-align: center; height: 32px; z-index:999; border-bottom: 1px solid #555555; white-space: nowrap; top: 0;\">\n" +
                    "    <div onclick=\"toggleThumbnails();\" style=\"margin-left: 7px; display: inline; float: left;\"><img src=\"assets/pgThumbs.png\"></div>\n" +
                    "\t\n" +
                    "\t<img id=\"btnPrev\" src=\"assets/pgPrev.png\" alt=\"Previous Page\" onclick=\"prev()\"/>\n" +
                    "    <select id=\"goBtn\" onchange=\"goToPage(0)\">\n" +
                    "\n" +
                    "    </select>\n" +
                    "\t<span id=\"pgCount\" style=\"font-family: Arial; vertical-align: middle; font-size: 14px; color: rgb(255, 255, 255);\"></span>\n" +
                    "\t<img id=\"btnNext\" src=\"assets/pgNext.png\" alt=\"Next Page\" onclick=\"next()\" />\n" +
                    "\t\n" +
                    "\t<span id=\"toggle\">\n" +
                    "\t\t<input type=\"radio\" name=\"toggle\" id=\"btnSelect\" onclick=\"setSelectMode(0)\"><img src=\"assets/pgSelect.png\" onclick=\"setSelectMode(0)\" />\n" +
                    "\t\t<input type=\"radio\" name=\"toggle\" id=\"btnMove\" onclick=\"setSelectMode(1)\"><img src=\"assets/pgHand.png\" onclick=\"setSelectMode(1)\" />\n" +
                    "\t</span>\n" +
                    "\n" +
                    "\t<img src=\"assets/pgZoomOut.png\" id=\"btnZoomOut\" alt=\"Zoom Out\" onclick=\"zoomOut()\" />\n" +
                    "    <select id=\"zoomBtn\" onchange=\"zoomUpdate()\">\n" +
                    "        <option value=\"0\">100%</option>\n" +
                    "        <option value=\"1\">100% (Reset)</option>\n" +
                    "        <option value=\"2\">Fit Width</option>\n" +
                    "        <option value=\"3\">Fit Height</option>\n" +
                    "        <option value=\"4\">Fit Page</option>\n" +
                    "\n" +
                    "    </select>\n" +
                    "\t<img src=\"assets/pgZoomIn.png\" id=\"btnZoomIn\" alt=\"Zoom In\" onclick=\"zoomIn()\" />\n" +
                    "</div>\n" +
                    "\n" +
                    "<div id=\"mainContent\" style=\"top: 40px; bottom: 0; left: 0; right: 0; position: absolute; overflow: auto;\">\n" +
                    "\n" +
                    "<div id=\"contentContainer\" style=\"margin: 0 auto; overflow:hidden; padding: 3px;\">"
            );
        } else {
            // Thumbnail strip: thumbnails are a quarter of the crop box, with width and height
            // swapped for pages rotated 90 or 270 degrees, and a horizontal strip is 65px taller
            // than one thumbnail. For example a 612x792 crop box gives 153x198 thumbnails and a
            // navHeight of roundUp(263).
            if(isThumbnailNavBar) {


                    double thumbHeight = cropBox.getHeight() * (25d / 100d);
                    double thumbWidth = cropBox.getWidth() * (25d / 100d);

                    if(pageRotation == 90 || pageRotation == 270){
                        double temp = thumbWidth;
                        thumbWidth = thumbHeight;
                        thumbHeight = temp;
                    }

                    String navHeight = roundUp(thumbHeight + 15d + 50d);

                    String rgb = "240, 240, 240";

                    // navPosition 2 and 3 give a vertical strip as tall as the scaled page,
                    // floated left or right, but multi-file spreads (viewMode 3) use inline-flex
                    // without floating. Any other position gives a horizontal strip as wide as
                    // canvWidth.
                    if(viewMode == 3 && (navPosition == 2 || navPosition == 3)) {
                        writeCustom(18, "<div id=\"navbarDiv\" style=\"margin: 0 auto; width: " + (thumbWidth + 60d) + "px; "
                                + "height: " + cropBox.getHeight() * scaling + "px; overflow-x: hidden; overflow-y: scroll; white-space: nowrap; display: inline-flex; "
                                + "border-style: solid; border-color: black; border-width: 1px; background-color: rgb(" + rgb + ");\">");
                    } else if (navPosition == 2) {
                        writeCustom(18, "<div id=\"navbarDiv\" style=\"float: left; margin: 0 auto; width: " + (thumbWidth + 60d) + "px; "
                                + "height: " + cropBox.getHeight() * scaling + "px; overflow-x: hidden; overflow-y: scroll; white-space: nowrap; display: block; "
                                + "border-style: solid; border-color: black; border-width: 1px; background-color: rgb(" + rgb + ");\">");
                    } else if (navPosition == 3) {
                        writeCustom(18, "<div id=\"navbarDiv\" style=\"float: right; margin: 0 auto; width: " + (thumbWidth + 60d) + "px; "
                                + "height: " + cropBox.getHeight() * scaling + "px; overflow-x: hidden; overflow-y: scroll; white-space: nowrap; display: block; "
                                + "border-style: solid; border-color: black; border-width: 1px; background-color: rgb(" + rgb + ");\">");
                    } else {
                        writeCustom(18, "<div id=\"navbarDiv\" style=\"margin: 0 auto; width: " + canvWidth + "px; "
                                + "height: " + navHeight + "px; overflow-x: scroll; overflow-y: hidden; white-space: nowrap; display: block; "
                                + "border-style: solid; border-color: black; border-width: 1px; background-color: rgb(" + rgb + "); clear:both;\">");
                    }
                    // The div is left empty here; loadNavBar fills it at page load, when loadN
                    // calls it.
                    writeCustom(18, "</div>");
                    writeCustom(18, "<script type=\"text/javascript\">");

                    // For non-spread output each page gets a linked thumbnail and a Page N
                    // caption, as two table rows for a horizontal strip or alternating rows for a
                    // vertical one.
                    if (!enableMagazineSplitSpreads) {

                        writeCustom(18, "var thisPage = " + outputPageNumber + ';');
                        writeCustom(18, "var pageCount = " + endPage + ';');
                        writeCustom(18, "var navbar=document.getElementById(\"navbarDiv\");");

                        writeCustom(18, "");
                        writeCustom(18, "function loadNavBar() {");
                        writeCustom(18, "if(navbar !== null) {");
                        writeCustom(18, "\tvar tbl = document.createElement(\"table\");");
                        writeCustom(18, "\tvar tblBody = document.createElement(\"tbody\");");
                        if (navPosition != 2) {
                            writeCustom(18, "\tvar tblThumbRow = document.createElement(\"tr\");");
                            writeCustom(18, "\tvar tblTextRow = document.createElement(\"tr\");");
                            writeCustom(18, "\ttblTextRow.setAttribute(\"style\", \"text-align: center; padding: 0px; border:none; border-spacing:0; \");");
                            writeCustom(18, "\ttblThumbRow.setAttribute(\"style\", \"text-align: center; padding: 0px; border:none; border-spacing:0; \");");
                        }

                        writeCustom(18, "");
                        writeCustom(18, "\tfor(var i=1; i<= pageCount; i++) {");
                        if (navPosition == 2 || navPosition == 3) {
                            writeCustom(18, "\t\tvar tblThumbCell = document.createElement(\"tr\");");
                            writeCustom(18, "\t\tvar tblTextCell = document.createElement(\"tr\");");
                        } else {
                            writeCustom(18, "\t\tvar tblThumbCell = document.createElement(\"td\");");
                            writeCustom(18, "\t\tvar tblTextCell = document.createElement(\"td\");");
                        }
                        writeCustom(18, "\t\ttblTextCell.setAttribute(\"style\", \"font-size : 20px; padding: 0px; border:none; border-spacing:0; text-align: center;\");");
                        writeCustom(18, "\t\ttblTextCell.innerHTML = \"Page \" + i;");
                        writeCustom(18, "\t\tvar a = document.createElement(\"a\");");
                        // getPageHref is declared inside the loop. When the loop's i is 1 it
                        // returns firstPageName; other pages are zero-padded to the digits of
                        // pageCount, e.g. page 7 of 120 gives 007.
                        writeCustom(18, "\n\n\t\tfunction getPageHref(page, count) {\n\t\t" +
                                "\tvar iWithLeadingZeros = page.toString();\n\t\t" +
                                "\tvar leadingZerosNeeded = count.toString().length - iWithLeadingZeros.length;\n");
                        writeCustom(18, "\t\t\tif(i === 1) {");
                        writeCustom(18, "\t\t\t\tiWithLeadingZeros = \"" + firstPageName + '\"');
                        writeCustom(18, "\t\t\t}");
                        writeCustom(18, "\t\t\telse {");
                        writeCustom(18, "\t\t\t" +
                                "for(var n = 0; n < leadingZerosNeeded; n ++) {" +
                                "\n\t\t\t\t" +
                                "iWithLeadingZeros = \"0\" + iWithLeadingZeros;\n\t\t\t" +
                                "}");
                        writeCustom(18, "\t\t}");
                        writeCustom(18, "\t\t\treturn iWithLeadingZeros;");
                        writeCustom(18, "\t\t}");
                        // Links are set only for multi-file output; in single-file output the
                        // anchor has no href.
                        if (this.enableMagazineSplitSpreads && !isSingleFileOutput) {
                            writeCustom(18, "\tfunction getMagazinePageHref(page, count) {\n\t\t" +
                                    "if(page === 1) return getPageHref(page, count);\n\t\t" +
                                    "else if(page % 2 === 0) {\n\t\t\t" +
                                    "if(page === count)\n\t\t\t\t" +
                                    "return getPageHref(page, count);\n\t\t\t" +
                                    "else\n\t\t\t\t" +
                                    "return getPageHref(page, count) + \"-\" + getPageHref(page + 1, count);\n\t\t\t" +
                                    "}\n\t\t\t\t" +
                                    "else {\n\t\t\t" +
                                    "return getPageHref(page-1, count) + \"-\" + getPageHref(page, count);\n\t\t" +
                                    "}\n\t" +
                                    "}");
                            writeCustom(18, "\ta.href = getMagazinePageHref(i, pageCount) + \".html\";");
                        } else if (!enableMagazineSplitSpreads && !isSingleFileOutput) {
                            writeCustom(18, "\t\ta.href = getPageHref(i, pageCount) + \".html\";");
                        }
                        writeCustom(18, "\t\ta.title = tblTextCell.innerHTML;");
                        writeCustom(18, "\t\ta.setAttribute(\"style\", \"padding: 15px;\");");
                        writeCustom(18, "");
                        writeCustom(18, "\t\tvar img = document.createElement(\"img\");");
                        writeCustom(18, "\t\timg.src = \"thumbnails/\" + i + \".png\";");
                        writeCustom(18, "\t\timg.alt = tblTextCell.innerHTML;");
                        writeCustom(18, "\t\tvar imgStyle = \"box-shadow: 0px 0px 15px #888888;\";");
                        writeCustom(18, "");
                        writeCustom(18, "\t\tif(i === thisPage) {");
                        writeCustom(18, "\t\t\timg.onload = function(){");
                        // Once the current page's image loads, the strip scrolls so that page sits
                        // near the start: horizontally by (thumbWidth+30)*(page-1), vertically by
                        // (thumbHeight+30)*(page-2), which keeps one thumbnail above it. For
                        // example thumbWidth 153 on page 5 gives 732px.
                        if (navPosition == 2 || navPosition == 3) {
                            writeCustom(18, new StringBuilder().append("\t\t\t\tnavbar.scrollTop = (").append(roundUp(thumbHeight)).append(" + ").append(30).append(')').append(" * (thisPage-2)").append(';').toString());
                        } else {
                            writeCustom(18, new StringBuilder().append("\t\t\t\tnavbar.scrollLeft = (").append(roundUp(thumbWidth)).append(" + ").append(30).append(')').append(" * (thisPage-1)").append(';').toString());
                        }

                        writeCustom(18, "\t\t\t};");
                        writeCustom(18, "\t\t\timgStyle += \" border-style:double; border-width:5px; border-color: #006AFF\";");
                        writeCustom(18, "\t\t} else {");
                        writeCustom(18, "\t\t\timgStyle += \" border-style:none;\";");
                        writeCustom(18, "\t\t\timg.onmouseover = function() { this.setAttribute(\"style\", \"box-shadow: 0px 0px 15px #FF0;\"); };");
                        writeCustom(18, "\t\t\timg.onmouseout = function() { this.setAttribute(\"style\", \"box-shadow: 0px 0px 15px #888888;\"); };");
                        writeCustom(18, "\t\t}");
                        writeCustom(18, "\t\timg.setAttribute(\"style\", imgStyle);");
                        writeCustom(18, "\t\ta.appendChild(img);");
                        writeCustom(18, "");
                        writeCustom(18, "\t\ttblThumbCell.appendChild(a);");
                        writeCustom(18, "\t\ttblThumbCell.setAttribute(\"style\", \"padding: 0px; border:none; border-spacing:0;\");");
                        if (navPosition != 2 && navPosition != 3) {
                            writeCustom(18, "\t\ttblThumbRow.appendChild(tblThumbCell);");
                            writeCustom(18, "\t\ttblTextRow.appendChild(tblTextCell);");
                        } else {
                            writeCustom(18, "\t\ttblBody.appendChild(tblThumbCell);");
                            writeCustom(18, "\t\ttblBody.appendChild(tblTextCell);");
                        }
                        writeCustom(18, "\t}");
                        if (navPosition != 2 && navPosition != 3) {
                            writeCustom(18, "\ttblBody.appendChild(tblThumbRow);");
                            writeCustom(18, "\ttblBody.appendChild(tblTextRow);");
                        }
                        writeCustom(18, "\ttbl.appendChild(tblBody);");
                        writeCustom(18, "\tnavbar.appendChild(tbl);");
                        writeCustom(18, "}");
                        writeCustom(18, "}");

                        // Vertical strips add resizeFunction. When the window is narrower than
                        // twice the strip width plus 15px padding each, plus 16px and the jpedal
                        // width, the strip moves inside jpedal and is placed absolutely just right
                        // of the page; once the window is wide enough it moves back into the body.
                        // It runs on resize and on DOMContentLoaded.
                        if (navPosition == 2 || navPosition == 3) {
                            writeCustom(18, new StringBuilder().append("function resizeFunction() {\n").
                                    append("\tvar nav=document.getElementById(\"navbarDiv\");\n").
                                    append("\tvar jpedal=document.getElementById(\"jpedal\");\n").
                                    append("\tvar divWidth = jpedal.offsetWidth;\n").
                                    append("\tvar minWidth = ((nav.offsetWidth + 15) * 2) + 16 + divWidth; // 15 is the padding, 16 is the navbar width\n").
                                    append("\tconsole.log(minWidth + \" . \" + window.innerWidth);\n\t\n").
                                    append("\tvar parent = nav.parentNode;\n").
                                    append("\tif(window.innerWidth < minWidth && parent != jpedal) {\n").
                                    append("\t\tparent.removeChild(nav);\n").
                                    append("\t\tjpedal.appendChild(nav);\n").
                                    append("\t\tnav.style.left = (divWidth + 5) + \"px\";\n").
                                    append("\t\tnav.style.position = \"absolute\";\n").
                                    append("\t\tnav.style.top = \"0\";\n").
                                    append("\t}\n").
                                    append("\telse if(window.innerWidth >= minWidth && parent == jpedal) {\n").
                                    append("\t\tnav.style.left = \"\";\n").
                                    append("\t\tnav.style.position = \"\";\n").
                                    append("\t\tnav.style.top = \"\";\n").
                                    append("\t\tparent.removeChild(nav);\n").
                                    append("\t\tdocument.body.insertBefore(nav, document.body.childNodes[2]);\n").
                                    append("\t}\n").
                                    append("\t//alert(minWidth);\n").
                                    append("}\n").
                                    append("function addevnt(evnt, elem, func) {\n\t" +
                                            "if (elem.addEventListener) // W3C DOM\n\t\t" +
                                            "elem.addEventListener(evnt,func,false);\n\t" +
                                            "else if (elem.attachEvent) { // IE DOM\n\t\t" +
                                            "var r = elem.attachEvent(\"on\"+evnt, func);\n\t\t" +
                                            "return r;\n\t" +
                                            "}\n\t" +
                                            "// browser doesn't support events\n" +
                                            "}\n").
                                    append("\naddevnt(\"resize\", window, resizeFunction);").
                                    append("\naddevnt(\"DOMContentLoaded\", document, resizeFunction);").toString());
                        }
                    } else {

                        // Spread output uses a separate strip builder, with cells that hold page
                        // pairs.
                        magazineSplitSpreadNavbar();

                    }

                    writeCustom(18, "</script>");
            }
        }
    }

    /**
     * Text div id: t, then textID in base 36, an underscore and the page number; e.g. textID 37 on
     * page 5 gives t11_5. textID is only incremented after a div is written, so every call made
     * while one block is being written gets the same id.
     */
    protected String getDivName() {
        return 't' + Integer.toString(textID,36) + '_' + outputPageNumber;
    }

    /**
     * used to write out drawn text
     */
    @Override
    protected void writeoutTextAsDiv(float tz){

        // Turns the current text block into a positioned div. It flags right-to-left text, drops
        // fonts under size 1, derives yScale, queues a word-spacing job, writes the #id position
        // rule, interns the style into a CSS class and appends the div to the text buffer. An
        // empty block must go through flushText; passing one here throws.
        if(currentTextBlock.isEmpty())
            throw new RuntimeException("writeoutTextAsDiv() called incorrectly.  Attempted to write out text with empty text block use flushText().");

        String divName = getDivName();
        String currentTextNoHTML = currentTextBlock.getOutputString(true);

        //flag text containing right-to-left characters
        int textLength=currentTextNoHTML.length();
        boolean isRTL=false;
        // Any character inside the listed right-to-left ranges (bounds excluded) marks the block,
        // and the text is then wrapped in bdo dir='ltr', so it is displayed left to right in the
        // stored order.
        for(int aa=0;aa<textLength;aa++){
            char ch=currentTextNoHTML.charAt(aa);
            if((ch>0x590 && ch<0x5FF) ||  (ch>0x600 && ch<0x6FF) ||  (ch>0x750 && ch<0x77F) ||  (ch>0xFB50 && ch<0xFDFF)  ||  (ch>0xFE70 && ch<0xFEFF)|| (ch>66464 && ch<66527) )
                isRTL=true;

        }

        /**
         * unscaled font size
         */
        float fontSize = currentTextBlock.getFontSize();

        /**
         * check text is big enough to scale legally (not 0 or infinite)
         */
        if (fontSize < 1) {
            // Sizes below 1 return before textID is incremented, so nothing is written for this
            // block and the next div reuses the id.
            return;
        }

        float[][] scaledFontTRM;

        scaledFontTRM = currentTextPosition.getTrm();

        // yScale is Trm[1][1]/Trm[0][0]. A zero horizontal scale gives infinity or NaN and is
        // reset to 1, as is any ratio within the tolerance of 1 (0.1 for fonts under 10, otherwise
        // 0.05). For example, font 8 with ratio 1.08 becomes 1, while font 12 with 1.08 keeps
        // 1.08.
        yScale = scaledFontTRM[1][1]/scaledFontTRM[0][0];

        float yTol=0.05f;
        if(fontSize<10)
            yTol=0.1f;

        if(Float.isInfinite(yScale) || Float.isNaN(yScale) || (yScale<1.0f+yTol && yScale>1.0f-yTol))
            yScale=1;

        // From here the font size is in output pixels, scaled by the page scaling, and the size
        // map is keyed on this scaled value.
        fontSize = fontSize * scaling;

        if(!enableNewSpacingCode && useWordSpacing) {
            //calculate size of word in current font for js equal width words
            int numSpaces = currentTextBlock.getNumSpaces();

            // A width job is queued when the text has several spaces, or one space that is not at
            // the end. The width is at the 4x text scale and must exceed 20; for example width 50
            // at scaling 1 queues ['t1_2',200].
            if(numSpaces > 1 || (numSpaces == 1 && currentTextNoHTML.charAt(currentTextNoHTML.length() - 1) != ' ')) {
                int renderWidth = (int) (currentTextBlock.getWidth() * scaling * 4);

                if (renderWidth > 20) {
                    requiresJSResizeGlobal =true;
                    writeCustom(20, "['" + divName + "'," + renderWidth + "],");
                }
            }
        }

        // The position rule goes into the CSS buffer; writePosition adds the coordinates and any
        // transform between the braces.
        writeCustom(4,'#' + divName + '{');

        writePosition("",false,tz);

        writeCustom(4,"}\n");

        // Weight and style are interned only when they are not normal. Otherwise the local keys
        // stay -1, which goes into the StylesKey and makes Style receive null for that value.
        Integer fontWeightKey = -1;
        String fontWeight = currentTextBlock.getWeight();
        if (!fontWeight.equals("normal")) {
            Integer tempFontWeightKey = fontWeightMap.get(fontWeight);
            if (tempFontWeightKey == null) {
                fontWeightKey = this.fontWeightKey;
                fontWeightMap.put(fontWeight, fontWeightKey);
                this.fontWeightKey++;
            } else {
                fontWeightKey = tempFontWeightKey;
            }
        }

        Integer fontStyleKey = -1;
        String fontStyle = currentTextBlock.getStyle();
        if (!fontStyle.equals("normal")) {
            Integer tempFontStyleKey = fontStyleMap.get(fontStyle);
            if (tempFontStyleKey == null) {
                fontStyleKey = this.fontStyleKey;
                fontStyleMap.put(fontStyle, fontStyleKey);
                this.fontStyleKey++;
            } else {
                fontStyleKey = tempFontStyleKey;
            }
        }

        Integer fontSizeKey1 = fontSizeMap.get(fontSize);
        if(fontSizeKey1 == null) {
            fontSizeKey1 = this.fontSizeKey;
            fontSizeMap.put(fontSize, this.fontSizeKey);
            this.fontSizeKey++;
        }

        // Embedded fonts get the raw page number appended to their family name, so the same font
        // on different pages gets different family names; e.g. F1 on raw page 3 becomes F13.
        String fontFamily;
        if((embeddedFonts.containsKey(currentTextBlock.getFont())) && (embeddedFontsByFontID.get(currentTextBlock.getFont()) != null)){
            fontFamily = currentTextBlock.getFont() + rawPageNumber;
        }else{
            fontFamily = currentTextBlock.getFont();
        }
        Integer fontFamilyKey1 = fontFamilyMap.get(fontFamily);
        if(fontFamilyKey1 == null) {
            fontFamilyKey1 = this.fontFamilyKey;
            fontFamilyMap.put(fontFamily, this.fontFamilyKey);
            this.fontFamilyKey++;
        }

        // Use transparent if not real text or invisible render type (4)
        int[] color;
        // This alpha of 0 is what addPageContent tests in order to write a transparent colour.
        if(!isRealText || currentTextBlock.getRenderType() == 4){
            color = new int[] {255,255,255,0};
        }else{
            color = rgbToIntArray(currentTextBlock.getColor());
        }

        // ColorKey compares by value, so a newly built key finds an earlier entry with the same
        // four components.
        Integer colorKey = fontColorMap.get(new ColorKey(color[0], color[1], color[2], color[3]));
        if (colorKey == null) {
            colorKey = fontColorKey;
            fontColorMap.put(new ColorKey(color[0], color[1], color[2], color[3]), fontColorKey);
            fontColorKey++;
        }


        // Two blocks share a CSS class only when all five numbers match. A new Style takes the
        // next stylesID and the current page number as its class name, e.g. s4_2.
        StylesKey key = new StylesKey(fontSizeKey1, fontFamilyKey1, colorKey, fontWeightKey, fontStyleKey);
        Style style = this.stylesMap.get(key);
        if(style == null) {
            style = new Style(fontSize, fontFamily, new ColorKey(color[0], color[1], color[2], color[3]), fontWeightKey != -1 ? fontWeight : null, fontStyleKey != -1 ? fontStyle : null, "s"+stylesID+'_'+ outputPageNumber);
            this.stylesMap.put(
                    key,
                    style);
            stylesID++;
        }

        // Outside iPad mode, consecutive divs are grouped under one wrapper div carrying the style
        // class; a change of class closes the wrapper and opens a new one. The last wrapper stays
        // open and is closed by addPageContent.
        if(!ipadCompatibilityMode){
            if(currentClass == null) {
                writeCustom(6, "<div class=\""+ style.getStyleClass() +"\">\n");
                currentClass = style.getStyleClass();
            } else if (!style.getStyleClass().equals(currentClass)) {
                writeCustom(6, "</div>\n");
                writeCustom(6, "<div class=\""+ style.getStyleClass() +"\">\n");
                currentClass = style.getStyleClass();
            }

            String vClass = "";
            // A vertical-scale class is used only when no matrix transform was written, because
            // writeTextPosition appends scaleY to the matrix in that case.
            if (yScale != 1f && !requiresTransform) {
                Integer tempY = fontYScaleMap.get(yScale);
                if(tempY == null) {
                    tempY = fontYScaleKey;
                    fontYScaleMap.put(yScale, fontYScaleKey);
                    fontYScaleKey++;
                }
                vClass = " class=\"v" + tempY + '\"';
            }
            if(isRTL){
                writeCustom(6, "<div id=\""+divName+'\"'+ vClass +"><bdo dir='ltr'>"+ currentTextNoHTML+"</bdo></div>\n");
            }else {
                writeCustom(6, "<div id=\""+divName+'\"'+ vClass +">"+ currentTextNoHTML+"</div>\n");
            }

        }else{

            /**
             * Write text as div, with dynamically sized font and custom skew and move
             */
            String vClass = "";
            // In iPad mode each div carries all of its classes itself (t, the optional vN and the
            // style class), with no wrapper divs.
            if (yScale != 1f && !requiresTransform) {
                Integer tempY = fontYScaleMap.get(yScale);
                if(tempY == null) {
                    tempY = fontYScaleKey;
                    fontYScaleMap.put(yScale, fontYScaleKey);
                    fontYScaleKey++;
                }
                vClass = "v" + tempY +' ';
            }
            if(isRTL){
                writeCustom(6, "<div id=\""+divName+"\" class=\"t "+ vClass + style.getStyleClass() +"\"><bdo dir='ltr'>"+ currentTextNoHTML+"</bdo></div>\n");
            }else {
                writeCustom(6, "<div id=\""+divName+"\" class=\"t "+ vClass + style.getStyleClass() +"\">"+ currentTextNoHTML+"</div>\n");
            }
        }

        //add it to a list so fractional scale can be used
        if((yScale != 1f) || requiresTransform){
            // Divs with a fractional vertical scale or a matrix transform are listed so
            // addPageContent can give them a top-left transform origin.
            transformDivs.add(divName);
            requiresTransformGlobal=true;
        }

        // textID advances only after a div has been written, so skipped blocks leave no gaps in
        // the ids.
        textID++;
    }

    /**
     * Images are handled only in SVG mode; otherwise -1 is returned before the image controller or
     * the superclass sees the image. When the superclass returns -2, the image is written as SVG
     * through drawSVGImage. The method returns -1 in every case.
     */
    @Override
    public int drawImage(int pageNumber, BufferedImage image, GraphicsState gs,
                         boolean alreadyCached, String name, int previousImages, int i) {

        //only SVG mode draws images
        if (!isSVGMode) {
            return -1;
        }

        /**
         * let the image controller process the image
         */
        if (imageController != null) {
            // imageController may replace the image before it is drawn.
            image = imageController.processImage(image, gs, name);
        }

        int status = super.drawImage(pageNumber, image, gs, alreadyCached, name,previousImages,i);

        // Only status -2 leads to SVG image output here; any other status draws nothing more.
        if(status==-2)
            drawSVGImage(gs);

        return -1;
    }

    /**
     * Sets up the page and opens its output stream. Normally this is a new file
     * rootDir+fileName.html; for later pages of single-file output it is the first page's file in
     * append mode; for magazine spreads it is the spread's file, appended to on odd pages. For
     * example page 5 of a spread document appends to the file named by
     * getMagazinePageAsHTMLRef(5).
     */
    @Override
    public void init(int width, int height, int pageNum, Color defaultColor) {
        super.init(width, height, pageNum, defaultColor);

        // rootDir must be set before init; if it is null, conversion stops with a
        // RuntimeException.
        if(rootDir==null) {
            throw new RuntimeException("Please pass in output_dir (second param if running ExtractpageAsHTML");
        }

        String output=rootDir + fileName + ".html";
        boolean appendToExistingFile = false;

        // Page 1 always starts a new file under its own name.
        if(this.outputPageNumber!=1) {
            //If we're in any single file mode we need to use first page rather than the file name
            if (this.isSingleFileOutput) {
                // Every later page appends to the first page's file, so the layout writers must
                // not write a header for these pages.
                output = rootDir + firstPageName + ".html";
                appendToExistingFile = true;
                
            } else if (this.enableMagazineSplitSpreads) {
                // An even page creates its spread file; the following odd page appends to the same
                // name.
                if (this.outputPageNumber % 2 == 0) {
                    output = rootDir + getMagazinePageAsHTMLRef(this.outputPageNumber) + ".html";
                } else {
                    output = rootDir + getMagazinePageAsHTMLRef(this.outputPageNumber) + ".html";
                    appendToExistingFile = true;
                }
            }
        }

        // A failure to open the output is only logged; later writes then depend on whatever state
        // customIO was left in.
        try {
            customIO.setupOutput(output, appendToExistingFile,encodingType[0]);
        } catch (Exception e) {
            if(LogWriter.isOutput())
                LogWriter.writeLog("Exception: " + e.getMessage());
        }
    }

    @Override
    public synchronized void writeCustom(final int location, final Object newValue) {

        // Location 0 goes straight to the stream, the other locations append to buffers that
        // addPageContent and the layout writers emit later, and unknown codes fall through to the
        // superclass. The method is synchronized so concurrent calls do not interleave within one
        // buffer.
        switch (location) {

            case 0:
                customIO.writeString(newValue.toString());
                break;

            case 1:

                topSection.append(newValue.toString());
                topSection.append('\n');
                break;

            case 2:

                script.append('\t');
                script.append(newValue.toString());
                script.append('\n');
                break;

            case 3:

                form.append(newValue.toString());
                break;

            case 4:

                css.append(newValue.toString());
                break;

            case 6:
                
                testDivs.append(newValue.toString());
                break;

            case 9:
                // Only the first value is kept: it goes into the top section, and jsImagesAdded
                // both blocks later values and tells addPageContent to call replaceChecks().
                if (!jsImagesAdded) {
                    writeCustom(1, newValue);
                    jsImagesAdded = true;
                }
                break;

            case 14:
                
                // Glyph shapes are stored as tab-indented lines, emitted as SVG defs or inside the
                // page script.
                fonts_as_shapes.append('\t');
                fonts_as_shapes.append(newValue.toString());
                fonts_as_shapes.append('\n');
                break;
                
            case 16:
                
                formJS.append(newValue.toString());
                break;

            case 17:
                
                formJSOnLoad.append(newValue.toString());
                break;

            case 18:
                navbarSection.append(newValue.toString());
                navbarSection.append('\n');
                break;

            case 19:
                externalJSFile.append(newValue.toString());
                externalJSFile.append('\n');
                break;

            // Word-spacing entries of the form ['id',width], are joined with no separator;
            // addPageContent trims the final comma.
            case 20:
                textJS.append(newValue.toString());
                break;

            // Each value is a function name that calculateEvent calls, in the order added.
            case 21:
                calculationOrder.add(newValue.toString());
                break;
                
            case 22:

                svgInHTML.append(newValue.toString());
                svgInHTML.append('\n');
                break;
                
            case 23:

                svgClips.append(newValue.toString());
                svgClips.append('\n');
                break;

            case 28:

                legacyCss.append(newValue.toString());
                break;
                
            case 29:
                //bookmarks document, converted for output when required
                if(output_bookmarks){
                    // The value must be a DOM Document; any other type fails the cast. Conversion
                    // stops once output_bookmarks is cleared.
                    bookmarksOutput= extractBookmarksAsHTML((Document) newValue);
                }
                break;
                
            default:
                // Locations not handled here, such as 5, 7 and 8, go to the superclass.
                super.writeCustom(location, newValue);

                break;
        }
    }

    /**
     * pass in PDF drawing shapes so we can draw as SVG using standard calls
     */
    @Override
    protected void drawPatternedShape(Shape shape, GraphicsState gs) {
        
        // The superclass records the pattern; currentPatternedShape[0] equal to -1 means there is
        // nothing to write as SVG.
        super.drawPatternedShape(shape,gs);
        
        if(currentPatternedShape[0]!=-1)
            drawSVGPatternedShape();
        
    }

    /**
     * Clips, non-patterned shapes, rasterized text and text shapes are all delegated to the SVG
     * writers, so they end up in the SVG buffers rather than as HTML.
     */
    @Override
    public void drawClip(GraphicsState gs, Shape currentClip, boolean rebuild) {

        drawSVGClip(gs, currentClip, rebuild);
    }

    @Override
    protected void drawNonPatternedShape(Shape shape, GraphicsState gs,
                                         int fillType, String colorSpace,
                                         Rectangle2D pRect, Point2D shapePos) {
        
        drawSVGNonPatternedShape(shape, gs, fillType, colorSpace, pRect, shapePos);
    }

    /**
     * draw outline box around the current text block
     */
    @Override
    protected void drawTextArea() {

        // Appends canvas path commands outlining the current text block to the script buffer
        // (location 2), stroked 1px in the colour rgbToColor(200) returns. An empty block draws
        // nothing.
        if(currentTextBlock.isEmpty()) {
            return;
        }

        float fontSize = currentTextBlock.getFontSize();

        // The rectangle runs from x to x+width, between the truncated y plus the font size and y
        // itself; e.g. x 10, y 700.6, width 50, size 12 gives corners (10,712) and (60,700.6).
        double[] p1 = {currentTextBlock.getX(), (int)currentTextBlock.getY() + fontSize},
                p2 = {currentTextBlock.getX() + currentTextBlock.getWidth(), currentTextBlock.getY() - currentTextBlock.getFontSize() + fontSize};

        writeCustom(2, "pdf.moveTo(" + coordsToStringParam(p1, 2) + ");");
        p1[0] = p2[0];
        writeCustom(2, "pdf.lineTo(" + coordsToStringParam(p1, 2) + ");");
        p1[1] = p2[1];
        writeCustom(2, "pdf.lineTo(" + coordsToStringParam(p1, 2) + ");");
        p1[0] = currentTextBlock.getX();
        writeCustom(2, "pdf.lineTo(" + coordsToStringParam(p1, 2) + ");");
        writeCustom(2, "pdf.closePath();");
        writeCustom(2, "pdf.strokeStyle = '" + rgbToColor(200) + "';");
        writeCustom(2, "pdf.lineWidth = '1'");
        writeCustom(2, "pdf.stroke();");
    }

    /**
     * draw border
     */
    @Override
    protected void drawPageBorder(){

        // Appends canvas commands tracing the crop box from its origin, across by its width, up by
        // its height and back, then stroking a 1px border in the colour rgbToColor(0) returns.
        double[] p1 = {cropBox.getX(), cropBox.getY()};

        writeCustom(2, "pdf.moveTo(" + coordsToStringParam(p1, 2) + ");");
        p1[0] += cropBox.getWidth();
        writeCustom(2, "pdf.lineTo(" + coordsToStringParam(p1, 2) + ");");
        p1[1] += cropBox.getHeight();
        writeCustom(2, "pdf.lineTo(" + coordsToStringParam(p1, 2) + ");");
        p1[0] -= cropBox.getWidth();
        writeCustom(2, "pdf.lineTo(" + coordsToStringParam(p1, 2) + ");");
        writeCustom(2, "pdf.closePath();");
        writeCustom(2, "pdf.strokeStyle = '" + rgbToColor(0) + "';");
        writeCustom(2, "pdf.lineWidth = '1'");
        writeCustom(2, "pdf.stroke();");
    }

    @Override
    protected FontMapper getFontMapper(PdfFont currentPDFFont) {
        // Maps PDF fonts through GenericFontMapper, using the font name, fontMode and whether the
        // font is embedded.
        final String currentStandardFont = currentPDFFont.getFontName();
        final boolean isFontEmbedded = currentPDFFont.isFontEmbedded;
        return new GenericFontMapper(currentStandardFont, fontMode, isFontEmbedded);
    }

    @Override
    protected void writeRasterizedTextPosition(String currentFontName,
                                               float[] facingsAndAdvances, int rawFontSize, int pageRotation, float adjustedHeight) {
        writeSVGRasterizedTextPosition(currentFontName, facingsAndAdvances, rawFontSize, pageRotation, adjustedHeight);
    }

    @Override
    protected void completeTextShape(GraphicsState currentGraphicsState, String currentTextLine) {
        completeSVGTextShape(currentGraphicsState, currentTextLine);
    }

    /**
     * Writes the left/top or transform part of a text div's CSS rule, followed by its spacing. It
     * sets requiresTextGlobal, and sets requiresTransform for writeoutTextAsDiv to read.
     */
    @Override
    protected void writeTextPosition(final float[] trm, double x1, double y1, float widthOfTextAtFontSize1){

        requiresTextGlobal =true;

        int newX,newY;

        // Outside iPad mode coordinates are multiplied by 4 to match the 0.25 scale on .t, then
        // rounded; e.g. x 12.3 gives 49px. In iPad mode they are only rounded.
        if (!ipadCompatibilityMode) {

            //text is drawn at 4 times the size and scaled down in CSS
            newX = (int) (x1*4+0.5);
            newY = (int) (y1*4+0.5);

        } else {

            newX = (int) (x1+0.5);
            newY = (int) (y1+0.5);
        }
        
        /**
         * If there is no skewing just output x & y
         */
        if ((trm[0] > 0) && (trm[3] > 0) && (trm[1] == 0) && (trm[2] == 0)) {
            // A matrix with positive scales and no skew needs only left and top; any other matrix,
            // including mirrored text, is written as a transform.
            writeCustom(4, "left:" + newX + "px;");
            writeCustom(4, "top:" + newY + "px;");
            requiresTransform = false;

        } else {

            /**
             * otherwise add matrix values to css calls
             */
            String extraZoom="";

            if (ipadCompatibilityMode) {
                extraZoom = " scale(0.25)";
            }
            
            // The vertical ratio from writeoutTextAsDiv is appended to the transform, which is why
            // writeoutTextAsDiv skips the vN class when requiresTransform is set.
            if (yScale != 1) {
                extraZoom += " scaleY(" + String.format(Locale.ROOT, "%.2f", yScale) + ')';
            }

            // The matrix is the text matrix divided by widthOfTextAtFontSize1 and rounded to two
            // places, with the pixel offsets as its translation, written once per vendor prefix;
            // in iPad mode the 0.25 scale is appended as well.
            for (String browser : new String[] {"-webkit-", "-ms-", "-moz-", "-o-"}) {
                writeCustom(4, browser + "transform:matrix(" +
                        setPrecision(trm[0] / widthOfTextAtFontSize1, 2) +
                        ',' + setPrecision(trm[1] / widthOfTextAtFontSize1, 2) +
                        ',' + setPrecision(trm[2] / widthOfTextAtFontSize1, 2) +
                        ',' + setPrecision(trm[3] / widthOfTextAtFontSize1, 2) +
                        ','+ newX + ", " + newY + ')' + extraZoom + ';');
            }

            // With IE compatibility on, the same offsets are also written as plain left and top in
            // the legacy buffer, under the same div id.
            if (IECompatibilityMode) {
                String divName = getDivName();
                writeCustom(28, '#' + divName + '{');
                writeCustom(28, "left: " + newX + "px;");
                writeCustom(28, "top: " + newY + "px;");
                writeCustom(28, "}\n");
            }

            requiresTransform = true;
        }

        // New spacing code: character spacing plus kerning shared across the characters, at the 4x
        // scale, is rounded, and the rounding error over all characters is moved into word
        // spacing.
        if (enableNewSpacingCode) {

            int length = currentTextBlock.getOutputString(false).length();
            // This should never be called if we're displaying one character only.
            if (length > 1) {
                // For example, character spacing 0.3, kerning 2, length 5 and scaling 1 give
                // 1.2+1.6=2.8, rounded to 3 with remainder -1.0; word spacing 0.5 with 2 spaces
                // gives 2-0.5=1.5, rounded to 2.
                float originalCharSpacing = currentTextBlock.getCharSpacing()* scaling *4 +
                                            currentTextBlock.getKerning()* scaling *4/length;
                // We're going to round to the nearest int, and add any remainder to word spacing
                int integerCharSpacing = Math.round(originalCharSpacing);
                float charSpaceRemainder = (originalCharSpacing - integerCharSpacing)*(length);

                float originalWordSpacing = currentTextBlock.getWordSpacing()* scaling *4;
                int numSpaces = currentTextBlock.getNumSpaces();
                // Distribute remainder from character spacing between the words.
                int integerWordSpacing = Math.round(originalWordSpacing + charSpaceRemainder/numSpaces);
                if (integerCharSpacing != 0) {
                    writeCustom(4, "letter-spacing:" + integerCharSpacing + "px;");
                }

                // word-spacing is written only when there is more than one space.
                if (integerWordSpacing != 0 && numSpaces > 1) {
                    writeCustom(4, "word-spacing:"+integerWordSpacing+"px;");
                }   
            }
        } else {

            // Old code: letter spacing at the 4x scale, truncated, and only for strings longer
            // than one character.
            int xx = 0;
            if (currentTextBlock.getOutputString(false).length() > 1) {
                xx = (int) (currentTextBlock.getCharSpacing()* scaling *4);
            }

            if (xx != 0) {
                writeCustom(4, "letter-spacing:" + xx + "px;");
            }
        }
    }

    /**
     * write text out as an absolutely positioned span
     */
    @Override
    public void drawText(float[][] trm, String currentText, GraphicsState gs, float x, float y, Font newFont) {
        
        // Writes text as a yellow, absolutely positioned span measured in points, using the Java
        // font's size and family, and advances textID like writeoutTextAsDiv.
        String divName = getDivName();
        
        writeCustom(4, '#' + divName + '{');
        writeCustom(4, "color:yellow; ");
        writeCustom(4, "position:absolute; ");
        writeCustom(4, "left:" + x +"pt; ");
        writeCustom(4, "font-size:" + newFont.getSize() +"pt; ");
        writeCustom(4, "font-family:" + newFont.getFamily() +"; ");
        // top is the crop box height plus y; e.g. height 792 and y -100 give 692pt.
        writeCustom(4, "top:" + (cropBox.getHeight()+y) +"pt; ");
        writeCustom(4, "}\n");

        writeCustom(6,"<span id=\""+divName+"\">" +currentText+"</span>\n");
        
        textID++;
    }

    private void magazineSplitSpreadNavbar() {

        // Thumbnail size is a quarter of the crop box, as in the non-spread strip.
        double thumbHeight = cropBox.getHeight() * (25d / 100d);
        double thumbWidth = cropBox.getWidth() * (25d / 100d);

        // Horizontal strips get one cell per spread, 1, 2-3, 4-5 and so on, with both thumbnails
        // in one link. Vertical strips (navPosition 2 or 3) get one row pair per page and are then
        // moved next to the spread container inside jpedal.
        if(navPosition != 2 && navPosition != 3) {

            writeCustom(18, "var thisPage = " + outputPageNumber + ';');

            // An odd page after 1 belongs to the spread started on the previous even page, so the
            // highlighted cell is that even page; e.g. page 5 highlights 4-5.
            writeCustom(18, "if(thisPage != 1 && thisPage % 2 != 0) {");
            writeCustom(18, "\tthisPage -= 1;");
            writeCustom(18, "}");

            writeCustom(18, "var pageCount = " + endPage + ';');
            writeCustom(18, "var navbar=document.getElementById(\"navbarDiv\");");
            writeCustom(18, "var isLastPageEven = (pageCount % 2 == 0);");

            writeCustom(18, "");
            writeCustom(18, "function loadNavBar() {");
            writeCustom(18, "\tif(navbar !== null) {");
            writeCustom(18, "\t\tvar tbl = document.createElement(\"table\");");
            writeCustom(18, "\t\tvar tblBody = document.createElement(\"tbody\");");
            writeCustom(18, "\t\tvar tblThumbRow = document.createElement(\"tr\");");
            writeCustom(18, "\t\tvar tblTextRow = document.createElement(\"tr\");");
            writeCustom(18, "\t\ttblTextRow.setAttribute(\"style\", \"text-align: center;\");");
            writeCustom(18, "\t\ttblThumbRow.setAttribute(\"style\", \"text-align: center;\");");
            writeCustom(18, "");
            writeCustom(18, "\t\tfor(var i=1; i<= pageCount; i++) {");
            writeCustom(18, "\t\t\tvar tblThumbCell = document.createElement(\"td\");");
            writeCustom(18, "\t\t\tvar tblTextCell = document.createElement(\"td\");");
            writeCustom(18, "\t\t\ttblTextCell.setAttribute(\"style\", \"font-size : 20px; padding: 0px; border:none; border-spacing:0; text-align: center;\");");
            // A cell covers one page for page 1 and for an even last page; otherwise it covers i
            // and i+1. For example pageCount 6 gives 1, 2-3, 4-5 and 6.
            writeCustom(18, "\t\t\tif(i != 1 && !(i == pageCount && isLastPageEven)) {");
            writeCustom(18, "\t\t\t\ttblTextCell.innerHTML = \"Page \" + i + \" - \" + (i+1);");
            writeCustom(18, "\t\t\t}");
            writeCustom(18, "\t\t\telse {");
            writeCustom(18, "\t\t\t\ttblTextCell.innerHTML = \"Page \" + i;");
            writeCustom(18, "\t\t\t}");
            writeCustom(18, "");
            writeCustom(18, "\t\t\tvar d = document.createElement(\"div\");");
            writeCustom(18, "\t\t\tvar divStyle = \"width: 100%; height: 100%; box-shadow: 0px 0px 15px rgb(136, 136, 136);\";");
            writeCustom(18, "\t\t\tif(i == thisPage) {");
            writeCustom(18, "\t\t\t\tdivStyle += \"margin-left: -5px; border-style: double; border-color: rgb(0, 106, 255); border-width: 5px;\";");
            writeCustom(18, "\t\t\t}");
            writeCustom(18, "\t\t\telse {");
            writeCustom(18, "\t\t\t\td.onmouseover = function() { this.setAttribute(\"style\", \"box-shadow: 0px 0px 15px #FF0;\"); };");
            writeCustom(18, "\t\t\t\td.onmouseout = function() { this.setAttribute(\"style\", \"box-shadow: 0px 0px 15px #888888;\"); };");
            writeCustom(18, "\t\t\t}");
            writeCustom(18, "\t\t\td.setAttribute(\"style\", divStyle);");
            writeCustom(18, "");
            writeCustom(18, "\t\t\tvar a = document.createElement(\"a\");");
            writeCustom(18, "");
            writeCustom(18, "\t\t\tfunction getPageHref(page, count) {");
            writeCustom(18, "\t\t\t\tvar isWithLeadingZeroes = page.toString();");
            writeCustom(18, "\t\t\t\tvar leadingZeroesNeeded = count.toString().length - isWithLeadingZeroes.length;");
            writeCustom(18, "");
            writeCustom(18, "\t\t\t\tif(i == 1) {");
            writeCustom(18, "\t\t\t\t\tisWithLeadingZeroes = \"index\"");
            writeCustom(18, "\t\t\t\t}");
            writeCustom(18, "\t\t\t\telse {");
            writeCustom(18, "\t\t\t\t\tfor(var n = 0; n < leadingZeroesNeeded; n++) {");
            writeCustom(18, "\t\t\t\t\t\tisWithLeadingZeroes = \"0\" + isWithLeadingZeroes;");
            writeCustom(18, "\t\t\t\t\t}");
            writeCustom(18, "\t\t\t\t}");
            writeCustom(18, "\t\t\t\treturn isWithLeadingZeroes;");
            writeCustom(18, "\t\t\t}");
            writeCustom(18, "");
            if (this.enableMagazineSplitSpreads && !isSingleFileOutput) {
                writeCustom(18, "\t\t\tfunction getMagazinePageHref(page, count) {");
                writeCustom(18, "\t\t\t\tif(page === 1) return getPageHref(page, count);");
                writeCustom(18, "\t\t\t\telse if(page % 2 === 0) {");
                writeCustom(18, "\t\t\t\t\tif(page === count)");
                writeCustom(18, "\t\t\t\t\t\treturn getPageHref(page, count);");
                writeCustom(18, "\t\t\t\t\telse");
                writeCustom(18, "\t\t\t\t\t\treturn getPageHref(page, count) + \"-\" + getPageHref(page + 1, count);");
                writeCustom(18, "\t\t\t\t}");
                writeCustom(18, "\t\t\t\telse {");
                writeCustom(18, "\t\t\t\t\treturn getPageHref(page - 1, count) + \"-\" + getPageHref(page, count);");
                writeCustom(18, "\t\t\t\t}");
                writeCustom(18, "\t\t\t}");
                writeCustom(18, "");
                writeCustom(18, "\t\t\ta.href = getMagazinePageHref(i, pageCount) + \".html\";");
            } else if (!enableMagazineSplitSpreads && !isSingleFileOutput) {
                writeCustom(18, "\t\t\ta.href = getPageHref(i, pageCount) + \".html\";");
            }
            writeCustom(18, "\t\t\ta.title = tblTextCell.innerHTML;");
            writeCustom(18, "\t\t\tvar img = document.createElement(\"img\");");
            writeCustom(18, "\t\t\timg.src = \"thumbnails/\" + i + \".png\";");
            writeCustom(18, "\t\t\tif(i != 1 && !(i == pageCount && isLastPageEven)) {");
            writeCustom(18, "\t\t\t\timg.alt = tblTextCell.innerHTML.substring(0, 5) + i;");
            writeCustom(18, "\t\t\t}");
            writeCustom(18, "\t\t\telse {");
            writeCustom(18, "\t\t\t\timg.alt = tblTextCell.innerHTML;");
            writeCustom(18, "\t\t\t}");
            // Image ids come from the alt text with spaces replaced, e.g. Page_4_Image and
            // Page_5_Image.
            writeCustom(18, "\t\t\timg.id = img.alt.split(' ').join('_') + \"_Image\";");
            writeCustom(18, "");
            writeCustom(18, "\t\t\tvar img2 = document.createElement(\"img\");");
            writeCustom(18, "\t\t\timg2.src = \"thumbnails/\" + (i+1) + \".png\";");
            writeCustom(18, "\t\t\timg2.alt = tblTextCell.innerHTML.substring(0, 5) + (i+1);");
            writeCustom(18, "\t\t\timg2.id = img2.alt.split(' ').join('_') + \"_Image\";");
            writeCustom(18, "");
            writeCustom(18, "\t\t\tvar imgStyle = \"border-style: none; margin: 0px -2px -4px\";");
            writeCustom(18, "");
            writeCustom(18, "\t\t\timg.setAttribute(\"style\", imgStyle);");
            writeCustom(18, "\t\t\timg2.setAttribute(\"style\", imgStyle);");
            writeCustom(18, "");
            // Once the current spread's first image loads, the strip scrolls to that cell, found
            // by the id built from its caption, e.g. Page_4_-_5 from Page 4 - 5.
            writeCustom(18, "\t\t\tif(i == thisPage && i != 1) {");
            writeCustom(18, "\t\t\t\tif(i == pageCount && isLastPageEven) {");
            writeCustom(18, "\t\t\t\t\timg.onload = function(){");
            writeCustom(18, "\t\t\t\t\t\tnavbar.scrollLeft = document.getElementById(\"Page_\"+thisPage).offsetLeft;");
            writeCustom(18, "\t\t\t\t\t};");
            writeCustom(18, "\t\t\t\t}");
            writeCustom(18, "\t\t\t\telse {");
            writeCustom(18, "\t\t\t\t\timg.onload = function(){");
            writeCustom(18, "\t\t\t\t\t\tnavbar.scrollLeft = document.getElementById(\"Page_\"+thisPage+\"_-_\"+(thisPage+1)).offsetLeft;");
            writeCustom(18, "\t\t\t\t\t};");
            writeCustom(18, "\t\t\t\t}");
            writeCustom(18, "\t\t\t}");
            writeCustom(18, "");
            writeCustom(18, "\t\t\ta.appendChild(img);");
            writeCustom(18, "\t\t\tif(i != 1 && !(i == pageCount && isLastPageEven)) {");
            writeCustom(18, "\t\t\t\ta.appendChild(img2);");
            writeCustom(18, "\t\t\t}");
            writeCustom(18, "");
            writeCustom(18, "\t\t\td.appendChild(a);");
            writeCustom(18, "");
            writeCustom(18, "\t\t\ttblThumbCell.appendChild(d);");
            writeCustom(18, "\t\t\ttblThumbCell.setAttribute(\"style\", \"padding: 5px 15px 0px 15px;\");");
            // The cell id is the caption with spaces replaced by underscores, which is exactly
            // what the onload handler above looks up.
            writeCustom(18, "\t\t\ttblThumbCell.setAttribute(\"id\", tblTextCell.innerHTML.split(' ').join('_'));");
            writeCustom(18, "\t\t\ttblThumbRow.appendChild(tblThumbCell);");
            writeCustom(18, "\t\t\ttblTextRow.appendChild(tblTextCell);");
            writeCustom(18, "");
            // The extra increment makes the loop step by two after page 1.
            writeCustom(18, "\t\t\tif(i != 1) {");
            writeCustom(18, "\t\t\t\ti += 1;");
            writeCustom(18, "\t\t\t}");
            writeCustom(18, "\t\t}");
            writeCustom(18, "");
            writeCustom(18, "\t\ttblBody.appendChild(tblThumbRow);");
            writeCustom(18, "\t\ttblBody.appendChild(tblTextRow);");
            writeCustom(18, "\t\ttbl.appendChild(tblBody);");
            writeCustom(18, "\t\tnavbar.appendChild(tbl);");
            writeCustom(18, "\t}");
            writeCustom(18, "}");

            // navPosition 0 moves the strip in front of the jpedal div.
            if (navPosition == 0) {
                writeCustom(18, "document.body.insertBefore(navbar, document.getElementById(\"jpedal\"));");
            }
        } else {

            writeCustom(18, "var thisPage = " + outputPageNumber + ';');
            writeCustom(18, "var pageCount = " + endPage + ';');
            writeCustom(18, "var navbar=document.getElementById(\"navbarDiv\");");

            writeCustom(18, "");
            writeCustom(18, "function loadNavBar() {");
            writeCustom(18, "if(navbar !== null) {");
            writeCustom(18, "\tvar tbl = document.createElement(\"table\");");
            writeCustom(18, "\tvar tblBody = document.createElement(\"tbody\");");
            if (navPosition != 2) {
                writeCustom(18, "\tvar tblThumbRow = document.createElement(\"tr\");");
                writeCustom(18, "\tvar tblTextRow = document.createElement(\"tr\");");
                writeCustom(18, "\ttblTextRow.setAttribute(\"style\", \"text-align: center; padding: 0px; border:none; border-spacing:0; \");");
                writeCustom(18, "\ttblThumbRow.setAttribute(\"style\", \"text-align: center; padding: 0px; border:none; border-spacing:0; \");");
            }

            writeCustom(18, "");
            writeCustom(18, "\tfor(var i=1; i<= pageCount; i++) {");
            writeCustom(18, "\t\tvar tblThumbCell = document.createElement(\"tr\");");
            writeCustom(18, "\t\tvar tblTextCell = document.createElement(\"tr\");");
            writeCustom(18, "\t\ttblTextCell.setAttribute(\"style\", \"font-size : 20px; padding: 0px; border:none; border-spacing:0; text-align: center;\");");
            writeCustom(18, "\t\ttblTextCell.innerHTML = \"Page \" + i;");
            writeCustom(18, "\t\tvar a = document.createElement(\"a\");");
            writeCustom(18, "\n\n\t\tfunction getPageHref(page, count) {\n\t\t\tvar iWithLeadingZeros = page.toString();\n\t\t\tvar leadingZerosNeeded = count.toString().length - iWithLeadingZeros.length;\n");
            writeCustom(18, "\t\t\tif(i === 1) {");
            writeCustom(18, "\t\t\t\tiWithLeadingZeros = \"" + firstPageName + '\"');
            writeCustom(18, "\t\t\t}");
            writeCustom(18, "\t\t\telse {");
            writeCustom(18, "\t\t\tfor(var n = 0; n < leadingZerosNeeded; n ++) {" + "\n\t\t\t\t" + "iWithLeadingZeros = \"0\" + iWithLeadingZeros;\n\t\t\t" + "}");
            writeCustom(18, "\t\t}");
            writeCustom(18, "\t\t\treturn iWithLeadingZeros;");
            writeCustom(18, "\t\t}");
            if (this.enableMagazineSplitSpreads && !isSingleFileOutput) {
                writeCustom(18, "\tfunction getMagazinePageHref(page, count) {\n\t\t" + "if(page === 1) return getPageHref(page, count);\n\t\t" + "else if(page % 2 === 0) {\n\t\t\t" + "if(page === count)\n\t\t\t\t" + "return getPageHref(page, count);\n\t\t\t" + "else\n\t\t\t\t" + "return getPageHref(page, count) + \"-\" + getPageHref(page + 1, count);\n\t\t\t" + "}\n\t\t\t\t" + "else {\n\t\t\t" + "return getPageHref(page-1, count) + \"-\" + getPageHref(page, count);\n\t\t" + "}\n\t" + "}");
                writeCustom(18, "\ta.href = getMagazinePageHref(i, pageCount) + \".html\";");
            } else if (!enableMagazineSplitSpreads && !isSingleFileOutput) {
                writeCustom(18, "\t\ta.href = getPageHref(i, pageCount) + \".html\";");
            }
            writeCustom(18, "\t\ta.title = tblTextCell.innerHTML;");
            writeCustom(18, "\t\ta.setAttribute(\"style\", \"padding: 15px;\");");
            writeCustom(18, "");
            writeCustom(18, "\t\tvar img = document.createElement(\"img\");");
            writeCustom(18, "\t\timg.src = \"thumbnails/\" + i + \".png\";");
            writeCustom(18, "\t\timg.alt = tblTextCell.innerHTML;");
            writeCustom(18, "\t\tvar imgStyle = \"box-shadow: 0px 0px 15px #888888;\";");
            writeCustom(18, "");
            writeCustom(18, "\t\tif(i === thisPage) {");
            writeCustom(18, "\t\t\timg.onload = function(){");
            writeCustom(18, new StringBuilder().append("\t\t\t\tnavbar.scrollTop = (").append(roundUp(thumbHeight)).append(" + ").append(30).append(')').append(" * (thisPage-2)").append(';').toString());
            writeCustom(18, "\t\t\t};");
            writeCustom(18, "\t\t\timgStyle += \" border-style:double; border-width:5px; border-color: #006AFF\";");
            writeCustom(18, "\t\t} else {");
            writeCustom(18, "\t\t\timgStyle += \" border-style:none;\";");
            writeCustom(18, "\t\t\timg.onmouseover = function() { this.setAttribute(\"style\", \"box-shadow: 0px 0px 15px #FF0;\"); };");
            writeCustom(18, "\t\t\timg.onmouseout = function() { this.setAttribute(\"style\", \"box-shadow: 0px 0px 15px #888888;\"); };");
            writeCustom(18, "\t\t}");
            writeCustom(18, "\t\timg.setAttribute(\"style\", imgStyle);");
            writeCustom(18, "\t\ta.appendChild(img);");
            writeCustom(18, "");
            writeCustom(18, "\t\ttblThumbCell.appendChild(a);");
            writeCustom(18, "\t\ttblThumbCell.setAttribute(\"style\", \"padding: 0px; border:none; border-spacing:0;\");");
            writeCustom(18, "\t\ttblBody.appendChild(tblThumbCell);");
            writeCustom(18, "\t\ttblBody.appendChild(tblTextCell);");
            writeCustom(18, "\t}");
            if (navPosition != 2 && navPosition != 3) {
                writeCustom(18, "\ttblBody.appendChild(tblThumbRow);");
                writeCustom(18, "\ttblBody.appendChild(tblTextRow);");
            }
            writeCustom(18, "\ttbl.appendChild(tblBody);");
            writeCustom(18, "\tnavbar.appendChild(tbl);");
            writeCustom(18, "}");
            writeCustom(18, "}");

            // Picks the container of the current spread: odd pages after 1 use the previous even
            // page's container, unless the page is an even last page. For example page 5 of 8 uses
            // container4, and page 8 of 8 uses container8.
            writeCustom(18, "var container = document.getElementById(\"container" + (outputPageNumber != 1 && (outputPageNumber != endPage || endPage % 2 != 0) ? outputPageNumber - 1 : outputPageNumber) + "\");");
            writeCustom(18, "jpedal.appendChild(navbar)");
            // navPosition 2 puts the strip before the container and any other vertical position
            // puts it after.
            if (navPosition == 2) {
                writeCustom(18, "jpedal.insertBefore(navbar, container)");
            } else {
                writeCustom(18, "jpedal.insertBefore(container, navbar)");
            }
        }
    }

    /**
     * Converts a bookmarks DOM into nested ul/li markup for the outline panel. Only the first
     * child node of the document is walked.
     */
    public StringBuilder extractBookmarksAsHTML(Document doc) {

        StringBuilder bookmarks = new StringBuilder();

        // A null document gives null, so bookmarksOutput stays null and nothing is written.
        if(doc==null)
            return null;

        // normalize merges adjacent text nodes before the walk.
        doc.getDocumentElement().normalize();

        Node root= doc.getChildNodes().item(0);//"bookmarks"


        writeNode(root,bookmarks);

        return bookmarks;
    }

    /**
     * Escapes the five HTML-special characters, and null gives an empty string; e.g. a<b & 'c'
     * becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHTML(String value) {
        if(value==null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for(int i=0;i<value.length();i++){
            char c=value.charAt(i);
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Makes markup safe inside a single-quoted JS string. Backslashes are doubled first, so the
     * backslashes added by the later replacements are not doubled again; e.g. it's becomes it\'s.
     */
    private static String escapeJSString(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Depth-first walk: each title element becomes an li that calls goToPage with its page
     * attribute, and every node with children wraps them in a ul, so the nesting follows the
     * bookmark tree.
     */
    private void writeNode(Node node, StringBuilder bookmarks) {

        if(node==null)
            return;

        if(node.getNodeName().equals("title") && node.getNodeType() == Node.ELEMENT_NODE) {

            Element title = (Element) node;
            String pageNumber="";
            pageNumber=title.getAttribute("page"); //target page number for link
            String text=title.getAttribute("title");

            /**
             * bookmark | javascript: goToPage(iPage)|pageN (destination page)
             */
            pageNumber=escapeHTML(pageNumber);
            // Both the page and the title are HTML-escaped before going into the attribute and the
            // text.
            bookmarks.append("<li title=\"Page "+pageNumber+"\" onclick=\"goToPage("+pageNumber+");\">"+escapeHTML(text)+"</li>\n");
        }

        // Any node with children, not only title elements, adds a ul level.
        if (node.hasChildNodes()) {

            bookmarks.append("<ul>\n");

            NodeList nl= node.getChildNodes();
            for(int i=0;i<nl.getLength(); i++){

                Node next=nl.item(i);
                writeNode(next,bookmarks);
            }

            bookmarks.append("</ul>\n");
        }
    }

	/*
	 * Helper class holding fontsize, colour, font, weight and style of a piece of text.
	 */
    private class Style {

        /**
         * Immutable record of one text style's CSS values and class name, created once per
         * distinct StylesKey in writeoutTextAsDiv and read back in addPageContent; weight and
         * style are null when normal.
         */
        private float fontSize;
        private String fontFamily;
        private ColorKey colorKey;
        private String fontWeight;
        private String fontStyle;
        private String styleClass;

        public Style(float fontSize,
                     String fontFamily,
                     ColorKey colorKey,
                     String fontWeight,
                     String fontStyle,
                     String styleClass) {
            this.fontSize = fontSize;
            this.fontFamily = fontFamily;
            this.colorKey = colorKey;
            this.fontWeight = fontWeight;
            this.fontStyle = fontStyle;
            this.styleClass = styleClass;
        }

        private float getFontSize() {
            return fontSize;
        }

        private String getFontFamily() {
            return fontFamily;
        }

        private ColorKey getColorKey() {
            return colorKey;
        }

        private String getFontWeight() {
            return fontWeight;
        }

        private String getFontStyle() {
            return fontStyle;
        }

        private String getStyleClass() {
            return styleClass;
        }
    }

	/*
	 * Helper class to compare fontsize, colour, font and weight of a piece of text.
	 */
    private class StylesKey {

        /**
         * Value key made of the five interned attribute numbers, where -1 marks a normal weight or
         * style.
         */
        private int fontSizeKey;
        private int fontFamilyKey;
        private int fontColorKey;
        private int fontWeightKey;
        private int fontStyleKey;

        public StylesKey(int fontSizeKey, int fontFamilyKey, int fontColorKey, int fontWeightKey, int fontStyleKey) {
            this.fontSizeKey = fontSizeKey;
            this.fontFamilyKey = fontFamilyKey;
            this.fontColorKey = fontColorKey;
            this.fontWeightKey = fontWeightKey;
            this.fontStyleKey = fontStyleKey;
        }

        /**
         * Compares all five numbers, so blocks differing in any one attribute get separate
         * classes.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StylesKey key = (StylesKey) o;

            if (fontColorKey != key.fontColorKey) return false;
            if (fontFamilyKey != key.fontFamilyKey) return false;
            if (fontSizeKey != key.fontSizeKey) return false;
            if (fontStyleKey != key.fontStyleKey) return false;
            if (fontWeightKey != key.fontWeightKey) return false;

            return true;
        }

        /**
         * A 31-multiplier hash over the same fields that equals compares, which keeps HashMap
         * lookups consistent.
         */
        @Override
        public int hashCode() {
            int result = fontSizeKey;
            result = 31 * result + fontFamilyKey;
            result = 31 * result + fontColorKey;
            result = 31 * result + fontWeightKey;
            result = 31 * result + fontStyleKey;
            return result;
        }
    }

	/*
	 * Helper class to compare a colour
	 */
    private class ColorKey {
        /**
         * RGBA components used as a map key for colour interning and stored in Style; alpha 0
         * selects transparent output.
         */
        private int r;
        private int g;
        private int b;
        private int a;

        public ColorKey(int r, int g, int b, int a){
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        /**
         * Equal components mean equal keys, whichever instance holds them.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColorKey key = (ColorKey) o;

            if (a != key.a) return false;
            if (b != key.b) return false;
            if (g != key.g) return false;
            if (r != key.r) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = r;
            result = 31 * result + g;
            result = 31 * result + b;
            result = 31 * result + a;
            return result;
        }

        /**
         * Returns a new array in r, g, b, a order on each call, so a caller can change it without
         * affecting the key.
         */
        private int[] getColorArray() {
            return new int[] {r,g,b,a};
        }
    }
}
