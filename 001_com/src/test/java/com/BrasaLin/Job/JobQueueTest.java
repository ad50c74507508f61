/*
 * Runs the job system end to end against a job folder in a fresh temporary home. A small summing
 * job, queued by class name with its count as a parameter, succeeds for 100 and fails for a
 * negative count. Both jobs are run by selecting their rows in the job panel that the main frame's
 * "Batch jobs" menu item opens, and their records are then polled until they leave the Created and
 * Working states. A second test queues the benchmark job from the panel, waits for it to run and
 * halts it. The last test saves a record, reads it back, and checks that a truncated file loads as
 * null.
 */
package com.BrasaLin.Job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs queued in the job manager's folder are listed by the job panel that the main frame's tools menu
 * opens, run from it, and their records fetched with the state they ended in; the panel queues the program's
 * benchmark job, which the queue runs until it is halted.
 */
class JobQueueTest {

    /**
     * Sets the single layout and registers itself as the shared instance. It is built once in the
     * setup method, before any frame is created.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    /** adds the numbers 1..n (n from its parameters) and logs the sum */
    public static class SumJob extends JobBase {
        /**
         * Written by execute on whichever thread runs the job and read by the test thread;
         * volatile makes the write visible there.
         */
        static volatile long lastSum;

        @Override
        public String getJobName() {
            return "sum";
        }

        @Override
        public void execute() throws Exception {
            // A missing n counts as 0 and gives a sum of 0. A negative n fails the job with the
            // exact message the test checks.
            int n = parameters.int_get("n", 0);
            if (n < 0)
                throw new Exception("negative count " + n);
            // A long holds the sum for any int n: n = Integer.MAX_VALUE gives about 2.3e18, below
            // Long.MAX_VALUE. For n = 100 the loop gives 5050.
            long sum = 0;
            for (int i = 1; i <= n; i++)
                sum += i;
            lastSum = sum;
            // The test expects the record's last message to end with this text.
            log("sum " + sum);
        }

        @Override
        public void cleanup() {
        }
    }

    @BeforeAll
    static void home() throws Exception {
        // The shared home and the job manager's custom home both point at the same new temporary
        // folder, once before all tests.
        Path home = Files.createTempDirectory("statics_jobs");
        new Data().setHomePath(home.toString());
        JobManager.getInstance().setCustomHomeDir(home.toString());
    }

    static JobRequest request(String label, int n) {
        ParameterTree parameters = new ParameterTree();
        parameters.int_put("n", n);
        // The job is named by class name, so it is created from the name when it runs.
        return new JobRequest(SumJob.class.getName(), label, parameters);
    }

    static JobRecord waitForEnd(String name) throws Exception {
        // Polls at most 200 times, 25 ms apart, so about 5 s. A missing record or the Created or
        // Working state means the job has not ended; any other state is returned.
        for (int i = 0; i < 200; i++) {
            JobRecord record = JobManager.getInstance().fetchResult(name);
            if (record != null && record.getStatus() != JobFilter.Created && record.getStatus() != JobFilter.Working)
                return record;
            Thread.sleep(25);
        }
        throw new AssertionError("job " + name + " did not finish");
    }

    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            // Searches depth first and returns the first match. Text is compared through
            // AbstractButton only when text is given, so text searches suit button types only.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    void queuedJobsRunFromTheMainFramesJobPanelAndTheirRecordsAreFetched() throws Exception {
        JobManager manager = JobManager.getInstance();
        JobRequest good = request("good", 100);
        JobRequest bad = request("bad", -1);
        // Both jobs are queued before the frame exists, so the panel lists them when it opens.
        manager.submit(good);
        manager.submit(bad);
        assertTrue(manager.isQueued(good));

        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        JMenuItem jobsItem = null;
        // Every menu is scanned; if several items carry the text, the last one found is kept.
        for (int m = 0; m < frame[0].getJMenuBar().getMenuCount(); m++)
            for (Component item : frame[0].getJMenuBar().getMenu(m).getMenuComponents())
                if (item instanceof JMenuItem && "Batch jobs".equals(((JMenuItem) item).getText()))
                    jobsItem = (JMenuItem) item;
        assertNotNull(jobsItem, "the tools menu offers the job queue");
        SwingUtilities.invokeAndWait(jobsItem::doClick);
        JTabbedPane tabs = (JTabbedPane) frame[0].host().view();
        // The click adds the job panel as the last tab of the frame's tabbed view.
        Container panel = (Container) tabs.getComponentAt(tabs.getTabCount() - 1);
        JTable table = find(panel, JTable.class, null);
        JobTableModel model = (JobTableModel) table.getModel();
        ArrayList<String> ids = new ArrayList<>(model.jobIds);
        assertTrue(ids.contains(good.getName()) && ids.contains(bad.getName()));
        // Column 1 shows the status name; an unrun job still reads "Created".
        assertEquals("Created", model.getValueAt(ids.indexOf(good.getName()), 1));

        JButton run = find(panel, JButton.class, "Run selected jobs");
        // Selection and click run in one task on the event thread. addRowSelectionInterval adds to
        // the selection, so both rows are selected when the button is clicked.
        SwingUtilities.invokeAndWait(() -> {
            table.clearSelection();
            table.addRowSelectionInterval(ids.indexOf(good.getName()), ids.indexOf(good.getName()));
            table.addRowSelectionInterval(ids.indexOf(bad.getName()), ids.indexOf(bad.getName()));
            run.doClick();
        });

