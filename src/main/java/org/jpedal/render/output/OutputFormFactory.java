/*
 * Gives the form factories that write a page's form fields and annotations their shared state and
 * helpers, while every FormFactory callback returns null or false, so a subclass overrides only
 * what it writes. reset() must run before any helper that reads page data or the object reader,
 * and output must be set before getFormPosition() or writeFileCheckingCache() use it. The helpers
 * walk a widget's dictionaries to choose between annotation and field, find its action, and reach
 * rich media assets and their embedded streams. One helper pulls the visible text out of an
 * appearance stream with a small tokenizer over its bytes. writtenFiles is not touched by reset(),
 * so a file is written at most once for the life of the factory.
 */
package org.jpedal.render.output;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.actions.ActionHandler;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;

/**
 * Base of the form factories that write a page's annotations and form fields for an OutputDisplay. The
 * decoder calls reset() with the document's form resources before each page, and setDVR() with the
 * page's display. Every field callback returns null here; subclasses override what they write.
 */
public abstract class OutputFormFactory implements FormFactory {

    // dictionary keys
    private static final int A = 17, AA = 4369, U = 37, EF = 5398, F = 22, FT = 5668, Ff = 5686, Parent = 1110793845;
    private static final int RichMediaContent = -1263082253, Assets = 1127568774, Names = 826094945;
    private static final int Btn = 1197118;
    private static final int AP = 4384, N = 30, AS = 4387;
    /** the Pushbutton bit (17) of a field's Ff flags */
    private static final int PUSHBUTTON = 1 << 16;

    /**
     * Read for its scaling, IO and root directory; it is null until set, so the helpers that use
     * it must not run before then.
     */
    protected OutputDisplay output;
    /**
     * Set by reset(); getFormPosition reads page sizes from it.
     */
    protected PdfPageData pageData;
    /**
     * Set by reset(); getRichMediaFile resolves references through it.
     */
    protected PdfObjectReader currentPdfFile;
    /** the AcroForm's default resources (DR), or null */
    protected PdfObject AcroRes;
    /** the AcroForm's calculation order: byte[] object references, or null */
    protected Object[] CO;

    /**
     * Keys of streams already written: an object reference, or the relative path for an object
     * with an empty reference. It is never cleared, so it spans every page this factory handles.
     */
    private final Set<String> writtenFiles = new HashSet<>();

    @Override
    public void reset(final Object[] formResources, final ActionHandler actionHandler, final PdfPageData pageData, final PdfObjectReader currentPdfFile) {
        // formResources is read by position, with index 0 the DR dictionary and index 1 the CO
        // array, so it must hold at least two entries of those types or this throws.
        this.AcroRes = (PdfObject) formResources[0];
        this.CO = (Object[]) formResources[1];
        this.pageData = pageData;
        this.currentPdfFile = currentPdfFile;
    }

    /**
     * The action handler the decoder is given; none by default.
     */
    public ActionHandler getActionHandler() {
        return null;
    }

    /**
     * Position {x, y, w, h} of the form object in output pixels, from the top left of the page.
     */
    protected int[] getFormPosition(final FormObject formObject, final boolean hasBorder, final int page) {
        // Uses the display's current scaling, so the result follows any change of scaling between
        // pages.
        return ElementPositioner.getFormPosition(pageData, output.getScaling(), formObject, hasBorder, page);
    }

    /**
     * A widget is written as a plain clickable annotation when it has an action and is a push button
     * or no form field at all; other widgets are form fields.
     */
    protected boolean allowWidgetAsNonFormsAnnotation(final FormObject formObject) {
        // Without an action there is nothing to click, so such a widget stays a form field.
        if (getWidgetAction(formObject) == null) {
            return false;
        }
        int fieldType = -1;
        int flags = 0;
        // FT and Ff are inherited in PDF, so the loop climbs the Parent chain and the nearest
        // object that sets each one wins. Example: a kid with no FT under a parent with FT Btn and
        // Ff 65536 gives fieldType Btn and the Pushbutton bit, so it becomes an annotation.
        for (PdfObject obj = formObject; obj != null; obj = obj.getDictionary(Parent)) {
            if (fieldType == -1) {
                fieldType = obj.getNameAsConstant(FT);
            }
            // Only a positive Ff is taken, so an object whose Ff is 0 or below leaves the search
            // going up the chain.
            if (flags == 0 && obj.getInt(Ff) > 0) {
                flags = obj.getInt(Ff);
            }
        }
        // fieldType stays -1 when no object in the chain gave another value, so the widget is not
        // a form field at all.
        return fieldType == -1 || (fieldType == Btn && (flags & PUSHBUTTON) != 0);
    }

