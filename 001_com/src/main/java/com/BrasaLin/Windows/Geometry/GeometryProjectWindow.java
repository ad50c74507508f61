/*
 * A split dialog with the project list on the left and a placeholder on the right until a project
 * opens. The list is made with this window as its listener. When the list reports a change, the
 * window reads the list's selected project and opens it in a fresh set of tabs, keeping the
 * divider where it was and putting the name in the title. Asking again for the project already
 * open does nothing, so its tabs and their state survive.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

/**
 * The geometry projects window, opened from the project menu: the list of geometry projects (with its buttons
 * to make a new project or import one) on the left; the project chosen in the list opens on the right in its tabs
 * (its three data files, their validation, the header column settings and the import into SEG-Y headers).
 */
public class GeometryProjectWindow extends JDialog implements GenericObjectListener.Listener {

    protected final ProjectListPanel listPanel;
    protected final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    /** the tabs of the project open on the right (null while none is) */
    protected GeometryTabs tabs;
    /**
     * Name of the project in the tabs; empty at first, so the first valid name always opens.
     */
    protected String openProject = "";

    public GeometryProjectWindow() {
        setTitle("Geometry projects");
        listPanel = new ProjectListPanel(this);
        split.setLeftComponent(listPanel);
        split.setRightComponent(new JLabel("Choose a geometry project in the list, or make one.", SwingConstants.CENTER));
        split.setDividerLocation(420);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split, BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(1100, 700);
        setLocationRelativeTo(null);
    }

    public ProjectListPanel getListPanel() {
        return listPanel;
    }

    public GeometryTabs getTabs() {
        return tabs;
    }

    /** opens the project in the tabs (the one open already stays) */
    public void openProject(String name) {
        try {
            // Since && binds tighter than ||, this returns for a null or empty name, or for the
            // open project's name once its tabs exist.
            if (name == null || name.isEmpty() || name.equals(openProject) && tabs != null)
                return;
            // A new tabs object is made for each different project, and the earlier one is dropped
            // from the split.
            tabs = new GeometryTabs(name);
            openProject = name;
            // The divider position is read before the swap and set after it, so it stays where the
            // user left it.
            int divider = split.getDividerLocation();
            split.setRightComponent(tabs);
            split.setDividerLocation(divider);
            setTitle("Geometry projects - " + name);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the list chose, made or imported a project: it opens */
    @Override
    public void handleGenericObjectListener(Object source, Object argument) {
        // Notifications from any other source are ignored.
        if (source == listPanel)
            openProject(listPanel.selectedProject);
    }
}
