package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionManager;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class DelayTimeDialog2 extends JDialog implements ActionListener, GenericObjectListener.Listener, ClipboardOwner

{
	protected boolean 				standalone								=	false ;
	
	protected RefractionSession		app										;
	protected DelayTimeSettings			session									;
	protected DelayTimeList				delayTimes								;
	protected DelayTimeType				table									;
	protected JLabel					statusLabel								=	new JLabel( "", SwingConstants.CENTER ) ;
	protected JButton					applyButton								=	new JButton( messages[ 11 ] ) ;
	protected JButton					cancelButton							=	new JButton( messages[ 6 ] ) ;
	protected JButton					saveAsButton							=	new JButton( messages[ 7 ] ) ;
	protected JButton					openButton								=	new JButton( messages[ 12 ] ) ;
	protected JButton					importButton							=	new JButton( messages[ 14 ] ) ;
	protected JButton					copyButton								=	new JButton( messages[ 4 ] ) ;
	protected JButton					exportButton							=	new JButton( messages[ 18 ] ) ;
	protected JButton					loadButton								=	new JButton( messages[ 3 ] ) ;
	protected JButton					appendButton							=	new JButton( messages[ 2 ] ) ;
	
	public boolean						changed									=	false ;



// ==========------------------------------------------------------------	

public DelayTimeDialog2( 	DelayTimeType.DelayTimeKind	kind	,
						boolean				standalone	)
{
	
	try
	{
		this.standalone	=	standalone ;
		
		this.app			=	RefractionSession.getInstance() ;
		session			=	app.getDelayTimeSettings() ;
		String	path	=	session.getDelayTimeFileName() ;
		delayTimes		=	new DelayTimeList() ;
		delayTimes.open( path ) ;
		delayTimes.addListener( this ) ;
		
		Container	cp	=	getContentPane() ;
		cp.setLayout( new BorderLayout() ) ;
		table	=	new DelayTimeType( delayTimes, kind ) ;
		
		Tools_FontChanger.changeSizeOfFont( statusLabel, 2 ) ;
		
		LinearLayoutWidget	layout	=new LinearLayoutWidget(	LinearLayoutWidget.Direction.Horizontal	,
																3								,
																null											) ;
		layout.addComponent( applyButton	, 0 ) ;
		layout.addComponent( cancelButton	, 0 ) ;
		layout.addComponent( statusLabel	, 10) ;
		layout.addComponent( saveAsButton	, 0 ) ;
		layout.addComponent( openButton		, 0 ) ;
		layout.addComponent( importButton	, 0 ) ;
		layout.addComponent( exportButton	, 0 ) ;
		layout.addComponent( copyButton		, 0 ) ;
		layout.addComponent( loadButton		, 0 ) ;
		layout.addComponent( appendButton	, 0 ) ;

		applyButton.addActionListener( this ) ;
		cancelButton.addActionListener( this ) ;
		saveAsButton.addActionListener( this ) ;
		openButton.addActionListener( this ) ;
		importButton.addActionListener( this ) ;
		copyButton.addActionListener( this ) ;
		exportButton.addActionListener( this ) ;
		loadButton.addActionListener( this ) ;
		appendButton.addActionListener( this ) ;
		
		cp.add( table	, messages[ 17 ] ) ;
		cp.add( layout	, messages[ 0 ] ) ;
		
		refreshState() ;
		
		setModalityType( Dialog.ModalityType.APPLICATION_MODAL ) ;
		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE ) ;
		setSize( 1150, 850 ) ;
		setTitle( messages[ 15 ] ) ;
		setLocationRelativeTo( null ) ;
		setVisible( true ) ;
		requestFocus() ;
	}
	catch ( Exception e )
	{	ExceptionMonitor.add( e ) ;
	}
}















// ==========------------------------------------------------------------	

protected boolean refreshState()

