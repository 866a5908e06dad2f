/*
 * Stand-in for the PDF engine's document JavaScript holder (org.jpedal.objects.Javascript): one per open
 * document, handed to the form factory with its display. It reads, with PDFBox, the document-level scripts
 * (the JavaScript name tree) and the JavaScript actions of form fields: the field's or its widget's action
 * (A) and additional actions (AA: K, F, V, C, Fo, Bl, D, U, E, X).
 */
package org.jpedal.objects;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.StringUtils;

public class Javascript {

    private final PDDocument document;
    private Map<String, String> documentScripts;

    public Javascript(final PDDocument document) {
        this.document = document;
    }

    /** document-level scripts by name, in name tree order */
    private Map<String, String> getDocumentScripts() {
        if (documentScripts == null) {
            documentScripts = new LinkedHashMap<>();
            final PDDocumentNameDictionary names = document == null ? null : document.getDocumentCatalog().getNames();
            final PDJavascriptNameTreeNode tree = names == null ? null : names.getJavaScript();
            if (tree != null) {
                try {
                    addScripts(tree, documentScripts);
                } catch (final IOException e) {
                    LogWriter.writeLog("Document JavaScript not read: " + e.getMessage());
                }
            }
        }
        return documentScripts;
    }

    private static void addScripts(final PDJavascriptNameTreeNode node, final Map<String, String> scripts) throws IOException {
        final Map<String, PDActionJavaScript> names = node.getNames();
        if (names != null) {
            names.forEach((name, action) -> scripts.put(name, action.getAction() == null ? "" : action.getAction()));
        }
        if (node.getKids() != null) {
            for (final Object kid : node.getKids()) {
                addScripts((PDJavascriptNameTreeNode) kid, scripts);
            }
        }
    }

    /** the document-level script of that name; with null all of them, one after the other ("" when none) */
    public String getJavaScript(final String name) {
        if (name == null) {
            return String.join("\n", getDocumentScripts().values());
        }
        return getDocumentScripts().get(name);
    }

    public Collection<String> getJavaScriptNameEntries() {
        return new ArrayList<>(getDocumentScripts().keySet());
    }

    /**
     * The JavaScript the field runs on a trigger, or null.
     *
     * @param fieldName fully qualified or partial field name, or the object reference ("num gen R") of the field or widget
     * @param triggerKey 17 (the action A) or an additional-action key: K, C2 (the calculate entry C), V, F, Fo, D, U, E, X, Bl
     */
    public String getJavascriptCommand(final String fieldName, final int triggerKey) {
        final PDAcroForm form = document == null ? null : document.getDocumentCatalog().getAcroForm(null);
        if (form == null || fieldName == null) {
            return null;
        }
        final String trigger = triggerKey == 4866 ? "C" : PdfDictionary.showAsConstant(triggerKey).substring("PdfDictionary.".length());
        for (final PDField field : form.getFieldTree()) {
            final List<COSDictionary> owners = new ArrayList<>();
            owners.add(field.getCOSObject());
            boolean matches = fieldName.equals(field.getFullyQualifiedName()) || fieldName.equals(field.getPartialName())
                    || fieldName.equals(ref(field.getCOSObject()));
            for (final PDAnnotationWidget widget : field.getWidgets()) {
                owners.add(widget.getCOSObject());
                matches |= fieldName.equals(ref(widget.getCOSObject()));
            }
            if (matches) {
                for (final COSDictionary owner : owners) {
                    final COSDictionary action = "A".equals(trigger) ? owner.getCOSDictionary(COSName.A)
                            : getActions(owner, trigger);
                    final String script = getScript(action);
                    if (script != null) {
                        return script;
                    }
                }
                return null;
            }
        }
        return null;
    }

    private static COSDictionary getActions(final COSDictionary owner, final String trigger) {
        final COSDictionary aa = owner.getCOSDictionary(COSName.AA);
        return aa == null ? null : aa.getCOSDictionary(COSName.getPDFName(trigger));
    }

    private static String getScript(final COSDictionary action) {
        if (action == null || !"JavaScript".equals(action.getNameAsString(COSName.S))) {
            return null;
        }
        final COSBase js = action.getDictionaryObject(COSName.JS);
        if (js instanceof COSStream) {
            try (InputStream in = ((COSStream) js).createInputStream()) {
                return StringUtils.getTextString(in.readAllBytes(), true);
            } catch (final IOException e) {
                return null;
            }
        }
        return action.getString(COSName.JS);
    }

    private static String ref(final COSDictionary dictionary) {
        final COSObjectKey key = dictionary.getKey();
        return key == null ? null : key.getNumber() + " " + key.getGeneration() + " R";
    }
}
