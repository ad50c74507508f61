/*
 * Maps world coordinates into a grid that is shifted to an origin, rotated by an angle and divided
 * into bins of a set size along each axis. The setters store the parameters and call
 * computeInternals, which caches the cosine, sine and inverse bin sizes. setWorldLocation then
 * uses those cached values to fill rotatedX, rotatedY, binX and binY. The range finder feeds
 * points through setWorldLocation and widens rangeX and rangeY to cover their rotated coordinates.
 * Parameters persist either as a binary record in a RandomAccessFile or as named entries in a
 * ParameterTree file.
 */
package com.SoldeBex.Data.Model;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;

import java.io.RandomAccessFile;

public class Model2D {

	public Model2D() {
		computeInternals(true);
		prepareRangeFinder();
	}

	public void prepareRangeFinder() {
		rangeX.clearRange();
		rangeY.clearRange();
	}

	public void addToRangeFinder(double x1, double y1) {
		try {
			this.setWorldLocation(x1, y1);
			// The ranges use rotated coordinates, so they are measured along grid axes rather than
			// world axes. The call also overwrites the public position and bin fields as a side
			// effect.
			rangeX.expandRange(rotatedX);
			rangeY.expandRange(rotatedY);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void addToRangeFinder(double centerX, double centerY, double sizeXY) {
		// Adds the four corners of a square with half-width sizeXY: with centre (10,10) and size
		// 5, the corners are (5,5), (5,15), (15,5) and (15,15).
		addToRangeFinder(centerX-sizeXY, centerY-sizeXY);
		addToRangeFinder(centerX-sizeXY, centerY+sizeXY);
		addToRangeFinder(centerX+sizeXY, centerY-sizeXY);
		addToRangeFinder(centerX+sizeXY, centerY+sizeXY);
	}

	@Override
	public Model2D clone() {
		Model2D tempModel=new Model2D();
		tempModel.originX=originX;
		tempModel.originY=originY;
		tempModel.binSizeX=binSizeX;
		tempModel.binSizeY=binSizeY;
		tempModel.angle=angle;
		// Recomputing is needed because the new model's cached trig and inverse values were built
		// from the defaults. Ranges and the last location are not copied.
		tempModel.computeInternals(true);
		return tempModel;
	}

	public double angle() {
		return angle;
	}

	public void setAngle(double angle_0) {
		this.angle=angle_0;
		computeInternals(true);
	}

	public void setBinSize(double x, double y) {
		binSizeX=x;
		binSizeY=y;
		computeInternals(true);
	}

	public double binSizeY() {
		return binSizeY;
	}

	public double binSizeX() {
		return binSizeX;
	}

	public void setOrigin(double x, double y) {
		originX=x;
		originY=y;
		computeInternals(true);
	}

	public double originX() {
		return originX;
	}

	public double originY() {
		return originY;
	}

	public void read(RandomAccessFile file) throws Exception {
		String[] model3DStrings=Model3D_CoordinateConversion.getStrings();

		try {
			int idCheck=1000923;

			try {
				// The record must begin with the same marker int that save writes, otherwise an
				// exception is thrown.
				int m=file.readInt();
				if (idCheck!=m)
					throw new Exception(keys[5]);
			} catch (Exception ex) {
				throw passThrough(ex);
			}
			int versionNumberRead;

			try {
				versionNumberRead=file.readInt();
				if (versionNumberRead==1000) {
					// Fields are read in the order save writes them: originX, originY, binSizeX,
					// binSizeY, angle.
					originX=file.readDouble();
					originY=file.readDouble();
					binSizeX=file.readDouble();
					binSizeY=file.readDouble();
					angle=file.readDouble();
					computeInternals(true);
					if (model3DStrings==null)
						return;
				}
				throw new Exception(keys[1]);
			} catch (Exception ex) {
				throw passThrough(ex);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			// The exception is recorded and then rethrown, so the caller also sees the failure.
			throw ex;
		}
	}

	public void save(RandomAccessFile file) {
		try {
			int idCheck=1000923;
			// Record layout is a marker int, a version int, then five doubles, 48 bytes in all.
			int versionNumber=1000;

			try {
				file.writeInt(idCheck);
				file.writeInt(versionNumber);

				if (versionNumber==1000) {
					file.writeDouble(originX);
					file.writeDouble(originY);
					file.writeDouble(binSizeX);
					file.writeDouble(binSizeY);
					file.writeDouble(angle);
				}
			} catch (Exception ex) {
				throw passThrough(ex);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void save(String fileName) {
		try {
			// The five parameters are stored as named doubles, and read(String) loads them back,
			// passing 0.0 as the default for each.
			ParameterTree fileTree=new ParameterTree();
			fileTree.double_put(keys[7], originX);
			fileTree.double_put(keys[10], originY);
			fileTree.double_put(keys[4], binSizeX);
			fileTree.double_put(keys[9], binSizeY);
			fileTree.double_put(keys[6], angle);
			fileTree.save(fileName);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void read(String keyLabel) {
		try {
			ParameterTree fileTree=new ParameterTree();
			fileTree.read(keyLabel);

			originX=fileTree.double_get(keys[0], 0.0);
			originY=fileTree.double_get(keyOriginY, 0.0);
			binSizeX=fileTree.double_get(keyBinSizeX, 0.0);
			binSizeY=fileTree.double_get(keyBinSizeY, 0.0);
			angle=fileTree.double_get(keyAngle, 0.0);

			computeInternals(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void computeInternals(boolean recomputeRanges) {
		try {
			cosAngle=Math.cos(angle);
			sinAngle=Math.sin(angle);
			// Angle is in radians, as Math.cos expects. A zero bin size gives an infinite inverse
			// rather than an exception, since this is floating-point division.
			inverseBinX=1/binSizeX;
			inverseBinY=1/binSizeY;

			if (recomputeRanges==true)
				this.prepareRangeFinder();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void setWorldLocation(double x, double y) {
		try {
			worldX=x;
			worldY=y;

			double xTemp=worldX-originX;
			double yTemp=worldY-originY;
			// Rotates the offset by minus the angle: with angle π/2, the offset (1,0) gives
			// rotatedX 0 and rotatedY -1.
			rotatedY=((cosAngle*yTemp)-(sinAngle*xTemp));
			rotatedX=((cosAngle*xTemp)+(sinAngle*yTemp));
			// Bins round to the nearest value: with bin size 25, a rotated x of 37.4 gives 1.496
			// and bin 1, while 37.6 gives 1.504 and bin 2.
			binX=(int) Math.round(rotatedX*inverseBinX);
			binY=(int) Math.round(rotatedY*inverseBinY);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static Exception passThrough(Exception e) {
		return e;
	}

	// Reverses the XOR scrambling of one chunk of the packed string table.
	private static String unscramble(String chunk, int key) {
		char[] chars=chunk.toCharArray();

		for (int k=0;k<chars.length;k++) {
			int mask;
			switch (k%7) {
			case 0:
				mask=30;
				break;
			case 1:
				mask=121;
				break;
			case 2:
				mask=27;
				break;
			case 3:
				mask=21;
				break;
			case 4:
				mask=67;
				break;
			case 5:
				mask=66;
				break;
			default:
				mask=23;
				break;
			}
			// Each char is XORed with key^mask, the mask cycling with period 7: at k=3 the mask is
			// 21.
			chars[k]=(char) (chars[k]^(key^mask));
		}
		return new String(chars).intern();
	}

	public double originX=0;
	public double originY=0;
	public double binSizeX=25.0d;
	public double binSizeY=25.0d;
	public double angle=0.0d;

	/**
	 * These start at 1/25 to match the default bin size, and the constructor recomputes them
	 * anyway.
	 */
	protected double inverseBinX=0.04d;
	protected double inverseBinY=0.04d;

	/**
	 * These are overwritten by the constructor's computeInternals call, giving cos 1 and sin 0 for
	 * the default angle.
	 */
	protected double cosAngle=0.0d;
	protected double sinAngle=0.0d;

	public Range_Double rangeX=new Range_Double();
	public Range_Double rangeY=new Range_Double();

	public static final String keyLabel;
	public static final String keyOriginX;
	public static final String keyOriginY;
	public static final String keyBinSizeX;
	public static final String keyBinSizeY;
	public static final String keyAngle;

	public double worldX;
	public double worldY;

	public double rotatedX;
	public double rotatedY;

	public int binX;
	public int binY;
	private static final String[] keys;

	// The key table is stored as two packed strings, each a run of
	// length-prefixed chunks scrambled with its own key.
	static {
		String[] decoded=new String[13];
		int count=0;
		String packed="";
		int packedLength="".length();
		int chunkLength=7;
		int key=82;
		boolean lastPart=false;
		int pos=-1;

		while (packedLength > 0) {
			pos++;
			// pos skips each length char before the chunk it prefixes, and then points at the next
			// length char once chunkLength is added.
			decoded[count++]=unscramble(packed.substring(pos, pos+chunkLength), key);

			if ((pos+=chunkLength)<packedLength) {
				chunkLength=packed.charAt(pos);
				continue;
			}
			if (lastPart)
				break;

			packed="";
			packedLength="".length();
			chunkLength=5;
			key=6;
			lastPart=true;
			pos=-1;
		}
		keys=decoded;

		keyLabel=keys[12];
		keyOriginX=keys[0];

		keyOriginY=keys[3];
		keyBinSizeX=keys[2];
		keyBinSizeY=keys[8];
		keyAngle=keys[11];
	}
}
