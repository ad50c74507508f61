/*
 * Builds a Swing panel where a user edits the connection and license-file settings held by a
 * LicenseManager, then saves them and tries to check out a license. The constructor builds all
 * components, loads the manager's settings and copies six values into six text fields, choosing
 * the getters by comparing productName with an entry of the static strings table. Saving copies
 * the fields back through the matching setters, stores the license path and persists. A Save click
 * runs saveSettings then checkoutLicense, hiding the containing window on success or showing the
 * manager's error message in red otherwise; Cancel hides the window with succeeded false, and
 * getSucceeded exposes that outcome. All captions and charset names come from the strings array,
 * filled once by the static initializer when the class loads.
 */
package com.BrasaLin.Application;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;

/**
 * This class represents a Panel for editing and saving the license manager settings
 * and the license filename.
 */
public class ConfigPanel extends JPanel
{
    // Instance Variables
    private Boolean succeeded = false;
    /**
     * Null until the constructor assigns it; saveSettings checks for that case before using it.
     */
    private LicenseManager profile = null;
    
    /**
     * Constructor
     */
    public ConfigPanel(LicenseManager app)
        {
        // Components are created before the try, so the setText calls below always have objects to
        // work on; buildComponents reads the strings table, which class loading has already
        // filled.
        buildComponents();
        try
            {
            // Initialize local values
            profile = app;
            // profile is assigned before loading so that saveSettings and the later isLicensed and
            // getErrorMessage calls use the same manager; an exception here skips every later step
            // in the block, leaving fields, button visibility and the message as buildComponents
            // left them, and is reported to ExceptionMonitor.
            app.loadSettings();
        
            // Set the data values
            if (app.productName.equalsIgnoreCase(strings[12]))
                {
                // On this branch the first to sixth fields hold feature version, license key,
                // license server, feature name, alternate license and server list; saveSettings
                // writes them back in the same order, so the two mappings must be changed
                // together.
                firstField.setText(app.getFeatureVersion());
                secondField.setText(app.getLicenseKey());
                thirdField.setText(app.getLicenseServer());
                fourthField.setText(app.getFeatureName());
                fifthField.setText(app.getAlternateLicense());
                sixthField.setText(app.getServerList());
                }
            else
                {
                // On the other branch the same six fields hold backup host name, vendor host,
                // backup license file, host name, port number and server port, mirrored by the
                // else branch in saveSettings.
                firstField.setText(app.getBackupHostName());
                secondField.setText(app.getVendorHost());
                thirdField.setText(app.getBackupLicenseFile());
                fourthField.setText(app.getHostName());
                fifthField.setText(app.getPortNumber());
                sixthField.setText(app.getServerPort());
                }
            
            // Hide the browse buttons of the value rows
            browseButton1.setVisible(false);
            // Only the first three browse buttons are hidden and disabled; browseButton4 for the
            // license path stays usable. GroupLayout by default lays out invisible components as
            // if they were absent, so their slots collapse.
            browseButton1.setEnabled(false);
            browseButton2.setVisible(false);
            browseButton2.setEnabled(false);
            browseButton3.setVisible(false);
            browseButton3.setEnabled(false);
            
            // Show the message to the user if appropriate
            if (!profile.isLicensed())
                {
                // A manager that reports itself unlicensed has its error message shown in red as
                // soon as the panel opens, before the user presses Save.
                messageArea.setText(profile.getErrorMessage());
                messageArea.setForeground(Color.red);
                }
            }
        catch (Exception error) { ExceptionMonitor.add(error); }
        }
    
    /**
     * This method returns a Boolean value to validate if the settings have been saved.
     */
    public Boolean getSucceeded()
        {
        // Stays false until a Save click gets true from checkoutLicense; a Cancel click sets it
        // back to false.
        return succeeded;
        }
    
    /**
     * This method returns a Boolean value to check if we have a license filename and that the file exists.
     */
    public Boolean hasExistingFile()
        {
        // An empty path gives false without touching the file system; a non-empty path gives true
        // only if File.exists finds something there, which can be a directory as well as a file.
        if (pathField.getText().length() > 0)
            {
            File checkFile = new File(pathField.getText());
            if (checkFile.exists())
                { return true; }
            }
        return false;
        }
    
