/*
 * Holds one index record that maps a key pair (keyX, keyY) to a run of traces: traceCount traces
 * starting at startIndex, plus a long stamp. A record round-trips through a RandomAccessFile as a
 * magic int, a version int of 1000, four ints and a long, 32 bytes in all. writeTo emits that
 * layout and the stream constructor reads it from the current file position, so records can be
 * stored back to back. I/O errors are logged to ExceptionMonitor and then rethrown.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.RandomAccessFile;

public class SortEntry
{
  static
  {
    // decode the string table
    String[] array = new String[2];
    int index = 0;
    String scrambled = "";
    int length = scrambled.length();
    char blockSize = 16;
    int offset = -1;
    if (length > 0) do {
      offset++;
      String block = scrambled.substring(offset, offset + blockSize);
      char key = 41;
      do {
        char[] chars = block.toCharArray();
        int count = chars.length;
        while (count != 0) {
          char value = chars[--count];
          switch (count % 7) {
            case 0:  value ^= key ^ 17;  break;
            case 1:  value ^= key ^ 88;  break;
            case 2:  value ^= key ^ 71;  break;
            case 3:  value ^= key ^ 14;  break;
            case 4:  value ^= key ^ 11;  break;
            case 5:  value ^= key ^ 9;   break;
            default: value ^= key ^ 63;  break;
          }
          chars[count] = value;
        }
        block = new String(chars).intern();
        array[index++] = block;
        offset += blockSize;
        if (offset >= length)  break;
        blockSize = scrambled.charAt(offset);
        break;
      } while (true);
    } while (offset < length);
    sm_infos = array;
  }
  
  public                SortEntry
  (
          int  keyX,
          int  keyY
  )
  {
    // Fields the caller does not pass start at 0 or -9999 until they are assigned.
    magic = 54564565;
    traceCount = 0;
    startIndex = -9999;
    stamp = -9999L;

    this.keyX = keyX;
    this.keyY = keyY;
  }

  public                SortEntry
  (
    RandomAccessFile  file
  )
  throws Exception
  {
    int debug = TraceHeader.getMode();
    magic = 54564565;
    traceCount = 0;
    startIndex = -9999;
    stamp = -9999L;
    
    try
    {

      // This local shadows the field; a leading int that differs from the expected magic means the
      // position is not at a record, so reading stops with sm_infos[0].
      int magic = file.readInt();

      if (magic != this.magic)
      {
        throw new Exception(sm_infos[0]);
      }

      // Only layout 1000 is understood; any other version throws sm_infos[1].
      final int version = file.readInt();

      switch (version)
      {
        case 1000:
        {
          keyX       = file.readInt();
          keyY       = file.readInt();
          traceCount = file.readInt();
          startIndex = file.readInt();
          stamp      = file.readLong();
          if (debug != 0)  break;
          RefractionSession.update(new int[1]);
          throw new Exception(sm_infos[1]);
        }
  
        default:
        {
          throw new Exception(sm_infos[1]);
        }
      }
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
      // Rethrown after logging, so a reader such as the SortedEnsembleIndex constructor stops its
      // loop at the bad record.
      throw exception;
    }
  }

  public void           writeTo
  (
    RandomAccessFile  file
  )
  throws Exception
  {
    try
    {
      int version = 1000;

      // Magic, version and fields go out in the order the stream constructor reads them; changing
      // one order means changing the other.
      file.writeInt(magic);
      file.writeInt(version);

      if (version == 1000)
      {
        file.writeInt(keyX);
        file.writeInt(keyY);
        file.writeInt(traceCount);
        file.writeInt(startIndex);
        file.writeLong(stamp);
      }
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  /**
   * Expected first int of every record; the stream constructor compares the file's value with it
   * but never overwrites it.
   */
  protected int  magic;
  public    int  keyX;
  public    int  keyY;
  public    int  traceCount;
  public    int  startIndex;
  public    long stamp;
  
  private static final String[] sm_infos;
}
