/*
 * Holds two independent checks. The first writes a small in-memory table through a TextTableSource
 * connection in a temporary folder, asks twice for the same index, changes a column from Int to
 * Double, divides it in SQL and reads the table back. The second feeds GeometryAccumulator trace
 * positions keyed by line and station, in the call order prepare, add, finish, save, and compares
 * the saved tab-separated file line by line.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.BrasaLin.Geometry.GeometryAccumulator;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.TextTableSource;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules under the SEG-Y imports: the imported trace table gets its indexes and column types in the project
 * database (TraceImporter, SegyImport), and a post-stack import averages the trace positions of each line and
 * station (SegyImport's geometry file).
 */
class ImportRulesTest {

    @Test
    void importedTableGetsIndexesAndColumnTypes() throws Exception {
        Path folder = Files.createTempDirectory("import_db");
        DatabaseConnection database = new TextTableSource(false, folder.toString());
        Table_Memory traces = new Table_Memory();
        traces.setName("traces");
        int shot = traces.column_append("shot", DataType.Int);
        int statics = traces.column_append("statics", DataType.Int);
        // Three rows: shot 100, 101, 102 with statics 0, 4, 8.
        for (int i = 0; i < 3; i++) {
            int row = traces.row_increment();
            traces.putInt(row, shot, 100 + i);
            traces.putInt(row, statics, 4 * i);
        }
        database.createTable(traces);
        database.exportRows(traces, 0);
        database.createIndex(traces, shot);
        database.createIndex("traces", "shot"); // already there: nothing happens
        // Row 1 holds 4, so after the type change the division leaves 4 / 8.0 = 0.5, which the
        // reads below expect as a Double.
        database.setColumnType("traces", "statics", DataType.Double);
        database.executeUpdate("UPDATE \"traces\" SET \"statics\" = \"statics\" / 8.0");
        Table_Abstract read = database.queryTable("traces", "SELECT * FROM \"traces\" ORDER BY \"shot\"", 0);
        assertEquals(DataType.Double, read.column_type(read.column_indexOfColumn("statics")));
        assertEquals(0.5, read.getDouble(1, read.column_indexOfColumn("statics")), 1e-9);
        database.disconnect();
    }

    @Test
    void postStackGeometryAveragesEachStation() throws Exception {
        GeometryAccumulator geometry = new GeometryAccumulator();
        geometry.prepare(4);
        geometry.add(2, 10, 100.0, 50.0);
        geometry.add(1, 20, 300.0, 70.0);
        geometry.add(2, 10, 110.0, 54.0);
        geometry.add(1, 5, 0.0, 0.0);
        geometry.finish();
        Path file = Files.createTempFile("geometry", ".txt");
        geometry.save(file.toString());
        List<String> lines = Files.readAllLines(file);
        assertEquals(List.of("line\tstation\tx\ty\ttraces", "1\t5\t0.0\t0.0\t1", "1\t20\t300.0\t70.0\t1",
                "2\t10\t105.0\t52.0\t2"), lines);
    }
}
