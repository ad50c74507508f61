package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.DelayTime.DelayCurve;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceExporter extends BaseAction {

	public boolean useFilter = false;
	public PolygonPaintable filter = null;

	public String outputPath;

	public boolean enabled2 = false;

	public double minOffset = 3000;
	public double midOffset = 6000;
	public double maxOffset = 8000;

	public double timeOrigin = 0;

	public double minTime = -600;

	protected DelayCurve primaryCurve = new DelayCurve();
	protected DelayCurve secondaryCurve = new DelayCurve();

	HashMap_Integer shotIndex = new HashMap_Integer();
	HashMap_Integer receiverIndex;

	private static final String[] STRINGS;

	// decodes the packed string table
	static {
		String[] strings = new String[32];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0004';
		int pos = -1;
		int key = 17;
		boolean secondBlock = false;
		while (packedLength > 0) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 44;
						break;
					case 1:
						mask = 51;
						break;
					case 2:
						mask = 12;
						break;
					case 3:
						mask = 45;
						break;
					case 4:
						mask = 16;
						break;
					case 5:
						mask = 93;
						break;
					default:
						mask = 57;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondBlock)
				break;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0005';
			pos = -1;
			key = 70;
			secondBlock = true;
		}
		STRINGS = strings;
	}

	public TraceExporter() {
		int[] keys = TraceTableTextExport.getKeys();
		receiverIndex = new HashMap_Integer();

		actionName = STRINGS[3];
		modified = true;
		complete = false;
		bufferSize = 512;

		if (keys == null)
			RefractionSession.setKeys(new int[1]);
	}

	@Override
	protected void afterLoad() {
	}

	@Override
	public boolean execute(IProgressMonitor progressMonitor) {
		int[] keys = TraceTableTextExport.getKeys();

		try {

			final RefractionSession session = RefractionSession.getInstance();

			BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));

			writeTable(writer, session.shotTable(), STRINGS[15], STRINGS[7], shotIndex);
			writeTable(writer, session.receiverTable(), STRINGS[23], STRINGS[13], receiverIndex);

			// traces
			// serialize only positive values whose shot and receiver were written
			ITraceTable t = session.getTraceData().traceTable();
			int shotColumn = t.column_indexOfColumn(STRINGS[1]);
			int receiverColumn = t.column_indexOfColumn(STRINGS[10]);
			int valueColumn = t.column_indexOfColumn(STRINGS[17]);

			for (long i = 0; i < t.rowCount(); i++) {
				int shot = t.getInt(i, shotColumn);
				int recv = t.getInt(i, receiverColumn);
				float value = t.getFloat(i, valueColumn);

				if (keys == null)
					return value != 0.0F;

				if (value > 0 &&
					shotIndex.containsKey(shot) &&
					receiverIndex.containsKey(recv))
				{
					writer.write(STRINGS[4]);
					writer.write(Integer.toString(shot) + " ");
					writer.write(Integer.toString(recv) + " ");
					writer.write(Float.toString(value));
					writer.newLine();
				}

				if (i % 20000 == 0)
					progressMonitor.setPercentDone(100.0 * i / t.rowCount());
			}

			writer.close();

			return true;

		} catch (Exception e) {

			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
	}

	protected void computeStretchLimits(Ensemble ensemble) {
		int[] keys = TraceTableTextExport.getKeys();

		try {

			primaryCurve.layerCount = 2;
			primaryCurve.layerVelocities[0] = minOffset;
			primaryCurve.layerVelocities[1] = midOffset;
			primaryCurve.layerVelocities[2] = maxOffset;

			secondaryCurve.layerCount = 2;
			secondaryCurve.layerVelocities[0] = minOffset;
			secondaryCurve.layerVelocities[1] = midOffset;
			secondaryCurve.layerVelocities[2] = maxOffset;

			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			dictionary.getEntryIndex(STRINGS[27], STRINGS[6]);

			int ixo2 = ensemble.dictionary().getEntryIndex(STRINGS[20], STRINGS[21]);

			ensemble.dictionary().getEntryIndex(STRINGS[29], STRINGS[6]);

			int ixo = ensemble.dictionary().getEntryIndex(STRINGS[0], STRINGS[21]);

			int ixr = ensemble.dictionary().getEntryIndex(STRINGS[30], STRINGS[14]);

			int pi = ensemble.dictionary().getEntryIndex(STRINGS[19], STRINGS[25]);

			for (int ig = 0; ig < ensemble.traceCount(); ig++) {
				Column_Abstract tace = ensemble.trace(ig).header();

				float value = (float) tace.getDouble(pi);

				primaryCurve.layerThicknesses[0] = tace.getDouble(ixo) - timeOrigin;
				primaryCurve.layerThicknesses[1] = timeOrigin - minTime;

				float delay0_min = (float) primaryCurve.delayTime(1);
				float delay0_max = (float) primaryCurve.delayTime(2);

				secondaryCurve.layerThicknesses[0] = tace.getDouble(ixo2) - timeOrigin;
				secondaryCurve.layerThicknesses[1] = timeOrigin - minTime;

				float delay1_min = (float) secondaryCurve.delayTime(1);
				float delay1_max = (float) secondaryCurve.delayTime(2);

				float sigma0 = 1000 * value / (float) minOffset;
				float sigma1 = 1000 * value / (float) midOffset + delay0_min + delay1_min;
				sigma0 = Math.min(sigma0, sigma1);
				sigma1 = 1000 * value / (float) maxOffset + delay0_max + delay1_max;

				sigma0 = Math.min(sigma0, sigma1);

				tace.putFloat(ixr, sigma0);

				if (keys == null)
					return;
			}

		} catch (Exception e) {

			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Writes a table to file using hashmap to create an index of serialized records.
	 * 
	 * @param rowPrefix - prefix leading each line
	 * @param idColumn - column name containing unique ID
	 * @param index - map ID -> row#
	 */
	protected void writeTable(BufferedWriter writer, Table_Abstract table, String rowPrefix, String idColumn, HashMap_Integer index) {
		int[] keys = TraceTableTextExport.getKeys();

		try {
			// expected schema
			// mandatory
			int idc = table.column_indexOfColumn(idColumn);
			table.column_indexOfColumn(STRINGS[12]);
			int oc = table.column_indexOfColumn(STRINGS[11]);
			int tc = table.column_indexOfColumn(STRINGS[28]);
			int dx1c = table.column_indexOfColumn(STRINGS[9]);
			int xc = table.column_indexOfColumn(STRINGS[22]);
			int yc = table.column_indexOfColumn(STRINGS[24]);
			int ec = table.column_indexOfColumn(STRINGS[8]);
			int dx2c = -9999;
			int lxc = -9999;

			if (table.column_exists(STRINGS[26]))
				dx2c = table.column_indexOfColumn(STRINGS[2]);

			if (table.column_exists(STRINGS[18]))
				lxc = table.column_indexOfColumn(STRINGS[16]);

			// write records
			for (int r = 0; r < table.row_count(); r++) {

				int id = table.getInt(r, idc);
				int x = table.getInt(r, xc);
				int y = table.getInt(r, yc);
				int e = table.getInt(r, ec);
				double px = table.getDouble(r, oc);
				double py = table.getDouble(r, tc);

				if (keys == null)
					return;

				// control with filter if available
				boolean accepted = true;
				if (filter != null && useFilter)
					accepted = filter.containsPoint(px, py);

				if (accepted) {
					index.put(id, r);

					// serialize
					writer.write(rowPrefix);
					writer.write(Integer.toString(id) + " ");
					writer.write(Integer.toString(x) + " ");
					writer.write(Integer.toString(y) + " ");
					writer.write(Integer.toString(e) + " ");

					writer.write(table.getString(r, oc) + " ");
					writer.write(table.getString(r, tc) + " ");
					writer.write(table.getString(r, dx1c) + " ");

					if (dx2c >= 0) {
						writer.write(table.getString(r, dx2c) + " ");
					} else {
						writer.write(STRINGS[5]);
					}

					if (lxc >= 0) {
						writer.write(table.getString(r, lxc) + " ");
					} else {
						writer.write(STRINGS[31]);
					}

					writer.newLine();
				}

			}
		} catch (Exception ex) {

			ExceptionMonitor.add(ex);
		}
	}

}
