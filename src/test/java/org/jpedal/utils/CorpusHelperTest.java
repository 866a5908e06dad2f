/*
 * Checks that a tracked document is copied into a corpus folder under its own name, and that its
 * absolute path is written to file-list.txt only once even when the copy is requested twice.
 */
package org.jpedal.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CorpusHelperTest {

    @Test
    void copiesTheTrackedDocumentOnceAndListsIt(@TempDir final Path dir) throws Exception {
        final File doc = dir.resolve("doc.pdf").toFile();
        Files.write(doc.toPath(), "%PDF-1.4 test".getBytes(StandardCharsets.UTF_8));
        final File out = dir.resolve("corpus").toFile();

        CorpusHelper.trackFile(doc);
        try {
            CorpusHelper.copyCurrentDocumentTo(out);
            // The second call must add no second list entry and no second copy; the exact list
            // content checked below proves this.
            CorpusHelper.copyCurrentDocumentTo(out);
        } finally {
            // Untracking runs in finally so that, even if a copy throws, the document is no longer
            // tracked for other tests.
            CorpusHelper.untrackFile(doc);
        }

        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(new File(out, "doc.pdf").toPath()));
        // One newline-terminated line, with no duplicate left by the second call.
        assertEquals(doc.getAbsolutePath() + '\n',
                new String(Files.readAllBytes(new File(out, "file-list.txt").toPath()), StandardCharsets.UTF_8));
    }
}
