/*
 * Builds the HTML output for one converted PDF page. Text blocks arrive through writeOutTextBlock
 * and become positioned span records, and their fonts, y-scales and matrices are reduced to
 * numbered CSS classes in a per-page style store. completeOutput picks a layout from viewMode: a
 * multi-page form document appended page by page into form.html, a standalone page with an index
 * file, or a plain page container. Each layout calls addPageContent, which assembles custom
 * content, CSS, font faces, the background and the text in a fixed order. Shapes reported through
 * eliminateHiddenText are recorded so that real text lying under later rectangles can be made
 * transparent.
 */
package org.jpedal.render.output.html;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jpedal.external.ExternalHandlers;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.render.output.FontMapper;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.OutputUtils;
import org.jpedal.render.output.PageMetrics;
import org.jpedal.render.output.ShapeUtils;
import org.jpedal.render.output.TextBlock;
import org.jpedal.render.output.TextStyleStore;
import org.jpedal.render.output.html.style.HTMLTextStyleStore;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.utils.BrandingHelper;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.repositories.generic.Vector_Rectangle_Int;

public class HTMLDisplay extends OutputDisplay {

    /**
     * Set once in the static initialiser from the release property of the version.num resource, or
     * to the empty string when that resource or property is absent; it is public and non-final, so
     * other code can still overwrite it.
     */
    public static String HTMLversion;

    static {
        final Properties versionsProperties = new Properties();
        // The leading slash makes this an absolute classpath lookup; a missing resource gives
        // null, which just leaves the properties empty.
        try (final InputStream is = ExternalHandlers.class.getResourceAsStream("/version.num")) {
            if (is != null) {
                try {
                    versionsProperties.load(is);
                } catch (final IOException ex) {
                    LogWriter.writeLog("Exception: " + ex.getMessage());
                }
            }
        } catch (final IOException e) {
            // Load failures are caught by the inner handler, so this one is reached only when
            // closing the stream fails.
            LogWriter.writeLog("Exception: " + e.getMessage());
        }
        final String versionSet = versionsProperties.getProperty("release");
        if (versionSet != null) {
            HTMLversion = versionSet;
        } else {
            HTMLversion = "";
        }
        // Both flags are read once, when the class is initialised, so setting these system
        // properties later has no effect on any page.
        embedSvgAsDataUriImage = "true".equalsIgnoreCase(System.getProperty("experimentalSvgEmbedding"));
        forceUseObjectTagBackground = "true".equalsIgnoreCase(System.getProperty("org.jpedal.pdf2html.forceUseObjectTagBackground"));
    }

    // custom content written into the page
    private final StringBuilder prePageContent = new StringBuilder();
    /**
     * This buffer and prePageContent are filled through writeCustom and copied unescaped at the
     * end and the start of addPageContent. They are never cleared, so every call of addPageContent
     * repeats them.
     */
    private final StringBuilder postPageContent = new StringBuilder();
    /**
     * Script collected through writeCustom for the form layout; it is used only when
     * enableAcroFormJS is set, either appended to js/EmbeddedScript.js or inlined in a script
     * element.
     */
    private final StringBuilder formViewerFormJS = new StringBuilder();
    /**
     * Extra CSS added through writeCustom; addPageCSSSection copies it into the page style block,
     * then empties it and drops its capacity, so it is emitted once.
     */
    private final StringBuilder additionalPageCss = new StringBuilder(10000);

    /**
     * Maps each span id to its scaled width in whole pixels and is filled only when
     * includeAllWidths is set. Insertion order is kept so that the ids and widths arrays in the
     * JSON line up.
     */
    private final Map<String, Integer> divWidths = new LinkedHashMap<>();

    /**
     * Deduplicates font styles, y-scales and matrices into numeric keys that become CSS class
     * names; addPageCSSSection later walks the same maps to emit one rule per key.
     */
    private final HTMLTextStyleStore htmlTextStyleStore;

    /**
     * When false, comment() returns an empty string, so the HTML comments that mark each section
     * are left out.
     */
    private final boolean enableComments;

    /**
     * When set, a transparent div the size of the page is placed over the background at z-index 1,
     * below the text spans, which use z-index 2.
     */
    private final boolean addOverlay;

    /**
     * Lower bound, in output pixels, for CSS font sizes; smaller text is given this size plus a
     * shrinking matrix and proportionally larger spacing.
     */
    private final float minFontSize;

    /**
     * Markup written unchanged before the content container on page 1 of the form layout; the last
     * page writes a literal closing form tag after it.
     */
    private final String formTag;

    /**
     * Section ids understood by writeCustom; any other id is passed on to the superclass.
     */
    public static final int ADDITIONAL_PAGE_CSS = 5;
    public static final int FORMVIEWER_FORMJS = 80;
    public static final int PRE_PAGE_CONTENT = 81;
    public static final int POST_PAGE_CONTENT = 82;

    /**
     * Key for getBooleanValue that reports whether the section comments are enabled.
     */
    public static final int EnableComments = 68;

    /**
     * Static, so it is shared by every instance. When set, every page records span widths and
     * writes textWidths/<page>.json.
     */
    public static boolean includeAllWidths;

    public static final String SETTING_ENABLE_FDF_XFA_DUMP = "SETTING_ENABLE_FDF_XFA_DUMP";
    public static final String SETTING_ENABLE_MENU = "SETTING_ENABLE_MENU";
    public static final String SETTING_SUBMIT_URL = "SETTING_SUBMIT_URL";
    public static final String SETTING_INLINE_JAVASCRIPT_AND_CSS = "SETTING_INLINE_JAVASCRIPT_AND_CSS";
    public static final String SETTING_ENABLE_ACROFORM_JS = "SETTING_ENABLE_ACROFORM_JS";
    public static final String SETTING_USE_FORMVU_API = "SETTING_USE_FORMVU_API";
    /**
     * Read from OutputModeOptions in the constructor: the dump, menu and API options default to
     * true, inline assets and AcroForm script to false, and submitURL may be null.
     */
    private final boolean outputFdfxfaDump;
    private final boolean outputMenu;
    private final boolean inlineJavaScriptAndCSS;
    private final boolean enableAcroFormJS;
    private final boolean useFormVuAPI;
    /**
     * Class-wide, from a system property; when set, raster backgrounds are referenced through an
     * object element instead of an img element.
     */
    private static final boolean forceUseObjectTagBackground;
    private final String submitURL;
    /**
     * Per-instance setting; the class-wide flag below has the same effect but produces a
     * URL-encoded data URI instead of base64.
     */
    private final boolean embedSvgAsBase64Image;
    private static final boolean embedSvgAsDataUriImage;
    /**
     * Read from a system property in each constructor call. When true, the positional CSS of each
     * span goes in its style attribute and spans get no id; otherwise one #id rule per span is
     * written in the page CSS.
     */
    private final boolean inlineTextStyles;
    /**
     * Span records for this page in the order they were drawn; when the list is empty, the shared
     * CSS, the per-id rules and the text container are all left out.
     */
    private final ArrayList<TextElement> textElements = new ArrayList<>();
    /**
     * Starts at 1 and is turned into base-36 span ids by getDivName; it advances only for blocks
     * that are actually kept.
     */
    private int textID = 1;
    /**
     * Index of the last recorded image or shape area, -1 while there is none. It always equals
     * imageAndShapeAreas.size() - 1, because eliminateHiddenText increments it once for each
     * element it adds.
     */
    private int objectLayer = -1;
    /**
     * Rectangles of shapes that overlapped text when they were drawn, in drawing order; the index
     * of each one acts as its layer for isTextElementHidden.
     */
    private final Vector_Rectangle_Int imageAndShapeAreas;

    /**
     * Passes 4 and the shared output settings to the superclass, then copies the HTML-specific
     * options; the settings object supplies most values, and some come from system properties or
     * OutputModeOptions.
     */
    public HTMLDisplay(final String rootDir, final int pageNumber, final PageMetrics pageMetrics, final HTMLConversionOptions settings, final OutputModeOptions outputModeOptions, final ObjectStore objectStoreRef) {
        super(4, rootDir, pageNumber, pageMetrics, settings, outputModeOptions, objectStoreRef);

        enableComments = !settings.getDisableComments();

        inlineSVG = settings.getInlineSVG();
        addOverlay = settings.getOverlay();

        minFontSize = settings.getMinFontSize();
        formTag = settings.getFormTag();

        embedSvgAsBase64Image = settings.getEmbedSvgAsBase64Image();
        inlineTextStyles = "true".equalsIgnoreCase(System.getProperty("experimentalInlineTextStyles"));

        // Either SVG embedding mode sets embedImageAsBase64, so the raster image that generateSvg
        // may place inside the SVG is embedded instead of written to img/1.
        if (embedSvgAsBase64Image || embedSvgAsDataUriImage) {
            embedImageAsBase64 = true;
        }

        outputFdfxfaDump = outputModeOptions.getBooleanValue(HTMLDisplay.SETTING_ENABLE_FDF_XFA_DUMP, true);
        outputMenu = outputModeOptions.getBooleanValue(HTMLDisplay.SETTING_ENABLE_MENU, true);
        submitURL = outputModeOptions.getStringValue(HTMLDisplay.SETTING_SUBMIT_URL);
        inlineJavaScriptAndCSS = outputModeOptions.getBooleanValue(HTMLDisplay.SETTING_INLINE_JAVASCRIPT_AND_CSS, false);
        enableAcroFormJS = outputModeOptions.getBooleanValue(HTMLDisplay.SETTING_ENABLE_ACROFORM_JS, false);
        useFormVuAPI = outputModeOptions.getBooleanValue(HTMLDisplay.SETTING_USE_FORMVU_API, true);

        this.htmlTextStyleStore = new HTMLTextStyleStore();

        // Both vectors start with room for 100 entries. textAreas is read by hasTextBeneath to
        // decide whether a shape is worth recording.
        imageAndShapeAreas = new Vector_Rectangle_Int(100);
        this.textAreas = new Vector_Rectangle_Int(100);
    }

