package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Shared.CardPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class JdbcSelectionPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener
{
    public String tableName;
    protected boolean isSpatial = false;
    protected RefractionContext refractionContext;
    protected DatabaseConnection database;
    protected ArrayList<String> columnNames = null;
    protected Table_Abstract table = null;
    protected PointLayer pointLayer;

    // Create the display, event handler, and info panel.
    protected MapPanel mapView = new MapPanel(false);
    protected ClickEventHandler eventHandler = new ClickEventHandler(1);
    protected CardPanel infoPanel = new CardPanel();

    // Create the controls for the GUI.
    protected ComboStringListWrapper firstCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper secondCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper thirdCombo = new ComboStringListWrapper();
    protected JButton reloadButton = new JButton(JdbcSelectionPanel.strings[8]);
    protected JButton applyButton = new JButton(JdbcSelectionPanel.strings[12]);
    protected JCheckBox basemapCheckBox = new JCheckBox(JdbcSelectionPanel.strings[10]);
    protected JCheckBox rangeCheckBox = new JCheckBox(JdbcSelectionPanel.strings[6]);
    protected ComboStringListWrapper rangeCombo = new ComboStringListWrapper();
    protected JTextField minTextField = new JTextField(JdbcSelectionPanel.strings[7]);
    protected JTextField maxTextField = new JTextField(JdbcSelectionPanel.strings[21]);

    /**
     * Creates a new instance of the JdbcSelectionPanel.
     */
    public JdbcSelectionPanel(DatabaseConnection database, String tableName, RefractionContext refractionContext)
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            this.database = database;
            this.refractionContext = refractionContext;

            // Save the name of the table we are going to use.
            this.tableName = tableName;

            // Flag the table if it matches either of the two special names.
            isSpatial = tableName.equalsIgnoreCase(JdbcSelectionPanel.strings[15]) || tableName.equalsIgnoreCase(JdbcSelectionPanel.strings[2]);

            // Fill the split pane.
            setRightComponent(mapView);
            setLeftComponent(infoPanel);

            // Add the only card needed.
            infoPanel.addCard(JdbcSelectionPanel.strings[4], buildControlPanel());

            // Make sure the data is loaded.
            reloadData();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected JComponent buildRangePanel()
    {
        JComponent returnComponent = null;
        try
        {
            LinearLayoutWidget group = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, JdbcSelectionPanel.strings[14]);
            group.addComponent(this.rangeCheckBox, 0);
            this.rangeCheckBox.setSelected(false);

            LinearLayoutWidget inner = group.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            inner.createLabel(JdbcSelectionPanel.strings[1], 2, 0);
            inner.addComponent(this.rangeCombo, 10);

            group.createLabel(JdbcSelectionPanel.strings[3], 2, 0);
            inner = group.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            inner.addComponent(this.minTextField, 10);
            inner.createLabel(JdbcSelectionPanel.strings[13], 2, 0);
            inner.addComponent(this.maxTextField, 10);

            Tools_FontChanger.changeSizeOfFont(group, -2, null, true);

            returnComponent = group;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return returnComponent;
    }

    protected JComponent buildControlPanel()
    {
        JComponent returnComponent = null;
        try
        {
            // Listen to the column selectors as well as the buttons.
            this.firstCombo.listener().addListener(this);
            this.secondCombo.listener().addListener(this);
            this.thirdCombo.listener().addListener(this);

            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            panel.addComponent(this.reloadButton, 0);
            this.reloadButton.addActionListener(this);

            GridLayoutWidget inner = panel.createGridLayoutWidget(0, JdbcSelectionPanel.strings[9], 0);
            int row = 0;
            inner.addComponent(new JLabel(JdbcSelectionPanel.strings[5]), row, 0, 1.0, 0.0);
            inner.addComponent(this.firstCombo, row, 1, 1.0, 10.0);
            ++row;
            inner.addComponent(new JLabel(JdbcSelectionPanel.strings[18]), row, 0, 1.0, 0.0);
            inner.addComponent(this.secondCombo, row, 1, 1.0, 10.0);
            ++row;
            inner.addComponent(new JLabel(JdbcSelectionPanel.strings[17]), row, 0, 1.0, 0.0);
            inner.addComponent(this.thirdCombo, row, 1, 1.0, 10.0);
            Tools_FontChanger.changeSizeOfFont(inner, -2, null, true);

            // Add the range panel.
            panel.addComponent(buildRangePanel(), 0);

            // Add the final bits of the GUI.
            panel.addComponent(this.basemapCheckBox, 0);
            panel.addComponent(this.applyButton, 0);
            this.applyButton.addActionListener(this);
            panel.addStretch(10);
            returnComponent = panel;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return returnComponent;
    }

    /**
     * Handles button presses: reloads the column lists or shows the selected data in the map view.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == this.reloadButton)
            {
                this.reloadData();
            }
            else if (e.getSource() == this.applyButton)
            {
                this.applySelection();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            if (sender == this.eventHandler)
            {
                if (this.pointLayer != null)
                {
                    int recordNumber = this.pointLayer.findNearestRecord(this.eventHandler.worldX, this.eventHandler.worldY);
                    if (this.tableName.equalsIgnoreCase(JdbcSelectionPanel.strings[16]))
                    {
                        Messenger.broadcastShotSelected(this, recordNumber);
                    } // end if
                    else
                    {
                        Messenger.broadcastReceiverSelected(this, recordNumber);
                    } // end else
                } // end if
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void applySelection()
    {
        try
        {
            // Null the PointLayer and then erase everything else.
            this.pointLayer = null;
            this.table = null;
            PlotCanvas canvas = this.mapView.getCanvas();
            canvas.clearLayers();
            canvas.clearHandlers();

            // Nothing to show if there are no columns to choose from.
            if (this.firstCombo.getItemCount() < 1)
            {
                return;
            }
            String firstValue = this.firstCombo.getSelectedString();
            String secondValue = this.secondCombo.getSelectedString();
            String thirdValue = this.thirdCombo.getSelectedString();
            this.mapView.setXAxisLabel(firstValue);
            this.mapView.setYAxisLabel(secondValue);
            this.mapView.setValueLabel(thirdValue);

            // Query the selected columns, limited to the range if one is requested.
            if (this.rangeCheckBox.isSelected())
            {
                String attr = this.rangeCombo.getSelectedString();
                double lowVal = Tools_Widget.extractDouble(this.minTextField, -9998.0, -1E50, 1E50);
                double highVal = Tools_Widget.extractDouble(this.maxTextField, 100000.0, lowVal, 1E50);
                String cols = String.format(JdbcSelectionPanel.strings[0], firstValue, secondValue, thirdValue, tableName + JdbcSelectionPanel.strings[19], this.tableName, attr, lowVal, attr, highVal);
                this.table = this.getDatabase().queryTable(this.tableName, cols, Pecos.ALL_ROWS);
            } // end if
            else
            {
                String cols = String.format(JdbcSelectionPanel.strings[11], firstValue, secondValue, thirdValue, tableName + JdbcSelectionPanel.strings[20], this.tableName);
                this.table = this.getDatabase().queryTable(this.tableName, cols, Pecos.ALL_ROWS);
            }

            // Switch to basemap mode, if desired.
            if (this.basemapCheckBox.isSelected())
            {
                canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
            }
            else
            {
                canvas.getViewTransform().setMode(ViewTransform.Mode.Normal);
            }

            // Create a PointLayer to show the data and zoom in to the points.
            this.pointLayer = new PointLayer();
            this.pointLayer.visible = true;
            pointLayer.setTable(this.table);
            pointLayer.setXColumn(firstValue);
            pointLayer.setYColumn(secondValue);
            pointLayer.setValueColumn(thirdValue);
            pointLayer.symbolSize = 5;
            pointLayer.symbol = Java2D_PointSymbol.FilledOval;
            canvas.addLayer(this.pointLayer, -9999);
            canvas.resetView();
            canvas.redraw();

            // Hook up to the click events.
            canvas.addHandler(this.eventHandler);
            this.eventHandler.addListener(this);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.table = null;
        }
    }

    protected void reloadData()
    {
        try
        {
            this.columnNames = this.getDatabase().getColumnNames(this.tableName);
            this.firstCombo.setStringArray(this.columnNames);
            this.secondCombo.setStringArray(this.columnNames);
            this.thirdCombo.setStringArray(this.columnNames);
            this.rangeCombo.setStringArray(this.columnNames);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns the {@link DatabaseConnection} for use by this class.
     * @return The {@link DatabaseConnection} to use.
     */
    protected DatabaseConnection getDatabase()
    {
        DatabaseConnection returnDB = null;
        try
        {
            returnDB = this.database;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return returnDB;
    }

    protected static final String[] strings;
    static
    {
        String[] buildArray = new String[22];
        int arrayCounter = 0;
        String run = "";
        int range = "".length();
        char start = '7';
        int idx = -1;
        if (range == 0) strings = buildArray; else
        outer:
        while (true)
        {
            int bit = 34;
            idx++;
            String piece = run.substring(idx, idx + start);
            int bufcnt = -1;
            while (true)
            {
                char[] chars = piece.toCharArray();
                for (int c = 0; c < chars.length; c++)
                {
                    char sym = chars[c];
                    int noise;
                    switch (c % 7)
                    {
                        case 0:
                            noise = 19;
                        break;
                        case 1:
                            noise = 117;
                        break;
                        case 2:
                            noise = 44;
                        break;
                        case 3:
                            noise = 123;
                        break;
                        case 4:
                            noise = 89;
                        break;
                        case 5:
                            noise = 108;
                        break;
                        default:
                            noise = 94;
                        break;
                    }
                    chars[c] = (char)(sym ^ (bit ^ noise));
                }

                String value = new String(chars).intern();
                switch (bufcnt)
                {
                    case 0:
                        buildArray[arrayCounter++] = value;
                        if ((idx += start) < range)
                        {
                            start = run.charAt(idx);
                            break;
                        }
                        strings = buildArray;
                        break outer;
                    default:
                        buildArray[arrayCounter++] = value;
                        if ((idx += start) < range)
                        {
                            start = run.charAt(idx);
                            continue outer;
                        }
                        run = "";
                        range = "".length();
                        start = '\u0002';
                        idx = -1;
                        break;
                }
                bit = 101;
                idx++;
                piece = run.substring(idx, idx + start);
                bufcnt = 0;
            }
        }
    }
}
