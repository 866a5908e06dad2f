/*
 * Stand-in for the PDF engine's decoder (org.jpedal.PdfDecoderServer): opens a PDF with PDFBox and
 * answers the calls the converter makes. decodePage draws a page into the display registered as
 * handler 20 (PdfStreamDecoder), hands the page's annotations to the form factory (handler 3, through
 * AcroRenderer) and ends the page with flagDecodingFinished. PDFBox keeps the file in memory, so no
 * temporary files are written, encrypted or not. showExpiry() is a plain stand-in that checks nothing.
 */
package org.jpedal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.Javascript;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.objects.acroforms.actions.ActionHandler;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.render.DynamicVectorRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each open method goes through open, which closes any previous file, loads the new one with
 * PDFBox's Loader and fills the page sizes from each page's crop box and rotation; a wrong
 * password does not throw but returns with the file marked not viewable. Here the constructor
 * ignores useServerMode. flushObjectValues ignores reset and only clears the display and the image
 * status, so handler 20 must be registered again before the next decodePage. getPageDecodeStatus
 * answers only key 2 and gives false for every other key.
 */
public class PdfDecoderServer implements PdfDecoderInt {

    private PDDocument document;
    private boolean encrypted;
    private boolean viewable;
    private boolean passwordSupplied;
    private final PdfPageData pageData = new PdfPageData();
    private final AcroRenderer formRenderer = new AcroRenderer();
    private DynamicVectorRenderer display;
    private ErrorTracker errorTracker;
    private PdfObjectReader io;
    private Javascript javascript;
    private ObjectStore objectStore;
    private PdfStreamDecoder.DocumentCache decoderCache;
    private boolean imagesDecoded = true;

    public PdfDecoderServer(final boolean useServerMode) {
    }

    public static void showExpiry() {
    }

    private interface Opener {
        PDDocument open(String password) throws IOException;
    }

    private void open(final Opener opener, final String password) throws PdfException {
        closePdfFile();
        passwordSupplied = password != null && !password.isEmpty();
        try {
            document = opener.open(password == null ? "" : password);
            encrypted = document.isEncrypted();
            viewable = true;
        } catch (final InvalidPasswordException e) {
            encrypted = true;
            viewable = false;
            return;
        } catch (final IOException e) {
            throw new PdfException(e.getMessage(), e);
        }
        io = new PdfObjectReader(document);
        javascript = new Javascript(document);
        objectStore = new ObjectStore();
        decoderCache = new PdfStreamDecoder.DocumentCache();
        formRenderer.openFile(io);
        int page = 1;
        for (final PDPage p : document.getPages()) {
            final PDRectangle crop = p.getCropBox();
            pageData.setPage(page++, new float[]{crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(), crop.getHeight()}, p.getRotation());
        }
        formRenderer.resetFormFactory(pageData);
    }

    @Override
    public void openPdfFile(final String path) throws PdfException {
        openPdfFile(path, null);
    }

    @Override
    public void openPdfFile(final String path, final String password) throws PdfException {
        open(pw -> Loader.loadPDF(new File(path), pw), password);
    }

    @Override
    public void openPdfArray(final byte[] data) throws PdfException {
        openPdfArray(data, null);
    }

    @Override
    public void openPdfArray(final byte[] data, final String password) throws PdfException {
        open(pw -> Loader.loadPDF(data, pw), password);
    }

    @Override
    public void openPdfFileFromInputStream(final InputStream stream, final boolean keepOpen) throws PdfException {
        openPdfFileFromInputStream(stream, keepOpen, null);
    }