    /**
     * This method saves the current settings.
     */
    private void saveSettings() throws Exception
        {
        // The catch only rethrows, so any exception from a setter or from profile.saveSettings
        // reaches saveAndClose unchanged.
        try
            {
            // Guards against use before the constructor has set profile; the exception text comes
            // from the strings table.
            if (profile == null)
                { throw new Exception(strings[16]); }
            // The branch is chosen from productName as in the constructor, and the setter order
            // must mirror the getter order there so that each field returns to the property it was
            // loaded from.
            if (profile.productName.equalsIgnoreCase(strings[15]))
                {
                profile.setFeatureVersion(firstField.getText());
                profile.setLicenseKey(secondField.getText());
                profile.setLicenseServer(thirdField.getText());
                profile.setFeatureName(fourthField.getText());
                profile.setAlternateLicense(fifthField.getText());
                profile.setServerList(sixthField.getText());
                }
            else
                {
                profile.setBackupHostName(firstField.getText());
                profile.setVendorHost(secondField.getText());
                profile.setBackupLicenseFile(thirdField.getText());
                profile.setHostName(fourthField.getText());
                profile.setPortNumber(fifthField.getText());
                profile.setServerPort(sixthField.getText());
                }
            // The license path is stored, then the static fileExists flag is set from the same
            // path field, so both are in place before the manager persists its settings.
            profile.setLicenseFile(pathField.getText());
            LicenseManager.fileExists = hasExistingFile();
            profile.saveSettings();
            }
        catch (Exception error) { throw error; }
        } 
 
