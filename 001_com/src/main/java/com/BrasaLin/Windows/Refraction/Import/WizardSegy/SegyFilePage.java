package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Wizard page that allows the user to choose SEG-Y source files.
 */
public class SegyFilePage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener {

    private static final String [] ss;

    // The string table is stored encoded and decoded once when the class loads.
    static {
        String[] strings = new String[4];
        int count = decodeBlock(strings, 0, "", '\u0002', 12);
        decodeBlock(strings, count, "", '%', 43);
        ss = strings;
    }

    private static int decodeBlock(String[] out, int count, String block, char firstLength, int key) {
        int[] masks = {124, 65, 79, 108, 119, 90, 93};
        int length = block.length();
        int chunkLength = firstLength;
        int pos = -1;
        if (length == 0) return count;
        while (true) {
            pos++;
            char[] chars = block.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ masks[j % 7]));
            }
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = block.charAt(pos);
        }
    }

    protected SegyImportSettings wizard;
    protected FileListPanel fileChooser;
    protected JLabel statusLabel;

    protected double totalBytes;

    public SegyFilePage(SegyImportSettings wizard) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        this.fileChooser = new FileListPanel(ss[3]);
        this.statusLabel = new JLabel(" ");
        this.totalBytes = 0.0;

        try {
            this.wizard = wizard;

            this.addComponent(this.fileChooser, 10);
            this.addComponent(this.statusLabel, 0);

            this.fileChooser.getListener().addListener(this);
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    @Override
    public void reset() {

    }

    public void handleGenericObjectListener(Object source, Object info) {
        try {
            this.canAdvance();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    @Override
    public GenericObjectListener getObjectListener() {
        return null;
    }

    protected void scanFiles() {
        int code = SegyImportSettings.computeCode();
        try {
            this.totalBytes = 0.0;
            ArrayList<String> good_files = new ArrayList<String>();

            for (String filename : this.fileChooser.getFileNames() ) {
                Segy test_segy = new Segy();
                try {
                    test_segy.setFileName(filename);
                    if (code == 0) return;
                    try {
                        if (test_segy.isFileOK()) {
                            good_files.add(filename);
                            this.totalBytes += (double) test_segy.fileByteCount();
                            if (code != 0) continue;
                        } else {
                            // Alert the user that this is a bad file.
                            JOptionPane.showMessageDialog(null, filename + ss[1], " ", JOptionPane.ERROR_MESSAGE);
                            if (code != 0) continue;
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            this.fileChooser.setFileNames(good_files, false);
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    @Override
    public boolean canAdvance() {
        try {
            this.scanFiles();
            if (this.fileChooser.getFileNames().size() < 1) {
                this.statusLabel.setForeground(Color.red);
                this.statusLabel.setText(ss[2]);
                return false;
            } else {
                this.statusLabel.setForeground(Color.blue);
                this.statusLabel.setText(ss[0]);
                return true;
            }
        } catch (Exception e) {ExceptionMonitor.add(e);}
        return false;
    }

    @Override
    public void onLeave() {
        try {
            this.wizard.headerNames = this.fileChooser.getFileNames();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    @Override
    public void onShow() {
        try {
            this.canAdvance();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

}
