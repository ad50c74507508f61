package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.Tomography.VNS.TomographyModel;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeBase;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;

public class TraceHeaderUpdater extends DelayTimeBase implements ApplicationFrame
{
  //  Get the title...
  @Override
  public String getTitle()
  {
    return labels[7];
  }

  //  Get the description...
  @Override
  public String getDescription()
  {
    return labels[6];
  }

  //  Get the icon name...
  @Override
  public String getSubtitle()
  {
    return labels[8];
  }

  //  Is this frame closable?...
  @Override
  public boolean isClosable()
  {
    return true;
  }

  public TraceHeaderUpdater()
  {
    super(4000);
  }

  @Override
  public void applyShotDelays()
  {
    try
    {
      //  If we have no trace data to tomograph, then just leave...
      if (ensemble.traceCount() < 1)
        return;
      //  Determine if we have a model...
      RefractionProject refraction = RefractionProject.getInstance();
      TomographyModel model = refraction.getModel();
      if (model == null)
        return;
      HashMap_Integers<TomographyModel.Item> shots = model.shotItems;
      EnsembleHeaderDictionary tomoDictionary = ensemble.dictionary();
      int shotTimeIndex = tomoDictionary.getEntryIndex(labels[0], labels[5]);
      HashMap_Integer shotIndex = refraction.getShotIndex();
      Table_Abstract table1 = refraction.shotTable();
      int table1TimeIndex = table1.column_indexOfColumn(labels[9]);
      for (int trace = 0; trace < ensemble.traceCount(); trace++)
      {
        EnsembleTrace tomoTrace = ensemble.trace(trace);
        //  Get the table index...
        int position = shotIndex.get(tomoTrace.traceNumber);
        double time = tomoTrace.header().getDouble(shotTimeIndex);
        if (!(time > -3000.0 && time < 3000.0))
          continue;
        table1.putDouble(position, table1TimeIndex, time);
        getRecorder().record(labels[1], labels[9], tomoTrace.traceNumber, time);
      }
      model.commitShotChanges();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void applyReceiverDelays()
  {
    try
    {
      //  If we have no trace data to tomograph, then just leave...
      if (ensemble.traceCount() < 1)
        return;
      //  Determine if we have a model...
      RefractionProject refraction = RefractionProject.getInstance();
      TomographyModel model = refraction.getModel();
      if (model == null)
        return;
      HashMap_Integers<TomographyModel.Item> receivers = model.receiverItems;
      EnsembleHeaderDictionary tomoDictionary = ensemble.dictionary();
      int receiverTimeIndex = tomoDictionary.getEntryIndex(labels[2], labels[10]);
      HashMap_Integer receiverIndex = refraction.getReceiverIndex();
      Table_Abstract table2 = refraction.receiverTable();
      int table2TimeIndex = table2.column_indexOfColumn(labels[3]);
      for (int trace = 0; trace < ensemble.traceCount(); trace++)
      {
        EnsembleTrace tomoTrace = ensemble.trace(trace);
        //  Get the table index...
        int position = receiverIndex.get(tomoTrace.traceNumber);
        double time = tomoTrace.header().getDouble(receiverTimeIndex);
        if (!(time > -3000.0 && time < 3000.0))
          continue;
        table2.putDouble(position, table2TimeIndex, time);
        getRecorder().record(labels[4], labels[9], tomoTrace.traceNumber, time);
      }
      model.commitReceiverChanges();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  //  Encoded label table, decoded once when the class is loaded.
  private static final String[] labels;

  static
  {
    String[] decoded = new String[11];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0005';
    int offset = -1;
    int seed = 36;
    boolean secondPart = false;
    while (packedLength > 0)
    {
      offset++;
      String chunk = packed.substring(offset, offset + chunkLength);
      decoded[count++] = decode(chunk, seed);
      if ((offset += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(offset);
        continue;
      }
      if (secondPart)
        break;
      //  Switch to the second packed buffer...
      secondPart = true;
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0015';
      offset = -1;
      seed = 19;
    }
    labels = decoded;
  }

  private static String decode(String chunk, int seed)
  {
    char[] chars = chunk.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 7)
      {
        case 0:
          key = 118;
          break;
        case 1:
          key = 22;
          break;
        case 2:
          key = 77;
          break;
        case 3:
          key = 82;
          break;
        case 4:
          key = 89;
          break;
        case 5:
          key = 7;
          break;
        default:
          key = 16;
          break;
      }
      chars[i] = (char) (chars[i] ^ (seed ^ key));
    }
    return new String(chars).intern();
  }
}