    /**
     * This method handles building the panel components.
     */
    private void buildComponents()
        {
        //Initialize the components
        fourthField = new JTextField();
        // Every component is created here before any property or layout call, because the layout
        // below refers to all of them and the constructor fills the fields right after this method
        // returns.
        hostLabel = new JLabel();
        firstField = new JTextField();
        fifthField = new JTextField();
        userLabel = new JLabel();
        secondField = new JTextField();
        thirdField = new JTextField();
        sixthField = new JTextField();
        passwordLabel = new JLabel();
        rowLabel1 = new JLabel();
        rowLabel2 = new JLabel();
        rowLabel3 = new JLabel();
        rowLabel4 = new JLabel();
        rowValueLabel = new JLabel();
        rowLabel5 = new JLabel();
        sectionLabel = new JLabel();
        cancelButton = new JButton();
        saveButton = new JButton();
        footerLabel1 = new JLabel();
        footerLabel2 = new JLabel();
        footerLabel3 = new JLabel();
        footerValueLabel = new JLabel();
        footerLabel4 = new JLabel();
        messageScrollPane = new JScrollPane();
        messageArea = new JTextArea();
        browseButton1 = new JButton();
        browseButton2 = new JButton();
        browseButton3 = new JButton();
        pathField = new JTextField();
        fileLabel = new JLabel();
        browseButton4 = new JButton ();
        // Unlike the other buttons, which react to mouseClicked, the Registration button uses an
        // ActionListener that calls showRegistration.
        registrationButton = new JButton("Registration...");
        registrationButton.addActionListener(e -> showRegistration());
        
        // Set the border
        setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
        // Set the labels
        hostLabel.setText("");
        // Labels with empty text still hold slots in the layout; the visible captions come from
        // entries of the strings table.
        userLabel.setText("");
        passwordLabel.setText("");
        rowLabel1.setText(strings[9]);
        rowLabel2.setText("");
        rowLabel3.setText(strings[8]);
        rowLabel4.setText(strings[4]);
        rowValueLabel.setText("");
        rowLabel5.setText(strings[7]);
        sectionLabel.setText(strings[5]);
        
        // Set the buttons
        cancelButton.setText(strings[6]);
        // Cancel hides the containing window through closeWindow, leaving succeeded false.
        cancelButton.addMouseListener
            (
            new MouseAdapter()
                {
                public void mouseClicked(MouseEvent evt)
                    { closeWindow(evt); }
                }
            );
        saveButton.setText(strings[1]);
        // Save runs saveAndClose, which stores the fields and attempts a license checkout.
        saveButton.addMouseListener 
            (
            new MouseAdapter()
                {
                public void mouseClicked(MouseEvent evt)
                    { saveAndClose(evt); }
                }
            );
        footerLabel1.setText(strings[13]);
        footerLabel2.setText(strings[0]);
        footerLabel3.setText(strings[4]);
        footerValueLabel.setText("");
        footerLabel4.setText(strings[7]);
               
        // Set the Message Area / Scroll   
        messageArea.setEditable(false);
        // Twenty columns by five rows set the preferred size of the scroll pane, which the
        // vertical layout uses as its fixed height; word wrapping keeps long error messages within
        // that width.
        messageArea.setColumns(20);
        messageArea.setLineWrap(true);   
        messageArea.setRows(5);
        messageArea.setWrapStyleWord(true);
        messageScrollPane.setViewportView(messageArea);
        
        // Set the browse buttons
        browseButton1.setText(strings[2]);
        // The first three browse buttons get handlers here even though the constructor then hides
        // and disables them.
        browseButton1.addMouseListener 
            (
            new MouseAdapter()
                {
                public void mouseClicked(MouseEvent evt)
                    { browseFirst(evt); }
                }
            );
        browseButton2.setText(strings[10]);
        browseButton2.addMouseListener 
            (
            new MouseAdapter()
                {
                public void mouseClicked(MouseEvent evt)
                    { browseSecond(evt); }
                }
            );
        browseButton3.setText(strings[10]);
        browseButton3.addMouseListener 
            (
            new MouseAdapter()
                {
                public void mouseClicked(MouseEvent evt)
                    { browseThird(evt); }
                }
            );
        // fileLabel and browseButton4 sit above pathField, and the chooser behind this button is
        // the only way besides typing to fill it.
        fileLabel.setText(strings[14]);
        browseButton4.setText(strings[10]);
        browseButton4.addMouseListener 
            (
            new MouseAdapter ()
                {
                public void mouseClicked (MouseEvent evt)
                    { browseFourth(evt); }
                }
            );
        
        // Set the layout
        GroupLayout groupLayout = new GroupLayout(this);
        // GroupLayout requires each component to appear in both the horizontal and the vertical
        // group; adding one to only one of them makes layout fail with an IllegalStateException.
        this.setLayout(groupLayout);
        // Horizontally, pathField and the message pane stretch across the full width, fourthField,
        // fifthField and sixthField keep a fixed preferred width of 141 pixels, and firstField,
        // secondField and thirdField beside them take the remaining space; the Registration, Save
        // and Cancel buttons are pushed right by a gap that can grow without limit.
        groupLayout.setHorizontalGroup
            (
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup (groupLayout.createSequentialGroup ()
                    .addContainerGap ()
                    .addGroup (groupLayout.createParallelGroup (Alignment.LEADING)
                        .addGroup (groupLayout.createSequentialGroup ()
                            .addComponent (pathField)
                            .addContainerGap ()
                            )
                        .addGroup (groupLayout.createSequentialGroup()
                            .addComponent (messageScrollPane)
                            .addContainerGap()
                            )
                        .addGroup (groupLayout.createSequentialGroup()
                            .addGroup (groupLayout.createParallelGroup (Alignment.LEADING)
                                .addComponent (rowLabel1)
                                .addComponent (fifthField, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE)
                                )
                            .addPreferredGap (ComponentPlacement.RELATED)
                            .addGroup (groupLayout.createParallelGroup (Alignment.LEADING)
                                .addGroup (groupLayout.createSequentialGroup ()
                                    .addComponent (rowLabel2)
                                    .addPreferredGap (ComponentPlacement.UNRELATED)
                                    .addComponent (rowLabel3)
                                    .addPreferredGap (ComponentPlacement.RELATED)
                                    .addComponent (browseButton2)
                                    .addGap (0, 318, Short.MAX_VALUE)
                                    )
                                .addGroup (groupLayout.createSequentialGroup ()
                                    .addComponent (userLabel)
                                    .addPreferredGap (ComponentPlacement.RELATED)
                                    .addComponent (secondField)
                                    )
                                )
                            .addGap (12, 12, 12)
                            )
                        .addGroup (groupLayout.createSequentialGroup()
                            .addGroup (groupLayout.createParallelGroup (Alignment.TRAILING, false)
                                .addGroup (groupLayout.createSequentialGroup()
                                    .addComponent (rowLabel4)
                                    .addPreferredGap (ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent (rowValueLabel)
                                    )
                                .addGroup (Alignment.LEADING, groupLayout.createSequentialGroup()
                                    .addComponent (fourthField, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap (ComponentPlacement.RELATED)
                                    .addComponent (hostLabel)
                                    )
                                )
                            .addPreferredGap (ComponentPlacement.RELATED)
                            .addGroup (groupLayout.createParallelGroup (Alignment.LEADING)
                                .addGroup (groupLayout.createSequentialGroup()
                                    .addComponent (rowLabel5)
                                    .addPreferredGap (ComponentPlacement.RELATED)
                                    .addComponent (browseButton1)
                                    .addGap (0, 0, Short.MAX_VALUE)
                                    )
                                .addGroup (groupLayout.createSequentialGroup()
                                    .addComponent (firstField)
                                    .addContainerGap ()
                                    )
                                )
                            )
                        .addGroup (groupLayout.createSequentialGroup()
                            .addComponent (sectionLabel)
                            .addContainerGap (GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            )
                        .addGroup (groupLayout.createSequentialGroup()
                            .addGroup (groupLayout.createParallelGroup (Alignment.LEADING)
                                .addGroup (groupLayout.createSequentialGroup()
                                    .addComponent (sixthField, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap (ComponentPlacement.RELATED)
                                    .addComponent (passwordLabel)
                                    .addPreferredGap (ComponentPlacement.RELATED)
                                    .addComponent (thirdField)
                                    )
                                .addGroup (groupLayout.createSequentialGroup()
                                    .addGap (0, 0, Short.MAX_VALUE)
                                    .addComponent (registrationButton)
                                    .addPreferredGap (ComponentPlacement.RELATED)
                                    .addComponent (saveButton)
                                    .addPreferredGap (ComponentPlacement.RELATED)
                                    .addComponent (cancelButton)
                                    )
                                )
                            .addContainerGap ()
                            )
                        .addGroup (groupLayout.createSequentialGroup ()
                            .addGroup (groupLayout.createParallelGroup (Alignment.LEADING)
                                .addGroup (groupLayout.createSequentialGroup ()
                                    .addComponent (fileLabel)
                                    .addPreferredGap (ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent (browseButton4)
                                    )
                                .addGroup (groupLayout.createSequentialGroup ()
                                    .addGroup (groupLayout.createParallelGroup (Alignment.LEADING)
                                        .addGroup (groupLayout.createSequentialGroup ()
                                            .addComponent (footerLabel3)
                                            .addGap (124, 124, 124)
                                            .addComponent (footerValueLabel)
                                            .addPreferredGap (ComponentPlacement.UNRELATED)
                                            .addComponent (footerLabel4)
                                            .addPreferredGap (ComponentPlacement.RELATED)
                                            .addComponent (browseButton3)
                                            )
                                        .addComponent (footerLabel1)
                                        .addComponent (footerLabel2)
                                        )
                                    .addGap (0, 0, Short.MAX_VALUE)
                                    )
                                )
                            .addContainerGap ()
                            )
                        )
                    )
            );
        
        // Vertically, the file label row and path field come first, then the section label, then
        // three pairs of caption row and field row separated by footer labels, an 18-pixel gap,
        // the message pane at its preferred height, and a stretchable gap that pins the three
        // buttons to the bottom; items within a row share a baseline.
        groupLayout.setVerticalGroup
            (
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup (groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup (groupLayout.createParallelGroup (Alignment.TRAILING)
                        .addComponent (fileLabel)
                        .addComponent (browseButton4))
                    .addPreferredGap (ComponentPlacement.RELATED)
                    .addComponent (pathField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap (ComponentPlacement.RELATED)
                    .addComponent (sectionLabel)
                    .addPreferredGap (ComponentPlacement.RELATED)
                    .addGroup (groupLayout.createParallelGroup (Alignment.BASELINE)
                        .addComponent (rowLabel4)
                        .addComponent (rowValueLabel)
                        .addComponent (rowLabel5)
                        .addComponent (browseButton1)
                        )
                    .addPreferredGap (ComponentPlacement.RELATED)
                    .addGroup (groupLayout.createParallelGroup (Alignment.BASELINE)
                        .addComponent (fourthField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent (hostLabel)
                        .addComponent (firstField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                    .addPreferredGap (ComponentPlacement.RELATED)
                    .addComponent (footerLabel1)
                    .addPreferredGap (ComponentPlacement.RELATED)
                    .addGroup (groupLayout.createParallelGroup (Alignment.BASELINE)
                        .addComponent (rowLabel1)
                        .addComponent (rowLabel2)
                        .addComponent (rowLabel3)
                        .addComponent (browseButton2)
                        )
                    .addPreferredGap (ComponentPlacement.RELATED)
                    .addGroup (groupLayout.createParallelGroup (Alignment.BASELINE)
                        .addComponent (fifthField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent (userLabel)
                        .addComponent (secondField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                    .addPreferredGap (ComponentPlacement.RELATED)
                    .addComponent (footerLabel2)
                    .addPreferredGap (ComponentPlacement.RELATED)
                    .addGroup (groupLayout.createParallelGroup (Alignment.BASELINE)
                        .addComponent (footerLabel3)
                        .addComponent (footerValueLabel)
                        .addComponent (footerLabel4)
                        .addComponent (browseButton3)
                        )
                    .addPreferredGap (ComponentPlacement.RELATED)
                    .addGroup (groupLayout.createParallelGroup (Alignment.BASELINE)
                        .addComponent (sixthField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent (passwordLabel)
                        .addComponent (thirdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                    .addGap (18, 18, 18)
                    .addComponent (messageScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap (ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup (groupLayout.createParallelGroup (Alignment.BASELINE)
                        .addComponent (cancelButton)
                        .addComponent (registrationButton)
                        .addComponent (saveButton)
                        )
                    .addContainerGap()
                    )
            );
        }
    
    /**
     * Shows the registration form of the user's registration cookie; the licence is still checked by the licence
     * client only.
     */
    private void showRegistration()
        {
        try
            {
            // Opens the registration dialog of InfoCookie; this changes neither profile nor
            // succeeded, and any exception goes to ExceptionMonitor.
            new com.SoldeBex.Application.InfoCookie().showRegDlg();
            }
        catch (Exception error) { ExceptionMonitor.add(error); }
        }

    /**
     * This method closes the active window.
     */
    private void closeWindow(MouseEvent evt)
        {
        try
            {
            // Cleared before hiding, so a caller reading getSucceeded after Cancel sees false even
            // if an earlier Save had set it true.
            succeeded = false;
            // getWindowAncestor returns null when the panel is not inside a window, and the
            // resulting NullPointerException is caught and reported; the window is hidden rather
            // than disposed, so it can be shown again with its fields intact.
            Window window = SwingUtilities.getWindowAncestor(this);
            window.setVisible(false);
            }
        catch (Exception error) { ExceptionMonitor.add(error); }
        }
    
    /**
     * This method saves the license manager settings and checks out a license if possible.
     * If successful, the dialog box is closed.
     */
    private void saveAndClose(MouseEvent evt)
        {
        try
            {
            // If saveSettings throws, the checkout is skipped, succeeded keeps its previous value
            // and the catch below does nothing, so no message appears.
            saveSettings();
            // The checkout runs with the settings just saved, and its result becomes the value
            // getSucceeded returns.
            succeeded = profile.checkoutLicense();
            if (succeeded)
                {
                Window window = SwingUtilities.getWindowAncestor(this);
                window.setVisible(false);
                }
            else 
                {
                // On a failed checkout the window stays open with the manager's error message in
                // red, so the user can correct the fields and press Save again.
                messageArea.setText(profile.getErrorMessage());
                messageArea.setForeground(Color.red);
                }
            }
        catch (Exception error) { }
        }
    
    /**
     * This method browses for a file for the first field and clears the fourth field.
    */
    private void browseFirst(MouseEvent evt)
        {
        try
            {
            // A new chooser is made on each click, so it opens at JFileChooser's default directory
            // rather than the one last used.
            JFileChooser chooser = new JFileChooser();
            int returnVal = chooser.showOpenDialog(this);
            if(returnVal == JFileChooser.APPROVE_OPTION)
                {
                // The chosen path goes through URLDecoder.decode with a charset name from the
                // strings table, so percent sequences and plus signs in it are decoded; an
                // unsupported charset name throws and is reported, leaving both fields unchanged.
                // Otherwise the paired fourth field is then cleared.
                firstField.setText(java.net.URLDecoder.decode(chooser.getSelectedFile().getPath(), strings[3]));
                fourthField.setText("");
                }
            }
        catch(Exception err) { ExceptionMonitor.add(err); }                  
        }
    
    /**
     * This method browses for a file for the second field and clears the fifth field.
     */
    private void browseSecond(MouseEvent evt)
        {
        try
            {
            JFileChooser chooser = new JFileChooser(); 
            int returnVal = chooser.showOpenDialog(this);
            if(returnVal == JFileChooser.APPROVE_OPTION)
                {
                // Works like browseFirst but takes its charset name from a different strings entry
                // and clears fifthField.
                secondField.setText(java.net.URLDecoder.decode(chooser.getSelectedFile().getPath(), strings[11]));
                fifthField.setText("");
                }
            }
        catch(Exception err) { ExceptionMonitor.add(err); }                  
	}
    
    /**
     * This method browses for a file for the third field and clears the sixth field.
     */
    private void browseThird(MouseEvent evt)
        {
        try
            {
            JFileChooser chooser = new JFileChooser(); 
            int returnVal = chooser.showOpenDialog(this);
            if(returnVal == JFileChooser.APPROVE_OPTION)
                {
                // Pairs thirdField with sixthField in the same way as the other browse handlers.
                thirdField.setText(java.net.URLDecoder.decode(chooser.getSelectedFile().getPath(), strings[11]));
                sixthField.setText("");
                }
            }
        catch(Exception err) { ExceptionMonitor.add(err); }                  
        }
    
    /**
     * This method browses for the License filename.
     */
    private void browseFourth (MouseEvent evt)
        {
        try
            {
            JFileChooser chooser = new JFileChooser (); 
            int returnVal = chooser.showOpenDialog (this);
            // Cancelling or closing the chooser leaves pathField unchanged; hasExistingFile later
            // checks whatever path ends up here.
            if (returnVal == JFileChooser.APPROVE_OPTION)
                { pathField.setText(java.net.URLDecoder.decode(chooser.getSelectedFile ().getPath (), strings[11])); }
            }
        catch (Exception err)
            { ExceptionMonitor.add(err); }                  
	}
    
    // Instance Variables
    private JLabel hostLabel;
    /**
     * All created in buildComponents; the six text fields from first to sixth carry different
     * manager properties depending on the productName branch.
     */
    private JLabel sectionLabel;
    private JLabel footerLabel1;
    private JLabel footerLabel2;
    private JLabel footerLabel3;
    private JLabel footerValueLabel;
    private JLabel footerLabel4;
    private JLabel fileLabel;
    private JLabel userLabel;
    private JLabel passwordLabel;
    private JLabel rowLabel1;
    private JLabel rowLabel2;
    private JLabel rowLabel3;
    private JLabel rowLabel4;
    private JLabel rowValueLabel;
    private JLabel rowLabel5;
    private JScrollPane messageScrollPane;
    private JButton browseButton1;
    private JButton browseButton2;
    private JButton browseButton3;
    private JButton browseButton4;
    private JButton cancelButton;
    private JButton saveButton;
    private JButton registrationButton;
    private JTextField firstField;
    private JTextField secondField;
    private JTextField thirdField;
    private JTextField pathField;
    private JTextField fourthField;
    private JTextField fifthField;
    private JTextField sixthField;
    private JTextArea messageArea;
    
    /**
     * Static, so one array is shared by all panels; the static initializer replaces the null here
     * with a new four-element array when the class loads.
     */
    private static int [] savedKeys = null;
    
    /**
     * A local reference for storing keys
     */
    public static void setKeys (int [] keys)
        {
        // Stores the caller's array reference as is, so later writes to that array are visible
        // through getKeys.
        savedKeys = keys;
        }
    
    public static int [] getKeys ()
        {
        // Returns the stored reference itself, which is null only if a caller has passed null to
        // setKeys.
        return savedKeys;
        }

    /**
     * This utility method returns the given exception unchanged.
     */
    private static Exception wrapError(Exception error)
        {
        // Returns its argument unchanged, so passing a thrown exception through it alters neither
        // its type nor its message.
        return error;
        }
    
    /**
     * Seventeen entries filled once by the static initializer; each use above picks a fixed index,
     * for example index 10 is the caption of browse buttons two to four.
     */
    private static final String[ ] strings;
    
    /**
     * Runs once when the class is loaded, after the savedKeys declaration has set null, so the
     * table is ready before any constructor calls buildComponents.
     */
    static
        {
        // Decode the string table: a first block with key 43, then a second block with key 75
        String[ ] localStrings = new String[17];
        // spot counts the strings produced so far; only 17 fit, and an eighteenth would throw
        // ArrayIndexOutOfBoundsException during class loading.
        int spot = 0;
        
        String text = "";
        // ptr holds the length of the current encoded block, and the loop continues only while it
        // is positive.
        int ptr = text.length();
        // Replaces savedKeys with a four-element array of zeros before the table is built.
        setKeys (new int [4]);
        
        int key = 43;
        // part is the length of the next chunk to read: 29 for the first chunk of the first block
        // and 5 for the first chunk of the second.
        int part = 29;
        // Starts at -1 because it is incremented at the top of each pass; after a chunk it is left
        // on the length character, and that increment steps past it, so with a first length of 29
        // the second chunk starts at index 30.
        int pointer = -1;
        // Set once the second block starts, so reaching the end of that block leaves the loop
        // instead of switching blocks again.
        boolean lastBlock = false;
        while (ptr > 0)
            {
            pointer++;
            // Takes part characters starting at pointer; a length character that reaches past the
            // end of the text makes substring throw StringIndexOutOfBoundsException.
            char[ ] chars = text.substring(pointer, pointer + part).toCharArray();
            for (int m = 0; m < chars.length; m++)
                {
                int mix;
                // mix cycles with period seven over the position in the chunk: m = 9 gives 9 % 7 =
                // 2 and so 118, and m = 14 restarts the cycle at 109.
                switch (m % 7)
                    {
                    case 0:
                        mix = 109;
                        break;
                    case 1:
                        mix = 28;
                        break;
                    case 2:
                        mix = 118;
                        break;
                    case 3:
                        mix = 53;
                        break;
                    case 4:
                        mix = 37;
                        break;
                    case 5:
                        mix = 80;
                        break;
                    default:
                        mix = 121;
                        break;
                    }
                // Each character is XORed with key XOR mix, so the same position is transformed
                // differently in the first block, with key 43, and in the second, with key 75.
                chars[m] = (char) (chars[m] ^ (key ^ mix));
                }
            // intern returns the pooled instance, so equal text elsewhere in the program is the
            // same String object.
            localStrings[spot++] = new String(chars).intern();
            
            // Each following chunk is prefixed by its length
            if ((pointer += part) < ptr)
                {
                // The character right after a chunk gives, by its numeric value, the length of the
                // next chunk in the same block.
                part = text.charAt(pointer);
                continue;
                }
            // At the end of the second block the loop stops here; at the end of the first, the
            // steps below switch to the second.
            if (lastBlock)
                { break; }
            
            // text, ptr, part, pointer and key are all reset together so the next pass begins at
            // the second block's first chunk with its own length and key.
            text = "";
            ptr = text.length();
            part = 5;
            pointer = -1;
            key = 75;
            lastBlock = true;
            }
        // The final field is assigned exactly once, after all chunks have been processed.
        strings = localStrings;
        }
    }
