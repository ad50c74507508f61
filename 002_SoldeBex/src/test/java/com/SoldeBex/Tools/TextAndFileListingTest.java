/*
 * Checks the text splitting, number formatting and name cleaning in Tools_Strings and the file
 * listing in Tools_FileSystem, each against exact expected output for inputs like those in import
 * files.
 */
package com.SoldeBex.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextAndFileListingTest {

    @Test
    void delimitedLinesAreSplitAsImportFilesNeed() {
        // CSV rows: empty fields stay, quotes protect the separator, unquoted fields are trimmed
        assertEquals(List.of("1", "", "x, y", "say \"hi\"", ""),
                Tools_Strings.tokenizer_improved(" 1 ,,\"x, y\",\"say \"\"hi\"\"\",", ','));
        // Doubled quotes inside a quoted field become one, and a trailing separator adds a final
        // empty field, which gives the five fields above. Quoted blanks are kept, so " 12 " keeps
        // both spaces, and any character, here '=', can separate.
        assertEquals(List.of("col", " 12 "), Tools_Strings.tokenizer_improved("col=\" 12 \"", '='));
        // header line: every comma separates when empty fields are kept
        assertEquals(List.of("X", "", "Y"), Tools_Strings.tokenizer_comma(" X ,, Y", true));
        assertEquals(List.of("X", "Y"), Tools_Strings.tokenizer_comma(" X ,, Y", false));
        // blank-separated tables: runs of blanks and tabs are one separator
        assertEquals(List.of("10.5", "200", "3"), Tools_Strings.tokenizer_space("  10.5 \t 200  3 ", false));
        // With the flag true each blank separates, so two blanks leave an empty field between a
        // and b.
        assertEquals(List.of("a", "", "b"), Tools_Strings.tokenizer_space("a  b", true));
        // The one-argument form splits on tabs, blanks and the line end alike.
        assertEquals(List.of("LINK", "12", "100.0"), Tools_Strings.tokenizer("LINK\t12   100.0\n"));
        // The empty piece between the two colons is dropped when the flag is false.
        assertEquals(List.of("/a/b.jar", "/c"), Tools_Strings.tokenizer("/a/b.jar::/c", ":", false));
        // An empty delimiter leaves the whole text as one token.
        assertEquals(List.of("shot_12.sgy"), Tools_Strings.tokenizer("shot_12.sgy", "", false));
        // null gives an empty list instead of an exception.
        assertTrue(Tools_Strings.tokenizer(null).isEmpty());
        assertTrue(Tools_Strings.tokenizer_improved(null, ',').isEmpty());
    }

    @Test
    void rangeValuesGetDecimalsFromTheRange() {
        // The range sets the decimals: range 1000 gives none (1234.4 becomes 1234), range 2 gives
        // three, and range 0.01 gives five.
        assertEquals("1234", Tools_Strings.doubleToString(1234.4, 1000.0));
        assertEquals("0.125", Tools_Strings.doubleToString(0.125, 2.0));
        assertEquals("0.50000", Tools_Strings.doubleToString(0.5, 0.01));
        // The extra true trims trailing zeros, down to no decimal point at all for 3.0.
        assertEquals("0.5", Tools_Strings.doubleToString(0.5, 0.01, true));
        assertEquals("3", Tools_Strings.doubleToString(3.0, 1.0, true));
        // Rounded to zero with trimming, -0.00001 prints as 0 without a minus sign.
        assertEquals("0", Tools_Strings.doubleToString(-0.00001, 10.0, true));
        // no usable range: the value's own size decides
        assertEquals("2500", Tools_Strings.doubleToString(2500.0, 0.0));
    }

    @Test
    void namesAreCheckedAndCleaned() {
        // The first flag allows underscores and the second allows blanks: Delay_Model2 passes only
        // with the first and "my stack" only with the second. A hyphen, empty text and non-ASCII
        // letters fail even with both flags.
        assertTrue(Tools_Strings.isAlphaNumeric("Delay_Model2", true, false));
        assertFalse(Tools_Strings.isAlphaNumeric("Delay_Model2", false, false));
        assertFalse(Tools_Strings.isAlphaNumeric("my stack", true, false));
        assertTrue(Tools_Strings.isAlphaNumeric("my stack", true, true));
        assertFalse(Tools_Strings.isAlphaNumeric("a-b", true, true));
        assertFalse(Tools_Strings.isAlphaNumeric("", true, true));
        assertFalse(Tools_Strings.isAlphaNumeric("\u00e9t\u00e9", true, true));
        // Letters, digits, underscore, blank, minus and dot survive, while brackets, semicolon,
        // quote and the degree sign are removed; null gives an empty string.
        assertEquals("Elev_1 m-2.5", Tools_Strings.removeMostSpecialChars("Elev_1 (m)-2.5;'\u00b0"));
        assertEquals("", Tools_Strings.removeMostSpecialChars(null));
    }

    @Test
    void filesCanBeListedWithSubFolders(@TempDir Path tmp) throws Exception {
        Files.createDirectories(tmp.resolve("b/c"));
        Files.writeString(tmp.resolve("a.sgy"), "");
        Files.writeString(tmp.resolve("b/x.sgy"), "");
        Files.writeString(tmp.resolve("b/c/y.sgy"), "");
        String dir = tmp.toString();
        String sep = File.separator;

        // The first flag asks for full paths and the second for sub-folders. Relative names use
        // the platform separator, and a folder's own files come before those of its sub-folders.
        assertEquals(List.of("a.sgy"), Tools_FileSystem.files(dir, false, false));
        assertEquals(List.of("a.sgy", "b" + sep + "x.sgy", "b" + sep + "c" + sep + "y.sgy"),
                Tools_FileSystem.files(dir, false, true));
        assertEquals(tmp.resolve("b/c/y.sgy").toString(), Tools_FileSystem.files(dir, true, true).get(2));
        // A missing folder lists as empty instead of failing.
        assertTrue(Tools_FileSystem.files(tmp.resolve("none").toString(), false, true).isEmpty());
    }
}
