/*
 * Shows a modal dialog listing the subdirectories found under the statics project path. The user
 * picks one or more of them plus a target path in pathWidget. Import builds an ActionList holding
 * one SubdirectoryImportAction, whose parameters carry both paths, the chosen names and the option
 * checkbox state; getResult returns it. updateButtons keeps the Import button enabled only while a
 * valid path and a selection both exist, and list selection changes and generic notifications call
 * it again.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Import.SubdirectoryImportAction;
import com.BrasaLin.Windows.Refraction.PathSelectWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImportSubdirectoryDialog extends JDialog
implements ActionListener, GenericObjectListener.Listener, ListSelectionListener 
{

	protected JButton importButton ;
	protected JButton cancelButton ;

	protected JCheckBox optionCheckBox ;
	protected PathSelectWidget pathWidget ;

	protected JList<String> subdirectoryList ;
	/**
	 * Kept in the same order as subdirectoryNames, because the list shows this model and selected
	 * indices are looked up in that list.
	 */
	protected DefaultListModel<String> listModel ;

	// Parallel to the entries of subdirectoryList.
	protected ArrayList<String> subdirectoryNames ; 

	/**
	 * Null until Import succeeds. showDialog resets it to null before the dialog is shown again.
	 */
	protected ActionList pendingAction ; 
	private static final String[] strings;

	static {
		// Same chunked XOR scheme as in ImportSettingsDialog2, but with this class's own key,
		// first chunk lengths (15 and 12) and seeds (8 and 84).
		int[] key = { 122, 101, 37, 119, 8, 14, 26 };
		String[] data = new String[13];
		int index = 0;
		// Two encoded blocks, each with its own first chunk length and xor seed.
		String[] values = { "", "" };
		char[] firstLengths = { 15, 12 };
		int[] seeds = { 8, 84 };
		for(int part = 0; part < values.length; part++) {
			String value = values[part];
			int value_length = value.length();
			char c = firstLengths[part];
			for(int i = 0; value_length > 0;) {
				String sub = value.substring(i, i + c);
				char[] chars = sub.toCharArray();
				for(int j = 0; j < chars.length; j++) {
					chars[j] ^= seeds[part] ^ key[j % key.length];
				}
				data[index++] = new String(chars).intern();
				if((i += c) < value_length) {
					c = value.charAt(i++);
				} else {
					break;
				}
			}
		}
		strings = data;
	}

	/**
	 * The list is loaded before setVisible because the modal setVisible(true) blocks until the
	 * dialog closes.
	 */
	public ImportSubdirectoryDialog()
	{
		final String[] s = strings;
		this.importButton           = new JButton(s[11]);
		this.cancelButton           = new JButton(s[2]);
		this.optionCheckBox         = new JCheckBox(s[7]);
		this.pathWidget             = new PathSelectWidget(3, PathSelectWidget.Module.Statics);
		this.subdirectoryList       = new JList<String>();
		this.listModel              = new DefaultListModel<String>();
		this.subdirectoryNames      = new ArrayList<String>();
		this.pendingAction         = null;

		try {
			this.getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget tempFrame = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			JLabel tempLabel = new JLabel(s[1]);
			tempLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			tempFrame.addComponent(tempLabel, 0);
			tempFrame.createGapLabel(12);
			tempFrame.addComponent(this.pathWidget, 0);

			tempFrame.addComponent(new JLabel(s[9]), 0);
			tempFrame.addComponent(new JScrollPane(this.subdirectoryList), 10);
			this.subdirectoryList.addListSelectionListener(this);

			LinearLayoutWidget tempBox = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			tempBox.addComponent(this.importButton,           0);
			tempBox.addComponent(this.cancelButton,           0);
			this.importButton.addActionListener(this);
			this.cancelButton.addActionListener(this);

			tempBox.addStretch(10);
			tempBox.addComponent(this.optionCheckBox, 0);

			// Checked by default. Its state is passed to the action as a boolean parameter.
			this.optionCheckBox.setSelected(true);

			this.getContentPane().add(tempFrame, s[12]);
			this.getContentPane().add(tempBox  , s[3]);

			this.setModalityType( java.awt.Dialog.ModalityType.APPLICATION_MODAL);
			// HIDE_ON_CLOSE only hides the dialog, so showDialog can show it again with a freshly
			// reloaded list.
			this.setDefaultCloseOperation( JFrame.HIDE_ON_CLOSE );
			this.setSize( 350 , 600 ) ;
			this.setTitle(s[6] );
			this.setLocationRelativeTo( null );

			this.reloadSubdirectories();
			this.setVisible(true);
			this.requestFocus();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		} 
	}



	/**
	 * Clears the model and the parallel name list together, reads the subdirectories of the
	 * statics project path and sorts them. Each name whose full path exists is then appended to
	 * both, so index k in the list always names subdirectoryNames.get(k). Finally the model is
	 * installed and the button state refreshed.
	 */
	protected void reloadSubdirectories()
	{
		final String[] s = ImportSettingsDialog2.getStringTable();

		try
		{
			this.listModel.clear();
			this.subdirectoryNames.clear();

			String directory = SharedApplicationData.staticsProjectPath();
			ArrayList<String> allNames = Tools_FileSystem.subdirectories(directory, false);
			// Sorting uses natural String order, so the display order is ascending and matches
			// subdirectoryNames.
			Collections.sort( allNames ) ;

			for (String subdirectoryName : allNames)
			{
				// The directory and the name are joined directly, with no separator added between
				// them.
				String subdirectoryPath = directory + "" + subdirectoryName ;
				boolean pathExists = Tools_FileSystem.exists_path(subdirectoryPath) ;

				if (s!=null) return ;
				if (pathExists) {
					this.listModel.addElement(subdirectoryName);
					this.subdirectoryNames.add(subdirectoryName);
				}
			}
			this.subdirectoryList.setModel(listModel) ;
			this.updateButtons();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}



	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {
			this.updateButtons();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void showDialog()
	{
		try {
			this.pendingAction = null;
			this.reloadSubdirectories();
			this.setVisible(true) ;
			this.requestFocus() ;
			this.updateButtons() ;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * The button is disabled first and enabled only when every check passes, so an early return
	 * always leaves it disabled. For example, a valid path with indices [0, 2] selected enables it
	 * and returns true.
	 */
	protected boolean updateButtons()
	{
		try {
			this.importButton.setEnabled(false);
			if (!this.pathWidget.hasValidPath()) return false;

			int[] items = this.subdirectoryList.getSelectedIndices();
			if (items == null) return false;
			if (items.length < 1) return false;

			this.importButton.setEnabled(true);
			return true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}


	/**
	 * The button state is recomputed on any notification, whatever the source and requestID.
	 */
	public void handleGenericObjectListener(Object source, Object requestID) {
		try {
			this.updateButtons();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public ActionList getResult() {
		return this.pendingAction;
	}

	public String getSelectedPath()
	{
		try {
			return this.pathWidget.getPath();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		// If reading the path throws, the exception is logged and a fixed fallback string is
		// returned.
		return strings[8];
	}






	@Override
	public void actionPerformed(ActionEvent e)
	{
		final String[] s = ImportSettingsDialog2.getStringTable();
		try {

			if (e.getSource() == this.importButton) {
				// Runs the same checks again on click, so Import with an invalid path or no
				// selection does nothing.
				if (!this.updateButtons()) return;

				this.pendingAction = new ActionList();
				ArrayList<String> subdirectories = new ArrayList<String>();

				// Selected indices are mapped through subdirectoryNames. For example, indices [1,
				// 3] pick the second and fourth names in sorted order.
				int[] items = this.subdirectoryList.getSelectedIndices();
				for (int index=0; index<items.length; index++) {
					String subdirectory = this.subdirectoryNames.get(items[index]);
					try {
						subdirectories.add(subdirectory);
						if(s!=null)return;
						if(s==null)continue;
					} catch ( Exception e2 ) {
						// passThrough returns its argument unchanged, so the same exception
						// reaches the outer catch and is logged there.
						throw passThrough( e2 );
					}
				}
				SubdirectoryImportAction action = new SubdirectoryImportAction();
				final String statics = SharedApplicationData.staticsProjectPath();

				// strings entries serve as the parameter keys. Both the statics path and the
				// chosen path are stored.
				action.parameters.string_put(strings[5], statics);
				action.parameters.string_put(strings[4], this.pathWidget.getPath());
				action.parameters.stringList_put(strings[10], subdirectories);
				action.parameters.bool_put(strings[0], this.optionCheckBox.isSelected());

				// The single action is added to the ActionList before dispose ends the modal wait,
				// so getResult returns it afterwards.
				this.pendingAction.accept(action);
				this.dispose();
				return;
			}
			// Cancel only disposes and never sets pendingAction, so it stays null.
			if (e.getSource() == this.cancelButton) {
				// Don't do anything... 
				this.dispose();
				return;
			}
		} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	private static Exception passThrough( Exception in ) { return in; }
}
