/*
 * Mirrors a folder of separated text files in a private in-memory H2 database. The constructor
 * opens the database, and loadFiles reads each file with readTableFile and passes it through
 * createTable and exportRows. Every later change goes through the inherited methods, and commit()
 * is overridden here to rewrite all files with saveFiles, so the files follow each committed
 * change. The loading flag holds that rewrite back while files are being read, and disconnect
 * writes the files once more. Cell text is escaped so separators, line breaks and backslashes
 * survive a write and a read.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The project tables as text files, one file a table, in the folder "tables" of the project: the default table
 * source of new projects. The first line of a file names the columns with their types ("name:Type", tab
 * separated); each further line is a row. While open, the tables are held in an in-memory H2 database, so that
 * every statement of the program (also free SQL) works on them; after each change the files are written again.
 */
public class TextTableSource extends SqlTableSource {

    public static final String TABLE_FOLDER = "tables";

    /**
     * Each instance gets its own database name. H2 shares in-memory databases of the same name
     * within a JVM, so without this two sources would see each other's tables.
     */
    private static final AtomicInteger openCount = new AtomicInteger();

    /** folder the table files are in */
    protected final File folder;
    /** true when the source was asked for with SQL access (free statements); the tables are the same */
    protected final boolean sqlAccess;
    /**
     * These values are replaced by the constructor's arguments.
     */
    protected String separator = "\t";
    protected String extension = ".txt";
    /** true while the files are read in: nothing is written back then */
    protected boolean loading;

    public TextTableSource(boolean is_sql, String path) throws Exception {
        this(is_sql, path, TABLE_FOLDER, "\t", ".txt");
    }

    protected TextTableSource(boolean is_sql, String path, String subFolder, String separator, String extension)
            throws Exception {
        this.sqlAccess = is_sql;
        this.separator = separator;
        this.extension = extension;
        // The table folder sits inside the given project path.
        this.folder = new File(path, subFolder);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("cannot create the table folder " + folder);
        // The first instance opens "jdbc:h2:mem:text_tables_1" plus the options, named after the
        // folder path.
        open("jdbc:h2:mem:text_tables_" + openCount.incrementAndGet() + URL_OPTIONS, folder.getPath());
        // Loading must follow open, because createTable and exportRows need the connection.
        loadFiles();
    }

    public boolean isSqlAccess() {
        return sqlAccess;
    }

    protected File tableFile(String tableName) {
        return new File(folder, tableName + extension);
    }

    /** reads every table file of the folder into the in-memory database */
    protected void loadFiles() throws Exception {
        // A folder that cannot be listed gives null, and then nothing is loaded.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(extension));
        if (files == null)
            return;
        // Without this flag every commit would call saveFiles mid-load, rewriting the file being
        // read and deleting the files of tables not yet loaded.
        loading = true;
        try {
            for (File file : files) {
                // "orders.txt" gives the table name "orders".
                String name = file.getName().substring(0, file.getName().length() - extension.length());
                Table_Abstract table = readTableFile(file, name);
                if (table == null)
                    continue;
                // createTable leaves an already existing table as it is, and exportRows then
                // appends all rows from row 0.
                createTable(table);
                exportRows(table, 0);
            }
        } finally {
            loading = false;
        }
    }

