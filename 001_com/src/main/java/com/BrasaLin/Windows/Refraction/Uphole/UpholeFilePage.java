/*
 * Lets the user pick the uphole data file and keeps the shared ColumnConfig's path and column
 * names in step with the chooser. The chooser reports a new choice through
 * handleGenericObjectListener, which calls readFile. Leaving the page calls readFile again, so the
 * config matches the chooser even if no event fired. readFile then broadcasts the config to this
 * page's listeners, and canAdvance judges the page by what readFile stored.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.Uphole.ColumnConfig;
import com.BrasaLin.Refraction.Uphole.UpholeData;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.io.File;

import javax.swing.JLabel;

/**
 * First page of the uphole import wizard: the text file with the uphole data. Choosing a file reads the names of
 * its columns into the wizard's column configuration, which the next page maps to their roles.
 */
public class UpholeFilePage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener {

    /**
     * Shared with the other wizard pages; this page writes filePath and columnNames.
     */
    protected final ColumnConfig config;
    protected final FileChooserWidget fileChooser;
    protected final JLabel columnsLabel = new JLabel(" ");
    protected final GenericObjectListener listener = new GenericObjectListener();

    public UpholeFilePage(ColumnConfig config) {
        super(Direction.Vertical, 3, null);
        this.config = config;
        fileChooser = new FileChooserWidget(false, 0, "Uphole data file", this);
        try {
            addComponent(fileChooser, 0);
            addComponent(columnsLabel, 0);
            addStretch(10);
            // Shows a path that is already in the configuration when the page is built.
            if (config.filePath != null && !config.filePath.isEmpty())
                fileChooser.setPath(config.filePath);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** takes the chosen file into the configuration and reads its column names */
    protected void readFile() {
        try {
            String path = fileChooser.getPath();
            // A null path is stored as an empty string, so the later isEmpty checks need no null
            // test.
            config.filePath = path == null ? "" : path;
            // Cleared before reading, so a missing file or a directory leaves none of the previous
            // file's names behind.
            config.columnNames.clear();
            // isFile is false for directories and missing paths, so those give an empty list and
            // the label "No columns found".
            if (!config.filePath.isEmpty() && new File(config.filePath).isFile())
                config.columnNames.addAll(UpholeData.readColumnNames(config.filePath));
            // For names a, b and c the label reads "3 columns: a, b, c".
            columnsLabel.setText(config.columnNames.isEmpty() ? "No columns found" : config.columnNames.size() + " columns: "
                    + String.join(", ", config.columnNames));
            // Broadcast even when nothing was found, so listeners also learn that a file has no
            // usable columns.
            listener.broadcast(this, config);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object data) {
        // Events from anything but the chooser are ignored.
        if (source == fileChooser)
            readFile();
    }

    @Override
    public GenericObjectListener getObjectListener() {
        return listener;
    }

    /** a readable file with at least three columns (position and values) is needed */
    @Override
    public boolean canAdvance() {
        // Checks the config, not the chooser, so it reflects the last readFile. A file with only
        // two columns keeps the wizard on this page.
        return config.filePath != null && new File(config.filePath).isFile() && config.columnNames.size() >= 3;
    }

    @Override
    public void reset() {
        // Clears both the chooser and the config. The columns label keeps its text and nothing is
        // broadcast.
        fileChooser.setPath("");
        config.filePath = "";
        config.columnNames.clear();
    }

    @Override
    public void onShow() {
        if (config.filePath != null && !config.filePath.isEmpty())
            fileChooser.setPath(config.filePath);
    }

    @Override
    public void onLeave() {
        // Reads again on leaving, so the next page gets the columns of the path now in the
        // chooser.
        readFile();
    }
}
