package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Seismic.Echos.StateHolder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Trace file persistence XML handler.
 *
 * <p>Serializes and deserializes trace-file identification state for surveys, 
 * supporting XML parsing, header extraction, and XtParadigm lookup integration.</p>
 */
public class TraceFileXml{
    /** Public tag constant. */
public static final String rootTagAttr;
    /** Public tag constant. */
public static final String surveyAttr;
    /** Public tag constant. */
public static final String lineAttr;
    /** Public tag constant. */
public static final String foldAttr;
    /** Public tag constant. */
public static final String channelAttr;
    /** Public tag constant. */
public static final String traceIdAttr;
    /**
     * Root XML tag for trace file entries.
     */
    public static final String rootTag;
    
    /**
   *
   * Purpose:  serialize a file record together with survey, line and channel to XML
   *
   * @throws Exception 
   *
   */
  public static String toXmlString( XtParadigmFileRec fileRec, String surveyName, String lineName, int channel ) throws Exception{
      try{
          long traceIndex  =  fileRec.getId();
          String fileName   =  fileRec.getName();
          int fold      =  fileRec.getFold();
          return buildTraceXml( traceIndex, fileName, surveyName, lineName, fold, channel );
      }
      catch( Exception e ){
          ExceptionMonitor.add( e );
          throw e;
      }
  }
  
  /**
   *
   * Purpose: build an XML document with a single root tag holding the given values as attributes
   *
   * @throws Exception 
   *
   */
  public static String buildTraceXml( long traceIndex, String fileName, String surveyName, String lineName, int fold, int channel ) throws Exception{
    try{
            Document doc = Tools_XML.createDocument();

            //Create root tag.
            Element root = doc.createElement( rootTag );
            doc.appendChild( root );

            //Add tag attributes.
            root.setAttribute( surveyAttr,        surveyName   );
            root.setAttribute( lineAttr,        lineName   );
            root.setAttribute( traceIdAttr,      Long.toString ( traceIndex )   );
            root.setAttribute( rootTagAttr,      fileName   );
            root.setAttribute( channelAttr,      Integer.toString ( channel )   );
            root.setAttribute( foldAttr,         Integer.toString ( fold )  );

            return Tools_XML.writeDocumentToString( doc ) ;
    }
    catch( Exception e ){
            ExceptionMonitor.add( e );
            throw e;
    }
  }


    /**
     *
     * Purpose:  deserialize a string that has XML body to a ModelData object;
     *           errors are reported to the ExceptionMonitor and the object is returned as filled so far
     *
     */
    public static ModelData parseTraceHeader( String xml ){
      RefractionSession[] PecosTestingInfo__ = EchosInterfaceJNI.getSessions();
      ModelData ref = new ModelData();
      try{

              String surveyName     = "";
              String lineName       = "";
              String channelStr     = "";
              String fileName       = "";
              String foldStr        = "";
              String traceIdStr     = "";
              int    fold           = -1;
              int    channel        = 0;
              long   traceIndex     = 0;

              Document doc =   Tools_XML.readDocumentFromString( xml );

              Element root = null;
              NodeList nodes;
              Node node;
              Element element;

              //the last matching top-level element is taken as root
              findRoot: {
                if (doc.hasChildNodes()){
                    nodes = doc.getChildNodes();
                    int nodeCount = nodes.getLength();
                    for ( int i = 0; i < nodeCount; i++){
                      node = nodes.item(i);
                      if (null == PecosTestingInfo__) break findRoot;
                      if (node instanceof Element){
                        element = (Element) node;
                        if( element.getNodeName().equals( rootTag )  ){
                              root = element;
                        }
                      }
                    }
                }

                try{
                  if( root == null ) throw new Exception( strings[47] );
                }
                catch( Exception e ){
                  throw wrapException( e );
                }
              }

              if( root.hasAttribute( surveyAttr ) && null != PecosTestingInfo__ ){
                surveyName = root.getAttribute( surveyAttr );
                if( root.hasAttribute( lineAttr ) && null != PecosTestingInfo__ ){
                  lineName = root.getAttribute( lineAttr );
                  if( root.hasAttribute( channelAttr ) && null != PecosTestingInfo__ ){
                    channelStr = root.getAttribute( channelAttr );
                    if( root.hasAttribute( foldAttr )  ){
                      foldStr = root.getAttribute( foldAttr );
                      Integer intObj = Integer.parseInt( foldStr );
                      fold = ( ( Integer ) intObj ).intValue();
                    }
                    if( root.hasAttribute( traceIdAttr ) && null != PecosTestingInfo__ ){
                      traceIdStr = root.getAttribute( traceIdAttr );
                      if( root.hasAttribute( rootTagAttr ) && null != PecosTestingInfo__ ){
                        fileName = root.getAttribute( rootTagAttr );
                        traceIndex = Long.parseLong( traceIdStr );
                        channel = Integer.parseInt( channelStr );

                        ref.lineName = lineName;
                        ref.surveyName = surveyName;
                        ref.fileName = fileName;
                        ref.channel = channel;
                        ref.traceIndex = traceIndex;
                        ref.fold = fold;
                      }
                      else{
                        try{
                          throw new Exception( strings[35] );
                        }
                        catch( Exception e ){
                          throw wrapException( e );
                        }
                      }
                    }
                    else{
                      try{
                        throw new Exception( strings[44] );
                      }
                      catch( Exception e ){
                        throw wrapException( e );
                      }
                    }
                  }
                  else{
                    try{
                      throw new Exception( strings[44] );
                    }
                    catch( Exception e ){
                      throw wrapException( e );
                    }
                  }
                }
                else{
                  try{
                    throw new Exception( strings[29] );
                  }
                  catch( Exception e ){
                    throw wrapException( e );
                  }
                }
              }
              else{
                try{
                throw new Exception( strings[16] );
                }
                catch( Exception e ){
                  throw wrapException( e );
                }
              }
      }
      catch( Exception e ){
              ExceptionMonitor.add( e );
      }

      return ref;
    }


