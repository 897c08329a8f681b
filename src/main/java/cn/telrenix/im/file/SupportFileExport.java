/*
 * Copies a received attachment into a downloads directory under a cleaned-up name, so that a
 * failed step does not leave a partial copy under the final name. The source is first copied to a
 * hidden temporary file in the same directory. The final name is then reserved with createNewFile,
 * and the temporary copy is moved onto it by rename or, if that fails, by a second copy. The
 * caller's sessionAccepted check is asked at each stage, and any failure deletes both the reserved
 * name and the temporary file.
 */
package cn.telrenix.im.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

final class SupportFileExport {
    private SupportFileExport() {
    }

    /**
     * Reduces a requested name to one file name. Backslashes become slashes, only the last segment
     * is kept, it is trimmed, and control characters and :*?"<>| become underscores. Null, empty,
     * "." and ".." fall back to "attachment". Names over 56 code points keep their first 44 plus a
     * 1–10 character alphanumeric extension, so a 70-code-point name ending ".pdf" becomes 44 + 4
     * = 48. offsetByCodePoints keeps a surrogate pair from being split.
     */
    static String displayName(String requested) {
        if (requested == null) return "attachment";
        String clean = requested.replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) clean = clean.substring(slash + 1);
        clean = clean.trim().replaceAll("[\\p{Cntrl}:*?\"<>|]", "_");
        if (clean.isEmpty() || ".".equals(clean) || "..".equals(clean)) return "attachment";
        if (clean.codePointCount(0, clean.length()) <= 56) return clean;
        int dot = clean.lastIndexOf('.');
        String suffix = dot >= 0 && clean.substring(dot).matches("\\.[a-zA-Z0-9]{1,10}")
                ? clean.substring(dot) : "";
        String prefix = clean.substring(0, clean.offsetByCodePoints(0, 44));
        return prefix + suffix;
    }

    /**
     * Static synchronized, so exports through this class run one at a time. An empty or missing
     * source is rejected before anything is written.
     */
    static synchronized File toLegacyDownloads(File source, File directory, String requestedName,
                                               BooleanSupplier sessionAccepted) throws IOException {
        if (!sessionAccepted.getAsBoolean() || !source.isFile() || source.length() == 0L) {
            throw new IOException("Attachment unavailable");
        }
        File root = directory.getCanonicalFile();
        // mkdirs returns false if the directory appeared in the meantime, so isDirectory is
        // checked a second time before giving up.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new IOException("Downloads unavailable");
        }
        // The temporary file is placed in the target directory so the later renameTo stays within
        // one directory.
        File staged = File.createTempFile(".changji-export-", ".part", root);
        try {
            // The length is captured once before copying; a copy that returns a different count,
            // for example because the source changed, counts as a failure.
            long length = source.length();
            if (copy(source, staged) != length || !sessionAccepted.getAsBoolean()) {
                throw new IOException("Attachment unavailable");
            }
            String safeName = displayName(requestedName);
            File target = new File(root, safeName);
            // createNewFile reserves the name atomically. On a collision, a random 8-character
            // prefix is tried once, for example "3f2a9c1d_report.pdf". A second collision throws
            // before the inner try, so an existing file is never deleted.
            if (!target.createNewFile()) {
                target = new File(root, UUID.randomUUID().toString().substring(0, 8)
                        + "_" + safeName);
                if (!target.createNewFile()) throw new IOException("Could not reserve attachment name");
            }
            boolean published = false;
            try {
                if (!sessionAccepted.getAsBoolean()) throw new IOException("Attachment unavailable");
                // If the rename fails, the staged bytes are copied over the reserved empty file
                // instead.
                if (!staged.renameTo(target)) {
                    if (copy(staged, target) != length) throw new IOException("Could not publish attachment");
                }
                if (!sessionAccepted.getAsBoolean()) throw new IOException("Attachment unavailable");
                published = true;
                return target;
            } finally {
                // On any failure this removes the reserved target, including the empty
                // placeholder.
                if (!published) target.delete();
            }
        } finally {
            // After a successful rename the staged path no longer exists, so this delete only has
            // effect on failure or after the copy fallback.
            staged.delete();
        }
    }

    /**
     * Streams in 32 KiB chunks and returns the total bytes written; FileOutputStream truncates
     * whatever the target held.
     */
    private static long copy(File source, File target) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32 * 1024];
            long count = 0L;
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
                count += read;
            }
            return count;
        }
    }
}
