package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeBase;

public class StaticsCorrectionPicker extends DelayTimeBase implements ApplicationFrame
{
	private static final String[] STRINGS;
	
	//DECODE THE STRING TABLE
	static
	{
		String[] decoded = new String[13];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		outer: while (true)
		{
			if (packedLength == 0) { STRINGS = decoded; break; }
			int key = 23;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int i = 0;
				while (true)
				{
					if (chars.length <= i)
					{
						String value = new String(chars).intern();
						switch (stage)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0017';
								position = -1;
								break;
						}
						key = 40;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (i % 7)
					{
						case 0:
							mask = 38;
							break;
						case 1:
							mask = 77;
							break;
						case 2:
							mask = 10;
							break;
						case 3:
							mask = 61;
							break;
						case 4:
							mask = 117;
							break;
						case 5:
							mask = 52;
							break;
						default:
							mask = 19;
							break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
					i++;
				}
			}
		}
	}
	
	@Override
	public String getTitle()
	{
		return STRINGS[5];
	}
	
	@Override
	public String getDescription()
	{
		return STRINGS[11];
	}
	
	@Override
	public String getSubtitle()
	{
		return STRINGS[8];
	}
	
	@Override
	public boolean isClosable()
	{
		 return true;
	}
		
	public StaticsCorrectionPicker()
	{		
		super(3000);
		
		//SET STATIC SHIFTS TO 0
		try { RefractionSession session = RefractionSession.getInstance(); session.fillColumn(STRINGS[1],0.0); session.clearColumn(STRINGS[10],0.0); } catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	@Override
	public void applyShotDelays()
	{
		try
		{
			//CHECK THAT THERE ARE TRACES
			if (ensemble.traceCount() < 1) return;
			
			//SET STATIC SHIFTS TO 0
			RefractionSession session = RefractionSession.getInstance();
			session.fillColumn(STRINGS[10],0.0); 
			session.clearColumn(STRINGS[10],0.0);
			
			//FIND THE HEADER ENTRIES
			int headerDelayIndex = ensemble.dictionary().getEntryIndex(STRINGS[4],STRINGS[3]); 
			int headerTimeIndex = ensemble.dictionary().getEntryIndex(STRINGS[0],STRINGS[10]);
			
			//GET SHOTS
			HashMap_Integer shotIndexMap = session.getShotIndexMap();
			Table_Abstract shotTable = session.shotTable();
			int shotTimeIndex = shotTable.column_indexOfColumn(STRINGS[10]);
			
			//SCALE
			double scale = 0.01*Tools_Widget.extractDouble(this.scaleField,50.0,5.0,100.0);
			
			//ADJUST THE SHOTS
			for (int t=0; t < ensemble.traceCount(); t++)
			{
				//GET TRACE AND ITS SHOT INDEX
				EnsembleTrace trace = ensemble.trace(t);
				int shotIndex = shotIndexMap.get(trace.traceNumber);
				double delay = trace.header().getDouble(headerDelayIndex);
				double currentTime = trace.header().getDouble(headerTimeIndex);
				
				//APPLY CHANGE IF VALID STATIC PRESENT
				if (delay > -3000.0 && delay < 3000.0)
				{
					double newTime = currentTime + (scale * delay);
					
					//UPDATE TABLE AND DATABASE
					shotTable.putDouble(shotIndex, shotTimeIndex, newTime);
					getRecorder().record(STRINGS[7], STRINGS[10], trace.traceNumber, newTime);
				}
			}
			
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	@Override
	public void applyReceiverDelays()
	{
		try
		{
			//CHECK THAT THERE ARE TRACES
			if (ensemble.traceCount() < 1) return;
			
			//SET STATIC SHIFTS TO 0
			RefractionSession session = RefractionSession.getInstance();
			session.fillColumn(STRINGS[10],0.0); 
			session.clearColumn(STRINGS[10],0.0); 
			
			//FIND THE HEADER ENTRIES
			int headerDelayIndex = ensemble.dictionary().getEntryIndex(STRINGS[12],STRINGS[2]); 
			int headerTimeIndex = ensemble.dictionary().getEntryIndex(STRINGS[6],STRINGS[10]);
			
			//GET RECEIVERS
			HashMap_Integer recIndexMap = session.getReceiverIndexMap();
			Table_Abstract recTable = session.receiverTable();
			int recTimeIndex = recTable.column_indexOfColumn(STRINGS[10]);
			
			//SCALE
			double scale = 0.01*Tools_Widget.extractDouble(this.scaleField,50.0,5.0,100.0);
			
			//ADJUST THE RECEIVERS
			for (int t=0; t < ensemble.traceCount(); t++)
			{
				//GET TRACE AND ITS RECEIVER INDEX
				EnsembleTrace trace = ensemble.trace(t);
				int recIndex = recIndexMap.get(trace.traceNumber);
				double delay = trace.header().getDouble(headerDelayIndex);
				double currentTime = trace.header().getDouble(headerTimeIndex);
				
				//APPLY CHANGE IF VALID STATIC PRESENT
				if (delay > -3000.0 && delay < 3000.0)
				{
					double newTime = currentTime + (scale * delay);
					
					//UPDATE TABLE AND DATABASE
					recTable.putDouble(recIndex, recTimeIndex, newTime);
					getRecorder().record(STRINGS[9], STRINGS[10], trace.traceNumber, newTime);
				}
			}
			
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
}
