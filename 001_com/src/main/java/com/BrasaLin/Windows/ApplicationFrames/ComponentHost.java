/*
 * Creates components by class name through their no-argument constructors and places them either
 * as internal frames on an MDI desktop or as tabs in one or two tabbed panes. The layout is fixed
 * at construction: desktop is non-null only for the MDI layout, and every method branches on it.
 * In tab layouts, new tabs go into activePane, which follows the pane last focused, last changed
 * in, or last shown by select. Components shown through showAndLockComponent are remembered, and
 * every close command skips them.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.BrasaLin.Windows.MDI.DocumentFrame;
import com.BrasaLin.Windows.MDI.MdiDesktop;
import com.BrasaLin.Windows.Shared.TabTitlePanel;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Shows the program's components, created by class name, in the window layout that
 * {@link SharedApplicationData#windowLayout()} names: an MDI desktop, one tab pane, or two tab panes side by side.
 */
public class ComponentHost implements IComponentManager {

    private final int layout;
    private final JComponent view;
    private final MdiDesktop desktop;
    /**
     * One pane for the single-tab layout, two for the split layout, none for the MDI layout.
     */
    private final List<JTabbedPane> panes = new ArrayList<>();
    /**
     * Receives new tabs; it stays null in the MDI layout, where add returns before reading it.
     */
    private JTabbedPane activePane;
    /**
     * Contents that the close commands leave open; entries are only ever added.
     */
    private final Set<Component> locked = new HashSet<>();

