package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.PickOperation;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.CheckBoxGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PickDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor
{
    protected ArrayList<FilterRow> rows = new ArrayList<>();
    protected JButton exportButton = new JButton(STRINGS[16]);
    protected JButton cancelButton = new JButton(STRINGS[4]);
    protected JRadioButton firstModeRadio = new JRadioButton(STRINGS[20]);
    protected JRadioButton secondModeRadio = new JRadioButton(STRINGS[10]);
    protected ButtonGroup modeGroup = new ButtonGroup();
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected CheckBoxGroupWidget colorChooser = new CheckBoxGroupWidget();
    protected JCheckBox optionCheck = new JCheckBox(STRINGS[1]);
    protected JTextField minField = new JTextField("");
    protected JTextField maxField = new JTextField(STRINGS[30]);
    protected JProgressBar progressBar = new JProgressBar();
    public boolean completed = false;
    protected boolean quickMode;
    private static final String[] STRINGS;

    // Decodes the packed string table
    static
    {
        String[] decoded = new String[38];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        int key = 21;
        boolean lastPart = false;
        while (packedLength > 0)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 109;
                        break;
                    case 1:
                        mask = 19;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 94;
                        break;
                    default:
                        mask = 69;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart)
            {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 19;
            lastPart = true;
        }
        STRINGS = decoded;
    }

    public PickDialog(boolean m)
    {
        RefractionSession[] sessions = PickingSessions.getAll();
        try
        {
            this.quickMode = m;
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget cp = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget gl = cp.createGridLayoutWidget(3, STRINGS[32], 0);
            gl.addSimple(0, new JLabel(STRINGS[36]), this.columnCombo);
            this.columnCombo.setPreferredSelected(STRINGS[21]);
            if (!this.quickMode)
            {
                LinearLayoutWidget hp = cp.createVertical(3, STRINGS[19], 0);
                this.modeGroup.add(this.secondModeRadio);
                this.modeGroup.add(this.firstModeRadio);
                this.secondModeRadio.addActionListener(this);
                this.firstModeRadio.addActionListener(this);
                hp.addComponent(this.secondModeRadio, 0);
                hp.addComponent(this.firstModeRadio, 0);
                this.secondModeRadio.setSelected(true);
            }

            if (this.quickMode)
            {
                gl = cp.createGridLayoutWidget(3, STRINGS[15], 0);
                gl.addSimple(0, new JLabel(STRINGS[24]), this.minField);
                gl.addSimple(1, new JLabel(STRINGS[17]), this.maxField);
            }

            layout:
            {
                if (!this.quickMode)
                {
                    LinearLayoutWidget hp = cp.createVertical(3, STRINGS[14], 0);
                    hp.addComponent(this.optionCheck, 0);
                    cp.addComponent(this.colorChooser, 0);
                    gl = cp.createGridLayoutWidget(2, STRINGS[28], 0);
                    int r = 0;
                    JLabel l = new JLabel(STRINGS[31]);
                    l.setForeground(Color.blue);
                    gl.addComponent(l, r, 0, 1.0D, 1.0D, 1, 5);
                    ++r;
                    gl.addComponent(new JLabel(STRINGS[18]), r, 0, 1.0D, 1.0D);
                    gl.addComponent(new JLabel(STRINGS[6]), r, 1, 1.0D, 1.0D);
                    gl.addComponent(new JLabel(STRINGS[12]), r, 2, 1.0D, 21.0D);
                    gl.addComponent(new JLabel(STRINGS[7]), r, 3, 1.0D, 1.0D);
                    gl.addComponent(new JLabel(STRINGS[33]), r, 4, 1.0D, 1.0D);
                    ++r;

                    for(int k = 0; k < 4; ++k)
                    {
                        FilterRow fr = new FilterRow();
                        gl.addComponent(fr.enabledCheck, r, 0, 1.0D, 1.0D);
                        gl.addComponent(fr.typeCombo, r, 1, 1.0D, 1.0D);
                        gl.addComponent(fr.fieldCombo, r, 2, 1.0D, 21.0D);
                        gl.addComponent(fr.lowerField, r, 3, 1.0D, 1.0D);
                        gl.addComponent(fr.upperField, r, 4, 1.0D, 1.0D);
                        fr.typeCombo.addItemListener(this);
                        this.rows.add(fr);
                        ++r;
                        // Without sessions the rest of the layout is skipped
                        if (sessions == null)
                        {
                            break layout;
                        }
                    }
                }

                this.progressBar.setMaximum(1000);
                cp.addComponent(this.progressBar, 0);
                cp.addStretch(10);
            }
            LinearLayoutWidget bp = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bp.addComponent(this.exportButton, 0);
            bp.addComponent(this.cancelButton, 0);
            this.exportButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            bp.addStretch(10);
            this.getContentPane().add(cp, STRINGS[29]);
            this.getContentPane().add(bp, STRINGS[3]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(1);
            this.pack();
            this.setSize(this.getSize().width + 300, this.getSize().height);
            this.setTitle(STRINGS[9]);
            this.setLocationRelativeTo(null);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    @Override
    public void setPercentDone(double p)
    {
        try
        {
            p = Math.max(p, 0.0D);
            p = Math.min(p, 99.99D);
            this.progressBar.setValue((int)(10.0D * p));
            this.progressBar.paintImmediately(0, 0, 500, 30);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    public void setMessage(String s)
    {
    }

    protected DatabaseConnection getDataSource()
    {
        try
        {
            return RefractionSession.getInstance().getDatabase();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected void updateColumnLists()
    {
        RefractionSession[] sessions = PickingSessions.getAll();
        try
        {
            ArrayList<String> tableA = this.getDataSource().getColumnNames(STRINGS[34]);
            ArrayList<String> tableB = this.getDataSource().getColumnNames(STRINGS[5]);
            ArrayList<String> tableNone = new ArrayList<>();
            tableNone.add(STRINGS[37]);
            for (FilterRow fr : this.rows)
            {
                if (sessions == null)
                {
                    return;
                }

                if (fr.typeCombo.getSelectedIndex() == 0)
                {
                    fr.fieldCombo.setStringArray(tableB);
                }
                else if (fr.typeCombo.getSelectedIndex() == 1)
                {
                    fr.fieldCombo.setStringArray(tableA);
                }
                else
                {
                    fr.fieldCombo.setStringArray(tableNone);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    @Override
    public void itemStateChanged(ItemEvent ie)
    {
        try
        {
            this.updateColumnLists();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    protected void loadColumns()
    {
        try
        {
            ITraceTable d = RefractionSession.getInstance().getTraceData().traceTable();
            ArrayList<String> arr = null;
            if (this.secondModeRadio.isSelected())
            {
                arr = d.columns(STRINGS[0]);
            }
            else
            {
                arr = d.columns();
            }

            this.columnCombo.setStringArray(arr);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    public void open()
    {
        try
        {
            this.completed = false;
            this.loadColumns();
            this.colorChooser.updateEnabled();
            this.updateColumnLists();
            this.progressBar.setValue(0);
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    protected boolean isInputValid()
    {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        RefractionSession[] sessions = PickingSessions.getAll();
        try
        {
            if (ae.getSource() == this.firstModeRadio || ae.getSource() == this.secondModeRadio)
            {
                this.loadColumns();
                return;
            }

            if (ae.getSource() == this.exportButton)
            {
                ITraceTable df = RefractionSession.getInstance().getTraceData().traceTable();
                String selectedColumn = this.columnCombo.getSelectedString();
                boolean invalid = selectedColumn.equalsIgnoreCase(STRINGS[23])
                        || selectedColumn.equalsIgnoreCase(STRINGS[11])
                        || selectedColumn.equalsIgnoreCase(STRINGS[13])
                        || selectedColumn.equalsIgnoreCase(STRINGS[26])
                        || selectedColumn.equalsIgnoreCase(STRINGS[2])
                        || selectedColumn.equalsIgnoreCase(STRINGS[25]);

                if (invalid)
                {
                    JOptionPane.showMessageDialog(null, STRINGS[22], STRINGS[8], 0);
                    return;
                }

                int dr = JOptionPane.showConfirmDialog(this, STRINGS[27] + selectedColumn + "", STRINGS[35], 2, 2, null);
                if (dr != 0)
                {
                    return;
                }

                this.setCursor(Cursor.getPredefinedCursor(3));
                PickOperation op = new PickOperation();
                op.missingValue = -9999.0F;
                op.columnIndex = df.column_indexOfColumn(selectedColumn);
                op.quickMode = this.quickMode;
                op.minimum = Tools_Widget.extractDouble(this.minField, 0.0D, 0.0D, 40000.0D);
                op.maximum = Tools_Widget.extractDouble(this.maxField, 20000.0D, 0.0D, 40000.0D);
                op.thirdOption = this.colorChooser.isThirdSelected();
                op.secondOption = this.colorChooser.isSecondSelected();
                op.firstOption = this.colorChooser.isFirstSelected();
                op.optionEnabled = this.optionCheck.isSelected();

                for (FilterRow fr : this.rows)
                {
                    if (sessions == null)
                    {
                        return;
                    }

                    if (fr.enabledCheck.isSelected())
                    {
                        op.addFilter(fr.getTypeName(), fr.getColumnName(), fr.getLower(), fr.getUpper());
                    }
                }

                op.run(df, this);
                this.setCursor(Cursor.getDefaultCursor());
                this.progressBar.setValue(0);
                this.completed = true;
                return;
            }

            if (ae.getSource() == this.cancelButton)
            {
                this.dispose();
            }
        }
        catch (Exception ex)
        {
            this.setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(ex);
        }

    }

    protected class FilterRow
    {
        public JCheckBox enabledCheck = new JCheckBox(ROW_STRINGS[7]);
        public JComboBox<String> typeCombo = new JComboBox<>();
        public ComboStringListWrapper fieldCombo = new ComboStringListWrapper();
        public JTextField lowerField;
        public JTextField upperField;
        private static final String[] ROW_STRINGS;

        // Decodes the packed string table
        static
        {
            String[] decoded = new String[8];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\b';
            int position = -1;
            int key = 126;
            boolean lastPart = false;
            while (packedLength > 0)
            {
                position++;
                char[] chars = packed.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 28;
                            break;
                        case 1:
                            mask = 12;
                            break;
                        case 2:
                            mask = 44;
                            break;
                        case 3:
                            mask = 127;
                            break;
                        case 4:
                            mask = 117;
                            break;
                        case 5:
                            mask = 71;
                            break;
                        default:
                            mask = 54;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((position += chunkLength) < packedLength)
                {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                if (lastPart)
                {
                    break;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '\b';
                position = -1;
                key = 72;
                lastPart = true;
            }
            ROW_STRINGS = decoded;
        }

        public FilterRow()
        {
            this.lowerField = new JTextField("");
            this.upperField = new JTextField(ROW_STRINGS[3]);
            this.typeCombo.addItem(ROW_STRINGS[1]);
            this.typeCombo.addItem(ROW_STRINGS[6]);
            this.typeCombo.addItem(ROW_STRINGS[5]);
            this.typeCombo.setSelectedIndex(0);
        }

        public double getLower()
        {
            return Tools_Widget.extractDouble(this.lowerField, 0.0D, -1.0E30D, 1.0E30D);
        }

        public double getUpper()
        {
            return Tools_Widget.extractDouble(this.upperField, 0.0D, -1.0E30D, 1.0E30D);
        }

        public String getColumnName()
        {
            try
            {
                return this.fieldCombo.getSelectedString();
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
                return null;
            }
        }

        public String getTypeName()
        {
            if (this.typeCombo.getSelectedIndex() == 0)
            {
                return ROW_STRINGS[2];
            }
            if (this.typeCombo.getSelectedIndex() == 1)
            {
                return ROW_STRINGS[0];
            }

            return ROW_STRINGS[4];
        }
    }
}
