/*
 * Tests the semblance profile in two ways. The first test builds the main frame with the
 * single-tab layout in a fresh project, clicks the stack menu's semblance item on the event thread
 * and searches the content pane for the split pane that opens. The second test uses no window: it
 * stacks three synthetic gathers whose arrivals move out at 1800, 2400 and 3200 m/s and writes one
 * semblance row per station to a temporary file. It then reads each row back through the view's
 * panel reader and checks that the velocity with the largest peak is the station's, within 60 m/s.
 * The helpers SingleTabData and stackMenu are also used by the other menu tests of the package.
 */
package com.BrasaLin.Windows.Stack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.SemblanceFile;
import com.BrasaLin.Stack.StackProcessor;
import com.BrasaLin.Stack.TraceStack;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.LWRS.GLIDialog;
import com.BrasaLin.Windows.LWRS.SemblanceSplitPane;
import com.BrasaLin.Windows.LWRS.SemblanceView;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The stack menu's semblance item opens the semblance profile in the main frame, and the profile's views
 * read the semblance a profile run writes (one row a station) with its peak at each station's velocity.
 */
class SemblanceMenuJobTest {

    /** application data with the single-tab window layout */
    static class SingleTabData extends WorkstationData {
        /**
         * Sets the inherited layoutStyle to the single layout and assigns this object to the
         * inherited instance field. It has to be constructed before the main frame so that the
         * frame is built with this data.
         */
        SingleTabData() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    /** the stack menu among the menus of the bar: the one whose items it listens to */
    static ApplicationMenu stackMenu(JMenuBar bar) {
        // Finds the menu by listener rather than by title: it scans every item of every menu and
        // returns the first action listener that is an ApplicationMenu. getMenu returns null for
        // an entry that is not a JMenu, and getItem returns null for separators, hence both null
        // checks. Returns null when no item has such a listener.
        for (int m = 0; m < bar.getMenuCount(); m++) {
            JMenu menu = bar.getMenu(m);
            for (int i = 0; menu != null && i < menu.getItemCount(); i++)
                if (menu.getItem(i) != null)
                    for (ActionListener listener : menu.getItem(i).getActionListeners())
                        if (listener instanceof ApplicationMenu)
                            return (ApplicationMenu) listener;
        }
        return null;
    }

    /**
     * Depth-first search of the component tree. It returns the first SemblanceSplitPane in child
     * order, or null.
     */
    static SemblanceSplitPane find(Component component) {
        if (component instanceof SemblanceSplitPane)
            return (SemblanceSplitPane) component;
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents()) {
                SemblanceSplitPane found = find(child);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    void stackMenuOpensTheSemblanceProfileOfTheProject() throws Exception {
        new SingleTabData();
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("lwrs_home").toString());
        assertTrue(RefractionSession.getInstance().createProject("lwrs36"));

        MainFrame[] frame = new MainFrame[1];
        SemblanceSplitPane[] pane = new SemblanceSplitPane[1];
        // Building the frame, clicking and searching all happen in one invokeAndWait. doClick runs
        // the listeners synchronously on the event thread, so the pane the click adds is already
        // in the content pane when find runs. The arrays carry the results out of the lambda.
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new MainFrame();
            ApplicationMenu menu = stackMenu(frame[0].getJMenuBar());
            assertNotNull(menu, "the main frame's menu bar holds the stack menu");
            menu.lwrsItem.doClick();
            pane[0] = find(frame[0].getContentPane());
        });
        try {
            assertNotNull(pane[0], "the semblance profile is shown in the frame");
            JTabbedPane views = (JTabbedPane) pane[0].getRightComponent();
            assertEquals(6, views.getTabCount(), "diagram, map, profile and three gathers");
            // the new project has no seismic line yet: the map stays empty
            assertNull(pane[0].getSeismicData());
            // After the second tab is selected there is still no seismic data to show.
            SwingUtilities.invokeAndWait(() -> views.setSelectedIndex(1));
            assertNull(pane[0].getSeismicData());
        } finally {
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }

