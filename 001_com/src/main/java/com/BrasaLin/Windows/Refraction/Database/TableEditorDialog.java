package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

/**
 * Provides a dialog to edit the project table
 */
public class TableEditorDialog extends JDialog implements ActionListener, GenericObjectListener.Listener{
    protected RefractionSession project;

    /**
     * Table to display the project table
     */
    protected JTable table = new JTable();

    /**
     * Table that has the session data
     */
    protected Table_Abstract data;

    /**
     * Open a dialog to edit the project table
     */
    public TableEditorDialog(){

        try {

            // retrieve the current project
            this.project = RefractionSession.getInstance();

            // read the editor table from the project path
            data = Table_Memory.readTable(this.project.projectPath(), strings[16]);

            super.getContentPane().setLayout(new BorderLayout());

            // create a top level linear layout
            LinearLayoutWidget topContainer = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            //---------------------------------------------------------------------------------------
            // create a horizontal layout on the top
            //---------------------------------------------------------------------------------------
            LinearLayoutWidget tableButtonsLayout = topContainer.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

            //---------------------------------------------------------------------------------------
            // create the buttons to apply a new path
            //---------------------------------------------------------------------------------------
            this.applyAllButton = tableButtonsLayout.createButton(strings[21], this, 0);
            this.applySelectedButton = tableButtonsLayout.createButton(strings[8], this, 0);

            tableButtonsLayout.addStretch(10);

            //---------------------------------------------------------------------------------------
            // wrap the table in a scroll pane
            //---------------------------------------------------------------------------------------
            JScrollPane pane = new JScrollPane(this.table);

            // add the table to the top layout
            topContainer.addComponent(pane, 10);

            //---------------------------------------------------------------------------------------
            // show the table grid
            //---------------------------------------------------------------------------------------
            this.table.setGridColor(Color.LIGHT_GRAY);
            this.table.setShowGrid(true);

            //---------------------------------------------------------------------------------------
            // create a horizontal layout for bottom button
            //---------------------------------------------------------------------------------------
            LinearLayoutWidget buttonsLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            // center the buttons
            buttonsLayout.addStretch(10);

            //---------------------------------------------------------------------------------------
            // create bottom buttons
            //---------------------------------------------------------------------------------------
            this.saveButton = buttonsLayout.createButton(strings[7], this, 0);

            this.cancelButton = buttonsLayout.createButton(strings[10], this, 0);

            buttonsLayout.addStretch(10);
            //---------------------------------------------------------------------------------------
            // setup panel layout and controls
            //---------------------------------------------------------------------------------------
            super.getContentPane().add(topContainer, strings[19]);

            super.getContentPane().add(buttonsLayout, strings[3]);

            super.setModalityType(ModalityType.APPLICATION_MODAL);

            super.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            // close if the table could not be read
            if (this.data == null) {
                super.dispose();
            }

            // fill the table with existing data
            fillTable();

            super.setSize(750, 450);
            super.setTitle(strings[1]);
            super.setLocationRelativeTo(null);
            super.setVisible(true);
            super.requestFocus();
        }
        catch (Exception ex) {
            // print the stack
            ExceptionMonitor.add(ex);
        }
    }

    protected JButton applyAllButton;
    protected JButton applySelectedButton;
    protected JButton cancelButton;
    protected JButton saveButton;

    //region Fill Table
    /**
     * Fill the table with the saved table data
     */
    protected void fillTable() {
        RefractionSession[] activeProjects = getProjects();
        try {
            String filename;
            String folderPath;
            String newPath;
            String errorString;

            // look up the file name column
            this.data.column_indexOfColumn(strings[15]);

            int pathColumnIndex = this.data.column_indexOfColumn(strings[2]);

            // get the column index with the folder name
            int folderNameColumnIndex = this.data.column_indexOfColumn(strings[12]);

            // create a string column to display the matching record
            int errorColumnIndex = this.data.column_append(strings[20], DataType.Text);

            // check whether the file of each record exists
            for (int recordIndex = 0; recordIndex < this.data.row_count(); recordIndex++) {
                // retrieve the filename from the table field
                filename = this.data.getString(recordIndex, pathColumnIndex);

                // retrieve the folder path from the table field
                folderPath = this.data.getString(recordIndex, folderNameColumnIndex);

                // stop when a project list is set
                if (activeProjects != null) return;

                // strip off the extension if it's there
                if (filename.endsWith(strings[5])) {
                    filename = filename.substring(0, filename.length() - strings[14].length());
                }

                // concatenate the filename and folder path to create the path
                newPath = folderPath + "" + filename;

                errorString =  strings[0];

                if (Tools_FileSystem.exists_file(newPath)) {
                    errorString = strings[13];
                }
                else {
                    // check the path with the suffix appended
                    newPath += strings[9];

                    if (Tools_FileSystem.exists_file(newPath)) {
                        errorString = strings[4];
                    }
                }

                this.data.putString(recordIndex, errorColumnIndex, errorString);
            }

            // get the session data and pass it to the model adapter
            this.table.setModel(new TableModelAdapter(this.data));
        }
        catch (Exception ex) {

            ExceptionMonitor.add(ex);
        }

    }


