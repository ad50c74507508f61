/*
 * A button that shows a popup menu of worker categories from WorkerRegistry when the mouse is
 * pressed, filtered by includeHidden and the sequence's type. Each category becomes a submenu of
 * its registered workers. Choosing an item creates a fresh instance of that worker's class through
 * its no-argument constructor and passes it to a WorkerSelectListener held by weak reference. The
 * popup is built on first use and cached, and errors go to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.WorkerRegistry;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Tools.ToolButtonFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Of the mouse callbacks, only mousePressed does anything, and that is what opens the popup.
 */
public class WorkerMenuButton extends JButton implements ActionListener, MouseListener
{
    /**
     * STRINGS[1] names the icon, STRINGS[2] is the tooltip, and STRINGS[0] is the icon description
     * and fallback text.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] values = new String[3];
        int index = 0;
        String encoded = "";
        int encodedLength = encoded.length();

        char chunkLength = 3;
        int position = -1;

        // Same chunk-by-chunk scheme as the other widgets, with key 121 and its own seven masks.
        if (encodedLength == 0) STRINGS = values; else
        l1:
        while (true) {
            position++;

            String chunk = encoded.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            char[] chars1 = chars;
            int key = 121;

            int j = 0;

            while (true) {
                int count = charCount;
                char[] chars2 = chars1;
                int keyCopy = key;

                charCount = count;

                if (count <= j) {
                    String decoded = new String(chars1).intern();
                    int count2 = charCount;

                    values[index++] = decoded;

                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        break;

                    } else {
                        STRINGS = values;
                        break l1;
                    }
                }

                char[] chars3 = chars1;
                int key2 = key;
                int j2 = j;

                char current = chars3[j2];

                int mask;

                switch (j % 7) {

                    case 0:
                        mask = 31;
                        break;

                    case 1:
                        mask = 83;
                        break;

                    case 2:
                        mask = 109;
                        break;

                    case 3:
                        mask = 18;
                        break;

                    case 4:
                        mask = 72;
                        break;

                    case 5:
                        mask = 58;
                        break;

                    default:
                        mask = 70;
                        break;
                }

                chars3[j2] = (char) (current ^ (key2 ^ mask));
                j++;
            }
        }
    }

    /**
     * Supplies the type used to filter the registry's categories.
     */
    protected EnsembleWorker_Sequence sequence;

    /**
     * Weak, so the button does not keep the listener alive; once it is collected, selections are
     * silently dropped.
     */
    protected WeakReference<WorkerSelectListener> listener;

    /**
     * Built on the first press and reused, so categories or workers registered later never appear.
     */
    protected JPopupMenu popupMenu = null;

    /**
     * Passed to getCategories to decide whether hidden categories are listed.
     */
    protected boolean includeHidden = true;

    /**
     * Shows the icon when ToolButtonFactory finds one, and falls back to text when it does not.
     */
    public WorkerMenuButton(EnsembleWorker_Sequence seq, boolean include_hidden, WorkerSelectListener selectListener)
    {
        super();

        String[] shared_labels = SequenceEditorWidget.getSharedLabels();

        try {
            sequence = seq;
            includeHidden = include_hidden;
            listener = new WeakReference<>(selectListener);

            URL iconUrl = ToolButtonFactory.getIconUrl(WorkerMenuButton.STRINGS[1]);

            try {
                setToolTipText(WorkerMenuButton.STRINGS[2]);
                if (iconUrl != null) {
                    setIcon(new ImageIcon(iconUrl,WorkerMenuButton.STRINGS[0]));

                    if (shared_labels == null) {
                        setText(WorkerMenuButton.STRINGS[0]);
                    }
                } else {
                    setText(WorkerMenuButton.STRINGS[0]);
                }
            } catch (Exception ex) {
                // wrapException returns its argument, so the outer catch logs it, and then the
                // mouse listener is never added and the button opens no popup.
                throw wrapException(ex);
            }

            addMouseListener(this);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void actionPerformed(ActionEvent e) {

        try {
            // Only clicks on worker items matter; any other action source is ignored.
            if (e.getSource() instanceof WorkerMenuItem) {

                WorkerMenuItem item = (WorkerMenuItem) e.getSource();

                Class workerClass = item.worker.getClass();

                ClassLoader classLoader = this.getClass().getClassLoader();
                WorkerSelectListener selectListener = listener.get();
                try {

                    if (selectListener != null) {
                        // The registry's worker acts only as a template: each selection creates a
                        // new object of its class, and reflection failures such as a missing or
                        // inaccessible no-argument constructor are logged.
                        selectListener.onWorkerSelected((EnsembleWorker_Base) workerClass.newInstance());
                    }

                }

                catch (Exception ex) {
                    throw wrapException(ex);
                }
            }

        }

        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Builds the menu once from the registry's categories, then shows it at the press point.
     */
    protected void showPopup(MouseEvent e) {

        String[] shared_labels = SequenceEditorWidget.getSharedLabels();

        try {
            if (popupMenu == null) {
                WorkerRegistry registry = WorkerRegistry.getInstance();
                ArrayList<String> categories = registry.getCategories(includeHidden, sequence.getType());
                popupMenu = new JPopupMenu();

                for (String category : categories) {
                    JMenu menu = new JMenu(category);
                    popupMenu.add(menu);

                    ArrayList<EnsembleWorker_Base> workers = registry.getWorkers(category);

                    if (shared_labels != null) {
                        for (EnsembleWorker_Base worker : workers) {
                            WorkerMenuItem item = new WorkerMenuItem(worker);
                            item.addActionListener(this);
                            menu.add(item);
                        }
                    } else {
                        return;
                    }
                }
            }

            // The event's x and y are relative to its component, which is also passed as the
            // invoker.
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
            popupMenu.setVisible(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reacting to press rather than click makes the menu appear before the button is released.
     */
    public void mousePressed(MouseEvent e) {
        try {
            showPopup(e);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Returns the same exception unchanged.
     */
    private static Exception wrapException(Exception ex) {
        return ex;
    }

    /**
     * Menu item that carries the registry worker it stands for; its text comes from
     * worker.concat().
     */
    protected static class WorkerMenuItem extends JMenuItem {

        public EnsembleWorker_Base worker;

        public WorkerMenuItem(EnsembleWorker_Base worker) {
            super();

            String[] shared_labels = SequenceEditorWidget.getSharedLabels();

            setText(worker.concat());
            this.worker = worker;

            if (shared_labels == null) {
                RefractionSession.verify(new int[4]);
            }
        }
    }

    /**
     * Receives the newly created worker for each menu selection.
     */
    public static interface WorkerSelectListener {

        public void onWorkerSelected(EnsembleWorker_Base worker);
    }
}
