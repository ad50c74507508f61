package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliAction;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.HybridGLI.HybridShiftApplier;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.InputFormDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/** BasemapSplitPane provides basemap map selection and display. */
public class BasemapSplitPane extends JSplitPane implements
    ActionListener,
    GenericObjectListener.Listener
{
    // Controls
    protected ComboStringListWrapper directoryCombo;
    protected JButton createButton;
    protected JButton openButton;
    protected JButton refreshButton;
    protected MapPanel mapPanel;
    protected ComboStringListWrapper mapCombo;
    protected JButton resetButton;
    protected JCheckBox basemapCheck;
    protected JCheckBox labelCheck;
    protected JButton showButton;

    protected InfoPanel infoPanel;
    protected InputFormDialog inputDialog;

    /** Constructor. */
    public BasemapSplitPane() {
        super(JSplitPane.HORIZONTAL_SPLIT);
        basemapCheck = new JCheckBox(labels[6]);
        labelCheck = new JCheckBox(labels[22]);
        infoPanel = new InfoPanel();

        try {
            setLeftComponent(createTabs());
            setRightComponent(createMapPanel());

            refreshDirectories();
            RefractionSession session = RefractionSession.getInstance();
            directoryCombo.setPreferredSelected(
                session.getHybridShiftApplier().getPreferredSelection());
            refreshMapList();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected JComponent createTabs() {
        try {
            JTabbedPane result = new JTabbedPane();
            result.addTab(labels[19], createControlPanel());
            result.addTab(labels[17], infoPanel);
            return result;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createControlPanel() {
        try {
            LinearLayoutWidget result = LinearLayoutWidget.vert(3, null);
            LinearLayoutWidget region = null;

            region = result.createVertical(0, labels[2], 0);
            directoryCombo = new ComboStringListWrapper();
            region.addComponent(directoryCombo, 0);
            directoryCombo.listener().addListener(this);
            openButton = region.createButton(labels[7], this, 0);
            refreshButton = region.createButton(labels[1], this, 0);
            createButton = region.createButton(labels[15], this, 0);

            region = result.createVertical(0, labels[11], 0);
            mapCombo = new ComboStringListWrapper();
            region.addHorzPair(new JLabel(labels[3]), 0, mapCombo, 10);
            mapCombo.listener().addListener(this);
            resetButton = region.createButton(labels[8], this, 0);
            region.addHorzPair(basemapCheck, 10, labelCheck, 10);
            basemapCheck.addActionListener(this);
            labelCheck.addActionListener(this);
            showButton = region.createButton(labels[4], this, 0);

            basemapCheck.setSelected(true);
            labelCheck.setSelected(true);

            result.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(result, -2, null, true);
            return result;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createMapPanel() {
        try {
            mapPanel = new MapPanel(true);
            return mapPanel;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            final String stringData = (data != null && data instanceof String) ?
                (String)data : null;
            HybridShiftApplier applier = RefractionSession.getInstance().
                getHybridShiftApplier();

            if (sender == directoryCombo) {
                applier.createMap(directoryCombo.getSelectedString(), -9999.0);
                refreshMapList();
            }
            else if (sender == mapCombo) {
                showSelectedMap();
            }
            else if (sender == applier) {
                if (stringData != null &&
                    stringData.equalsIgnoreCase(labels[18]))
                {
                    refreshMapList();
                }
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            SharedApplicationData.singleton().getComponentManager();

            if (ae.getSource() == basemapCheck ||
                ae.getSource() == labelCheck ||
                ae.getSource() == showButton)
            {
                showSelectedMap();
            }
            else if (ae.getSource() == resetButton) {
                refreshMapList();
            }
            else if (ae.getSource() == refreshButton) {
                refreshDirectories();
                refreshMapList();
            }
            else if (ae.getSource() == openButton) {
                openMap();
            }
            else if (ae.getSource() == createButton) {
                createMap();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void updateLayers() {
        try {
            if (basemapCheck.isSelected()) {
                mapPanel.getCanvas().addLayer(
                    RefractionUtils.createLayer(
                    labels[0], 3, Color.LIGHT_GRAY),
                    -9999);
            }
            if (labelCheck.isSelected()) {
                mapPanel.getCanvas().addLayer(
                    RefractionUtils.createLayer(
                    labels[14], 3, Color.LIGHT_GRAY),
                    -9999);
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected void showDefaultMap() {
        try {
            mapPanel.getCanvas().clearLayers();
            Guard layer = RefractionUtils.createBasemap(
                50.0,
                50.0,
                labels[10],
                true);
            if (layer != null) {
                mapPanel.getCanvas().addLayer(layer, 0);
            }
            updateLayers();
            mapPanel.setCurrentMap(mapCombo.getSelectedString());
            mapPanel.getCanvas().getViewTransform().setMode(
                ViewTransform.Mode.Basemap);
            mapPanel.getCanvas().repaint();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected void showSelectedMap() {
        try {
            mapPanel.getCanvas().clearLayers();
            RefractionSession session = RefractionSession.getInstance();
            HybridShiftApplier applier = session.getHybridShiftApplier();
            Guard map = applier.findMap(mapCombo.getSelectedString());

            if (map != null) {
                mapPanel.getCanvas().addLayer(map, 0);
            }

            updateLayers();

            mapPanel.setCurrentMap(mapCombo.getSelectedString());

            mapPanel.getCanvas().getViewTransform().setMode(
                ViewTransform.Mode.Basemap);
            mapPanel.getCanvas().repaint();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected void refreshMapList() {
        try {
            HybridShiftApplier applier = RefractionSession.getInstance().
                getHybridShiftApplier();
            mapCombo.setStringArray(applier.getMapNames());
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected void refreshDirectories() {
        try {
            RefractionSession session = RefractionSession.getInstance();
            String directory = session.getDataDirectory();
            ArrayList<String> directories = Tools_FileSystem.subdirectories(
                directory, false);
            directoryCombo.setStringArray(directories);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected void openMap() {
        try {
            HybridGliAction action = new HybridGliAction();
            ParameterTree parameters = action.parameters;
            parameters.bool_put(labels[13], false);
            action.parameters.bool_put(labels[9], false);
            RefractionSession.getInstance().runAction(action);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected void createMap() {
        try {
            if (inputDialog == null) {
                inputDialog = new InputFormDialog(
                    null,
                    labels[21],
                    labels[24],
                    labels[23]);
            }

            inputDialog.display();

            final String LABEL = inputDialog.getFieldText(0);
            final double DEPTH = inputDialog.getFieldDouble(
                1, 3000.0, 500.0, 20000.0);
            if (LABEL == null) { return; }
            else if (LABEL.length() < 1) { return; }
            final String LABEL2 = Tools_Strings.removeSpace(LABEL);
            if (LABEL2.length() < 2) { return; }

            RefractionSession session = RefractionSession.getInstance();
            final String PATH = session.getDataDirectory() + "" + LABEL2;
            if (Tools_FileSystem.exists_path(PATH)) {
                JOptionPane.showMessageDialog(
                    null, labels[16], labels[20], JOptionPane.ERROR_MESSAGE);
                return;
            }
            RefractionSession.getInstance().getHybridShiftApplier().createMap(
                LABEL2, DEPTH);
            HybridGliAction action = new HybridGliAction();
            ParameterTree parameters = action.parameters;
            parameters.bool_put(labels[5], false);
            action.parameters.bool_put(labels[12], false);
            RefractionSession.getInstance().runAction(action);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    static private final String [] labels;
    // Decodes the label strings from two length-prefixed blocks.
    static {
        String [] result = new String[25];
        int index = 0;
        String data = "";
        int count = data.length();
        char width = '\u0004';
        int position = -1;
        int key = 98;
        boolean secondBlock = false;
        while (count > 0) {
            position++;
            char [] chars = data.substring(position, position + width).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0: mask = 60; break;
                    case 1: mask = 123; break;
                    case 2: mask = 80; break;
                    case 3: mask = 42; break;
                    case 4: mask = 108; break;
                    case 5: mask = 119; break;
                    default: mask = 24; break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            result[index++] = new String(chars).intern();
            position += width;
            if (position < count) {
                width = data.charAt(position);
                continue;
            }
            if (secondBlock) { break; }
            data = "";
            count = data.length();
            width = '\u0013';
            position = -1;
            key = 67;
            secondBlock = true;
        }
        labels = result;
    }
}
