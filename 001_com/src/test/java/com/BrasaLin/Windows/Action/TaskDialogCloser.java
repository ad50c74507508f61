package com.BrasaLin.Windows.Action;

import java.awt.Window;

import javax.swing.SwingUtilities;

/** Presses Close on each progress dialog whose action has finished, as the user does, until it is closed itself. */
public class TaskDialogCloser implements AutoCloseable {

    private volatile boolean running = true;

    public TaskDialogCloser() {
        Thread thread = new Thread(() -> {
            while (running) {
                for (Window window : Window.getWindows())
                    if (window instanceof TaskDialog && window.isShowing() && ((TaskDialog) window).closeButton.isEnabled())
                        SwingUtilities.invokeLater(((TaskDialog) window).closeButton::doClick);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        running = false;
    }
}
