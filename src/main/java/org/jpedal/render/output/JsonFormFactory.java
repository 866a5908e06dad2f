/*
 * Converts PDF annotations into JSON objects, collects them per page, and writes them as one
 * annotations.json file after the last page finishes decoding. setDVR must run first: it binds the
 * output display, gets or creates the shared per-document map held on the page data, may create a
 * link detector, and registers the page-decoding listener. Each annotation passed to
 * annotationButton is matched to a Subtype and gets common keys, subtype-specific keys (actions,
 * media, attachments, sounds) and an appearance image. The finished object is then appended to the
 * map under its page number. Media, sound, attachment and appearance files are written to the
 * output as side effects.
 */
package org.jpedal.render.output;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.jpedal.io.ColorSpaceConvertor;
import org.jpedal.objects.Javascript;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.objects.acroforms.actions.DestHandler;
import org.jpedal.objects.acroforms.actions.SoundHandler;
import org.jpedal.objects.acroforms.creation.AnnotationFactory;
import org.jpedal.objects.html.HtmlPageData;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.FormStream;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.render.output.json.Json;
import org.jpedal.render.output.json.JsonObject;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.StringUtils;

public class JsonFormFactory extends OutputFormFactory {

    /**
     * Read from the output's boolean settings in setDVR; when true, URI actions produce no
     * "action" entry and no link detector is created.
     */
    private boolean disableOutboundLinks;

    /**
     * Per-page lists of annotation JSON keyed by page number; this is the same map instance held
     * by SharedFormData on the page data, so entries accumulate across pages until the final
     * write.
     */
    private Map<Integer, ArrayList<JsonObject>> annotationsAsJson;
    /**
     * Stays null unless setDVR enables detection; detectLinks returns early when it is null.
     */
    private LinkDetector linkDetector;

    /**
     * Annotation subtypes, each paired with the integer key that annotationButton compares against
     * the form object's name constant. The flag sends true entries to handleMarkupSubtypes and
     * false ones to the switch in handleSubtype.
     */
    enum Subtype {

        Text(607471684, true),
        Link(473513531, false),
        FreeText(980909433, true),
        Line(473513525, true),
        Square(1160865142, true),
        Circle(1110658926, true),
        Polygon(1230470778, true),
        PolyLine(1014528638, true),
        Highlight(1919840408, true),
        Underline(2053993372, true),
        Squiggly(1517846914, true),
        StrikeOut(2036432546, true),
        Stamp(1144077667, true),
        Caret(826422615, true),
        Ink(1654331, true),
        Popup(1061176672, false),
        FileAttachment(-1113876231, true),
        Sound(1061502534, true),
        Movie(1061566802, false),
        Widget(876043389, false),
        Screen(1110792305, false),
        PrinterMark(1536539062, false),
        TrapNet(1078097781, false),
        Watermark(1853192100, false),
        ThreeD(788, false),
        Projection(-2089577293, true),
        RichMedia(1852273008, false);

        private final int key;
        private final boolean isMarkup;

        Subtype(final int key, final boolean isMarkup) {
            this.key = key;
            this.isMarkup = isMarkup;
        }

        /**
         * Linear scan over all values; returns null when no key matches, which annotationButton
         * logs and then skips.
         */
        static Subtype getSubtype(final int key) {
            for (Subtype t : Subtype.values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }

        /**
         * The JSON "type" field comes from toString, so ThreeD is emitted as "3D" since a Java
         * identifier cannot start with a digit; every other constant uses its own name.
         */
        @Override
        public String toString() {
            if (this == ThreeD) {
                return "3D";
            } else {
                return super.toString();
            }
        }
    }

    @Override
    public void setDVR(final DynamicVectorRenderer outputDisplay, final Javascript javascript) {
        this.output = (OutputDisplay) outputDisplay;

        disableOutboundLinks = output.getBooleanValue(64);

        final HtmlPageData htmlPageData = output.getHtmlPageData();
        // Reusing an existing SharedFormData keeps annotations gathered under earlier setDVR calls
        // on the same page data rather than replacing them.
        SharedFormData sharedFormData = (SharedFormData) htmlPageData.getSharedFormData();
        if (sharedFormData == null) {
            sharedFormData = new SharedFormData();
            htmlPageData.setSharedFormData(sharedFormData);
        }

        annotationsAsJson = sharedFormData.getAnnotationsAsJson();

        // Detection runs unless outbound links are disabled, link generation is off, or the system
        // property experimentalLinkDetection equals "false" in any case; an unset property leaves
        // it on.
        if (!disableOutboundLinks && !output.disableLinkGeneration &&
                !"false".equalsIgnoreCase(System.getProperty("experimentalLinkDetection"))) {
            this.linkDetector = new LinkDetector();
            output.linkDetector = linkDetector;
        }

        output.setPageDecodingListener(pageDecodingListener);
    }

