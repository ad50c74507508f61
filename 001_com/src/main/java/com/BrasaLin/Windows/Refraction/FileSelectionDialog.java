/*
 * Shows a modal dialog in which the user picks a path and a list of files, and records in accepted
 * whether OK confirmed the choice. The constructor builds the form and the button row, then shows
 * the dialog. It blocks there until one of the buttons disposes it. actionPerformed sends both
 * buttons through canAccept, which gates OK on a valid path and a non-empty file list. Every
 * button label, title and layout constraint comes from the static string table, and exceptions are
 * passed to ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Shared.RadioChoicePanel;
import com.BrasaLin.Windows.Shared.RadioChoiceWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class FileSelectionDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected JButton					closeButton = new JButton( strings[8] );
	protected JButton					okButton = new JButton( strings[1] );
	protected FileChooserWidget			directoryChooser;
	protected PathSelectWidget			statusPanel = new PathSelectWidget( 3, PathSelectWidget.Module.Statics );
	protected FileListPanel				itemList = new FileListPanel( strings[3] );
	protected RadioChoiceWidget			pathField = new RadioChoiceWidget( 3, strings[7] );
	protected RadioChoicePanel			optionsWidget = new RadioChoicePanel( 3 );
	/** true when the dialog was closed with OK on a valid name and at least one file */
	public boolean						accepted = false;
	
	/**
	 * Filled once by the static initializer; the constructor and fields read indices 0 to 8, so it
	 * must hold nine entries.
	 */
	private static final String[]		strings;
	
	// Decodes the dialog's string table
	static
	{
		// Sized at nine to match those indices. Each chunk's length is a char read from the source
		// character just before the chunk, and the initial chunkLength is used for the first
		// chunk.
		String[]	decoded = new String[9];
		int			count = 0;
		String		source = "";
		int			sourceLength = "".length();
		char		chunkLength = '5';
		int			position = -1;
		
		outer:
		while ( true )
		{
			if ( sourceLength == 0 ) { strings = decoded; break outer; }
			int		key = 7;
			position++;
			String	chunk = source.substring( position, position + chunkLength );
			int		phase = -1;
			
			while ( true )
			{
				char[]	chars = chunk.toCharArray();
				int		index = 0;
				
				while ( true )
				{
					if ( chars.length <= index )
					{
						String	value = new String( chars ).intern();
						
						switch ( phase )
						{
							case 0:
								decoded[count++] = value;
								// Moves past the chunk onto its length character; the position++
								// before the next substring then skips that character.
								if ( ( position += chunkLength ) < sourceLength )
								{
									chunkLength = source.charAt( position );
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ( ( position += chunkLength ) < sourceLength )
								{
									chunkLength = source.charAt( position );
									continue outer;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\u0011';
								position = -1;
								break;
						}
						
						key = 24;
						position++;
						chunk = source.substring( position, position + chunkLength );
						phase = 0;
						break;
					}
					
					int		mask;
					
					switch ( index % 7 )
					{
						case 0:
							mask = 92;
							break;
						case 1:
							mask = 63;
							break;
						case 2:
							mask = 98;
							break;
						case 3:
							mask = 66;
							break;
						case 4:
							mask = 45;
							break;
						case 5:
							mask = 87;
							break;
						default:
							mask = 42;
							break;
					}
					
					// Each character is XORed with the chunk key combined with a mask chosen by
					// index modulo 7, so the masks repeat every seven characters; for example,
					// index 9 gives 9 % 7 = 2 and uses mask 98.
					chars[index] = (char) ( chars[index] ^ ( key ^ mask ) );
					index++;
				}
			}
		}
	}
	
	
	/**
	 * Returns true only when statusPanel reports a valid path and itemList holds at least one
	 * name. An exception from either widget is logged and counts as not acceptable.
	 */
	protected boolean canAccept()
	{
		try
		{
			if ( !statusPanel.hasValidPath() )
				{ return false; }
			
			if ( itemList.getFileNames().size() < 1 )
				{ return false; }
			
			return true;
		}
		catch ( Exception x )
			{ ExceptionMonitor.add( x ); }
		
		return false;
	}
	
	public FileSelectionDialog()
	{
		try
		{
			getContentPane().setLayout( new BorderLayout() );
			
			LinearLayoutWidget		layout = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, null );
			
			layout.addComponent( statusPanel, 0 );
			
			// The home subdirectory named by strings[6] is the chooser's starting path.
			String	path = SharedApplicationData.singleton().homeSubDirectory( strings[6] );
				
			directoryChooser = new FileChooserWidget( true, 3, strings[5], this );
			directoryChooser.setPath( path );
			
			layout.addComponent( directoryChooser, 0 );
			
			LinearLayoutWidget		row = layout.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null, 0 );
			
			row.addComponent( pathField, 10 );
			row.addComponent( optionsWidget, 10 );
			layout.addComponent( itemList, 10 );
			
			LinearLayoutWidget		widget = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null );
			
			widget.addComponent( closeButton, 0 );
			widget.addComponent( okButton, 0 );
			
			closeButton.addActionListener( this );
			okButton.addActionListener( this );

			widget.addStretch( 10 );
			
			// strings[4] and strings[2] serve as BorderLayout constraint names for the form and
			// the button row.
			getContentPane().add( layout, strings[4] );
			getContentPane().add( widget, strings[2] );
			
			// Because the dialog is application-modal, setVisible(true) below blocks until
			// dispose() closes it, so a caller reads accepted after the constructor returns.
			setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
			setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
			setSize( 650, 700 );
			setTitle( strings[0] );
			setLocationRelativeTo( null ); // Center on screen
			setVisible( true );
			requestFocus();
		}
		catch ( Exception x )
			{ ExceptionMonitor.add( x ); }
	}
	
	public void handleGenericObjectListener( Object sender, Object args )
	{
	}

	@Override
	public void actionPerformed( ActionEvent x )
	{
		try
		{
			// The close button disposes without setting accepted, so it stays false.
			if ( x.getSource() == closeButton )
				{ dispose(); }
			else if ( x.getSource() == okButton )
			{
				// A failed check returns with the dialog still open, letting the user correct the
				// path or the list and press OK again.
				if ( !canAccept() )
					{ return; }
				accepted = true;
				dispose();
			}
		}
		catch ( Exception xx )
			{ ExceptionMonitor.add( xx ); }
	}
	
}
