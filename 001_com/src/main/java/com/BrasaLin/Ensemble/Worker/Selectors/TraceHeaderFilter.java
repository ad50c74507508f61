/*
 * Filters an ensemble in place, removing traces whose chosen header points fall outside the
 * polygon held by the refraction session. Three checkboxes in the editor widget choose whether the
 * start point, the end point or their midpoint must lie inside. Clicking one stores the three
 * flags in the shared parameters and broadcasts a change. work reads three flags from the
 * parameters, looks up header entry indices once, then walks the traces from last to first,
 * testing each selected point. The filtered ensemble is the single output and is available once
 * work has run.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class TraceHeaderFilter extends EnsembleWorker_Base 
implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener {

    /**
     * Lookup table filled once by the static initializer; its entries serve by index as title,
     * labels, parameter keys, header names and output names.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the string table used by this worker.
        String[] table = new String[20];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '+';
        int pos = -1;
        if (dataLength == 0) STRINGS = table; else
        outer:
        while (true) {
            int key = 121;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 92;
                            break;
                        case 1:
                            mask = 76;
                            break;
                        case 2:
                            mask = 55;
                            break;
                        case 3:
                            mask = 76;
                            break;
                        case 4:
                            mask = 77;
                            break;
                        case 5:
                            mask = 116;
                            break;
                        default:
                            mask = 61;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        table[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        STRINGS = table;
                        break outer;
                    default:
                        table[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = ""
                                .length();
                        chunkLength = '\u001e';
                        pos = -1;
                        break;
                }
                key = 28;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }

    {
        // Runs for each new instance; a failure while reading the table is recorded rather than
        // thrown, so construction still completes, and the worker starts disabled.
        try {
            title = STRINGS[6];
            description = STRINGS[8];
            category = STRINGS[4];
            enabled = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return STRINGS[18];
    }

    /**
     * Assigned from the input at the start of work; the same object, after filtering, is what
     * output(0) returns. It is null until work first runs, which outputValid checks.
     */
    protected Ensemble ensemble = null;

    protected LinearLayoutWidget editorLayout;
    /**
     * Created by editorWidget and null until then, so updateParameter cannot read the checkboxes
     * before the editor exists.
     */
    protected JCheckBox startRangeBox;
    protected JCheckBox endRangeBox;
    protected JCheckBox centerRangeBox;

    public void handleParameterWidgetChanged(Object src) {
        try {
            updateParameter(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Copies the three checkbox states into the parameters; bk chooses whether listeners are
     * notified, which the click path does and getParametersFromWidget does not. Errors are
     * recorded and swallowed.
     */
    protected void updateParameter(boolean bk) {
        try {

            parameters.bool_put(STRINGS[5], startRangeBox.isSelected());
            parameters.bool_put(STRINGS[16], endRangeBox.isSelected());
            parameters.bool_put(STRINGS[14], centerRangeBox.isSelected());

            if(bk) {
                broadcast(TraceHeaderFilter.this, STRINGS[1]);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object src, Object parameter) {
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            updateParameter(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // Without the editor the checkboxes are null, so the stored parameters are left as
            // they are.
            if(editorLayout == null) {
                return;
            }

            updateParameter(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // Built lazily and only once; later calls return the same layout, so the checkboxes
            // keep their state between openings.
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(
                        LinearLayoutWidget.Direction.Vertical, 0, null);

                startRangeBox = new JCheckBox(STRINGS[11]);
                endRangeBox = new JCheckBox(STRINGS[2]);
                centerRangeBox = new JCheckBox(STRINGS[0]);
                
                // Each click reaches actionPerformed, which stores the flags and broadcasts the
                // change.
                startRangeBox.addActionListener(this);
                endRangeBox.addActionListener(this);
                centerRangeBox.addActionListener(this);

                editorLayout.addComponent(startRangeBox, 0);
                editorLayout.addComponent(endRangeBox, 0);
                editorLayout.addComponent(centerRangeBox, 0);

                editorLayout.addStretch(10);
                Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
            } // if
        } catch (Exception ex) {
            // Recorded and also rethrown, so the caller sees the failure.
            ExceptionMonitor.add(ex);
            throw ex;
        }
        return editorLayout;
    }

    protected void work(Ensemble input         ) throws Exception {
        String abortReason = SelectorStatus.abortReason();
        try {
            ensemble = input;


            // Each flag defaults to false when absent; with none selected, rem stays true for
            // every trace and nothing is removed.
            boolean isStart = parameters.bool_get(STRINGS[15], false);
            boolean isEnd = parameters.bool_get(STRINGS[10], false);
            boolean isCenter = parameters.bool_get(STRINGS[3], false);

            PolygonPaintable polygon =
                    RefractionSession.getInstance().getPolygonPaintable();

            // Without a polygon the ensemble is left unfiltered but is already assigned, so it
            // still counts as a valid output.
            if(polygon == null) {
                return;
            }

            EnsembleHeaderDictionary d = ensemble.dictionary();

            // Header column indices are resolved once from the dictionary and reused for every
            // trace in the loop.
            int start_x_i = d.getEntryIndex(STRINGS[5], STRINGS[7]);
            int start_y_i = ensemble.dictionary().getEntryIndex(STRINGS[5], STRINGS[19]);

            int end_x_i = ensemble.dictionary().getEntryIndex(STRINGS[16], STRINGS[13]);
            int end_y_i = ensemble.dictionary().getEntryIndex(STRINGS[16], STRINGS[9]);

            // Walking from the last index down means removing trace i never shifts the indices
            // still to be visited; an empty ensemble starts at -1 and returns at once.
            int i = ensemble.traceCount() - 1;
            do {
                if (i < 0) {
                    return;
                }
                double x1 = ensemble.trace(i).header().getDouble(start_x_i);
                double y1 = ensemble.trace(i).header().getDouble(start_y_i);

                double x2 = ensemble.trace(i).header().getDouble(end_x_i);
                double y2 = ensemble.trace(i).header().getDouble(end_y_i);

                // Midpoint of the start and end points, e.g. start (0,0) and end (10,4) give
                // (5,2).
                double x3 = 0.5 * (x1 + x2);
                double y3 = 0.5 * (y1 + y2);

                boolean b1 = polygon.containsPoint(x1,y1);
                boolean b2 = polygon.containsPoint(x2,y2);
                boolean b3 = polygon.containsPoint(x3,y3);

                // rem ends true only if every selected point lies inside the polygon, and true
                // means the trace is kept. For example, with start and center selected, a trace
                // whose start is inside but whose midpoint is outside is removed.
                boolean rem = true;

                if (abortReason != null) {
                    return;
                }

                if(isStart) {
                    rem &= b1;
                }

                if(isEnd) {
                    rem &= b2;
                }

                if(isCenter) {
                    rem &= b3;
                }

                if(!rem) {
                    ensemble.removeTrace(i);
                } // if
                i--;
            } while (abortReason == null);

        } catch (Exception ex) {
            // The failure is recorded and reported through workSucceeded and statusMessage instead
            // of propagating; traces already removed stay removed.
            ExceptionMonitor.add(ex);

            workSucceeded = false;
            statusMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int index) throws Exception {
        try {
            // Valid only for index 0, and only once work has assigned an ensemble.
            return (index == 0) && (ensemble != null);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public String outputName(int index) throws Exception {
        try {
            // Index 0 gets the output's name; any other index gets a second table entry.
            return (index == 0) ? STRINGS[17] : STRINGS[12];
        } catch (Exception ex) {
            throw ex;
        }
    }
    @Override
    public Ensemble output(int index) throws Exception {
        try {
            // Returns the filtered input object itself, not a copy; any other index gives null.
            return (index == 0) ? ensemble : null;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

}