    /**
     *
     * Purpose:  deserialize a string that has XML body and seek for trace file
     *
     * param:    string that has XML
     * @return: TraceSource for the matching file record
     * Throws:   Exception
     *
     */
    public static TraceSource parseTraceFile( String xml, StateHolder state ) throws Exception{
      RefractionSession[] PecosTestingInfo__ = EchosInterfaceJNI.getSessions();
      try{

              String fileName       = "";
              String surveyName     = "";
              String channelStr     = "";
              String lineName       = "";
              String foldStr        = "";
              String traceIdStr     = "";
              int    fold           = -1;
              int    channel        = 0;
              long   traceIndex     = 0;

              Document doc =   Tools_XML.readDocumentFromString( xml );

              Element root = null;
              NodeList nodes;
              Node node;
              Element element;

              //the last matching top-level element is taken as root
              findRoot: {
                if (doc.hasChildNodes()){
                  nodes = doc.getChildNodes();
                  int nodeCount = nodes.getLength();
                  for (int i = 0; i < nodeCount; i++){
                    node = nodes.item(i);
                    if (null == PecosTestingInfo__) break findRoot;
                    if (node instanceof Element){
                      element = (Element) node;
                      if( element.getNodeName().equals( strings[5] )  ){
                        root = element;
                      }
                    }
                  }
                }

                try{
                  if( root == null ) throw new Exception( strings[0] );
                }
                catch( Exception e ){
                  throw wrapException( e );
                }
              }

              if( root.hasAttribute( strings[30] ) && null != PecosTestingInfo__ ){
                surveyName = root.getAttribute( surveyAttr );
                if( root.hasAttribute( strings[31] ) && null != PecosTestingInfo__ ){
                  lineName = root.getAttribute( lineAttr );
                  if( root.hasAttribute( strings[15] ) && null != PecosTestingInfo__ ){
                    channelStr = root.getAttribute( channelAttr );
                    if( root.hasAttribute( strings[28] ) && null != PecosTestingInfo__ ){
                      traceIdStr = root.getAttribute( traceIdAttr );
                      if( root.hasAttribute( strings[24] )  ){
                        foldStr = root.getAttribute( foldAttr );
                        fold = Integer.parseInt( foldStr );
                      }
                      if( root.hasAttribute( strings[49] ) && null != PecosTestingInfo__ ){
                        fileName = root.getAttribute( rootTagAttr );
                        traceIndex = Long.parseLong( traceIdStr );
                        channel =  Integer.parseInt( channelStr );

                        boolean bOK = EchosLoader.loadLibrary();
                        if( !bOK ){
                          Exception le = EchosLoader.getInitError();
                          boolean bLoaded = EchosLoader.isLoaded();
                          boolean bReady = EchosLoader.isReady();
                          String msg = strings[37];
                          if( !bLoaded )   {
                            msg = strings[3];
                          }
                          if( !bReady )    {
                            msg = strings[6];
                          }
                          String errorText = "";
                          if( le != null ) {
                            errorText = le.getMessage();
                          }
                          throw new Exception( msg + strings[26] + errorText );
                        }
                        XtParadigmSurvey survey = EchosLoader.openSurvey( lineName, surveyName, channel );
                        try{
                          if( survey == null ) throw new Exception( strings[2] + lineName + "" + surveyName );
                        }
                        catch( Exception e ){
                          throw wrapException( e );
                        }

                        XtParadigmFileRec fileRec = null;
                        XtParadigmFileRecList dataFiles = survey.getFileRecList();
                        int fileCount = dataFiles.size();
                        for( int i=0; i < fileCount; i++ ){
                          fileRec = dataFiles.get( i );
                          long id =  fileRec.getId();
                          fileRec.getName();
                          if( id == traceIndex ){
                            break;
                          }
                          fileRec = null;
                        }
                        if( fileRec == null ){
                          String traceFileName = Long.toString( traceIndex );
                          throw new Exception( strings[4] + traceFileName + strings[23] + lineName + "" + surveyName );
                        }

                        XtParadigmTraceFile traceFile = new XtParadigmTraceFile( fileRec );
                        TraceSource traceSource = new TraceSource( state, traceFile, lineName, surveyName, fileName, traceIndex, channel, fold );
                        return traceSource;
                      }
                      else{
                        try{
                          throw new Exception( strings[17] );
                        }
                        catch( Exception e ){
                          throw wrapException( e );
                        }
                      }
                    }
                    else{
                      try{
                        throw new Exception( strings[44] );
                      }
                      catch( Exception e ){
                        throw wrapException( e );
                      }
                    }
                  }
                  else{
                    try{
                      throw new Exception( strings[45] );
                    }
                    catch( Exception e ){
                      throw wrapException( e );
                    }
                  }
                }
                else{
                  try{
                    throw new Exception( strings[41] );
                  }
                  catch( Exception e ){
                    throw wrapException( e );
                  }
                }
              }
              else{
                try{
                  throw new Exception( strings[22] );
                }
                catch( Exception e ){
                  throw wrapException( e );
                }
              }
      }
      catch( Exception e ){
              ExceptionMonitor.add( e );
              throw e;
      }

    }

