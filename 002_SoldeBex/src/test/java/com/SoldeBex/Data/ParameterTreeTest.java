package com.SoldeBex.Data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ParameterTreeTest {

    private static final String awkward = "a\tb\r\nc \\u0041 \\ <&>\"' \u0000\u001f\u00e9\uD83D\uDE00 \uD800 end ";

    private static ParameterTree sample() {
        ParameterTree tree = new ParameterTree();
        tree.double_put("origin", 0.1 + 0.2);
        tree.double_put("tiny", -4.9e-324);
        tree.int_put("count", -7);
        tree.long_put("traces", 9_000_000_000L);
        tree.bool_put("live", true);
        tree.string_put(awkward, awkward);
        tree.stringList_put("files", List.of("one", "", awkward));
        ParameterTree child = tree.ParameterTree_get("grid");
        child.double_put("angle", Math.PI);
        child.ParameterTree_get("deeper").string_put("x", "y");
        return tree;
    }

    private static void assertSameContents(ParameterTree copy) {
        assertEquals(0.1 + 0.2, copy.double_get("origin", 0));
        assertEquals(-4.9e-324, copy.double_get("tiny", 0));
        assertEquals(-7, copy.int_get("count", 0));
        assertEquals(9_000_000_000L, copy.long_get("traces"));
        assertTrue(copy.bool_get("live", false));
        assertEquals(awkward, copy.string_get(awkward, null));
        assertEquals(List.of("one", "", awkward), copy.stringList_get("files"));
        assertEquals(Math.PI, copy.ParameterTree_get("grid").double_get("angle", 0));
        assertEquals("y", copy.ParameterTree_get("grid").ParameterTree_get("deeper").string_get("x"));
    }

    @Test
    void fileRoundTripIsExact(@TempDir Path dir) throws Exception {
        String file = dir.resolve("params.xml").toString();
        sample().save(file);
        ParameterTree copy = new ParameterTree();
        copy.string_put("stale", "gone after read");
        copy.read(file);
        assertSameContents(copy);
        assertFalse(copy.string_exists("stale"));
        copy.read(dir.resolve("none.xml").toString());
        assertFalse(copy.double_exists("count"), "a file that does not exist reads as an empty tree");
    }

    @Test
    void nodeRoundTripIsExact() throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element node = document.createElement("worker");
        sample().writeToNode(node, false, false);
        ParameterTree copy = new ParameterTree();
        copy.readFromNode(node);
        assertSameContents(copy);
    }

    /** a group or value stored under no name (a hidden key) is left out, and the rest of the tree is saved */
    @Test
    void entriesWithoutANameAreNotWritten(@TempDir Path dir) throws Exception {
        ParameterTree tree = sample();
        tree.ParameterTree_get(null).string_put("x", "1");
        tree.string_put(null, "2");
        String file = dir.resolve("params.xml").toString();
        tree.save(file);
        ParameterTree copy = new ParameterTree();
        copy.read(file);
        assertSameContents(copy);
        assertFalse(copy.ParameterTree_exists(null));
    }

    @Test
    void gettersConvertAndNeverStoreDefaults() {
        ParameterTree tree = new ParameterTree();
        assertEquals(5, tree.int_get("n", 5));
        assertFalse(tree.string_exists("n"), "a default is not stored");
        tree.string_put("n", "2.6");
        assertEquals(3, tree.int_get("n", 0), "decimal text rounds for int");
        assertTrue(tree.double_exists("n"));
        assertTrue(tree.bool_get("n", false), "a non-zero number is true");
        tree.string_put("n", "abc");
        assertEquals(5, tree.int_get("n", 5), "unreadable text gives the default");
        assertFalse(tree.double_exists("n"));
        assertEquals(0.0, tree.double_get_range("r", -3.0, 0.0, 10.0), "values are limited to the range");
        assertEquals("", tree.string_get("missing"));
        tree.stringList_get("list").add("kept");
        assertEquals(List.of("kept"), tree.stringList_get("list"), "the list returned is the stored one");
    }
}
