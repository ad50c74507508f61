package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Stack.SeismicStack;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ModelRunDialog extends JDialog implements ActionListener {

    private static final String[] STRINGS;

    // decode the string table
    static {
        String[] table = new String[25];
        int count = 0;
        String[] encoded = {"", ""};
        char[] firstLengths = {'\u0006', '#'};
        int[] keys = {2, 5};
        int[] mask = {101, 58, 114, 102, 44, 78, 76};
        for (int part = 0; part < encoded.length; part++) {
            String source = encoded[part];
            int length = source.length();
            char segmentLength = firstLengths[part];
            int pos = -1;
            while (length > 0) {
                pos++;
                char[] chars = source.substring(pos, pos + segmentLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    chars[index] = (char) (chars[index] ^ (keys[part] ^ mask[index % 7]));
                }
                table[count++] = new String(chars).intern();
                pos += segmentLength;
                if (pos >= length) break;
                segmentLength = source.charAt(pos);
            }
        }
        STRINGS = table;
    }

    protected JTextField stepField = new JTextField(STRINGS[3]);
    protected JTextField traceLengthField = new JTextField(STRINGS[19]);
    protected JProgressBar progressBar = new JProgressBar();
    protected JButton runButton = new JButton(STRINGS[6]);
    protected JButton closeButton;
    protected JTextField minOffsetField = new JTextField("");
    protected JTextField maxOffsetField = new JTextField(STRINGS[9]);
    protected JCheckBox outputCheckBox = new JCheckBox(STRINGS[23]);
    protected double startX;
    protected double startY;
    protected double endX;
    protected double endY;
    protected boolean batchMode;
    protected double spacing = 0;
    protected int stationCount;
    public SeismicLine result = null;

    // ####################################################################################################
    // Initialize ModelRunDialog

    public ModelRunDialog(double x1, double y1,
                          double x2, double y2,
                          boolean isBatchMode, double lineSpacing, int stations) {
        try {
            batchMode = isBatchMode;
            spacing = lineSpacing;
            stationCount = stations;
            startX = x1;
            startY = y1;
            endX = x2;
            endY = y2;

            getContentPane().setLayout(new BorderLayout());

            // set up center panel

            LinearLayoutWidget centerPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget parameterPanel = centerPanel.createGridLayoutWidget(3, 0);
            ParameterTree tree = RefractionSession.getInstance().getParameters();
            stepField.setText(tree.string_get(STRINGS[8], STRINGS[19]));
            traceLengthField.setText(tree.string_get(STRINGS[22], STRINGS[19]));
            minOffsetField.setText(tree.string_get(STRINGS[13], ""));
            maxOffsetField.setText(tree.string_get(STRINGS[12], STRINGS[11]));
            parameterPanel.addSimple(0, new JLabel(STRINGS[18]), stepField);
            parameterPanel.addSimple(1, new JLabel(STRINGS[21]), traceLengthField);
            parameterPanel.addSimple(2, new JLabel(STRINGS[4]), minOffsetField);
            parameterPanel.addSimple(3, new JLabel(STRINGS[5]), maxOffsetField);
            if (!batchMode)
                if (RefractionSession.getInstance().hasSnapOption())
                    centerPanel.addComponent(outputCheckBox, 0);

            runButton.addActionListener(this);
            centerPanel.addComponent(runButton, 0);
            centerPanel.addComponent(progressBar, 0);

            // set up button panel

            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonPanel.addStretch(10);
            closeButton = buttonPanel.createButton(STRINGS[0], this, 0);
            buttonPanel.addStretch(10);

            // assemble window

            getContentPane().add(centerPanel, STRINGS[10]);
            getContentPane().add(buttonPanel, STRINGS[16]);

            // dialog window attributes

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            setTitle(STRINGS[17]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ####################################################################################################
    // Run Model

    protected void runSingleModel() {
        String[] flags = StackWindowFlags.current();
        boolean x = false;
        try {
            SeismicStack stack = RefractionSession.getInstance().getStack();
            x = RefractionSession.getInstance().isRedrawEnabled();
            RefractionSession.getInstance().setRedrawEnabled(false);
            String name = stack.nextAvailablePath();
            if (!stack.isValidName(name)) {
                RefractionSession.getInstance().setRedrawEnabled(x);
                this.dispose();
                return;
            }

            double p2 = (endX - startX);
            double p1 = (endY - startY);
            double al = Math.sqrt(p1 * p1 + p2 * p2 + 1);
            double vmin1 = al / 400;
            double vmax1 = al / 40;
            double vinc = Tools_Widget.extractDouble(stepField, 100, vmin1, vmax1);
            double trl = Tools_Widget.extractDouble(traceLengthField, 100, 10, 1000);
            double vmin = Tools_Widget.extractDouble(minOffsetField, 0, 0, 1000000);
            double vmax = Tools_Widget.extractDouble(maxOffsetField, 50000, vmin + 1, vmin + 1000000);

            RefractionSession session = RefractionSession.getInstance();
            ParameterTree tree = session.getParameters();
            tree.string_put(STRINGS[20], stepField.getText());
            tree.string_put(STRINGS[2], traceLengthField.getText());
            tree.string_put(STRINGS[15], minOffsetField.getText());
            tree.string_put(STRINGS[24], maxOffsetField.getText());
            session.saveSession();

            ITraceTable traceTable = session.getTraceData().traceTable();
            long n = traceTable.rowCount();
            progressBar.setMaximum((int) (n / 10));

            Ensemble ensemble = new Ensemble();
            String path1 = Tools_FileSystem.confirmSubDirectoryExists(stack.getPath(), name);
            SeismicLine line = new SeismicLine(path1, startX, startY, endX, endY, vinc, trl);
            line.minOffset = vmin;
            line.maxOffset = vmax;
            line.snapX = RefractionSession.getInstance().getSnapX();
            line.snapY = outputCheckBox.isSelected();

            int dy = progressBar.getSize().height;
            int dx = progressBar.getSize().width;
            long p = 0;
            RefractionSession.getInstance().beginUpdate();
            // with flags set, processing stops after the first block and nothing is saved
            run:
            {
                while (p < n) {
                    progressBar.setValue((int) (p / 10));
                    progressBar.paintImmediately(0, 0, dx, dy);
                    session.loadTraces(ensemble, p, 5000, true);
                    line.ingestEnsemble(ensemble);
                    p += 5000;

                    if (flags != null) break run;
                    if (((int) (p / 5000)) % 20 == 0) {
                        double pct = 100.0 * p / n;
                        System.out.println(STRINGS[7] + Double.toString(pct));
                    }
                }
                line.saveIndex();
                stack.reload();
                RefractionSession.getInstance().endUpdate();
                result = line;
                this.dispose();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        try {
            RefractionSession.getInstance().setRedrawEnabled(x);
            this.dispose();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        try {
            RefractionSession.getInstance().endUpdate();
            this.dispose();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void runMultipleModels() {
        String[] flags = StackWindowFlags.current();
        boolean x = false;
        try {
            SeismicStack stack = RefractionSession.getInstance().getStack();
            x = RefractionSession.getInstance().isRedrawEnabled();
            RefractionSession.getInstance().setRedrawEnabled(false);
            int iname = stack.nextAvailableNumber();
            stationCount = stationCount < 3 ? 3 : stationCount;
            if (stationCount % 2 == 0) stationCount++;
            int j1 = stationCount / 2;

            double p2 = (endX - startX);
            double p1 = (endY - startY);
            double al = Math.sqrt(p1 * p1 + p2 * p2 + 1);
            double vmin1 = al / 400;
            double vmax1 = al / 40;
            double vinc = Tools_Widget.extractDouble(stepField, 100, vmin1, vmax1);
            double trl = Tools_Widget.extractDouble(traceLengthField, 100, 10, 1000);
            double vmin = Tools_Widget.extractDouble(minOffsetField, 0, 0, 1000000);
            double vmax = Tools_Widget.extractDouble(maxOffsetField, 50000, vmin + 1, vmin + 1000000);

            double angle = Math.atan2(p1, p2) + 0.5 * Math.PI;
            double ddx = spacing * Math.cos(angle);
            double ddy = spacing * Math.sin(angle);

            ArrayList<SeismicLine> lines = new ArrayList<SeismicLine>();
            for (int j = -j1; j <= j1; j++) {
                int jname = iname + j + j1;
                String line_name = Integer.toString(jname);
                String fullName = STRINGS[1] + line_name;
                String path1 = stack.getPath() + "" + fullName;
                if (flags != null) return;
                if (!stack.isValidName(fullName)) return;

                double dx = j * ddx;
                double dy = j * ddy;
                double x1 = startX + dx;
                double y1 = startY + dy;
                double x2 = endX + dx;
                double y2 = endY + dy;

                SeismicLine line = new SeismicLine(path1, x1, y1, x2, y2, vinc, trl);
                line.minOffset = vmin;
                line.maxOffset = vmax;
                line.snapX = RefractionSession.getInstance().getSnapX();
                line.snapY = false;
                lines.add(line);
                if (flags != null) break;
            }
            RefractionSession session = RefractionSession.getInstance();
            ITraceTable traceTable = session.getTraceData().traceTable();
            long n = traceTable.rowCount();
            progressBar.setMaximum((int) (n / 100));

            Ensemble ensemble = new Ensemble();
            int dy = progressBar.getSize().height;
            int dx = progressBar.getSize().width;
            long p = 0;
            while (p < n) {
                progressBar.setValue((int) (p / 100));
                progressBar.paintImmediately(0, 0, dx, dy);
                session.loadTraces(ensemble, p, 5000, true);
                for (SeismicLine line : lines) {
                    line.ingestEnsemble(ensemble);
                    if (flags != null) break;
                }
                p += 5000;
                if (((int) (p / 5000)) % 20 == 0) {
                    double pct = 100.0 * p / n;
                    System.out.println(STRINGS[14] + Double.toString(pct));
                }
                if (flags != null) break;
            }

            for (SeismicLine line : lines) {
                line.saveIndex();
                if (flags != null) break;
            }
            stack.reload();
            result = lines.get(j1);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        try {
            RefractionSession.getInstance().setRedrawEnabled(x);
            this.dispose();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ####################################################################################################
    // Button events

    @Override
    public void actionPerformed(ActionEvent e) {
        String[] flags = StackWindowFlags.current();
        try {
            if (e.getSource() == runButton) {
                if (!batchMode) {
                    runSingleModel();
                    if (flags == null) return;
                }
                runMultipleModels();
                return;
            }
            if (e.getSource() == closeButton) this.dispose();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
