/*
 * Builds a horizontal split pane with controls on the left and a page viewer of plots on the
 * right, one plot per row. The load button fills each row's column combo and the title combo from
 * one list of column names read from the database. The draw button walks rows up to the chosen
 * page count, queries the database for each checked color and adds point layers to that row's
 * plot. Rows, plots and page combo entries share one index, all sized by rowCount. The viewer must
 * exist before the control panel is built, and the rows before reloadOptions runs.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.PageViewer;
import com.BrasaLin.Windows.Java2D.PaintSource;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.GridLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class CacheViewerPane
        extends javax.swing.JSplitPane
        implements ActionListener, GenericObjectListener.Listener, ItemListener, ApplicationFrame {
    /**
     * Holds one row's widgets and the point layers last drawn for it; both checkboxes report to
     * the given action listener and the combo to the given change listener.
     */
    protected class PageRow {
        public PageRow(ActionListener listener, GenericObjectListener.Listener changeListener) {
            // When this check holds, the session is initialized with a fresh two-element int array
            // once per row built, so five rows mean five calls.
            boolean initialize = DatabaseTabs.shouldInitialize();
            redCheck = new JCheckBox(strings[0]);
            blueCheck = new JCheckBox(strings[1]);
            nameCombo = new ComboStringListWrapper();

            redCheck.addActionListener(listener);
            blueCheck.addActionListener(listener);
            nameCombo.listener().addListener(changeListener);

            if (initialize)
                RefractionSession.initialize(new int[2]);
        }

        public JCheckBox redCheck;
        public JCheckBox blueCheck;
        public ComboStringListWrapper nameCombo;

        /**
         * Replaced each time its color is rendered while checked; left as the previous layer when
         * that color is unchecked.
         */
        protected PointLayer redChart;
        protected PointLayer blueChart;

        private static final String[] strings;

        // Decodes the row's string table.
        static {
            // The initial c is the first entry's length; after each entry, the character that
            // follows it gives the next entry's length.
            int i = 0;
            String[] ss = new String[2];
            String s = "";
            int l = s.length();
            char c = 3;
            int k = -1;
            while (l > 0) {
                k += 1;
                // k has been moved one past the length character, so the slice starts on the
                // entry's first character.
                char[] cs = s.substring(k, k + c).toCharArray();
                for (int idx = 0; idx < cs.length; idx += 1)
                    cs[idx] = ((char) (cs[idx] ^ (56 ^ (idx % 7 == 0 ? 37 : (idx % 7 == 1 ? 17 : (idx % 7 == 2 ? 6 : (idx % 7 == 3 ? 21 : (idx % 7 == 4 ? 74 : (idx % 7 == 5 ? 85 : 63)))))))));
                ss[i++] = new String(cs).intern();
                if ((k += c) < l) {
                    c = s.charAt(k);
                    continue;
                }
                break;
            }
            strings = ss;
        }
    }

    /**
     * rowCount is already 5 here, since field initializers run before the constructor body.
     */
    public CacheViewerPane() {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try {
            pageView = new PageViewer(rowCount);
            pageView.setColumns(3);
            pageView.setAutoScale(false);

            // Built after pageView exists, because choosing the page count in the panel calls
            // itemStateChanged, which resizes pageView.
            setLeftComponent(createControlPanel());
            setRightComponent(pageView);
            // Runs last so every row already in rows gets its column list.
            reloadOptions();
        } catch (Exception e) {
            // Any failure is logged and the pane is left partly built.
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Lays out the two buttons, a settings grid and a grid of rows, with this pane listening to
     * each of them; returns null if anything throws.
     */
    protected JComponent createControlPanel() {
        boolean notInitialized = DatabaseTabs.isNotInitialized();
        try {
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            loadButton = layout.createButton(strings[13], this, 0);
            drawButton = layout.createButton(strings[1], this, 0);

            GridLayoutWidget gridLayout = layout.createGridLayoutWidget(0, strings[11], 0);
            int col = 0;
            gridLayout.addSimple(col++, new JLabel(strings[9]), pageCombo);
            gridLayout.addSimple(col++, new JLabel(strings[17]), titleCombo);
            gridLayout.addSimple(col++, new JLabel(strings[3]), sizeField);
            gridLayout.addSimple(col++, new JLabel(strings[5]), bluePainter);
            gridLayout.addSimple(col++, new JLabel(strings[20]), redPainter);

            titleCombo.setPreferredSelected(strings[2]);
            titleCombo.listener().addListener(this);
            pageCombo.addItemListener(this);

            gridLayout = layout.createGridLayoutWidget(0, strings[4], 0);

            // Rows are added in order, so the index into rows matches the plot index in pageView.
            for (int row = 0; row < rowCount; row++) {
                // Entries run from "1" to rowCount, so entry index i stands for i+1 pages.
                pageCombo.addItem(Integer.toString(row + 1));
                PageRow pageRow = new PageRow(this, this);
                gridLayout.addSimple(row, pageRow.nameCombo, pageRow.redCheck, pageRow.blueCheck, 10, 0, 0);
                pageRow.blueCheck.setSelected(true);
                pageRow.redCheck.setSelected(true);
                rows.add(pageRow);
                // Without the flag only the first row is built.
                if (!notInitialized)
                    return layout;
            }

            // Index 2 is entry "3": itemStateChanged turns it into three columns, and renderAll
            // then draws rows 0 to 2.
            pageCombo.setSelectedIndex(2);
            layout.addStretch(10);
            // Applied after every widget is added, so the change reaches all of them.
            Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
            return layout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    /**
     * Draws rows 0 through the selected page index, then updates the layout once after all rows.
     */
    protected void renderAll() {
        boolean notInitialized = DatabaseTabs.isNotInitialized();
        try {
            for (int row = 0; row <= pageCombo.getSelectedIndex(); row++) {
                renderRow(row);
                // When the check reports false, only row 0 is drawn and the layout update is
                // skipped.
                if (!notInitialized)
                    return;
            }

            pageView.updateLayout();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Resets the plot's view and redraws it, then for each checked color formats a query from the
     * chosen title and the row's column, fetches all rows and adds a new point layer.
     */
    protected void renderRow(int number) {
        try {
            RefractionSession sesh = RefractionSession.getInstance();

            PageRow pageRow = rows.get(number);
            // number must be a valid index into both rows and the viewer's plots; a bad index
            // throws and is only logged.
            PlotCanvas plot = pageView.getPlot(number);
            plot.getViewTransform().setMode(ViewTransform.Mode.Normal);
            plot.redraw();

            String title = titleCombo.getSelectedString();
            String column = pageRow.nameCombo.getSelectedString();

            if (pageRow.redCheck.isSelected()) {
                // The grid layer is added only on the red path, so a row with just blue checked
                // gets no grid.
                plot.addLayer(new GridLayer(), -9999);
                String s = String.format(strings[15], title, column, strings[10], strings[16]);
                Table_Abstract table = sesh.getDatabase().queryTable(strings[8], s, Pecos.ALL_ROWS);
                pageRow.redChart = new PointLayer();
                pageRow.redChart.visible = true;
                pageRow.redChart.setTable(table);
                pageRow.redChart.setDescription(title);
                pageRow.redChart.setName(column);
                // The same sizeField is read for both colors, but with different bound arguments
                // here and in the blue path.
                pageRow.redChart.symbolSize = Tools_Widget.extractInteger(sizeField, 3, 1, 500);
                pageRow.redChart.symbol = redPainter.getSelectedSymbol();
                pageRow.redChart.color = Color.RED;
                plot.addLayer(pageRow.redChart, -9999);
            }
            if (pageRow.blueCheck.isSelected()) {
                String s = String.format(strings[6], title, column, strings[7], strings[14]);
                Table_Abstract table = sesh.getDatabase().queryTable(strings[0], s, Pecos.ALL_ROWS);
                pageRow.blueChart = new PointLayer();
                pageRow.blueChart.visible = true;
                pageRow.blueChart.setTable(table);
                pageRow.blueChart.setDescription(title);
                pageRow.blueChart.setName(column);
                pageRow.blueChart.symbolSize = Tools_Widget.extractInteger(sizeField, 3, 3, 21);
                pageRow.blueChart.symbol = bluePainter.getSelectedSymbol();
                pageRow.blueChart.color = Color.BLUE;
                plot.addLayer(pageRow.blueChart, -9999);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Reads one list of column names and hands it to every row's combo and then to the title
     * combo, so all choices come from the same list.
     */
    protected void reloadOptions() {
        boolean notInitialized = DatabaseTabs.isNotInitialized();
        try {
            RefractionSession sesh = RefractionSession.getInstance();
            DatabaseConnection db = sesh.getDatabase();

            ArrayList<String> names = db.listColumn(strings[0], strings[8]);

            for (PageRow row : rows) {
                row.nameCombo.setStringArray(names);
                // When the check reports false, only the first row is filled and the title combo
                // is left unchanged.
                if (!notInitialized)
                    return;
            }

            titleCombo.setStringArray(names);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean isClosable() {
        // The pane cannot be closed.
        return false;
    }

    @Override
    public String getTitle() {
        // Title, subtitle and description all come from the string table.
        return strings[19];
    }

    @Override
    public String getSubtitle() {
        return strings[12];
    }

    @Override
    public String getDescription() {
        return strings[18];
    }

    public void handleGenericObjectListener(Object o, Object p) {
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            // Only page combo events count: index i gives i+1 columns, so index 4 gives five.
            if (e.getSource() == pageCombo)
                pageView.setColumns(pageCombo.getSelectedIndex() + 1);

        } catch (Exception _e) {
            ExceptionMonitor.add(_e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent _e) {
        try {
            RefractionSession.getInstance();

            // Chooses the action by event source; events from any other source do nothing.
            if (_e.getSource() == loadButton) {
                reloadOptions();
            } else if (_e.getSource() == drawButton) {
                renderAll();
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Filled by createControlPanel and read by index in renderRow and in order by reloadOptions.
     */
    protected ArrayList<PageRow> rows = new ArrayList<PageRow>();
    protected PaintSource bluePainter = new PaintSource();
    protected PaintSource redPainter = new PaintSource();
    protected javax.swing.JTextField sizeField = new javax.swing.JTextField("");
    protected javax.swing.JComboBox<String> pageCombo = new javax.swing.JComboBox<String>();
    protected ComboStringListWrapper titleCombo = new ComboStringListWrapper();
    protected javax.swing.JButton loadButton;
    protected javax.swing.JButton drawButton;
    /**
     * Read by the constructor and createControlPanel, so changing it changes plot count, row count
     * and page entries together.
     */
    protected int rowCount = 5;
    protected PageViewer pageView;

    /**
     * Holds 21 entries filled by two passes over separate sources.
     */
    private static final String[] strings;

    // Decodes the pane's string table in two passes with different keys.
    static {
        int i = 0;
        String[] ss = new String[21];
        String s = "";
        int l = s.length();
        char c = 8;
        int key = 60;
        boolean secondPass = false;
        int k = -1;
        // Same length-prefixed scheme as the row table, but each pass has its own source, first
        // length and key.
        while (l > 0) {
            k += 1;
            char[] cs = s.substring(k, k + c).toCharArray();
            for (int idx = 0; idx < cs.length; idx += 1)
                cs[idx] = ((char) (cs[idx] ^ (key ^ (idx % 7 == 0 ? 38 : (idx % 7 == 1 ? 34 : (idx % 7 == 2 ? 7 : (idx % 7 == 3 ? 18 : (idx % 7 == 4 ? 20 : (idx % 7 == 5 ? 31 : 33)))))))));
            ss[i++] = new String(cs).intern();
            if ((k += c) < l) {
                c = s.charAt(k);
                continue;
            }
            // After the first pass runs out, the second pass starts with a new source, a first
            // length of 31 and key 59, and keeps filling ss from where the first pass stopped.
            if (secondPass)
                break;
            secondPass = true;
            s = "";
            l = s.length();
            c = 31;
            k = -1;
            key = 59;
        }
        strings = ss;
    }
}