    /**
     * The widget's action (A), else its mouse-up action (AA U), or null.
     */
    protected PdfObject getWidgetAction(final FormObject formObject) {
        // A takes precedence over AA, and from AA only the U entry is used; other triggers are
        // ignored.
        final PdfObject action = formObject.getDictionary(A);
        if (action != null) {
            return action;
        }
        final PdfObject additionalActions = formObject.getDictionary(AA);
        return additionalActions == null ? null : additionalActions.getDictionary(U);
    }

    /**
     * The assets of a rich media annotation: pairs of file name and file specification reference.
     */
    protected PdfArrayIterator getRichMediaNames(final FormObject formObject) {
        // Any missing step gives null rather than an empty iterator, so callers must check for
        // null.
        final PdfObject content = formObject.getDictionary(RichMediaContent);
        final PdfObject assets = content == null ? null : content.getDictionary(Assets);
        return assets == null ? null : assets.getMixedArray(Names);
    }

    /**
     * The embedded file stream of the file specification with this reference, or null.
     */
    protected PdfObject getRichMediaFile(final String objRef) {
        // The stream is the F entry of the EF dictionary, so a file specification without an
        // embedded F gives null.
        final PdfObject fileSpec = currentPdfFile.readObject(objRef);
        final PdfObject embedded = fileSpec == null ? null : fileSpec.getDictionary(EF);
        return embedded == null ? null : embedded.getDictionary(F);
    }

    /**
     * Writes the decoded stream to relPath under the output root, once per key object.
     */
    protected void writeFileCheckingCache(final PdfObject key, final String relPath, final PdfObject stream) {
        // The key is recorded before decoding, so a stream whose decoded data is null is still
        // marked as done and is not tried again. A null stream returns before any key is recorded.
        if (stream == null || !writtenFiles.add(key.getObjectRefAsString().isEmpty() ? relPath : key.getObjectRefAsString())) {
            return;
        }
        final byte[] data = stream.getDecodedStream();
        if (data != null) {
            // relPath is used as given, under output.rootDir, through the display's IO.
            output.getIO().writeFileFromStream(output.rootDir, relPath, new ByteArrayInputStream(data));
        }
    }

