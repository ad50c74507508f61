/*
 * Shows a modal dialog that lists the subdirectories of the session's project path and lets the
 * user switch the session to one of them or create a new one seeded from the current one. The
 * constructor builds the layout, fills the list through loadSubdirectories and then blocks in
 * setVisible, because an application-modal dialog only returns from setVisible once it is
 * disposed. Every button click arrives at actionPerformed, which selects the chosen entry, runs
 * copyToNewSubdirectory, or closes. Each method catches its own exceptions and passes them to
 * ExceptionMonitor instead of throwing them.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class DirectoryChooserDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    protected RefractionSession project;
    /**
     * Reading strings here works because the static initializer at the bottom fills the array
     * before any instance field is initialized.
     */
    protected JButton closeButton = new JButton(strings[15]);
    protected JList subdirectoryList = new JList();
    protected JLabel currentDirectoryLabel = new JLabel();
    protected JButton createButton;
    protected JButton selectButton;
    /**
     * Kept in the same order as the list data, so an index from subdirectoryList.getSelectedIndex
     * maps straight to a name here.
     */
    protected ArrayList<String> subdirectories;

    public DirectoryChooserDialog() {
        try {
            this.project = RefractionSession.getInstance();

            // create all the user interface
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            layout.addComponent(new JLabel(strings[0]), 0);

            // add the current directory label
            this.project = RefractionSession.getInstance();
            this.currentDirectoryLabel.setText(strings[2] + this.project.getCurrentSubdirectoryName());
            this.currentDirectoryLabel.setForeground(Color.BLUE);
            Tools_FontChanger.changeSizeOfFont(this.currentDirectoryLabel, 1);
            this.currentDirectoryLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            layout.addComponent(this.currentDirectoryLabel, 0);

            // create and add the data picker panel
            JScrollPane scrollPane = new JScrollPane(this.subdirectoryList);
            layout.addComponent(scrollPane, 10);
            this.createButton = layout.createButton(strings[7], this, 0);
            this.selectButton = layout.createButton(strings[12], this, 0);
            // The list must be filled before setVisible below, since that call does not return
            // until the dialog closes.
            this.loadSubdirectories();

            // create the close button
            LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonRow.addStretch(10);
            buttonRow.addComponent(this.closeButton, 0);
            buttonRow.addStretch(10);
            this.closeButton.addActionListener(this);

            // add the main layout to the screen
            this.getContentPane().add(layout, strings[14]);
            this.getContentPane().add(buttonRow, strings[10]);

            // show the window
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            this.pack();
            this.setTitle(strings[11]);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void loadSubdirectories() {
        try {
            String projectDirectory = this.project.projectPath();
            // A fresh list is read from the file system on each call; if this throws,
            // subdirectories keeps its previous value, which is null on the first call.
            this.subdirectories = Tools_FileSystem.subdirectories(projectDirectory, false);
            this.subdirectoryList.setListData(this.subdirectories.toArray());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object sender, Object data) {
    }

    protected void copyToNewSubdirectory() {
        try {
            JOptionPane.showMessageDialog(null, strings[17], "", JOptionPane.INFORMATION_MESSAGE);
            String name = JOptionPane.showInputDialog(null, strings[16], strings[1], JOptionPane.PLAIN_MESSAGE);
            // A cancelled prompt gives null and an empty entry gives a zero-length name; both
            // return with nothing changed.
            if (name == null) return;
            if(name.length() < 1) return;
            String projectPath = this.project.projectPath();
            String dbPath = Tools_FileSystem.confirmSubDirectoryExists(projectPath, name);
            // A null path means the subdirectory could not be confirmed, so the user is told and
            // the session is left as it was.
            if(dbPath==null){
                JOptionPane.showMessageDialog(null, strings[9],strings[4],JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Captured before the database is closed and the session switched, for use as the copy
            // source and in the history entries.
            String existingPath = this.project.getCurrentSubdirectoryPath();
            String oldName = this.project.getCurrentSubdirectoryName();
            this.project.closeDatabase();

            // Prepare a DatabaseConnection for the new subdirectory
            DatabaseConnection db = JdbcTypeHelper.createTableSource(this.project.getDatabaseType(), false, dbPath + strings[13]);
            db.createTable(this.project.shotTable());
            db.exportRows(this.project.shotTable(),0);
            db.createTable(this.project.receiverTable());
            db.exportRows(this.project.receiverTable(),0);
            // Drops the local reference to the connection and asks for garbage collection before
            // the directory copy starts.
            db = null;
            System.gc();

            // copy all the other sub-directories we need
            Tools_FileSystem.copySubdirectory(existingPath, dbPath, strings[5]);

            // select this directory
            this.project.selectSubdirectory(name);

            // Add entries in the log file
            History history = RefractionSession.getInstance().getHistory();
            // One timed entry followed by the old and new subdirectory names; save writes them
            // out.
            history.addWithTime(strings[6]);
            history.add(strings[3] + oldName);
            history.add(strings[8] + name);
            history.save();

            // Close this dialog
            this.dispose();
        } catch (Exception ex) {
            // A failure after closeDatabase leaves the earlier steps in effect and the dialog
            // still open.
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == selectButton) {
                // With no row selected this is -1, so the get below throws and the catch sends the
                // exception to the monitor; the dialog stays open.
                int selectedIndex = this.subdirectoryList.getSelectedIndex();

                // nothing to do if the selected item is the active directory
                String name = this.subdirectories.get(selectedIndex);
                // The comparison ignores case, so a name that differs from the active one only in
                // letter case is treated as already active and the dialog stays open.
                if (name.equalsIgnoreCase(this.project.getCurrentSubdirectoryName()))
                    return;

                // set this as the selected project directory
                this.project.selectSubdirectory(name);

                this.dispose();
            } else if (event.getSource() == createButton) {
                // On success the dialog disposes itself inside copyToNewSubdirectory.
                this.copyToNewSubdirectory();
            } else if (event.getSource() == closeButton) {
                this.dispose();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Texts used throughout the dialog: labels, titles, BorderLayout positions, a file name
     * suffix, a copy argument and history entries.
     */
    private static final String[] strings;
    static {
        // Eighteen slots, matching indexes 0 to 17 used above.
        String[] decoded = new String[18];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '7';
        int position = -1;
        int key = 48;
        boolean lastBlock = false;
        // Each pass reads partLength characters, then takes the next character of the encoded text
        // as the length of the following part; after the first block runs out, the loop restarts
        // once on a second block with its own key and starting length.
        while (encodedLength > 0) {
            position++;
            char[] chars = encoded.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 70;
                        break;
                    case 5:
                        mask = 112;
                        break;
                    default:
                        mask = 11;
                        break;
                }
                // Each character is XORed with the block key combined with one of seven masks,
                // chosen by the character's position within its part modulo 7.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // switch to the second encoded block
            encoded = "";
            encodedLength = "".length();
            partLength = '9';
            position = -1;
            key = 113;
            lastBlock = true;
        }
        strings = decoded;
    }
}
