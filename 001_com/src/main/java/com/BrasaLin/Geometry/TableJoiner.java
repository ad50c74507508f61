package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class TableJoiner {
    protected boolean loaded;
    protected String errorMessage;
    protected Table_Abstract sourceTable;
    protected Table_Abstract linkTable;
    protected Table_Abstract resultTable;
    protected int sourceSubColumn;
    protected int sourceKeyColumn;
    protected int sourceSecondColumn;
    protected int linkSubColumn;
    protected int linkKeyColumn;
    protected int linkSecondColumn;
    protected HashMap_Integers<Integer> rowIndexByKey;
    protected HashMap_Integers<Group> groupsByKey;
    protected HashMap_Integers<String> names;
    private static final String[] lookupStrings;

    static {
        // Decodes the length-prefixed segments of two encoded blocks into the lookup strings
        String[] decoded = new String[24];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char segmentLength = '\n';
        int position = -1;
        int key = 22;
        boolean lastBlock = false;
        while (encodedLength > 0) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 92;
                        break;
                    case 1:
                        mask = 110;
                        break;
                    case 2:
                        mask = 84;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    case 4:
                        mask = 5;
                        break;
                    case 5:
                        mask = 39;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = '\u000e';
            position = -1;
            key = 20;
            lastBlock = true;
        }
        lookupStrings = decoded;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public Table_Abstract getResultTable() {
        return this.resultTable;
    }

    public HashMap_Integers<Group> getGroups() {
        return this.groupsByKey;
    }

    public TableJoiner(Table_Abstract sourceTable, Table_Abstract LinkData, HashMap_Integers<String> names) {
        this.loaded = false;
        this.errorMessage = "";
        this.sourceSubColumn = -9999;
        this.sourceKeyColumn = -9999;
        this.sourceSecondColumn = -9999;
        this.linkSubColumn = -9999;
        this.linkKeyColumn = -9999;
        this.linkSecondColumn = -9999;
        this.rowIndexByKey = new HashMap_Integers<Integer>();
        this.groupsByKey = new HashMap_Integers<Group>();
        try {
            this.names = names;
            this.sourceTable = sourceTable;
            this.linkTable = LinkData;
            this.resultTable = new Table_Memory();
            this.resultTable.setName(lookupStrings[5]);
            final int resultSubColumn = this.resultTable.column_append(lookupStrings[0], DataType.Int);
            final int resultKeyColumn = this.resultTable.column_append(lookupStrings[8], DataType.Int);
            final int resultSecondColumn = this.resultTable.column_append(lookupStrings[18], DataType.Int);
            final int resultNameColumn = this.resultTable.column_append(lookupStrings[13], DataType.Text);
            final int resultValueColumn = this.resultTable.column_append(lookupStrings[12], DataType.Int);
            final int resultFirstNameColumn = this.resultTable.column_append(lookupStrings[10], DataType.Text);
            final int resultFirstValueColumn = this.resultTable.column_append(lookupStrings[3], DataType.Int);
            if (!this.sourceTable.column_exists(lookupStrings[17])) {
                this.errorMessage = lookupStrings[6];
                return;
            }
            if (!this.linkTable.column_exists(lookupStrings[1])) {
                this.errorMessage = lookupStrings[7];
                return;
            }
            this.sourceKeyColumn = this.sourceTable.column_indexOfColumn(lookupStrings[17]);
            this.linkKeyColumn = this.linkTable.column_indexOfColumn(lookupStrings[11]);
            this.sourceSecondColumn = -9999;
            this.linkSecondColumn = -9999;
            if (this.sourceTable.column_exists(lookupStrings[21])) {
                if (!this.linkTable.column_exists(lookupStrings[2])) {
                    this.errorMessage = lookupStrings[9];
                    return;
                }
                this.sourceSecondColumn = this.sourceTable.column_indexOfColumn(lookupStrings[21]);
                this.linkSecondColumn = this.linkTable.column_indexOfColumn(lookupStrings[22]);
            }
            this.sourceSubColumn = -9999;
            this.linkSubColumn = -9999;
            if (this.sourceTable.column_exists(lookupStrings[4])) {
                if (!this.linkTable.column_exists(lookupStrings[19])) {
                    this.errorMessage = lookupStrings[23];
                    return;
                }
                this.sourceSubColumn = this.sourceTable.column_indexOfColumn(lookupStrings[4]);
                this.linkSubColumn = this.linkTable.column_indexOfColumn(lookupStrings[14]);
            }
            final int valueColumn = this.sourceTable.column_indexOfColumn(lookupStrings[16]);
            final int nameIdColumn = this.sourceTable.column_indexOfColumn(lookupStrings[20]);
            // The first source row of each key is remembered; later rows with the same key are written as duplicates
            for (int i = 0; i < this.sourceTable.row_count(); i++) {
                int sub = 0;
                int key = this.sourceTable.getInt(i, this.sourceKeyColumn);
                int second = 0;
                if (this.sourceSecondColumn >= 0) {
                    second = this.sourceTable.getInt(i, this.sourceSecondColumn);
                }
                if (this.sourceSubColumn >= 0) {
                    sub = this.sourceTable.getInt(i, this.sourceSubColumn);
                }
                if (this.rowIndexByKey.containsKey(sub, key, second)) {
                    final int firstRow = this.rowIndexByKey.get(sub, key, second);
                    int firstNameId = this.sourceTable.getInt(firstRow, nameIdColumn);
                    int firstValue = this.sourceTable.getInt(firstRow, valueColumn);
                    String firstName = this.names.get(firstNameId);
                    int nameId = this.sourceTable.getInt(i, nameIdColumn);
                    int value = this.sourceTable.getInt(i, valueColumn);
                    String name = this.names.get(nameId);
                    int row = this.resultTable.row_increment();
                    this.resultTable.putInt(row, resultSubColumn, sub);
                    this.resultTable.putInt(row, resultKeyColumn, key);
                    this.resultTable.putInt(row, resultSecondColumn, second);
                    this.resultTable.putString(row, resultNameColumn, name);
                    this.resultTable.putInt(row, resultValueColumn, value);
                    this.resultTable.putString(row, resultFirstNameColumn, firstName);
                    this.resultTable.putInt(row, resultFirstValueColumn, firstValue);
                } else {
                    this.rowIndexByKey.put(new Integer(i), sub, key, second);
                }
            }
            int unmatchedCount = 0;
            final int groupColumn = this.linkTable.column_indexOfColumn(lookupStrings[15]);
            for (int i = 0; i < this.linkTable.row_count(); i++) {
                int groupKey = this.linkTable.getInt(i, groupColumn);
                if (!this.groupsByKey.containsKey(groupKey)) {
                    Group group = new Group(groupKey);
                    this.groupsByKey.put(group, groupKey);
                }
                int sub = 0;
                int key = this.linkTable.getInt(i, this.linkKeyColumn);
                int second = 0;
                if (this.linkSecondColumn >= 0) {
                    second = this.linkTable.getInt(i, this.linkSecondColumn);
                }
                if (this.linkSubColumn >= 0) {
                    sub = this.linkTable.getInt(i, this.linkSubColumn);
                }
                if (this.rowIndexByKey.containsKey(sub, key, second)) {
                    Group group = this.groupsByKey.get(groupKey);
                    group.rows.add(Integer.valueOf(i));
                    group.rowIndex = this.rowIndexByKey.get(sub, key, second);
                } else {
                    unmatchedCount++;
                }
            }
            this.loaded = true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public static class Group {
        public int key;
        public ArrayList<Integer> rows;
        public int rowIndex;

        public Group(int key) {
            this.rows = new ArrayList();
            this.rowIndex = 0;
            this.key = key;
        }
    }

    /**
     * The source-table row of the given key among the link-table rows of a group (e.g. the receiver row of one
     * receiver of a shot's spread): -1 when none of the rows has that key or its key is not in the source table.
     */
    public int findRow(ArrayList<Integer> linkRows, int key) {
        try {
            if (linkRows == null || this.linkKeyColumn < 0)
                return -1;
            for (Integer linkRow : linkRows) {
                if (this.linkTable.getInt(linkRow, this.linkKeyColumn) != key)
                    continue;
                int sub = this.linkSubColumn >= 0 ? this.linkTable.getInt(linkRow, this.linkSubColumn) : 0;
                int second = this.linkSecondColumn >= 0 ? this.linkTable.getInt(linkRow, this.linkSecondColumn) : 0;
                if (this.rowIndexByKey.containsKey(sub, key, second))
                    return this.rowIndexByKey.get(sub, key, second);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return -1;
    }
}
