package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EikonalShiftWorker
        extends EnsembleWorker_Base
        implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
	protected Ensemble ensemble = null;
	protected float[]  shifts = null;

	protected LinearLayoutWidget      layout;
	protected ComboStringListWrapper  directoryCombo;
	protected JButton                 refreshButton;

	protected com.BrasaLin.Refraction.Eikonal2D.EikonalTraveltimes eikonal;
	protected boolean                     updating = true;
	protected int                         shotIndex = -9999;

	private static final String[] STRINGS;

	//  decodes the string table used by this worker
	static
	{
		String[] decoded = new String[27];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
		        .length();
		char chunkLength = '\u0005';
		int pos = -1;
		outer: while ( true )
		{
			if ( encodedLength == 0 ) { STRINGS = decoded; break outer; }
			int key = 122;
			pos++;
			String chunk = encoded.substring( pos, pos + chunkLength );
			int pass = -1;
			while ( true )
			{
				int passCopy = pass;
				int passUnused = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int keyCopy = key;
				int index = 0;
				while ( true )
				{
					int remaining = charCount;
					char[] bufferAlias = buffer;
					int keyAlias = keyCopy;
					charCount = remaining;
					if ( remaining <= index )
					{
						String result = new String( buffer ).intern();
						int countCopy = charCount;
						switch ( passCopy )
						{
							case 0:
								decoded[count++] = result;
								if ( (pos += chunkLength) < encodedLength )
								{
									chunkLength = encoded.charAt( pos );
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = result;
								if ( (pos += chunkLength) < encodedLength )
								{
									chunkLength = encoded.charAt( pos );
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\b';
								pos = -1;
								break;
						}
						key = 46;
						pos++;
						chunk = encoded.substring( pos, pos + chunkLength );
						pass = 0;
						break;
					}
					char[] target = buffer;
					int mixKey = keyCopy;
					int at = index;
					char original = target[at];
					int mask;
					switch ( index % 7 )
					{
						case 0:
							mask = 77;
							break;
						case 1:
							mask = 120;
							break;
						case 2:
							mask = 105;
							break;
						case 3:
							mask = 82;
							break;
						case 4:
							mask = 103;
							break;
						case 5:
							mask = 125;
							break;
						default:
							mask = 91;
							break;
					}
					target[at] = (char) (original ^ (mixKey ^ mask));
					index++;
				}
			}
		}
	}

	public EikonalShiftWorker()
	{
		try
		{
			editable            = true;
			category            = STRINGS[17];
			description         = STRINGS[21];
			title               = STRINGS[9];
			acceptsInput       = true;
			enabled             = true;
		}
		catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
	}

	@Override public String uniqueID()
	{
		return STRINGS[18];
	}

	@Override public void handleMessenger( Messenger.Message message, Object source, Object params )
	{
	}

	@Override public void handleGenericObjectListener( Object sender, Object info )
	{
		try
		{
			if ( sender == directoryCombo )
			{
				if ( updating == false )
				{
					String dir = directoryCombo.getSelectedString();
					parameters.string_put( STRINGS[12], dir );
					loadModel();
					broadcast( this, STRINGS[25] );
				}
			}
		}
		catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
	}

	protected void refreshDirectories()
	{
		try
		{
			updating = true;
			RefractionSession session = RefractionSession.getInstance();
			String tableDir = session.getPath( STRINGS[14] );
			ArrayList<String> subdirectories = Tools_FileSystem.subdirectories( tableDir, false );
			directoryCombo.setStringArray( subdirectories );

			//  set preferred value of the combo
			String dir = parameters.string_get( STRINGS[12], "" );
			if ( dir.length() > 1 )
				directoryCombo.setPreferredSelected( dir );

			//  no model loaded yet, store the selected directory and load the model
			if ( directoryCombo.getItemCount() >= 1 )
			{
				if ( eikonal == null )
				{
					dir = directoryCombo.getSelectedString();
					parameters.string_put( STRINGS[12], dir );
					loadModel();
					broadcast( this, STRINGS[23] );
				}
			}

			updating = false;
		}
		catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
	}

	protected void loadModel()
	{
		try
		{
			eikonal = null;
			shotIndex = -9999;

			String dir = parameters.string_get( STRINGS[12], "" );
			if ( dir.length() < 1 )
				return;

			eikonal = new com.BrasaLin.Refraction.Eikonal2D.EikonalTraveltimes( dir );
			if ( eikonal.isValid() == false )
				eikonal = null;
		}
		catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
	}

	@Override public void actionPerformed( ActionEvent evt )
	{
		try
		{
			refreshDirectories();
		}
		catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
	}

	@Override public void handleParameterWidgetChanged( Object widget )
	{
	}

	@Override public void getParametersFromWidget()
	{
		try
		{
			if ( layout == null )
				return;

			if ( directoryCombo.getItemCount() < 1 )
				return;
			String dir = directoryCombo.getSelectedString();
			parameters.string_put( STRINGS[13], dir );
		}
		catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
	}

	@Override public boolean hasEditorWidget() { return true; }
	@Override public JComponent editorWidget() throws Exception
	{
		try
		{
			if ( layout == null )
			{
				layout = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, null );

				directoryCombo = new ComboStringListWrapper();
				directoryCombo.listener().addListener( this );

				JLabel text = new JLabel( STRINGS[7] );
				layout.addComponent( text, 0 );
				layout.createGapLabel( 15 );
				layout.addComponent( directoryCombo, 0 );
				refreshButton = layout.createButton( STRINGS[20], this, 0 );
				layout.addStretch( 10 );

				refreshDirectories();
				loadModel();
				Messenger.singleton().addListener( this );
			}

			return layout;
		}
		catch ( Exception ex )
{
    ExceptionMonitor.add(ex);
    throw ex;
}
	}

	@Override public void reloadEditorWidgetFromParams()
	{
	}

	@Override protected void work( Ensemble ensembleIn )  throws Exception
	{
		boolean cancel = ModelListener.isCancelled();
		try
		{
			ensemble = ensembleIn;
			if ( ensemble.traceCount() < 1 )
				return;

			if ( RefractionSession.getInstance().isReady() == false )
				return;
			if ( eikonal == null )
				loadModel();
			if ( eikonal == null )
			{
				statusMessage = STRINGS[15];
				workSucceeded = false;
				return;
			}

			//  require a shot ensemble
			int shotIndex = Tools_Ensemble.isShotEnsemble( ensembleIn );
			if ( shotIndex < 0 )
			{
				statusMessage = STRINGS[3];
				workSucceeded = false;
				return;
			}

			//  find needed header words
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int indexSX = dictionary.getEntryIndex( STRINGS[8], STRINGS[26] );
			int indexSY = ensemble.dictionary().getEntryIndex( STRINGS[1], STRINGS[22] );
			int indexSZ = ensemble.dictionary().getEntryIndex( STRINGS[1], STRINGS[6] );
			int indexSD = -9999;
			if ( ensemble.dictionary().containsEntry( STRINGS[1], STRINGS[11] ) )
				indexSD = ensemble.dictionary().getEntryIndex( STRINGS[1], STRINGS[16] );
			int indexRX = ensemble.dictionary().getEntryIndex( STRINGS[5], STRINGS[24] );
			int indexRY = ensemble.dictionary().getEntryIndex( STRINGS[10], STRINGS[4] );
			int indexRZ = ensemble.dictionary().getEntryIndex( STRINGS[10], STRINGS[2] );
			double sx = ensemble.trace( 0 ).header().getDouble( indexSX );
			double sy = ensemble.trace( 0 ).header().getDouble( indexSY );
			double sz = ensemble.trace( 0 ).header().getDouble( indexSZ );
			double sd = 0;
			if ( indexSD >= 0 )
				sd = ensemble.trace( 0 ).header().getDouble( indexSD );

			double maxOffset = Tools_Ensemble.maximumOffset( ensemble );

			//  select the shot
			eikonal.selectShot( -9999, sx, sy, sz, sd, maxOffset );
			if ( shotIndex != this.shotIndex )
				this.shotIndex = shotIndex;

			//  compute all the time shifts
			for ( int i = 0; i < ensemble.traceCount(); i++ )
			{
				EnsembleTrace trace = ensemble.trace( i );

				//  get the receiver coordinates
				double rx = trace.header().getDouble( indexRX );
				double ry = trace.header().getDouble( indexRY );
				double rz = trace.header().getDouble( indexRZ );

				//  get the traveltime for just one trace, subtracting from time of first sample
				float time = eikonal.traveltime( -9999, rx, ry, rz );
				if ( cancel == true )
					return;
				if ( time < 20000 )
					trace.data().addShiftToFirstSampleCoord( - time );
				if ( cancel == true )
					return;
			}
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
			workSucceeded = false;
			statusMessage = ex.getMessage();
		}
	}

	@Override public int outputCount()
	{
		return 1;
	}
	@Override public boolean outputValid( int idx ) throws Exception
	{
		if ( idx != 0 )
			return false;
		return ensemble != null;
	}
	@Override public String outputName( int idx ) throws Exception
	{
		if ( idx == 0 )
			return STRINGS[19];
		return STRINGS[0];
	}
	@Override public Ensemble output( int idx ) throws Exception
	{
		if ( idx == 0 )
			return ensemble;
        return null;
	}
}
