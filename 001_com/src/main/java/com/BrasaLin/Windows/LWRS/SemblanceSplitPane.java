package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.ProfileSemblanceAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Stack.SeismicStack2;
import com.BrasaLin.Stack.Page;
import com.BrasaLin.Stack.StackProcessor;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEditorWidget;
import com.BrasaLin.Windows.Java2D.Paintables.SectionImage;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Refraction.Picking.PickPanel;
import com.BrasaLin.Windows.Shared.TabbedPanelWidget;
import com.BrasaLin.Tools.ButtonDirection;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Container for viewing and picking on the Profile Semblance.
 */
public class SemblanceSplitPane extends JSplitPane implements ItemListener, GenericObjectListener.Listener, Messenger.Listener, ActionListener, ChangeListener, ApplicationFrame {
    public static class Context {
        public Ensemble ensemble;
    }

    private static RefractionSession[] flags;
    private static final String[] STRINGS;

    // Decodes the packed string table.
    static {
        String[] strings = new String[38];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char partLength = '\u0004';
        setFlags(null);
        int position = -1;
        int key = 110;
        boolean lastBlock = false;
        while (packedLength > 0) {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 18;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    case 4:
                        mask = 13;
                        break;
                    case 5:
                        mask = 70;
                        break;
                    default:
                        mask = 54;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += partLength) < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            partLength = '\u000e';
            position = -1;
            key = 71;
            lastBlock = true;
        }
        STRINGS = strings;
    }

    protected Context context = new Context();
    protected StackLinePanel stackPanel;
    protected TabbedPanelWidget controlPanel = new TabbedPanelWidget();
    protected SequenceEditorWidget sequenceWidget;
    protected EnsembleWorker_Sequence worker;
    protected JTabbedPane tabs = new JTabbedPane();
    protected PickPanel pickControl;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected GridLayoutWidget gridWidget;
    protected JTextField minLowCutField = new JTextField(STRINGS[23]);
    protected JTextField maxLowCutField = new JTextField(STRINGS[22]);
    protected JTextField taperField = new JTextField(STRINGS[26]);
    protected JTextField minOffsetField = new JTextField("");
    protected JTextField maxOffsetField = new JTextField(STRINGS[27]);
    protected JTextField smoothingField = new JTextField("");
    protected JTextField minVelocityField = new JTextField(STRINGS[0]);
    protected JTextField maxVelocityField = new JTextField(STRINGS[14]);
    protected JTextField gainField = new JTextField(STRINGS[32]);
    protected JButton runButton;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected SurveyMode diagramPanel;
    protected GLIDialog profilePanel;
    protected ArrayList<ModelKind> gatherPanels = new ArrayList<>();
    protected JButton computeButton;
    protected MapPanel plotPanel;
    protected JLabel statusLabel = new JLabel("", JLabel.LEFT); //$NON-NLS-1$
    protected ClickEventHandler pickHandler;

    @Override
    public String getTitle() {
        return STRINGS[29];
    }

    @Override
    public String getSubtitle() {
        return STRINGS[17];
    }

    @Override
    public String getDescription() {
        return STRINGS[15];
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get seismic data from the stack panel.
     */
    public SeismicLine getSeismicData() {
        try {
            return stackPanel.getSeismicData();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public SemblanceSplitPane() {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            setLeftComponent(buildLeftPanel());
            setRightComponent(buildRightPanel());
            Messenger.singleton().addListener(this);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected JComponent buildLeftPanel() {
        try {
            stackPanel = new StackLinePanel(false, this, 0);
            controlPanel.addTab(ButtonDirection.Profile, stackPanel, STRINGS[11]);
            sequenceWidget = new SequenceEditorWidget(STRINGS[15], EnsembleWorker_Sequence.SequenceType.Interactive);
            worker = sequenceWidget.getSequence();
            worker.addListener(this);
            controlPanel.addTab(ButtonDirection.Diagram, buildDiagramPanel(), STRINGS[5]);
            controlPanel.addTab(ButtonDirection.Sequence, sequenceWidget, STRINGS[30]);

            pickControl = new PickPanel();
            controlPanel.addTab(ButtonDirection.PickControl, pickControl, STRINGS[4]);

            return controlPanel;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return null;
        }
    }

    protected JComponent buildRightPanel() {
        try {
            tabs.addChangeListener(this); // ...listen to tab changes

            // < DIAGRAM
            diagramPanel = new SurveyMode(null);
            tabs.addTab(STRINGS[13], diagramPanel);

            // < MAP
            // LEFT PANEL...
            LinearLayoutWidget leftPanel = LinearLayoutWidget.vert(3, null);

            // TOP OF LEFT PANEL...SEMBLANCE BUTTON
            LinearLayoutWidget partialLayout = leftPanel.createHorizontal(3, null, 0);
            computeButton = partialLayout.createButton(STRINGS[1], this, 0);
            partialLayout.addComponent(statusLabel, 10);

            // BOTTOM OF LEFT PANEL...MAP PANEL
            plotPanel = new MapPanel(false);
            leftPanel.addComponent(plotPanel, 10);
            tabs.addTab(STRINGS[2], leftPanel);

            // < PROFILE
            profilePanel = new GLIDialog(this.context, null, this.worker);
            tabs.addTab(STRINGS[9], profilePanel);

            // < GATHER
            gatherPanels = new ArrayList<>();
            for (int k = 1; k <= 3; ++k) {
                ModelKind gatherPanel = new ModelKind(this.context, null, this.worker);
                gatherPanels.add(gatherPanel);
                tabs.addTab(STRINGS[6] + Integer.toString(k), gatherPanel);
            }
            return tabs;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return null;
        }
    }

    protected JComponent buildDiagramPanel() {
        try {
            LinearLayoutWidget layout2 = LinearLayoutWidget.vert(4, null);
            layout2.addComponent(buildParameterPanel(), 0);
            JLabel label = new JLabel(STRINGS[24]);
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            label.setBackground(Color.yellow);
            layout2.addComponent(label, 0);
            runButton = layout2.createButton(STRINGS[3], this, 0);
            layout2.addStretch(10);
            return layout2;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return null;
        }
    }

    protected JComponent buildParameterPanel() {
        try {
            int k = 0;
            GridLayoutWidget gridWidget = new GridLayoutWidget(0, STRINGS[31]);
            gridWidget.addSimple(k++, new JLabel(STRINGS[37]), this.minLowCutField);
            gridWidget.addSimple(k++, new JLabel(STRINGS[28]), this.maxLowCutField);
            gridWidget.addSimple(k++, new JLabel(STRINGS[7]), this.taperField);
            gridWidget.addSimple(k++, new JLabel(STRINGS[33]), this.minOffsetField);
            gridWidget.addSimple(k++, new JLabel(STRINGS[18]), this.maxOffsetField);
            gridWidget.addSimple(k++, new JLabel(STRINGS[20]), this.smoothingField);
            gridWidget.addSimple(k++, new JLabel(STRINGS[19]), this.gainField);
            gridWidget.addSimple(k++, new JLabel(STRINGS[35]), this.minVelocityField);
            gridWidget.addSimple(k++, new JLabel(STRINGS[36]), this.maxVelocityField);
            return gridWidget;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Apply parameter data to the given stack processor object.
     */
    protected void applyParameters(StackProcessor stackProcessor) {
        try {
            stackProcessor.dirty = false;
            // VELOCITY RANGE
            double minVelocity = Tools_Widget.extractDouble(this.minVelocityField, 0f, 0f, 25000f);
            double maxVelocity = Tools_Widget.extractDouble(this.maxVelocityField, 0f, minVelocity + 100f, 30000f);
            stackProcessor.setVelocityRange(minVelocity, maxVelocity);
            // LOW-CUT RANGE
            double minLowCut = Tools_Widget.extractDouble(this.minLowCutField, 1000, 10, 25000);
            double maxLowCut = Tools_Widget.extractDouble(this.maxLowCutField, 7000, minLowCut + 100, 30000);
            int taperWidth = Tools_Widget.extractInteger(this.taperField, 50, 20, 200);
            stackProcessor.setLowCutRange(minLowCut, maxLowCut);
            stackProcessor.setTaperWidth(taperWidth);
            // OFFSET RANGE
            double minOffset = Tools_Widget.extractDouble(this.minOffsetField, 100, 0, 3000);
            double maxOffset = Tools_Widget.extractDouble(this.maxOffsetField, 2000, minOffset + 100, 100000);
            double smoothing = Tools_Widget.extractDouble(this.smoothingField, 8, 1, 32);
            stackProcessor.setOffsetRange(minOffset, maxOffset);
            stackProcessor.setSmoothing(smoothing);
            // GAIN
            double gain = Tools_Widget.extractDouble(this.gainField, 25, 5, 200);
            stackProcessor.setGain(gain);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Handle state changed: <br>
     * If switched to the map tab...compute the semblance.
     */
    @Override
    public void stateChanged(ChangeEvent event) {
        try {
            System.out.println(STRINGS[34] + tabs.getSelectedIndex());
            if (tabs.getSelectedIndex() == 1) { // MAP TAB
                computeSemblance();
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Handle button clicks.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == runButton) {
                runQualityControl();
            }
            else if (event.getSource() == computeButton) { // SEMBLANCE
                computeSemblance();
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    public void computeSemblance() {
        try {
            statusLabel.setText(" "); //$NON-NLS-1$
            statusLabel.setForeground(Color.red);

            // SEMBLANCE DATA
            SeismicLine seismicData = getSeismicData();

            // STATUS...
            plotPanel.setStatus(STRINGS[8]);

            // SET MAP...
            PlotCanvas canvas = plotPanel.getCanvas();
            canvas.resetView();
            canvas.clearLayers();

            // PLOT...
            canvas.clearHandlers();
            if (this.pickHandler == null) {
                this.pickHandler = new ClickEventHandler(1);
                this.pickHandler.addListener(this);
            }
            if (seismicData == null) {
                statusLabel.setText(STRINGS[12]);
            }
            else if (!seismicData.getHeaderFile().isValid()) {
                statusLabel.setText(STRINGS[10]);
            }
            else {
                if (seismicData.getGrid().countNonEmptyPages() < 1) {
                    statusLabel.setText(STRINGS[25]);
                }
                else {
                    SectionImage image = seismicData.buildSectionImage();
                    canvas.addLayer(image, -9999);
                    canvas.addLayer(seismicData.getGrid(), -9999);
                    canvas.addHandler(this.pickHandler);
                }
            }

            // PAINT SEMBLANCE
            ViewTransform view = canvas.getViewTransform();
            view.setMode(ViewTransform.Mode.Inverted);
            canvas.redraw();
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Select the gather nearest to the clicked point.
     * <p>
     * Poor-quality gathers are penalised; the diagram tab is selected afterwards.
     */
    protected void selectNearestGather() {
        try {
            SeismicStack2 stack = this.getSeismicData().getGrid();
            // FIND NEAREST...
            int targetTimeMs = this.pickHandler.pixelX;
            int bestIndex = 0;
            int bestDistance = 100000;
            for (int index = 0; index < stack.pageCount(); ++index) {
                Page trace = stack.getPage(index);
                int distance = Math.abs(trace.screenX - targetTimeMs);

                // POOR-QUALITY GATHERS...
                if (trace.getSampleCount() < 1) {
                    distance = distance + 10;
                }
                // IS CLOSER?
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestIndex = index;
                }
            }
            this.diagramPanel.setGatherIndex(bestIndex);
            // SWITCH TO FIRST TAB...
            tabs.setSelectedIndex(0);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Run the QC action.
     */
    public void runQualityControl() {
        try {
            // BUILD QC INFO...
            ProfileSemblanceAction info = new ProfileSemblanceAction();
            info.seismicData = getSeismicData();
            if (info.seismicData == null) {
                JOptionPane.showMessageDialog(null, STRINGS[21], "", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                return;
            }
            // CHECK FOR SEISMIC DATA...
            if (info.seismicData.getStationCount() < 1) {
                JOptionPane.showMessageDialog(null, STRINGS[16], "", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                return;
            }
            // APPLY TO STACK PROCESSOR...
            applyParameters(info.stackProcessor);
            worker.getParametersFromWidgets();
            info.worker = this.worker;
            // EXECUTE...
            RefractionSession.getInstance().runAction(info);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Refresh all panels.
     */
    public void refreshViews() {
        try {
            this.diagramPanel.setLine(this.getSeismicData());
            this.profilePanel.setSeismicData(this.getSeismicData());
            for (ModelKind grid : this.gatherPanels) {
                grid.setSeismicData(this.getSeismicData());
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object info) {
        try {
            if (message == Messenger.Message.ProfileSemblanceRecomputed) {
                refreshViews();
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
    }

    /**
     * Handle combo-box & other listener events: <br>
     * Out of the hotspots...find the one nearest the clicked y-value.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object info) {
        try {
            if (sender == this.pickHandler) {
                this.selectNearestGather();
            }
            else if (sender == this.stackPanel) {
                this.refreshViews();
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    public static void setFlags(RefractionSession[] newFlags) {
        flags = newFlags;
    }

    public static RefractionSession[] getFlags() {
        return flags;
    }

}
