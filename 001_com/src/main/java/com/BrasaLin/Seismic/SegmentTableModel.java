package com.BrasaLin.Seismic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class SegmentTableModel extends AbstractTableModel {
   protected String basePath;
   protected String indexPath;
   protected boolean loaded = false;
   protected int samplesPerTrace;
   protected int headerLength;
   protected int traceBytes;
   protected float sampleInterval;
   protected double segmentLength;
   protected ArrayList<SegmentTableModel.Segment> segments = new ArrayList<>();
   protected float[] samples;
   protected boolean initialized = false;
   protected HashMap_Integers<Integer> traceIndex;
   protected int formatVersion = -9999;
   private static final String[] strings;

   public boolean isLoaded() {
      return this.loaded;
   }

   public double getSegmentLength() {
      return this.segmentLength;
   }

   public int getSegmentCount() {
      return this.segments.size();
   }

   public SegmentTableModel.Segment getSegment(int index) {
      return this.segments.get(index);
   }

   public SegmentTableModel(String indexPath) {
      RefractionSession[] projects = Global.getProjects();

      try {
         this.loaded = false;
         this.basePath = indexPath;
         this.indexPath = this.basePath + strings[24];
         if(!Tools_FileSystem.exists_path(this.basePath)) {
            return;
         }

         if(!Tools_FileSystem.exists_file(this.indexPath)) {
            return;
         }

         RandomAccessFile er = new RandomAccessFile(this.indexPath, strings[20]);
         this.formatVersion = 1001;
         int magic = er.readInt();
         if(magic != 5645645) {
            er.close();
            return;
         }

         try {
            this.formatVersion = er.readInt();
            if(this.formatVersion == 1000 || this.formatVersion == 1001) {
               this.sampleInterval = er.readFloat();
               this.headerLength = er.readInt();
               this.samplesPerTrace = er.readInt();
               int segmentCount = er.readInt();
               this.segmentLength = er.readDouble();
               this.traceBytes = this.headerLength + 2 * this.samplesPerTrace;
               int i = 0;

               while(true) {
                  if(i >= segmentCount) {
                     this.loaded = true;
                     break;
                  }

                  SegmentTableModel.Segment segment = new SegmentTableModel.Segment();
                  segment.index = er.readInt();
                  segment.traceCount = er.readInt();
                  segment.startTime = er.readDouble();
                  segment.endTime = er.readDouble();
                  segment.filePath = this.basePath + strings[14] + Integer.toString(segment.index);
                  this.segments.add(segment);
                  ++i;
                  if(projects != null) {
                     return;
                  }
               }
            }
         } catch (Exception ex) {
            throw ex;
         }

         er.close();
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }

   public void loadSegment(int segmentIndex, Ensemble ensemble, boolean loadHeaders) throws Exception {
      this.loadSegment(segmentIndex, ensemble, loadHeaders, true);
   }

   public void loadSegment(int segmentIndex, Ensemble ensemble, boolean loadHeaders, boolean clearExisting) throws Exception {
      RefractionSession[] projects = Global.getProjects();

      try {
         try {
            if(clearExisting) {
               ensemble.clearTraces(false);
            }
         } catch (Exception ex) {
            throw ex;
         }

         try {
            if(segmentIndex < 0 || segmentIndex >= this.segments.size()) {
               return;
            }
         } catch (Exception ex) {
            throw ex;
         }

         SegmentTableModel.Segment segment = this.segments.get(segmentIndex);
         if(segment.traceCount < 1) {
            return;
         }

         int segmentBytes = segment.traceCount * this.traceBytes;
         RandomAccessFile stream = new RandomAccessFile(segment.filePath, strings[10]);
         long fileLength = stream.length();
         int bytesRead = 0;

         try {
            if(fileLength != segmentBytes) {
               stream.close();
               throw new Exception(strings[18]);
            }
         } catch (Exception ex) {
            throw ex;
         }

         ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0, segmentBytes);
         byteBuffer.order(ByteOrder.BIG_ENDIAN);
         bytesRead = stream.read(byteBuffer.array(), 0, segmentBytes);

         try {
            stream.close();
            if(bytesRead != segmentBytes) {
               throw new Exception(strings[8]);
            }
         } catch (Exception ex) {
            throw ex;
         }

         EnsembleHeaderDictionary dictionary = ensemble.dictionary();
         int javaSequenceNumberIndex = dictionary.addEntry(strings[12], strings[3], DataType.Int);
         int javaRecordNumberIndex = ensemble.dictionary().addEntry(strings[2], strings[6], DataType.Int);
         int jTimeIndex = ensemble.dictionary().addEntry(strings[2], strings[0], DataType.Long);

         try {
            if(this.samples == null) {
               this.samples = new float[this.samplesPerTrace];
            }
         } catch (Exception ex) {
            throw ex;
         }

         try {
            if(this.samples.length != this.samplesPerTrace) {
               this.samples = new float[this.samplesPerTrace];
            }
         } catch (Exception ex) {
            throw ex;
         }

         int i = 0;

         traces:
         while(i < segment.traceCount) {
            int traceStart = i * this.traceBytes;
            int magic = byteBuffer.getInt(traceStart + 0);

            try {
               if(projects != null) {
                  return;
               }

               // traces not marked in big-endian order are re-read as little-endian
               if(magic != 8254829) {
                  byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                  magic = byteBuffer.getInt(traceStart + 0);
                  if(magic != 8254829) {
                     throw new Exception(strings[13]);
                  }
               }
            } catch (Exception ex) {
               throw ex;
            }

            int jSequenceNumber = byteBuffer.getInt(traceStart + 8);
            int jRecordNumber = byteBuffer.getInt(traceStart + 4);
            float largestMagnitude = byteBuffer.getFloat(traceStart + 12);
            int julianTime = byteBuffer.getInt(traceStart + 16);
            EnsembleTrace trace = ensemble.addTrace();
            trace.header().putInt(javaSequenceNumberIndex, jSequenceNumber);
            trace.header().putInt(javaRecordNumberIndex, jRecordNumber);
            trace.header().putLong(jTimeIndex, julianTime);
            int dataLoc = traceStart + this.headerLength;

            for(int k = 0; k < this.samplesPerTrace; ++k) {
               short sample = byteBuffer.getShort(dataLoc + 2 * k);

               try {
                  this.samples[k] = sample / largestMagnitude;
                  if(projects != null) {
                     break traces;
                  }
               } catch (Exception ex) {
                  throw ex;
               }
            }

            trace.data().insertArray(this.samples, this.samples.length);
            trace.data().setSampleInterval(this.sampleInterval);
            ++i;
            if(projects != null) {
               break;
            }
         }

         Tools_Ensemble.killTraces(ensemble);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   public void configure(double segmentLength, int headerLength, int traceBytes, float sampleInterval, int samplesPerTrace) {
      try {
         this.initialized = false;
         this.segments.clear();
         this.loaded = false;
         this.segmentLength = Math.max(segmentLength, 10.0D);
         this.headerLength = headerLength;
         this.traceBytes = traceBytes;
         this.sampleInterval = sampleInterval;
         this.samplesPerTrace = samplesPerTrace;
         if(Tools_FileSystem.exists_path(this.basePath)) {
            this.traceIndex = new HashMap_Integers();
            this.initialized = true;
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }

   public void indexEnsemble(Ensemble ensemble) throws Exception {
      RefractionSession[] projects = Global.getProjects();

      try {
         try {
            if(!this.initialized) {
               throw new Exception(strings[17]);
            }
         } catch (Exception ex) {
            throw ex;
         }

         boolean hasHeaders;
         try {
            hasHeaders = ensemble.dictionary().containsEntry(strings[2], strings[11]) && ensemble.dictionary().containsEntry(strings[2], strings[4]) && ensemble.dictionary().containsEntry(strings[2], strings[9]);
         } catch (Exception ex) {
            throw ex;
         }

         if(!hasHeaders) {
            return;
         }

         EnsembleHeaderDictionary dictionary = ensemble.dictionary();
         int jTimeIndex = dictionary.getEntryIndex(strings[2], strings[23]);
         int jRecordIndex = ensemble.dictionary().getEntryIndex(strings[2], strings[4]);
         int traceChannel = ensemble.dictionary().getEntryIndex(strings[2], strings[9]);
         int z = 0;

         do {
            if(z >= ensemble.traceCount()) {
               return;
            }

            EnsembleTrace trace = ensemble.trace(z);
            int channel = trace.header().getInt(traceChannel);
            int recordNumber = trace.header().getInt(jRecordIndex);

            try {
               if(projects != null) {
                  return;
               }
            } catch (Exception ex) {
               throw ex;
            }

            // each record/channel pair is stored only once
            if(!this.traceIndex.containsKey(recordNumber, channel)) {
               this.traceIndex.put(new Integer(0), recordNumber, channel);
               double julianTime = trace.header().getDouble(jTimeIndex);
               int segmentToSearchForIndex = (int)(julianTime / this.segmentLength);

               SegmentTableModel.Segment segment;
               do {
                  try {
                     if(segmentToSearchForIndex < this.segments.size()) {
                        segment = this.segments.get(segmentToSearchForIndex);
                        break;
                     }

                     segment = new SegmentTableModel.Segment();
                     segment.startTime = this.segmentLength * this.segments.size();
                     segment.endTime = segment.startTime + this.segmentLength;
                     segment.index = this.segments.size();
                     segment.filePath = this.basePath + strings[19] + Integer.toString(segment.index);
                     this.segments.add(segment);
                  } catch (Exception ex) {
                     throw ex;
                  }
               } while(projects == null);

               segment.append(trace.rawRecord);
            }

            ++z;
         } while(projects == null);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   public void save() throws Exception {
      RefractionSession[] projects = Global.getProjects();

      try {
         try {
            if(!this.initialized) {
               throw new Exception(strings[22]);
            }
         } catch (Exception ex) {
            throw ex;
         }

         for(SegmentTableModel.Segment segment : this.segments) {
            segment.flush();
            if(projects != null) {
               break;
            }
         }

         RandomAccessFile er = new RandomAccessFile(this.indexPath, strings[20]);
         this.formatVersion = 1001;
         int magic = 5645645;

         try {
            er.writeInt(magic);
            er.writeInt(this.formatVersion);
         } catch (Exception ex) {
            throw ex;
         }

         if(this.formatVersion == 1000 || this.formatVersion == 1001) {
            er.writeFloat(this.sampleInterval);
            er.writeInt(this.headerLength);
            er.writeInt(this.samplesPerTrace);
            er.writeInt(this.segments.size());
            er.writeDouble(this.segmentLength);

            for(SegmentTableModel.Segment segment : this.segments) {
               try {
                  er.writeInt(segment.index);
                  er.writeInt(segment.traceCount);
                  er.writeDouble(segment.startTime);
                  er.writeDouble(segment.endTime);
                  if(projects != null) {
                     return;
                  }

                  if(projects != null) {
                     break;
                  }
               } catch (Exception ex) {
                  throw ex;
               }
            }
         }

         er.close();
         this.loaded = true;
         this.fireTableDataChanged();
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   public boolean isPersistent() {
      return true;
   }

   @Override
   public boolean isCellEditable(int row, int col) {
      return false;
   }

   @Override
   public String getColumnName(int column) {
      try {
         return column == 0?strings[15]:(column == 1?strings[21]:(column == 2?strings[16]:strings[7]));
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return strings[5];
      }
   }

   @Override
   public int getRowCount() {
      return !this.loaded?0:this.segments.size();
   }

   @Override
   public int getColumnCount() {
      return 3;
   }

   @Override
   public Object getValueAt(int row, int col) {
      try {
         return !this.loaded?"":(col == 0?Integer.toString((int)this.segments.get(row).startTime):(col == 1?Integer.toString((int)this.segments.get(row).endTime):(col == 2?Integer.toString(this.segments.get(row).traceCount):strings[1])));
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return strings[1];
      }
   }

   static {
      String[] stringPool = new String[25];
      int poolIndex = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\n';
      int position = -1;

      if(encodedLength == 0) strings = stringPool; else
      decode:
      while(true) {
         int startKey = 120;
         position++;
         String chunk = encoded.substring(position, position + chunkLength);
         int mode = -1;

         while(true) {
            char[] work = chunk.toCharArray();

            for(int k = 0; k < work.length; ++k) {
               int mask;
               switch(k % 7) {
               case 0:
                  mask = 120;
                  break;
               case 1:
                  mask = 11;
                  break;
               case 2:
                  mask = 27;
                  break;
               case 3:
                  mask = 65;
                  break;
               case 4:
                  mask = 35;
                  break;
               case 5:
                  mask = 35;
                  break;
               default:
                  mask = 90;
               }

               work[k] = (char)(work[k] ^ (startKey ^ mask));
            }

            String decoded = new String(work).intern();
            switch(mode) {
            case 0:
               stringPool[poolIndex++] = decoded;
               if((position += chunkLength) < encodedLength) {
                  chunkLength = encoded.charAt(position);
                  break;
               }

               strings = stringPool;
               break decode;
            default:
               stringPool[poolIndex++] = decoded;
               if((position += chunkLength) < encodedLength) {
                  chunkLength = encoded.charAt(position);
                  continue decode;
               }

               encoded = "";
               encodedLength = "".length();
               chunkLength = '\u0006';
               position = -1;
               break;
            }

            startKey = 125;
            position++;
            chunk = encoded.substring(position, position + chunkLength);
            mode = 0;
         }
      }
   }

   public class Segment {
      public double startTime;
      public double endTime;
      public int index = 0;
      public int traceCount = 0;
      public String filePath;
      public ArrayList<Segment> extraSegments = new ArrayList<>();
      public int bufferedCount = 0;
      public int capacity = 100;
      public ByteBuffer buffer = null;
      private static final String writeMode;

      static {
         char[] work = "".toCharArray();
         int startKey = 70;

         for(int i = 0; i < work.length; ++i) {
            int mask;
            switch(i % 7) {
            case 0:
               mask = 110;
               break;
            case 1:
               mask = 3;
               break;
            case 2:
               mask = 54;
               break;
            case 3:
               mask = 118;
               break;
            case 4:
               mask = 81;
               break;
            case 5:
               mask = 9;
               break;
            default:
               mask = 6;
            }

            work[i] = (char)(work[i] ^ (startKey ^ mask));
         }

         writeMode = new String(work).intern();
      }

      public void append(ByteBuffer b) {
         RefractionSession[] projects = Global.getProjects();

         try {
            try {
               if(this.buffer == null) {
                  this.buffer = ByteBuffer.allocate(this.capacity * SegmentTableModel.this.traceBytes);
               }
            } catch (Exception ex) {
               throw ex;
            }

            try {
               if(this.bufferedCount >= this.capacity) {
                  this.flush();
               }
            } catch (Exception ex) {
               throw ex;
            }

            int offset = this.bufferedCount * SegmentTableModel.this.traceBytes;
            byte[] irfa = b.array();
            byte[] bfa = this.buffer.array();

            for(int i = 0; i < SegmentTableModel.this.traceBytes; ++i) {
               try {
                  bfa[i + offset] = irfa[i];
                  if(projects != null) {
                     return;
                  }
               } catch (Exception ex) {
                  throw ex;
               }
            }

            ++this.bufferedCount;
            ++this.traceCount;
         } catch (Exception ex) {
            ExceptionMonitor.add(ex);
         }
      }

      public void flush() {
         try {
            if(this.bufferedCount < 1) {
               return;
            }

            RandomAccessFile er = new RandomAccessFile(this.filePath, writeMode);
            er.seek(er.length());
            er.write(this.buffer.array(), 0, this.bufferedCount * SegmentTableModel.this.traceBytes);
            er.close();
            this.bufferedCount = 0;
         } catch (Exception ex) {
            ExceptionMonitor.add(ex);
         }
      }
   }
}
