/*
 * Draws the workers of an EnsembleWorker_Sequence as a list of fixed-height rows that the user can
 * scroll, select and switch on or off. The panel registers itself as a listener on the sequence
 * and repaints when that sequence reports a change. paintComponent recomputes the content and view
 * heights and clamps the scroll offset. When SequenceEditorWidget has shared labels set, it then
 * draws each row with a status icon, a title, a status line and a disabled marker, and afterwards
 * notifies the repaint listeners. A mouse press selects the row under the pointer, and mouse
 * motion records the pointer's y. Any key press flips the enabled flag of the row at that recorded
 * position.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Tools.ColorUtils;
import com.BrasaLin.Tools.ToolButtonFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JPanel;

public class SequenceListPanel extends JPanel implements ComponentListener, KeyListener, MouseWheelListener, MouseMotionListener, MouseListener, GenericObjectListener.Listener {

    /**
     * Callback that receives this panel after it has painted, when its scrollOffset, contentHeight
     * and viewHeight fields hold the values computed by that paint.
     */
    public interface RepaintListener {

        public abstract void onRepaint(SequenceListPanel panel);
    };

    /**
     * Listeners are held weakly, so the panel does not keep them alive; references that have been
     * cleared are skipped while painting but stay in the list.
     */
    protected ArrayList<WeakReference<RepaintListener>> repaintListeners = new ArrayList<WeakReference<RepaintListener>>();

    /**
     * There is no duplicate check, so a listener added twice is notified twice per paint.
     */
    public void addRepaintListener(RepaintListener listener) {

        try {

            repaintListeners.add(new WeakReference<RepaintListener>(listener));
        }

        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    protected EnsembleWorker_Sequence sequence;

    protected Image okIcon;
    protected Image busyIcon;
    protected Image stoppedIcon;
    protected Image toggleIcon;
    protected Image spareIcon;

    /**
     * Light cyan fill drawn behind the row whose index equals the sequence's selected index.
     */
    protected Color selectionColor = new Color(192, 255, 255);

    /**
     * Taken from the ok icon's height and used to convert pixel y values into row indices; a zero
     * value would make those divisions throw, and the surrounding handlers would pass the
     * exception to ExceptionMonitor.
     */
    protected int rowHeight;

    /**
     * Number of pixels scrolled past the top; it is public and clamped on every paint so the last
     * row cannot be scrolled above the bottom edge.
     */
    public int scrollOffset = 0;
    public int contentHeight;
    public int viewHeight;

    /**
     * Last pointer y recorded by mouseMoved, read by keyPressed to find which row a key press
     * applies to.
     */
    protected int mouseY = 0;

    /**
     * The default of 24 is replaced in the constructor by the icon width plus a 5-pixel gap.
     */
    protected int textOffset = 24;

    protected Font titleFont;
    protected Font subtitleFont;

    /////////////////////////////////////////////////////
    // Common strings                                  //
    /////////////////////////////////////////////////////

    private static final String[ ] labels;

    // Decodes the encoded label strings at class load
    static {
        // Fills a four-entry table that the constructor and paintComponent read by index; labels
        // is assigned exactly once on each path out of this block.
        String[] decoded = new String[4];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\n';
        int position = -1;
        if (sourceLength == 0) labels = decoded; else
        outer: while (true) {
            int key = 81;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 2;
                            break;
                        case 1:
                            mask = 39;
                            break;
                        case 2:
                            mask = 110;
                            break;
                        case 3:
                            mask = 71;
                            break;
                        case 4:
                            mask = 29;
                            break;
                        case 5:
                            mask = 24;
                            break;
                        default:
                            mask = 115;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength) {
                            chunkLength = source.charAt(position);
                            break;
                        }
                        labels = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength) {
                            chunkLength = source.charAt(position);
                            continue outer;
                        }
                        source = "";
                        sourceLength = "".length();
                        chunkLength = '\n';
                        position = -1;
                        break;
                }
                key = 107;
                position++;
                chunk = source.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    public SequenceListPanel(EnsembleWorker_Sequence sequence) {

        super();

        try {

            this.sequence = sequence;

            // Registering here is what makes handleGenericObjectListener receive the sequence's
            // change notices.
            this.sequence.addListener(this);

            addComponentListener(this);
            addMouseMotionListener(this);
            addMouseWheelListener(this);
            addMouseListener(this);
            addKeyListener(this);

            rowHeight = ToolButtonFactory.getOkIcon().getIconHeight();

            // Text starts 5 pixels right of the icon column, so a 16-pixel-wide ok icon gives a
            // textOffset of 21.
            textOffset = ToolButtonFactory.getOkIcon().getIconWidth() + 5;

            toggleIcon = ToolButtonFactory.getToggleIcon().getImage();
            spareIcon = ToolButtonFactory.getSpareIcon().getImage();
            okIcon = ToolButtonFactory.getOkIcon().getImage();
            busyIcon = ToolButtonFactory.getBusyIcon().getImage();
            stoppedIcon = ToolButtonFactory.getStoppedIcon().getImage();

            titleFont = new Font(labels[2], Font.PLAIN, 12);
            subtitleFont = new Font(labels[0], Font.PLAIN, 10);
        }

        catch(Exception error) { ExceptionMonitor.add(error); }
    }

    @Override
    public void paintComponent(Graphics g) {

        // Read on every paint; while it is null, no rows are drawn and no repaint listener is
        // called.
        String[] sharedLabels = SequenceEditorWidget.getSharedLabels();

        try {

            viewHeight = getSize().height;

            int viewWidth = getSize().width;

            Graphics2D g2 = (Graphics2D) g;

            g2.setColor(Color.WHITE);
            g2.setStroke(ColorUtils.thinStroke);
            g2.fillRect(0, 0, viewWidth, viewHeight);

            // Compute how much space we need for the work rows

            contentHeight = rowHeight * sequence.size();

            // When the rows overflow the view, the offset is capped at the overflow; for example,
            // 10 rows of 16 pixels give a content height of 160, a 100-pixel view gives a
            // maxScroll of 60, and an offset of 80 becomes 60.
            if (contentHeight > viewHeight || sharedLabels == null) {

                if (contentHeight <= viewHeight) scrollOffset = 0;

                int maxScroll = contentHeight - viewHeight;

                scrollOffset = Math.min(scrollOffset, maxScroll);
            }

            else {

                // All rows fit in the view, so scrolling is reset and row 0 is drawn at the top.
                scrollOffset = 0;
            }

            // Render the work rows starting from the top

            int rowY = 0 - scrollOffset;

             // Rows are laid out from y = -scrollOffset, so with an offset of 20 the first row
             // starts 20 pixels above the visible area and is partly clipped.
             for (int i = 0; i < sequence.size() && sharedLabels != null; ++i) {

                EnsembleWorker_Base job = sequence.worker(i);

                // Is this step selected? Then use the highlighte color.

                if (sharedLabels != null && i == sequence.getSelectedIndex()) {

                    g2.setColor(selectionColor);
                    g2.fillRect(0, rowY, viewWidth, rowHeight);
                }

                // Bottom Divider
                g2.setColor(Color.LIGHT_GRAY);
                // The divider is drawn on the row's bottom edge, which is also the top edge of the
                // next row.
                g2.drawLine(0, rowY + rowHeight, viewWidth, rowY + rowHeight);

                // Title String

                g2.setColor(Color.BLACK);
                g2.setFont(titleFont);

                // The title baseline sits one line height below the row top, so the whole title
                // glyph falls inside the row.
                int titleHeight = g2.getFontMetrics().getHeight();

                // Display the job title

                g2.drawString(job.title, textOffset, rowY + titleHeight);

                // Display the job subtitle

                g2.setFont(subtitleFont);

                // The status line baseline is placed 2 pixels above the row's bottom edge.
                int stringY = rowY + rowHeight - 2;

                g2.setColor(Color.red);

                int subtitleHeight = g2.getFontMetrics().getHeight();

                // Status precedence: a worker that is not running shows the stopped icon whatever
                // its busy flag; otherwise a busy worker shows its progress; otherwise the ok icon
                // and its status message are shown.
                if (!job.running) {
                    g2.drawImage(stoppedIcon, 0, rowY, null);
                    g2.setColor(Color.red);
                    g2.drawString(labels[1], textOffset, stringY);
                } else if (job.busy) {
                    g2.drawImage(busyIcon, 0, rowY, null);
                    g2.setColor(Color.BLUE);
                    // Progress is cast to float before formatting with the format string in
                    // labels[3].
                    String busyStr = String.format(labels[3], (float) job.progress);
                    g2.drawString(busyStr, textOffset, stringY);
                } else {
                    g2.drawImage(okIcon, 0, rowY, null);
                    g2.setColor(Color.red);
                    g2.drawString(job.statusMessage, textOffset, stringY);
                }

                // Job toggle icon

                if (!job.enabled) {

                    // The marker occupies a square rowHeight wide at the right edge, and it is
                    // drawn only for disabled workers.
                    g2.drawImage(toggleIcon, viewWidth - rowHeight, rowY, null);
                }

                rowY += rowHeight;
             }

            for (WeakReference<RepaintListener> ref : repaintListeners) {

                RepaintListener listener = ref.get();

                 // The check is inside the loop, so painting ends before any listener is called
                 // when the shared labels are null.
                 if (sharedLabels == null) return;

                if (listener != null) listener.onRepaint(this);
            }            
        }

        catch(Exception e) { ExceptionMonitor.add(e); }
    }
   
    public void handleGenericObjectListener(Object sender, Object message) {

        try {

            // Events from any other sender are ignored, and a repaint is requested only when the
            // sequence's changed flag is set.
            if (sender != sequence) return;

            if (sequence.changeFlags.changed)
                repaint();
        }

        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    // Mark: - ComponentListener

    public void componentHidden(ComponentEvent arg0) { }

    public void componentMoved(ComponentEvent arg0) {}

    public void componentResized(ComponentEvent arg0) {}

    public void componentShown(ComponentEvent arg0) {}

    // Mark: - MouseListener

    public void mouseClicked(MouseEvent arg0) {
    }

    public void mouseEntered(MouseEvent arg0) {

        try {

            // Swing delivers key events only to the focused component, so taking focus when the
            // pointer enters lets keyPressed act without a click first.
            this.requestFocus();
        }

        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    public void mouseExited(MouseEvent arg0) {
    }

    public void mousePressed(MouseEvent arg0) {

        try {

            // The pointer y is converted to content space before dividing; for example, an offset
            // of 20, a y of 35 and a rowHeight of 16 give 55 / 16 = row 3.
            int rowY = scrollOffset + arg0.getY();

            int i = rowY / rowHeight;

            sequence.setSelectedIndex(i);

            repaint();
        }

        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    public void mouseReleased(MouseEvent arg0) {
    }

    // Mark: - KeyListener

    public void keyPressed(KeyEvent arg0) {

        try {

            // An empty sequence has no row that could be toggled.
            if (sequence.size() < 1) return;

            // Get the work step under the mouse

            int rowY = scrollOffset + mouseY;

            // Uses the y stored by mouseMoved, because the key event itself has no pointer
            // position.
            int i = rowY / rowHeight;

            // A pointer below the last row, or an offset that is negative, gives an index outside
            // the sequence, and the key press is ignored.
            if (i < 0 || i >= sequence.size()) return;

            // Toggle its enablement

            sequence.worker(i).enabled = !sequence.worker(i).enabled;

            repaint();
        }

        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    public void keyReleased(KeyEvent arg0) {
    }

    public void keyTyped(KeyEvent arg0) {
    }

    // Mark: - MouseMotionListener

    public void mouseDragged(MouseEvent arg0) {
    }

    public void mouseMoved(MouseEvent arg0) {

        try {

            // Stored so that the next key press can find the row under the pointer.
            mouseY = arg0.getY();
        }

        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    // Mark: - MouseWheelListener

    public void mouseWheelMoved(MouseWheelEvent arg0) {
    }
}
