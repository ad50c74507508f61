/*
 * Shows a read-only text area whose content comes from the static describe, rebuilt by a component
 * listener whenever the panel is shown. describe reads the session's HybridShiftApplier: its
 * preferred selection, the layer count of its delay-time list and, for each map name, the value
 * range of the map that findMap returns.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.HybridGLI.HybridShiftApplier;

/**
 * The information tab of the basemap window: the selected hybrid model, its delay-time layers and, for each of its
 * maps, the range of the map's values. It is written again each time the tab is shown.
 */
@SuppressWarnings("serial")
public class InfoPanel extends JPanel {

    protected final JTextArea text = new JTextArea(12, 30);

    public InfoPanel() {
        super(new BorderLayout());
        text.setEditable(false);
        add(new JScrollPane(text), BorderLayout.CENTER);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                text.setText(describe());
            }
        });
    }

    /** the description of the session's hybrid model and its maps */
    public static String describe() {
        StringBuilder out = new StringBuilder();
        try {
            HybridShiftApplier applier = RefractionSession.getInstance().getHybridShiftApplier();
            out.append("Model: ").append(applier.getPreferredSelection()).append('\n');
            out.append("Delay-time layers: ").append(applier.getDelayTimeList().getLayerCount()).append('\n');
            for (String name : applier.getMapNames()) {
                Guard map = applier.findMap(name);
                Range_Double range = new Range_Double();
                // A fresh range is widened by the map's values; when it stays invalid, the line
                // holds only the map's name.
                map.expandValueRange(range, 0);
                out.append(name).append(": ");
                if (range.rangeValid())
                    out.append(range.rangeMin()).append(" .. ").append(range.rangeMax());
                out.append('\n');
            }
        } catch (Exception e) {
            // A failure is reported, and the text written up to that point is still returned, so
            // the tab can show a partial description.
            ExceptionMonitor.add(e);
        }
        return out.toString();
    }
}