    /**
     * Ties link detection, the final file write and cleanup on cancel to the output's
     * page-decoding events.
     */
    private final OutputDisplay.PageDecodingListener pageDecodingListener = new OutputDisplay.PageDecodingListener() {

        // Uses the same {"type":"URI","uri":...} action shape that handleAction emits for URI link
        // annotations, under the type "TextLink".
        private JsonObject detectedLinkToAnnotation(final int[] bounds, final String uri) {
            return new JsonObject()
                    .add("type", "TextLink")
                    .add("bounds", bounds)
                    .add("action", new JsonObject()
                            .add("type", "URI")
                            .add("uri", uri));
        }

        private void detectLinks() {
            if (linkDetector == null) {
                return;
            }

            // A failed detection is only logged; whatever links the detector already holds are
            // still collected below.
            try {
                linkDetector.detectLinks();
            } catch (Exception e) {
                LogWriter.writeLog("[Warning] Unexpected Exception encountered when detecting links");
            }

            final List<JsonObject> detectedLinks = linkDetector.getDetectedLinks().stream()
                    .map(detectedLink -> {
                        // Converts each detected link's bounds into output coordinates using the
                        // current page data, scaling and raw page number.
                        final int[] bounds = ElementPositioner.getExactPosition(pageData, output.scaling,
                                detectedLink.getBounds(), output.rawPageNumber);
                        return detectedLinkToAnnotation(bounds, detectedLink.getUri());
                    }).collect(Collectors.toList());

            if (!detectedLinks.isEmpty()) {
                // Inserting at index 0 puts detected text links ahead of annotations already
                // collected for this page.
                annotationsAsJson.computeIfAbsent(output.rawPageNumber, k -> new ArrayList<>()).addAll(0, detectedLinks);
            }
        }

        @Override
        public void pageDecodingFinished() {
            detectLinks();

            // Only the last output page triggers the write; earlier pages just accumulate. With
            // pageCount 5, pages 1 to 4 return here and page 5 writes a file covering all pages.
            if (output.outputPageNumber != output.pageCount) {
                return;
            }

            final StringBuilder sb = new StringBuilder();
            // Produces {"pages":[{"page":n,"annotations":[...]},...]}; page order follows HashMap
            // iteration, not necessarily ascending page numbers.
            sb.append(
                    Json.object()
                            .add("pages",
                                    annotationsAsJson.entrySet().stream()
                                            .map(entry -> Json.object()
                                                    .add("page", entry.getKey())
                                                    .add("annotations", entry.getValue().toArray(new JsonObject[0])))
                                            .toArray(JsonObject[]::new)));

            output.getIO().writePlainTextFile(output.rootDir, "/annotations.json", sb);
        }

        // Drops the current page's list so a cancelled decode leaves no partial entries in the
        // final file.
        @Override
        public void pageDecodingCancelled() {
            annotationsAsJson.remove(output.rawPageNumber);
        }
    };

    /**
     * Push buttons go through the same annotation conversion.
     */
    @Override
    public Object pushBut(final FormObject formObject) {
        return annotationButton(formObject);
    }

    @Override
    public Object annotationButton(final FormObject formObject) {
        // The returned constant is matched against the Subtype keys; an unmatched value is logged
        // and nothing is emitted.
        final int subtypeKey = formObject.getNameAsConstant(1147962727);
        final Subtype subtype = Subtype.getSubtype(subtypeKey);

        if (subtype == null) {
            LogWriter.writeLog("Unknown annotation subtype: " + subtypeKey);
            return null;

        } else if (subtype == Subtype.Widget && !allowWidgetAsNonFormsAnnotation(formObject)) {
            return null; // silently skip
        }

        // Marked as added before the Popup check, so popups are flagged but produce no JSON.
        formObject.setAddedToHTML(true);

        if (subtype == Subtype.Popup) {
            return null;
        }

        final JsonObject jsonObject = new JsonObject();
        // Common keys, subtype keys and appearance all write into the same object, in that order.
        handleCommonKeys(jsonObject, formObject, subtype);
        handleSubtype(formObject, jsonObject, subtype);

        handleAppearance(jsonObject, formObject, subtype);

        // Stored under the form object's own page number, while bounds are computed for
        // output.rawPageNumber.
        annotationsAsJson.computeIfAbsent(formObject.getPageNumber(), k -> new ArrayList<>()).add(jsonObject);

        // Always returns null; the result lives only in annotationsAsJson.
        return null;
    }