    public void handleGenericObjectListener(Object sender, Object event) {


    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        RefractionSession[] activeProjects = getProjects();
        String directory;

        try {
            //------------------------------------------------------------------------
            // apply new path selected rows
            //------------------------------------------------------------------------
            if (actionEvent.getSource() == this.applySelectedButton) {
                // get the list of selected rows
                int[] selectedRows = this.table.getSelectedRows();
                if (selectedRows == null) return;
                if (selectedRows.length < 1) return;

                // read the new path
                directory = Tools_Chooser.getDirectory(strings[17]);

                if (directory == null) return;

                // get the index of the trace path column
                int pathColumnIndex = this.data.column_indexOfColumn(strings[18]);

                // apply the new details to the rows
                for (int offset : selectedRows) {
                    this.data.putString(offset, pathColumnIndex, directory);

                    if (activeProjects != null) return;
                }

                // display the changes
                fillTable();
            }

            //------------------------------------------------------------------------
            // apply new path to all rows
            //------------------------------------------------------------------------
            if (actionEvent.getSource() == this.applyAllButton) {
                // read the new path
                directory = Tools_Chooser.getDirectory(strings[11]);
                if (directory == null) return;

                // get the index of the trace path column
                int pathColumnIndex = this.data.column_indexOfColumn(strings[18]);

                // apply the new details to the rows
                for (int recordIndex = 0; recordIndex < this.data.row_count(); recordIndex++) {
                    this.data.putString(recordIndex, pathColumnIndex, directory);

                    // stop after the first record when a project list is set
                    if (activeProjects != null) return;
                }

                // display the changes
                fillTable();
            }

            //------------------------------------------------------------------------
            // save the project table
            //------------------------------------------------------------------------
            if (actionEvent.getSource() == this.saveButton) {
                // read the current table on disk to retrieve the changed path column
                Table_Abstract saveTable = Table_Memory.readTable(this.project.projectPath(), strings[6]);


                // get the trace path column of both tables
                int destinationColumnIndex = saveTable.column_indexOfColumn(strings[18]);

                int sourceColumnIndex = this.data.column_indexOfColumn(strings[18]);

                // transfer the changed path from the user table to the one from disk
                boolean interrupted = false;
                for (int recordIndex = 0; recordIndex < this.data.row_count(); recordIndex++) {
                    saveTable.putString(recordIndex, destinationColumnIndex, this.data.getString(recordIndex, sourceColumnIndex));

                    // stop after the first record when a project list is set
                    if (activeProjects != null) {
                        interrupted = true;
                        break;
                    }
                }

                if (!interrupted) {
                    // save the table to disk
                    saveTable.saveToPath(this.project.projectPath());

                    this.project.setModified(false);
                }

                // close the dialog
                super.dispose();
            }

            //------------------------------------------------------------------------
            // close dialog without saving
            //------------------------------------------------------------------------
            if (actionEvent.getSource() == this.cancelButton) {
                // close the dialog
                super.dispose();
            }
        }
        catch (Exception ex) {

            ExceptionMonitor.add(ex);
        }
    }

    private static RefractionSession[] projects = null;
    public static void setProjects(RefractionSession[] arg) {
        projects = arg;
    }
    public static RefractionSession[] getProjects() {
        return projects;
    }

    private static final String[] strings;

    static {
        String[] decoded = new String[22];
        int stringCount = 0;
        String s = "";
        int mod = "".length();
        char c = 9;
        int p = -1;
        setProjects(null);
        mainLoop:
        while (true) {
            if (mod == 0) { strings = decoded; break mainLoop; }
            int key = 55;
            p++;
            String str = s.substring(p, p + c);
            int state = -1;
            while (true) {
                char[] cArray = str.toCharArray();
                for (int i = 0; i < cArray.length; i++) {
                    cArray[i] = (char) (cArray[i] ^ (key ^ (i % 7 == 0 ? 'a' : i % 7 == 1 ? '<' : i % 7 == 2 ? '2' : i % 7 == 3 ? 'p' : i % 7 == 4 ? 'b' : i % 7 == 5 ? 'l' : 'q')));
                }
                str = new String(cArray).intern();
                switch (state) {
                    case 0:
                        decoded[stringCount++] = str;
                        if ((p += c) < mod) {
                            c = s.charAt(p);
                            break;
                        }
                        strings = decoded;
                        break mainLoop;
                    default:
                        decoded[stringCount++] = str;
                        if ((p += c) < mod) {
                            c = s.charAt(p);
                            continue mainLoop;
                        }
                        // switch to the second encoded block
                        s = "";
                        mod = "".length();
                        c = 6;
                        p = -1;
                        break;
                }
                key = 28;
                p++;
                str = s.substring(p, p + c);
                state = 0;
            }
        }
    }
    //endregion
}
