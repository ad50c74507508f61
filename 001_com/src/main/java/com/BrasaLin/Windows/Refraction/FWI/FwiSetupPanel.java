package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.Tomography.TomographySolver;
import com.BrasaLin.Refraction.Tomography.TomographyState;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PageViewer;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyDialog;
import com.BrasaLin.Windows.Shared.Notifier;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class FwiSetupPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener,
    Messenger.Listener, Notifier.Listener, ApplicationFrame {
    
    protected FwiPlotPanel primaryPlotPanel = new FwiPlotPanel(true);
    protected FwiPlotPanel secondaryPlotPanel = new FwiPlotPanel(false);
    protected PageViewer resultPlot;
    protected PointerState selectionBox = new PointerState();
    protected JButton runButton;
    protected ComboStringListWrapper directoryList = new ComboStringListWrapper();
    protected boolean updating = true;
    
    protected JLabel minVelocityLabel = new JLabel("", JLabel.RIGHT);
    protected JLabel maxVelocityLabel = new JLabel("", JLabel.RIGHT);
    protected JLabel shotCountLabel = new JLabel("", JLabel.RIGHT);
    protected JLabel receiverCountLabel = new JLabel("", JLabel.RIGHT);
    protected JLabel sampleCountLabel = new JLabel("", JLabel.RIGHT);
    protected JLabel memoryLabel = new JLabel("", JLabel.RIGHT);
    
    protected JTextField nameField = new JTextField(strings[10]);
    protected JTextField shotsField = new JTextField(strings[51]);
    protected JTextField thresholdField = new JTextField(strings[9]);
    protected JTextField weightField = new JTextField(strings[12]);
    protected JButton browseButton;
    protected JTextField threadCountField = new JTextField("");
    protected JButton threadButton;
    protected ComboStringListWrapper columnCombo;
    protected JTextField offsetField = new JTextField(strings[2]);
    protected JTextField spacingField = new JTextField(strings[64]);
    protected JCheckBox useColumnCheck = new JCheckBox(strings[66]);
    protected DefaultListModel<String> listModel = new DefaultListModel<>();
    protected JList<String> listView = new JList<>();
    protected JButton clearButton;
    protected JTextField sizeField = new JTextField(strings[13]);
    protected JButton applyButton;
    protected JCheckBox scaleCheck = new JCheckBox(strings[77]);
    protected JButton computeButton;
    protected ButtonGroup modeGroup = new ButtonGroup();
    protected JRadioButton fixedRadio = new JRadioButton(strings[52]);
    protected JRadioButton rangeRadio = new JRadioButton(strings[27]);
    protected JLabel statusLabel = new JLabel(" ");
    protected JTextField titleField = new JTextField(strings[78]);
    protected JTextField rangeValueField = new JTextField(strings[92]);
    protected JTextField fixedValueField = new JTextField(strings[31]);
    protected JTextField minOffsetField = new JTextField(strings[18]);
    protected JTextField maxOffsetField = new JTextField(strings[11]);
    protected JCheckBox saveCheck = new JCheckBox(strings[36]);
    protected JCheckBox includeOffsetCheck = new JCheckBox(strings[70]);
    protected JTextField secondWeightField = new JTextField("");
    protected JCheckBox useFirstWeightCheck = new JCheckBox(strings[33]);
    protected JTextField firstWeightField = new JTextField(strings[41]);
    protected TomographyDialog tomographyEngine;
    
    protected String outputName;
    
    @Override
    public String getTitle() { return strings[67]; }
    @Override
    public String getSubtitle() { return strings[5]; }
    @Override
    public String getDescription() { return strings[8]; }
    @Override
    public boolean isClosable() { return true; }
    private static int mode;
    
    public FwiSetupPanel() {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            setLeftComponent(buildLeftPanel());
            setRightComponent(buildRightPanel());
            Messenger.singleton().addListener(this);
            loadDirectories();
            loadSelectedModel();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected ComboStringListWrapper buildColumnCombo() {
        try {
            ComboStringListWrapper result =
                new ComboStringListWrapper(strings[32]);
            ITraceTable tTable = RefractionSession.getInstance().getTraceData().traceTable();
            ArrayList<String> columns = tTable.columns(strings[59]);
            result.setStringArray(columns);
            result.listener().addListener(this);
            return result;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    protected JComponent buildRightPanel() {
        try {
            JTabbedPane result = new JTabbedPane();
            result.addTab(strings[39], secondaryPlotPanel);
            resultPlot = new PageViewer(2);
            result.addTab(strings[88], resultPlot);
            return result;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    protected JComponent buildLeftPanel() {
        try {
            JTabbedPane result = new JTabbedPane();
            result.addTab(strings[34], buildModelPanel());
            result.addTab(strings[86], buildThreadPanel());
            result.addTab(strings[81], buildParameterPanel());
            result.addTab(strings[48], buildApplyPanel());
            result.addTab(strings[22], buildListPanel());
            return result;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    protected JComponent buildListPanel() {
        try {
            LinearLayoutWidget result =
                LinearLayoutWidget.vert(0,null);
            clearButton = result.createButton(strings[44],this, 0);
            result.addComponent(new JScrollPane(listView), 10);
            return result;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    protected void clearList() {
        try {
            listModel.clear();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected JComponent buildParameterPanel() {
        try {
            LinearLayoutWidget result =
                LinearLayoutWidget.vert(0,null);
            modeGroup.add(fixedRadio);
            modeGroup.add(rangeRadio);
            fixedRadio.setSelected(true);
            fixedRadio.addActionListener(this);
            rangeRadio.addActionListener(this);
            
            GridLayoutWidget grid = null;
            
            grid = result.createGridLayoutWidget(3, strings[19], 0);
            int y = 0;
            grid.addSimple(y++,fixedRadio,fixedValueField);
            grid.addSimple(y++,rangeRadio,rangeValueField);
            fixedValueField.setEnabled(fixedRadio.isSelected());
            rangeValueField.setEnabled(rangeRadio.isSelected());
            
            grid = result.createGridLayoutWidget(0, strings[57], 0);
            y = 0;
            grid.addSimple(y++,new JLabel(strings[60]),minOffsetField);
            grid.addSimple(y++,new JLabel(strings[74]),maxOffsetField);
            
            String title = strings[23];
            LinearLayoutWidget vert = null;
            
            vert = result.createVertical(0, strings[47], 0);
            vert.addComponent(new JLabel(title,JLabel.CENTER), 0);
            vert.addComponent(includeOffsetCheck, 0);
            includeOffsetCheck.setSelected(true);
            vert.addHorzPair(new JLabel(strings[80]),0,secondWeightField,10);
            
            title = strings[15];
            vert = result.createVertical(0, strings[55], 0);
            vert.addComponent(new JLabel(title,JLabel.CENTER), 0);
            vert.addComponent(useFirstWeightCheck, 0);
            useFirstWeightCheck.setSelected(false);
            vert.addHorzPair(new JLabel(strings[65]),0,firstWeightField,10);
            
            result.addHorzPair(new JLabel(strings[63]), 0, titleField, 10);
            result.addComponent(saveCheck, 0);
            
            computeButton = result.createButton(strings[89],this, 0);
            
            result.addComponent(statusLabel, 0);
            result.addStretch(10);
            return result;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    protected JComponent buildThreadPanel() {
        try {
            LinearLayoutWidget result =
                LinearLayoutWidget.vert(0,null);
            browseButton = new JButton(strings[37]);
            browseButton.addActionListener(this);
            threadButton = new JButton(strings[0]);
            threadButton.addActionListener(this);
            columnCombo = buildColumnCombo();
            GridLayoutWidget grid = null;
            grid = result.createGridLayoutWidget(3, strings[95], 0);
            int y = 0;
            grid.addSimple(y++,new JLabel(" "),useColumnCheck);
            grid.addSimple(y++,new JLabel(strings[56]),offsetField);
            grid.addSimple(y++,new JLabel(strings[73]),spacingField);
            
            grid = result.createGridLayoutWidget(3, strings[49], 0);
            y = 0;
            grid.addSimple(y++,new JLabel(strings[38]),nameField);
            grid.addSimple(y++,new JLabel(strings[85]),shotsField);
            grid.addSimple(y++,new JLabel(strings[14]),thresholdField);
            grid.addSimple(y++,new JLabel(strings[91]),weightField);
            grid.addSimple(y++,new JLabel(strings[84]),columnCombo);
            grid.addSimple(y++,new JLabel(" "),browseButton);
            grid.addSimple(y++,new JLabel(strings[76]),threadCountField);
            grid.addSimple(y++,new JLabel(" "),threadButton);
            
            // threaded runs are disabled on machines with two cores or fewer
            int cores = Runtime.getRuntime().availableProcessors();
            if (cores <= 2) {
                threadButton.setEnabled(false);
                threadCountField.setEnabled(false);
                JLabel note = new JLabel(strings[61]);
                note.setForeground(Color.red);
                grid.addComponent(note,y++,0,1.0,1.0,1,2);
            }
            
            result.addStretch(10);
            return result;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    protected JComponent buildApplyPanel() {
        try {
            LinearLayoutWidget result =
                LinearLayoutWidget.vert(3,null);
            LinearLayoutWidget vert =
                result.createVertical(0,strings[45],0);
            JLabel note = new JLabel(strings[79], 0);
            note.setForeground(Color.red);
            vert.addComponent(note,0);
            vert.addHorzPair(new JLabel(strings[58]), 0, sizeField, 10);
            vert.addComponent(scaleCheck,0);
            scaleCheck.setSelected(true);
            applyButton = vert.createButton(strings[68],this, 0);
            Tools_FontChanger.changeSizeOfFont(result,-2,null,true);
            result.addStretch(10);
            return result;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    protected JComponent buildModelPanel() {
        try {
            LinearLayoutWidget result =
                LinearLayoutWidget.vert(0,null);
            LinearLayoutWidget row = result.createHorizontal(0,strings[90],0);
            row.addComponent(directoryList,10);
            directoryList.listener().addListener(this);
            runButton = row.createButton(strings[54],this, 0);
            
            GridLayoutWidget grid = result.createGridLayoutWidget(0, strings[4], 0);
            int y = 0;
            grid.addSimple(y++,new JLabel(strings[87]),minVelocityLabel);
            grid.addSimple(y++,new JLabel(strings[83]),maxVelocityLabel);
            grid.addSimple(y++,new JLabel(strings[6]),shotCountLabel);
            grid.addSimple(y++,new JLabel(strings[28]),receiverCountLabel);
            grid.addSimple(y++,new JLabel(strings[71]),sampleCountLabel);
            grid.addSimple(y++,new JLabel(strings[53]),memoryLabel);
            
            String title =
                strings[16];
            JLabel label = new JLabel(title,JLabel.CENTER);
            label.setForeground(Color.blue);
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            result.addComponent(label,0);
            result.addComponent(primaryPlotPanel,11);
            primaryPlotPanel.plotPanel.getCanvas().resetView();
            primaryPlotPanel.plotPanel.getCanvas().addHandler(selectionBox);
            selectionBox.addListener(this);
            
            return result;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    protected void loadDirectories() {
        try {
            updating = true;
            RefractionSession session = RefractionSession.getInstance();
            String dir = session.getDirectory();
            ArrayList<String> items = Tools_FileSystem.subdirectories(dir, false);
            ArrayList<String> result = new ArrayList<>();
            for (String item:items) {
                if (!item.equalsIgnoreCase(strings[93])) result.add(item);
            }
            directoryList.setStringArray(result);
            updating = false;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void refreshStats() {
        try {
            FwiModel model = RefractionSession.getInstance().getFwi();
            primaryPlotPanel.refreshValues();
            secondaryPlotPanel.refreshValues();
            clearList();
            if (model == null) {
                minVelocityLabel.setText("");
                maxVelocityLabel.setText("");
                shotCountLabel.setText("");
                receiverCountLabel.setText("");
                sampleCountLabel.setText("");
                memoryLabel.setText("");
                return;
            }
            minVelocityLabel.setText(Double.toString(model.getMinValue()));
            maxVelocityLabel.setText(Double.toString(model.getMaxValue()));
            shotCountLabel.setText(Integer.toString(model.getShotCount()));
            receiverCountLabel.setText(Integer.toString(model.getReceiverCount()));
            sampleCountLabel.setText(Integer.toString(model.getSampleCount()));
            // estimated size in megabytes at eight bytes per value
            double doubleBytes = (double)model.getShotCount();
            doubleBytes *= (double)model.getReceiverCount();
            doubleBytes *= (double)model.getSampleCount();
            doubleBytes = 8*doubleBytes;
            doubleBytes *= (double)1/1000000;
            int bytes = 1+(int)doubleBytes;
            memoryLabel.setText(Integer.toString(bytes));
            primaryPlotPanel.refreshPlot();
            secondaryPlotPanel.refreshPlot();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void loadSelectedModel() {
        try {
            String title = directoryList.getSelectedString();
            if (title == null) return;
            if (title.length() < 1) return;
            FwiModel model = new FwiModel(title);
            RefractionSession.getInstance().setFwi(model);
            refreshStats();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void runTomography() {
        try {
            if (tomographyEngine == null) {
                tomographyEngine = new TomographyDialog(TomographyDialog.ModelKind.FWI3D, TomographyDialog.Method.Linear);
            }
            tomographyEngine.run();
            if (tomographyEngine.ready) {
                loadDirectories();
                FwiModel model = RefractionSession.getInstance().getFwi();
                if (model!=null) {
                    updating = true;
                    directoryList.setPreferredSelected(model.isBest());
                    updating = false;
                }
                refreshStats();
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void applyParameters() {
        try {
            RefractionSession session = RefractionSession.getInstance();
            FwiModel model = session.getFwi();
            if (model == null) {
                
                String title = strings[35];
                String message = strings[40];
                JOptionPane.showMessageDialog(
                    null, message, title, JOptionPane.ERROR_MESSAGE);
                return;
            }
            int maxThreads = RefractionSession.getInstance().getSettings().getCount();
            if (maxThreads < 1) {
                
                String title = strings[75];
                String message = strings[20];
                JOptionPane.showMessageDialog(
                    null, message, title, JOptionPane.ERROR_MESSAGE);
                return;
            }
            double range = Tools_Widget.extractDouble(sizeField, 100.0, 1.0, 1000.0);
            boolean force = scaleCheck.isSelected();
            
            model.applyBounds((float)range, force);
            clearList();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void saveResults() {
        try {
            RefractionSession session = RefractionSession.getInstance();
            FwiModel model = session.getFwi();
            if (model == null) return;
            appendResultColumn(
                model.shotReadings,session.shotTable(),strings[62],false);
            appendResultColumn(
                model.receiverReadings,session.receiverTable(),strings[21],true);
            if (saveCheck.isSelected()) RefractionUtils.exportResults(outputName);
            clearList();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void appendResultColumn(HashMap_Integers<FwiModel.Reading> readings, Table_Abstract table, String key, boolean flag) {
        try {
            RefractionSession session = RefractionSession.getInstance();
            FwiModel model = session.getFwi();
            if (model == null) return;
            
            outputName = titleField.getText();
            outputName = Tools_Strings.removeCrap(outputName, true);
            if (outputName.length() < 2) return;
            outputName = strings[69]+outputName;
            
            boolean weighting = useFirstWeightCheck.isSelected();
            double weight1 = Tools_Widget.extractDouble(firstWeightField,1.0,-10,10);
            double weight2 = Tools_Widget.extractDouble(secondWeightField,1.0,-10,10);
            boolean offsets = includeOffsetCheck.isSelected();
            boolean fixed = fixedRadio.isSelected();
            double fixedValue = Tools_Widget.extractDouble(fixedValueField,0,-30000,30000);
            double percent = 100;
            if (!fixed) {
                percent = Tools_Widget.extractDouble(rangeValueField,100,1,30000);
            }
            
            double minimum = Tools_Widget.extractDouble(minOffsetField,0,-30000,30000);
            double maximum = Tools_Widget.extractDouble(maxOffsetField,1000,100,30000);
            
            int index = table.column_append(outputName, DataType.Double);
            int keyIndex = table.column_indexOfColumn(key);
            int weightIndex = table.column_indexOfColumn(strings[43]);
            int xIndex = table.column_indexOfColumn(strings[50]);
            int yIndex = table.column_indexOfColumn(strings[46]);
            int offsetIndex = table.column_indexOfColumn(strings[1]);
            int elevIndex = -9999;
            if (table.column_exists(strings[30])) elevIndex = table.column_indexOfColumn(strings[3]);
            for (int k=0; k<table.row_count(); k++) {
                double x = table.getDouble(k, xIndex);
                double y = table.getDouble(k, yIndex);
                double offset = table.getDouble(k, offsetIndex);
                double elevation = 0;
                if (elevIndex >= 0) elevation = table.getDouble(k,elevIndex);
                int gridPoint = table.getInt(k,keyIndex);
                double start = fixedValue;
                if (!fixed) start = offset-percent;
                model.computeTime(x,y,offset-elevation,start,minimum,maximum);
                double total = model.total;
                if (weighting) {
                    double weightValue = weight1*table.getDouble(k,weightIndex);
                    total += weightValue;
                }
                if (offsets && readings.containsKey(gridPoint)) {
                    FwiModel.Reading reading = readings.get(gridPoint);
                    total += weight2*(reading.weight);
                }
                table.putDouble(k, index, total);
            }
            session.getTables().tableChanged(table,outputName);
            if (!flag) return;
            try {
                model.getHistory().addWithTime(strings[24]);
                model.getHistory().add(strings[17]+outputName);
                if (offsets) model.getHistory().add(strings[82]+Double.toString(weight2));
                if (saveCheck.isSelected()) model.getHistory().add(strings[7]);
                if (fixed) model.getHistory().add(strings[94]+Double.toString(fixedValue));
                else model.getHistory().add(strings[26]+Double.toString(percent));
                model.getHistory().add(strings[29]+Double.toString(minimum));
                model.getHistory().add(strings[25]+Double.toString(maximum));
                model.getHistory().save();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            RefractionSession.getInstance();
            if (event.getSource() == clearButton) {
                clearList();
            }
            else if (event.getSource() == applyButton) {
                applyParameters();
            }
            else if (event.getSource() == computeButton) {
                saveResults();
            }
            else if (event.getSource() == rangeRadio) {
                fixedValueField.setEnabled(fixedRadio.isSelected());
                rangeValueField.setEnabled(rangeRadio.isSelected());
            }
            else if (event.getSource() == fixedRadio) {
                fixedValueField.setEnabled(fixedRadio.isSelected());
                rangeValueField.setEnabled(rangeRadio.isSelected());
            }
            else if (event.getSource() == runButton) {
                runTomography();
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void onNotified(Notifier source, String title) {
    }
    
    @Override
    public void itemStateChanged(ItemEvent event) {
    }

    @Override
    public void handleMessenger(Messenger.Message msg, Object source, Object info) {
    }

    protected void refreshPlots() {
        try {
            resultPlot.clearPages();

            RefractionSession session = RefractionSession.getInstance();
            TomographySolver tomo = session.getSolver();
            if (tomo == null) return;

            double x1 = selectionBox.startX;
            double y1 = selectionBox.startY;
            double x2 = selectionBox.endX;
            double y2 = selectionBox.endY;

            tomo.compute(x1,y1,true,true);
            double inline = tomo.resultFrequency;
            tomo.compute(x2,y2,true,true);
            double xline = tomo.resultFrequency;

            TomographyState state = tomo.getState();
            tomo.solve(state,x1,y1,x2,y2);
            state.setShotDepth((float)inline);
            state.setReceiver((float)xline,1000.0F);
            resultPlot.getPlot(0).addLayer(state,1000);
            resultPlot.getPlot(1).addLayer(state,1002);

            resultPlot.setPageTitle(0,strings[42]);
            resultPlot.setPageTitle(1,strings[72]);

            resultPlot.setMode(ViewTransform.Mode.Normal);
            resultPlot.updateLayout();
            primaryPlotPanel.plotPanel.getCanvas().repaint();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void handleGenericObjectListener(Object source, Object info) {
        try {
            if (source == selectionBox) {
                refreshPlots();
            }
            if (source != directoryList) return;
            if (updating) return;
            
            loadSelectedModel();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected class FwiPlotPanel extends LinearLayoutWidget
        implements ActionListener, ItemListener {
        
        public MapPanel plotPanel;
        public JComboBox<String> typeCombo = new JComboBox<>();
        public JComboBox<String> valueCombo = new JComboBox<>();
        public JTextField valueField = new JTextField("");
        public JCheckBox overlayCheck = new JCheckBox(panelStrings[4]);
        public JCheckBox basemapCheck = new JCheckBox(panelStrings[5]);
        public JButton refreshButton;
        public boolean suppressEvents = false;
        private static final String[] panelStrings;

        // decodes the panel's string table
        static {
            String[] decoded = new String[11];
            int count = 0;
            String source = "";
            int length = source.length();
            char partLength = '\u0004';
            int index = -1;
            int key = 18;
            boolean secondSource = false;
            while (length > 0) {
                index++;
                char[] chars = source.substring(index, index + partLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0: mask = 52; break;
                        case 1: mask = 93; break;
                        case 2: mask = 126; break;
                        case 3: mask = 65; break;
                        case 4: mask = 33; break;
                        case 5: mask = 3; break;
                        default: mask = 41; break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                index += partLength;
                if (index < length) {
                    partLength = source.charAt(index);
                    continue;
                }
                if (secondSource) break;
                source = "";
                length = source.length();
                partLength = '\u0017';
                index = -1;
                key = 119;
                secondSource = true;
            }
            panelStrings = decoded;
        }
        
        public FwiPlotPanel(boolean upgoing) {
            super(LinearLayoutWidget.Direction.Vertical,0,null);
            try {
                LinearLayoutWidget row = createHorizontal(0, null, 0);
                row.addComponent(typeCombo,0);
                row.addComponent(new JLabel(panelStrings[6]),0);
                row.addComponent(valueCombo,2);
                row.addComponent(new JLabel(panelStrings[3]),0);
                row.addComponent(valueField,2);
                typeCombo.addItem(panelStrings[10]);
                typeCombo.addItem(panelStrings[2]);
                typeCombo.addItem(panelStrings[7]);
                typeCombo.addItem(panelStrings[9]);
                typeCombo.setSelectedIndex(0);
                typeCombo.addItemListener(this);
                valueCombo.addItemListener(this);
                valueField.addActionListener(this);
                valueField.setEnabled(typeCombo.getSelectedIndex() == 3);
                valueCombo.setEnabled(typeCombo.getSelectedIndex() == 1 || typeCombo.getSelectedIndex() == 2);
                
                LinearLayoutWidget row2 = createHorizontal(0, null, 0);
                row2.addComponent(basemapCheck,0);
                basemapCheck.addActionListener(this);
                row2.addComponent(overlayCheck,0);
                overlayCheck.addActionListener(this);
                refreshButton = row2.createButton(panelStrings[1],this, 0);
                row2.addStretch(10);
                
                Tools_FontChanger.changeSizeOfFont(row, -2, null, true);
                Tools_FontChanger.changeSizeOfFont(row2, -2, null, true);
                
                plotPanel = new MapPanel(true);
                plotPanel.setAxesVisible(true,true);
                plotPanel.setAxesVisible(true,true);
                this.addComponent(plotPanel,10);
            }
            catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
        
        public void refreshValues() {
            try {
                FwiModel model = RefractionSession.getInstance().getFwi();
                valueCombo.removeAllItems();
                if (model == null) return;
                for (int k=0; k<model.getSampleCount(); k++)
                {
                    double value = model.getStart()+k*model.getStep();
                    valueCombo.addItem(Double.toString(value));
                }
                valueCombo.setSelectedIndex(0);
            }
            catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
        
        public void refreshPlot() {
            try {
                FwiModel model = RefractionSession.getInstance().getFwi();
                PlotCanvas canvas = plotPanel.getCanvas();
                canvas.clearLayers();
                if (model == null) {
                    canvas.redraw();
                    return;
                }
                Guard guard = null;
                if (typeCombo.getSelectedIndex() == 0) {
                    guard = model.getGuard();
                }
                if (typeCombo.getSelectedIndex() == 1) {
                    int index = valueCombo.getSelectedIndex();
                    guard = model.getShotGuard(index);
                }
                if (typeCombo.getSelectedIndex() == 2) {
                    int index = valueCombo.getSelectedIndex();
                    guard = model.getReceiverGuard(index);
                }
                if (typeCombo.getSelectedIndex() == 3) {
                    float depth = (float)Tools_Widget.extractDouble(valueField, 0.0, 0.0, 100000.0);
                    guard = model.getGuard(depth);
                }
                if (guard != null) {
                    guard.visible = true;
                    canvas.addLayer(guard,0);
                }
                if (overlayCheck.isSelected()) {
                    try {
                        canvas.addLayer(RefractionUtils.loadResource(panelStrings[0]),0);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                if (basemapCheck.isSelected()) {
                    try {
                        canvas.addLayer(RefractionUtils.loadResource(panelStrings[8]),0);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
                canvas.redraw();
            }
            catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
        
        @Override
        public void itemStateChanged(ItemEvent event) {
            try {
                if (suppressEvents) return;
                valueField.setEnabled(typeCombo.getSelectedIndex() == 3);
                valueCombo.setEnabled(typeCombo.getSelectedIndex() == 1 || typeCombo.getSelectedIndex() == 2);
                if (event.getSource() == typeCombo) refreshPlot();
                if (event.getSource() == valueCombo) refreshPlot();
            }
            catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                refreshPlot();
            }
            catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
    }


    private static final String[] strings;

    // decodes the panel's string table
    static {
        String[] decoded = new String[96];
        int count = 0;
        String source = "";
        int length = source.length();
        setMode(0);
        char partLength = '%';
        int index = -1;
        int key = 69;
        boolean secondSource = false;
        while (length > 0) {
            index++;
            char[] chars = source.substring(index, index + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0: mask = 127; break;
                    case 1: mask = 39; break;
                    case 2: mask = 97; break;
                    case 3: mask = 14; break;
                    case 4: mask = 51; break;
                    case 5: mask = 20; break;
                    default: mask = 98; break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            index += partLength;
            if (index < length) {
                partLength = source.charAt(index);
                continue;
            }
            if (secondSource) break;
            source = "";
            length = source.length();
            partLength = '%';
            index = -1;
            key = 99;
            secondSource = true;
        }
        strings = decoded;
    }

    public static void setMode(int a) {
        mode = a;
    }

    public static int getMode() {
        return mode;
    }

    public static int loopFlag() {
        if (getMode() == 0) return 109;
        return 0;
    }

}
