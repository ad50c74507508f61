/*
 * Runs a modal, step-by-step dialog over a list of steps, each a component shown as a card under a
 * title. Back and Next move an index through the list. After each move, updateView refreshes the
 * progress text, button labels, title and visible card, and calls onShow when the step is a wizard
 * page. A page can block advancing through canAdvance and receives onLeave before the index moves.
 * showDialog resets the pages each time it opens the dialog. The public finished and dismissed
 * flags report the outcome once the dialog closes, and errors go to the exception monitor.
 */
package com.BrasaLin.Windows.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WizardDialog
extends JDialog
implements ActionListener,
GenericObjectListener.Listener {
    protected ArrayList<WizardStep> steps;
    /**
     * Position of the current step in steps. actionPerformed keeps it between 0 and steps.size() -
     * 1, because it only increments below the last index and only decrements from 1 or more.
     */
    protected int index = 0;
    protected JPanel cards = new JPanel();
    protected CardLayout cardLayout = new CardLayout();
    protected JLabel titleLabel = new JLabel("", 0);
    protected JLabel progressLabel = new JLabel("", 0);
    protected JButton nextButton;
    protected JButton backButton;
    protected JButton cancelButton;
    /**
     * Set to true by Next on the last step or by a matching page message. Cleared by showDialog
     * and by Cancel.
     */
    public boolean finished = false;
    /**
     * Set only by a page message, which separates a close requested by a page from Next on the
     * last step.
     */
    public boolean dismissed = false;
    private static String[] sharedStrings;
    private static final String[] strings;

    static {
        // Decodes the two packed string tables.
        String[] decoded = new String[9];
        String[] shared = new String[1];
        int count = 0;
        WizardDialog.setSharedStrings(shared);
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\f';
        int position = -1;
        int key = 100;
        // Both tables write into decoded, continuing from count, so the strings of the second
        // table follow those of the first. After the first table ends, the loop restarts with new
        // packed text, chunk length and key. It stops when the second table ends.
        boolean secondTable = false;
        while (packedLength > 0) {
            position = position + 1;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                int mask;
                switch (charIndex % 7) {
                    case 0: {
                        mask = 30;
                        break;
                    }
                    case 1: {
                        mask = 2;
                        break;
                    }
                    case 2: {
                        mask = 93;
                        break;
                    }
                    case 3: {
                        mask = 9;
                        break;
                    }
                    case 4: {
                        mask = 89;
                        break;
                    }
                    case 5: {
                        mask = 40;
                        break;
                    }
                    default: {
                        mask = 110;
                    }
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // As in the first table, the character after each chunk gives the next chunk's length.
            // Reaching the end either switches to the second table or ends the loop.
            if ((position = position + chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondTable) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\b';
            position = -1;
            key = 29;
            secondTable = true;
        }
        strings = decoded;
    }

    public WizardDialog(ArrayList<WizardStep> arrayList, String string2, int n_, int n_2) {
        // Passing false for disposeOnClose makes closing the window hide the dialog instead of
        // disposing it.
        this(arrayList, string2, n_, n_2, false);
        if (RefractionSession.getFlags() != null) {
            WizardDialog.setSharedStrings(new String[5]);
        }
    }

    public WizardDialog(ArrayList<WizardStep> stepList, String title, int width, int height, boolean disposeOnClose) {
        String[] shared = WizardDialog.getSharedStrings();
        try {
            this.getContentPane().setLayout(new BorderLayout());
            this.steps = stepList;
            this.cards.setLayout(this.cardLayout);
            this.titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            this.titleLabel.setForeground(Color.blue);
            Tools_FontChanger.changeSizeOfFont(this.titleLabel, 3, true);
            LinearLayoutWidget content = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            content.addComponent(this.titleLabel, 0);
            content.addComponent(this.cards, 10);
            // Each step's component is added to the card panel under its cardId. updateView later
            // passes the same cardId to CardLayout.show to bring that card forward.
            for (WizardStep step : stepList) {
                this.cards.add(step.component, step.cardId);
                if (shared == null) return;
                if (step.component instanceof WizardPage) {
                    WizardPage page = (WizardPage) step.component;
                    // Registering as a listener lets a page send a string message, which
                    // handleGenericObjectListener uses to finish and close the dialog.
                    if (page.getObjectListener() != null) {
                        page.getObjectListener().addListener(this);
                    }
                }
                if (shared == null) break;
            }
            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            // Cancel is created first, the progress label takes the stretch weight of 10, and Back
            // and Next follow it on the right of the row.
            this.cancelButton = buttons.createButton(WizardDialog.strings[2], this, 0);
            buttons.addComponent(this.progressLabel, 10);
            this.backButton = buttons.createButton(WizardDialog.strings[5], this, 0);
            this.nextButton = buttons.createButton(WizardDialog.strings[4], this, 0);
            this.getContentPane().add(content, WizardDialog.strings[6]);
            this.getContentPane().add(buttons, WizardDialog.strings[8]);
            // updateView must run after the buttons exist, because it sets the text of nextButton
            // and the enabled state of backButton.
            this.updateView();
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Close operation 2 is DISPOSE_ON_CLOSE and 1 is HIDE_ON_CLOSE. The second check
            // overrides the first whenever disposeOnClose is false.
            if (disposeOnClose) {
                this.setDefaultCloseOperation(2);
            }
            if (!disposeOnClose || shared == null) {
                this.setDefaultCloseOperation(1);
            }
            this.setSize(width, height);
            // Passing null centres the dialog on the screen.
            this.setLocationRelativeTo(null);
            this.setTitle(title);
            return;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return;
        }
    }

    public void showDialog() {
        String[] shared = WizardDialog.getSharedStrings();
        try {
            // finished is cleared before the dialog opens, so a dialog reused after an earlier
            // finish starts out unfinished.
            this.finished = false;
            Iterator<WizardStep> iterator = this.steps.iterator();
            boolean takeNext = false;
            boolean resumed;
            while (true) {
                if (iterator.hasNext()) {
                    WizardStep step = iterator.next();
                    takeNext = step.component instanceof WizardPage;
                    if (shared == null) {
                        resumed = true;
                        break;
                    }
                    if (takeNext) {
                        WizardPage page = (WizardPage) step.component;
                        page.reset();
                    }
                    continue;
                }
                // The first pass over the steps resets every page, and then the view returns to
                // step 0. A second pass over a fresh iterator resets the pages again before the
                // dialog becomes visible.
                this.index = 0;
                this.updateView();
                iterator = this.steps.iterator();
                resumed = false;
                break;
            }
            if (!resumed) {
                takeNext = iterator.hasNext();
            }
            while (takeNext) {
                WizardStep step = iterator.next();
                if (shared == null) return;
                if (step.component instanceof WizardPage) {
                    WizardPage page = (WizardPage) step.component;
                    page.reset();
                }
                takeNext = iterator.hasNext();
            }
            // Because the dialog is APPLICATION_MODAL, setVisible blocks the caller until the
            // dialog is hidden or disposed. After that, finished and dismissed can be read.
            this.setVisible(true);
            this.requestFocus();
            return;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return;
        }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object message) {
        try {
            // Messages that are not strings are ignored. A string message closes the dialog only
            // if it matches strings[0], ignoring case.
            if (message == null || !(message instanceof String)) return;
            String text = (String) message;
            if (text.equalsIgnoreCase(WizardDialog.strings[0])) {
                this.finished = true;
                this.dismissed = true;
                this.dispose();
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return;
        }
    }

    protected void updateView() {
        String[] shared = WizardDialog.getSharedStrings();
        try {
            // The progress is shown counting from 1. With 4 steps and index 2, the format receives
            // 3 and 4.
            this.progressLabel.setText(String.format(WizardDialog.strings[7], this.index + 1, this.steps.size()));
            // The last step gets the finishing label on Next. With 4 steps, that happens when the
            // index is 3.
            if (this.index >= this.steps.size() - 1) {
                this.nextButton.setText(WizardDialog.strings[3]);
                if (shared == null) {
                    this.nextButton.setText(WizardDialog.strings[1]);
                }
            } else {
                this.nextButton.setText(WizardDialog.strings[1]);
            }
            // Back is disabled on the first step, which matches the index >= 1 check in
            // actionPerformed.
            this.backButton.setEnabled(this.index >= 1);
            this.titleLabel.setText(this.steps.get(this.index).title);
            this.cardLayout.show(this.cards, this.steps.get(this.index).cardId);
            // Only WizardPage components get onShow. A plain component just becomes the visible
            // card.
            if (!(this.steps.get(this.index).component instanceof WizardPage)) return;
            WizardPage page = (WizardPage) this.steps.get(this.index).component;
            page.onShow();
            return;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return;
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            // After Cancel disposes the dialog, control falls through the later checks, none of
            // which match the cancel button as source.
            if (actionEvent.getSource() == this.cancelButton) {
                this.finished = false;
                this.dispose();
            }
            if (actionEvent.getSource() == this.nextButton && this.steps.get(this.index).component instanceof WizardPage) {
                WizardPage page = (WizardPage) this.steps.get(this.index).component;
                // When canAdvance returns false, the method returns before onLeave, so the page
                // and the index both stay unchanged.
                if (!page.canAdvance()) return;
            }
            if ((actionEvent.getSource() == this.nextButton || actionEvent.getSource() == this.backButton)
                    && this.steps.get(this.index).component instanceof WizardPage) {
                WizardPage page = (WizardPage) this.steps.get(this.index).component;
                // onLeave runs for both Next and Back before the index changes. It still runs when
                // Back is pressed on step 0, even though the index then stays at 0.
                page.onLeave();
            }
            if (actionEvent.getSource() == this.nextButton) {
                // Next moves forward unless this is the last step. With 3 steps, Next at index 2
                // sets finished and disposes the dialog instead.
                if (this.index < this.steps.size() - 1) {
                    ++this.index;
                    this.updateView();
                    return;
                }
                this.finished = true;
                this.dispose();
            }
            // Events from Next or Cancel end here, so only Back reaches the decrement.
            if (actionEvent.getSource() != this.backButton) return;
            if (this.index >= 1) {
                --this.index;
                this.updateView();
            }
            return;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return;
        }
    }

    public static void setSharedStrings(String[] arrstring) {
        sharedStrings = arrstring;
    }

    public static String[] getSharedStrings() {
        return sharedStrings;
    }

    /**
     * Pairs a step's component with the title shown above it and the card name that the card
     * layout uses to show it.
     */
    public static class WizardStep {
        public JComponent component;
        public String title;
        public String cardId;

        public WizardStep(JComponent jComponent, String title, String cardId) {
            String[] shared = WizardDialog.getSharedStrings();
            this.component = jComponent;
            this.title = title;
            this.cardId = cardId;
            if (shared == null) {
                RefractionSession.setFlags(new int[5]);
            }
        }
    }

}
