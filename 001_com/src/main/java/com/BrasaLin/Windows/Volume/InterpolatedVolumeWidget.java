package com.BrasaLin.Windows.Volume;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.JDBC.TableImportDialog;
import com.BrasaLin.Volume.VolumeManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class InterpolatedVolumeWidget extends LinearLayoutWidget implements ListSelectionListener, ActionListener, GenericObjectListener.Listener, ApplicationFrame
{
    protected JButton configButton;
    protected JTable volumeTable;
    protected ComboStringListWrapper tableCombo;
    protected ComboStringListWrapper xColumnCombo;
    protected ComboStringListWrapper yColumnCombo;
    protected ComboStringListWrapper valueColumnCombo;
    protected JButton computeButton;
    protected double[] sourceX;
    protected double[] sourceY;
    protected double[] sourceValues;
    protected int sourceCount;

    @Override
    public String getTitle() {
        return stringTable[11];
    }

    @Override
    public String getSubtitle() {
        return stringTable[10];
    }

    @Override
    public String getDescription() {
        return stringTable[6];
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    public InterpolatedVolumeWidget() {
        super(LinearLayoutWidget.Direction.Horizontal, 3, null);

        // Initialize ALL components FIRST before any try block or method calls
        // This ensures they're never null, even if exception thrown later
        volumeTable = new JTable();
        tableCombo = new ComboStringListWrapper();
        xColumnCombo = new ComboStringListWrapper();
        yColumnCombo = new ComboStringListWrapper();
        valueColumnCombo = new ComboStringListWrapper();
        computeButton = new JButton(stringTable[2]);

        try {
            // Create vertical widget for left panel (controls)
            LinearLayoutWidget leftPanel = this.createVertical(3, null, 0);

            // Configuration panel
            LinearLayoutWidget configPanel = leftPanel.createVertical(0, stringTable[15], 0);
            this.configButton = configPanel.createButton(stringTable[8], this, 10);

            // Table selection
            LinearLayoutWidget tablePanel = leftPanel.createVertical(0, stringTable[1], 0);
            tablePanel.addComponent(this.tableCombo, 2);
            this.tableCombo.listener().addListener(this);

            // Column selection grid
            GridLayoutWidget columnGrid = leftPanel.createGridLayoutWidget(0, stringTable[0], 0);
            byte rowIndex = 0;
            int i = rowIndex + 1;
            columnGrid.addSimple(rowIndex, new JLabel(stringTable[3]), xColumnCombo);
            rowIndex = (byte)i;
            i = rowIndex + 1;
            columnGrid.addSimple(rowIndex, new JLabel(stringTable[9]), yColumnCombo);
            rowIndex = (byte)i;
            i = rowIndex + 1;
            columnGrid.addSimple(rowIndex, new JLabel(stringTable[7]), valueColumnCombo);
            rowIndex = (byte)i;
            i = rowIndex + 1;
            columnGrid.addSimple(rowIndex, new JLabel(" "), computeButton);
            this.computeButton.addActionListener(this);

            // Add stretch to left panel
            leftPanel.addStretch(10);

            // Volume table display
            this.volumeTable.setGridColor(Color.LIGHT_GRAY);
            this.volumeTable.setShowGrid(true);
            this.addComponent(new JScrollPane(this.volumeTable), 10);
            this.volumeTable.getSelectionModel().addListSelectionListener(this);
            this.volumeTable.getSelectionModel().setSelectionMode(0);

            // Load available tables
            this.loadTableNames();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected DatabaseConnection getConnection() {
        return VolumeManager.getInstance().getDatabase();
    }

    public void handleGenericObjectListener(Object sender, Object message) {
        try {
            this.refreshTable();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void refreshTable() {
        try {
            this.volumeTable.setModel(new DefaultTableModel());
            String tableName = this.tableCombo.getSelectedString();
            if (tableName == null) {
                return;
            }
            if (tableName.length() < 1) {
                return;
            }
            String tableNameWithPrefix = stringTable[12] + tableName;
            Table_Abstract table = this.getConnection().queryTable(tableName, tableNameWithPrefix, Pecos.ALL_ROWS);
            this.volumeTable.setModel(new TableModelAdapter(table));
            ArrayList<String> columnNames = this.getConnection().getColumnNames(tableName);
            this.xColumnCombo.setStringArray(columnNames);
            this.yColumnCombo.setStringArray(columnNames);
            this.valueColumnCombo.setStringArray(columnNames);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void loadTableNames() {
        try {
            ArrayList<String> tableNames = this.getConnection().getTableNames();
            this.tableCombo.setStringArray(tableNames);
            this.refreshTable();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
    }

    protected void computeVolume() {
        int canCancel = GLIDialog.CancelState.cancelledFlag();
        try {
            String sourceTableName = this.tableCombo.getSelectedString();
            if (sourceTableName == null) {
                return;
            }
            if (sourceTableName.length() < 1) {
                return;
            }
            String sourceTableNameWithPrefix = stringTable[4] + sourceTableName;
            Table_Abstract sourceTable = this.getConnection().queryTable(sourceTableName, sourceTableNameWithPrefix, Pecos.ALL_ROWS);
            if (sourceTable.row_count() < 1) {
                return;
            }
            this.sourceCount = 0;
            this.sourceX = new double[sourceTable.row_count()];
            this.sourceY = new double[sourceTable.row_count()];
            this.sourceValues = new double[sourceTable.row_count()];
            int xColIdx = sourceTable.column_indexOfColumn(this.xColumnCombo.getSelectedString());
            int yColIdx = sourceTable.column_indexOfColumn(this.yColumnCombo.getSelectedString());
            int valueColIdx = sourceTable.column_indexOfColumn(this.valueColumnCombo.getSelectedString());
            int rowIdx = 0;
            while (rowIdx < sourceTable.row_count()) {
                String xStr = sourceTable.getString(rowIdx, xColIdx);
                String yStr = sourceTable.getString(rowIdx, yColIdx);
                String valueStr = sourceTable.getString(rowIdx, valueColIdx);
                if (canCancel != 0) {
                    return;
                }
                if (Tools_Strings.canConvertToDouble(xStr) && Tools_Strings.canConvertToDouble(yStr) && Tools_Strings.canConvertToDouble(valueStr)) {
                    this.sourceX[this.sourceCount] = Double.parseDouble(xStr);
                    this.sourceY[this.sourceCount] = Double.parseDouble(yStr);
                    this.sourceValues[this.sourceCount] = Double.parseDouble(valueStr);
                    ++this.sourceCount;
                }
                ++rowIdx;
                if (canCancel == 0) continue;
                break;
            }
            RefractionSession session = RefractionSession.getInstance();
            this.interpolateColumns(session.shotTable());
            this.interpolateColumns(session.receiverTable());
            session.getViewManager().showColumn(session.shotTable(), this.valueColumnCombo.getSelectedString());
            session.getViewManager().showColumn(session.receiverTable(), this.valueColumnCombo.getSelectedString());
            session.refresh();
            this.sourceX = null;
            this.sourceY = null;
            this.sourceValues = null;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void interpolateColumns(Table_Abstract table) {
        int active = GLIDialog.CancelState.activeFlag();
        try {
            String xColName = stringTable[14];
            String yColName = stringTable[13];
            int stationXIdx = table.column_indexOfColumn(xColName);
            int stationYIdx = table.column_indexOfColumn(yColName);
            int valueIdx = table.column_append(this.valueColumnCombo.getSelectedString(), DataType.Double);
            int prefixMultiplier = 1000;
            double prefixValue = 1.0e-60;
            int rowIdx = 0;
            do {
                if (rowIdx >= table.row_count()) return;
                double computedValue = 0.0;
                double weightSum = prefixValue;
                double stationX = table.getDouble(rowIdx, stationXIdx);
                double stationY = table.getDouble(rowIdx, stationYIdx);
                if (active == 0) {
                    return;
                }
                int srcIdx = 0;
                while (srcIdx < this.sourceCount) {
                    double distX = stationX - this.sourceX[srcIdx];
                    double distY = stationY - this.sourceY[srcIdx];
                    double dist = (double)prefixMultiplier / ((double)prefixMultiplier + distX * distX + distY * distY);
                    double weight = dist * dist;
                    computedValue += weight * this.sourceValues[srcIdx];
                    weightSum += weight;
                    ++srcIdx;
                    if (active != 0) continue;
                    return;
                }
                table.putDouble(rowIdx, valueIdx, computedValue / weightSum);
                ++rowIdx;
            } while (active != 0);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == this.computeButton) {
                this.computeVolume();
            } else if (e.getSource() == this.configButton) {
                new TableImportDialog(null, stringTable[5], this.getConnection(), true);
                this.loadTableNames();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] stringTable;

    // Decodes the packed string table: two blocks of length-prefixed chunks, each XOR-masked
    static {
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0017';
        int position = -1;
        int key = 26;
        boolean secondBlock = false;
        while (packedLength > 0) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 25;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 78;
                        break;
                    case 5:
                        mask = 8;
                        break;
                    default:
                        mask = 59;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 107;
            secondBlock = true;
        }
        stringTable = decoded;
    }
}
