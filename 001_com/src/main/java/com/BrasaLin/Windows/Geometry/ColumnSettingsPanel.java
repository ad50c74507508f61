package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Windows.ASCII.AsciiFormat;
import com.BrasaLin.Windows.ASCII.AsciiFormat.Item;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ColumnSettingsPanel extends LinearLayoutWidget implements ItemListener, ActionListener {
    
    protected GeometryIndex model;
    
    protected Color activeColor = new Color(200, 255, 200);
    protected Color inactiveColor = new Color(255, 255, 200);
    
    protected ArrayList<ColumnRow> firstRows = new ArrayList<ColumnRow>();
    protected ArrayList<ColumnRow> secondRows = new ArrayList<ColumnRow>();
    
    protected JComboBox primaryCombo = new JComboBox();
    protected JComboBox secondaryCombo = new JComboBox();
    
    protected JButton reloadButton;
    protected JButton previewButton;
    protected JButton applyButton;
    protected JButton resetButton;
    
    protected boolean initializing = false;
    protected boolean suppressUpdates = false;
    
    public ColumnSettingsPanel(GeometryIndex model) {
        super(Direction.Vertical, 0, null);
        
        try {
            this.model = model;
            
            LinearLayoutWidget first = createHorizontal(2, null, 0);
            {
                LinearLayoutWidget setting = first.createVertical(5, null, 0);
                reloadButton = setting.createButton(strings[6], this, 0);
                previewButton = setting.createButton(strings[7], this, 0);
                
                first.createGapLabel(20);
                
                setting = first.createVertical(5, null, 0);
                applyButton = setting.createButton(strings[4], this, 0);
                resetButton = setting.createButton(strings[19], this, 0);
                
                first.createGapLabel(20);
                
                secondaryCombo.addItem(strings[0]);
                secondaryCombo.addItem(strings[27]);
                secondaryCombo.addItem(strings[14]);
                secondaryCombo.addItem(strings[16]);
                
                primaryCombo.addItem(strings[17]);
                primaryCombo.addItem(strings[24]);
                primaryCombo.addItem(strings[1]);
                primaryCombo.addItem(strings[13]);
                
                GridLayoutWidget setting2 = first.createGridLayoutWidget(2, 2);
                setting2.addSimple(0, new JLabel(strings[8]), primaryCombo);
                setting2.addSimple(1, new JLabel(strings[26]), secondaryCombo);
                
                primaryCombo.addItemListener(this);
                secondaryCombo.addItemListener(this);
                
                initializing = true;
                {
                    int selection = model.getParameters().int_get(strings[21], 1);
                    selection = Math.max(selection, 0);
                    selection = Math.min(selection, 3);

                    secondaryCombo.setSelectedIndex(selection);
                }
                {
                    int selection = model.getParameters().int_get(strings[3], 1);
                    selection = Math.max(selection, 0);
                    selection = Math.min(selection, 3);

                    primaryCombo.setSelectedIndex(selection);
                }
            }
            first.addStretch(10);
            
            LinearLayoutWidget second = createHorizontal(0, null, 10);
            {
                LinearLayoutWidget setting = LinearLayoutWidget.vert(0, null);
                second.addComponent(setting, 10);
                
                LinearLayoutWidget setting2 = LinearLayoutWidget.vert(0, null);
                second.addComponent(setting2, 10);
                
                GridLayoutWidget setting3 = setting.createGridLayoutWidget(0, strings[20], 0);
                GridLayoutWidget setting4 = setting2.createGridLayoutWidget(0, strings[28], 0);
                
                setting.addStretch(10);
                setting2.addStretch(10);
                
                buildRows(setting3, firstRows);
                buildRows(setting4, secondRows);
            }
            
            reload();
            saveSettings();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        
        initializing = false;
    }
    
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (!initializing) {
                saveSettings();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void saveSettings() {
        final int mode = GeometryTabs.getMode();

        try {
            if (!suppressUpdates) {
                ParameterTree p = model.getParameters();
            
                p.int_put(strings[15], primaryCombo.getSelectedIndex());
                p.int_put(strings[23], secondaryCombo.getSelectedIndex());

                {
                    for (ColumnRow row : firstRows) {
                        row.apply();
                        if (mode!=0) break;
                    }
                    
                    for (ColumnRow row : secondRows) {
                        row.apply();
                        if (mode!=0) break;
                    }
                }
                
                model.saveAllFiles();
                model.saveSettings();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            saveSettings();

            if (e.getSource() == resetButton) {
                AsciiFormat format = model.loadAsciiFile(strings[2]);
                format.deleteAllRows();
                
                reload();
                saveSettings();
            } else if (e.getSource() == applyButton) {
                AsciiFormat format = model.loadAsciiFile(strings[10]);
                format.applyFirstSortOrder();
                
                reload();
                saveSettings();
            } else if (e.getSource() == previewButton) {
                // no action
            } else if (e.getSource() == reloadButton) {
                reload();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void reload() {
        try {
            suppressUpdates = true;

            fillRows(firstRows, model.loadAsciiFile(strings[11]), strings[11]);
            fillRows(secondRows, model.loadAsciiFile(strings[5]), strings[5]);

            suppressUpdates = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        
        suppressUpdates = false;
    }
    
    protected void fillRows(ArrayList<ColumnRow> rows, AsciiFormat format, String fileID) {
        final int mode = GeometryTabs.getMode();

        try {
            ArrayList<Item> columns = format.getItems();

            {
                for (int i=0; i<columns.size(); i++) {
                    Item column = columns.get(i);
                    rows.get(i).load(fileID, column);
                    if (mode!=0) break;
                }
            }

            int i;
            for (i = columns.size(); i<rows.size(); i++) {
                rows.get(i).load(fileID, null);
                rows.get(i).setRowVisible(false);
                if (mode!=0) break;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        
    }
    
    protected void buildRows(GridLayoutWidget panel, ArrayList<ColumnRow> rows) {
        final int flag = GeometryTabs.getFlag();

        try {
            int y = 0;

            panel.addComponent(new JLabel(" "), y, 0, 0.0, 1.0);
            panel.addComponent(new JLabel(strings[22]), y, 1, 0.0, 1.0);
            panel.addComponent(new JLabel(strings[25]), y, 2, 0.0, 1.0);
            panel.addComponent(new JLabel(strings[12]), y, 3, 0.0, 2.0);
            panel.addComponent(new JLabel(strings[9]), y, 4, 0.0, 1.0);
            panel.addComponent(new JLabel(strings[18]), y, 5, 0.0, 1.0);
            y++;

            {
                for (int i = 0; i<40; i++) {
                    ColumnRow row = new ColumnRow();
                    rows.add(row);

                    panel.addComponent(row.indexLabel, y, 0, 0.0, 1.0);
                    panel.addComponent(row.highlightBox, y, 1, 0.0, 1.0);
                    panel.addComponent(row.typeCombo, y, 2, 0.0, 1.0);
                    panel.addComponent(row.valueField, y, 3, 0.0, 2.0);
                    panel.addComponent(row.signedBox, y, 4, 0.0, 1.0);
                    panel.addComponent(row.hiddenBox, y, 5, 0.0, 1.0);

                    row.valueField.addActionListener(this);
                    row.highlightBox.addActionListener(this);
                    row.signedBox.addActionListener(this);
                    row.hiddenBox.addActionListener(this);
                    row.typeCombo.addItemListener(this);
                    
                    y++;
                    if (flag==0) break;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected class ColumnRow {
        
        public JLabel indexLabel = new JLabel("", JLabel.LEFT);
        
        public JTextField valueField = new JTextField();
        public JComboBox typeCombo = new JComboBox();
        
        public JCheckBox highlightBox = new JCheckBox(" ");
        public JCheckBox signedBox = new JCheckBox(" ");
        public JCheckBox hiddenBox = new JCheckBox(" ");
        
        public Item entry = null;
        
        public ColumnRow() {
            try {
                indexLabel.setOpaque(true);
                highlightBox.setOpaque(true);
            
                typeCombo.addItem( typeNames[0] );
                typeCombo.addItem( typeNames[1] );
                typeCombo.addItem( typeNames[2] );
                
                setRowVisible(false);
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
        
        public void apply() {
            final int mode = GeometryTabs.getMode();

            try {
                if (entry == null) return;
        
                try {
                    entry.bytePosition = Tools_Widget.extractInteger(valueField, 1, 1, 239);
                    entry.highlight = highlightBox.isSelected();
                    entry.signed = signedBox.isSelected();
                    entry.hidden = hiddenBox.isSelected();
                    entry.dataType = DataType.Int;

                    if (typeCombo.getSelectedIndex() == 0) {
                        entry.dataType = DataType.Int;
                    }
                    if (typeCombo.getSelectedIndex() == 1) {
                        entry.dataType = DataType.Short;
                    }
                    if (typeCombo.getSelectedIndex() == 2) {
                        entry.dataType = DataType.FloatIBM;
                    }

                    if (highlightBox.isSelected()) {
                        highlightBox.setBackground(activeColor);
                        if (mode == 0) return;
                    }
                    highlightBox.setBackground(inactiveColor);
                } catch (Exception e) {
                    throw e;
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
        
        public void load(String fileID, Item column) {
            try {
                entry = column;

                if (entry == null) {
                    indexLabel.setText("");
                    return;
                }

                try {
                    setRowVisible(true);

                    indexLabel.setText(entry.name);
                    valueField.setText(Integer.toString(entry.bytePosition));

                    highlightBox.setSelected( entry.highlight );
                    signedBox.setSelected( entry.signed );
                    hiddenBox.setSelected( entry.hidden );
                    
                    typeCombo.setSelectedIndex(0);
                    if (entry.dataType == DataType.Int) {
                        typeCombo.setSelectedIndex(0);
                    }
                    if (entry.dataType == DataType.Short) {
                        typeCombo.setSelectedIndex(1);
                    }
                    if (entry.dataType == DataType.FloatIBM) {
                        typeCombo.setSelectedIndex(2);
                    }
                } catch (Exception e) {
                    throw e;
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
        
        public void setRowVisible(boolean visible) {
            try {
                indexLabel.setVisible(visible);
                valueField.setVisible(visible);
                typeCombo.setVisible(visible);
                signedBox.setVisible(visible);
                hiddenBox.setVisible(visible);
                highlightBox.setVisible(visible);
                
                if (!visible) {
                    entry = null;
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        private static final String[] typeNames;
        static {
            String[] decoded = new String[3];
            int count = 0;
            String data = "";
            int length = data.length();
            int chunk = '\n';
            int pos = -1;
            while (length > 0) {
                pos++;
                char[] chars = data.substring(pos, pos + chunk).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0: mask = 1; break;
                        case 1: mask = 22; break;
                        case 2: mask = 10; break;
                        case 3: mask = 104; break;
                        case 4: mask = 84; break;
                        case 5: mask = 85; break;
                        default: mask = 119; break;
                    }
                    chars[k] = (char) (chars[k] ^ (79 ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                // each chunk is prefixed by its length
                if ((pos += chunk) < length) {
                    chunk = data.charAt(pos);
                    continue;
                }
                break;
            }
            typeNames = decoded;
        }
    }
    private static final String[] strings;
    static {
        String[] decoded = new String[29];
        int count = 0;
        String data = "";
        int length = data.length();
        int chunk = '\u0004';
        int key = 53;
        boolean lastPart = false;
        int pos = -1;
        while (length > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + chunk).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0: mask = 40; break;
                    case 1: mask = 68; break;
                    case 2: mask = 91; break;
                    case 3: mask = 61; break;
                    case 4: mask = 10; break;
                    case 5: mask = 108; break;
                    default: mask = 124; break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // each chunk is prefixed by its length
            if ((pos += chunk) < length) {
                chunk = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // the table is stored in two parts with different keys
            lastPart = true;
            data = "";
            length = data.length();
            chunk = '\u000e';
            key = 55;
            pos = -1;
        }
        strings = decoded;
    }
}
