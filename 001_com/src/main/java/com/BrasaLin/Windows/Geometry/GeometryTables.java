package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

import javax.swing.JLabel;

public class GeometryTables
{
    protected Ensemble ensemble;

    protected EnsembleGroupManager groupManager = new EnsembleGroupManager();

    protected int selectedGroup;

    protected boolean loaded = false;

    protected Table_Abstract groupTable;
    protected int groupColumn;
    protected int minColumn;
    protected int maxColumn;

    protected com.SoldeBex.Data.Table_Abstract traceTable;
    protected int colPrimary;
    protected int colSecondary;
    protected int colTertiary;
    protected int colQuaternary;
    protected int colCategory;
    protected int colLongPrimary;
    protected int colLongSecondary;
    protected int traceCount = 0;

    protected int[] sortKeys = new int[1000];
    protected int[] sortValues = new int[1000];

    private static final String[] strings;

    // decodes the string table
    static
    {
        String[] decoded = new String[25];
        int count = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char partLength = '\u000f';
        int position = -1;
        if (sourceLength == 0) strings = decoded; else
        outer: while (true)
        {
            int key = 87;
            position++;
            String part = source.substring(position, position + partLength);
            int stage = -1;
            while (true)
            {
                int currentStage = stage;
                char[] chars = part.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String text = new String(chars).intern();
                        switch (currentStage)
                        {
                            case 0:
                                decoded[count++] = text;
                                if ((position += partLength) < sourceLength)
                                {
                                    partLength = source.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((position += partLength) < sourceLength)
                                {
                                    partLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = "".length();
                                partLength = '\b';
                                position = -1;
                                break;
                        }
                        key = 94;
                        position++;
                        part = source.substring(position, position + partLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 95;
                            break;
                        case 1:
                            mask = 109;
                            break;
                        case 2:
                            mask = 98;
                            break;
                        case 3:
                            mask = 26;
                            break;
                        case 4:
                            mask = 43;
                            break;
                        case 5:
                            mask = 20;
                            break;
                        default:
                            mask = 48;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    //region Application

    public GeometryTables(Ensemble ensemble)
    {
        try
        {
            this.ensemble = ensemble;

            //region traceTable

            traceTable = new Table_Memory();
            traceTable.setName(strings[21]);
            colPrimary = traceTable.column_append(strings[12], DataType.Int);
            colSecondary = traceTable.column_append(strings[22], DataType.Int);
            colTertiary = traceTable.column_append(strings[18], DataType.Int);
            colQuaternary = traceTable.column_append(strings[8], DataType.Int);
            colCategory = traceTable.column_append(strings[3], DataType.Int);
            colLongPrimary = traceTable.column_append(strings[6], DataType.Long);
            colLongSecondary = traceTable.column_append(strings[2], DataType.Long);

            //endregion

            //region groupTable

            groupTable = new Table_Memory();
            groupTable.setName(strings[19]);
            groupColumn = groupTable.column_append(strings[17], DataType.Int);
            minColumn = groupTable.column_append(strings[0], DataType.Int);
            maxColumn = groupTable.column_append(strings[14], DataType.Int);

            //endregion
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public Table_Abstract getTraceTable() { return traceTable; }
    public Table_Abstract getGroupTable() { return groupTable; }

    public int getSelectedGroup() { return selectedGroup; }
    public void setSelectedGroup(int number)
    {
        selectedGroup = number;
        fillTraceTable();
    }

    public boolean isLoaded() { return loaded; }

    //endregion

    //region Events

    public void updateLabel(JLabel label)
    {
        try
        {
            if (!loaded)
            {
                label.setText(strings[7]);
                label.setForeground(Color.red);
                return;
            }
            else clampSelectedGroup();

            EnsembleGroupManager.GroupInfo groupInfo = (EnsembleGroupManager.GroupInfo) groupManager.groups.get(selectedGroup);

            label.setForeground(Color.blue);
            label.setText(String.format(strings[4], groupInfo.key));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void clampSelectedGroup()
    {
        try
        {
            if (!loaded) return;

            selectedGroup = Math.max(selectedGroup, 0);
            selectedGroup = Math.min(selectedGroup, groupManager.groups.size() - 1);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void loadGroups()
    {
        try
        {
            selectedGroup = 0;
            groupManager.setParentEnsemble(ensemble);
            groupManager.prepareGroupsBasedOnInteger(strings[23], strings[17]);
            loaded = groupManager.groups.size() > 0;
            if (!loaded) return;

            buildGroupSummary();
            fillTraceTable();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void buildGroupSummary()
    {
        try
        {
            groupTable.row_clear(false);
            if (!loaded) return;

            for (int groupIndex = 0; groupIndex < groupManager.groups.size(); ++groupIndex)
            {
                EnsembleGroupManager.GroupInfo groupInfo = (EnsembleGroupManager.GroupInfo) groupManager.groups.get(groupIndex);
                int groupNumber = groupInfo.key;
                Ensemble currentEnsemble = groupInfo.ensemble;

                int primaryIndex = currentEnsemble.dictionary().getEntryIndex(strings[23], strings[9]);

                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;

                for (int traceIndex = 0; traceIndex < currentEnsemble.traceCount(); ++traceIndex)
                {
                    EnsembleTrace ensembleTrace = currentEnsemble.trace(traceIndex);

                    int value = ensembleTrace.header().getInt(primaryIndex);

                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }

                int newRow = groupTable.row_increment();
                groupTable.putInt(newRow, groupColumn, groupNumber);
                groupTable.putInt(newRow, minColumn, min);
                groupTable.putInt(newRow, maxColumn, max);
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void fillTraceTable()
    {
        try
        {
            traceTable.row_clear(false);
            if (!loaded) return;

            // trace data of the selected group
            clampSelectedGroup();
            EnsembleGroupManager.GroupInfo groupInfo = (EnsembleGroupManager.GroupInfo) groupManager.groups.get(selectedGroup);
            Ensemble ensemble = groupInfo.ensemble;

            // sort
            ensemble.sortInt(0, strings[11], strings[9], strings[23], strings[5]);

            // grow the buffers when needed
            traceCount = ensemble.traceCount();
            if (traceCount > sortKeys.length)
            {
                sortKeys = new int[traceCount + 200];
                sortValues = new int[traceCount + 200];
            }

            // header entry indices
            int primaryIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[9]);
            int secondaryIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[5]);
            int tertiaryIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[16]);
            int quaternaryIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[10]);
            int categoryIndex = ensemble.dictionary().getEntryIndex(strings[13], strings[20]);
            int longPrimaryIndex = ensemble.dictionary().getEntryIndex(strings[24], strings[15]);
            int longSecondaryIndex = ensemble.dictionary().getEntryIndex(strings[24], strings[1]);

            // fill rows
            for (int i = 0; i < traceCount; i++)
            {
                int newRow = traceTable.row_increment();
                Column_Abstract traceHeader = ensemble.trace(i).header();

                int ikey = traceHeader.getInt(primaryIndex);
                int ival = traceHeader.getInt(secondaryIndex);
                sortKeys[i] = ikey;
                sortValues[i] = ival;

                traceTable.putInt(newRow, colPrimary, traceHeader.getInt(primaryIndex));
                traceTable.putInt(newRow, colSecondary, traceHeader.getInt(secondaryIndex));
                traceTable.putInt(newRow, colTertiary, traceHeader.getInt(tertiaryIndex));
                traceTable.putInt(newRow, colQuaternary, traceHeader.getInt(quaternaryIndex));
                traceTable.putInt(newRow, colCategory, traceHeader.getInt(categoryIndex));
                traceTable.putLong(newRow, colLongPrimary, traceHeader.getLong(longPrimaryIndex));
                traceTable.putLong(newRow, colLongSecondary, traceHeader.getLong(longSecondaryIndex));
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //endregion

}
