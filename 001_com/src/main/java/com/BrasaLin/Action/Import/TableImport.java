/*
 * Imports a comma-separated text table from the project's tables subdirectory into a new huge
 * trace table, replacing the session's existing outputs. The header line sets each column's name
 * and type on an in-memory template table. Data lines are then buffered into that template, and
 * each full batch is appended to the trace table and cleared. After the last partial batch it
 * finishes appending, saves the session and broadcasts a reload message. Errors go into
 * failureReason and failed rather than being thrown.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class TableImport extends BaseAction {
	
	public TableImport() {
		modified=true;
		actionName=strings[17];
		complete=false;
		bufferSize=512;
	}
	
	
	
	
	@Override
	protected void afterLoad() {
		
	}
	
	@Override
	public boolean execute(IProgressMonitor monitor) {
		try {
			String tableName=parameters.string_get(strings[14],strings[5]);
			RefractionSession session=RefractionSession.getInstance();			
			String tablesPath=Tools_FileSystem.confirmSubDirectoryExists(session.projectPath(), strings[7]);
			String filePath=tablesPath+""+tableName+strings[2];
			// A missing file returns false with failureReason set, before any session output is
			// touched.
			if(!Tools_FileSystem.exists_file(filePath)) {
				failureReason=strings[0];
				return false;
			}
			
			monitor.setMessage_Level1(strings[18]);
			BufferedReader reader=new BufferedReader(new FileReader(filePath));
			String line=reader.readLine();
			// A file with no header line shows an error dialog and leaves existing outputs in
			// place.
			if(line==null) {
				reader.close();				
				JOptionPane.showMessageDialog(null,strings[1],strings[9],JOptionPane.ERROR_MESSAGE);
				return false;
			}
			String projectPath=session.projectPath();
			String traceTablePath=projectPath+strings[8];
			// Outputs and the old trace table location are removed only after a header is known to
			// exist; the target directory is then recreated.
			session.clearOutputs();
			Tools_FileSystem.deletePathIfExists(traceTablePath);
			traceTablePath=Tools_FileSystem.confirmSubDirectoryExists(session.projectPath(), strings[12]);
			
			Table_Abstract templateTable=new Table_Memory();
			templateTable.setName(strings[13]);
			ArrayList<String> columns=Tools_Strings.tokenizer_comma(line,true);
			DataType[] dataTypes=new DataType[columns.size()];
			int loop=0;
			// Each column defaults to Float. The suffix checks all run in order, so if several
			// match, the last one decides the type. Each match strips the last two characters from
			// the name.
			for(String column:columns) {
				DataType type=DataType.Float;
				String column_name=column;
				if(column.endsWith(strings[11])) {
					type=DataType.Double;
					column_name=column.substring(0, column.length()-2);
				}
				if(column.endsWith(strings[15])) {
					type=DataType.Float;
					column_name=column.substring(0, column.length()-2);
				}
				if(column.endsWith(strings[4])) {
					type=DataType.Int;
					column_name=column.substring(0, column.length()-2);
				}
				if(column.endsWith(strings[6])) {
					type=DataType.Long;
					column_name=column.substring(0, column.length()-2);
				}
				templateTable.column_append(column_name,type);
				// Holds each column's type in header order, using the same index as columns.
				dataTypes[loop++]=type;
			}
			TraceTable_Huge traceTable=new TraceTable_Huge(traceTablePath,strings[13],templateTable,8);
			line=reader.readLine();
			int loopCount=0;
			while(line!=null) {
				ArrayList<String> tokens=Tools_Strings.tokenizer_improved(line, ',');
				int row=templateTable.row_increment();
				for(int i=0;i<tokens.size();i++) {
					String token=tokens.get(i);
					// A null token and an empty token get different placeholder strings, so a
					// missing field and a blank field stay distinguishable.
					if(token==null) templateTable.putString(row, i, strings[3]);
					else if(token.isEmpty()) templateTable.putString(row, i, strings[10]);
					else templateTable.putString(row, i, token);
					
				}
				line=reader.readLine();
				// Rows are flushed in batches of 1000. With 2500 data lines, appends happen after
				// rows 1000 and 2000, and the remaining 500 are appended after the loop; row_clear
				// empties the template for the next batch.
				if(templateTable.row_count()>=1000) {
					traceTable.appendTable(templateTable);
					templateTable.row_clear(false);
				}
				loopCount++;
				// Progress text updates once every 10000 data lines, for example at 10000 and
				// 20000.
				if(loopCount%10000==0) {
					String txt=Integer.toString(loopCount);
					monitor.setMessage_Level1(strings[16]+txt);
				}
			}
			// Appends the final partial batch; this is skipped when the line count is an exact
			// multiple of 1000, because the buffer is already empty.
			if(templateTable.row_count()>=1) {
				traceTable.appendTable(templateTable);
				templateTable.row_clear(false);
			}
			// Appending is finished before the session is saved and listeners are told to reload
			// the trace table.
			traceTable.finishedAppending(null);
			reader.close();
			session.saveSession();
			Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);
			return true;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			this.failureReason=e.getMessage();
			failed=true;
			return false;
		}
	}
	
	
	
	

	/**
	 * Shared by all instances and filled once by the static initializer below.
	 */
	private static final String[] strings;
	// decodes the string table
	static {
		String[] decoded=new String[19];
		int count=0;
		String data="";
		int length=data.length();
		char chunk='\u0017';
		int pos=-1;
		// Each entry is rebuilt by XORing its characters with the key combined with a mask that
		// cycles through seven values by position. The character after an entry gives the next
		// entry's length.
		outer: while(true) {
			if(length==0) { strings=decoded; break outer; }
			int key=102;
			pos++;
			String snip=data.substring(pos, pos+chunk);
			int mode=-1;
			while(true) {
				char[] chars=snip.toCharArray();
				for(int a=0;a<chars.length;a++) {
					int mask;
					switch(a%7) {
					case 0: mask=52; break;
					case 1: mask=78; break;
					case 2: mask=17; break;
					case 3: mask=28; break;
					case 4: mask=112; break;
					case 5: mask=56; break;
					default: mask=11; break;
					}
					chars[a]=(char)(chars[a]^(key^mask));
				}
				String h=new String(chars).intern();
				switch(mode) {
				case 0:
					decoded[count++]=h;
					if((pos+=chunk)<length) {
						chunk=data.charAt(pos);
						break;
					}
					strings=decoded;
					break outer;
				default:
					decoded[count++]=h;
					if((pos+=chunk)<length) {
						chunk=data.charAt(pos);
						continue outer;
					}
					data="";
					length=data.length();
					chunk=' ';
					pos=-1;
					break;
				}
				key=29;
				pos++;
				snip=data.substring(pos, pos+chunk);
				mode=0;
			}
		}

	}
}