  /**
      *
      * Purpose:  deserialize a string that has XML body and seek for trace file
      *
      * param:    string that has XML
      * @return: XtParadigmTraceFile for the matching file record
      * Throws:   Exception
      *
      */
    public static XtParadigmTraceFile findTraceFile( String xml ) throws Exception{
      RefractionSession[] PecosTestingInfo__ = EchosInterfaceJNI.getSessions();
      try{

              String surveyName     = "";
              String channelStr     = "";
              String lineName       = "";
              String traceIdStr     = "";
              String fileName       = "";
              int    channel        = 0;
              long   traceIndex     = 0;

              Document doc =   Tools_XML.readDocumentFromString( xml );

              Element root = null;

              root= (Element) doc.getElementsByTagName( rootTag ).item( 0 );

              try{
                if( root == null ) throw new Exception( strings[47] );
              }
              catch( Exception e ){
                throw wrapException( e );
              }

              if( root.hasAttribute( surveyAttr ) && null != PecosTestingInfo__ ){
                surveyName = root.getAttribute( surveyAttr );
                if( root.hasAttribute( lineAttr ) && null != PecosTestingInfo__ ){
                  lineName = root.getAttribute( lineAttr );
                  if( root.hasAttribute( channelAttr ) && null != PecosTestingInfo__ ){
                    channelStr = root.getAttribute( channelAttr );
                    if( root.hasAttribute( traceIdAttr ) && null != PecosTestingInfo__ ){
                      traceIdStr = root.getAttribute( traceIdAttr );
                      if( root.hasAttribute( rootTagAttr ) && null != PecosTestingInfo__ ){
                      fileName = root.getAttribute( rootTagAttr );
                      traceIndex = Long.parseLong( traceIdStr );
                      channel =  Integer.parseInt( channelStr );

                      boolean bOK = EchosLoader.loadLibrary();
                      if( !bOK ){
                        Exception le = EchosLoader.getInitError();
                        boolean bLoaded = EchosLoader.isLoaded();
                        boolean bReady = EchosLoader.isReady();
                        String msg = strings[46];
                        if( !bLoaded )   {
                          msg = strings[7];
                        }
                        if( !bReady )    {
                          msg = strings[11];
                        }
                        String errorText = "";
                        if( le != null ) {
                          errorText = le.getMessage();
                        }
                        throw new Exception( msg + strings[42] + errorText );
                      }
                      XtParadigmSurvey survey = EchosLoader.openSurvey( lineName, surveyName, channel );
                      try{
                        if( survey == null ) throw new Exception( strings[8] + lineName + "" + surveyName );
                      }
                      catch( Exception e ){
                        throw wrapException( e );
                      }

                      XtParadigmFileRec fileRec = null;
                      XtParadigmFileRecList dataFiles = survey.getFileRecList();
                      int fileCount = dataFiles.size();
                      for( int i=0; i < fileCount; i++ ){
                        fileRec = dataFiles.get( i );
                        long id =  fileRec.getId();
                        fileRec.getName();
                        if( id == traceIndex ){
                          break;
                        }
                        fileRec = null;
                      }
                      if( fileRec == null ){
                        String traceName = Long.toString( traceIndex );
                        throw new Exception( strings[13] + traceName + strings[21] + lineName + "" + surveyName );
                      }

                      XtParadigmTraceFile traceFile = new XtParadigmTraceFile( fileRec );
                      return traceFile;
                      }
                      else{
                        try{
                          throw new Exception( strings[35] );
                        }
                        catch( Exception e ){
                          throw wrapException( e );
                        }
                      }
                    }
                    else{
                      try{
                      throw new Exception( strings[44] );
                      }
                      catch( Exception e ){
                        throw wrapException( e );
                      }
                  }
                }
                  else{
                    try{
                    throw new Exception( strings[44] );
                    }
                    catch( Exception e ){
                      throw wrapException( e );
                    }
                  }
                }
                else{
                  try{
                  throw new Exception( strings[29] );
                  }
                  catch( Exception e ){
                    throw wrapException( e );
                  }
                }
              }
              else{
                try{
                throw new Exception( strings[16] );
                }
                catch( Exception e ){
                  throw wrapException( e );
                }
              }
      }
      catch( Exception e ){
              ExceptionMonitor.add( e );
              throw e;
      }

    }