{
	RefractionSession[]	a	=	DelayTimeBase.getSessions() ;
	try
	{
		applyButton.setEnabled( false ) ;
		
		int	nDelayTimes	=	delayTimes.getLayerCount() ;
		if ( nDelayTimes < 1 )
		{	
			statusLabel.setForeground( Color.RED ) ;
			statusLabel.setText( messages[ 9 ] ) ;
			return false ;
		}
		
		// with no sessions only the first entry is checked, and its result stands as the overall state
		int		i		=	1 ;
		boolean	valid	;
		while ( true )
		{	
			if ( i >= nDelayTimes )
			{	valid	=	delayTimes.isConsistent() ;
				break ;
			}
			valid	=	delayTimes.isEntryValid( i ) ;
			if ( a == null )
			{	break ;
			}
			if ( ! valid )
			{	
				statusLabel.setForeground( Color.RED ) ;
				statusLabel.setText( messages[ 5 ] + Integer.toString( nDelayTimes ) + messages[ 1 ] + Integer.toString( i ) ) ;
				return false ;
			}
			i++ ;
		}
		
		if ( ! valid )
		{	
			statusLabel.setForeground( Color.RED ) ;
			statusLabel.setText( delayTimes.errorMessage ) ;
			return false ;
		}
		
		statusLabel.setForeground( Color.BLUE ) ;
		statusLabel.setText( messages[ 10 ] ) ;
		applyButton.setEnabled( true ) ;
		return true ;
	}
	catch ( Exception e )
	{	ExceptionMonitor.add( e ) ;
		return false ;
	}
}















// ==========------------------------------------------------------------	

public void handleGenericObjectListener( Object source, Object arg )

{
	try
	{
		if ( source != delayTimes )
		{	return ;
		}
		
		refreshState() ;
		return ;
	}
	catch ( Exception e )
	{	ExceptionMonitor.add( e ) ;
		return ;
	}
}















// ==========------------------------------------------------------------	

@Override public void lostOwnership( Clipboard clipboard, Transferable contents )

{
}
















// ==========------------------------------------------------------------	
 
protected void copyScreenshot()

{
	try
	{
		Rectangle bounds = getBounds();        
		Robot robot = new Robot();
		BufferedImage bi = robot.createScreenCapture(bounds);    
		ImageTransferable	it	=	new ImageTransferable( bi ) ;
		Clipboard			cb	= Toolkit.getDefaultToolkit().getSystemClipboard() ;
		cb.setContents( it, this ) ;
	}
	catch ( Exception e )
	{	ExceptionMonitor.add( e ) ;
	}
}


























// ==========------------------------------------------------------------	

public void actionPerformed( ActionEvent e ) 

{
	RefractionSession[]	a	=	DelayTimeBase.getSessions() ;
	try
	{
		changed	=	false ;
		
		if (	e.getSource() == copyButton )
		{	
			copyScreenshot() ;
			return ;
		}
		if (	e.getSource() == loadButton )
		{	
			String	fileName	=	Tools_Chooser.getFileName() ;
			if ( fileName == null )
			{	return ;
			}
			delayTimes.load( fileName ) ;
			table.reloadTable() ;
			
			refreshState() ;
			return ;
		}
		
		if (	e.getSource() == appendButton )
		{	
			String	fileName	=	Tools_Chooser.getFileName() ;
			if ( fileName == null )
			{	return ;
			}
			delayTimes.append( fileName ) ;
			return ;
		}
		
		if (	e.getSource() == exportButton )
		{	
			String	fileName	=	Tools_Chooser.getFileName() ;
			if ( fileName == null )
			{	return ;
			}
			delayTimes.exportFile( fileName ) ;
			table.reloadTable() ;
			
			refreshState() ;
			return ;
		}
		
		if (	e.getSource() == importButton )
		{	
			String	fileName	=	Tools_Chooser.getFileName() ;
			if ( fileName == null )
			{	return ;
			}
			else
			{
				delayTimes.importFile( fileName ) ;
				table.reloadTable() ;
			}
			
			refreshState() ;
			return ;
		}
		
		if (	e.getSource() == openButton )
		{	
			String	fileName	=	Tools_Chooser.getFileName() ;
			if ( fileName == null )
			{	return ;
			}
			delayTimes.open( fileName ) ;
			table.reloadTable() ;
			
			refreshState() ;
			return ;
		}
		
		if (	e.getSource() == saveAsButton )
		{
			String	fileName	=	Tools_Chooser.getSaveFileName( null ) ;
			if ( fileName != null )
			{
				fileName	=	Tools_Strings.confirmSuffix( fileName, messages[ 16 ] ) ;
				delayTimes.saveAs( fileName ) ;
			}
			return ;
		}
		
		if (	e.getSource() == applyButton )
		{
			table.stopEditing() ;
			
			session.setDelayTimeList( delayTimes ) ;
			
			if ( standalone )
			{	;
			}
			else
			{	
				int	r	=	JOptionPane.showConfirmDialog( null, messages[ 8 ], "", JOptionPane.YES_NO_OPTION ) ;
				if ( r == JOptionPane.YES_OPTION )
				{	
					session.applyChanges() ;
					if ( a == null )
					{	session.discardChanges() ;
						session.reload() ;
					}
				}
				else
				{	
					session.discardChanges() ;
					session.reload() ;
				}
				session.save() ;
				
				r	=	JOptionPane.showConfirmDialog( null, messages[ 13 ], "", JOptionPane.YES_NO_OPTION ) ;
				if ( r == JOptionPane.YES_OPTION )
				{	new TraceScanDialog() ;
				}
				
				Messenger.broadcast( Messenger.Message.ColumnsModified, null, null ) ;
			}
			
			changed	=	true ;
			dispose() ;
			RefractionSession.getInstance().getDisplay().refresh() ;
			table.release() ;
			
			if ( standalone )
			{	;
			}
			else
			{	RefractionManager.getInstance().checkDelayTime() ;
			}
			return ;
		}
		
		if (	e.getSource() == cancelButton )
		{
			dispose() ;
			RefractionSession.getInstance().getDisplay().refresh() ;
			table.release() ;
			return ;
		}
	}
	catch ( Exception ex )
	{	ExceptionMonitor.add( ex ) ;
	}
} 
















