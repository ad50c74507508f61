/*
 * Stores a straight seismic line as evenly spaced stations, each backed by a binary file that
 * holds a 100-byte header followed by fixed-size trace records of 16-bit samples. The long
 * constructor lays out a new line and writes an empty file for each station, and the path
 * constructor rebuilds the same geometry from the index file that saveIndex writes. ingestEnsemble
 * bins traces into every station within the radius and queues quantised copies. flushTraces
 * appends those copies to the station files, and loadTraceHeaders decodes a station file back into
 * an Ensemble. The segment cache, the section image and the amplitude image are built from the
 * station list, recordSize and sampleCount, which all methods share.
 */
package com.BrasaLin.Seismic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Refraction.HeaderGeometryUpdater;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.EnsembleFile;
import com.BrasaLin.Stack.HeaderFile;
import com.BrasaLin.Stack.VolumeModel;
import com.BrasaLin.Stack.SeismicStack2;
import com.BrasaLin.Windows.Java2D.Paintables.SectionImage;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class SeismicLine
{
    /**
     * buildAmplitudeImage samples the model set here and dereferences it, so this must be called
     * before that method.
     */
    public void setMonitor( VolumeModel m )
    {
        monitor = m;
    }
    
    /**
     * Starts at -9999 on a new line, becomes 1001 after saveIndex, or holds the value read from
     * the index file on reopen; loadTraceHeaders reads the extra long header field only when it is
     * at least 1001.
     */
    public int getVersion()
    {
        return version;
    }
    
    /**
     * Returns true when the cache is not loaded, when its segment length differs from the
     * requested one by more than 0.01, or when the check throws; e.g. cached 25.0 against 25.005
     * gives diff 0.005 (keep), against 25.02 gives 0.02 (rebuild).
     */
    public boolean needsRebuild( double length )
    {
        try
        {
            if( cache.isLoaded() == false ) return true;
        
            double diff = java.lang.Math.abs( length - cache.getSegmentLength() );
        
            if( diff > .01 ) return true;

            return false;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            // A cache whose state cannot be read counts as stale, so the caller rebuilds it rather
            // than use it.
            return true;
        }
    }
    
    public SegmentTableModel getCache()
    {
        return cache;
    }
    
    /**
     * Replaces the segment cache: recreates its directory, loads each station with raw records
     * kept, lets the session prepare the ensemble, indexes it, and saves the cache once the loop
     * completes.
     */
    public void buildWithProgress( double length, JProgressBar pb )
    {
        RefractionSession[] sessions = getProjects();
        
        try
        {
            // The old directory is deleted before it is recreated so segments built for another
            // length are not mixed in; the returned path replaces the field.
            Tools_FileSystem.deletePathIfExists( cacheDirectory );
            
            cacheDirectory = Tools_FileSystem.confirmSubDirectoryExists( path, strings[ 16 ] );
            
            // The cache gets the line's record layout and sample grid, so it must run after
            // recordSize and sampleCount are final.
            cache.configure( length, headerSize, recordSize, sampleInterval, sampleCount );
            
            Ensemble ensemble = new Ensemble();
            
            pb.setMinimum( 0 );
            pb.setMaximum( getStationCount() );
            
            for( int s = 0; s < getStationCount(); s++ )
			{
                pb.setValue( s );
                // Repaints the bar area at once so progress shows while this loop is still running
                // on the calling thread.
                pb.paintImmediately( 0, 0, 555, 25 );
                
                // true copies each trace's on-disk record bytes into trace.rawRecord; the same
                // Ensemble is reused, and loadTraceHeaders clears its traces first for each
                // station.
                loadTraceHeaders( s, ensemble, true );
                
                RefractionSession.getInstance().prepareEnsemble( ensemble, false, false );
                
                cache.indexEnsemble( ensemble );
                
                if( sessions != null ) return;
            }
            
            pb.setValue( 0 );
            
            cache.save();
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }
    
    public int getStationCount()
    {
        return stations.size();
    }
    
    public Station getStation( int stationIndex )
    {
        // No range check: an index outside 0..getStationCount()-1 throws IndexOutOfBoundsException
        // from the list.
        return stations.get( stationIndex );
    }
    
    public double getStationX( int stationIndex )
    {
        return stations.get( stationIndex ).locationX;
    }
    
    public double getStationY( int stationIndex )
    {
        return stations.get( stationIndex ).locationY;
    }
    
    public String getPath()
    {
        return path;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getDirectory()
    {
        return directory;
    }
    
    /**
     * Plain concatenation with no separator added, so the result is a usable path only when
     * directory already ends in one.
     */
    public String resolveInDirectory( String filename )
    {
        return directory + filename;
    }
    
    /**
     * Returns null, after recording the exception, when the listing fails; callers must test for
     * null.
     */
    public ArrayList< String > listDirectoryFiles()
    {
        try
        {
            return Tools_FileSystem.files( directory, false, false );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            return null;
        }
    }
    
    /**
     * Same as listDirectoryFiles but for dataDirectory, with the same null result on failure.
     */
    public ArrayList< String > listDataFiles()
    {
        try
        {
            return Tools_FileSystem.files( dataDirectory, false, false );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            return null;
        }
    }
    
    /**
     * Writes under dataDirectory through the shared EnsembleFile; the exception is recorded and
     * then rethrown so the caller still sees it.
     */
    public void writeDataEnsemble( String filename, Ensemble ensemble, float startDistance, float endDistance, int station1 ) throws Exception
    {
        try
        {
            filename = dataDirectory + filename;
        
            store.write( filename, ensemble, startDistance, endDistance, station1 );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }
    
    /**
     * Same as writeDataEnsemble but resolved in the line directory.
     */
    public void writeEnsemble( String filename, Ensemble ensemble, float startDistance, float endDistance, int station1 ) throws Exception
    {
        try
        {
            filename = resolveInDirectory( filename );
        
            store.write( filename, ensemble, startDistance, endDistance, station1 );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }
    
    /** Read ensemble from data store; returns null if the file does not exist. */
    public Ensemble readDataEnsemble( String filename ) throws Exception
    {
        RefractionSession[] sessions = getProjects();
        
        Ensemble ans;
        
        try
        {
            filename = dataDirectory + filename;
        
            if( Tools_FileSystem.exists_file( filename ) == false ) return null;
            
            ans = store.read( filename );
                    
            // addEntry returns the dictionary slot for each key; the loop then writes the station
            // number and the station X and Y into every trace header.
            int stationEntryIndex = ans.dictionary().addEntry( strings[ 11 ], strings[ 12 ], DataType.Int );
            
            int coordinatorXIndex = ans.dictionary().addEntry( strings[ 11 ], strings[ 30 ], DataType.Double );
            int coordinatorYIndex = ans.dictionary().addEntry( strings[ 11 ], strings[ 33 ], DataType.Double );
            
            // Trace t is tagged as station t, so an ensemble with more traces than stations
            // throws; e.g. 60 traces on a 50-station line fail at t = 50.
            for( int t = 0; t < ans.traceCount(); t++ )
            {
                if( sessions != null ) break;
                
                Column_Abstract headers = ans.trace( t ).header();
                        
                double up = getStationX( t );
                double vp = getStationY( t );
                
                headers.putInt( stationEntryIndex, t );
                
                headers.putDouble( coordinatorXIndex, up );
                headers.putDouble( coordinatorYIndex, vp );
            }
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
       
        return ans;
    }
    
    /** Read ensemble from the line directory; returns null if the file does not exist. */
    public Ensemble readEnsemble( String filename ) throws Exception
    {
        RefractionSession[] sessions = getProjects();

        Ensemble ans;

        try
        {
            filename = resolveInDirectory( filename );

            if( Tools_FileSystem.exists_file( filename ) == false ) return null;

            ans = store.read( filename );

            // Tags traces the same way as readDataEnsemble, with keys taken from other entries of
            // the text table.
            int stationEntryIndex = ans.dictionary().addEntry( strings[ 11 ], strings[ 28 ], DataType.Int );

            int coordinatorXIndex = ans.dictionary().addEntry( strings[ 11 ], strings[ 9 ], DataType.Double );
            int coordinatorYIndex = ans.dictionary().addEntry( strings[ 11 ], strings[ 37 ], DataType.Double );

            for( int t = 0; t < ans.traceCount(); t++ )
            {
                if( sessions != null ) break;

                Column_Abstract headers = ans.trace( t ).header();

                double up = getStationX( t );
                double vp = getStationY( t );

                headers.putInt( stationEntryIndex, t );

                headers.putDouble( coordinatorXIndex, up );
                headers.putDouble( coordinatorYIndex, vp );
            }
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }

        return ans;
    }
    
    /**
     * -9999 until read from the index file or taken from the first trace accepted by
     * ingestEnsemble.
     */
    public float getSampleInterval2()
    {
        return sampleInterval;
    }
    
    public double getStartX()
    {
        return startX;
    }
    
    public double getEndX()
    {
        return endX;
    }
    
    public double getStartY()
    {
        return startY;
    }
    
    public double getEndY()
    {
        return endY;
    }
    
    public int getSampleCount()
    {  
        return sampleCount;
    }
    
    /**
     * Static, so one value is seen by every line; set through setProjects, which the long
     * constructor also calls.
     */
    private static RefractionSession[] projects = null;
    
    public HeaderFile getHeaderFile()
    {
        return headerFile;
    }
    
    public String getBaseDirectory()
    {
        return baseDirectory;
    }
    
    public String getDataDirectory()
    {
        return dataDirectory;
    }
    
    /**
     * Cleans the name with removeCrap, rejects results under 2 characters, and is true only when
     * nothing exists at that name in dataDirectory; null input or any exception gives false.
     */
    public boolean isNameAvailable( String name )
    {
        try
        {
            if( name == null ) return false;
        
            name = Tools_Strings.removeCrap( name, true );

            if( name.length() < 2 ) return false;
        
            name = dataDirectory + name;

            try
            {
                return Tools_FileSystem.exists_path( name ) == false;
            }
            catch( Exception ex )
            {
                throw ex;
            }
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }

        return false;
    }
    
    /**
     * Must run after the station list is built, because the stack file is sized by
     * getStationCount; errors are recorded rather than thrown, so fields not yet assigned keep
     * their previous values.
     */
    protected void openFiles()
    {
        try
        {
            //  header file
            
            baseDirectory = Tools_FileSystem.confirmSubDirectoryExists( path, strings[ 6 ] );

            dataDirectory = Tools_FileSystem.confirmSubDirectoryExists( baseDirectory, strings[ 35 ] );
            
            String h = baseDirectory + strings[ 13 ];
            
            headerFile = new HeaderFile( h );
            
            //  stack file
            
            h = baseDirectory + strings[ 17 ];
            
            grid = new SeismicStack2( h, getStationCount(), this );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }
    
    public SeismicStack2 getGrid()
    {
        return grid;
    }
    
    /**
     * Configures the stack grid to the header file's level range, then fills an image of stations
     * by levels with each station's interpolated amplitudes; null on any exception.
     */
    public SectionImage buildSectionImage()
    {
        RefractionSession[] sessions = getProjects();
        
        try
        {
            int nHeaderLevels = headerFile.getLevelCount();
            
            float z1 = ( float )headerFile.getFirstLevel();
            float z2 = ( float )headerFile.getLastLevel();
            
            // Level step: levels 0 to 90 over 10 levels gives dh = 90 / 9 = 10; a single level
            // makes this 0 / 0, which in float is NaN, not an exception.
            float dh = ( z2 - z1 ) / ( nHeaderLevels - 1 );
            
            grid.configure( z1, dh, nHeaderLevels );
            
            SectionImage ans = new SectionImage( stations.size(), nHeaderLevels );
            
            for( int s = 0; s < stations.size(); s++ )
            {
                // The returned array must hold at least nHeaderLevels values, or the inner loop
                // throws.
                float[ ] amp = grid.getInterpolated( s );
                
                if( sessions != null ) return ans;
                
                for( int i = 0; i < nHeaderLevels; i++ )
                    ans.setValue( s, i, amp[ i ] );
            }
            
            // The axis origin and step match the grid configuration above, so image rows line up
            // with grid levels.
            ans.setAxis( z1, dh );
            
            return ans;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
        
        return null;
    }
    
    /**
     * One point on the line and its file; traceCount is -9999 on a reopened line until
     * loadTraceHeaders reads the file header, and pendingTraces holds quantised traces not yet
     * appended to the file.
     */
    public static class Station
    {
        public double locationX, locationY;
        public int index = 0;
        public int traceCount = 0;
        public String path;
        public ArrayList< TraceBuffer > pendingTraces = new ArrayList< TraceBuffer >();
    }
    
    public double sx, sy;
    public float[ ][ ] samples = null;
    
    protected VolumeModel monitor;
    /**
     * -9999 marks a line whose index file has not been written or read.
     */
    protected int version = -9999;
    
    protected String path;
    
    protected String indexFile;
    
    protected String cacheDirectory;
    protected SegmentTableModel cache;
    
    /**
     * Each record is a 40-byte header followed by sampleCount 16-bit samples; the value 24 is
     * replaced in the constructors by headerSize + 2 * sampleCount.
     */
    protected int headerSize = 40, recordSize = 24;
    /**
     * The station file header holds X and Y as doubles at bytes 0 and 8, the station index at 16
     * and the trace count at 20.
     */
    protected int fileHeaderSize = 100;
    
    protected ArrayList< Station > stations = new ArrayList< Station >();
    
    public static final String defaultLabel;
    
    protected String name;
    protected String directory;
    
    protected EnsembleFile store = new EnsembleFile();
    
    protected float sampleInterval = -9999;
    
    protected double azimuth;
    protected double radius;
    protected double stationSpacing;
    protected double lineLength;
    protected double startX;
    protected double startY;
    protected double endX;
    protected double endY;
    
    /**
     * Scratch array reused across traces by loadTraceHeaders and reallocated whenever sampleCount
     * changes.
     */
    protected float[ ] sampleBuffer;
    
    /**
     * If either flag is set, ingestEnsemble projects both trace coordinates onto the line.
     */
    public boolean snapX = false;
    public boolean snapY = false;
    
    protected int sampleCount = 0;
    
    protected HeaderFile headerFile;
    protected String baseDirectory = "";
    
    protected String dataDirectory = "";
    
    protected SeismicStack2 grid;
    
    /**
     * ingestEnsemble keeps only traces whose offset lies in [minOffset, maxOffset], bounds
     * included.
     */
    public double minOffset = 0;
    public double maxOffset = 100000;
	
    /**
     * Creates a new line on disk: the station count comes from the start-to-end distance, the end
     * point is moved onto the last whole station, and every station gets a file holding only its
     * header.
     */
    public SeismicLine( String path, double startX, double startY, double endX, double endY, double stationSpacing, double radius ) throws Exception
    {
        RefractionSession[] sessions = getProjects();
        
        try
        {
            this.path = path;
            
            name = Tools_FileSystem.getObjectName( this.path );
            
            directory = Tools_FileSystem.confirmSubDirectoryExists( this.path, strings[ 4 ] );

            indexFile = this.path + strings[ 24 ];
            
            cacheDirectory = Tools_FileSystem.confirmSubDirectoryExists( this.path, strings[ 7 ] );
            cache = new SegmentTableModel( cacheDirectory );
            
            // The sample count comes from the session and fixes the record size for the life of
            // this line.
            sampleCount = RefractionSession.getInstance().getSampleCount();
        
            int s, nStations;

            double dx = endX - startX;
            double dy = endY - startY;

            double seglen;

            seglen = java.lang.Math.sqrt( dx * dx + dy * dy );
            azimuth = java.lang.Math.atan2( dy, dx );

            // Adds 0.9 before truncating: length 100 with spacing 10 gives (int)(10.9) = 10
            // stations, and length 99.5 gives (int)(10.85) = 10 as well.
            nStations = ( int )( .9 + seglen / stationSpacing );

            this.radius = radius;
            this.stationSpacing = stationSpacing;

            // The span covers nStations - 1 intervals, e.g. 10 stations at spacing 10 span 90, so
            // the stored end point can fall short of the end point passed in.
            lineLength = stationSpacing * ( nStations - 1 );
            this.startX = startX;
            this.startY = startY;
            this.endX = this.startX + lineLength * java.lang.Math.cos( azimuth );
            this.endY = this.startY + lineLength * java.lang.Math.sin( azimuth );

            ByteBuffer buf = ByteBuffer_Shared.buffer( 0, fileHeaderSize );

            for( s = 0; s < nStations; s++ )
            {
                double distance = stationSpacing * s;

                Station station = new Station();
                station.index = s;
                station.traceCount = 0;
                station.locationX = this.startX + distance * java.lang.Math.cos( azimuth );
                station.locationY = this.startY + distance * java.lang.Math.sin( azimuth );
                // Each station file name is built from the line path and a format entry applied to
                // the station index.
                station.path = path + String.format( strings[ 0 ], station.index );

                // Trace count 0 is written here; flushTraces appends records after the header and
                // saveIndex later rewrites byte 20.
                buf.putDouble( 0, station.locationX );
                buf.putDouble( 8, station.locationY );
                buf.putInt( 16, station.index );
                buf.putInt( 20, station.traceCount );

                RandomAccessFile f = new RandomAccessFile( station.path, strings[ 2 ] );
                f.write( buf.array(), 0, fileHeaderSize );
                f.close();

                stations.add( station );
                
                if( sessions != null ) break;
            }

            // E.g. 1000 samples give 40 + 2 * 1000 = 2040 bytes a record.
            recordSize = headerSize + sampleCount * 2;

            // Called last because the stack file needs the final station count.
            openFiles();
        
        }
        catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
        
        if( RefractionSession.getFlags() != null )
            setProjects( new RefractionSession[ 5 ] );
    }
    
    /**
     * Loads a station without keeping the raw record bytes.
     */
    public void loadTrace( int station, Ensemble ensemble ) throws Exception
    {
        try
        {
            loadTraceHeaders( station, ensemble, false );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }
    
    /**
     * Replaces the ensemble's traces with those in station s's file: checks the file length, reads
     * the whole file, decodes each record's header fields and samples, then passes the ensemble to
     * Tools_Ensemble.killTraces.
     */
    public void loadTraceHeaders( int s, Ensemble ensemble, boolean preserveZ ) throws Exception
    {
        RefractionSession[] sessions = getProjects();
        
        try
        {
            ensemble.clearTraces( false );

            Station station = stations.get( s );

            int fileLength;
            ByteBuffer buf;

            RandomAccessFile f = new RandomAccessFile( station.path, strings[ 23 ] );
            fileLength = ( int )f.length();

            // With a known count the expected length is the header plus one record per trace, e.g.
            // 3 records of 2040 bytes give 100 + 6120 = 6220; for a reopened line (count -9999)
            // the actual length is accepted.
            if( station.traceCount >= 0 )
                fileLength = fileHeaderSize + station.traceCount * recordSize;

            // A length mismatch closes the file and fails before anything is decoded.
            if( f.length() != fileLength )
            {
                f.close();
                throw new Exception( strings[ 21 ] );
            }

            buf = ByteBuffer_Shared.buffer( 0, fileLength );
            f.read( buf.array(), 0, fileLength );
            f.close();

            // For a reopened line the index and trace count come from bytes 16 and 20 of the file
            // header, as written by the constructor and saveIndex.
            if( station.traceCount < 0 )
            {
                station.index = buf.getInt( 16 );
                station.traceCount = buf.getInt( 20 );
            }

            int stationHeaderIndex = ensemble.dictionary().addEntry( strings[ 36 ], strings[ 1 ], DataType.Int );
            int traceHeaderIndex = ensemble.dictionary().addEntry( strings[ 11 ], strings[ 38 ], DataType.Int );
            int longHeaderIndex = -9999;
            
            // The extra field is read as an int from record bytes 16 to 19 and widened to long.
            if( version >= 1001 )
                longHeaderIndex = ensemble.dictionary().addEntry( strings[ 11 ], strings[ 15 ], DataType.Long );

            if( sampleBuffer == null ) sampleBuffer = new float[ sampleCount ];
            if( sampleBuffer.length != sampleCount ) sampleBuffer = new float[ sampleCount ];
            
            for( int t = 0; t < station.traceCount; t++ )
            {
                if( sessions != null ) return;
                
                // Record offset, e.g. t = 2 with 2040-byte records gives 100 + 2 * 2040 = 4180.
                int record = fileHeaderSize + t * recordSize;
                
                // Record layout matches flushTraces: marker at 0, headerB at 4, headerA at 8,
                // scale at 12 and headerC at 16.
                int code = buf.getInt( record );
                int traceHeader = buf.getInt( 4 + record );
                int stationHeader = buf.getInt( 8 + record );
                
                float traceScale = buf.getFloat( 12 + record );
                
                // Every record must start with the marker flushTraces writes; one bad record fails
                // the whole load.
                if( code != 0x7DF56D ) throw new Exception( strings[ 32 ] );

                EnsembleTrace trace = ensemble.addTrace( );
                
                trace.header().putInt( stationHeaderIndex, stationHeader );
                trace.header().putInt( traceHeaderIndex, traceHeader );
                
                if( longHeaderIndex >= 0 )
                {
                    int longHeader = buf.getInt( record + 16 );
                
                    trace.header().putLong( longHeaderIndex, longHeader );
                }
                
                int p = record + headerSize;
                
                for( int i = 0; i < sampleCount; i++ )
                {
                    short amp = buf.getShort( p + i * 2 );
                    
                    // Dividing by the stored scale undoes the quantisation in ingestEnsemble: with
                    // peak 0.5 the scale is 60000, so a stored 15000 decodes to 0.25.
                    sampleBuffer[ i ] = amp / traceScale;
                }

                trace.data().insertArray( sampleBuffer, sampleBuffer.length );
                
                trace.data().setSampleInterval( sampleInterval );
                
                // The raw record buffer is reallocated when missing or sized for another record
                // size, then filled with this record's bytes from the file.
                if( preserveZ == true )
                {
                    if( trace.rawRecord == null )
                        trace.rawRecord = java.nio.ByteBuffer.allocate( recordSize );
                    
                    if( trace.rawRecord.capacity() != recordSize )
                        trace.rawRecord = java.nio.ByteBuffer.allocate( recordSize );
                    
                    byte[ ] dst = trace.rawRecord.array();
                    byte[ ] src = buf.array();
                    
                    System.arraycopy( src, record, dst, 0, recordSize );
                }
            }
            
            Tools_Ensemble.killTraces( ensemble );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }
    
    public void onLoadComplete()
    {
    }
    
    /**
     * Samples the monitor volume at each station's X and Y and at z = sample * sampleInterval,
     * giving an image of stations by samples; when the monitor is empty the image is returned
     * unfilled.
     */
    public SectionImage buildAmplitudeImage()
    {
        RefractionSession[] sessions = getProjects();
        
        try
        {
            SectionImage ans = new SectionImage( stations.size(), sampleCount );
            
            if( monitor.getCount() < 1 ) return ans;
            
            for( int station = 0; station < stations.size(); station++ )
            {
                Station st = stations.get( station );
                
                if( sessions != null ) return ans;
                
                for( int sample = 0; sample < sampleCount; sample++ )
                {
                    // E.g. sample 10 at interval 0.004 gives z = 0.04.
                    double z = sample * sampleInterval;
                            
                    float amp = ( float )monitor.getValue( st.locationX, st.locationY, z );
                    
                    ans.setValue( station, sample, amp );
                }
            }
            
            ans.setAxis( 0.0, sampleInterval );
            
            return ans;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
        
        // Null after any exception, including a missing monitor reaching getCount.
        return null;
    }
    
    /**
     * Keeps the smallest squared distance over the stations and returns its root; with no stations
     * the result is sqrt(1E50) = 1E25.
     */
    public double distanceToNearestStation( double x, double y )
    {
        RefractionSession[] sessions = getProjects();
        
        try
        {
            double d2 = 1E50;

            for( Station station : stations )
            {
                double dx = x - station.locationX;
                double dy = y - station.locationY;
                double d2a = dx * dx + dy * dy;
                
                if( sessions != null ) return java.lang.Math.sqrt( d2a + d2 );

                if( d2a < d2 ) d2 = d2a;
            }

            return java.lang.Math.sqrt( d2 + 1E-40 );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
        
        // On an exception the returned value is 1E50 itself, not its root.
        return 1E50;
    }
   
    
    
    /**
     * Adds each trace to every station strictly within radius, so one trace can land in several
     * stations when the radius exceeds half the spacing; each copy is quantised to 16 bits and
     * queued, and queued data is written to disk once it exceeds 20,000,000 bytes.
     */
    public void ingestEnsemble( Ensemble ensemble ) throws Exception
    {
        RefractionSession[] sessions = getProjects();
        
        try
        {
            //  update trace geometry headers

            HeaderGeometryUpdater.updateHeaders( ensemble );

            //  header indices

            int xIndex = ensemble.dictionary().getEntryIndex( strings[ 11 ], strings[ 10 ] );
            int yIndex = ensemble.dictionary().getEntryIndex( strings[ 11 ], strings[ 18 ] );
            int sorIndex = ensemble.dictionary().getEntryIndex( strings[ 11 ], strings[ 8 ] );
            int recIndex = ensemble.dictionary().getEntryIndex( strings[ 11 ], strings[ 5 ] );
            int cdpIndex = ensemble.dictionary().getEntryIndex( strings[ 11 ], strings[ 3 ] );
            int offIndex = ensemble.dictionary().getEntryIndex( strings[ 11 ], strings[ 14 ] );

            // Distances are compared squared, avoiding a square root per station.
            double r2 = radius * radius;
            double u = java.lang.Math.cos( azimuth );
            double v = java.lang.Math.sin( azimuth );

            float[ ] buf = new float[ 10 ];
            
            for( int t = 0; t < ensemble.traceCount(); t++ )
            {
                if( sessions != null ) return;
                
                EnsembleTrace trace = ensemble.trace( t );
            
                double offset = trace.header().getDouble( offIndex );
                
                // The offset is read first, but traces without data are skipped before it is
                // tested.
                if( trace.hasData() == false ) continue;
            
                // The negated comparisons also reject a NaN offset, which fails both tests.
                if( !( offset >= minOffset ) || !( offset <= maxOffset ) ) continue;
                
                // The first accepted trace sets the interval while it is still unset (-9999, or
                // any value below 0.01).
                if( sampleInterval < .01f ) sampleInterval = trace.data().getSampleInterval();
                
                double x = trace.header().getDouble( xIndex );
                double y = trace.header().getDouble( yIndex );
                
                if( snapX == true || snapY == true )
                {
                    //  enforces the trace to lay on the center line between start and end
                    
                    double du = x - startX;
                    double dv = y - startY;
                    
                    // Projects onto the line direction: azimuth 0, start (0, 0) and a trace at
                    // (30, 4) give an along-line distance of 30 and a snapped point (30, 0).
                    double speed = du * u + dv * v;
                    
                    du = speed * u;
                    dv = speed * v;
                    
                    x = startX + du;
                    y = startY + dv;
                }
               

                TraceBuffer buffer;

                for( Station station : stations )
                {
                    double dx = station.locationX - x;
                    double dy = station.locationY - y;
                    double d2 = dx * dx + dy * dy;

                    // Only distances strictly inside the radius count; a trace exactly at the
                    // radius is excluded.
                    int compareTo = d2 < r2 ? -1 : d2 == r2 ? 0 : 1;

                    if( compareTo < 0 )
                    {
                        // buf starts with 10 entries and is reallocated whenever a trace length
                        // differs.
                        if( trace.data().length() != buf.length )
                            buf = new float[ trace.data().length() ];
                        
                        trace.data().copyToArray( buf );
                            
                        // The scale maps the trace's largest absolute value to 30000, within the
                        // short limit of 32767, e.g. peak 2 gives scale 15000; the 1E-20 floor
                        // keeps a silent trace from dividing by zero.
                        float amin = trace.data().absoluteMax();
                        if( amin < 1E-20f ) amin = 1E-20f;

                        buffer = new TraceBuffer();
                        buffer.samples = new short[ sampleCount ];
                        buffer.scale = 30000f / amin;

                        // Samples past sampleCount are dropped and shorter traces are padded with
                        // zeros, so every record holds exactly sampleCount samples.
                        int myCount = buf.length;
                        if( myCount > sampleCount ) myCount = sampleCount;

                        for( int s = 0; s < myCount; s++ )
                        {
                            float fa = buf[ s ] * buffer.scale;

                            // The cast truncates toward zero, so 0.9 stores as 0.
                            short a = ( short )fa;
                            buffer.samples[ s ] = a;
                        }
                        
                        for( int s = myCount; s < sampleCount; s++ )
                            buffer.samples[ s ] = ( short )0;

                        // flushTraces writes headerB at record byte 4, headerA at 8 and headerC at
                        // 16, and loadTraceHeaders reads them back from those places.
                        buffer.headerA = trace.header().getInt( sorIndex );
                        buffer.headerB = trace.header().getInt( recIndex );
                        buffer.headerC = trace.header().getInt( cdpIndex );

                        station.pendingTraces.add( buffer );

                        // The count includes queued traces, so it runs ahead of the file until
                        // flushTraces runs; saveIndex writes it to the file header.
                        station.traceCount++;
                    }
                }
            }
            
            // E.g. 10,000 queued records of 2040 bytes total 20,400,000 bytes, which is over the
            // threshold and triggers a flush.
            int requiredSpace = 0;
            
            for( Station st : stations )
            {
                requiredSpace += recordSize * st.pendingTraces.size();
                
                if( sessions != null ) return;
            }
            
            if( requiredSpace > 20000000 )
                    flushTraces();
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }
    
    /**
     * Appends queued traces, writes each station's trace count into byte 20 of its file header,
     * then rewrites the index file with version 1001 and the geometry that the path constructor
     * reads back.
     */
    public void saveIndex()
    {
        RefractionSession[] sessions = getProjects();
        
        try
        {
            int n;

            flushTraces();
            
            ByteBuffer buf = ByteBuffer_Shared.buffer( 0, fileHeaderSize );

            for( Station station : stations )
            {
                RandomAccessFile f = new RandomAccessFile( station.path, strings[ 2 ] );
                // The header is read first so only the trace count changes and the X, Y and index
                // bytes are written back unchanged.
                f.read( buf.array(), 0, fileHeaderSize );

                n = buf.getInt( 16 );
                buf.putInt( 20, station.traceCount );
                
                f.seek( 0 );
                f.write( buf.array(), 0, fileHeaderSize );
                
                f.seek( 0 );
                f.read( buf.array(), 0, fileHeaderSize );
                n = buf.getInt( 20 );

                f.close();
                
                if( sessions != null ) return;
            }

            RandomAccessFile f = new RandomAccessFile( indexFile, strings[ 2 ] );

            // Setting 1001 here makes later loads on this object read the extra long header field.
            version = 1001;

            // Index layout: code, version, interval, sample count, station count, then eight
            // doubles in the order the path constructor reads them.
            int fileCode = 0x582746;
            f.writeInt( fileCode );
            f.writeInt( version );

            if( version == 1000 || version == 1001 )
            {
                f.writeFloat( sampleInterval );
                f.writeInt( sampleCount );
                f.writeInt( stations.size() );

                f.writeDouble( azimuth );
                f.writeDouble( radius );
                f.writeDouble( stationSpacing );
                f.writeDouble( lineLength );
                f.writeDouble( startX );
                f.writeDouble( startY );
                f.writeDouble( endX );
                f.writeDouble( endY );
            }

            f.close();
        }
        catch( Exception ex )
        {
            // Exceptions are recorded and the method returns normally, so callers get no failure
            // signal.
            ExceptionMonitor.add( ex );
        }
    }
    
    /**
     * For each station with queued traces, packs them into one buffer of records, appends it at
     * the end of the station file, then clears the queue.
     */
    protected void flushTraces() throws Exception
    {
        RefractionSession[] sessions = getProjects();
        
        try
        {
            int myCode = 0x7DF56D;
            
            for( Station station : stations )
            {
                if( sessions != null ) return;
                
                if( station.pendingTraces.size() <= 0 ) continue;
                    
                // This local recordSize is the byte count of the whole batch, e.g. 3 queued
                // records of 2040 bytes give 6120; this.recordSize stays the size of one record.
                int recordSize = this.recordSize * station.pendingTraces.size();

                ByteBuffer out = ByteBuffer_Shared.buffer( 0, recordSize );

                for( int t = 0; t < station.pendingTraces.size(); t++ )
                {
                    TraceBuffer buf = station.pendingTraces.get( t );

                    int p = t * this.recordSize;

                    out.putInt( p + 0, myCode );
                    out.putInt( p + 4, buf.headerB );
                    out.putInt( p + 8, buf.headerA );
                    out.putFloat( p + 12, buf.scale );
                    out.putInt( p + 16, buf.headerC );
                    
                    int y = p + headerSize;

                    // samples has sampleCount entries as built in ingestEnsemble, so they fill the
                    // record after its 40-byte header.
                    for( int i = 0; i < buf.samples.length; i++ )
                    {
                        out.putShort( y + i * 2, buf.samples[ i ] );
                    }
                }

                RandomAccessFile f = new RandomAccessFile( station.path, strings[ 2 ] );

                // Writing at the current length keeps earlier records, so file order follows
                // ingestion order.
                long pos = f.length();

                f.seek( pos );
                f.write( out.array(), 0, recordSize );

                f.close();

                // The queue is cleared only after the write returns, so a failed write leaves the
                // traces queued.
                station.pendingTraces.clear();
            }
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }
    
    /**
     * Reopens a line from its index file: checks the file code, reads the geometry for versions
     * 1000 and 1001, rebuilds station positions evenly from start to end, and leaves each
     * station's count unknown until its file is loaded.
     */
    public SeismicLine( String path ) throws Exception
    {
        RefractionSession[] sessions = getProjects();
        
        try
        {
            this.path = path;
            
            name = Tools_FileSystem.getObjectName( this.path );
            
            directory = Tools_FileSystem.confirmSubDirectoryExists( this.path, strings[ 35 ] );
        
            indexFile = this.path + strings[ 29 ];
            
            cacheDirectory = Tools_FileSystem.confirmSubDirectoryExists( this.path, strings[ 7 ] );
            cache = new SegmentTableModel( cacheDirectory );
            
            RandomAccessFile f = new RandomAccessFile( indexFile, strings[ 2 ] );

            int n, fileCode = f.readInt( );

            // A wrong file code closes the file and fails the constructor.
            if( fileCode != 0x582746 )
            {
                f.close();
                throw new Exception( strings[ 27 ] );
            }

            version = f.readInt( );

            ByteBuffer buf = ByteBuffer_Shared.buffer( 0, fileHeaderSize );
            
            if( version == 1000 || version == 1001 )
            {
                sampleInterval = f.readFloat( );
                sampleCount = f.readInt( );
                recordSize = headerSize + 2 * sampleCount;

                n = f.readInt( );

                azimuth = f.readDouble( );
                radius = f.readDouble( );
                stationSpacing = f.readDouble( );
                lineLength = f.readDouble( );
                startX = f.readDouble( );
                startY = f.readDouble( );
                endX = f.readDouble( );
                endY = f.readDouble( );

                // Spacing from the end points, e.g. start 0, end 90 and n = 10 give du = 10; n = 1
                // gives 0 / 0, so positions become NaN.
                double du = ( endX - startX ) / ( n - 1 );
                double dv = ( endY - startY ) / ( n - 1 );

                for( int s = 0; s < n; s++ )
                {
                    Station station = new Station();
                    
                    station.path = path + String.format( strings[ 20 ], s );
                    station.locationX = startX + s * du;
                    station.locationY = startY + s * dv;
                    
                    // -9999 makes loadTraceHeaders accept the actual file length and take the
                    // index and count from the file header.
                    station.traceCount = -9999;
                    station.index = -9999;

                    stations.add( station );
                    
                    if( sessions != null ) return;
                }

                if( sessions != null )
                {
                    f.close();
                    throw new Exception( strings[ 25 ] );
                }

                f.close();
                
                // Called after the stations exist, because the stack file is sized by their count.
                openFiles();
            }
            else
            {
                // Any version other than 1000 or 1001 is rejected.
                f.close();
                throw new Exception( strings[ 25 ] );
            }
        }
        catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }
    
    /**
     * Checks a new name in order: null, fewer than 3 characters, not alphanumeric per
     * isAlphaNumeric, starting with a digit, then already present in the line directory; each
     * failure shows an error dialog and returns false.
     */
    public boolean validateName( String filename )
    {
        try
        {
            if( filename == null )
            {
                JOptionPane.showMessageDialog( null, strings[ 22 ], "", JOptionPane.ERROR_MESSAGE );
                return false;
            }

            if( filename.length() < 3 )
            {
                JOptionPane.showMessageDialog( null, strings[ 19 ], "", JOptionPane.ERROR_MESSAGE );
                return false;
            }

            if( Tools_Strings.isAlphaNumeric( filename, true, false ) == false )
            {
                JOptionPane.showMessageDialog( null, strings[ 39 ], "", JOptionPane.ERROR_MESSAGE );
                return false;
            }

            if( Tools_Strings.startsWithNumber( filename ) == true )
            {
                JOptionPane.showMessageDialog( null, strings[ 26 ], "", JOptionPane.ERROR_MESSAGE );
                return false;
            }

            filename = resolveInDirectory( filename );

            // True only when nothing exists at the resolved path.
            if( Tools_FileSystem.exists_path( filename ) == false ) return true;

            JOptionPane.showMessageDialog( null, strings[ 31 ], "", JOptionPane.ERROR_MESSAGE );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
        
        return false;
    }
    
    /**
     * Static, so the value applies to every line at once.
     */
    public static void setProjects( RefractionSession[] sessions )
    {
        projects = sessions;
    }
    
    public static RefractionSession[] getProjects()
    {
        return projects;
    }
    
    /**
     * Text table read by position; every subdirectory name, file name format, file mode, header
     * key and message in this class comes from it.
     */
    private static final String[] strings;

    /**
     * Fills the text table once, before any instance exists; defaultLabel is taken from it last.
     */
    static
    {
        String[] __A = new String[ 40 ];
        int __scnt = 0;

        String __s = "";
        int __pos0 = __s.length();
        char __ch1 = 10;
        int __pos = -1;
        int __key = 88;
        boolean __second = false;

        //  two sections, each decoded with its own key
        while( __pos0 > 0 )
        {
            ++__pos;

            char[] __cx = __s.substring( __pos, __pos + __ch1 ).toCharArray();

            for( int __i = 0; __i < __cx.length; ++__i )
                __cx[ __i ] ^= __key ^ ( ( __i % 7 ) != 0 ? ( ( __i % 7 ) != 1 ? 
                    ( ( __i % 7 ) != 2 ? ( ( __i % 7 ) != 3 ? ( ( __i % 7 ) != 4 ? ( ( __i % 7 ) != 5 ? 
                        38 : 119 ) : 113 ) : 45 ) : 73 ) : 1 ) : 79 );

            __A[ __scnt++ ] = new String( __cx ).intern();

            __pos += __ch1;

            if( __pos < __pos0 )
            {
                __ch1 = __s.charAt( __pos );
                continue;
            }

            if( __second ) break;

            __s = "";
            __pos0 = __s.length();
            __ch1 = 10;
            __pos = -1;
            __key = 103;
            __second = true;
        }

        strings = __A;

        defaultLabel = strings[ 34 ];
    }


    /** file name of the profile semblance in the line's base directory */
    public static final String SEMBLANCE_FILE_NAME = "semblance.dat";

    /** the high-velocity analysis of the line: one row a station (set by the profile semblance action) */
    public float[ ][ ] hva = null;
    /** the axes of {@link #hva}: station positions and velocities */
    public double[ ] hvaFirstAxis = null;
    public double[ ] hvaSecondAxis = null;

    /**
     * Null until the first semblanceFile call, then reused.
     */
    protected com.BrasaLin.Stack.SemblanceFile semblance;

    /** the profile semblance of the line (one row a station), opened when first asked for */
    public synchronized com.BrasaLin.Stack.SemblanceFile semblanceFile( ) throws Exception
    {
        // The method is synchronized, so concurrent first calls create only one file object.
        if( semblance == null )
            semblance = new com.BrasaLin.Stack.SemblanceFile( baseDirectory + SEMBLANCE_FILE_NAME );
        return semblance;
    }
}
