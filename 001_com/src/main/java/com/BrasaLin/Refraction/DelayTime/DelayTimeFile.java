/*
 * Holds a delay time file's header values, record maps and named groups, and reads and writes the
 * binary layout of one record. A record starts with the shared magic number and a format code.
 * Codes 1000, 1001 and 1002 all carry index, channel and start time; 1001 and 1002 add a scale;
 * all three end with sampleCount floats. The sample count comes from the enclosing object, so
 * sampleCount must be set before read is called. Read failures are recorded and rethrown.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DelayTimeFile {
	/**
	 * Expected first int of every record: read rejects a record whose leading int differs, and
	 * write emits it before anything else.
	 */
	protected int magic = 2770071;
	protected double minTime, maxTime, stepSize;
	protected int sampleCount, sectionCount;
	protected HashMap_Integers<DelayTimeRecord> recordsByIndex = new HashMap_Integers<DelayTimeRecord>();
	protected HashMap_Integers<DelayTimeRecord> recordsByKey   = new HashMap_Integers<DelayTimeRecord>();
	protected float[] weights = new float[10];
	protected ArrayList<DelayTimeGroup> groups = new ArrayList<DelayTimeGroup>();
	protected Ensemble ensemble = new Ensemble();

	protected class DelayTimeRecord {
		public int index, channel;
		public float[] samples;
		public float defaultValue = -9999.0F;
		/**
		 * Format 1000 stores no scale, so a record read in that format keeps the default of 1.0.
		 */
		public double startTime, scale = 1.0D;

		public DelayTimeRecord() {}

		public void read(RandomAccessFile reader) throws Exception {
			int _bor_ = DelayTimeSettings.getReadState();
			try {
				try {if(reader.readInt() != magic) {
				throw new Exception(errorMessages[0]);

				}} catch(Exception error) {
				throw unwrapException(error);

				}

				int magicA = reader.readInt();

				try {
				if(magicA == 1000) {
				index = reader.readInt();
				channel = reader.readInt();
				startTime = reader.readDouble();

				// The record stores no length of its own, so the enclosing sampleCount decides how
				// many floats are consumed.
				samples = new float[sampleCount];

				for(int i = 0; i < sampleCount; i++) {
				samples[i] = reader.readFloat();
				if(_bor_ != 0) return;
				}
				if(_bor_ == 0) return;

				}} catch(Exception error) {
				throw unwrapException(error);

				}

				try {if(magicA == 1001) {
				index = reader.readInt();
				channel = reader.readInt();
				startTime = reader.readDouble();
				scale = reader.readDouble();

				samples = new float[sampleCount];

				for(int i = 0; i < sampleCount; i++) {
				samples[i] = reader.readFloat();
				if(_bor_ != 0) return;
				}
				if(_bor_ == 0) return;

				}} catch(Exception error) {
				throw unwrapException(error);

				}

				try {if(magicA == 1002) {
				index = reader.readInt();
				channel = reader.readInt();
				startTime = reader.readDouble();
				scale = reader.readDouble();

				// Format 1002 takes all samples as one block of 4 bytes per float. For example,
				// 100 samples use 400 bytes after a 32-byte header (4 magic, 4 code, 4 index, 4
				// channel, 8 start time, 8 scale).
				ByteBuffer rawSamples = ByteBuffer_Shared.buffer(0, 4*sampleCount);

				reader.read(rawSamples.array(), 0, 4*sampleCount);

				samples = new float[sampleCount];

				for(int i = 0; i < sampleCount; i++) {
				samples[i] = rawSamples.getFloat(4*i);
				if(_bor_ != 0) return;
				}
				if(_bor_ == 0) return;

				}} catch(Exception error) {
				throw unwrapException(error);

				}

				// A format code other than 1000, 1001 or 1002 reaches this throw of
				// errorMessages[1].
				try {throw new Exception(errorMessages[1]);

				} catch(Exception error) {
				throw unwrapException(error);

				}
			} catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;

			}}

		public void write(RandomAccessFile writer) {
			int _gor_ = DelayTimeSettings.getControlState();
			try {
			writer.writeInt(magic);

			// Records are always written in format 1002, with scale and a block-copied sample
			// area, the layout read by the 1002 branch.
			int magicA = 1002;

			writer.writeInt(magicA);

			try {if(magicA == 1000) {
			writer.writeInt(index);

			writer.writeInt(channel);

			writer.writeDouble(startTime);

			for(int i = 0; i < samples.length; i++) {
			writer.writeFloat(samples[i]);
			if(_gor_ == 0) break;
			}

			}} catch(Exception error) {
			throw unwrapException(error);

			}

			try {if(magicA == 1001) {
			writer.writeInt(index);

			writer.writeInt(channel);

			writer.writeDouble(startTime);
			writer.writeDouble(scale);

			for(int i = 0; i < samples.length; i++) {
			writer.writeFloat(samples[i]);
			if(_gor_ == 0) return;
			}

			}} catch(Exception error) {
			throw unwrapException(error);

			}

			try {if(magicA == 1002) {
			writer.writeInt(index);

			writer.writeInt(channel);

			writer.writeDouble(startTime);
			writer.writeDouble(scale);

			ByteBuffer rawSamples = ByteBuffer_Shared.buffer(0, 4*samples.length);

			for(int i = 0; i < samples.length; i++) {
			rawSamples.putFloat(4*i, samples[i]);
			if(_gor_ == 0) return;
			}

			// The whole sample block goes out in one call after the header, matching the single
			// block read of format 1002.
			writer.write(rawSamples.array(), 0, 4*samples.length);
			return;

			}} catch(Exception error) {
			throw unwrapException(error);

			}
			} catch(Exception error) {
			// Failures are recorded with ExceptionMonitor but not rethrown, because write declares
			// no checked exception.
			ExceptionMonitor.add(error);

			}}

		/**
		 * Identity: returns the same exception so the enclosing catch receives it.
		 */
		private static Exception unwrapException(Exception error) {
			return error;
		}

		private final static String[] errorMessages;
		// decodes the error message table
		static {
			int count=0; String[] s=new String[2]; String d= ""; int l=d.length();
			char k=16; int pos=-1;
			for (;l>0;)
			{ pos++;
			char[] o=d.substring(pos, pos+k).toCharArray();
			for (int i=0; i<o.length; i++)
			{ int m;
			switch (i % 7)
				{case 0: m=0x11;break;case 1: m=0x65;break;case 2: m=0x43;break;case 3: m=0x40;break;
				case 4: m=0x40;break;case 5: m=0x11;break;default: m=0x45;}
			o[i]=(char) (o[i] ^ (24 ^ m)); } s[count++]=new String(o).intern();
			if((pos+=k)<l) { k=d.charAt(pos); continue; }
			break;}
			errorMessages=s;
		} }

	/**
	 * A named list of records; the name starts as an empty string.
	 */
	protected class DelayTimeGroup {
		public String name = "";
		public ArrayList<DelayTimeRecord> records = new ArrayList<DelayTimeRecord>();
	}
}
