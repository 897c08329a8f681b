package cn.telrenix.im.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SupportFileExportTest {
    @Test
    public void displayNameKeepsASafeLastSegment() {
        assertEquals("attachment", SupportFileExport.displayName(null));
        assertEquals("attachment", SupportFileExport.displayName(" "));
        assertEquals("attachment", SupportFileExport.displayName("a/.."));
        assertEquals("attachment", SupportFileExport.displayName("dir\\."));
        assertEquals("c.pdf", SupportFileExport.displayName("a/b\\c.pdf"));
        assertEquals("a_b_c_.txt", SupportFileExport.displayName(" a:b*c\u0007.txt "));
    }

    @Test
    public void longNamesKeep44CodePointsAndAShortSuffix() {
        String name = "x".repeat(56) + ".pdf";
        assertEquals("x".repeat(44) + ".pdf", SupportFileExport.displayName(name));
        assertEquals("y".repeat(56), SupportFileExport.displayName("y".repeat(56)));
        assertEquals("z".repeat(44), SupportFileExport.displayName("z".repeat(50) + ".tar-gz!"));
        String emoji = "\uD83D\uDCC4".repeat(60) + ".doc";
        assertEquals("\uD83D\uDCC4".repeat(44) + ".doc", SupportFileExport.displayName(emoji));
    }
}
