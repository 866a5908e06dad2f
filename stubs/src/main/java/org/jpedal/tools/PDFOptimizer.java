/*
 * Stand-in for the PDF engine's file rewriter (org.jpedal.tools.PDFOptimizer) over PDFBox: loads a
 * file with its page list, keeps only the given pages, cuts what pointed at the others (outline
 * entries, destinations, links, the open action, form fields, the structure tree) and writes the
 * file again, an encrypted one encrypted again with its permissions. A full save writes only the
 * objects still reachable, so dropped pages leave the file.
 */
package org.jpedal.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDestinationDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDDestinationOrAction;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.jpedal.io.annotation.utils.AnnotInfo;
import org.jpedal.io.annotation.utils.AnnotOREF;

public final class PDFOptimizer {

    private PDFOptimizer() {
    }

    public static AnnotInfo loadFile(final File file) throws IOException {
        final PDDocument doc = Loader.loadPDF(file);
        final List<AnnotOREF> pages = new ArrayList<>();
        for (final PDPage page : doc.getPages()) {
            pages.add(new AnnotOREF(page));
        }
        return new AnnotInfo(doc, pages.toArray(new AnnotOREF[0]));
    }

    /** Keeps only keptPages in the file and cuts every reference the other pages leave behind. */
    public static void removeUnusedObjects(final AnnotInfo info, final AnnotOREF[] keptPages) throws IOException {
        final PDDocument doc = info.mainBuffer;
        final Set<COSDictionary> kept = identitySet();
        for (final AnnotOREF ref : keptPages) {
            kept.add(ref.page.getCOSObject());
        }
        final List<PDPage> deletedPages = new ArrayList<>();
        for (final PDPage page : doc.getPages()) {
            if (!kept.contains(page.getCOSObject())) {
                deletedPages.add(page);
            }
        }
        if (deletedPages.isEmpty()) {
            return;
        }
        final Set<COSDictionary> deleted = identitySet();
        final Set<COSDictionary> annotsOnDeleted = identitySet();
        for (final PDPage page : deletedPages) {
            deleted.add(page.getCOSObject());
            final COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            for (int i = 0; annots != null && i < annots.size(); i++) {
                if (annots.getObject(i) instanceof COSDictionary) {
                    annotsOnDeleted.add((COSDictionary) annots.getObject(i));
                }
            }
        }
        final PDDocumentCatalog catalog = doc.getDocumentCatalog();

        // targets are resolved while the named destinations still exist
        if (catalog.getDocumentOutline() != null) {
            pruneOutline(catalog.getDocumentOutline(), catalog, deleted);
        }
        for (final AnnotOREF ref : keptPages) {
            final List<PDAnnotation> annotations = ref.page.getAnnotations();
            final List<PDAnnotation> keptAnnotations = new ArrayList<>();
            for (final PDAnnotation annotation : annotations) {
                if (!(annotation instanceof PDAnnotationLink)
                        || !leadsTo(((PDAnnotationLink) annotation).getDestination(), catalog, deleted)
                        && !leadsTo(((PDAnnotationLink) annotation).getAction(), catalog, deleted)) {
                    keptAnnotations.add(annotation);
                }
            }
            if (keptAnnotations.size() < annotations.size()) {
                ref.page.setAnnotations(keptAnnotations);
            }
        }
        if (leadsTo(catalog.getOpenAction(), catalog, deleted)) {
            catalog.getCOSObject().removeItem(COSName.OPEN_ACTION);
        }

        final PDDocumentNameDestinationDictionary dests = catalog.getDests();
        if (dests != null) {
            for (final COSName name : new ArrayList<>(dests.getCOSObject().keySet())) {
                if (leadsTo(dests.getDestination(name.getName()), catalog, deleted)) {
                    dests.getCOSObject().removeItem(name);
                }
            }
        }
        if (catalog.getNames() != null && catalog.getNames().getDests() != null) {
            pruneNames(catalog.getNames().getDests(), deleted);
        }

        final COSDictionary acroForm = catalog.getCOSObject().getCOSDictionary(COSName.ACRO_FORM);
        if (acroForm != null) {
            final Set<COSDictionary> removedFields = identitySet();
            pruneFields(acroForm.getCOSArray(COSName.FIELDS), annotsOnDeleted, deleted, removedFields);
            pruneFields(acroForm.getCOSArray(COSName.CO), annotsOnDeleted, deleted, removedFields);
        }

        // the structure tree points at every page (/Pg); dropped rather than rebuilt
        catalog.getCOSObject().removeItem(COSName.STRUCT_TREE_ROOT);

        for (final PDPage page : deletedPages) {
            doc.getPages().remove(page);
        }
    }

