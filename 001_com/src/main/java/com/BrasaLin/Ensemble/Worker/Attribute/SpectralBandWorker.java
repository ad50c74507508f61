package com.BrasaLin.Ensemble.Worker.Attribute;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_ShortWindowAnalysis;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.SeriesStatistics;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SpectralBandWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	protected FFT_ShortWindowAnalysis fft = new FFT_ShortWindowAnalysis();
	protected Ensemble ensemble = null;
	protected float[] traceData = null;

	protected LinearLayoutWidget editorLayout;
	protected JTextField windowField;
	protected JTextField overlapField;
	protected JTextField band1LowField;
	protected JTextField band1HighField;
	protected JTextField band2LowField;
	protected JTextField band2HighField;

	protected SeriesStatistics bandStats = new SeriesStatistics();

	public SpectralBandWorker()
	{
		try
			{
			title = strings[9]; category = strings[2]; description = strings[13]; enabled = true;
			}
		catch(Exception e)
			{
			ExceptionMonitor.add( e );
			}
		}
	@Override
	public String uniqueID() {
		return strings[25];
		}
	public void handleParameterWidgetChanged(Object sender)
		{
		try
			{
			applyWidgetValues();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add( e );
			}
		}
	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			applyWidgetValues();
			}
		catch(Exception ee)
			{
			ExceptionMonitor.add( ee );
			}
		}
	protected void applyWidgetValues()
		{
		try
			{
			float band1Low = (float)Tools_Widget.extractDouble( band1LowField, 35.0, 0, 120 );
			float band1High = (float)Tools_Widget.extractDouble( band1HighField, 80.0, band1Low + 1, 240 );
			float band2Low = (float)Tools_Widget.extractDouble( band2LowField, 0.0, 0, 120 );
			float band2High = (float)Tools_Widget.extractDouble( band2HighField, 25.0, band2Low + 1, 240 );
			float window = (float)Tools_Widget.extractDouble( windowField, 64.0, 10, 1020 );
			float overlap = (float)Tools_Widget.extractDouble( overlapField, 12.0, 4, 100 );

			parameters.double_put( strings[10], window);
			parameters.double_put(strings[3], overlap);
			parameters.double_put(strings[6], band1Low);
			parameters.double_put(strings[26], band1High);
			parameters.double_put(   strings[16], band2Low);
			parameters.double_put(strings[30], band2High);
			broadcast( this, strings[7] );
			}
		catch(Exception e)
			{
			ExceptionMonitor.add( e );
			}
		}
	@Override
	public void getParametersFromWidget()
		{
		try
			{
			if( editorLayout == null) { return; }
			applyWidgetValues();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add( e );
			}
		}
	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception
		{
		getMarker();
		LinearLayoutWidget widget;
		try
			{
			if( editorLayout == null )
				{
				editorLayout = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, null );
				float window = (float)parameters.double_get( strings[10], 64.0 );
				float overlap = (float)parameters.double_get(   strings[3], 12.0 );
				float band1Low = (float)parameters.double_get(   strings[6], 35.0 );
				float band1High = (float)parameters.double_get( strings[26], 80.0 );
				float band2Low = (float)parameters.double_get( strings[16], 5.0 );
				float band2High = (float)parameters.double_get( strings[30], 25.0 );
				windowField = new JTextField( Float.toString( window ) );
				overlapField = new JTextField( Float.toString( overlap ) );
				band1LowField = new JTextField( Float.toString( band1Low ) );
				band1HighField = new JTextField( Float.toString( band1High ) );
				band2LowField = new JTextField( Float.toString( band2Low ) );
				band2HighField = new JTextField( Float.toString( band2High ) );
				windowField.addActionListener( this );
				overlapField.addActionListener( this );
				band1LowField.addActionListener( this );
				band1HighField.addActionListener( this );
				band2LowField.addActionListener( this );
				band2HighField.addActionListener( this );
				GridLayoutWidget grid = editorLayout.createGridLayoutWidget( 3, strings[12], 0 );
				grid.addSimple( 1, new JLabel( strings[14] ), windowField );
				grid.addSimple( 2, new JLabel( strings[11] ), overlapField );
				grid = editorLayout.createGridLayoutWidget( 3, strings[5], 0 );
				grid.addSimple( 1, new JLabel( strings[17] ), band1LowField );
				grid.addSimple( 2, new JLabel( strings[23] ), band1HighField );
				grid = editorLayout.createGridLayoutWidget( 3, strings[18], 0 );
				grid.addSimple( 3, new JLabel(    strings[8] ), band2LowField );
				grid.addSimple( 4, new JLabel( strings[21] ), band2HighField );
				editorLayout.addStretch( 10 );
				}
			widget = editorLayout;
			}
		catch(Exception e)
			{
			ExceptionMonitor.add( e );
			throw e;
			}
		if( RefractionSession.getFlags() != null ) { setMarker( "" ); }
		return widget;
		}
	protected void accumulateSpectrum(float[] data, float delta_freq, float minFreq, float maxFreq, boolean useDB)
		{
		String marker = getMarker();
		try
			{
			int i1 = (int)(0.5 + minFreq/delta_freq), i2 = (int)(0.5 + maxFreq/delta_freq);
			i1 = Math.max( 0, i1 );
			i2 = Math.min( i2, data.length/2 );
			bandStats.reset();
			for( int i = i1; i <= i2; i++ )
				{
				float v = data[i];
				if( marker == null ) { return; }
				if( useDB ) { v = (float)Math.log10( v ); }
				bandStats.add(i*delta_freq, v);
				}
			bandStats.compute();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add( e );
			}
		}
	protected float[] resizeArray(int rqstSize, float[] orig)
		{
		try
			{
			rqstSize = Math.max( 10, rqstSize );
			if( orig == null ) { return new float[rqstSize]; }
			if( orig.length == rqstSize ) return orig;
			return new float[rqstSize];
			}
		catch(Exception e)
			{
			ExceptionMonitor.add( e );
			return new float[rqstSize];
			}
		}

	protected void work(Ensemble e) throws Exception
		{
		String marker = getMarker();
		try
			{
			ensemble = e;
			parameters.int_get(    strings[0], 21 );
			float band1Low  = (float)parameters.double_get(    strings[6], 35.0 );
			float band1High = (float)parameters.double_get( strings[26], 80.0 );
			float band2Low  = (float)parameters.double_get( strings[16], 5.0 );
			float band2High = (float)parameters.double_get( strings[30], 25.0 );
			float window  = (float)parameters.double_get( strings[10], 64.0 );
			float overlap = (float)parameters.double_get(     strings[3], 12.0 );
			float[] band1Values = new float[10];
			float[] band2Values = new float[10];
			for( int trIndex = 0; trIndex < e.traceCount(); trIndex++ )
				{
				EnsembleTrace tr = e.trace( trIndex );
				if( marker == null ) { return; }
				if( !tr.hasData() ) { continue; }
				FloatArrayWrapper data = tr.data();
				band1Values = resizeArray( data.length(), band1Values );
				band2Values = resizeArray( data.length(), band2Values );
				traceData = resizeArray( data.length(), traceData );
				data.copyToArray( traceData );
				fft.insertTraceData( traceData, data.getFirstSampleCoord_WithShifts(),
										data.getSampleInterval() );
				fft.computeResampledTrace();
				fft.computeAllData( window,overlap, true );
				float[][] spectralAmpData = fft.fftAmp();
				for( int i = 0; i < data.length(); i++ )
					{
					accumulateSpectrum( spectralAmpData[i], fft.frequencyIncrement(),band1Low,band1High,false );
					band2Values[i] = (float) bandStats.secondResult;
					band1Values[i] = (float) bandStats.firstResult;
					}
				float delta = data.getSampleInterval();
				float start = data.getFirstSampleCoord_WithShifts();
				tr.putSupplementalData(strings[15], band1Values, delta, start );
				tr.putSupplementalData(strings[19], band2Values, delta, start );
				}
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add( ex );
			workSucceeded = false;
			statusMessage = ex.getMessage();
			}
		}
	public int outputCount() { return 1; }
	public boolean outputValid( int oIndex ) throws Exception {
		try {
			if( oIndex == 0 ) { return ensemble != null; }
			}
		catch( Exception e )
			{
			throw wrapException( e );
			}
		return false;
		}
	public String outputName( int oIndex ) throws Exception {
		try {
			switch( oIndex )
				{
				case 0: return strings[29];
				}
			}
		catch( Exception e )
			{
			throw wrapException( e );
			}
		return strings[24];
		}
	@Override
	public Ensemble output( int oIndex ) throws Exception {
		try {
			switch( oIndex )
				{
				case 0: return ensemble;
				}
			}
		catch( Exception e )
			{
			throw wrapException( e );
			}
		return null;
		}
	public void reloadEditorWidgetFromParams() {
		}
	private static final String[] strings;
	// Decodes the packed string table: two packed sections, each a run of length-prefixed chunks.
	static
		{
		String[] decoded = new String[31];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0006';
		int pos = -1;
		setMarker( "" );
		int key = 19;
		boolean secondSection = false;
		while( packedLength > 0 )
			{
			pos++;
			char[] chars = packed.substring( pos, pos + chunkLength ).toCharArray();
			for( int j = 0; j < chars.length; j++ )
				{
				int mask;
				switch( j % 7 )
					{
					case 0: mask = 111; break;
					case 1: mask = 105; break;
					case 2: mask = 20; break;
					case 3: mask = 104; break;
					case 4: mask = 44; break;
					case 5: mask = 103; break;
					default: mask = 90; break;
					}
				chars[j] = (char)(chars[j] ^ (key ^ mask));
				}
			decoded[count++] = new String( chars ).intern();
			if( (pos += chunkLength) < packedLength )
				{
				chunkLength = packed.charAt( pos );
				continue;
				}
			if( secondSection ) { break; }
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0007';
			pos = -1;
			key = 108;
			secondSection = true;
			}
		strings = decoded;
		}

	public static String getMarker() {
		return theMarker;
	}

	public static void setMarker(String theMarker) {
		SpectralBandWorker.theMarker = theMarker;
	}

	private static Exception wrapException(Exception e) {
		return e;
	}

	private static String theMarker;
}