// ==========------------------------------------------------------------	

private class ImageTransferable  implements Transferable 

// ==========------------------------------------------------------------	

{
  Image image ;

// ==========------------------------------------------------------------	

  public ImageTransferable ( Image image ) 

  {	this.image = image ;
  }

// ==========------------------------------------------------------------	

  @Override public Object getTransferData( DataFlavor flavor )
		throws UnsupportedFlavorException, IOException 
  {
    if ( flavor.equals( DataFlavor.imageFlavor ) && image != null )
    {	return image ;
    }
    else 
    {	
		throw new UnsupportedFlavorException( flavor ) ;
    }
  }

// ==========------------------------------------------------------------	

  @Override public DataFlavor[] getTransferDataFlavors() 

  {	DataFlavor[]	flavors	=	new DataFlavor[ 1 ] ;
  
    flavors[ 0 ] = DataFlavor.imageFlavor;
    return flavors;
  }

// ==========------------------------------------------------------------	

  @Override public boolean isDataFlavorSupported( DataFlavor flavor ) 

  {	DataFlavor[]		flavors	=	getTransferDataFlavors() ;
  	RefractionSession[]	a		=	DelayTimeBase.getSessions() ;
  
    for ( int i=0; i<flavors.length; i++ )
	{
      boolean	rValue	=	flavor.equals( flavors[ i ] ) ;
      if ( a == null )
	  {	return rValue ;
	  }
      if ( rValue )
	  {	return true ;
	  }
    }

    return false ;
  }
}	// closes ImageTransferable









// ==========------------------------------------------------------------	
  private static final String[] messages ;

  // decodes the encoded text table: length-prefixed chunks, each XOR-masked
  static
  {
	String[]	decoded		=	new String[ 19 ] ;
	int			count		=	0 ;
	String		data		=	"" ;
	int			length		=	"".length() ;
	char		chunkLength	=	'\u0005' ;
	int			pos			=	-1 ;
	boolean		secondPart	=	false ;
	
	while ( length > 0 )
	{
		pos++ ;
		char[]	chars	=	data.substring( pos, pos + chunkLength ).toCharArray() ;
		for ( int i = 0; i < chars.length; i++ )
		{
			int	mask ;
			switch ( i % 7 )
			{
				case 0:		mask	=	67 ;	break ;
				case 1:		mask	=	77 ;	break ;
				case 2:		mask	=	9 ;		break ;
				case 3:		mask	=	90 ;	break ;
				case 4:		mask	=	40 ;	break ;
				case 5:		mask	=	53 ;	break ;
				default:	mask	=	47 ;	break ;
			}
			chars[ i ]	=	(char) ( chars[ i ] ^ ( 41 ^ mask ) ) ;
		}
		decoded[ count++ ]	=	new String( chars ).intern() ;
		
		if ( ( pos += chunkLength ) < length )
		{	chunkLength	=	data.charAt( pos ) ;
			continue ;
		}
		if ( secondPart )
		{	break ;
		}
		data		=	"" ;
		length		=	"".length() ;
		chunkLength	=	'\u0006' ;
		pos			=	-1 ;
		secondPart	=	true ;
	}
	messages	=	decoded ;
  }

}