    /**
     * Renders the normal appearance stream when either of the two checked sub-dictionaries is
     * present; otherwise falls back to the icon from AnnotationFactory. A null image adds no
     * "appearance" key.
     */
    private void handleAppearance(final JsonObject jsonObject, final FormObject formObject, final Subtype subtype) {
        PdfObject normalAppearance = null;
        final PdfObject appearanceDic = formObject.getDictionary(4384);
        if (appearanceDic.getDictionary(30) != null || formObject.getDictionary(7451).getDictionary(25) != null) {
            normalAppearance = (PdfObject) FormStream.getNormalKeyValues(formObject, currentPdfFile.getObjectReader())[2];
        }

        BufferedImage image;

        if (normalAppearance != null) {
            image = FormStream.decode(formObject, currentPdfFile, normalAppearance, subtype.key, 0, 0, 0, output.getScaling());
            final int pageRotation = pageData.getRotation(output.rawPageNumber);
            // Rotated images are converted to ARGB first, then turned by the page rotation so they
            // match the rotated page output.
            if (image != null && pageRotation != 0) {
                image = ColorSpaceConvertor.convertToARGB(image);
                image = ImageUtils.rotateImage(image, pageRotation);
            }
        } else {
            image = AnnotationFactory.getIcon(formObject);
        }

        if (image != null) {
            final CustomIO customIO = output.getIO();
            final ImageFileType imageFileType = customIO.getImageTypeUsed(ImageType.FORM);

            final String appearance;
            // One output setting inlines the image as a base64 string; otherwise it is written to
            // fileName/annots/<objref>, and the stored path gets the image type's extension
            // appended.
            if (output.getBooleanValue(58)) {
                appearance = customIO.createBase64ImageStream(image, imageFileType);
            } else {
                final String path = output.fileName + "/annots/" + formObject.getObjectRefID();
                customIO.writeImage(output.rootDir, path, image, ImageType.FORM);
                appearance = path + imageFileType.getFileExtension();
            }

            jsonObject.add("appearance", appearance);
        }
    }

    private void handleCommonKeys(final JsonObject jsonObject, final FormObject formObject, final Subtype subtype) {
        jsonObject.add("type", subtype.toString());
        jsonObject.add("bounds", getFormPosition(formObject, false, output.rawPageNumber));

        final String objref = String.valueOf(formObject.getObjectRefID());
        // An object reference of 0 is treated as absent and omitted.
        if (!"0".equals(objref)) {
            jsonObject.add("objref", objref);
        }

        // "contents" is added only when non-null and non-empty.
        final String contents = formObject.getTextStreamValue(1216184967);
        if (contents != null && !contents.isEmpty()) {
            jsonObject.add("contents", contents);
        }
    }

    /**
     * Non-markup subtypes outside the four switch cases, such as Movie or Watermark, get no
     * subtype-specific keys.
     */
    private void handleSubtype(final FormObject formObject, final JsonObject jsonObject, final Subtype subtype) {
        if (subtype.isMarkup) {
            handleMarkupSubtypes(formObject, jsonObject, subtype);
        } else {
            switch (subtype) {
                case Link:
                    handleLink(formObject, jsonObject);
                    break;
                case Widget:
                    handleWidget(formObject, jsonObject);
                    break;
                case Screen:
                    handleScreen(formObject, jsonObject);
                    break;
                case RichMedia:
                    handleRichMedia(formObject, jsonObject);
                    break;
            }
        }
    }