        JobRecord done = waitForEnd(good.getName());
        assertEquals(JobFilter.FinishedSuccess, done.getStatus());
        assertTrue(done.isCompleted());
        assertEquals(100.0, done.getProgress());
        // A job that ran once has one recorded interval.
        assertEquals(1, done.getIntervals().size());
        assertTrue(done.getLastMessage().endsWith("sum 5050"));
        assertEquals(5050, SumJob.lastSum);
        assertEquals("good", done.getLabel());
        assertEquals(good.getName(), done.getJobId());

        JobRecord failed = waitForEnd(bad.getName());
        assertEquals(JobFilter.FinishedFailure, failed.getStatus());
        assertNotNull(failed.getError());
        assertEquals("negative count -1", failed.getError().getMessage());

        // Only the good job ends successfully in this folder.
        assertEquals(1, manager.listFiles(JobFilter.FinishedSuccess).size());
        assertTrue(manager.getTasks().waitForAll(5000));
        // The table model is refreshed so the status column shows the state on disk after every
        // task has finished.
        model.refresh();
        assertEquals("FinishedSuccess", model.getValueAt(model.jobIds.indexOf(good.getName()), 1));
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }

    @Test
    void theJobPanelQueuesTheBenchmarkJobAndRunsIt() throws Exception {
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        JMenuItem jobsItem = null;
        for (int m = 0; m < frame[0].getJMenuBar().getMenuCount(); m++)
            for (Component item : frame[0].getJMenuBar().getMenu(m).getMenuComponents())
                if (item instanceof JMenuItem && "Batch jobs".equals(((JMenuItem) item).getText()))
                    jobsItem = (JMenuItem) item;
        SwingUtilities.invokeAndWait(jobsItem::doClick);
        JTabbedPane tabs = (JTabbedPane) frame[0].host().view();
        Container panel = (Container) tabs.getComponentAt(tabs.getTabCount() - 1);
        JTable table = find(panel, JTable.class, null);
        JobTableModel model = (JobTableModel) table.getModel();
        ArrayList<String> before = new ArrayList<>(model.jobIds);

        SwingUtilities.invokeAndWait(find(panel, JButton.class, "Queue benchmark job")::doClick);
        // Comparing the job ids before and after the click isolates the one job the button queued.
        ArrayList<String> ids = new ArrayList<>(model.jobIds);
        ids.removeAll(before);
        assertEquals(1, ids.size(), "one job is queued");
        String name = ids.get(0);
        assertEquals(JobFilter.Created, JobManager.getInstance().fetchResult(name).getStatus());

        SwingUtilities.invokeAndWait(() -> {
            int row = model.jobIds.indexOf(name);
            table.setRowSelectionInterval(row, row);
            find(panel, JButton.class, "Run selected jobs").doClick();
        });
        JobThread running = null;
        // Polls at most 200 times, 25 ms apart, for a running thread whose job is the benchmark
        // and whose record is in the Working state.
        for (int i = 0; i < 200 && running == null; i++) {
            for (JobThread thread : JobManager.getInstance().getTasks().running())
                if (thread.getJob() instanceof BenchmarkJob && thread.getRecord().getStatus() == JobFilter.Working)
                    running = thread;
            Thread.sleep(25);
        }
        assertNotNull(running, "the queue runs the benchmark job");
        // Halting ends the record in the FinishedHalted state, not in failure.
        running.halt();
        assertEquals(JobFilter.FinishedHalted, waitForEnd(name).getStatus());
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }

    @Test
    void aRecordSurvivesSavingAndATornFileIsRefused() throws Exception {
        Path dir = Files.createTempDirectory("statics_record");
        String path = dir.resolve("r.record").toString();
        // A record with a label, a final state, one interval from 10 to 20 and an error, so each
        // of these can be checked after loading.
        JobRecord record = new JobRecord();
        record.setLabel("x");
        record.setJobStatus(JobFilter.FinishedHalted);
        record.addInterval(10, 20);
        record.setError(new Exception("stopped"));
        JobRecord.save(path, record);

        JobRecord back = JobRecord.load(path);
        assertEquals(record.getJobId(), back.getJobId());
        assertEquals(JobFilter.FinishedHalted, back.getStatus());
        assertEquals(20, back.getIntervals().get(0).end);
        assertEquals("stopped", back.getError().getMessage());

        byte[] bytes = Files.readAllBytes(Path.of(path));
        // Dropping the last two bytes leaves a torn file, and load answers it with null instead of
        // throwing.
        Files.write(Path.of(path), java.util.Arrays.copyOf(bytes, bytes.length - 2));
        assertEquals(null, JobRecord.load(path));

        // with a scenario active, only the first interval is written, and the record still reads back
        JobRecord.setBaseDirectory("");
        try {
            JobRecord.save(path, record);
            assertEquals(20, JobRecord.load(path).getIntervals().get(0).end);
        } finally {
            // Cleared in finally so later tests never run with a base directory set, even after a
            // failed assertion.
            JobRecord.setBaseDirectory(null);
        }
    }
}