    /**
     * Writes one page of the form layout into the single file form.html. Page 1 opens the document
     * with the head, assets, menu and container divs; every page adds its own page div; and the
     * page equal to pageCount closes the containers, optionally embeds the source PDF, adds the
     * config and setup scripts and ends the document. Page 1 overwrites the file and later pages
     * append to it, so pages must be completed in order starting from 1.
     */
    private void completeFORMS() {

        final StringBuilder pageContent = new StringBuilder();

        // Only page 1 writes the head and copies the shared assets into rootDir, so they are
        // written once per conversion.
        if (this.outputPageNumber == 1) {

            final String formHead = resourceToString("/formviewer/html/form.head.html");
            final String formCss;
            if (!inlineJavaScriptAndCSS) {

                // In separate-file mode the parser, viewer script and stylesheet are copied next
                // to form.html, and the head template keeps its link and script tags that point at
                // them.
                customIO.writeFileFromStream(rootDir, "/js/formvuacroform.js",
                        this.getClass().getResourceAsStream("/org/jpedal/examples/html/formvuacroform.min.js"));
                // Append false truncates js/EmbeddedScript.js and starts it with a header comment;
                // each page's script is then appended to it further down in completeFORMS.
                if(enableAcroFormJS) {
                    final StringBuilder script;
                    script = new StringBuilder("// Pdf script as base64");
                    writeOutEmbeddedScript(script, false);
                }
                writeOutConfigJSON("FormViewer");

                customIO.writeFileFromStream(rootDir, "/assets/formviewer.js",
                        this.getClass().getResourceAsStream("/formviewer/js/formviewer.min.js"));
                customIO.writeFileFromStream(rootDir, "/assets/formviewer.css",
                        this.getClass().getResourceAsStream("/formviewer/css/formviewer.css"));

                final String formHeadContent;
                // The extra script tag is inserted by replacing the viewer script tag with itself
                // followed by the new tag; if the head template lacks that exact text, no tag is
                // inserted, but formvuapi.js is still written.
                if (useFormVuAPI) {
                    formHeadContent = formHead.replace("<script src=\"assets/formviewer.js\" type=\"text/javascript\"></script>",
                            "<script src=\"assets/formviewer.js\" type=\"text/javascript\"></script>\n" +
                                    "    <script src=\"assets/formvuapi.js\" type=\"text/javascript\"></script>");

                    customIO.writeFileFromStream(rootDir, "/assets/formvuapi.js",
                            this.getClass().getResourceAsStream("/formviewer/js/formvuapi.js"));
                } else {
                    formHeadContent = formHead;
                }
                pageContent.append(formHeadContent).append('\n');
            } else {

                // In inline mode the stylesheet link and the viewer script tag are replaced with
                // the resource contents by exact string replacement, while the API script is
                // appended after the whole head rather than inserted.
                final String formviewerCss = resourceToString("/formviewer/css/formviewer.css");

                String inlineFormHead = formHead.replace("<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/formviewer.css\">",
                        "<style type=\"text/css\">\n" + formviewerCss + "\n</style>");
                final String formviewerJs = resourceToString("/formviewer/js/formviewer.min.js");
                inlineFormHead = inlineFormHead.replace("<script src=\"assets/formviewer.js\" type=\"text/javascript\"></script>",
                        "<script type=\"text/javascript\">\n" + formviewerJs + "\n</script>");

                if (useFormVuAPI) {
                    final String formvuapiJs = resourceToString("/formviewer/js/formvuapi.js");
                    inlineFormHead = inlineFormHead + "<script type=\"text/javascript\">\n" + formvuapiJs + "\n</script>";
                }
                pageContent.append(inlineFormHead).append('\n');

            }

            // Unlike the other property checks in this file, this comparison is case-sensitive, so
            // only the exact value "true" enables the harness.
            if("true".equals(System.getProperty("enableTestHarness"))) {
                pageContent.append("<script src=\"assets/formvu-test-harness.js\" type=\"text/javascript\"></script>\n");
                customIO.writeFileFromStream(rootDir, "/assets/formvu-test-harness.js", this.getClass().getResourceAsStream( "/formviewer/js/formvu-test-harness.js"));
            }

            // Without the menu, the reduced stylesheet is used.
            if (outputMenu) {
                formCss = resourceToString("/formviewer/css/form.head.css");
            } else {
                formCss = resourceToString("/formviewer/css/form.head.reduced.css");
            }

            pageContent.append("<style type=\"text/css\">\n").append(formCss).append("\n</style>\n");
            pageContent.append("</head>\n");

            final String formBodyStart = resourceToString("/formviewer/html/form.body.start.html");
            // In inline mode the parser tag is replaced with its contents, and the
            // EmbeddedScript.js tag is removed because per-page script is then written inline in
            // each page.
            if (inlineJavaScriptAndCSS) {

                final String acroFormParser = resourceToString("/org/jpedal/examples/html/formvuacroform.min.js");

                final String inlineFormBodyStart = formBodyStart.replace("<script type=\"text/javascript\" src=\"js/formvuacroform.js\"></script>",
                        "<script type=\"text/javascript\">" + acroFormParser + "</script>")
                        .replace("<script type=\"text/javascript\" src=\"js/EmbeddedScript.js\"></script>", "");

                pageContent.append(inlineFormBodyStart).append('\n');

            } else {
                pageContent.append(formBodyStart).append('\n');
            }

            // The name and id are HTML-encoded before going into element text; String.valueOf
            // turns a null value into the text "null".
            pageContent.append("<div id='FDFXFA_PDFName'>").append(OutputUtils.htmlEncodeTextForElement(String.valueOf(pdfFileName), false)).append("</div>\n");
            pageContent.append("<div id='FDFXFA_PDFID'>").append(OutputUtils.htmlEncodeTextForElement(String.valueOf(pdfFileID), false)).append("</div>\n");

            if (outputMenu) {

                // The submit link calls the viewer's submission function when the API option is
                // on, otherwise calls the document's submitForm when the dump is enabled, and
                // otherwise is omitted. A null submitURL becomes an empty string, and the page
                // count label is filled in here because the markup is written only once.
                final String toolBarStr = "<div id='FDFXFA_Menu'>" +
                        (useFormVuAPI ? "<a title='Submit Form' onclick=\"FormViewer.handleFormSubmission('"+(submitURL != null ? submitURL : "")+"', 'formdata')\">&#xF018;</a>" : (outputFdfxfaDump ? "<a title='Submit Form' onclick=\"idrform.app.activeDocs[0].submitForm('"+(submitURL != null ? submitURL : "")+"')\">&#xF018;</a>" : "")) +
                        "<a title='Go To FirstPage' onclick=\"idrform.app.execMenuItem('FirstPage')\">&#xF01C;</a>" +
                        "<a title='Go To PrevPage' onclick=\"idrform.app.execMenuItem('PrevPage')\">&#xF01D;</a>" +
                        "<label id='FDFXFA_PageLabel'><span id=\"btnPage\">1</span></label>" +
                        "<label id='FDFXFA_PageCount'>/ <span>" + this.pageCount + "</span></label>" +
                        "<a title='Go To NextPage' onclick=\"idrform.app.execMenuItem('NextPage')\">&#xF01E;</a>" +
                        "<a title='Go To LastPage' onclick=\"idrform.app.execMenuItem('LastPage')\">&#xF01F;</a>" +
                        (outputFdfxfaDump ? "<a title='Save As Editable PDF' onclick=\"idrform.app.execMenuItem('SaveAs')\">&#xF01A;</a>" : "")+
                        "<button id=\"btnZoomOut\" title=\"Zoom Out\" class=\"btn\"><i class=\"fa fa-minus fa-lg\" aria-hidden=\"true\"></i></button>" +
                        "<button id=\"btnZoomIn\" title=\"Zoom In\" class=\"btn\"><i class=\"fa fa-plus fa-lg\" aria-hidden=\"true\"></i></button>" +
                        "</div>";
                pageContent.append(toolBarStr).append('\n');
            }
            // These divs stay open across pages and are closed only by the last page, inside the
            // pageCount branch below.
            pageContent.append("<div id=\"formviewer\">\n");
            pageContent.append("<div></div>\n");
            pageContent.append("<div id=\"overlay\"></div>\n");
            pageContent.append(this.formTag).append('\n');

            pageContent.append("<div id=\"contentContainer\">\n");
        }

        // Each page adds three nested divs sized to the scaled canvas. The innermost pageArea
        // hides overflow and is relatively positioned, so it is the box against which the
        // absolutely positioned spans are placed.
        pageContent.append("<div id=\"page").append(this.outputPageNumber).
                append("\" style=\"width: ").append(this.canvasWidthScaled).append("px; height: ").append(this.canvasHeightScaled).append("px; margin-top:20px;\" class=\"page\">\n");
        pageContent.append("<div class=\"page-inner\" style=\"width: ").append(this.canvasWidthScaled).append("px; height: ").append(this.canvasHeightScaled).append("px;\">\n");
        pageContent.append("\n<div id=\"p").append(this.outputPageNumber).append("\" ").append("class=\"pageArea\" ").
                    append("style=\"overflow: hidden; position: relative; width: ").append(this.canvasWidthScaled).
                    append("px; height: ").append(this.canvasHeightScaled).append("px;").append(
                    " margin-top:").append("auto; margin-left:").append("auto; margin-right:").append("auto; background-color: white;\">\n");

        // With inline assets the page's script goes into a script element in the page; otherwise
        // it is appended (append true) to the EmbeddedScript.js that page 1 created.
        if (this.enableAcroFormJS) {
            if (inlineJavaScriptAndCSS) {
                pageContent.append("\n<script>").append(formViewerFormJS).append("\n</script>\n");
            } else {
                writeOutEmbeddedScript(formViewerFormJS, true);
            }
        }

        this.addPageContent(pageContent);

        // Closes pageArea, page-inner and the page div, in that order.
        pageContent.append("\n</div>\n");
        pageContent.append("\n</div>\n");
        pageContent.append("</div>\n"); // End of page

        // The last page closes contentContainer, the form opened by formTag and the formviewer
        // div; for a one-page document the same call also ran the opening branch.
        if (this.outputPageNumber == this.pageCount) {

            pageContent.append("</div>\n"); // contentContainer
            pageContent.append("</form>\n");
            pageContent.append("</div>\n");

            // The source PDF is read whole and base64-encoded into a hidden div. A read failure is
            // logged and leaves the div empty, and an empty pdfAbsolutePath skips the div
            // entirely.
            if (!this.pdfAbsolutePath.isEmpty() && outputFdfxfaDump) {
                pageContent.append("<div id='FDFXFA_PDFDump' style='display:none;'>\n");
                try {
                    final byte[] data = ObjectStore.readFromFile(pdfAbsolutePath, null);
                    pageContent.append(Base64.getEncoder().encodeToString(data)).append('\n');
                } catch (final Exception ex) {
                    LogWriter.writeLog(ex);
                }
                pageContent.append("</div>\n");
            }

            // The configuration is inlined or loaded from config.js; either way it comes before
            // the setup call below, which runs after it.
            if(inlineJavaScriptAndCSS) {
                final String configJson = this.generateConfigJSON("FormViewer").toString();
                pageContent.append("<script type=\"text/javascript\">").append(configJson).append("</script>\n");
            } else {
                pageContent.append("<script src=\"config.js\" type=\"text/javascript\"></script>\n");
            }

            pageContent.append("<script type=\"text/javascript\">FormViewer.setup();</script>\n");

            // Branding is added only when applyBranding is non-empty, with the fixed image data
            // passed to BrandingHelper.
            if (!applyBranding.isEmpty()) {
                pageContent.append('\n').append(
                                BrandingHelper.outputBranding(applyBranding, "FormVu",
                                        "iVBORw0KGgoAAAANSUhEUgAAAJYAAAAtCAMAAAB70mJmAAACvlBMVEX//////v7w8PD39/f7+vvGxsYdHRv9/f319fX8/Pv5+fmbm5uTk5PQ0NDCwsLl5eSysrJ/f3/JOVnDNlXCNVUeHhzNOlwiIiHy8vLZ2dnExMR2dnXkPme3I1ywIljn5+fNzcy2trawsK+rq6ukpKPGN1g1NTTp6eng4ODV1dW0tLSmpqaYmJe+MlLt7e3r6+vc3NzT09LJycmioqLRPF/PO17LOVvEN1YgIB7iPme8JF+6I17GN1etIVbBM1QpKSj09PSoqKiWlpaEhITFJ2XAJWK+JWG1IluzIlrANFO8MVEbGxn++/zz4Obt2+C/v7+8vLyfn5+MjIyJiYhdXVyxIlmuIVfBNVQmJiTe3t7Ozs7Ly8u9vb2tra2dnZ2sIpalHY15eXlvb2/LJ2jCJWTHN1nIOFjENVdJSUj++fv89Pb48vb67O/35+355enY2NjX19eoH5GgGXdmZmXTPmFTU1NCQkE+Pj0vLy7//f714eaQkJDTdIaiG4WBgYGhGn7XU3Bra2vOKGvePmaeF2ZjY2PWPmK1KFlXV1e5L1BPT07v3evmz9vWq82urq6amprpcoqkHIp9fXzRaHvYW3XQX3R0dHOfGW3KKmrHJmbWO2XLNGGvHFb77vDx5Ov33uLv3OHb29vw09jsxszwuMLctbrurrm4uLjGk7XXmqXXlJ+yTJ7Vh5TUgpLVOXWfGHDZPWPBLl2eFl28LFu1HFo7Ozn89/j05uvp1eX119zhv9rexNLZtdHQk8XZusPBwcHetMDMkMDjtrzDg7XarLPhqrLuoa++Zq69b63ioqzklKPNk6PSiqC2bp+yK53riZyxLJyyW5mqNZOnKo3DboerU4fccYXNb36+THLRM3HaTG3lSG3ZTGywOWqiNWrDO2jYQ2baO2XISmSiGWLGR2DKQF2xLl2nHFukGlarG1RrV72WAAAGeElEQVRYw+2Y9dvSUBTHv3eb24ApmICihAi+r6gIBljY3d3d3d3d3d3d3d3d3d3d3d3d3d3d+B/g7AbWYz2PfjyxucPbPpxztj0D/Au1OvqcyVyJ+Bg5+/vRyg8Mclj1TCxLtl+nZVR4TUPIzkPvpYHEcQRIUkcmWgyeE4IcSyugE2gIGR3ryRKqyNn4X6SlU7JF1xldAavBVMWrc5kKV9b5uyqGQv6Jpip2Urey0zBAAqAIMAXAGeQG3hlVDF5L40RTUQ4/AGndofWXteSqktZgTThwE3nS0QkdSFVO59PD4uPJ4kR/FgFeNyhF5OyKC5Ws2bLAXQjInFGCsxPi0K5Dhw7t2rVr06aNRBh4S+uFKyYt6/1lrex9o7UsDCQtWj8xi0OqXbFSOt5ioC00gMaBLF7AWhGUIOfK7C5kkDomE4rQ8GACUN+OOOyedufeoEGDpk2bPnXq1H79+q1fv27N6tXHli9fMemu7US5rxSRT67X7qq6tJ0CvCCQJE6OU6ROyYAAi6UiHFDJD0rGpCbBkDYBlWp7TTRsQMuvxG0usuzRiBHdcubMlSZN7hTNM7VMWbBg1jJlRo/OFLbZLrb5Wm8RZ6IAUgguI2AsIkAHtxEd66OeFbArehon1oFQhapRueSFUITOcXMJAUDoq4fsQ1xanxnR7T2tVJpWmaE226T5X78TpWRK0OeASc9SplSuB6OSMYlByKwU5lBHqVwJhSoH6wcFUDrRw5LRyk0QsilZ7LyLIHtFxGf+DWaVK03u3M3faeW02cJLvulxqpN1iCLwhC5YzqDnYzGhixjvT/wqCwexZDGtTJpW1jKpwrbw5rPSH335kKXdcqk1bEFbK1XB0lmzZt1kC88t8GLcxxPL/U4tlDutWmlapalWGpttboEaGa61fV+p/Z79Y3+rFtr0oyVMQTs+v6qVaqhtToYaGaqXPESi3m13jT956cL43r9XC32mp0jBspUnZaqapUuPsD0eyazS39oJ9G47dt/RtQ0ph4VPeytzUpUc6i65bgPFkIzTsmtVx7MR9YjYDHvSpFY6orNGT1Xbwp7J7LXOBnX4mKXPmVV+VStFeOjIAhmql0qfPt+5BXtXXb7aqHPnzg0bnmr7mZY3iCpjZCbS1SymFkOjHExFSs7Gza2c7FqdImLEz1x9ophcomtDQvRpzH5DsrRakI7/tL2Op2ihatWsmWpoeGvUKm+J+zO7DOw/uREVWzsWn9VqbKKs1NPEjQmlCxgD6UKeHJpWY6epiTmSlAZJa6UWJ9C1ZZQopqNaSGjAlrBWJl/Wwo51+SlMK2d4M233UiWZVfEST6NeV8aRz2tlhIZUVZxSiFVygDiDZ1qps9CgiegmQF1zK3MTap7D3MM8XGIKjdVSuzvhK1poPz1PHlbD/OG5Mau8xZsVKzlM8xpPEEcr+oL39oxolbHW8mSOaUlFxSCAgLnqcDpIfObKEVWLmBwseUX5r2phyTOmlWpTrhoxqxJUq9jLYRup1yoBcbSauN1uF08zUauH1uyW7mUTVK2gzKXtGXKwC6f2ZRRdxNKquyPSXW1sYxEC1DHh61q9j+RJmTJVmjkZCrCbkGoxq9lNi2+hXufbIp6WmDp16lEWwGFuZQFDrlY2h9pbPbv3DPUqLGha/l6D9UlDSuZeY1QtoWp2SEWM36CF1mtSpsw/J3oTxqyaDim1Zdj1BYirVTRt2rR1BWBxL48dDPv2iF/VapWup1hYlahXtgE/uFZmg9lh9LTSQR2qB66q8C1aaHczZS7VquR7VkOavnqgvYW+3PKWUakzSqA4y1azqEV0E2eouxeUSmULk/plfdXGcEZPD00re3KhYkWo1JmgnaBxvA+oRU+2vp43b962bfnUtpo1a9aQ2xs2PDxAvkELrpCnoqyTk/QIOUm05fkZqfuyjCSWLYzatSJmRaJaWookxV81G1S8A1SfHEESR4v0qaCxqLxGnz4d2rdvXw7foiX3DdUaPqWrOdJAj6gWEjy16gIkSLX4waLZAaNnOxfNUdGJsau6XbJOMBY1/rwPsozVnIihrzjY08vTJK2aDqJUSwR0wWr0YUZcdJskU3wy7F27RnMkp0tAFD6xcZWiVWrj52kJvCoRE8tm5/SxbV5Q9/Pk/VmExrEJEvB2VJaFf+I/iL+G/1rfg2zFf/7zn5/FG7woafjJmJyCAAAAAElFTkSuQmCC")).
                        append("\n\n");
            }

            pageContent.append("</body>\n");
            pageContent.append("</html>\n");
        }

        final String path = "form.html";
        // The append flag is false only for page 1, so page 1 recreates form.html and every later
        // page is appended to it.
        customIO.writePlainTextAppendedFile(rootDir, path, pageContent, this.outputPageNumber != 1);
    }

