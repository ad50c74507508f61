/*
 * Builds a Tools menu whose items all share one listener, and actionPerformed tells them apart by
 * comparing the event source with each item field. Viewers are opened by class name through the
 * component manager, which is fetched from the shared application data at click time. The profile,
 * delay-time and sequence items call their action classes directly. Exceptions from any command
 * are reported rather than thrown, so a failed command leaves the menu usable.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.AVO.RefractionProject;
import com.BrasaLin.Windows.JavaSeis.JavaSeisFileViewer;
import com.BrasaLin.Windows.Job.JobQueuePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Entry to the tools that no menu of the program opens: the JavaSeis data set viewer, the
 * batch job queue, the profile (AVO) project's refraction run, the delay-time grid and refinement actions and the
 * settings of the project's processing sequence (applied to the gathers picked in the stack, tomography and GLI views).
 */
public class ToolsMenu implements ActionListener {

    /**
     * The items are compared by identity in actionPerformed, so each field must stay the same
     * object that was added to the menu.
     */
    protected final JMenu menu = new JMenu("Tools");
    protected final JMenuItem javaSeisItem = new JMenuItem("JavaSeis data set viewer");
    protected final JMenuItem jobsItem = new JMenuItem("Batch jobs");
    protected final JMenuItem profileItem = new JMenuItem("Open profile project...");
    protected final JMenuItem profileExportItem = new JMenuItem("Profile project: export and import tables");
    protected final JMenuItem delayGridItem = new JMenuItem("Delay time: refractor velocity grid");
    protected final JMenuItem delayRefineItem = new JMenuItem("Delay time: refine delays and velocities");
    protected final JMenuItem sequenceItem = new JMenuItem("Project processing sequence...");

    public ToolsMenu(JMenuBar bar) {
        // The array order is the order of the items in the menu.
        for (JMenuItem item : new JMenuItem[] { javaSeisItem, jobsItem, profileItem, profileExportItem,
                delayGridItem, delayRefineItem, sequenceItem }) {
            item.addActionListener(this);
            menu.add(item);
        }
        bar.add(menu);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Fetched on every click rather than kept, so it is always the one currently in the
            // shared data.
            IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
            // The JavaSeis viewer may be opened several times; the job queue is single-instance,
            // so a second click brings the one already shown forward.
            if (event.getSource() == javaSeisItem)
                manager.showComponent(JavaSeisFileViewer.class.getName(), "JavaSeis", "JavaSeis data set viewer", true);
            else if (event.getSource() == jobsItem)
                manager.showComponent(JobQueuePanel.class.getName(), "Batch jobs", "Batch job queue", false);
            else if (event.getSource() == profileItem)
                openProfileProject();
            else if (event.getSource() == profileExportItem)
                RefractionProject.getInstance().runExport();
            else if (event.getSource() == delayGridItem)
                com.BrasaLin.Action.Refraction.DelayTime.DelayTimeState
                        .run(new com.BrasaLin.Action.Refraction.DelayTime.DelayTimeGridBuilder());
            else if (event.getSource() == delayRefineItem)
                com.BrasaLin.Action.Refraction.DelayTime.DelayTimeState
                        .run(new com.BrasaLin.Action.Refraction.DelayTime.RefractionDelayTimeAction());
            else if (event.getSource() == sequenceItem)
                new com.BrasaLin.Windows.Shared.SequenceSettingsDialog();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /** asks for one of the profile projects (folders of the profile project folder), opens it and shows its run */
    protected void openProfileProject() throws Exception {
        // listFiles returns null when the folder is missing or cannot be read; that case and an
        // empty folder both end with a message.
        File[] folders = new File(SharedApplicationData.avoProjectPath()).listFiles(File::isDirectory);
        if (folders == null || folders.length == 0) {
            JOptionPane.showMessageDialog(null, "There is no profile project in " + SharedApplicationData.avoProjectPath());
            return;
        }
        String[] names = new String[folders.length];
        for (int i = 0; i < folders.length; i++)
            names[i] = folders[i].getName();
        // Only the names are sorted, for the list, and the first is preselected; the folder array
        // is not used afterwards.
        java.util.Arrays.sort(names);
        Object name = JOptionPane.showInputDialog(null, "Profile project", "Open profile project",
                JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
        // null means the dialog was cancelled.
        if (name == null)
            return;
        RefractionProject.getInstance().openProject(name.toString());
        RefractionProject.getInstance().showRefractionWindow();
    }
}
