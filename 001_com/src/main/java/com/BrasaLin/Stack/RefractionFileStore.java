package com.BrasaLin.Stack;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class RefractionFileStore 
{
   protected boolean loaded = false;
   protected String prefix;
   protected Guard headerGrid;
   protected Guard geometryGrid;
   protected String dataPath;
   protected ParameterTree parameters = new ParameterTree();
   protected int traceCount;
   protected int sampleCount;
   protected int columnCount;
   protected float sampleInterval;
   protected float firstSampleCoord;
   
   public boolean getLoaded() { return loaded; }
   public void open( String prefix )
   {
      try
      {
      	loaded = false;
      	this.prefix = prefix;
         String headerFile;
         String dataFile;
         String parameterFile;

         dataPath = this.prefix + strings[19];
         headerFile = prefix + strings[0];
         headerGrid = new Guard( headerFile );
         dataFile = prefix + strings[11];
         geometryGrid = new Guard( dataFile );
         parameterFile = prefix + strings[10];
         parameters.read( parameterFile );
         
         firstSampleCoord = (float) parameters.double_get( strings[6] );
         sampleInterval = (float) parameters.double_get( strings[8] );
         traceCount = parameters.int_get( strings[2] );
         sampleCount = parameters.int_get( strings[22] );
         columnCount = parameters.int_get( strings[16] );

         loaded = true;		
      }
      catch ( Exception e )
      {
         ExceptionMonitor.add( e );
      }
   }
   public int fillGrid( int column, Guard grid, int inline )
   {
      int uiQuery = ProgressListener.secondaryFlag();
      try
      {
         if ( !loaded )
            return 0;
         String dataFile;
         dataFile = dataPath + "" + Integer.toString( inline ) + strings[15];
         if ( !Tools_FileSystem.exists_file( dataFile ) )
            return 0;
         int size = 4 * traceCount * columnCount;
         ByteBuffer buffer = ByteBuffer_Shared.buffer( 1, size );
         RandomAccessFile rafile = new RandomAccessFile( dataFile, strings[9] );
         rafile.read( buffer.array(), 0, size );
         rafile.close();
         int point = 0;
         for ( int t = 0; t < traceCount; t++ )
         {
            int position = 4 * t * columnCount;
            position += 4 * ( 2 + column );
            double x = geometryGrid.getWorldX( inline, firstCrossline() + t );
            double y = geometryGrid.getWorldY( inline, firstCrossline() + t );
            float picktime = buffer.getFloat( position );
            if ( uiQuery != 0 )
               return picktime > 1.0f ? 1 : picktime == 1.0f ? 0 : -1;
            if ( picktime > 1.0 )
            {
               grid.addPoint( x, y, picktime, 1.0f );
               point++;
            }
         }
         return point;
      }
      catch ( Exception e )
      {
         ExceptionMonitor.add( e );
      }
      return 0;
   }
   public Guard buildGrid( int column )
   {
      int uiQuery = ProgressListener.primaryFlag();
      try
      {
         Guard grid = RefractionSession.getInstance().createGuard();
         int inline;
         int point;

         grid.clear();
         point = 0;
         for ( inline = firstInline(); inline <= lastInline(); inline++ )
         {
            point += fillGrid( column, grid, inline );
            if ( uiQuery == 0 )
               return grid;
         }
         if ( point < 1 )
            return null;
         grid.apply( 4 );
         grid.prepare();
         return grid;
      }
      catch ( Exception e )
      {
         ExceptionMonitor.add( e );
      }
      return null;
   }
   public void populateEnsemble( Ensemble ensemble, int inline )
   {
      int uiQuery = ProgressListener.primaryFlag();
      try
      {
         int traceIndex;
         Column_Abstract header;
         EnsembleTrace trace;
         int entries[] = new int[ 6 ];
         if ( !loaded )
            return;
         String dataFile;
         dataFile = dataPath + "" + Integer.toString( inline ) + strings[15];
         if ( !Tools_FileSystem.exists_file( dataFile ) )
            return;
         int size = 4 * traceCount * columnCount;
         ByteBuffer buffer = ByteBuffer_Shared.buffer( 0, size );
         RandomAccessFile rafile = new RandomAccessFile( dataFile, strings[9] );
         rafile.read( buffer.array(), 0, size );
         rafile.close();
         int numlayers = 4;
         entries[0] = ensemble.dictionary().addEntry( strings[13], strings[18], DataType.Double );
         entries[1] = ensemble.dictionary().addEntry( strings[7], strings[1], DataType.Double );
         for ( int tboffset = 0; tboffset < numlayers; tboffset++ ) 
         {
        	 String layertitle = Pecos.getColNameHorizon( tboffset+1 );
        	 // one dictionary entry per horizon
        	 entries[ tboffset+2 ] = ensemble.dictionary().addEntry( strings[7], layertitle, DataType.Double ); 
            if ( uiQuery == 0 ) break;
         }
		for ( traceIndex = 0; traceIndex < traceCount; traceIndex++ )
		{
			trace = ensemble.trace( traceIndex );
			header = trace.header();
			int position = 4 * traceIndex * columnCount;
			if ( uiQuery == 0 )
				return;
			// copy the horizon header values back into the file buffer
			for ( int h_index=2; h_index < entries.length; h_index++ ) {
				float value_from_header = header.getFloat( entries[h_index] ); 
				buffer.putFloat( position + 4 * h_index, value_from_header );
			}
		}
         rafile = new RandomAccessFile( dataFile, strings[9] );
         rafile.write( buffer.array(), 0, size );
         rafile.close();
      }
      catch ( Exception e )
      {
         ExceptionMonitor.add( e );
      }
   }
   public float meanAbsolute( float array[] )
   {
      int uiQuery = ProgressListener.primaryFlag();
      try
      {
         float total;
         
         total = 0.0f;
         for ( int i = 0; i < array.length; i++ )
         {
            total += Math.abs( array[i] );
            if ( uiQuery == 0 )
               return total;
         }
         total /= (float)array.length;
         return total;
      }
      catch ( Exception e )
      {
         ExceptionMonitor.add( e );
      }
      return 0.0f;
   }
   public void clearColumn( int column )
   {
      int uiQuery = ProgressListener.secondaryFlag();
      try
      {
         for ( int inline = firstInline(); inline <= lastInline(); inline++ )
         {
            clearTraceColumn( column, inline );
            if ( uiQuery != 0 ) break;
         }
      }
      catch ( Exception e )
      {
         ExceptionMonitor.add( e );
      }
   }
   public void clearTraceColumn( int column, int traceIndex )
   {
      int uiQuery = ProgressListener.secondaryFlag();
      try
      {
         int traceIndex2;
         if ( !loaded )
            return;
         String dataFile;
         dataFile = dataPath + "" + Integer.toString( traceIndex ) + strings[5];
         if ( !Tools_FileSystem.exists_file( dataFile ) )
            return;
         int size = 4 * traceCount * columnCount;
         ByteBuffer buffer = ByteBuffer_Shared.buffer( 1, size );
         RandomAccessFile rafile = new RandomAccessFile( dataFile, strings[20] );
         rafile.read( buffer.array(), 0, size );
         rafile.close();
         for ( traceIndex2 = 0; traceIndex2 < traceCount; traceIndex2++ )
         {
            int position = 4 * traceIndex2 * columnCount;
            position += 4 * ( 2 + column );
            buffer.putFloat( position, -9999.0f );
            if ( uiQuery != 0 )
               return;
         }
         rafile = new RandomAccessFile( dataFile, strings[9] );
         rafile.write( buffer.array(), 0, size );
         rafile.close();
      }
      catch ( Exception e )
      {
         ExceptionMonitor.add( e );
      }
   }
   public Ensemble loadEnsemble( int inline )
   {
      int uiQuery = ProgressListener.secondaryFlag();
      try
      {
         int traceIndex;
         Column_Abstract header;
         EnsembleTrace trace;
         Ensemble ensemble = new Ensemble();
         if ( !loaded )
            return ensemble;
         String headerFile, dataFile;
         headerFile = dataPath + "" + Integer.toString( inline ) + strings[12];
         dataFile = dataPath + "" + Integer.toString( inline ) + strings[15];
         if ( !Tools_FileSystem.exists_file( headerFile ) )
            return ensemble;
         if ( !Tools_FileSystem.exists_file( dataFile ) )
            return ensemble;
         int hsize = 4 * traceCount * sampleCount;
         int dsize = 4 * traceCount * columnCount;
         ByteBuffer hbuffer = ByteBuffer_Shared.buffer( 0, hsize );
         ByteBuffer dbuffer = ByteBuffer_Shared.buffer( 1, dsize );
         RandomAccessFile brahfile = new RandomAccessFile( headerFile, strings[9] );
         brahfile.read( hbuffer.array(), 0, hsize );
         brahfile.close();
         RandomAccessFile dafile = new RandomAccessFile( dataFile, strings[9] );
         dafile.read( dbuffer.array(), 0, dsize );
         dafile.close();
         float array[] = new float[sampleCount];
         int columnIndex = ensemble.dictionary().addEntry( strings[7], strings[23], DataType.Int );
         int traceIndexEntry = ensemble.dictionary().addEntry( strings[7], strings[17], DataType.Int );
         int xEntry = ensemble.dictionary().addEntry( strings[7], strings[14], DataType.Double );
         int yEntry = ensemble.dictionary().addEntry( strings[7], strings[21], DataType.Double );
         int numlayers = 4;
         int second_array_len = numlayers + 2;
         int entries[] = new int[second_array_len];
         entries[0] = ensemble.dictionary().addEntry( strings[7], strings[4], DataType.Double);
         entries[1] = ensemble.dictionary().addEntry( strings[7], strings[3], DataType.Double);
         for (int tboffset=0; tboffset < numlayers; tboffset++) 
         {
        	 String layertitle = Pecos.getColNameHorizon( tboffset+1 );
        	 // one dictionary entry per horizon
        	 entries[tboffset+2] = ensemble.dictionary().addEntry( strings[7], layertitle, DataType.Double ); 
            if ( uiQuery != 0 ) break;
         }
         
         float minimum = Float.MAX_VALUE;
         float maximum = Float.MIN_VALUE;
         
         for ( traceIndex = 0; traceIndex < traceCount; traceIndex++ )
         {
            trace = ensemble.addTrace();
            header = trace.header();
            header.putInt( columnIndex, inline );
            header.putInt( traceIndexEntry, firstCrossline() + traceIndex );

            double xcoord = geometryGrid.getWorldX( inline, firstCrossline() + traceIndex );
            double ycoord = geometryGrid.getWorldY( inline, firstCrossline() + traceIndex );
            header.putDouble( xEntry, xcoord );
            header.putDouble( yEntry, ycoord );
            
            int position_temp = 4 * traceIndex * sampleCount;
            if ( uiQuery != 0 )
               return ensemble;
            for ( int k = 0; k < sampleCount; k++ )
            {
               array[k] = hbuffer.getFloat( position_temp + 4 * k );
            }
            int position = 4 * traceIndex * columnCount;
            for ( int i=0; i<second_array_len; i++ ) {
               float value_from_file = dbuffer.getFloat( position + 4 * i );
               header.putDouble( entries[i], value_from_file );                   
            }

            float meanharmonic = meanAbsolute( array );
            minimum = Math.min( minimum, meanharmonic );
            maximum = Math.max( maximum, meanharmonic );
            trace.data().insertArray( array, sampleCount );
            trace.data().setFirstSampleCoord( firstSampleCoord );
            trace.data().setSampleInterval( sampleInterval );
         }
         ensemble.pickPlotData().add( Pecos.getColNameHorizon( 1 ), Color.black, 5, Java2D_PointSymbol.FilledSquare );
         ensemble.pickPlotData().add( Pecos.getColNameHorizon( 2 ), Color.magenta, 5, Java2D_PointSymbol.FilledSquare );
         ensemble.pickPlotData().add( Pecos.getColNameHorizon( 3 ), Color.cyan, 5, Java2D_PointSymbol.FilledSquare );
         ensemble.pickPlotData().add( Pecos.getColNameHorizon( 4 ), Color.black, 5, Java2D_PointSymbol.FilledSquare );
         return ensemble;
      }
      catch ( Exception e )
      {
         ExceptionMonitor.add( e );
      }
      return null;
   }
   public int firstCrossline() { return geometryGrid.crosslineMin(); }
   public int firstInline() { return geometryGrid.inlineMin(); }
   public int lastInline() { return geometryGrid.inlineMax(); }
   public Guard getGeometryGrid() { return geometryGrid; }
   
   private static final String[] strings;
   static
   {
      // decodes the packed string table: two blocks of length-prefixed chunks
      String[] strs = new String[24];
      int ss = 0;

      String s = "";
      int len = s.length();
      char mask = '\r';
      int offset = -1;
      int seed = 51;
      boolean secondBlock = false;

      while ( len > 0 )
      {
         offset++;
         char[] chars = s.substring( offset, offset + mask ).toCharArray();
         for ( int b = 0; b < chars.length; b++ )
         {
            int d;
            switch ( b % 7 )
            {
            case 0: d = 73; break;
            case 1: d = 12; break;
            case 2: d = 74; break;
            case 3: d = 116; break;
            case 4: d = 55; break;
            case 5: d = 4; break;
            default: d = 60;
            }
            chars[b] = (char)( chars[b] ^ ( seed ^ d ) );
         }
         strs[ss++] = new String( chars ).intern();

         if ( ( offset += mask ) < len )
         {
            mask = s.charAt( offset );
            continue;
         }
         if ( secondBlock )
            break;
         s = "";
         len = s.length();
         mask = '\u000f';
         offset = -1;
         seed = 46;
         secondBlock = true;
      }

      strings = strs;
   }
}
