package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionSession;

public class DelayTimeColumns {
	
	private static final String[] STRINGS;

	public static void updateTables() {
		try {
			DelayTimeColumns.computeColumns(RefractionSession.getInstance().receiverTable());
			DelayTimeColumns.computeColumns(RefractionSession.getInstance().shotTable());
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public static void computeColumns(Table_Abstract table) {
		try {
			int colTTangent = table.column_indexOfColumn(Pecos.getColNameDtAnisMag(1));
			int colVLower = table.column_indexOfColumn(Pecos.getColNameVel(0));
			int colVUpper = table.column_indexOfColumn(Pecos.getColNameVel(1));
			int colDt = table.column_indexOfColumn(Pecos.getColNameDT(1));
			
			int colInsMax = table.column_append(STRINGS[0], DataType.Double);
			int colInsMin = table.column_append(STRINGS[2], DataType.Double);
			
			for (int row = 0 ; row < table.row_count() ; row++) {
				
				double vLower = table.getDouble(row,colVLower);
				double vUpper = table.getDouble(row,colVUpper);
				
				vLower = Math.max(vUpper*0.1, vLower);
				vLower = Math.min(vUpper*0.99, vLower);

				double dt = table.getDouble(row, colDt);
				double ttTangent = table.getDouble(row, colTTangent);
				
				dt = Math.max(1, dt);
				
				double xCrit = .001*dt*(vUpper*vLower)/Math.sqrt(vUpper*vUpper-vLower*vLower);
								
				double ttangentA = Math.max(0.001,0.001*(dt + ttTangent)); //slow tangant travel time
				double ttangentB = Math.max(0.001,0.001*(dt - ttTangent)); //fast tangant
				
				double insA = xCrit*vUpper/Math.sqrt(xCrit*xCrit + ttangentA*ttangentA*vUpper*vUpper);
				double insB = xCrit*vUpper/Math.sqrt(xCrit*xCrit + ttangentB*ttangentB*vUpper*vUpper);
				
				double insMax = Math.max(insA,insB);
				double insMin = Math.min(insA,insB);
				
				table.putDouble(row, colInsMax, insMax);
				table.putDouble(row, colInsMin, insMin);
			
			}
			
		     com.BrasaLin.Refraction.RefractionSession.getInstance().getDatabase().updateTable(table,STRINGS[1]);
		     com.BrasaLin.Refraction.RefractionSession.getInstance().getDatabase().updateTable(table,STRINGS[3]);	       
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	// decodes the string table
	static 
	{ 
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u000e';
		int pos = -1;
		if (encodedLength == 0) STRINGS = decoded; else
		outer: while (true) {
			int key = 30;
			pos++;
			String part = encoded.substring(pos, pos + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((pos += partLength) < encodedLength) {
									partLength = encoded.charAt(pos);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += partLength) < encodedLength) {
									partLength = encoded.charAt(pos);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								partLength = '\u000e';
								pos = -1;
								break;
						}
						key = 76;
						pos++;
						part = encoded.substring(pos, pos + partLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 89;
							break;
						case 1:
							mask = 67;
							break;
						case 2:
							mask = 56;
							break;
						case 3:
							mask = 95;
							break;
						case 4:
							mask = 68;
							break;
						case 5:
							mask = 64;
							break;
						default:
							mask = 67;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
