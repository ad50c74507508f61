/*
 * Builds a vertical panel for editing a min/max range that lives in the render source owned by a
 * RangeChart. Typed bounds, the enable checkbox and the reset button arrive through
 * actionPerformed and are written into getRangeModel(). The chart calls back through updateFields,
 * which copies the model's bounds into the text fields, and through onModelChanged. Changes reach
 * the weakly held RangeListener through notifyListener. Two commands on a Notifier work as a pair:
 * one stores parsed bounds as pending values in the shared RefractionSession instance, and the
 * other applies them later, so storing must happen first.
 */
package com.BrasaLin.Windows.Java2D.ColorWidgets;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Shared.Notifier;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class RangeEditPanel
        extends LinearLayoutWidget
        implements RangeChart.Listener, Notifier.Listener, ActionListener {

    /**
     * Receives two items, maxCommand and minCommand, and reports the chosen one to onNotified.
     */
    protected Notifier valueEditor;
    protected String minCommand, maxCommand;
    protected JTextField maxField, minField;
    protected JCheckBox enableCheckBox;
    protected JLabel statusLabel;
    protected RangeChart chart;
    protected JButton applyButton;
    /**
     * Held weakly, so this panel does not keep its listener alive; it stays null when the
     * constructor gets no listener.
     */
    protected WeakReference<RangeListener> listener;
    /**
     * Static, so every panel shares it; the static initializer sets it to null before the text
     * table is built.
     */
    private static RefractionSession[] ranges;
    /**
     * Filled once at class load and indexed by the constructor for labels, tooltips, dialog text
     * and the two command strings.
     */
    private static final String[] MESSAGES;

    // decodes the panel's text table
    static {
        // The packed text is read as chunks, each preceded by a char holding its length. Every
        // character is XOR-ed with the current key combined with a mask chosen by its position
        // modulo 7. Each result is interned and stored in order, which is why the constructor's
        // fixed indexes depend on that order.
        String[] decoded = new String[10];
        int count = 0;
        setRanges(null);
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\n';
        int pos = -1;
        decode: while (true) {
            // With nothing packed, the table is published as it stands and no chunk is read.
            if (packedLength == 0) { MESSAGES = decoded; break decode; }
            int key = 121;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 60;
                            break;
                        case 1:
                            mask = 60;
                            break;
                        case 2:
                            mask = 89;
                            break;
                        case 3:
                            mask = 52;
                            break;
                        case 4:
                            mask = 98;
                            break;
                        case 5:
                            mask = 23;
                            break;
                        default:
                            mask = 22;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                // Stage 0 marks the second pass, which uses key 1; the first pass used key 121.
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((pos += chunkLength) >= packedLength) {
                        MESSAGES = decoded;
                        break decode;
                    }
                    chunkLength = packed.charAt(pos);
                } else {
                    decoded[count++] = value;
                    if ((pos += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(pos);
                        continue decode;
                    }
                    packed = "";
                    packedLength = ""
                            .length();
                    chunkLength = '7';
                    pos = -1;
                }
                key = 1;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }

    /**
     * Every step after the field creation runs inside one try, so an exception is logged and
     * leaves a partly built panel instead of failing the caller.
     */
    public RangeEditPanel(RangeListener listener) {
        super(Direction.Vertical, 0, null);
        maxCommand = MESSAGES[8];
        minCommand = MESSAGES[1];
        maxField = new JTextField(" ");
        minField = new JTextField(" ");
        enableCheckBox = new JCheckBox(MESSAGES[6]);

        try {
            if (listener != null)
                this.listener = new WeakReference<RangeListener>(listener);

            statusLabel = createLabel("", 0, 0);
            statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            statusLabel.setForeground(Color.blue);
            addComponent(enableCheckBox, 0);
            GridLayoutWidget gridWidget = createGridLayoutWidget(0, 0);
            gridWidget.addSimple(0, new JLabel(MESSAGES[4]), minField);
            gridWidget.addSimple(1, new JLabel(MESSAGES[3]), maxField);
            // Starting unchecked with both fields disabled keeps the widgets consistent until the
            // checkbox handler toggles them together.
            enableCheckBox.setSelected(false);
            minField.setEnabled(false);
            maxField.setEnabled(false);
            minField.addActionListener(this);
            maxField.addActionListener(this);
            enableCheckBox.addActionListener(this);
            valueEditor = new Notifier(null, MESSAGES[7], this);
            valueEditor.setToolTipText(MESSAGES[9]);
            valueEditor.addItem(maxCommand);
            valueEditor.addItem(minCommand);
            addComponent(valueEditor, 0);
            chart = new RangeChart(this);
            addComponent(chart, 10);
            // Despite its text-table label, the handler for this button resets the range (see
            // actionPerformed).
            applyButton = createButton(MESSAGES[0], this, 0);
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
        }
        catch(Exception e0) {
            ExceptionMonitor.add(e0);
        }
    }

    @Override
    public void updateFields(Object obj) {
        try {
            double min = getRangeModel().getRangeMin();
            double max = getRangeModel().getRangeMax();
            // The span max - min is passed along with each value; for example, min 1.5 and max 4.0
            // give a span of 2.5 for both fields.
            minField.setText(Tools_Strings.doubleToString(min, max - min));
            maxField.setText(Tools_Strings.doubleToString(max, max - min));
        }
        catch(Exception e0) {
            ExceptionMonitor.add(e0);
        }
    }

    @Override
    public void onNotified(Notifier editor, String command) {
        try {
            RefractionSession parameters = RefractionSession.getInstance();
            // The store step parses min first and passes pendingMin + 0.01 as max's lower bound;
            // for example, min 3.0 gives 3.01.
            if (editor == valueEditor && command.equalsIgnoreCase(maxCommand)) {
                parameters.pendingMin = Tools_Widget.extractDouble(minField, getRangeModel().getRangeMin(), -1E20, 1E20);
                parameters.pendingMax = Tools_Widget.extractDouble(maxField, getRangeModel().getRangeMax(), parameters.pendingMin + 1.0E-2D, 1E20);
                parameters.pendingValid = true;
            }
            else if (editor == valueEditor && command.equalsIgnoreCase(minCommand)) {
                // Applying without an earlier store shows an error dialog instead of changing the
                // model.
                if (parameters.pendingValid) {
                    double min = parameters.pendingMin;
                    double max = parameters.pendingMax;
                    minField.setText(Tools_Strings.doubleToString(min, max - min));
                    maxField.setText(Tools_Strings.doubleToString(max, max - min));
                    enableCheckBox.setSelected(true);
                    minField.setEnabled(true);
                    maxField.setEnabled(true);
                    // The same disable, set, enable sequence is used in actionPerformed, so the
                    // model sees the bounds set while the range is switched off.
                    getRangeModel().setRangeEnabled(false);
                    getRangeModel().setRange(min, max);
                    getRangeModel().setRangeEnabled(true);
                    chart.repaint();
                    notifyListener();
                }
                else
                    JOptionPane.showMessageDialog(null, MESSAGES[5], MESSAGES[2], JOptionPane.ERROR_MESSAGE);
            }
        }
        catch(Exception e0) {
            ExceptionMonitor.add(e0);
        }
    }

    @Override
    public void onModelChanged(Object model) {
        try {
            notifyListener();
        }
        catch(Exception e0) {
            ExceptionMonitor.add(e0);
        }
    }

    public void repaintChart() {
        chart.repaint();
    }

    /**
     * Null is shown as an empty label rather than passed to setText.
     */
    public void setStatusText(String status) {
        try {
           if (status == null) {
               statusLabel.setText("");
               return;
           }
           statusLabel.setText(status);
        }
        catch(Exception e0) {
            ExceptionMonitor.add(e0);
        }
    }

    /**
     * Does nothing when no listener was given or it has been garbage collected.
     */
    protected void notifyListener() {
        try {
            if (listener != null) {
                RangeListener target = listener.get();
                if (target != null)
                    target.onWidgetChanged(this);
            }
        }
        catch(Exception e0) {
            ExceptionMonitor.add(e0);
        }
    }

    /**
     * The chart owns the model, so every read and write of bounds in this panel goes through the
     * chart.
     */
    public RenderSource getRangeModel() {
        return chart.getRenderSource();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == enableCheckBox) {
                boolean state = enableCheckBox.isSelected();
                minField.setEnabled(state);
                maxField.setEnabled(state);
                chart.getRenderSource().setRangeEnabled(state);
                // Turning the range off repaints and notifies at once. Turning it on only sets the
                // model flag; repaint and notification wait for a field to be committed.
                if (state == false) {
                    chart.repaint();
                    notifyListener();
                }
            }
            else if (e.getSource() == minField) {
                // Editing min parses min first and makes min + 0.01 the lower bound for max; for
                // example, min 10 gives 10.01.
                double min = Tools_Widget.extractDouble(minField, getRangeModel().getRangeMin(), -1E20, 1E20);
                double max = Tools_Widget.extractDouble(maxField, getRangeModel().getRangeMax(), min + 1.0E-2D, 1E20);
                getRangeModel().setRangeEnabled(false);
                getRangeModel().setRange(min, max);
                getRangeModel().setRangeEnabled(true);
                chart.repaint();
                notifyListener();
            }
            else if (e.getSource() == minField || e.getSource() == maxField) {
                double max = Tools_Widget.extractDouble(maxField, getRangeModel().getRangeMax(), -1E20, 1E20);
                double min = Tools_Widget.extractDouble(minField, getRangeModel().getRangeMin(), -1E20, max - 1.0E-2D);
                getRangeModel().setRangeEnabled(false);
                getRangeModel().setRange(min, max);
                getRangeModel().setRangeEnabled(true);
                chart.repaint();
                notifyListener();
            }
            else if (e.getSource() == applyButton) {
                // The reset leaves the checkbox and field texts untouched; the fields change only
                // if the chart later calls updateFields.
                getRangeModel().resetRange();
                chart.repaint();
                notifyListener();
            }
        }
        catch(Exception e0) {
            ExceptionMonitor.add(e0);
        }
    }

    public static void setRanges(RefractionSession[] ranges) {
        RangeEditPanel.ranges = ranges;
    }

    public static RefractionSession[] getRanges() {
        return RangeEditPanel.ranges;
    }

    /**
     * Implemented by whoever owns the panel; it receives this panel as the changed widget.
     */
    public static interface RangeListener {
        public abstract void onWidgetChanged(Object widget);
    }

}