    /**
     * Times are in ms: INTERCEPT is the zero-offset arrival time and DT the sample interval. 600
     * samples at 2 ms cover 0..1198 ms.
     */
    static final double INTERCEPT = 40.0;
    static final float DT = 2f;
    static final int SAMPLES = 600;

    /** 30 traces at offsets 100..3000 m with a Ricker arrival at INTERCEPT + 1000 x / velocity ms */
    static Ensemble gather(double velocity) throws Exception {
        Ensemble ensemble = new Ensemble();
        // The offset entry is added to the dictionary's trace table before any trace exists; the
        // index it returns is where each trace's offset header is stored.
        int offsetEntry = ensemble.dictionary().addEntry(Tools_Ensemble.traceTableName, Tools_Ensemble.offsetName, DataType.Double);
        for (int k = 0; k < 30; k++) {
            double x = 100.0 * (k + 1);
            float[] s = new float[SAMPLES];
            for (int i = 0; i < SAMPLES; i++) {
                // a is pi times 25 times the time from the arrival in seconds, and (1 -
                // 2a²)e^(-a²) is a Ricker wavelet with value 1 at the arrival. Example: at 2000
                // m/s and x = 1000 m the arrival is 40 + 1000·1000/2000 = 540 ms, which is sample
                // 270.
                double a = Math.PI * 25.0 * (i * DT - INTERCEPT - 1000.0 * x / velocity) / 1000.0;
                s[i] = (float) ((1 - 2 * a * a) * Math.exp(-a * a));
            }
            EnsembleTrace trace = ensemble.addTrace();
            trace.data().insertArray(s, SAMPLES);
            trace.data().setSampleInterval(DT);
            trace.data().setFirstSampleCoord(0f);
            trace.header().putDouble(offsetEntry, x);
        }
        return ensemble;
    }

    @Test
    void theProfileReadsEachStationsPeakVelocityFromTheSemblanceFile() throws Exception {
        double[] velocities = { 1800, 2400, 3200 };
        TraceStack stack = new TraceStack();
        StackProcessor processor = new StackProcessor(stack);
        processor.setLowCutRange(1000, 5000);
        processor.setOffsetRange(0, 5000);
        processor.setSmoothing(1);
        SemblanceFile file = new SemblanceFile(Files.createTempDirectory("lwrs_semblance").resolve("semblance.dat").toString());
        // as ProfileSemblanceAction runs it: one row a station
        processor.initialize(velocities.length, file);
        // For each station, in this order: the gather is added to the stack, the semblance is
        // computed over the view's profile velocities, and the result is written as row number
        // station.
        for (int station = 0; station < velocities.length; station++) {
            stack.add(gather(velocities[station]), true);
            processor.compute(SemblanceView.PROFILE_VELOCITIES, 8);
            processor.write(station, file);
        }
        // Flushed once after all rows, before any of them is read back.
        file.flush();

        // Gives the scanned velocity for each column index, so the index of the largest peak maps
        // to a velocity in m/s.
        double[] scanned = processor.secondAxis();
        for (int station = 0; station < velocities.length; station++) {
            float[][] panel = SemblanceView.readPanel(file, station, SemblanceView.PROFILE_VELOCITIES);
            assertEquals(SAMPLES, panel[0].length);
            float[] peaks = GLIDialog.peakPerVelocity(panel);
            // The strict > keeps the first index when two peaks tie.
            int best = 0;
            for (int v = 0; v < peaks.length; v++)
                if (peaks[v] > peaks[best])
                    best = v;
            assertEquals(velocities[station], scanned[best], 60.0, "station " + station);
            assertTrue(peaks[best] > 0.5f, "peak " + peaks[best]);
        }
        // Row 3 comes after the last station written, and reading it gives null instead of a
        // panel.
        assertNull(SemblanceView.readPanel(file, velocities.length, SemblanceView.PROFILE_VELOCITIES));
    }
}
