/*
 * Rewrites every .class file under a directory in place, changing only text in each file's
 * constant pool. main walks the tree and passes each file's bytes to rewrite. rewrite copies the
 * header and walks the pool entry by entry, rewriting only UTF-8 entries and copying all other
 * entries unchanged. It then copies the rest of the file byte for byte. The entry count and the
 * order of entries stay the same, so every pool index elsewhere in the class remains valid.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Maps the pre-AndroidX support-library names in the unpacked classes under args[0]/args[1]
 * (SmartRefreshLayout's AAR on Maven Central is built against them) to their AndroidX classes, as
 * Android's jetifier does: only the class-file constant pool's UTF-8 entries change.
 */
public class Jetify {
    static final String[][] MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/", "androidx/core/widget/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
    };

    public static void main(String[] args) throws IOException {
        // The directory to scan is args[1] resolved under args[0], so both arguments are required.
        Path root = Path.of(args[0], args[1]);
        // A missing directory, or a path that is a regular file, ends the run quietly with nothing
        // changed.
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                // Each file is overwritten with its rewritten bytes. Running the tool twice does
                // nothing more, because no replacement text in MAP contains any of the prefixes it
                // searches for.
                Files.write(f, rewrite(Files.readAllBytes(f)));
            }
        }
    }

    static byte[] rewrite(byte[] in) throws IOException {
        DataInputStream r = new DataInputStream(new java.io.ByteArrayInputStream(in));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(bytes);
        // The magic number is copied first, then the minor and major versions as a single int.
        w.writeInt(r.readInt());
        w.writeInt(r.readInt());
        int count = r.readUnsignedShort();
        w.writeShort(count);
        // The pool count is one more than the number of slots used, so indexes run from 1 to
        // count-1.
        for (int i = 1; i < count; i++) {
            int tag = r.readUnsignedByte();
            w.writeByte(tag);
            if (tag == 1) {
                // readUTF and writeUTF use the same length-prefixed modified UTF-8 format as a
                // class-file CONSTANT_Utf8 entry. Only the string can change, and writeUTF
                // recomputes its length.
                String s = r.readUTF();
                // Replacements run in table order, and that order matters. For
                // "android/support/v4/view/ViewPager", the ViewPager row fires first and gives
                // "androidx/viewpager/widget/ViewPager". With the rows swapped, the general
                // v4/view row would produce "androidx/core/view/ViewPager" instead.
                for (String[] m : MAP) s = s.replace(m[0], m[1]);
                w.writeUTF(s);
                continue;
            }
            // Long and Double take two slots.
            int size = List.of(7, 8, 16, 19, 20).contains(tag) ? 2 : tag == 15 ? 3 : tag == 5 || tag == 6 ? 8 : 4;
            if (tag == 5 || tag == 6) i++;
            w.write(r.readNBytes(size));
        }
        // Everything after the pool is copied through as is, because none of it holds the text
        // being replaced.
        w.write(r.readAllBytes());
        return bytes.toByteArray();
    }
}
