package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.PathSelectWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.RadioChoicePanel;
import com.BrasaLin.Windows.Shared.RadioChoiceWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    private static final String[] labels;

    // the labels are stored encoded and decoded once when the class is loaded
    static {
        String[] decoded = new String[12];
        int index = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u000e';
        int position = -1;
        outer: while (true) {
            if (dataLength == 0) { labels = decoded; break outer; }
            int key = 67;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int j = 0;
                while (true) {
                    if (charCount <= j) {
                        String value = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                decoded[index++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                labels = decoded;
                                break outer;
                            default:
                                decoded[index++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\b';
                                position = -1;
                                break;
                        }
                        key = 37;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 116;
                            break;
                        case 1:
                            mask = 121;
                            break;
                        case 2:
                            mask = 41;
                            break;
                        case 3:
                            mask = 90;
                            break;
                        case 4:
                            mask = 70;
                            break;
                        case 5:
                            mask = 83;
                            break;
                        default:
                            mask = 107;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                    j++;
                }
            }
        }
    }

    protected JButton confirmButton = new JButton(labels[3]);
    protected JButton cancelButton = new JButton(labels[7]);
    protected FileChooserWidget fileChooser;
    protected PathSelectWidget sourceSelector;
    protected RadioChoiceWidget projectSelector;
    protected RadioChoicePanel optionSelector;

    public ImportDialog() {
        sourceSelector = new PathSelectWidget(3, PathSelectWidget.Module.Statics);
        projectSelector = new RadioChoiceWidget(3, labels[8]);
        optionSelector =  new RadioChoicePanel(3);

        try {
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget verticalLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            verticalLayout.addComponent(sourceSelector, 0);

            fileChooser = new FileChooserWidget(false, 3, labels[0], this);
            verticalLayout.addComponent(fileChooser, 0);

            LinearLayoutWidget optionRow = verticalLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            optionRow.addComponent(projectSelector, 10);
            optionRow.addComponent(optionSelector, 10);


            LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonRow.addComponent(confirmButton, 0);
            buttonRow.addComponent(cancelButton, 0);

            confirmButton.addActionListener(this);
            cancelButton.addActionListener(this);

            buttonRow.addStretch(10);

            this.getContentPane().add(verticalLayout, labels[11]);
            this.getContentPane().add(buttonRow, labels[9]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            this.pack();
            this.setSize(650, (int)this.getSize().height);
            this.setTitle(labels[6]);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected boolean isImportReady() {
        try
        {
            if (!sourceSelector.hasValidPath()) {
                return false;
            }
            if (!Tools_FileSystem.exists_file(fileChooser.getPath())) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return false;
    }
    @Override
    public void handleGenericObjectListener(Object obj, Object arg) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try
        {
            // if the import button is pressed
            if (e.getSource()==confirmButton) {
                // don't do anything if the file and projects are not yet specified correctly
                if (!isImportReady()) {
                    return;
                }
                // create a new callback and import action
                com.BrasaLin.Action.ActionCallback callback = new com.BrasaLin.Action.ActionCallback();
                com.BrasaLin.Action.Import.GridTraceImport importAction = new com.BrasaLin.Action.Import.GridTraceImport();
                String projectPath = SharedApplicationData.staticsProjectPath();
                importAction.parameters.string_put(labels[5], projectPath);
                importAction.parameters.string_put(labels[4], sourceSelector.getPath());
                importAction.parameters.string_put(labels[1], projectSelector.getSelectedText());
                importAction.parameters.string_put(labels[2], optionSelector.getSelectedText());
                importAction.parameters.string_put(labels[10], fileChooser.getPath());
                callback.execute(importAction);
                dispose();
            }
            if (e.getSource()==cancelButton)
            {
                dispose();
            }
        }
        catch (Exception f) {
            ExceptionMonitor.add(f);
        }
    }
}