    /** reads one table file; the table gets the given name */
    protected Table_Abstract readTableFile(File file, String name) throws Exception {
        Table_Memory table = new Table_Memory(name);
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String header = reader.readLine();
            // An empty file gives a table without columns or rows.
            if (header == null)
                return table;
            // The limit -1 keeps trailing empty fields, so "a:Int" followed by a tab gives two
            // columns.
            String[] fields = header.split(separator, -1);
            for (String field : fields) {
                // The last colon splits name from type, so "x:y:Int" is column "x:y" of type Int.
                // Without a colon, or with it first, the column is Text. An unknown type name
                // makes valueOf throw IllegalArgumentException.
                int colon = field.lastIndexOf(':');
                String columnName = colon > 0 ? field.substring(0, colon) : field;
                DataType type = colon > 0 ? DataType.valueOf(field.substring(colon + 1)) : DataType.Text;
                table.column_append(unescape(columnName), type);
            }
            String line;
            while ((line = reader.readLine()) != null) {
                // With one column an empty line is a row holding an empty value, so it is skipped
                // only when there are more columns.
                if (line.isEmpty() && table.column_count() > 1)
                    continue;
                String[] values = line.split(separator, -1);
                int row = table.row_increment();
                // Values beyond the column count are ignored, and columns without a value are not
                // written.
                for (int column = 0; column < table.column_count() && column < values.length; column++)
                    putText(table, row, column, unescape(values[column]));
            }
        }
        return table;
    }

    /** stores the text form of a value in a cell of the column's type */
    protected static void putText(Table_Abstract table, int row, int column, String text) throws Exception {
        switch (table.column_type(column)) {
            case Bool:
                // parseBoolean is true only for "true" in any case; every other text gives false.
                table.putBool(row, column, Boolean.parseBoolean(text.trim()));
                break;
            case Short:
            case Int:
                // Short and Int both go in through putInt. A blank cell becomes 0, and other
                // non-numbers throw NumberFormatException.
                table.putInt(row, column, text.isBlank() ? 0 : Integer.parseInt(text.trim()));
                break;
            case Long:
                table.putLong(row, column, text.isBlank() ? 0L : Long.parseLong(text.trim()));
                break;
            case Float:
            case FloatIBM:
                table.putFloat(row, column, text.isBlank() ? 0f : Float.parseFloat(text.trim()));
                break;
            case Double:
                table.putDouble(row, column, text.isBlank() ? 0d : Double.parseDouble(text.trim()));
                break;
            default:
                // Text cells are kept untrimmed, spaces included.
                table.putString(row, column, text);
                break;
        }
    }

    protected String escape(String text) {
        if (text == null)
            return "";
        // Backslashes are doubled first so those added by later replacements are not doubled
        // again; "C:\x" becomes "C:\\x". With a comma separator a comma becomes "\s"; with a tab
        // separator, tabs are already "\t" when the last step runs.
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")
                .replace(separator, "\\s");
    }

    protected String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A lone backslash at the end is kept as it is.
            if (c != '\\' || i + 1 >= text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 't':
                    out.append('\t');
                    break;
                case 'n':
                    out.append('\n');
                    break;
                case 'r':
                    out.append('\r');
                    break;
                case 's':
                    out.append(separator);
                    break;
                // "\\" gives one backslash, and any other escaped character is kept without its
                // backslash.
                default:
                    out.append(next);
                    break;
            }
        }
        return out.toString();
    }

    /** writes one database table to its file */
    protected void writeTableFile(String tableName) throws Exception {
        // Columns are written in table order, and all rows are read and written.
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + quote(tableName));
             BufferedWriter writer = Files.newBufferedWriter(tableFile(tableName).toPath(), StandardCharsets.UTF_8)) {
            ResultSetMetaData meta = rows.getMetaData();
            int columns = meta.getColumnCount();
            for (int i = 1; i <= columns; i++) {
                if (i > 1)
                    writer.write(separator);
                // The type comes from the JDBC type through dataTypeOf, so an INTEGER column is
                // written as "Int" and read back as INTEGER.
                writer.write(escape(meta.getColumnName(i)) + ":" + dataTypeOf(meta.getColumnType(i)).name());
            }
            writer.newLine();
            while (rows.next()) {
                for (int i = 1; i <= columns; i++) {
                    if (i > 1)
                        writer.write(separator);
                    Object value = rows.getObject(i);
                    // NULL is written as an empty cell, which reads back as 0 in number columns
                    // and as "" in text columns.
                    writer.write(value == null ? "" : escape(value.toString()));
                }
                writer.newLine();
            }
        }
    }

    /** writes every table to its file and removes the files of tables that no longer exist */
    public void saveFiles() throws Exception {
        // Tables are written before stale files are removed.
        ArrayList<String> names = getTableNames();
        for (String name : names)
            writeTableFile(name);
        File[] files = folder.listFiles((dir, name) -> name.endsWith(extension));
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName().substring(0, file.getName().length() - extension.length());
            boolean exists = false;
            for (String table : names)
                exists = exists || table.equals(name);
            if (!exists)
                Files.delete(file.toPath());
        }
    }

    /** the changes become permanent when they are in the files */
    @Override
    protected void commit() throws Exception {
        // The transaction is committed before the files are written.
        super.commit();
        if (!loading)
            saveFiles();
    }

    @Override
    public void disconnect() {
        try {
            // Files are written only while the connection can still answer queries, before
            // super.disconnect runs.
            if (connection != null && !connection.isClosed())
                saveFiles();
        } catch (Exception e) {
            // The error is recorded so super.disconnect still runs.
            ExceptionMonitor.add(e);
        }
        super.disconnect();
    }
}
