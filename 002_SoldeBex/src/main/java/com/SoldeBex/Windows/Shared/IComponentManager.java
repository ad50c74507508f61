package com.SoldeBex.Windows.Shared;

/**
 * The main frame's host for panels (MDI desktop or one/two tab panes). Menus open panels by class name: the host
 * creates the class through its public no-argument constructor and shows it with a title and a tooltip.
 * In the two-pane layout "left" and "right" name the two tab panes.
 */
public interface IComponentManager {

    /**
     * Shows a panel of the given class.
     *
     * @param className     fully qualified name of a component class with a public no-argument constructor
     * @param title         the tab or frame title
     * @param tooltip       tooltip / help text of the tab or frame
     * @param allowMultiple true: always open a new instance; false: bring an open instance of that class forward
     *                      instead of opening a second one
     * @return the shown component
     */
    Object showComponent(String className, String title, String tooltip, boolean allowMultiple);

    /**
     * Shows a panel of the given class (an open one is reused) and locks it: the user cannot close it.
     *
     * @return the shown component
     */
    Object showAndLockComponent(String className, String title, String tooltip);

    /** Closes the selected component (of the active pane). */
    void closeSelectedComponent();

    /** Closes all components that are not locked. */
    void closeAllComponents();

    /** Closes the selected component of the left pane. */
    void closeLeftSelectedComponent();

    /** Closes the selected component of the right pane. */
    void closeRightSelectedComponent();

    /** Closes all components of the left pane. */
    void closeAllLeftComponents();

    /** Closes all components of the right pane. */
    void closeAllRightComponents();
}