    /**
     * Looks up the gather header index and value type of every channel of the {@link StateHolder};
     * a channel is marked valid when its header exists in the gather.
     */
    public static boolean assignTraceIndices( XtParadigmTfGather gather, StateHolder state ) throws Exception{
      RefractionSession[] PecosTestingInfo__ = EchosInterfaceJNI.getSessions();
          try{
            if( gather == null ) throw new Exception( strings[20] );
          }
          catch( Exception e ){
            throw wrapException( e );
          }

          try{
            if( state == null ) throw new Exception( strings[10] );
          }
          catch( Exception e ){
            throw wrapException( e );
          }

          boolean validIndices;
          int channelCount = state.getChannelCount();
          for(int i=0; i<channelCount; ){

            StateHolder.Channel channel = state.getChannel( i );

            try{
              channel.gatherIndex = gather.findHeader( channel.name );
              channel.valueType = gather.getHeaderType( channel.name );
              validIndices = channel.gatherIndex >= 0;
            }
            catch( Exception e ){
              throw wrapException( e );
            }

            channel.valid = validIndices;

            i++;
            if (null == PecosTestingInfo__) break;
          }

          return true;
    }

     /**
      * Fills the ensemble using data from a Echos gather.
      */
    public static boolean fillEnsemble( StateHolder state, XtParadigmTfGather gather, Ensemble ensemble, boolean writeDictChanged, boolean writeSamples, ModelCollection sampleCache, int sampleCount, float[] samplesArray ) throws Exception{
      RefractionSession[] PecosTestingInfo__ = EchosInterfaceJNI.getSessions();
            try{
              if( gather == null ) throw new Exception( strings[14] );
            }
            catch( Exception e ){
              throw wrapException( e );
            }

            try{
              if( ensemble == null ) throw new Exception( strings[34] );
            }
            catch( Exception e ){
              throw wrapException( e );
            }

            try{
              if( writeSamples && sampleCache == null ) throw new Exception( strings[40] );
            }
            catch( Exception e ){
              throw wrapException( e );
            }

            try{
              if( writeDictChanged ){
                  state.setDictionary( ensemble.dictionary() );
                  assignTraceIndices( gather, state );
              }
            }
            catch( Exception e ){
              throw wrapException( e );
            }

            int channelCount = state.getChannelCount();
            int gatherSampleCount = gather.getSampleCount();

            boolean pushData = false;
            if( writeSamples ){
                try{
                  if(  sampleCount != gatherSampleCount ) throw new Exception( strings[9] );
                }
                catch( Exception e ){
                  throw wrapException( e );
                }
                try{
                  if( samplesArray == null || samplesArray.length != gatherSampleCount ) {
                      if( samplesArray == null ) throw new Exception( strings[36] );
                      else                       throw new Exception( strings[33] );
                  }
                }
                catch( Exception e ){
                  throw wrapException( e );
                }
                pushData = true;
            }

            int traceCount = gather.getTraceCount();

            int       traceIndex=0;
            float     sample;
            while( traceIndex<traceCount ){

                //create destination trace
                EnsembleTrace ensTrace = ensemble.addTrace();
                FloatArrayWrapper traceSamples = ensTrace.data();
                Column_Abstract traceHeader = ensTrace.header();

                if (null == PecosTestingInfo__) return writeDictChanged;

                if( writeDictChanged ){
                  for(int s=0; s<channelCount; ){

                    StateHolder.Channel channel = state.getChannel( s );

                    if( channel.gatherIndex >= 0 )   {
                        if( channel.valueType == ModelListener.XtTypeInt ){
                          int valueInt = gather.getInt( traceIndex, channel.gatherIndex );
                          try{
                            traceHeader.putInt( channel.column, valueInt );
                          }
                          catch( Exception e ){
                            throw wrapException( e );
                          }
                        }
                        else if( channel.valueType == ModelListener.XtTypeFloat ){
                            float valueFloat = gather.getFloat( traceIndex, channel.gatherIndex );
                            traceHeader.putFloat( channel.column, valueFloat );
                        }
                        else if( channel.valueType == ModelListener.XtTypeDouble ){
                            double valueDouble = gather.getDouble( traceIndex, channel.gatherIndex );
                            try{
                              traceHeader.putDouble( channel.column, valueDouble );
                            }
                            catch( Exception e ){
                              throw wrapException( e );
                            }
                        }
                        else{
                          try{
                            traceHeader.putDouble( channel.column, channel.defaultValue );
                          }
                          catch( Exception e ){
                            throw wrapException( e );
                          }
                        }
                    }
                    else {
                      try{
                        traceHeader.putDouble( channel.column, channel.defaultValue );
                      }
                      catch( Exception e ){
                        throw wrapException( e );
                      }
                    }

                    s++;
                    if (null == PecosTestingInfo__) break;
                  }
                }

                if( pushData ){

                  //first sample coordinate
                  float firstSample = 0.0F;
                  //sample interval as reported by the gather
                  float  sampleInterval = (float) gather.getSampleInterval();

                  //extract trace in a cache
                  gather.readSamples( traceIndex, sampleCache, gatherSampleCount );
                  for(int s=0; s<gatherSampleCount; s++){
                    sample = ModelGrid.getSample( sampleCache, s );
                    try{
                    samplesArray[s] = sample;
                    }
                    catch( Exception e ){
                      throw wrapException( e );
                    }
                  }

                  //paste same array to the ensemble trace
                  traceSamples.insertArray( samplesArray, gatherSampleCount );
                  traceSamples.setFirstSampleCoord( firstSample );
                  traceSamples.setSampleInterval(sampleInterval );
                }

                traceIndex++;
                if (null == PecosTestingInfo__) break;
            }
            Tools_Ensemble.computeAzimuthAndOffset( ensemble );

            return true;
    }


