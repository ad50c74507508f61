/*
 * ComponentHost reads these when a component is shown without an explicit title or tool tip, and
 * to decide whether the component gets a close control.
 */
package com.BrasaLin.Windows.ApplicationFrames;

/**
 * A component that the component manager shows as a window or tab: its title, a subtitle shown as the tab's
 * tool tip, a longer description, and whether the user may close it.
 */
public interface ApplicationFrame {

    String getTitle();

    String getSubtitle();

    String getDescription();

    boolean isClosable();
}