    /**
     * Writes each page as a complete standalone HTML document named after fileName, with the page
     * in a fixed-size, absolutely positioned div. Page 1 also copies the page-turning script and
     * icons and writes index.html, which loads the pages.
     */
    private void completePAGETURNING() {

        final StringBuilder pageContent = new StringBuilder();

        pageContent.append("<!DOCTYPE html>\n");
        pageContent.append("<html>\n");
        pageContent.append("<head>\n");
        pageContent.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" />\n");
        pageContent.append("<meta charset=\"utf-8\" />\n");
        pageContent.append("</head>\n\n");
        pageContent.append("<body>\n");

        pageContent.append("\n<div id=\"jpedal\" style=\"position:absolute;left:0px;top:0px; width: ").append(this.canvasWidthScaled).append("px; height: ").
                append(this.canvasHeightScaled).append("px; overflow: hidden; margin: 0 auto; box-shadow: 0 2px 6px rgba(100, 100, 100, 0.5);\">\n");

        this.addPageContent(pageContent);

        pageContent.append("\n</div>\n");
        pageContent.append("</body>\n");
        pageContent.append("</html>\n");

        if (this.outputPageNumber == 1) {
            writeOutJBookJS();
            writeOutPageTurningIndexFile();
        }

        customIO.writePlainTextFile(rootDir, this.fileName + ".html", pageContent);
    }

    @Override
    protected void completeOutput() {

        this.svgBuilder.finishPage();

        if (this.viewMode == 13) {
            this.completeFORMS();
            return;
        } else if (this.viewMode == 11) {
            this.completePAGETURNING();
            return;
        } else if (this.viewMode == 12) {
            if (this.outputPageNumber == 1) {
                this.writeOutIDRViewerAssets();
            }
        }

        // The properties JSON is written only for viewMode 0, and only once, on page 1.
        if (this.viewMode == 0 && this.outputPageNumber == 1) {
            this.writeOutPropertiesJSON();
        }

        // divWidths was filled by the writeOutTextBlock calls made while the page was drawn, so it
        // is complete by now.
        if (HTMLDisplay.includeAllWidths) {
            this.writeOutTextWidthsFile();
        }

        final StringBuilder pageContent = new StringBuilder();

        // With completeDocument the container is wrapped in a full HTML document; otherwise the
        // file holds only the container fragment.
        if (this.completeDocument) {
            pageContent.append("<!DOCTYPE html>\n");
            pageContent.append("<html>\n");
            pageContent.append("<head>\n");
            pageContent.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" />\n");
            pageContent.append("<meta charset=\"utf-8\" />\n");
            pageContent.append("</head>\n\n");
            pageContent.append("<body style=\"margin: 0;\">\n"); // To remove default margins
        }

        // Create page container div
        pageContent.append("\n<div id=\"").append(this.containerId).
                append("\" style=\"overflow: hidden; position: relative; background-color: white;").
                append(" width: ").append(this.canvasWidthScaled).append("px;").
                append(" height: ").append(this.canvasHeightScaled).append("px;\">\n");

        // Fills the container; the closing div below must come after it.
        this.addPageContent(pageContent);

        pageContent.append("\n</div>\n");

        if (this.completeDocument) {
            pageContent.append("</body>\n</html>\n");
        }

        // Every page in this path gets its own file, <fileName>.html, which is overwritten rather
        // than appended.
        customIO.writePlainTextFile(rootDir, this.fileName + ".html", pageContent);
    }

    /**
     * add CSS section to middle of HTML.
     * contains class references
     */
    private void addSharedCSSSection(final StringBuilder pageContent) {

        pageContent.append(this.comment("\n<!-- Begin shared CSS values -->\n"));
        pageContent.append("<style class=\"shared-css\" type=\"text/css\" >\n");

        pageContent.append(".t {\n");
        pageContent.append("\ttransform-origin: ").append("bottom").append(" left;\n");
        pageContent.append("\tz-index: 2;\n");
        pageContent.append("\tposition: absolute;\n");
        pageContent.append("\twhite-space: pre;\n");
        pageContent.append("\toverflow: visible;\n");
        pageContent.append("\tline-height: 1.5;\n");
        pageContent.append("}\n");

        pageContent.append(".text-container {\n");
        // cope with newlines in text
        pageContent.append("\twhite-space: pre;\n");
        pageContent.append("}\n");

        // The query matches only engines that support -webkit-touch-callout, and there the
        // container switches back to normal white-space.
        pageContent.append("@supports (-webkit-touch-callout: none) {\n");
        // special case for safari/iOS
        pageContent.append("\t.text-container {\n");
        pageContent.append("\t\twhite-space: normal;\n");
        pageContent.append("\t}\n");
        pageContent.append("}\n");

        // Selected text is shown as transparent on a tinted background in experimental text mode,
        // or when the spans are not real text, text is selectable and the debug flag is off, so
        // the selection shows over the rendered page without drawing the span glyphs.
        if (this.experimentalTextMode || (!this.isRealText && isTextSelectable && !debugDisableSelectionInvisibility)) {
            pageContent.append(".t::selection, .t .highlight::selection {\n");
            pageContent.append("\tcolor: transparent;\n");  // Change color of text when selected
            pageContent.append("\tbackground: rgba(0, 106, 173, 0.4);\n");  // Change color of background when selected
            pageContent.append("}\n");
        }

        pageContent.append("</style>\n");
        pageContent.append(this.comment("<!-- End shared CSS values -->\n\n"));
    }

    /**
     * generate svg file
     */
    private void writeOutSVGModeFile() {
        // The file is written to /<fileName>/<page>.svg or .svgz under rootDir, the same path the
        // object element from getBackgroundElement points to.
        final StringBuilder sb = this.generateSvg();
        final String path = '/' + this.fileName + '/' + this.outputPageNumber;

        if (this.compressSVG) {
            customIO.writeGZIPCompressedFile(this.rootDir, path + ".svgz", sb);
        } else {
            customIO.writePlainTextFile(this.rootDir, path + ".svg", sb);
        }
    }

    /**
     * Writes index.html for the page-turning layout. Its onload call passes the page count, the
     * scaled canvas width and height, an empty string and the thumbnail file extension to
     * makeAjaxPage.
     */
    private void writeOutPageTurningIndexFile() {

        final StringBuilder sb = new StringBuilder();

        sb.append("<!DOCTYPE html>\n");
        sb.append("<html>\n");
        sb.append("\t<head>\n");
        sb.append("\t\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n");
        sb.append("\t\t<script type=\"text/javascript\" src=\"js/jBook.js\"></script>\n");
        sb.append("\t\t<meta charset=\"utf-8\" />\n");
        sb.append("\t</head>\n");
        // These values come from the page that runs this method (page 1), so every page is assumed
        // to share its canvas size.
        sb.append("\t<body onload=\"makeAjaxPage('html',").append(this.pageCount).append(',').append(this.canvasWidthScaled).append(',').
                append(this.canvasHeightScaled).append(",'").append("','").append(customIO.getImageTypeUsed(ImageType.THUMBNAIL).getFileExtension()).append("')\">\n");

        sb.append("\t\t<div id=\"main\">\n");
        sb.append("\t\t\t<div id=\"userTop\">");
        // insert user code here (to expand to full width, use calc(100%-10px))
        sb.append("</div>\n");
        sb.append("\t\t\t<div id=\"toolBar\"></div>\n");
        sb.append("\t\t\t<div id=\"userLeft\">");
        // insert user code here (to expand to full height+width, use userTop then calc(100%-10px) and calc(100%-40px))
        sb.append("</div>\n");
        sb.append("\t\t\t<div id=\"container\"></div>\n");
        sb.append("\t\t\t<div id=\"userRight\">");
        // insert user code here (to expand to full height, use height:calc(100%-40px);
        sb.append("</div>\n");
        sb.append("\t\t\t<div id=\"userBottom\">");
        // insert user code here (to expand to full width, use calc(100%-10px))
        sb.append("</div>\n");
        sb.append("\t\t</div>\n");
        sb.append("\t</body>\n");
        sb.append("</html>\n");

        customIO.writePlainTextFile(rootDir, "/index.html", sb);
    }

    /**
     * Perform operations required to write out all widths to disk
     */
    private void writeOutTextWidthsFile() {

        // Builds {"ids":[...],"widths":[...]} from divWidths; for example t1_3→120 and t2_3→88
        // give {"ids":["t1_3","t2_3"],"widths":[120,88]}. The ids come from getDivName, so they
        // hold only base-36 digits, 't' and '_' and need no escaping.
        final StringBuilder ids = new StringBuilder();
        final StringBuilder widths = new StringBuilder();

        for (final Map.Entry<String, Integer> div : divWidths.entrySet()) {
            ids.append('"').append(div.getKey()).append("\",");
            widths.append(div.getValue()).append(',');
        }

        // The trailing comma is trimmed only when there are entries; an empty map gives
        // {"ids":[],"widths":[]}.
        if(ids.length() != 0) {
            ids.setLength(ids.length() - 1);
            widths.setLength(widths.length() - 1);
        }

        final StringBuilder output = new StringBuilder();
        output.append('{').append("\"ids\":[").append(ids).append("],").
                append("\"widths\":[").append(widths).append(']').
                append('}');

        super.customIO.writePlainTextFile(this.rootDir, "/textWidths/" + this.outputPageNumber + ".json", output);
    }

    /**
     * Writes the per-page style block: per-id position rules, then style, y-scale and matrix
     * classes from htmlTextStyleStore, then any additional CSS. The text parts are written only
     * when spans exist, while the additional CSS is written regardless.
     */
    private void addPageCSSSection(final StringBuilder pageContent) {
        pageContent.append(this.comment("\n<!-- Begin inline CSS -->\n"));
        pageContent.append("<style type=\"text/css\" >\n\n");

        if (!this.textElements.isEmpty()) { // don't write out if no text written out
            if (!this.inlineTextStyles) {
                // One rule per span, such as #t1_3{left:10px;bottom:200px;}; with inline text
                // styles these go in the style attributes instead.
                for (final TextElement textElement : this.textElements) {
                    pageContent.append('#').append(textElement.id).append('{').append(textElement.styles).append("}\n");
                }
                pageContent.append('\n');
            }

            // One class per distinct style key. Weight and style are left out when "normal", and
            // the stroke is written only when getStyleClass set both colour and width, which it
            // always does together or not at all.
            for (final Map.Entry<TextStyleStore.Style, Integer> entry : htmlTextStyleStore.getStyles().entrySet()) {

                final TextStyleStore.Style style = entry.getKey();
                pageContent.append('.').append(this.formatClassName(entry.getValue(), this.cssSuffix)).append('{');
                pageContent.append("font-size:").append(style.getFontSize()).append("px;");
                pageContent.append("font-family:").append(style.getFontFamily()).append(';');
                pageContent.append("color:").append(OutputUtils.fontColorToCssColor(style.getFontColor())).append(';');
                final String fontWeight = style.getFontWeight();
                if (!"normal".equals(fontWeight)) {
                    pageContent.append("font-weight:").append(fontWeight).append(';');
                }
                final String fontStyle = style.getFontStyle();
                if (!"normal".equals(fontStyle)) {
                    pageContent.append("font-style:").append(fontStyle).append(';');
                }
                final String strokeColor = style.getStrokeColor();
                final String strokeWidth = style.getStrokeWidth();
                if (strokeColor != null && strokeWidth != null) {
                    pageContent.append("-webkit-text-stroke:").append(strokeWidth).append("px ").append(strokeColor).append(';');
                    pageContent.append("text-stroke:").append(strokeWidth).append("px ").append(strokeColor).append(';');
                }
                pageContent.append("}\n");
            }

            // Each entry maps a rounded scale to its class number; for example 0.8→3 gives
            // .t.v3<suffix>{transform:scaleX(0.8);}.
            for (final Map.Entry<String, Integer> entry : this.htmlTextStyleStore.getFontYScaleMap().entrySet()) {
                pageContent.append(".t.v").append(entry.getValue()).append(this.cssSuffix).append("{transform:scaleX(").append(entry.getKey()).
                        append(");}\n");
            }

            for (final Map.Entry<HTMLTextStyleStore.MatrixKey, Integer> entry : this.htmlTextStyleStore.getFontMatrixMap().entrySet()) {
                final String[] matrixArray = entry.getKey().getMatrixArray();
                final String transform;
                // Equal diagonal entries and zero off-diagonal entries collapse to scale(a), for
                // example ["0.5","0","0","0.5"] gives scale(0.5). Otherwise a full matrix is
                // written with zero translation, since position already comes from left and
                // bottom, for example matrix(0,1,-1,0,0,0).
                if (matrixArray[0].equals(matrixArray[3]) && "0".equals(matrixArray[1]) && "0".equals(matrixArray[2])) {
                    transform = "scale(" + matrixArray[0] + ')';
                } else {
                    transform = "matrix(" + matrixArray[0] + ',' + matrixArray[1] + ',' + matrixArray[2] + ',' + matrixArray[3] + ',' + 0 + ',' + 0 + ')';
                }
                pageContent.append(".t.m").append(entry.getValue()).append(this.cssSuffix).append("{transform:").
                        append(transform).append(";}\n");
            }
        }

        // Emitted once and then cleared, so a later call on the same instance does not repeat it.
        if (this.additionalPageCss.length() > 0) {
            pageContent.append(this.additionalPageCss).append('\n');
            this.additionalPageCss.setLength(0);
            this.additionalPageCss.trimToSize();
        }

        pageContent.append("</style>\n");
        pageContent.append(this.comment("<!-- End inline CSS -->\n"));
    }

    /**
     * Assembles the whole page SVG from svgBuilder: clip paths, style blocks and shape text
     * definitions inside defs, then an optional raster image under the drawing, the drawn content,
     * and the font styles last. Each caller calls it afresh, so the markup is regenerated on every
     * call, and in the redecode case the image file is rewritten each time.
     */
    private StringBuilder generateSvg() {

        final StringBuilder textStyles = new StringBuilder();

        // styles for the font paths
        final StringBuilder fontStyles = new StringBuilder();

        // Text styles and font faces are needed only in experimental text mode, the only mode in
        // which writeOutTextBlock also sends text to svgBuilder.
        if (this.experimentalTextMode) {

            textStyles.append(this.svgBuilder.getSvgTextCssStyles());

            if (textStyles.length() > 0) {
                // put text styles into <style> tags
                textStyles.insert(0, "<style type=\"text/css\"><![CDATA[").append("\n]]></style>\n");
            }

            // generate the font styles if svg has a reference to external fonts
            final List<String> fontFaces = this.fontHelper.getFontFaces(!this.inlineSVG);

            if (!fontFaces.isEmpty()) {
                fontStyles.append("<style type=\"text/css\" ><![CDATA[\n");
                for (final String fontFace : fontFaces) {
                    fontStyles.append(fontFace).append('\n');
                }
                fontStyles.append("]]></style>\n");
            }
        }

        StringBuilder shapeStyles = this.svgBuilder.getSvgShapeCssStyles();

        if (shapeStyles.length() > 0) {
            shapeStyles = new StringBuilder().append("<style type=\"text/css\"><![CDATA[").append(shapeStyles).append("\n]]></style>\n");
        }

        final StringBuilder sb = new StringBuilder();

        // Inline SVG is an element with explicit pixel size inside the HTML; otherwise a
        // standalone XML document with a DOCTYPE is produced that relies only on its viewBox.
        if (this.inlineSVG) {
            sb.append("<svg id=\"pdf").append(this.outputPageNumber).append("\" width=\"").append(this.canvasWidthScaled).append("\" height=\"").append(this.canvasHeightScaled).append("\" viewBox=\"0 0 ").
                    append(this.canvasWidthScaled).append(' ').append(this.canvasHeightScaled).append('"').
                    append(" style=\"width:").append(this.canvasWidthScaled).append("px; height:").append(this.canvasHeightScaled).append("px;").
                    append(" -moz-transform:scale(1); z-index: 0; isolation: isolate;\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
        } else {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
            sb.append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\"\n");
            sb.append("\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");
            sb.append("<svg viewBox=\"0 0 ").append(this.canvasWidthScaled).append(' ').append(this.canvasHeightScaled).append("\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
        }

        // write out all clip paths before the style blocks
        sb.append("<defs>\n");

        sb.append(this.svgBuilder.getClips());
        sb.append(textStyles);
        sb.append(shapeStyles);

        // Write out shape text definitions
        sb.append(this.svgBuilder.getShapeTextDefinitions());

        sb.append("</defs>\n");

        // In the redecode case a raster background is placed first, at full canvas size, so
        // everything drawn by svgBuilder lands on top of it.
        if (this.isRedecode) {
            final ImageFileType imageFileType = customIO.getImageTypeUsed(ImageType.SVG_ALPHA_NOT_REQUIRED);

            final String imgSrc;

            if (embedImageAsBase64) {
                imgSrc = customIO.createBase64ImageStream(this.backgroundImage, imageFileType);
            } else {
                final String imagePathRelativeToRoot;

                imagePathRelativeToRoot = this.fileName + "/img/1";

                customIO.writeImage(this.rootDir, imagePathRelativeToRoot, this.backgroundImage, ImageType.SVG_ALPHA_NOT_REQUIRED);

                // Inline SVG lives in the page HTML, so the path is relative to rootDir; a
                // standalone SVG sits in the fileName folder, so the relative path "img/1"
                // resolves from there to the same file.
                imgSrc = this.inlineSVG ? imagePathRelativeToRoot + imageFileType.getFileExtension() : "img/1" + imageFileType.getFileExtension();
            }

            sb.append("<image x=\"0\" y=\"0\" width=\"").append(this.canvasWidthScaled).append("\" height=\"").append(this.canvasHeightScaled).append("\" xlink:href=\"").append(imgSrc).append("\" />\n");
        }

        // Appends svgBuilder's string form, that is the drawn content.
        sb.append(this.svgBuilder);

        // Embed fonts into page
        sb.append(fontStyles);

        sb.append("</svg>");
        return sb;
    }

    /**
     * Page body order: custom pre-content, shared CSS, page CSS, font faces, background, text
     * spans, custom post-content. Text follows the background in source order and also sits above
     * it through z-index 2.
     */
    private void addPageContent(final StringBuilder pageContent) {

        pageContent.append(this.prePageContent);

        if (!this.textElements.isEmpty()) { // don't write out if no text written out
            this.addSharedCSSSection(pageContent);
        }

        // The page CSS block is also written when there is no text but additionalPageCss has
        // content.
        if (!this.textElements.isEmpty() || this.additionalPageCss.length() > 0) { // no text or page styles so no reason to include these elements
            this.addPageCSSSection(pageContent);
        }

        // generate the font-face definitions
        final List<String> fontFaces = this.fontHelper.getFontFaces(false);

        if (!fontFaces.isEmpty()) {
            this.addFontFaces(fontFaces, pageContent);
        }

        this.addPageBackground(pageContent);

        if (!this.textElements.isEmpty()) {
            this.addTextElements(pageContent);
        }

        pageContent.append(this.postPageContent);
    }

    /**
     * Add all text elements into HTML
     *
     * @param pageContent the StringBuilder being used for the page
     */
    private void addTextElements(final StringBuilder pageContent) {

        final StringBuilder finalText = new StringBuilder(10000);
        finalText.append("<div class=\"text-container\">");

        for (final TextElement textElement : this.textElements) {

            // Without inline styles the position lives in the #id rule, so the attribute starts
            // empty.
            String styles = this.inlineTextStyles ? textElement.styles : "";

            // Real text drawn before a later rectangle that fully covers it is kept for selection
            // but made transparent, so it does not show through that shape.
            if (this.isRealText && this.isTextElementHidden(textElement)) {
                // set color to transparent so real text works correctly
                styles += "color: transparent;";
            }

            // A new-line block is preceded by a newline character; the container's white-space:
            // pre keeps it rather than collapsing it.
            finalText.append(textElement.isNewLine ? '\n' : "").append("<span ");
            if (!this.inlineTextStyles) {
                finalText.append("id=\"").append(textElement.id).append("\" ");
            }
            // className is "t " plus the transform and style classes; mappings is either empty or
            // starts with its own leading space.
            finalText.append("class=\"").append(textElement.className).append('"').append(textElement.mappings);

            if (!styles.isEmpty()) {
                finalText.append(" style=\"").append(styles).append('"');
            }
            finalText.append('>').
                    append(textElement.text).
                    append("</span>");
        }

        finalText.append("</div>");

        String textContent = finalText.toString();
        // Links are generated here only when link generation is on, no link detector is set and
        // outbound links are allowed; the regex then runs over the whole assembled markup.
        if (!this.disableLinkGeneration && this.linkDetector == null && !this.disableOutboundLinks) {
            textContent = legacyConvertTextURLsToLinks(textContent);
        }

        pageContent.append(this.comment("\n<!-- Begin text definitions (Positioned/styled in CSS) -->\n"));
        pageContent.append(textContent).append('\n');
        pageContent.append(this.comment("<!-- End text definitions -->\n\n"));
    }

    /**
     * Writes the optional overlay div and the pg<page> div that holds the background element.
     */
    private void addPageBackground(final StringBuilder pageContent) {
        pageContent.append(this.comment("\n<!-- Begin page background -->\n"));

        if (this.addOverlay) {
            final String overlayStyles = "width:100%; height:100%; position:absolute; z-index:1; background-color:rgba(0,0,0,0); -webkit-user-select: none;";
            pageContent.append("<div id=\"pg").append(this.outputPageNumber).append("Overlay\" style=\"").append(overlayStyles).append("\"></div>\n");
        }

        pageContent.append("<div id=\"pg").append(this.outputPageNumber).append("\" style=\"-webkit-user-select: none;\">").
                append(this.getBackgroundElement()).append("</div>\n");

        pageContent.append(this.comment("<!-- End page background -->\n\n"));
    }

    /**
     * Writes the font-face rules into one style element with id fonts<page>.
     */
    private void addFontFaces(final List<String> fontFaces, final StringBuilder pageContent) {

        pageContent.append(this.comment("\n<!-- Begin embedded font definitions -->\n"));
        pageContent.append("<style id=\"fonts").append(this.outputPageNumber).append("\" type=\"text/css\" >\n\n");

        for (final String fontFace : fontFaces) {
            pageContent.append(fontFace).append('\n');
        }

        pageContent.append("</style>\n");
        pageContent.append(this.comment("<!-- End embedded font definitions -->\n"));
    }

    private static String legacyConvertTextURLsToLinks(final String htmlData) {

        // The lookbehind skips text that directly follows <a href=", so a URL that is already
        // inside a link attribute is not wrapped again.
        final String regex = "(?<!<a href=\")(((https?|ftp|sftp|telnet):(//)[a-zA-Z0-9]+)|(www))((\\.)[a-zA-Z0-9_-]+)((\\.)[a-zA-Z0-9_-]+)?[^< ]*";
        final Pattern linkPattern = Pattern.compile(regex);
        final Matcher linkMatcher = linkPattern.matcher(htmlData);

        final StringBuilder updatedData = new StringBuilder();
        int endOfLastMatch = 0;
        while (linkMatcher.find()) {

            final int start = linkMatcher.start();
            final int end = linkMatcher.end();

            final String match = htmlData.substring(linkMatcher.start(), linkMatcher.end());

            // Copies the text between the previous match and this one unchanged.
            updatedData.append(htmlData, endOfLastMatch, start);
            updatedData.append("<a href=\"");
            if (match.startsWith("www.")) {
                updatedData.append("http://");
            }
            updatedData.append(match);
            updatedData.append("\" target=\"_blank\" tabindex=\"-1\" style=\"color: inherit; text-decoration: none;\">");
            updatedData.append(match);
            updatedData.append("</a>");

            endOfLastMatch = end;
        }
        // Copies the text after the last match; with no matches the input comes back unchanged.
        updatedData.append(htmlData.substring(endOfLastMatch));

        return updatedData.toString();
    }

    /**
     * Chooses the page background. Outside SVG mode it is a raster image, embedded as base64 or
     * written to <fileName>/<page>; in SVG mode it is base64 or URL-encoded data URI SVG in an img
     * element, inline SVG, or a separate SVG file referenced by an object element. Every branch
     * gives the element the id pdf<page> and the scaled canvas size.
     */
    private String getBackgroundElement() {
        final String imgSrc;

        if (!this.isSVGMode) {
            final ImageFileType imageFileType = customIO.getImageTypeUsed(ImageType.BACKGROUND);

            if (embedImageAsBase64) {
                imgSrc = this.customIO.createBase64ImageStream(this.backgroundImage, imageFileType);
            } else {
                // The src is relative to the HTML page, and the file is written under rootDir with
                // the same name plus the extension chosen by customIO.
                imgSrc = this.fileName + '/' + this.outputPageNumber + imageFileType.getFileExtension();

                customIO.writeImage(rootDir, this.fileName + '/' + this.outputPageNumber, this.backgroundImage,
                        ImageType.BACKGROUND);
            }

            if (forceUseObjectTagBackground) {
                return "<object width=\"" + this.canvasWidthScaled + "\" height=\"" + this.canvasHeightScaled + "\" data=\"" + imgSrc + "\" id=\"pdf" + this.outputPageNumber + "\" style=\"width:" + this.canvasWidthScaled + "px; height:" + this.canvasHeightScaled + "px;\"></object>";
            } else {
                return "<img src=\"" + imgSrc + "\" id=\"pdf" + this.outputPageNumber + "\" style=\"width:" + this.canvasWidthScaled + "px; height:" + this.canvasHeightScaled + "px;\"/>";
            }

        } else if (embedSvgAsBase64Image) {
            return "<img id=\"pdf" + this.outputPageNumber + "\" style=\"width:" + this.canvasWidthScaled + "px; height:" + this.canvasHeightScaled + "px;\" src='data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(this.generateSvg().toString().getBytes()) + "'/>";

        } else if (embedSvgAsDataUriImage) {
            return "<img id=\"pdf" + this.outputPageNumber + "\" style=\"width:" + this.canvasWidthScaled + "px; height:" + this.canvasHeightScaled + "px;\" src=\"data:image/svg+xml," + OutputUtils.urlEncodeSvg(this.generateSvg().toString()) + "\"/>";
        } else if (this.inlineSVG) {
            // generate svg
            return this.generateSvg().toString();
        } else {
            // Writes the SVG file first, so the object element refers to a file that exists; the
            // extension follows compressSVG, matching writeOutSVGModeFile.
            this.writeOutSVGModeFile();
            final String fileExtension = compressSVG ? ".svgz" : ".svg";
            return "<object width=\"" + this.canvasWidthScaled + "\" height=\"" + this.canvasHeightScaled + "\" data=\"" + this.fileName + '/' + this.outputPageNumber + fileExtension + "\" type=\"image/svg+xml\" id=\"pdf" + this.outputPageNumber + "\" style=\"width:" + this.canvasWidthScaled + "px; height:" + this.canvasHeightScaled + "px; -moz-transform:scale(1); z-index: 0;\"></object>";
        }
    }

    /**
     * Copies the page-turning script into js/ and nine icon images into assets/ under rootDir; it
     * is called only for page 1.
     */
    private void writeOutJBookJS() {

        customIO.writeFileFromStream(rootDir, "/js/jBook.js", this.getClass().getResourceAsStream("/org/jpedal/examples/html/jBook.js"));
        customIO.writeFileFromStream(rootDir, "assets/nav.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/nav.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgThumbs.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgThumbs.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgNext.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgNext.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgPrev.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgPrev.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgZoomIn.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgZoomIn.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgZoomOut.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgZoomOut.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgShare.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgShare.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgBegin.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgBegin.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgLast.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgLast.png"));
    }

    /**
     * Builds the span id from textID in base 36 and the page number; for example textID 37 on page
     * 4 gives "t11_4" (37 = 1×36 + 1), and textID 10 gives "ta_4".
     */
    private String getDivName() {
        return 't' + Integer.toString(this.textID, 36) + '_' + this.outputPageNumber;
    }

    @Override
    protected void writeOutTextBlock(final TextBlock textBlock) {

        if (textBlock == null) {
            throw new RuntimeException("writeOutTextBlock() called incorrectly.  Attempted to write out text with empty text block use flushText().");
        }

        final float fontSize = textBlock.getFontSize();

        if (fontSize < 1) {
            return;
        }

        final String divName = this.getDivName();

        if (HTMLDisplay.includeAllWidths) {
            // Width in output pixels, truncated toward zero; for example 52.3 units at scaling 2
            // gives 104.
            this.divWidths.put(divName, (int) (textBlock.getWidth() * this.scaling));
        }

        // The same transformed matrix drives both the left and bottom offsets and the transform
        // class, so the two stay consistent.
        final float[][] Trm = this.getOutputTextTrm(textBlock.getTrm(), false, false);

        final String styles = this.calculateTextBlockCss(textBlock, Trm);

        String text = textBlock.getOutputString(true);
        if (textBlock.needsTrailingSpace()) {
            text += " ";
        }

        if (textBlock.isRtl()) {
            text = new StringBuilder(text).reverse().toString();
        }
        // HTML encoding runs after the trailing space and the reversal. This way entities such as
        // &amp; are never reversed, and an added space can still become &nbsp;.
        text = OutputUtils.htmlEncodeTextForElement(text, this.convertSpacesTonbsp);

        // The mappings attribute uses single quotes, so the JSON-like array inside can hold double
        // quotes.
        String mappings = OutputUtils.getExtractionMappings(textBlock.getOutputGlyphs());
        if (!mappings.isEmpty()) {
            mappings = " data-mappings='[" + mappings + "]'";
        }

        final String styleClass = this.getStyleClass(textBlock);

        final String transformClass = this.getTransformClass(Trm, fontSize);

        // Bounds are truncated to ints and used only by isTextElementHidden to test containment in
        // later shape areas.
        final float[] textBlockFloatBounds = textBlock.getBounds();
        final Rectangle textBlockIntBounds = new Rectangle((int) textBlockFloatBounds[0], (int) textBlockFloatBounds[1], (int) textBlockFloatBounds[2], (int) textBlockFloatBounds[3]);
        // objectLayer is captured now, so only shape areas recorded after this block count as
        // covering it.
        this.textElements.add(new TextElement(divName, "t " + transformClass + styleClass, mappings, styles, text, textBlock.isNewLine(), textBlockIntBounds, objectLayer));
        this.textID++;

        // In experimental text mode the block is also drawn into the SVG, using a matrix computed
        // for SVG output.
        if (this.experimentalTextMode) {
            final float[][] svgTrm = this.getOutputTextTrm(textBlock.getTrm(), false, true);
            this.svgBuilder.writeOutTextBlock(textBlock, svgTrm, false, this.convertSpacesTonbsp, isRealText);
        }
    }

    /**
     * Basic class containing all the data to be written out
     */
    private static final class TextElement {
        /**
         * id is both the span id and its CSS selector; className holds the space-separated
         * classes; mappings is empty or a leading-space attribute; styles holds position and
         * spacing CSS; text is already HTML-encoded; bounds and layer are used by
         * isTextElementHidden.
         */
        private final String id;
        private final String className;
        private final String mappings;
        private final String styles;
        private final String text;
        private final boolean isNewLine;
        private final Rectangle bounds;
        private final int layer;

        private TextElement(final String id, final String className, final String mappings, final String styles, final String text, final boolean isNewLine, final Rectangle bounds, final int layer) {
            this.id = id;
            this.className = className;
            this.mappings = mappings;
            this.styles = styles;
            this.text = text;
            this.isNewLine = isNewLine;
            this.bounds = bounds;
            this.layer = layer;
        }
    }

    private String getTransformClass(final float[][] Trm, float fontSize) {

        // !(x > 0) is also true for zero, negative and NaN diagonal entries, so flipped or
        // degenerate text always takes the matrix path.
        final boolean requiresMatrix = !(Trm[0][0] > 0) || !(Trm[1][1] > 0) || Trm[0][1] != 0 || Trm[1][0] != 0;

        // A matrix class is used when the glyphs are flipped, skewed or rotated, or when the
        // scaled size is below minFontSize. In the small-size case the CSS font size is clamped,
        // and the matrix shrinks the glyphs back. Example with scaling 1, minFontSize 8 and a 4px
        // font: fontSize becomes 8, so Trm[0][0] = 4 gives scale(0.5).
        if (requiresMatrix || fontSize * this.scaling < this.minFontSize) {

            if (fontSize * this.scaling < this.minFontSize) {
                fontSize = this.minFontSize / this.scaling;
            }
            // Each entry is divided by the possibly clamped font size, so the class describes
            // shape and shrink but not the size itself; the first entry is rounded to 3 decimal
            // places and the others to 2.
            final int matrixKey = this.htmlTextStyleStore.getFontMatrixKey(OutputUtils.round3DP(Trm[0][0] / fontSize), OutputUtils.round2DP(Trm[0][1] / fontSize),
                    OutputUtils.round2DP(Trm[1][0] / fontSize), OutputUtils.round2DP(Trm[1][1] / fontSize));

            return "m" + matrixKey + this.cssSuffix + ' ';
        }
        // Ratio of horizontal to vertical scale; for example Trm[0][0] 12 and Trm[1][1] 10 give
        // 1.2 and a v class, while 12 and 12.03 give 0.9975, which lies within the 0.005 tolerance
        // for sizes under 20 and so becomes 1 with no class.
        float yScale = Trm[0][0] / Trm[1][1];

        // tighter tolerance for larger fonts
        final float yScaleTolerance = fontSize < 20 ? 0.005f : 0.001f;

        if (Float.isInfinite(yScale) || Float.isNaN(yScale)) {
            // this case catches div by zeroes, as in where height or width is 0, and there for scale is infinite or NaN
            yScale = 1;
        } else if (yScale < 1 + yScaleTolerance && yScale > 1 - yScaleTolerance) {
            // values that will round to 1 as getFontYScale will round to 3 dp
            yScale = 1;
        }

        if (yScale != 1) {
            // We need to use a y-scale. Look in map to see if we have already written out class
            return "v" + this.htmlTextStyleStore.getFontYScaleKey(OutputUtils.round3DP(yScale)) + this.cssSuffix + ' ';
        }
        // No y-scaling required
        return "";
    }

    /**
     * Reduces a block to a style tuple of size, family, fill, weight, style and stroke, and
     * returns the class name for that tuple's id, so blocks with identical tuples share one CSS
     * rule.
     */
    private String getStyleClass(final TextBlock textBlock) {
        final FontMapper fontMapper = textBlock.getFontMapper();
        final String fontWeight = fontMapper.getWeight();
        final String fontStyle = fontMapper.getStyle();
        final String fontFamily = fontMapper.getFont(textBlock, this.fontHelper);
        // Marks the font as used so that its font-face rule is among those getFontFaces returns
        // for this page.
        this.fontHelper.markFontUsed(fontFamily);

        final int fillColor;
        final int strokeColor;

        // When the spans are not the visible text, fill and stroke are fixed values instead of the
        // block's colours, so more blocks share one style.
        if (this.experimentalTextMode || !isRealText) {
            fillColor = 0xffffff;
            strokeColor = 0xffffff;
        } else {
            fillColor = textBlock.getFillColor();
            strokeColor = textBlock.getStrokeColor();
        }

        float fontSize = textBlock.getFontSize() * this.scaling;

        // For example size 5 at scaling 1.5 gives 7.5, which a minimum of 8 raises to 8;
        // getTransformClass then adds a matrix that shrinks the glyphs back.
        if (fontSize < this.minFontSize) {
            fontSize = this.minFontSize;
        }
        final String fontSizeAsString = String.valueOf(OutputUtils.roundHtmlFontSize(fontSize));

        final String strokeColorAsString;
        String strokeWidthAsString;

        // Index 3 is treated as alpha; a fully transparent stroke means no stroke at all.
        final int[] rgba = OutputUtils.argbToIntArray(strokeColor);
        if (rgba[3] == 0) {
            strokeColorAsString = null;
            strokeWidthAsString = null;
        } else {
            // The stroke must be a BasicStroke here, otherwise the cast throws. Its width is
            // scaled by the font size; for example 0.05 × 12 = 0.6px, and a width that rounds to
            // "0" drops the stroke.
            final BasicStroke stroke = (BasicStroke) textBlock.getStroke();
            strokeWidthAsString = OutputUtils.round1DP(stroke.getLineWidth() * fontSize);
            if ("0".equals(strokeWidthAsString)) {
                strokeWidthAsString = null;
                strokeColorAsString = null;
            } else {
                // Partial alpha is written as rgba with a 0 to 1 value, for example 128 gives 0.5;
                // fully opaque strokes use hex.
                if (rgba[3] < 255) {
                    strokeColorAsString = "rgba(" + rgba[0] + ", " + rgba[1] + ", " + rgba[2] + ", " + OutputUtils.round2DP(rgba[3] / 255f) + ')';
                } else {
                    strokeColorAsString = OutputUtils.convertRGBtoHex(strokeColor);
                }
            }
        }

        final int id = this.htmlTextStyleStore.getStyleId(fontSizeAsString, fontFamily, fillColor, fontWeight, fontStyle, strokeColorAsString, strokeWidthAsString);
        return this.formatClassName(id, this.cssSuffix);
    }

    @Override
    public void writeCustom(final int section, final Object value) {
        switch (section) {
            case FORMVIEWER_FORMJS:
                this.formViewerFormJS.append(value);
                break;
            case ADDITIONAL_PAGE_CSS:
                this.additionalPageCss.append(value);
                break;
            case PRE_PAGE_CONTENT:
                this.prePageContent.append(value);
                break;
            case POST_PAGE_CONTENT:
                this.postPageContent.append(value);
                break;
            default:
                super.writeCustom(section, value);
        }
    }

    /**
     * Builds the per-span CSS: left and bottom from the matrix translation, direction for
     * right-to-left text, and letter and word spacing when they are not "0".
     */
    private String calculateTextBlockCss(final TextBlock textBlock, final float[][] Trm) {

        final StringBuilder styles = new StringBuilder();

        final boolean isSkewed = Trm[0][1] != 0 || Trm[1][0] != 0;

        // Unskewed text is rounded to whole pixels by adding 0.5 and casting, for example 10.6
        // gives "11"; the cast truncates toward zero, so -2.7 gives "-2". Skewed text keeps one
        // decimal place.
        final String tx = isSkewed ? OutputUtils.round1DP(Trm[2][0]) : Integer.toString((int) (Trm[2][0] + 0.5));
        final String ty = isSkewed ? OutputUtils.round1DP(Trm[2][1]) : Integer.toString((int) (Trm[2][1] + 0.5));

        styles.append("left:").append(tx).append("px;");
        styles.append("bottom:").append(ty).append("px;");

        if (textBlock.isRtl()) {
            styles.append("direction:rtl;");
        }

        final String charSpacing = calculateCharSpacing(textBlock, this.scaling, this.minFontSize);

        if (!"0".equals(charSpacing)) {
            styles.append("letter-spacing:").append(charSpacing).append("px;");
        }

        final String wordSpacing = calculateWordSpacing(textBlock, this.scaling, this.minFontSize);

        if (!"0".equals(wordSpacing)) {
            styles.append("word-spacing:").append(wordSpacing).append("px;");
        }

        return styles.toString();
    }

    /**
     * Small text: the spacing is scaled by minFontSize over the real size, so it matches the
     * enlarged glyphs; for example 0.5 at scaling 1 with size 4 and minimum 8 gives 1.0. Otherwise
     * the width lost or gained by rounding the font size is spread across the characters.
     */
    private static String calculateCharSpacing(final TextBlock textBlock, final float scaling, final float minFontSize) {
        final String charSpacingAsString;
        float charSpacing = textBlock.getSpacing() * scaling;

        if (textBlock.getFontSize() * scaling < minFontSize) {
            charSpacing *= minFontSize / (textBlock.getFontSize() * scaling);
            charSpacingAsString = OutputUtils.round2DP(charSpacing);
        } else {
            final float width = textBlock.getWidth() * scaling;
            final float fontSize = textBlock.getFontSize() * scaling;
            final int fontSizeInt = OutputUtils.roundHtmlFontSize(fontSize);
            // For example width 100 at size 12.4, if roundHtmlFontSize gives 12: 100/12.4×12 is
            // about 96.77, the difference is -3.23, which over 10 characters is -0.323, so a base
            // spacing of 0 becomes 0.32.
            final float widthInt = (width / fontSize) * fontSizeInt;
            final float diff = widthInt - width;
            final float diffPerCharacter = diff / textBlock.getOutputString(true).length();
            charSpacingAsString = OutputUtils.round2DP(charSpacing - diffPerCharacter);
        }
        return charSpacingAsString;
    }

    /**
     * Word spacing is scaled and, for clamped small text, enlarged by the same factor as the
     * character spacing; rounding of the font size is not compensated here.
     */
    private static String calculateWordSpacing(final TextBlock textBlock, final float scaling, final float minFontSize) {
        float wordSpacing = textBlock.getWordSpacing() * scaling;

        if (textBlock.getFontSize() * scaling < minFontSize) {
            wordSpacing *= minFontSize / (textBlock.getFontSize() * scaling);
        }

        return OutputUtils.round2DP(wordSpacing);
    }

    /**
     * Looks only at areas recorded after the element's layer, each grown by 1px on every side; for
     * example {10,10,100,20} becomes Rectangle(9,9,102,22). The text bounds must lie wholly inside
     * one area to count as hidden.
     */
    private boolean isTextElementHidden(final TextElement textElement) {

        //Check if the text is hidden under any images or shapes
        if (this.imageAndShapeAreas == null) {
            return false;
        }
        // Index of the last area; when there are no areas the loop does not run.
        final int numLayers = this.imageAndShapeAreas.size() - 1;

        for (int layer = textElement.layer + 1; layer <= numLayers; layer++) {

            final int[] element = this.imageAndShapeAreas.elementAt(layer);

            if (element != null) {
                final Rectangle current;

                current = new Rectangle(element[0] - 1, element[1] - 1, element[2] + 2, element[3] + 2);

                // if this area contains text
                if (current.contains(textElement.bounds)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Lets every section marker respect enableComments in one place.
     */
    private String comment(final String comment) {
        return this.enableComments ? comment : "";
    }

    /**
     * Reads a classpath resource as UTF-8, joining lines with the system line separator, so a
     * trailing newline is dropped. A missing resource makes requireNonNull throw
     * NullPointerException, which is not caught here; only IOException returns an empty string.
     */
    private String resourceToString(final String resourcePath) {
        try (final BufferedReader br = new BufferedReader(new InputStreamReader(
                Objects.requireNonNull(this.getClass().getResourceAsStream(resourcePath)), StandardCharsets.UTF_8))) {
            return br.lines().collect(Collectors.joining(System.lineSeparator()));
        } catch (final IOException e) {
            LogWriter.writeLog(e);
            return "";
        }
    }

    /**
     * Answers EnableComments itself and passes every other key to the superclass.
     */
    @Override
    public boolean getBooleanValue(final int key) {
        if (key == EnableComments) {
            return enableComments;
        }
        return super.getBooleanValue(key);
    }

    /**
     * Append false truncates js/EmbeddedScript.js, and true appends to it.
     */
    private void writeOutEmbeddedScript(final StringBuilder data, final boolean append) {
        customIO.writePlainTextAppendedFile(rootDir, "js/EmbeddedScript.js", data, append);
    }

    /**
     * Truncates the shape's bounds to ints and reports whether they overlap any recorded text area
     * on both axes. On each axis the test is whether the start of either range falls inside the
     * other.
     */
    private boolean hasTextBeneath(final Shape shape) {
        final int x1 = (int) shape.getBounds2D().getX();
        final int y1 = (int) shape.getBounds2D().getY();

        final int x2 = x1 + ((int) shape.getBounds2D().getWidth());
        final int y2 = y1 + ((int) shape.getBounds2D().getHeight());

        for (final int[] area : this.textAreas.get()) {

            final int rx1 = area[0];
            final int ry1 = area[1];
            final int rx2 = rx1 + area[2];
            final int ry2 = ry1 + area[3];

            final boolean xOverlap = OutputUtils.valueInRange(x1, rx1, rx2) ||
                    OutputUtils.valueInRange(rx1, x1, x2);

            final boolean yOverlap = xOverlap && OutputUtils.valueInRange(y1, ry1, ry2) ||
                    OutputUtils.valueInRange(ry1, y1, y2);

            if (xOverlap && yOverlap) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void eliminateHiddenText(final Shape currentShape, final GraphicsState gs, final int count) {

        // When a shape intersects with the text data, add it to the Vector of image areas
        final boolean hasTextBeneath = this.hasTextBeneath(currentShape);
        final Shape clipShape = gs.getClippingShape();

        if (hasTextBeneath && (clipShape == null || ShapeUtils.isShapeInsideClip(currentShape, clipShape))) {

            if (ShapeUtils.isShapeRectangle(currentShape)) {

                if (count == 0 || count == 9 || count == 6 || count == 7) {

                    this.imageAndShapeAreas.addElement(new int[]{currentShape.getBounds().x, currentShape.getBounds().y,
                            currentShape.getBounds().width, currentShape.getBounds().height});

                    this.objectLayer++;
                }
            }
        }
    }
}
