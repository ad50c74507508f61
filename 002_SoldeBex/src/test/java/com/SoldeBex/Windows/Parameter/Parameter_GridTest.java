/*
 * Checks one Parameter_Grid row bound to a ParameterTree: text typed into the row lands in the
 * tree under the row key, and the typed getters parse it, clamp it or fall back to the default.
 */
package com.SoldeBex.Windows.Parameter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Data.ParameterTree;

class Parameter_GridTest {

    @Test
    void formsAreStoredAndReadBackWithinRange() throws Exception {
        ParameterTree tree = new ParameterTree();
        Parameter_Grid grid = new Parameter_Grid(tree, "grid", "page", 0, 1);
        grid.addRow("velocity", "Velocity", "m/s");
        grid.editor();
        assertEquals(5000.0, grid.getGridDouble("velocity", 5000.0, 1000.0, 6000.0));

        // The text is stored trimmed as "7 000", yet the double getter returns 6000, so the read
        // is held to the 1000..6000 limits.
        grid.rows.get(0).field.setText(" 7 000 ");
        assertEquals("7 000", tree.string_get("velocity", null));
        assertEquals(6000.0, grid.getGridDouble("Velocity", 5000.0, 1000.0, 6000.0));
        grid.rows.get(0).field.setText("2500.4");
        // Read as an int, 2500.4 comes back as 2500.
        assertEquals(2500, grid.getGridInt("velocity", 1, 0, 9000));
        grid.rows.get(0).field.setText("fast");
        assertEquals(5000.0, grid.getGridDouble("velocity", 5000.0, 1000.0, 6000.0));

        // For a row that does not exist, the double getter gives its default, while the string
        // getter throws.
        assertEquals(7.0, grid.getGridDouble("missing", 7.0, 0.0, 10.0));
        assertThrows(Exception.class, () -> grid.getGridString("missing"));
    }
}