    /**
     * Reads alternating file-name and object-reference entries from the names iterator. Each
     * resolvable file with a recognised extension is written under media/ and recorded as path to
     * MIME type. LinkedHashMap keeps name order; no names gives an empty map.
     */
    private Map<String, String> writeOutRichMedia(final FormObject formObject) {
        final Map<String, String> media = new LinkedHashMap<>();

        final PdfArrayIterator names = getRichMediaNames(formObject);

        if (names == null) {
            return media;
        }

        while (names.hasMoreTokens()) {
            final String fileName = StringUtils.getTextString(names.getNextValueAsByte(true), false);
            final String objRef = names.getNextValueAsString(true);
            final PdfObject file = getRichMediaFile(objRef);
            if (file != null) {
                final String type = getRichMediaFileType(fileName);
                if (type != null) {
                    final String path = "media/" + getOutputFilename(fileName, file.getObjectRefID());
                    writeFileCheckingCache(file, path, file);
                    media.put(path, type);
                }
            }
        }

        return media;
    }

    /**
     * Strips any directory part using either separator and inserts a unique ID before the
     * extension. For example, "clips/intro.mp4" with objID 12 becomes "intro_" + getUniqueID(12) +
     * ".mp4".
     */
    private static String getOutputFilename(final String fileName, final int objID) {
        final String baseName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        final int dot = baseName.lastIndexOf('.');
        return baseName.substring(0, dot) + '_' + OutputUtils.getUniqueID(objID) + baseName.substring(dot);
    }

    /**
     * The extension is lower-cased, so "A.MOV" maps to "video/mp4"; a name without a dot or with
     * an unlisted extension returns null and is skipped.
     */
    private static String getRichMediaFileType(final String fileName) {
        final int p = fileName.lastIndexOf('.');
        if (p == -1) {
            return null;
        }
        final String type = fileName.substring(p + 1).toLowerCase();
        switch (type) {
            case "m4v":
            case "mov":
            case "mp4":
                return "video/mp4";
            case "mp3":
                return "audio/mpeg";
            default:
                return null;
        }
    }

    /**
     * Every markup subtype gets its title, and FileAttachment and Sound then add their own extra
     * keys.
     */
    private void handleMarkupSubtypes(final FormObject formObject, final JsonObject jsonObject, final Subtype subtype) {
        getMarkupValues(formObject, jsonObject);

        switch (subtype) {
            case FileAttachment:
                handleFileAttachment(formObject, jsonObject);
                break;
            case Sound:
                handleSound(formObject, jsonObject);
                break;
        }
    }

    private static void getMarkupValues(final FormObject formObject, final JsonObject jsonObject) {
        final String title = formObject.getTextStreamValue(36);

        if (title != null && !title.isEmpty()) {
            jsonObject.add("title", title);
        }
    }

    /**
     * A non-empty destination array takes precedence; only when it is missing or empty is the
     * action dictionary used.
     */
    private void handleLink(final FormObject formObject, final JsonObject jsonObject) {
        PdfArrayIterator Dest = DestHandler.resolveIfIndirect(formObject,
                formObject.getMixedArray(339034948), currentPdfFile);
        if (Dest != null && Dest.getTokenCount() > 0) {
            handleDestOrGoToAction(Dest, jsonObject);
        } else {
            final PdfObject aData = formObject.getDictionary(17);
            if (aData != null) {
                handleAction(aData, jsonObject);
            }
        }
    }

    /**
     * Resolves the target page, then rescales any zoom values for that page's scaling, crop box
     * and rotation; "zoom" is omitted when the destination has no zoom array.
     */
    private void handleDestOrGoToAction(final PdfArrayIterator destination, final JsonObject jsonObject) {
        final int page = DestHandler.getPageNumberFromLink(destination, currentPdfFile);

        final JsonObject actionObject = new JsonObject();
        actionObject.add("type", "GoTo");
        actionObject.add("page", page);

        final Object[] zoomArray = DestHandler.getZoomFromDest(currentPdfFile, destination);
        if (zoomArray != null) {
            final String zoom = OutputUtils.applyScalingToZoomValues(
                    DestHandler.convertZoomArrayToString(zoomArray),
                    output.getPageScaling(page),
                    output.getCropBox(page),
                    output.getPageRotation(page));

            actionObject.add("zoom", zoom);
        }

        jsonObject.add("action", actionObject);
    }

