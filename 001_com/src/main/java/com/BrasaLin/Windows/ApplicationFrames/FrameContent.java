/*
 * ComponentHost sets this number before adding the component: the count of same-class instances
 * already shown, starting at 0.
 */
package com.BrasaLin.Windows.ApplicationFrames;

/**
 * A component shown more than once at a time: the component manager gives each instance its own number, under
 * which the instance keeps its own settings.
 */
public interface FrameContent {

    int getTabIndex();

    void setTabIndex(int index);
}
