/*
 * Loads a sort index kept alongside a SEG-Y file and uses it to fill an Ensemble with the traces
 * for one key pair. The constructor derives three paths from a base path, requires all three files
 * and a Segy that reports its file OK, then reads the index file: an int header 1000, a record
 * count, then SortEntry records, which go into a map keyed by (keyX, keyY). loadTraces looks up an
 * entry, asks Segy for its consecutive trace run, then reads the matching 4-byte ints from the
 * data file and stores one per trace in a new Int header field. isLoaded reports whether the
 * constructor finished.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SortedEnsembleIndex
{
  static
  {
    // decode the string table; the second part uses its own key
    String[] array = new String[7];
    int index = 0;
    String scrambled = "";
    int length = scrambled.length();
    char blockSize = 2;
    int offset = -1;
    char k = 89;
    int key = -1;
    offset++;
    String block = length > 0 ? scrambled.substring(offset, offset + blockSize) : "";
    if (length > 0) do {
      char[] chars = block.toCharArray();
      int count = chars.length;
      while (count != 0) {
        char value = chars[--count];
        switch (count % 7) {
          case 0:  value ^= k ^ 99;   break;
          case 1:  value ^= k ^ 64;   break;
          case 2:  value ^= k ^ 98;   break;
          case 3:  value ^= k ^ 101;  break;
          case 4:  value ^= k ^ 116;  break;
          case 5:  value ^= k ^ 97;   break;
          default: value ^= k ^ 54;   break;
        }
        chars[count] = value;
      }
      block = new String(chars).intern();
      array[index++] = block;
      offset += blockSize;
      if (offset < length) {
        blockSize = scrambled.charAt(offset);
        if (key != 0) {
          k = 89;
          offset++;
          block = scrambled.substring(offset, offset + blockSize);
          continue;
        }
      } else if (key != 0) {
        scrambled = "";
        length = scrambled.length();
        blockSize = 9;
        offset = -1;
      } else {
        break;
      }
      k = 98;
      offset++;
      block = scrambled.substring(offset, offset + blockSize);
      key = 0;
    } while (true);
    sm_infos = array;
  }
  
  public SortedEnsembleIndex
  (
    String  path
  )
  {
    int debug = TraceHeader.getMode();
    // These defaults leave a usable, unloaded object whenever a later check returns early or
    // throws.
    basePath = "";
    segyPath = "";
    indexPath = "";
    dataPath = "";
    loaded = false;
    segy = new Segy();
    // Scratch buffer of trace numbers reused across loadTraces calls; it starts with 200 slots and
    // grows on demand.
    offsets = new long[200];
    entries = new HashMap_Integers<SortEntry>();
    entryList = new ArrayList<SortEntry>();
  
    try
    {
      basePath   = path;
      // The three files share basePath and differ only in the suffixes held in sm_infos.
      segyPath   = basePath + sm_infos[5];
      indexPath  = basePath + sm_infos[1];
      dataPath   = basePath + sm_infos[4];

      // A missing file leaves loaded false without logging anything.
      if (!Tools_FileSystem.exists_file(segyPath))            return;
      if (!Tools_FileSystem.exists_file(indexPath))           return;
      if (!Tools_FileSystem.exists_file(dataPath))            return;
  
      segy.setFileName(segyPath);

      if (!segy.isFileOK())  return;

      RandomAccessFile indexFile = new RandomAccessFile(indexPath, sm_infos[0]);
      int magic = indexFile.readInt();

      // The index must begin with 1000; any other value closes the file and returns unloaded.
      switch (magic)
      {
        case 1000:
        {
          break;
        }

        default:
        {
          indexFile.close();
          return;
        }
      }

      // Number of SortEntry records that follow the header; a malformed record throws into the
      // catch below, leaving loaded false.
      int count = indexFile.readInt();

      int index = 0;
      while (true)
      {
        added:
        {
          if (index < count)
          {
            entryList.add(new SortEntry(indexFile));
            index++;
            if (debug == 0)  break added;
            continue;
          }
          if (debug == 0)  break;

          indexFile.close();
        }

        for (SortEntry entry : entryList)
        {
          // The map keyed by the pair is what containsEntry and loadTraces consult; entryList
          // keeps the records in file order.
          entries.put(entry, entry.keyX, entry.keyY);
          if (debug == 0)  return;
        }

        loaded = true;
        return;
      }

      indexFile.close();
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
    }
  }
  
  public void loadTraces
  (
          Ensemble  ensemble,
    final int       keyX,
    final int       keyY
  )
  {
    // A key pair with no entry returns before the ensemble is touched; any exception on the way is
    // logged and the ensemble may be left partly filled.
    int debug = TraceHeader.modeGuard();

    try
    {
      if (!containsEntry(keyX, keyY))  return;

      SortEntry entry = entries.get(keyX, keyY);

      if (offsets.length < entry.traceCount)
      {
        // Grows with 100 slots of headroom: a 250-trace entry meeting the 200-slot buffer gets
        // 350, so slightly larger later entries reuse it.
        offsets = new long[entry.traceCount + 100];
      }

      int index = 0;
      while (true)
      {
        if (index < entry.traceCount)
        {
          // An entry's traces are contiguous: startIndex 10 with traceCount 3 gives trace numbers
          // 10, 11 and 12 for populateEnsemble.
          offsets[index] = index + entry.startIndex;
          index++;
          if (debug != 0)  break;
          continue;
        }

        segy.populateEnsemble(ensemble, offsets, entry.traceCount, false, true);
        break;
      }
      
      // Room for one 4-byte int per trace, plus 1000 extra bytes.
      ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 1000 + 4 * entry.traceCount);

      RandomAccessFile file = new RandomAccessFile(dataPath, sm_infos[2]);

      // The data file is a flat int array aligned with the trace numbering, so the entry's values
      // begin at byte startIndex*4; startIndex 10 with traceCount 3 reads bytes 40 to 51.
      file.seek(entry.startIndex * 4);
      file.read(buffer.array(), 0, 4 * entry.traceCount);

      file.close();

      // Adds an Int field named by sm_infos to the ensemble's header dictionary; the returned key
      // addresses that field in each trace header.
      final int dictionaryKey = ensemble.dictionary().addEntry(sm_infos[3], sm_infos[6], DataType.Int);

      index = 0;
      // Bounded by ensemble.traceCount() rather than entry.traceCount; trace i gets the i-th int
      // of the buffer, widened to long by putLong.
      while (index < ensemble.traceCount())
      {
        int value = buffer.getInt(index * 4);
        ensemble.trace(index).header().putLong(dictionaryKey, value);
        index++;
        if (debug == 0 && debug == 0)  continue;
        break;
      }
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
    }
  }
  
  public boolean containsEntry
  (
    int  keyX,
    int  keyY
  )
  {
    try
    {
      return entries.containsKey(keyX, keyY);
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
      // An exception from the map is logged and treated as no entry, which makes loadTraces return
      // early.
      return false;
    }
  }
  
  public boolean isLoaded
  (
  )
  {
    return loaded;
  }

  protected String                  basePath;
  protected String                  segyPath;
  protected String                  indexPath;
  protected String                  dataPath;
  protected boolean                 loaded;
  protected Segy                    segy;
  protected long[]                  offsets;
  protected HashMap_Integers<SortEntry>  entries;
  protected ArrayList<SortEntry>    entryList;
  
  private static final String[] sm_infos;
}