    /**
     * Each case adds an "action" entry only when it yields a usable value; action types outside
     * these cases add nothing.
     */
    private void handleAction(final PdfObject aData, final JsonObject jsonObject) {
        final int actionSubType = aData.getNameAsConstant(35);
        switch (actionSubType) {
            case 2433561: // URI
                if (!disableOutboundLinks) {
                    String uri = aData.getTextStreamValue(2433561);
                    if (uri != null && !uri.contains(":") && uri.split("/")[0].split("\\.").length > 2) {
                        uri = "http://" + uri;
                    }

                    if (uri != null && !uri.isEmpty()) {
                        jsonObject.add("action", Json.object()
                                .add("type", "URI")
                                .add("uri", uri));
                    }
                }
                break;
            case 390014015: // GoTo
                PdfArrayIterator D = DestHandler.resolveIfIndirect(aData,
                        aData.getMixedArray(20), currentPdfFile);
                handleDestOrGoToAction(D, jsonObject);
                break;
            case 826094930: // Named
                final String nameAsString = getNamedActionAsString(aData);
                // Names outside the four recognised page-navigation names come back as "" and add
                // no action.
                if (!nameAsString.isEmpty()) {
                    jsonObject.add("action", Json.object()
                            .add("type", "Named")
                            .add("name", nameAsString));
                }
                break;
            case 1061502534: // Sound
                final String soundTarget = writeOutSound(aData.getDictionary(1061502534));
                if (soundTarget != null) {
                    jsonObject.add("action", Json.object()
                            .add("type", "Sound")
                            .add("sound", soundTarget));
                }
                break;
            case 1161711465: // Launch
                final PdfObject dict = aData.getDictionary(22);
                if (dict != null) {
                    final String target = dict.getTextStreamValue(22);
                    if (target != null && !target.isEmpty()) {
                        jsonObject.add("action", Json.object()
                                .add("type", "Launch")
                                .add("target", target));
                    }
                }
                break;
            case 2037871513: // Rendition
                handleRenditionAction(aData, jsonObject);
                break;
        }
    }

