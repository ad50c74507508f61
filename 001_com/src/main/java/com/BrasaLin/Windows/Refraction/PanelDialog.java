package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class PanelDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, RebinPanel.PageListener
{
	protected RebinPanel				panel;
	protected int						state = 0;
	
	public PanelDialog( boolean sync, boolean oneshot )
	{
		try
		{
			panel = new RebinPanel( sync, this, oneshot );
			
			getContentPane().setLayout( new BorderLayout() );
			getContentPane().add( panel, strings[0] );
			
			setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
			setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
			setSize( 650, 750 );
			setTitle( strings[2] );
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
	}

	@Override
	public void onCancel( RebinPanel sender )
	{
		try
		{
			dispose();
		}
		catch ( Exception x )
		{
			ExceptionMonitor.add( x );
		}
	}

	@Override
	public void onComplete( RebinPanel sender )
	{
		try
		{
			System.out.println( strings[1] );
			dispose();
		}
		catch ( Exception x )
		{
			ExceptionMonitor.add( x );
		}
	}
	
	private static final String[]		strings;
	
	// Decodes the dialog's string table
	static
	{
		String[]	decoded = new String[3];
		int			count = 0;
		String		source = "";
		int			sourceLength = "".length();
		char		chunkLength = '\u0006';
		int			position = -1;
		
		outer:
		while ( true )
		{
			if ( sourceLength == 0 ) { strings = decoded; break; }
			position++;
			char[]	chars = source.substring( position, position + chunkLength ).toCharArray();
			int		key = 65;
			int		index = 0;
			
			while ( true )
			{
				if ( chars.length <= index )
				{
					String	value = new String( chars ).intern();
					
					decoded[count++] = value;
					if ( ( position += chunkLength ) < sourceLength )
					{
						chunkLength = source.charAt( position );
						break;
					}
					strings = decoded;
					break outer;
				}
				
				int		mask;
				
				switch ( index % 7 )
				{
					case 0:
						mask = 22;
						break;
					case 1:
						mask = 52;
						break;
					case 2:
						mask = 6;
						break;
					case 3:
						mask = 59;
						break;
					case 4:
						mask = 75;
						break;
					case 5:
						mask = 83;
						break;
					default:
						mask = 61;
						break;
				}
				
				chars[index] = (char) ( chars[index] ^ ( key ^ mask ) );
				index++;
			}
		}
	}
}
