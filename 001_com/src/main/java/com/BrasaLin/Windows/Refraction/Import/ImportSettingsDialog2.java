/*
 * Builds and shows a modal dialog that gathers import settings: a path, two radio choices and a
 * list of file names. Clicking OK checks the inputs with canProceed, then fills a new
 * FileImportAction's parameters from the widgets and the statics project path, and disposes the
 * dialog. Clicking Cancel clears the action before disposing. Callers read importAction once the
 * dialog has closed. Labels and parameter keys come from the static strings array, which the
 * static initializer builds once.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.FileImportAction;
import com.BrasaLin.Windows.Refraction.PathSelectWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Shared.RadioChoicePanel;
import com.BrasaLin.Windows.Shared.RadioChoiceWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class ImportSettingsDialog2 extends JDialog
implements ActionListener, GenericObjectListener.Listener 
{

	protected JButton okButton ;
	protected JButton cancelButton ;

	protected PathSelectWidget pathWidget ;
	protected FileListPanel selectionWidget ;

	protected RadioChoiceWidget nameWidget ;
	protected RadioChoicePanel valueWidget ;

	/**
	 * Stays null until OK is pressed with valid inputs. Cancel sets it back to null, so a null
	 * value after the dialog closes means nothing is to be imported.
	 */
	public FileImportAction importAction ; 
	/**
	 * The static initializer sets this to null. ImportSubdirectoryDialog reads it through
	 * getStringTable.
	 */
	private static String[] stringTable ;
	private static final String[] strings;

	static {
		// Each character is XORed with the block's seed and with key[j % 7], where j is the
		// character's position within its chunk.
		int[] key = { 124, 16, 8, 97, 37, 38, 100 };
		String[] data = new String[12];
		int index = 0;
		setStringTable(null);
		// Two encoded blocks, each with its own first chunk length and xor seed.
		String[] values = { "", "" };
		char[] firstLengths = { 13, 6 };
		int[] seeds = { 56, 24 };
		// Each block holds a chain of chunks. The first chunk's length comes from firstLengths,
		// and the character just after each chunk gives the length of the next one. For example,
		// with a first length of 13 the chunk covers characters 0 to 12, and character 13 holds
		// the next chunk's length.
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
				// Each decoded chunk takes the next slot in data, so the slot indices run across
				// both blocks in order.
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
	 * The constructor lays out the widgets and then shows the dialog. Because the dialog is
	 * APPLICATION_MODAL, setVisible(true) blocks until the dialog is hidden or disposed.
	 */
	public ImportSettingsDialog2()
	{
		final String[] s = strings;

		this.okButton         = new JButton( s[0] );
		this.cancelButton     = new JButton( s[10] );
		this.pathWidget       = new PathSelectWidget( 3, PathSelectWidget.Module.Statics ) ;
		this.selectionWidget  = new FileListPanel( s[8] );
		this.nameWidget       = new RadioChoiceWidget( 3 , s[3] ) ;
		this.valueWidget      = new RadioChoicePanel( 3 ) ;

		this.importAction   = null ;

		try
		{
			this.getContentPane().setLayout( new BorderLayout() );
			LinearLayoutWidget tempBoxV = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			// Select path:
			tempBoxV.addComponent(this.pathWidget, 0);

			// Name/value panels, side by side
			LinearLayoutWidget tempBoxH = tempBoxV.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3 , null, 0 );
			tempBoxH.addComponent(this.nameWidget , 10 );
			tempBoxH.addComponent(this.valueWidget, 10 );

			// File selection panel:
			tempBoxV.addComponent(this.selectionWidget , 10 );

			LinearLayoutWidget okCancelBox = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			okCancelBox.addComponent( this.okButton, 0 );
			okCancelBox.addComponent( this.cancelButton, 0 );
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			okCancelBox.addStretch( 10 );

			// The strings entries act here as BorderLayout constraints, so the two boxes end up in
			// different regions.
			this.getContentPane().add( tempBoxV , s[11] );
			this.getContentPane().add( okCancelBox , s[2] );

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing the window by its frame disposes it without touching importAction, so it
			// keeps its current value, which is null unless OK has already succeeded.
			this.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
			this.setSize( 650 , 700 ) ;
			this.setTitle( s[7] ) ;
			this.setLocationRelativeTo(null) ;
			this.setVisible(true) ;
			this.requestFocus() ;

			this.canProceed() ;
		} 
		catch ( Exception e )
		{
			ExceptionMonitor.add(e) ;
		}
	}


	public void showDialog() {
		try
		{
			this.setVisible(true) ;
			this.requestFocus() ;
			this.canProceed() ;
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add(ex) ;
		}
	}


	/**
	 * Returns true only when the path widget reports a valid path and at least one file name is
	 * listed. Any exception is logged and counts as false.
	 */
	protected boolean canProceed() {
		try
		{
			if (!this.pathWidget.hasValidPath()) return false ;
			ArrayList<String> selections = selectionWidget.getFileNames() ;
			if (selections.size() < 1) return false ;
			return true ;
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add(ex) ;
		}
		return false ;
	}


	/**
	 * Notifications are ignored, so nothing here changes when the widgets report changes.
	 */
	public void handleGenericObjectListener( Object source, Object requestID )
	{
		// Do nothing. . . 
	}


	public String getPath()
	{
		return this.pathWidget.getPath() ;
	}


	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if ( e.getSource() == this.okButton ){
				// If the inputs are invalid, OK returns early. The dialog stays open and
				// importAction keeps its previous value.
				if (!this.canProceed()) return ;

				this.importAction = new FileImportAction() ;

				String directory = SharedApplicationData.staticsProjectPath() ;
				this.importAction.parameters.string_put( strings[9] , directory );
				this.importAction.parameters.string_put( strings[1] , this.pathWidget.getPath() );

				this.importAction.parameters.string_put( strings[4] , this.nameWidget.getSelectedText() );
				this.importAction.parameters.string_put( strings[6] , this.valueWidget.getSelectedText() );

				// The file names go in as a list under a single key. The other settings are stored
				// as plain strings.
				this.importAction.parameters.stringList_put( strings[5] , this.selectionWidget.getFileNames() );

				// Disposing ends the modal wait, so the caller sees the filled-in importAction.
				this.dispose() ;
				return ;
			}
			if ( e.getSource() == this.cancelButton ){
				// Don't do anything...
				this.importAction = null;
				this.dispose() ;
				return ;
			}
		}
		catch ( Exception ex ) {
			ExceptionMonitor.add(ex) ;
		}
	}
	public static void setStringTable(String[] table) {
		stringTable = table;
	}
	public static String[] getStringTable() {
		return stringTable;
	}
}
