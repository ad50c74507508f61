package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class JobTableModel extends AbstractTableModel implements JobListener
	{
	ArrayList<String> jobIds = new ArrayList<String>();
	
	public JobTableModel()
		{
		try
			{
			JobManager.getInstance().attach("", this);
			refresh();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	public void refresh()
		{
		try
			{
			this.jobIds = JobManager.getInstance().listAll();
			this.fireTableDataChanged();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	// Implementation of TableModel interface
	public int getColumnCount()	
		{
		return 10;
		}
		
	public int getRowCount()  
		{
		return jobIds.size();
		}

	public String getColumnName(int col)  
		{
		if (col == 0) return messages[9];
		else if (col == 1) return messages[12];
		else if (col == 2) return messages[7];
		else if (col == 3) return messages[6];
		else if (col == 4) return messages[8];
		else if (col == 5) return messages[11];
		else if (col == 6) return messages[14];
		else if (col == 7) return messages[16];
		else if (col == 8) return messages[15];
		else if (col == 9) return messages[10];
		else return "";
		}

	public Class<?> getColumnClass(int col)  
		{
		if (col == 0) return String.class;
		else if (col == 1) return String.class;
		else if (col == 2) return String.class;
		else if (col == 3) return int.class;
		else if (col == 4) return String.class;
		else if (col == 5) return String.class;
		else if (col == 6) return String.class;
		else if (col == 7) return String.class;
		else if (col == 8) return String.class;
		else if (col == 9) return JobRecord.class;
		else return String.class;
		}

	public boolean  isCellEditable(int rowIndex, int columnIndex)
		{
		if (columnIndex == 9) return true;
		else return false;
		}    
		
	public Object getValueAt(int rowIndex, int columnIndex)
		{
		try
			{
			String jobId = jobIds.get(rowIndex);
			JobRecord record = JobManager.getInstance().fetchResult(jobId);
			
			if (columnIndex == 0)
				{
				if (record == null) return "";
				return record.getLabel();
				}
			else if (columnIndex == 1)
				{
				if (record == null) return "";
				return record.getStatus().toString();
				}
			else if (columnIndex == 2)
				{
				if (record == null) return 0;
				
				if (record.getStatus() == JobFilter.Working)
					{
					String progress = record.getLastMessage();
					return progress;
					}
				else if (record.getStatus() == JobFilter.FinishedFailure)
					{
					Exception ex = record.getError();
					if (ex != null) 
						{
						String exMsg = ex.getMessage();
						String msg = messages[5] + exMsg;
						return msg;
						}
					else return "";
					}
				else return "";
				}
			else if (columnIndex == 3)
				{
				if (record == null) return "";
				double pr = record.getProgress();
				int p = (int)pr;
				return p;
				}
			else if (columnIndex == 4)
				{
				if (record == null) return "";
				Date dt = record.getCreatedTime();
				if (dt.getTime() == 0) return "";
				return dt.toString();
				}
			else if (columnIndex == 5)
				{
				if (record == null) return "";
				Date dt = record.getStartTime();
				if (dt.getTime() == 0) return "";
				return dt.toString();
				}
			else if (columnIndex == 6)
				{
				if (record == null) return "";
				Date dt = record.getEndTime();
				if (dt.getTime() == 0) return "";
				return dt.toString();
				}
			else if (columnIndex == 7)
				{
				if (record.getStatus() == JobFilter.Working)
					{
					Date start = record.getStartTime();
					Date now = record.getProgressTime();
					
					return formatElapsed(start, now);
					}
				else if ((record.getStatus() == JobFilter.FinishedFailure) || (record.getStatus() == JobFilter.FinishedHalted) || (record.getStatus() == JobFilter.FinishedSuccess))
					{
					Date start = record.getStartTime();
					Date end = record.getEndTime();
					
					return formatElapsed(start, end);
					}
				else return "";
				}
			else if (columnIndex == 8)
				{
				if (record.getStatus() != JobFilter.Working) return "";
				
				Date start = record.getStartTime();
				Date now = record.getProgressTime();
				double progress = record.getProgress();
				
				return formatRemaining(start, now, progress);
				}
			else if (columnIndex == 9)
				{
				return record;
				}
			else return "";
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			return "";
			}
		}
	
	public void setValueAt(Object value, int row, int col)
		{
		
		}
	
	// Passes the jobs shown in the given rows to the job manager
	public void actOnRows(int[] rows)
		{
		String bd = JobRecord.getBaseDirectory();
		
		try
			{
			ArrayList<String> actionIds = new ArrayList<String>();
			if (rows == null) return;
			
			for(int i=0;i<rows.length;i++)
				{
				int rowId = rows[i];
				String id = jobIds.get(rowId);
				actionIds.add(id);
				}
			
			JobManager.getInstance().runAll(actionIds);
			
			this.refresh();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	// Implementation of JobListener
	@Override
	public void onJobChanged(final String jobId, JobRecord oldState, JobRecord newState)
		{
		try
			{
			refresh();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	String formatRemaining(Date start, Date now, double progress)
		{
		String result = "";
		try
			{
			final long hour = 3600;
			
			if (start == null) return "";
			if (now == null) return "";
			
			long recent = (now.getTime() - start.getTime()) / 1000;
			double remaining = 100 - progress;
			
			if (remaining <= 0) return messages[2] ;
			
			recent = (long)(recent / progress * remaining);
			
			long h = recent / hour;
			recent = recent - (h * hour);
			long m = recent / 60;
			recent = recent - m * 60;
			long s = recent;
			
			String hh = Long.toString(h);
			String mm = Long.toString(m);
			String ss = Long.toString(s);
			
			result = messages[1] + hh + messages[0] +mm + messages[3] + ss;
			} 
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		return result;
		}
	
	String formatElapsed(Date start, Date now)
		{
		String result = "";
		try
			{
			final long hour = 3600;
			
			if (start == null) return "";
			if (now == null) return "";
			
			long recent = (now.getTime() - start.getTime()) / 1000;
			
			long h = recent / hour;
			recent = recent - (h * hour);
			long m = recent / 60;
			recent = recent - m * 60;
			long s = recent;
			
			String hh = Long.toString(h);
			String mm = Long.toString(m);
			String ss = Long.toString(s);
			
			result = messages[17] + hh + messages[13] + mm + messages[4] + ss;
			} 
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		return result;
		}

	private static final String[] messages;
	static
		{
		String[] decoded = new String[18];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0003';
		int position = -1;
		if (encodedLength == 0) messages = decoded; else
		outer:
		while (true)
			{
			int key = 12;
			position++;
			String part = encoded.substring(position, position + partLength);
			int mode = -1;
			while (true)
				{
				char[] chars = part.toCharArray();
				int charIndex = 0;
				while (true)
					{
					if (chars.length <= charIndex)
						{
						String value = new String(chars).intern();
						switch (mode)
							{
							case 0:
								decoded[count++] = value;
								if ((position += partLength) < encodedLength)
									{
									partLength = encoded.charAt(position);
									break;
									}
								messages = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += partLength) < encodedLength)
									{
									partLength = encoded.charAt(position);
									continue outer;
									}
								encoded = "";
								encodedLength = "".length();
								partLength = '\f';
								position = -1;
								break;
							}
						key = 106;
						position++;
						part = encoded.substring(position, position + partLength);
						mode = 0;
						break;
						}
					int mask;
					switch (charIndex % 7)
						{
						case 0:
							mask = 21;
							break;
						case 1:
							mask = 35;
							break;
						case 2:
							mask = 18;
							break;
						case 3:
							mask = 94;
							break;
						case 4:
							mask = 26;
							break;
						case 5:
							mask = 30;
							break;
						default:
							mask = 49;
							break;
						}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
					}
				}
			}
		}
	}