    /**
     * Converts the sound to WAV in memory and writes it to media/<uniqueID>.wav. It returns that
     * relative path, or null for a null input or any exception, which is logged.
     */
    private String writeOutSound(final PdfObject soundObj) {
        if (soundObj != null) {
            currentPdfFile.checkResolved(soundObj);
            try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                AudioSystem.write(SoundHandler.getAudioInputStream(soundObj), AudioFileFormat.Type.WAVE, byteArrayOutputStream);

                final String fileTarget = "media/" + OutputUtils.getUniqueID(soundObj.getObjectRefID()) + ".wav";
                try (final ByteArrayInputStream byteStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray())) {
                    output.getIO().writeFileFromStream(output.rootDir, fileTarget, byteStream);
                }

                return fileTarget;
            } catch (final Exception e) {
                LogWriter.writeLog("Exception: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Walks the nested dictionaries and returns silently at the first missing or unsupported
     * piece. Output is produced only for the one accepted subtype constant and a MIME type that
     * has a known extension.
     */
    private void handleRenditionAction(final PdfObject aData, final JsonObject jsonObject) {
        PdfObject rObj = aData.getDictionary(34);
        if (rObj == null) {
            return;
        }
        PdfObject cObj = rObj.getDictionary(19);
        if (cObj == null) {
            return;
        }
        final int subtype = cObj.getNameAsConstant(35);
        if (subtype != 1905428) {
            return;
        }
        PdfObject dObj = cObj.getDictionary(20);
        if (dObj == null) {
            return;
        }
        final String type = cObj.getTextStreamValue(4900);
        if (type == null) {
            return;
        }
        final String ext = getRenditionFileExtension(type);
        if (ext == null) {
            return;
        }
        PdfObject efObj = dObj.getDictionary(5398);
        if (efObj == null) {
            return;
        }
        currentPdfFile.checkResolved(efObj);
        PdfObject fObj = efObj.getDictionary(22);
        if (fObj == null) {
            return;
        }

        // Named by the embedded stream's unique ID plus the extension from its MIME type, so
        // "audio/mpeg" yields media/<id>.mp3.
        final String path = "media/" + OutputUtils.getUniqueID(fObj.getObjectRefID()) + '.' + ext;
        writeFileCheckingCache(fObj, path, fObj);

        final JsonObject media = Json.object()
                .add("src", path)
                .add("type", type);

        // "filename" is added only when the dictionary supplies one.
        final String filename = dObj.getTextStreamValue(22);
        if (filename != null) {
            media.add("filename", filename);
        }

        jsonObject.add("action", Json.object()
                .add("type", "Rendition")
                .add("media", media));
    }

    /**
     * Any MIME type outside these three returns null, so the rendition is dropped.
     */
    private static String getRenditionFileExtension(final String type) {
        switch (type) {
            case "video/mpeg":
                return "mpeg";
            case "video/mp4":
                return "mp4";
            case "audio/mpeg":
                return "mp3";
            default:
                return null;
        }
    }

    /**
     * Maps the four page-navigation names to strings and returns "" for anything else.
     */
    private static String getNamedActionAsString(final PdfObject actionData) {
        final int name = actionData.getNameAsConstant(30);
        switch (name) {
            case 1500740239:
                return "FirstPage";
            case 1081306235:
                return "PrevPage";
            case 1046904697:
                return "NextPage";
            case 1013086841:
                return "LastPage";
            default:
                return "";
        }
    }

    /**
     * Always adds the attachment path fileName/attachments/<objref> and the file name. The
     * embedded file's bytes are written only when the embedded-file dictionary exists.
     */
    private void handleFileAttachment(final FormObject formObject, final JsonObject jsonObject) {
        final PdfObject fileAttachObj = formObject.getDictionary(5667);
        currentPdfFile.checkResolved(fileAttachObj);

        final String fileTarget = output.fileName + "/attachments/" + fileAttachObj.getObjectRefID();
        jsonObject
                .add("attachment", fileTarget)
                .add("filename", fileAttachObj.getTextStreamValue(22));

        final PdfObject EFobj = fileAttachObj.getDictionary(5398);
        if (EFobj != null) {
            currentPdfFile.checkResolved(EFobj);
            writeFileCheckingCache(fileAttachObj, fileTarget, EFobj.getDictionary(22));
        }
    }

    /**
     * "sound" is omitted when writeOutSound returns null.
     */
    private void handleSound(final FormObject formObject, final JsonObject jsonObject) {
        final PdfObject soundObj = formObject.getDictionary(1061502534);

        final String soundTarget = writeOutSound(soundObj);
        if (soundTarget != null) {
            jsonObject.add("sound", soundTarget);
        }
    }

    /**
     * The screen's action dictionary goes through the same handleAction switch as link actions.
     */
    private void handleScreen(final FormObject formObject, final JsonObject jsonObject) {
        final PdfObject aData = formObject.getDictionary(17);
        if (aData != null) {
            final PdfObject screenAction = formObject.getDictionary(17);
            handleAction(screenAction, jsonObject);
        }
    }

    private void handleWidget(final FormObject formObject, final JsonObject jsonObject) {
        final PdfObject aData = getWidgetAction(formObject);
        if (aData != null) {
            handleAction(aData, jsonObject);
        }
    }

    /**
     * Always adds "richmedia", as an empty array when no file was written; entries follow the
     * order returned by writeOutRichMedia.
     */
    private void handleRichMedia(final FormObject formObject, final JsonObject jsonObject) {
        final Map<String, String> media = writeOutRichMedia(formObject);

        final JsonObject[] mediaArr = new JsonObject[media.size()];
        int i = 0;
        for (final Map.Entry<String, String> file : media.entrySet()) {
            mediaArr[i++] = Json.object()
                    .add("src", file.getKey())
                    .add("type", file.getValue());
        }
        jsonObject.add("richmedia", mediaArr);
    }

    @Override
    public int getType() {
        return 4;
    }

    /**
     * Returns true for non-annotations and for widgets that allowWidgetAsNonFormsAnnotation
     * rejects, which are the same widgets annotationButton skips.
     */
    @Override
    public boolean flattenForm(FormObject formObject) {
        return !AcroRenderer.isAnnotation(formObject) ||
                (formObject.getNameAsConstant(1147962727) == Subtype.Widget.key && !allowWidgetAsNonFormsAnnotation(formObject));
    }

    /**
     * Stored on HtmlPageData so later setDVR calls find and reuse the same annotation map.
     */
    private static class SharedFormData {
        private final Map<Integer, ArrayList<JsonObject>> annotationsAsJson = new HashMap<>();

        private Map<Integer, ArrayList<JsonObject>> getAnnotationsAsJson() {
            return annotationsAsJson;
        }
    }
}
