package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class ValueImport extends BaseAction {
	
	public String filePath; 
	public String columnName;
	public double offset;
	
	protected Ensemble ensemble;
	protected int shotIndex;
	protected int traceIndex;
	protected Table_Abstract table;
	protected int shotColumn;
	protected int traceColumn;
	protected int ensembleColumn;
	protected ITraceTable traceTable;
	protected int valueColumn;


	public ValueImport() {
		columnName=strings[10];
		filePath="";
		offset=0;
		modified=true;
		actionName=strings[4];
		complete=false;
		bufferSize=512;		
	}

	@Override
	protected void afterLoad() {	}

	protected void loadEnsemble(int trace_number,int shot_number) throws Exception {
		try {
			ensemble=null;
			RefractionSession session=RefractionSession.getInstance();
			for(int row=0;row<table.row_count();row++) {
				int shot=table.getInt(row, shotColumn);
				int trace=table.getInt(row, traceColumn);
				if(shot==shot_number && trace==trace_number) {
					int ensemble_number=table.getInt(row, ensembleColumn);
					ensemble=new Ensemble();
					session.ensemble_Shot(ensemble, ensemble_number,false);
					EnsembleHeaderDictionary dict=ensemble.dictionary();
					shotIndex=dict.getEntryIndex(strings[7], strings[1]);
					traceIndex= ensemble.dictionary().getEntryIndex(strings[0], strings[9]);					
					return;
				}
			}
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	protected void writeValue(int trace_number,float value) throws Exception {
		try {
			if(ensemble==null) return;
			value+=(float)offset;
			for(int i=0;i<ensemble.traceCount();i++) {
				int trcNumber=ensemble.trace(i).header().getInt(shotIndex);
				if(trcNumber==trace_number) {
					long index=ensemble.trace(i).header().getInt(traceIndex);
					traceTable.putFloat(index, valueColumn, value);
					return;
				}
			}			
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		try {
			if(!Tools_FileSystem.exists_file(filePath)) return false;
			RefractionSession session=RefractionSession.getInstance();
			table=session.shotTable();
			shotColumn=table.column_indexOfColumn(strings[5]);
			traceColumn=table.column_indexOfColumn(strings[8]);
			ensembleColumn=table.column_indexOfColumn(strings[3]);
			traceTable=session.getTraceData().traceTable();
			valueColumn=traceTable.column_append(columnName, DataType.Float);
			monitor.setMessage_Level1(strings[2]);
			for(long row=0;row<traceTable.rowCount();row++) {
				traceTable.putFloat(row, valueColumn, -9999.0f);
				if(row%10000==0) monitor.setPercentDone(100.0*row/traceTable.rowCount());
			}
			monitor.setPercentDone(0.0);
			monitor.setMessage_Level1(strings[6]);
			BufferedReader reader=new BufferedReader(new FileReader(filePath));
			String line=reader.readLine();
			int loop=1;
			int last_trace_number=-9999;
			int last_shot_number=-9999;
			while(line!=null) {
				if(started) break;
				if(line.startsWith("")) {
					line=reader.readLine();
					continue;
				}
				ArrayList<String> tokens=Tools_Strings.tokenizer(line);
				if(tokens.size()<1) {
					line=reader.readLine();
					continue;
				}
				if(tokens.get(0).equalsIgnoreCase("")) {
					if(tokens.size()==2) {
						float value=Float.parseFloat(tokens.get(1));
						writeValue(loop, value);
					}
					loop++;
				}
				if(tokens.size()==3 && tokens.get(0).equalsIgnoreCase("")) { // Read Header 
					loop=1;
					last_trace_number=Integer.parseInt(tokens.get(1));
					last_shot_number=Integer.parseInt(tokens.get(2));
					loadEnsemble(last_trace_number,last_shot_number);
				}				
				line=reader.readLine();
			}
			reader.close();
			traceTable.saveCurrentSection();
			return true;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			this.failureReason=e.getMessage();
			failed=true;
			return false;
		}
	}
	

	private static final String[] strings;
	// decodes the string table
	static {
		String[] decoded=new String[11];
		int count=0;
		String data="";
		int length=data.length();
		char chunk='\u0005';
		int pos=-1;
		outer: while(true) {
			if(length==0) { strings=decoded; break outer; }
			int key=60;
			pos++;
			String snip=data.substring(pos, pos+chunk);
			int mode=-1;
			while(true) {
				char[] chars=snip.toCharArray();
				for(int a=0;a<chars.length;a++) {
					int mask;
					switch(a%7) {
					case 0: mask=116; break;
					case 1: mask=40; break;
					case 2: mask=42; break;
					case 3: mask=105; break;
					case 4: mask=26; break;
					case 5: mask=126; break;
					default: mask=48; break;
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
					chunk='\n';
					pos=-1;
					break;
				}
				key=17;
				pos++;
				snip=data.substring(pos, pos+chunk);
				mode=0;
			}
		}

	}
	
}
