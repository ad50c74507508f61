/*
 * A page with an editable combo box of the data source's line names and a Browse button that puts
 * a chosen file path into the same box. The user may pick a listed line, type a name or pick a
 * file. Whatever text the box's editor holds is the selection: it must be non-blank to advance,
 * and leaving the page writes it to settings.path, which the table pages then look up in the data
 * source.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * Wizard page choosing the line to process: one of the data source's lines, or a line file picked from disk. The
 * choice becomes the settings' path.
 */
public class FileStep extends LinearLayoutWidget implements WizardPage, ActionListener {

    protected final EchoSettings settings;
    protected final DataSource source;
    protected final JComboBox<String> lineBox = new JComboBox<>();
    protected final JButton browseButton = new JButton("Browse...");

    public FileStep(String title, EchoSettings settings, DataSource source, String label) {
        super(Direction.Vertical, 3, title);
        this.settings = settings;
        this.source = source;
        try {
            // Editable so that a typed name, or a browsed path that is not one of the listed
            // lines, can still be the selection.
            lineBox.setEditable(true);
            if (label != null)
                addComponent(new JLabel(label), 0);
            addComponent(lineBox, 0);
            addComponent(browseButton, 0);
            addStretch(10);
            browseButton.addActionListener(this);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the chosen line (name or file), blanks trimmed; "" when none */
    public String getSelection() {
        // Reads the editor rather than the selected item, so text typed but not yet committed with
        // Enter still counts.
        Object item = lineBox.getEditor().getItem();
        return item == null ? "" : item.toString().trim();
    }

    @Override
    public GenericObjectListener getObjectListener() {
        return null;
    }

    @Override
    public boolean canAdvance() {
        return !getSelection().isEmpty();
    }

    /** lists the data source's lines, the settings' path first selected */
    @Override
    public void reset() {
        // Rebuilds the list from scratch, dropping anything typed or browsed before.
        lineBox.removeAllItems();
        if (source != null)
            for (int i = 0; i < source.getCount(); i++)
                lineBox.addItem(source.getItem(i));
        // An editable box accepts a value that isn't among its items, so a file path saved earlier
        // reappears in the editor.
        if (settings.path != null && !settings.path.isEmpty())
            lineBox.setSelectedItem(settings.path);
    }

    @Override
    public void onShow() {
        // Fills the list on first show only, keeping what the user typed or browsed when the page
        // is shown again; with a data source that has no lines, the reset runs on every show.
        if (lineBox.getItemCount() == 0)
            reset();
    }

    @Override
    public void onLeave() {
        // Saved even when blank, since canAdvance already keeps a blank from going forward.
        settings.path = getSelection();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() != browseButton)
                return;
            JFileChooser chooser = new JFileChooser();
            // A cancelled dialog leaves the box as it was.
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                String path = chooser.getSelectedFile().getPath();
                lineBox.setSelectedItem(path);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