    /**
     * The file's bytes. An encrypted file (opened with its empty user password) keeps its permissions under
     * the same key length, with a new owner password that is not kept.
     */
    public static byte[] createFileBytes(final AnnotInfo info) throws IOException {
        final PDDocument doc = info.mainBuffer;
        if (doc.isEncrypted()) {
            final StandardProtectionPolicy policy = new StandardProtectionPolicy(UUID.randomUUID().toString(), "", doc.getCurrentAccessPermission());
            policy.setEncryptionKeyLength(doc.getEncryption().getLength());
            doc.protect(policy);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        info.mainBuffer.save(out);
        return out.toByteArray();
    }

    private static Set<COSDictionary> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /** Whether a destination or GoTo action, named or explicit, leads to one of the given pages. */
    private static boolean leadsTo(PDDestinationOrAction target, final PDDocumentCatalog catalog, final Set<COSDictionary> pages) throws IOException {
        if (target instanceof PDActionGoTo) {
            target = ((PDActionGoTo) target).getDestination();
        }
        if (target instanceof PDNamedDestination) {
            target = catalog.findNamedDestinationPage((PDNamedDestination) target);
        }
        return target instanceof PDPageDestination && ((PDPageDestination) target).getPage() != null
                && pages.contains(((PDPageDestination) target).getPage().getCOSObject());
    }

    /**
     * Unlinks the items that lead to a deleted page (an item with children keeps them and loses only its
     * target), drops links to the structure tree and sets /Count again; returns the visible items below node.
     */
    private static int pruneOutline(final PDOutlineNode node, final PDDocumentCatalog catalog, final Set<COSDictionary> deleted) throws IOException {
        int visible = 0;
        for (PDOutlineItem item = node.getFirstChild(), next; item != null; item = next) {
            next = item.getNextSibling();
            final COSDictionary dict = item.getCOSObject();
            dict.removeItem(COSName.SE);
            final int below = pruneOutline(item, catalog, deleted);
            if (leadsTo(item.getDestination(), catalog, deleted) || leadsTo(item.getAction(), catalog, deleted)) {
                dict.removeItem(COSName.DEST);
                dict.removeItem(COSName.A);
                if (!item.hasChildren()) {
                    final PDOutlineItem prev = item.getPreviousSibling();
                    (prev == null ? node.getCOSObject() : prev.getCOSObject()).setItem(prev == null ? COSName.FIRST : COSName.NEXT, next);
                    (next == null ? node.getCOSObject() : next.getCOSObject()).setItem(next == null ? COSName.LAST : COSName.PREV, prev);
                    continue;
                }
            }
            visible += 1 + (item.isNodeOpen() ? below : 0);
        }
        if (!node.hasChildren()) {
            node.getCOSObject().removeItem(COSName.COUNT);
        } else {
            node.getCOSObject().setInt(COSName.COUNT, node instanceof PDDocumentOutline || node.isNodeOpen() ? visible : -visible);
        }
        return visible;
    }

    private static <T extends PDPageDestination> void pruneNames(final PDNameTreeNode<T> node, final Set<COSDictionary> deleted) throws IOException {
        if (node.getKids() != null) {
            for (final PDNameTreeNode<T> kid : node.getKids()) {
                pruneNames(kid, deleted);
            }
        }
        final Map<String, T> names = node.getNames();
        if (names != null) {
            final Map<String, T> keptNames = new LinkedHashMap<>();
            names.forEach((name, dest) -> {
                if (dest == null || dest.getPage() == null || !deleted.contains(dest.getPage().getCOSObject())) {
                    keptNames.put(name, dest);
                }
            });
            if (keptNames.size() < names.size()) {
                node.setNames(keptNames);
            }
        }
    }

    /**
     * Removes from fields the entries whose widgets all sat on deleted pages (listed in their /Annots or
     * naming one as /P), and returns whether no entry is left; removed records each field taken out.
     */
    private static boolean pruneFields(final COSArray fields, final Set<COSDictionary> annotsOnDeleted, final Set<COSDictionary> deleted,
                                       final Set<COSDictionary> removed) {
        if (fields == null || fields.size() == 0) {
            return false;
        }
        for (int i = fields.size() - 1; i >= 0; i--) {
            final COSBase entry = fields.getObject(i);
            if (entry instanceof COSDictionary) {
                final COSDictionary field = (COSDictionary) entry;
                final boolean gone = removed.contains(field) || (field.containsKey(COSName.KIDS)
                        ? pruneFields(field.getCOSArray(COSName.KIDS), annotsOnDeleted, deleted, removed)
                        : annotsOnDeleted.contains(field) || deleted.contains(field.getCOSDictionary(COSName.P)));
                if (gone) {
                    removed.add(field);
                    fields.remove(i);
                }
            }
        }
        return fields.size() == 0;
    }
}
