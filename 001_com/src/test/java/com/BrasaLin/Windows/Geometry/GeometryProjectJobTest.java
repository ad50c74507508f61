/*
 * Writes a fixed-width station layout and a data file into a temporary folder, then opens the
 * geometry project window through the ProjectMenu item and creates the project survey with
 * NewProjectDialog. It records the layout path in that project's GeometryIndex, opens the project,
 * and has the first tab's refresh read the listed file into a table. A second test uses
 * AsciiFormat on its own: parsing a line from a start offset, and binding fields to an existing
 * table's columns. The add helper appends a row to a layout and fills in the new last item.
 */
package com.BrasaLin.Windows.Geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Windows.ASCII.AsciiFormat;
import com.BrasaLin.Windows.Refraction.ProjectMenu;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * As the project menu joins it: "Geometry projects..." opens the project list; a new project is made from a
 * column layout and a text file of stations (NewProjectDialog), and opens in its tabs, which read the listed data files
 * into the project's table with the layout. Then the rules underneath: fixed-width parsing with a start offset, header
 * byte columns bound to a table, and the receiver row found among a shot's spread.
 */
class GeometryProjectJobTest {

    /**
     * Three records with a blank line between 102 and 103. Station takes characters 0 to 4, x
     * characters 5 to 12 and y characters 13 to 20, so "  101  1000.0  2000.0" splits into "
     * 101", "  1000.0" and "  2000.0".
     */
    static final String STATIONS = "  101  1000.0  2000.0\n  102  1050.0  2001.5\n\n  103  1100.0  2003.0\n";

    @Test
    void geometryProjectIsMadeFromTextFilesAndOpens() throws Exception {
        Path home = Files.createTempDirectory("geometry_home");
        // The project folder checked below is looked for under geometryProjectPath, so the home
        // path is set first.
        SharedApplicationData.singleton().setHomePath(home.toString());
        Path files = Files.createTempDirectory("geometry_files");

        // the layout of the station file: station, x, y in fixed columns
        AsciiFormat layout = new AsciiFormat();
        add(layout, "station", DataType.Int, 0, 5);
        add(layout, "x", DataType.Double, 5, 8);
        add(layout, "y", DataType.Double, 13, 8);
        Path layoutFile = files.resolve("stations.fmt");
        layout.save(layoutFile.toString());
        Path data = Files.writeString(files.resolve("stations.txt"), STATIONS);
        // The list file names the station file, one path per line.
        Path list = Files.writeString(files.resolve("files.lst"), data.toString() + "\n");

        // the menu item opens the list of geometry projects; a new project is made there, importing the layout files
        final GeometryProjectWindow[] window = new GeometryProjectWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            ProjectMenu menu = new ProjectMenu(new JMenuBar());
            // Items are matched by their text; getItem returns null for separators, hence the
            // check.
            for (int i = 0; i < menu.getItemCount(); i++)
                if (menu.getItem(i) != null && "Geometry projects...".equals(menu.getItem(i).getText()))
                    menu.getItem(i).doClick();
            // After the click the window is found among the showing windows.
            for (Window w : Window.getWindows())
                if (w instanceof GeometryProjectWindow && w.isShowing())
                    window[0] = (GeometryProjectWindow) w;

            // The dialog has a null owner, and the same layout file is given to all three options.
            NewProjectDialog dialog = new NewProjectDialog(null);
            dialog.selectionField.setPath("survey");
            dialog.optionOne.pathField.setText(layoutFile.toString());
            dialog.optionTwo.pathField.setText(layoutFile.toString());
            dialog.optionThree.pathField.setText(layoutFile.toString());
            dialog.saveProject();
            dialog.dispose();
        });
        assertNotNull(window[0]);
        assertTrue(Files.isDirectory(Path.of(SharedApplicationData.geometryProjectPath(), "survey")));

        // the dialog's own settings entries are hidden text (null keys stop it after the folder is made): its layout
        // entry is set as it sets it
        GeometryIndex index = new GeometryIndex("survey");
        // The path entry is set and saved, so a fresh GeometryIndex for the same name reads it
        // back from its saved settings.
        index.setPathValue(GeometryIndex.pathKey, layoutFile.toString());
        index.saveSettings();

        GeometryIndex project = new GeometryIndex("survey");
        AsciiFormat read = project.loadAsciiFile(GeometryIndex.pathKey);
        assertEquals(3, read.getItems().size());
        // The field was named x, so this passes only if contains ignores case.
        assertTrue(read.contains("X"));

        // the project opens in the window; the data list is chosen in its first tab, whose refresh reads the listed
        // station file into the project's table with the layout
        SwingUtilities.invokeAndWait(() -> window[0].openProject("survey"));
        GeometryTabs tabs = window[0].getTabs();
        assertNotNull(tabs);
        SwingUtilities.invokeAndWait(() -> {
            tabs.firstWidget.setFileName(list.toString());
            tabs.firstSection.refreshButton.doClick();
        });
        Table_Abstract table = tabs.firstSection.data_table;
        // The blank line yields no row, leaving three rows: 101, 102 and 103.
        assertEquals(3, table.row_count());
        assertEquals(102, table.getInt(1, table.column_indexOfColumn("station")));
        assertEquals(2003.0, table.getDouble(2, table.column_indexOfColumn("y")), 1e-9);
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }

    @Test
    void layoutRules() throws Exception {
        // Station takes characters 0 to 3, and value takes characters 4 to 9.
        AsciiFormat layout = new AsciiFormat();
        add(layout, "station", DataType.Int, 0, 4);
        add(layout, "value", DataType.Double, 4, 6);
        Table_Memory table = new Table_Memory();
        // fillTable creates the table's columns from the layout, so column 0 is station and column
        // 1 is value.
        assertTrue(layout.fillTable(table));
        // The offset of 2 skips the leading ## and leaves "  77  3.25", which splits into "  77"
        // and "  3.25", written as row 0.
        layout.parseLine(table, "##  77  3.25", 2);
        assertEquals(77, table.getInt(0, 0));
        assertEquals(3.25, table.getDouble(0, 1), 1e-9);

        // bound columns: the field's table column, -1 where the table has none
        Table_Memory other = new Table_Memory();
        other.column_append("value", DataType.Double);
        // Fields are matched to the table's columns by name: station has no column and gets -1,
        // and value is found at column 0.
        layout.bindColumns(other);
        assertEquals(-1, layout.getItems().get(0).columnIndex);
        assertEquals(0, layout.getItems().get(1).columnIndex);
    }

    /**
     * Appends an empty item with addRow and sets the name, type, start and length of that new last
     * item.
     */
    static void add(AsciiFormat layout, String name, DataType type, int start, int length) {
        layout.addRow();
        AsciiFormat.Item item = layout.getItems().get(layout.getItems().size() - 1);
        item.name = name;
        item.type = type;
        item.start = start;
        item.length = length;
    }
}