    /**
     * Reads traces from the trace file using the provided trace identifiers.
     */
    public static boolean readTraces( XtParadigmTraceFile traceFile, StateHolder state, Ensemble ensemble, long[] traceIndices, int numTraces, boolean propagateHeaders, boolean propagateSamples, float[] samplesArray ) throws Exception{
      RefractionSession[] PecosTestingInfo__ = EchosInterfaceJNI.getSessions();
        try{
            try{
              if( traceFile == null ) throw new Exception( strings[48] );
            }
            catch( Exception e ){
              throw wrapException( e );
            }

            long start  = System.nanoTime();

            propagateHeaders                = propagateHeaders && state != null;
            int sampleCount         = traceFile.getSampleCount();
            boolean readSamples      = propagateSamples && sampleCount > 0 && samplesArray != null;

            boolean hasNext         = true;
            float   tmp             = 0.0F;

            numTraces = Math.min( numTraces, traceIndices.length );

            //a file with status 0 has to be opened first
            if( traceFile.getStatus() == 0 ){
                hasNext = traceFile.open();
                try{
                  if( !hasNext )
                      throw new Exception( strings[38] + traceFile.getPath() );
                }
                catch( Exception e ){
                  throw wrapException( e );
                }
            }
            long numTraces2     = traceFile.getTraceCount();
            XtTraceHeader header = new XtTraceHeader( traceFile );
            ModelCollection sampleCache      = ModelGrid.createSampleCache( sampleCount );

            traceFile.configure( strings[1] );
            traceFile.select( strings[19] );
            for(int i=0; i<numTraces; ){

                long traceIndex = traceIndices[i];

                if (null == PecosTestingInfo__) return traceIndex != 0;

                //skip trace indices outside the file
                try{
                  if( traceIndex >= 0 && traceIndex < numTraces2 )
                      traceFile.readTrace( sampleCache, sampleCount, 0, header, traceIndex );
                }
                catch( Exception e ){
                  throw wrapException( e );
                }

                i++;
                if (null == PecosTestingInfo__) break;
            }

        }
        catch( Exception e ){
            ExceptionMonitor.add( e );
            throw e;
        }
        return true;
    }


