package com.SoldeBex.Tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Tools_StringsTest {

    @Test
    void cleaning() {
        assertEquals("-1000.5", Tools_Strings.removeSpace(" -1 000.5\t"));
        assertEquals("Line 12 a", Tools_Strings.removeCrap(" \"Line\u0007 12' a\u00e9 "));
        assertEquals("my_file_1", Tools_Strings.removeCrap("my file/1", true));
        assertEquals("", Tools_Strings.removeCrap(null));
        assertEquals("a.TXT", Tools_Strings.confirmSuffix("a.TXT", "txt"));
        assertEquals("a.txt", Tools_Strings.confirmSuffix("a", ".txt"));
        assertEquals("x", Tools_Strings.removeFileSuffix("x.sgy"));
        assertEquals("dir.v1/file", Tools_Strings.removeFileSuffix("dir.v1/file"));
    }

    @Test
    void formatting() {
        assertEquals("2.50", Tools_Strings.getString(2.5f, 2));
        assertEquals("0.1", Tools_Strings.getString(0.1f, 1));
        assertEquals("-3", Tools_Strings.getString(-2.6, 0));
        assertEquals("00:59", Tools_Strings.runTimeMessage(59));
        assertEquals("01:02:03", Tools_Strings.runTimeMessage(3723));
        assertEquals("1 d 01:01:01", Tools_Strings.runTimeMessage(90061));
        assertEquals("00:00", Tools_Strings.runTimeMessage(-5));
    }
}
