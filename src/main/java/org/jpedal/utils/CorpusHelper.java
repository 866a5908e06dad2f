/*
 * Copies each thread's current file into an output directory and appends its absolute path to
 * file-list.txt there, skipping files already recorded in hits. The file must be registered with
 * trackFile on the same thread that later calls copyCurrentDocumentTo, since lookups use the
 * calling thread's id.
 */
package org.jpedal.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CorpusHelper {

    private CorpusHelper() {

    }
    
    // files already copied
    private final static Map<File,Boolean> hits = new ConcurrentHashMap<>();
    private static final Map<Long, File> files = new ConcurrentHashMap<>();

    public static void trackFile(File file){
        files.put(Thread.currentThread().getId(), file);
    }

    public static void untrackFile(File file){
        // The two-argument remove clears the entry only while it still maps to this file, so it
        // cannot undo a newer trackFile call on the same thread.
        files.remove(Thread.currentThread().getId(), file);
    }
    
    // current file is tracked per thread
    public static void copyCurrentDocumentTo(File outDir){
        outDir.mkdirs();
        final File currentFile = files.get(Thread.currentThread().getId());

        // trackFile must run first on this thread, because a null currentFile makes containsKey
        // throw NullPointerException.
        if (!hits.containsKey(currentFile)) {
            hits.put(currentFile, true);
            try {
                // write list of files
                writeAppendedPlainTextFile(new File(outDir, "file-list.txt"),
                    currentFile.getAbsolutePath() + '\n');
                // copy in file
                File target = new File(outDir, currentFile.getName());
                // Files with the same name from different directories overwrite one another here,
                // though the list keeps both paths.
                Files.copy(currentFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LogWriter.writeLog(e);
            }
        }

    }
    
    private static void writeAppendedPlainTextFile(final File file, final String content) throws IOException {
        // Append mode adds one line per file instead of overwriting the list.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file, true))) {
            outputStream.write(content.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        }
    }
}