    public ComponentHost(int layout) {
        this.layout = layout;
        // layoutNone gets the desktop inside a scroll pane; any other value gets tabs, and only
        // layoutDouble gets the second pane.
        if (layout == SharedApplicationData.layoutNone) {
            desktop = new MdiDesktop();
            view = new JScrollPane(desktop);
        } else {
            desktop = null;
            panes.add(createPane());
            if (layout == SharedApplicationData.layoutDouble) {
                panes.add(createPane());
                JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panes.get(0), panes.get(1));
                // A weight of 0.5 shares extra width evenly between the two panes.
                split.setResizeWeight(0.5);
                view = split;
            } else {
                view = panes.get(0);
            }
            activePane = panes.get(0);
        }
    }

    private JTabbedPane createPane() {
        JTabbedPane pane = new JTabbedPane();
        // Selecting a tab or focusing the pane makes it the target of the next new component, so
        // the component opens where the user last worked.
        pane.addChangeListener(event -> activePane = pane);
        pane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                activePane = pane;
            }
        });
        return pane;
    }

    /** The component that holds the shown components, for the main frame's content. */
    public JComponent view() {
        return view;
    }

    /** The desktop of the MDI layout, or null in a tab layout. */
    public MdiDesktop desktop() {
        return desktop;
    }

    public int layout() {
        return layout;
    }

    @Override
    public Object showComponent(String className, String title, String tooltip, boolean allowMultiple) {
        try {
            // For a single-instance component, one already shown with exactly this class is
            // brought forward and returned in place of a new one.
            if (!allowMultiple) {
                Component shown = find(className);
                if (shown != null) {
                    select(shown);
                    return shown;
                }
            }
            // A missing class, an unusable or failing constructor, or a non-JComponent ends in the
            // catch, which reports the error and returns null.
            Object created = Class.forName(className).getDeclaredConstructor().newInstance();
            JComponent component = (JComponent) created;
            if (component instanceof FrameContent)
                ((FrameContent) component).setTabIndex(count(className));
            // The title falls back from the passed one to getTitle and then to the simple class
            // name; the tool tip falls back from the passed one to the subtitle and then to the
            // description. Plain components are always closable.
            String shownTitle = title;
            String shownTip = tooltip;
            boolean closable = true;
            if (component instanceof ApplicationFrame) {
                ApplicationFrame frame = (ApplicationFrame) component;
                if (shownTitle == null)
                    shownTitle = frame.getTitle();
                if (shownTip == null)
                    shownTip = frame.getSubtitle();
                if (shownTip == null)
                    shownTip = frame.getDescription();
                closable = frame.isClosable();
            }
            if (shownTitle == null)
                shownTitle = component.getClass().getSimpleName();
            add(component, shownTitle, shownTip, closable);
            return component;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /** Shows a single instance of the component that the close commands leave open. */
    @Override
    public Object showAndLockComponent(String className, String title, String tooltip) {
        // Locking comes after showing, so a component that is already shown gets locked and no
        // second one is created.
        Object component = showComponent(className, title, tooltip, false);
        if (component != null)
            locked.add((Component) component);
        return component;
    }

    private void add(JComponent component, String title, String tooltip, boolean closable) {
        if (desktop != null) {
            // In the MDI layout each component gets its own internal frame, which carries the
            // title, tool tip and closability.
            DocumentFrame frame = new DocumentFrame(component, title);
            frame.setToolTipText(tooltip);
            frame.setClosable(closable);
            desktop.addFrame(frame);
            return;
        }
        JTabbedPane pane = activePane;
        pane.addTab(title, null, component, tooltip);
        // The index is looked up rather than assumed, and only closable tabs get a TabTitlePanel
        // as their tab component.
        int index = pane.indexOfComponent(component);
        if (closable)
            pane.setTabComponentAt(index, new TabTitlePanel(pane));
        pane.setSelectedIndex(index);
    }

    /** The contents shown now, in the desktop or in every tab pane. */
    private List<Component> shownComponents() {
        List<Component> shown = new ArrayList<>();
        if (desktop != null) {
            // Only DocumentFrame contents count, so other internal frames are never found, counted
            // or selected.
            for (JInternalFrame frame : desktop.getAllFrames())
                if (frame instanceof DocumentFrame)
                    shown.add(((DocumentFrame) frame).getContent());
        } else {
            for (JTabbedPane pane : panes)
                for (int index = 0; index < pane.getTabCount(); index++)
                    shown.add(pane.getComponentAt(index));
        }
        return shown;
    }

    /**
     * Matches the exact class name, so a subclass instance is not a match; the first hit in pane
     * order wins.
     */
    private Component find(String className) {
        for (Component component : shownComponents())
            if (component.getClass().getName().equals(className))
                return component;
        return null;
    }

    private int count(String className) {
        int count = 0;
        for (Component component : shownComponents())
            if (component.getClass().getName().equals(className))
                count++;
        return count;
    }

    private void select(Component component) {
        try {
            if (desktop != null) {
                // setSelected can refuse with a checked exception, which the catch reports.
                for (JInternalFrame frame : desktop.getAllFrames())
                    if (frame instanceof DocumentFrame && ((DocumentFrame) frame).getContent() == component) {
                        frame.moveToFront();
                        frame.setSelected(true);
                    }
                return;
            }
            for (JTabbedPane pane : panes) {
                int index = pane.indexOfComponent(component);
                // The pane that holds the component becomes the target for the next new tab.
                if (index >= 0) {
                    pane.setSelectedIndex(index);
                    activePane = pane;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    private void close(JTabbedPane pane, int index) {
        // Indexes out of range, such as the -1 of an empty pane, and locked contents are left
        // alone.
        if (index >= 0 && index < pane.getTabCount() && !locked.contains(pane.getComponentAt(index)))
            pane.removeTabAt(index);
    }

    private void closeAll(JTabbedPane pane) {
        // Walks backwards so that each removal leaves the indexes still to visit unchanged.
        for (int index = pane.getTabCount() - 1; index >= 0; index--)
            close(pane, index);
    }

    private JTabbedPane leftPane() {
        return panes.get(0);
    }

    /**
     * In the single-tab layout, left and right are the same pane.
     */
    private JTabbedPane rightPane() {
        return panes.get(panes.size() - 1);
    }

    @Override
    public void closeSelectedComponent() {
        if (desktop != null) {
            JInternalFrame frame = desktop.getSelectedFrame();
            // A null or non-DocumentFrame selection closes nothing.
            if (frame instanceof DocumentFrame && !locked.contains(((DocumentFrame) frame).getContent()))
                frame.dispose();
            return;
        }
        close(activePane, activePane.getSelectedIndex());
    }

    @Override
    public void closeAllComponents() {
        if (desktop != null) {
            for (JInternalFrame frame : desktop.getAllFrames())
                if (!(frame instanceof DocumentFrame) || !locked.contains(((DocumentFrame) frame).getContent()))
                    frame.dispose();
            return;
        }
        for (JTabbedPane pane : panes)
            closeAll(pane);
    }

    @Override
    public void closeLeftSelectedComponent() {
        // The left and right commands do nothing in the MDI layout.
        if (desktop == null)
            close(leftPane(), leftPane().getSelectedIndex());
    }

    @Override
    public void closeRightSelectedComponent() {
        if (desktop == null)
            close(rightPane(), rightPane().getSelectedIndex());
    }

    @Override
    public void closeAllLeftComponents() {
        if (desktop == null)
            closeAll(leftPane());
    }

    @Override
    public void closeAllRightComponents() {
        if (desktop == null)
            closeAll(rightPane());
    }
}