    /**
     * The text the field's normal appearance shows (the string operands of its text operators Tj, TJ, '
     * and "), or null when it shows none. A check box or radio button's appearance is the one of its current
     * state (AS).
     */
    protected String readAPimagesForText(final FormObject formObject) {
        // When N has no decoded stream it is taken as a dictionary of states, and the entry named
        // by AS is used. Example: a check box with AS Yes reads N's Yes stream; without AS the
        // result is null.
        PdfObject appearance = formObject.getDictionary(AP).getDictionary(N);
        if (appearance != null && appearance.getDecodedStream() == null) {
            final String state = formObject.getName(AS);
            appearance = state == null ? null : appearance.getDictionary(PdfDictionary.getIntKey(state));
        }
        final byte[] content = appearance == null ? null : appearance.getDecodedStream();
        if (content == null) {
            return null;
        }
        // text collects the result; pending holds the string operands seen since the last
        // operator, because in a content stream the operands come before their operator.
        final StringBuilder text = new StringBuilder();
        final StringBuilder pending = new StringBuilder();
        int i = 0;
        while (i < content.length) {
            final char c = (char) (content[i] & 0xFF);
            if (c == '(') {
                i = readLiteral(content, i + 1, pending);
            } else if (c == '<' && i + 1 < content.length && content[i + 1] != '<') {
                i = readHex(content, i + 1, pending);
            } else if (c == '%') {
                while (i < content.length && content[i] != '\n' && content[i] != '\r') {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '\'' || c == '"') {
                final int start = i;
                while (i < content.length && (Character.isLetter((char) (content[i] & 0xFF)) || content[i] == '\'' || content[i] == '"' || content[i] == '*')) {
                    i++;
                }
                final String operator = new String(content, start, i - start, StandardCharsets.ISO_8859_1);
                if ("Tj".equals(operator) || "TJ".equals(operator) || "'".equals(operator) || "\"".equals(operator)) {
                    // ' and " move to the next line before showing, so they start a new line in
                    // the result, while Tj and TJ join onto the current one. Example: (Hello) Tj
                    // (World) ' gives "Hello", a line break, then "World".
                    if (text.length() > 0 && !"TJ".equals(operator) && !"Tj".equals(operator)) {
                        text.append('\n');
                    }
                    text.append(pending);
                }
                pending.setLength(0);
            } else {
                i++;
            }
        }
        // Whitespace alone counts as no text and gives null.
        final String result = text.toString().trim();
        return result.isEmpty() ? null : result;
    }

    /** reads a literal string from just after its '(' into text; returns the index after its ')' */
    private static int readLiteral(final byte[] content, int i, final StringBuilder text) {
        // depth counts unescaped parentheses, because balanced pairs may appear inside a literal
        // without escapes.
        int depth = 1;
        while (i < content.length) {
            char c = (char) (content[i++] & 0xFF);
            // A backslash at the very end of content is kept as a plain backslash.
            if (c == '\\' && i < content.length) {
                c = (char) (content[i++] & 0xFF);
                // Up to three octal digits make one char, e.g. \101 gives 65, 'A'. A value above
                // 255 is masked to its low byte.
                if (c >= '0' && c <= '7') {
                    int code = c - '0';
                    for (int n = 0; n < 2 && i < content.length && content[i] >= '0' && content[i] <= '7'; n++) {
                        code = code * 8 + content[i++] - '0';
                    }
                    c = (char) (code & 0xFF);
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 'r') {
                    c = '\r';
                } else if (c == 't') {
                    c = '\t';
                } else if (c == '\n' || c == '\r') {
                    continue;
                }
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                break;
            }
            text.append(c);
        }
        // i already points past the ')', since it was advanced when that byte was read.
        return i;
    }

    /** reads a hex string from just after its '<' into text; returns the index after its '>' */
    private static int readHex(final byte[] content, int i, final StringBuilder text) {
        final StringBuilder hex = new StringBuilder();
        while (i < content.length && content[i] != '>') {
            // Whitespace and other bytes that are not hex digits are skipped.
            if (Character.digit(content[i], 16) >= 0) {
                hex.append((char) content[i]);
            }
            i++;
        }
        // An odd final digit is padded with 0, e.g. <41 4> gives 0x41 and 0x40, "A@".
        if (hex.length() % 2 == 1) {
            hex.append('0');
        }
        for (int n = 0; n < hex.length(); n += 2) {
            // Each byte becomes one char, so a two-byte encoding comes out as a pair of chars.
            text.append((char) Integer.parseInt(hex.substring(n, n + 2), 16));
        }
        // Steps over the '>'. Without one, the index is past the end and the caller's loop stops.
        return i + 1;
    }

    @Override
    public boolean flattenForm(final FormObject formObject) {
        return false;
    }

    /**
     * This and each callback below return null here unless a subclass overrides them.
     */
    @Override
    public Object annotationButton(final FormObject formObject) {
        return null;
    }

    @Override
    public Object pushBut(final FormObject formObject) {
        return null;
    }

    @Override
    public Object radioBut(final FormObject formObject) {
        return null;
    }

    @Override
    public Object checkBoxBut(final FormObject formObject) {
        return null;
    }

    @Override
    public Object singleLineText(final FormObject formObject) {
        return null;
    }

    @Override
    public Object singleLinePassword(final FormObject formObject) {
        return null;
    }

    @Override
    public Object multiLineText(final FormObject formObject) {
        return null;
    }

    @Override
    public Object multiLinePassword(final FormObject formObject) {
        return null;
    }

    @Override
    public Object comboBox(final FormObject formObject) {
        return null;
    }

    @Override
    public Object listField(final FormObject formObject) {
        return null;
    }

    @Override
    public Object signature(final FormObject formObject) {
        return null;
    }
}