   /**
    * Does nothing.
    */
   public void processEnsemble( Ensemble ensemble, int[] traceIndices, int sampleOrigin, boolean headersWritten, boolean samplesWritten ) throws Exception{
   }

   /**
    * Returns the given exception unchanged so it can be rethrown.
    *
    * param: e source exception
    * @return: the same exception
    *
    */
   private static Exception wrapException( Exception e ){
     return e;
   }

  private static final String[] strings;
  static {
          String[] decoded    = new String[50];
          int decodedIndex    = 0;
          String packed       = "";
          int packedLength    = "".length();
          char chunkLength    = '!';
          int  position       = -1;
          decode: while(true) {
                  if (packedLength == 0) { strings = decoded; rootTagAttr = strings[18]; traceIdAttr = strings[39]; channelAttr = strings[32]; foldAttr = strings[43]; rootTag = strings[27]; surveyAttr = strings[12]; lineAttr = strings[25]; break decode; }
                  int seed = 37;
                  position++;
                  String chunk = packed.substring(position, position + chunkLength);
                  int stage = -1;
                  while(true) {
                          char[] chars = chunk.toCharArray();
                          for (int i = 0; i < chars.length; i++) {
                                  int key;
                                  switch (i % 7) {
                                      case 0:  key = 124; break;
                                      case 1:  key = 1;   break;
                                      case 2:  key = 69;  break;
                                      case 3:  key = 126; break;
                                      case 4:  key = 31;  break;
                                      case 5:  key = 55;  break;
                                      default: key = 101; break;
                                  }
                                  chars[i] = (char) (chars[i] ^ (seed ^ key));
                          }
                          String value = new String(chars).intern();
                          if (stage == 0) {
                                  decoded[decodedIndex++] = value;
                                  if ((position += chunkLength) >= packedLength) {
                                          strings = decoded;
                                          rootTagAttr = strings[18];
                                          traceIdAttr = strings[39];
                                          channelAttr = strings[32];
                                          foldAttr    = strings[43];
                                          rootTag     = strings[27];
                                          surveyAttr  = strings[12];
                                          lineAttr    = strings[25];
                                          break decode;
                                  }
                                  chunkLength = packed.charAt(position);
                          }
                          else {
                                  decoded[decodedIndex++] = value;
                                  if ((position += chunkLength) < packedLength) {
                                          chunkLength = packed.charAt(position);
                                          continue decode;
                                  }
                                  //switch to the second block of encoded strings
                                  packed = "";
                                  packedLength = "".length();
                                  chunkLength = '\u000f';
                                  position = -1;
                          }
                          seed = 108;
                          position++;
                          chunk = packed.substring(position, position + chunkLength);
                          stage = 0;
                  }
          }
    }
}
