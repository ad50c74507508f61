package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionCallback;
import com.BrasaLin.Action.Import.StaticsImport;
import com.BrasaLin.Windows.Refraction.PathSelectWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImportDialog2 extends JDialog implements ActionListener, GenericObjectListener.Listener, ListSelectionListener {

    protected NumericOption firstOffsetOption;
    protected NumericOption secondOffsetOption;
    protected NumericOption thirdOffsetOption;
    protected NumericOption fourthOffsetOption;
    protected NumericOption fifthOffsetOption;

    protected JButton importButton = new JButton(strings[19]);
    protected JButton cancelButton = new JButton(strings[20]);

    protected JCheckBox optionCheckBox = new JCheckBox(strings[17]);

    protected PathSelectWidget staticsSelector = new PathSelectWidget(3, PathSelectWidget.Module.Statics);

    protected JList<String> folderList = new JList<>(); // Available subfolders

    protected JTable previewTable = new JTable();

    protected DefaultListModel<String> folderListModel = new DefaultListModel<>(); // Display names shown in
                                                                                   // folderList
    protected ArrayList<String> folderPaths = new ArrayList<>(); // Subfolder names associated with
                                                                 // folderList and folderListModel

    protected ArrayList<String> pendingNames = new ArrayList<>();

    protected StaticsImport.Table itemModel = new StaticsImport.Table();

    protected JButton addButton; // Selected folder(s) to preview table
    protected JButton removeButton; // Clear preview table entries


    protected ActionCallback result = null;

    public ImportDialog2() {
        super();

        try {
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainArea = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            JLabel title = new JLabel(strings[14]);
            title.setBorder(BorderFactory.createRaisedBevelBorder());
            mainArea.addComponent(title, 0);
            LinearLayoutWidget horizontal1 = mainArea.createHorizontal(3, null, 0);

            // +++ Left side: statics folder selector
            LinearLayoutWidget vertical1 = horizontal1.createVertical(0, null, 10);
            vertical1.addComponent(staticsSelector, 3);
            staticsSelector.getListeners().addListener(this);
            vertical1.addStretch(10);

            // +++ Middle column: numeric offset options
            GridLayoutWidget gridLayout = horizontal1.createGridLayoutWidget(0, strings[0], 10);

            int row = 0;
            firstOffsetOption = new NumericOption(gridLayout, row++, strings[12], this);

            secondOffsetOption = new NumericOption(gridLayout, row++, strings[8], this);
            thirdOffsetOption = new NumericOption(gridLayout, row++, strings[6], this);
            fourthOffsetOption = new NumericOption(gridLayout, row++, strings[2], this);
            fifthOffsetOption = new NumericOption(gridLayout, row++, strings[11], this);

            // +++ Second horizontal panel

            LinearLayoutWidget horizontal2 = mainArea.createHorizontal(3, null, 10);
            LinearLayoutWidget vertical2 = horizontal2.createVertical(0, null, 2);
            vertical2.addComponent(new JScrollPane(folderList), 10); // List of available folders
            folderList.addListSelectionListener(this);

            LinearLayoutWidget vertical3 = horizontal2.createVertical(0, null, 0);

            // Buttons that add selected folders to the table, or clear it
            addButton = vertical3.createButton(strings[10], this, 0);
            removeButton = vertical3.createButton(strings[13], this, 0);
            vertical3.addStretch(10);

            horizontal2.addComponent(new JScrollPane(previewTable), 10); // Table preview of the chosen items
            previewTable.setModel(itemModel); // Change from default JTable model to item's preview model

            // Bottom layout: option checkbox, import and cancel buttons

            LinearLayoutWidget horizontal3 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            horizontal3.addComponent(optionCheckBox, 0);
            optionCheckBox.setSelected(true); // Option checkbox is checked by default

            horizontal3.addComponent(importButton, 0);
            horizontal3.addComponent(cancelButton, 0);
            importButton.addActionListener(this);
            cancelButton.addActionListener(this);
            horizontal3.addStretch(10);

            getContentPane().add(mainArea, strings[16]);
            getContentPane().add(horizontal3, strings[9]);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            setSize(1024, 800);
            setTitle(strings[4]);
            setLocationRelativeTo(null); // Center on screen

            loadFolders();
            setVisible(true);
            requestFocus();

        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }

    }

    protected void loadFolders() {
        try {
            folderListModel.clear();
            folderPaths.clear();

            String projectPath = SharedApplicationData.staticsProjectPath();
            ArrayList<String> subfolders = Tools_FileSystem.subdirectories(projectPath, false);
            Collections.sort(subfolders);
            for (String subfolderName : subfolders) {
                String subfolderPath = projectPath + "" + subfolderName;

                String suffix = strings[5]; // Shortened name to display in panel list
                String modifiedName = subfolderName;
                if (subfolderName.endsWith(suffix)) {
                    int trim = modifiedName.length() - strings[15].length();
                    modifiedName = subfolderName.substring(0, trim);
                }
                if (Tools_FileSystem.exists_path(subfolderPath)) {
                    folderListModel.addElement(modifiedName); // To be displayed (shown)
                    folderPaths.add(subfolderName); // Subfolder name as found on disk
                }
            }
            folderList.setModel(folderListModel);
            canImport(); // Update import button, if needed

        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }

    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
    }

    public void reopen() {
        try {
            loadFolders();
            setVisible(true);
            requestFocus();

            canImport();

        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    protected boolean canImport() {
        try {
            importButton.setEnabled(false);

            if (!staticsSelector.hasValidPath())
                return false;

            if (itemModel.items.size() < 1)
                return false;

            importButton.setEnabled(true);
            return true;

        } catch (Exception x) {
            ExceptionMonitor.add(x);
            return false;
        }
    }

    @Override
    public void handleGenericObjectListener(Object n, Object v) {
        try {
            updateOffsets(true);
            canImport();

        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    public ActionCallback getResult() {
        return result;
    }

    protected void updateOffsets(boolean changed) {
        try {
            int count = 0;
            int increment;
            increment = 0;

            count = 0;
            increment = 0; // none
            if (fifthOffsetOption.isChecked())
                increment = fifthOffsetOption.getValue();
            for (StaticsImport.Item item : itemModel.items) {
                item.fifthOffset = count;
                count += increment;
            }

            count = 0;
            increment = 0; // none
            if (fourthOffsetOption.isChecked())
                increment = fourthOffsetOption.getValue();
            for (StaticsImport.Item item : itemModel.items) {
                item.fourthOffset = count;
                count += increment;
            }

            count = 0;
            increment = 0; // none
            if (thirdOffsetOption.isChecked())
                increment = thirdOffsetOption.getValue();
            for (StaticsImport.Item item : itemModel.items) {
                item.thirdOffset = count;
                count += increment;
            }

            count = 0;
            increment = 0; // none
            if (secondOffsetOption.isChecked())
                increment = secondOffsetOption.getValue();
            for (StaticsImport.Item item : itemModel.items) {
                item.secondOffset = count;
                count += increment;
            }

            count = 0;
            increment = 0; // none
            if (firstOffsetOption.isChecked())
                increment = firstOffsetOption.getValue();
            for (StaticsImport.Item item : itemModel.items) {
                item.firstOffset = count;
                count += increment;
            }

            // The GUI table needs to be refreshed
            if (changed)
                itemModel.fireTableDataChanged();

        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    protected void addSelectedFolders() {
        try {
            int[] selected = folderList.getSelectedIndices();
            if (selected == null)
                return; // Nothing is selected
            if (selected.length < 1)
                return; // Nothing is selected

            for (int s = 0; s < selected.length; ++s) {
                int index = selected[s];
                String folderPath = folderPaths.get(index); // Corresponding subfolder name
                boolean missing = true;
                for (StaticsImport.Item item : itemModel.items)
                    if (missing && item.name.equals(folderPath))
                        missing = false;
                if (missing) {

                    String modifiedPath;
                    StaticsImport.Item item = new StaticsImport.Item();
                    if (folderPath.endsWith(strings[15])) {
                        int trim = folderPath.length() - strings[15].length();
                        modifiedPath = folderPath.substring(0, trim);
                        item.name = modifiedPath; // Suffix removed
                    } else
                        item.name = folderPath;

                    itemModel.items.add(item);
                }
            }

            updateOffsets(true);

            folderList.clearSelection();

            canImport();

        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    protected void clearItems() {
        try {
            folderList.clearSelection();
            itemModel.items.clear(); // Remove all items from choice list
            itemModel.fireTableDataChanged();

            canImport();
        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    protected class NumericOption implements ActionListener {

        private static final String[] optionStrings;
        static {
            String[] decoded = new String[2];
            int index = 0;
            String string = "";
            int length = "".length();
            char deltaC = '\u0005';
            int encodePos = -1;
            while (length > 0) {
                ++encodePos;
                char[] chars = string.substring(encodePos, encodePos + deltaC).toCharArray();
                int currentXOR = 125;
                for (int stringPos = 0; stringPos < chars.length; ++stringPos) {
                    int innerXOR;
                    switch (stringPos % 7) {
                        case 0:
                            innerXOR = 63;
                            break;
                        case 1:
                            innerXOR = 55;
                            break;
                        case 2:
                            innerXOR = 80;
                            break;
                        case 3:
                            innerXOR = 102;
                            break;
                        case 4:
                            innerXOR = 114;
                            break;
                        case 5:
                            innerXOR = 46;
                            break;
                        default:
                            innerXOR = 109;
                            break;
                    }
                    chars[stringPos] = (char) (chars[stringPos] ^ (currentXOR ^ innerXOR));
                }
                decoded[index++] = new String(chars).intern();
                // Each following section is prefixed by its length
                if ((encodePos += deltaC) < length) {
                    deltaC = string.charAt(encodePos);
                    continue;
                }
                break;
            }
            optionStrings = decoded;
        }

        public JLabel label;
        public JCheckBox checkBox = new JCheckBox(optionStrings[1]); // Include in extraction
        public JTextField valueField = new JTextField(optionStrings[0]);
        public GenericObjectListener listener = new GenericObjectListener();

        public NumericOption(GridLayoutWidget grid, int row, String name, GenericObjectListener.Listener listener) {
            try {
                label = new JLabel(name);
                this.listener.addListener(listener); // To listen for changes and refresh table display
                checkBox.addActionListener(this);
                valueField.addActionListener(this);

                int column = 0;

                grid.addSimple(row, label, checkBox, valueField, column, 3, 4);

            } catch (Exception x) {
                ExceptionMonitor.add(x);
            }
        }

        public boolean isChecked() {
            return checkBox.isSelected();
        }

        public int getValue() {
            return Tools_Widget.extractInteger(valueField, 0, -1000000000, 100000000);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                listener.broadcast(this, null);

            } catch (Exception x) {
                ExceptionMonitor.add(x);
            }
        }

    }

    public String getStaticsPath() {
        try {
            return staticsSelector.getPath();
        } catch (Exception x) {
            ExceptionMonitor.add(x);
            return strings[18];
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            if (e.getSource() == addButton) {
                addSelectedFolders();
                return;
            }

            if (e.getSource() == removeButton) {
                clearItems();
                return;
            }

            if (e.getSource() == importButton) {
                if (!canImport())
                    return;

                result = new ActionCallback();
                StaticsImport importAction = new StaticsImport();
                importAction.table = itemModel;

                String staticsRootPath = SharedApplicationData.staticsProjectPath();
                importAction.parameters.string_put(strings[7], staticsRootPath);
                importAction.parameters.string_put(strings[1], staticsSelector.getPath());

                importAction.parameters.bool_put(strings[3], optionCheckBox.isSelected());

                result.addAction(importAction);

                dispose();
            }

            if (e.getSource() == cancelButton) {
                dispose();
                return;
            }

        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    // Strings - Import2
    private final static String[] strings;
    static {
        final int length = 21;
        String[] decoded = new String[length];
        int index = 0;
        // String Array
        {
            String string = "";
            int stringLength = "".length();
            char deltaC = '\u0011';
            int encodePos = -1;
            int currentXOR = 71;
            boolean secondSection = false;
            while (stringLength > 0) {
                ++encodePos;
                String section = string.substring(encodePos, encodePos + deltaC);
                char[] chars = section.toCharArray();
                for (int stringPos = 0; stringPos < chars.length; ++stringPos) {
                    int innerXOR;
                    int keyValue = currentXOR;
                    switch(stringPos % 7) {
                        case 0:
                            innerXOR = 38;
                            break;
                        case 1:
                            innerXOR = 45;
                            break;
                        case 2:
                            innerXOR = 50;
                            break;
                        case 3:
                            innerXOR = 35;
                            break;
                        case 4:
                            innerXOR = 93;
                            break;
                        case 5:
                            innerXOR = 43;
                            break;
                        default:
                            innerXOR = 66;
                            break;
                    }
                    keyValue = keyValue ^ innerXOR;
                    chars[stringPos] = (char) (chars[stringPos] ^ keyValue);
                }
                String decodeString = new String(chars).intern();
                decoded[index++] = decodeString;
                // Each following section is prefixed by its length
                if ((encodePos += deltaC) < stringLength) {
                    deltaC = string.charAt(encodePos);
                    continue;
                }
                if (secondSection) {
                    break;
                }
                // Continue with the second encoded block, which uses another key
                string = "";
                stringLength = "".length();
                deltaC = '\f';
                encodePos = -1;
                currentXOR = 126;
                secondSection = true;
            }
        }
        strings = decoded;
    }
}
