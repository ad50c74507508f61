/*
 * Holds the application's internal frames and places them in a cascade. addFrame offsets each new
 * frame by the number of frames already open, and arrangeFrames restores iconified and maximized
 * frames and lays them all out again. setDesktopSize changes the preferred size and revalidates,
 * so an enclosing scroll pane can update its extent. The constructor replaces the desktop manager
 * with a ScrollAwareDesktopManager that is given this desktop.
 */
package com.BrasaLin.Windows.MDI;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Dimension;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * The desktop of the MDI layout: the internal frames live on it, and it grows to hold them so that the scroll
 * pane around it can reach every frame.
 */
public class MdiDesktop extends JDesktopPane {

    /** Offset between cascaded frames, in pixels. */
    private static final int cascadeStep = 25;

    /** Control-flow guard read by the desktop manager and the window menu; the normal path needs null. */
    private static RefractionSession[] guard = null;

    public static RefractionSession[] getGuard() {
        return guard;
    }

    /** Called only from branches the guard keeps dead; the guard stays null. */
    public static void setGuard(RefractionSession[] value) {
    }

    public MdiDesktop() {
        setDesktopManager(new ScrollAwareDesktopManager(this));
    }

    /** Adds a frame, cascaded below the frames already open, and brings it to the front. */
    public void addFrame(JInternalFrame frame) {
        // setSelected can be vetoed; any exception here is reported, after the frame has already
        // been added and shown.
        try {
            // Counted before add, so the offset depends on the frames already open and wraps every
            // 10 frames; for example, with 11 open the next frame goes to 25, 25.
            int offset = (getAllFrames().length % 10) * cascadeStep;
            add(frame);
            frame.setLocation(offset, offset);
            frame.setVisible(true);
            frame.setSelected(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** Cascades all frames from the top left corner, the selected one last so that it stays in front. */
    public void arrangeFrames() {
        try {
            JInternalFrame[] frames = getAllFrames();
            int offset = 0;
            // The loop walks the array from the end, so the frame at index 0 gets the largest
            // offset and is moved to the front last.
            for (int index = frames.length - 1; index >= 0; index--) {
                JInternalFrame frame = frames[index];
                // Iconified and maximized frames are restored first so that every frame takes part
                // in the cascade.
                if (frame.isIcon())
                    frame.setIcon(false);
                if (frame.isMaximum())
                    frame.setMaximum(false);
                frame.setLocation(offset, offset);
                frame.moveToFront();
                offset += cascadeStep;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void closeAllFrames() {
        for (JInternalFrame frame : getAllFrames())
            frame.dispose();
        // Redraws the emptied desktop after all frames have been disposed.
        repaint();
    }

    public void setDesktopSize(int width, int height) {
        setPreferredSize(new Dimension(width, height));
        revalidate();
    }
}
