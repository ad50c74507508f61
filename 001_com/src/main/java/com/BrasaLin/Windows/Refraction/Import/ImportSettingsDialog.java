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
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportSettingsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    private static final String[] labels;

    // the labels are stored encoded and decoded once when the class is loaded
    static {
        String[] decoded = new String[14];
        int index = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\t';
        int position = -1;
        outer: while (true) {
            if (dataLength == 0) { labels = decoded; break outer; }
            int key = 107;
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
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 66;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 49;
                            break;
                        case 1:
                            mask = 77;
                            break;
                        case 2:
                            mask = 49;
                            break;
                        case 3:
                            mask = 83;
                            break;
                        case 4:
                            mask = 16;
                            break;
                        case 5:
                            mask = 71;
                            break;
                        default:
                            mask = 103;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                    j++;
                }
            }
        }
    }

    protected JButton confirmButton = new JButton(labels[10]);
    protected JButton cancelButton = new JButton(labels[13]);
    protected PathSelectWidget sourceSelector;
    protected FileChooserWidget pathChooser;
    protected JTextField nameField;
    protected RadioChoiceWidget projectSelector;
    protected RadioChoicePanel optionSelector;
    public com.BrasaLin.Action.Import.ImportAction importAction = null;

    public ImportSettingsDialog() {
        sourceSelector = new PathSelectWidget(3, PathSelectWidget.Module.Statics);
        pathChooser = new FileChooserWidget(true, false, 2, labels[11], this);
        nameField = new JTextField("");
        projectSelector = new RadioChoiceWidget(3, labels[6]);
        optionSelector =  new RadioChoicePanel(3);

        try {
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget verticalLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            verticalLayout.addComponent(sourceSelector, 0);

            LinearLayoutWidget optionRow = verticalLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            optionRow.addComponent(projectSelector, 10);
            optionRow.addComponent(optionSelector, 10);

            verticalLayout.addComponent(pathChooser, 0);
            verticalLayout.addHorzPair(new JLabel(labels[5]), 0, nameField,10);

            LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonRow.addComponent(confirmButton, 0);
            buttonRow.addComponent(cancelButton, 0);

            confirmButton.addActionListener(this);
            cancelButton.addActionListener(this);

            buttonRow.addStretch(10);

            this.getContentPane().add(verticalLayout, labels[12]);
            this.getContentPane().add(buttonRow, labels[8]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            this.setSize(650, 400);
            this.setTitle(labels[2]);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
            isImportValid();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void showAgain() {
        try
        {
            this.setVisible(true);
            this.requestFocus();
            isImportValid();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected boolean isImportValid() {
        try
        {
            if (!sourceSelector.hasValidPath()) {
                return false;
            }
            String path = pathChooser.getPath();
            if (!Tools_FileSystem.exists_path(path)) {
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

    public String getSourceName() {
        return sourceSelector.getPath();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try
        {
            // if the button pressed is the confirm button
            if (e.getSource()==confirmButton) {
                // we only need to take an action if the data is valid
                if (!isImportValid()) {
                    return;
                }
                // create a new import action
                importAction = new com.BrasaLin.Action.Import.ImportAction();
                String projectPath = SharedApplicationData.staticsProjectPath();
                importAction.parameters.string_put(labels[7], nameField.getText());
                importAction.parameters.string_put(labels[1], projectPath);
                importAction.parameters.string_put(labels[4], sourceSelector.getPath());
                importAction.parameters.string_put(labels[0], projectSelector.getSelectedText());
                importAction.parameters.string_put(labels[3], optionSelector.getSelectedText());
                importAction.parameters.string_put(labels[9], pathChooser.getPath());
                dispose();
            }
            // if the cancel button is pressed
            if (e.getSource()==cancelButton)
            {
                importAction = null;
                // we don't have to do anything except close this dialog
                dispose();
            }
        }
        catch (Exception f) {
            ExceptionMonitor.add(f);
        }
    }
}
