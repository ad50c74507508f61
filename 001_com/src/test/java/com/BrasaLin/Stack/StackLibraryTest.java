/*
 * Creates a stack in a temporary folder, checks that listeners hear its VersionAdded event,
 * imports a point file with mixed separators, a comment and a bad line, and saves the stack. A
 * second library on the same folder must then read back the two points and list the stack by name.
 */
package com.BrasaLin.Stack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Stacks keep their analysis locations on file; new stacks are announced to the listeners. */
class StackLibraryTest {

    @Test
    void locationsImportedIntoAStackAreReadBackByANewLibrary() throws Exception {
        Path folder = Files.createTempDirectory("stacks");
        StackLibrary library = new StackLibrary(folder.toString());
        ArrayList<String> events = new ArrayList<String>();
        library.addListener((name, event) -> events.add(name + ":" + event));

        assertEquals("line2", library.createStack("line2"));
        assertTrue(events.contains("line2:" + StackLibrary.StackEvent.VersionAdded));
        Path points = folder.resolve("points.txt");
        // The header and the bad line are skipped. Points may be separated by a comma or by
        // spaces, and text after ";" is dropped, so 2 points are counted.
        Files.writeString(points, "x y\n1000.0, 2000.0\n1500 2500 ; comment\nbad line\n");
        StackLine line = library.get("line2");
        assertEquals(2, line.importFile(points.toString()));
        // Importing points leaves the line's location unset.
        assertNull(line.location);
        library.save("line2");

        StackLine again = new StackLibrary(folder.toString()).get("line2");
        assertEquals(2, again.size());
        // The nearest stored point to (1490, 2490) is the one at (1500, 2500).
        assertEquals(1500.0, again.get(again.nearest(1490, 2490)).x, 1e-9);
        assertTrue(new StackLibrary(folder.toString()).getStackNames().contains("line2"));
    }
}