    @Override
    public void openPdfFileFromInputStream(final InputStream stream, final boolean keepOpen, final String password) throws PdfException {
        open(pw -> Loader.loadPDF(new RandomAccessReadBuffer(stream), pw), password);
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean isFileViewable() {
        return viewable;
    }

    @Override
    public boolean isPasswordSupplied() {
        return passwordSupplied;
    }

    @Override
    public boolean isExtractionAllowed() {
        return document != null && document.getCurrentAccessPermission().canExtractContent();
    }

    @Override
    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    @Override
    public PdfPageData getPdfPageData() {
        return pageData;
    }

    @Override
    public void closePdfFile() {
        if (document != null) {
            try {
                document.close();
            } catch (final IOException e) {
                org.jpedal.utils.LogWriter.writeLog(e);
            }
            document = null;
        }
    }

    /** nothing to do: PDFBox keeps the file in memory and no temporary file is written */
    @Override
    public void setEncryptTempFiles() {
    }

    @Override
    public void addExternalHandler(final Object handler, final int type) {
        switch (type) {
            case 3:
                formRenderer.setFormFactory((FormFactory) handler);
                break;
            case 5:
                formRenderer.setActionHandler((ActionHandler) handler);
                break;
            case 20:
                display = (DynamicVectorRenderer) handler;
                break;
            case 31:
                errorTracker = (ErrorTracker) handler;
                break;
            default:
                org.jpedal.utils.LogWriter.writeLog("Handler type " + type + " not used");
        }
    }

    @Override
    public AcroRenderer getFormRenderer() {
        return formRenderer;
    }

    @Override
    public Javascript getJavaScript() {
        return javascript;
    }

    @Override
    public PdfObjectReader getIO() {
        return io;
    }

    @Override
    public ObjectStore getObjectStore() {
        return objectStore;
    }

    @Override
    public boolean isForm() {
        return formRenderer.hasForm();
    }

    @Override
    public Object getViewerPreferences() {
        final Map<String, String> prefs = new LinkedHashMap<>();
        final COSDictionary dic = document.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.VIEWER_PREFERENCES);
        if (dic != null) {
            for (final Map.Entry<COSName, COSBase> e : dic.entrySet()) {
                final COSBase value = dic.getDictionaryObject(e.getKey());
                final String text;
                if (value instanceof COSName) {
                    text = ((COSName) value).getName();
                } else if (value instanceof COSString) {
                    text = ((COSString) value).getString();
                } else if (value instanceof COSBoolean) {
                    text = String.valueOf(((COSBoolean) value).getValue());
                } else {
                    text = String.valueOf(value);
                }
                prefs.put(e.getKey().getName(), text);
            }
        }
        return prefs;
    }

    /**
     * The outline as XML: root element PDFOutline, one nested element "title" per outline item with
     * attributes "title" (its text) and "page" (1-based target page, left out when there is none).
     */
    @Override
    public Document getOutlineAsXML() {
        try {
            final Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = xml.createElement("PDFOutline");
            xml.appendChild(root);
            if (document.getDocumentCatalog().getDocumentOutline() != null) {
                addOutlineItems(document.getDocumentCatalog().getDocumentOutline(), root, xml);
            }
            return xml;
        } catch (final ParserConfigurationException e) {
            org.jpedal.utils.LogWriter.writeLog(e);
            return null;
        }
    }

    private void addOutlineItems(final PDOutlineNode node, final Node parent, final Document xml) {
        for (final PDOutlineItem item : node.children()) {
            final Element title = xml.createElement("title");
            title.setAttribute("title", item.getTitle() == null ? "" : item.getTitle());
            try {
                final PDPage target = item.findDestinationPage(document);
                final int index = target == null ? -1 : document.getPages().indexOf(target);
                if (index >= 0) {
                    title.setAttribute("page", String.valueOf(index + 1));
                }
            } catch (final IOException e) {
                org.jpedal.utils.LogWriter.writeLog("Outline item without page: " + e.getMessage());
            }
            parent.appendChild(title);
            addOutlineItems(item, title, xml);
        }
    }

    @Override
    public Object getFileInformationData() {
        final Map<String, String> info = new LinkedHashMap<>();
        final COSDictionary dic = document.getDocumentInformation().getCOSObject();
        for (final String key : new String[]{"Title", "Author", "Subject", "Keywords", "Creator", "Producer", "CreationDate", "ModDate"}) {
            final String value = dic.getString(COSName.getPDFName(key));
            if (value != null) {
                info.put(key, value);
            }
        }
        return info;
    }

    @Override
    public void decodePage(final int page) throws PdfException {
        if (document == null || display == null) {
            throw new PdfException("decodePage needs an open PDF and a display (handler 20)");
        }
        final PDPage pdPage = document.getPage(page - 1);
        final PdfStreamDecoder decoder = new PdfStreamDecoder(decoderCache, errorTracker);
        decoder.setRenderer(display);
        try {
            decoder.decodePage(pdPage, page);
            formRenderer.createDisplayComponentsForPage(page, pdPage, decoder);
        } catch (final IOException e) {
            throw new PdfException("Page " + page + " could not be decoded: " + e.getMessage(), e);
        }
        imagesDecoded = decoder.isImagesDecoded();
        display.flagDecodingFinished();
    }

    @Override
    public boolean getPageDecodeStatus(final int key) {
        return key == 2 && imagesDecoded;
    }

    /** drops what the last page left behind: the display and the image status */
    @Override
    public void flushObjectValues(final boolean reset) {
        display = null;
        imagesDecoded = true;
    }
}
