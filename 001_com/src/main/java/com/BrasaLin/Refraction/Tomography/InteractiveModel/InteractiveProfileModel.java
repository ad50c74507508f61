/*
 * Keeps an editable set of interactive points stored in a binary file, draws them as markers over
 * a view, and turns them into sampled profiles that can be blended at any location. The
 * constructor loads the points if the file exists, and edits such as reset, removeNearest and
 * updateSelected rewrite the whole file through saveToFile. rebuildProfiles must run before
 * evaluateProfile or accumulateSums, because it sets step, allocates sums and fills the profile
 * list. paint records each point's screen position, and removeNearest hit-tests against those
 * positions, so a removal reflects the last paint. Most operations catch their exceptions and
 * report them to ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Refraction.Tomography.InteractiveModel;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class InteractiveProfileModel implements Paintable {

	protected ArrayList<InteractivePoint> points;
	protected String filePath;
	protected InteractivePoint selected;
	/**
	 * Per-sample denominators reused by evaluateProfile and reallocated whenever the caller's
	 * array length differs.
	 */
	protected double[] weights;
	
	protected ArrayList<ProfilePoint> profiles;
	/**
	 * Set only by rebuildProfiles, so step is 0 until that call.
	 */
	protected double length, step;
	
	/**
	 * Null until rebuildProfiles runs, so an earlier accumulateSums fails and is reported.
	 */
	public double[] sums;
	public InteractivePoint getSelected() {
		return selected;
	}

	public BasicStroke stroke;
	
	/**
	 * A missing file leaves the model empty but keeps filePath, so a later save creates the file.
	 * The header and version must equal what saveToFile writes; a mismatch or read failure is
	 * reported, and any points read before it stay in the list.
	 */
	public InteractiveProfileModel(String filePath) {
		this.points = new ArrayList<InteractivePoint>();
		this.selected = null;
		this.weights = new double[2];
		this.profiles = new ArrayList<ProfilePoint>();
		this.stroke = new BasicStroke(2.0f);
		try {
		this.filePath = filePath;
		if (!Tools_FileSystem.exists_file(filePath))
			return;
		RandomAccessFile rand = new RandomAccessFile(filePath, strings[2]);
		int headerID = rand.readInt();
		if (headerID != 6172888)
			throw new Exception(strings[0]);
		int version = rand.readInt();
		if (version == 1000) {
			int count = rand.readInt();
			for (int i = 0; i < count; i++)
				this.points.add(new InteractivePoint(rand));
			rand.close();
			return;
		}
		rand.close();
		throw new Exception(strings[1]);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void reset () {
		try {
		this.points.clear();
		selected = null;
		this.saveToFile();
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void removeNearest (int screenX, int screenY) {
		try {
		this.selected = null;
		// The start value of 3000 caps the pick: a point is removed only if its Manhattan distance
		// in screen pixels, measured from the last painted position, is below it.
		int minDist = 3000, minIndex = -1;
		for (int i = 0; i < this.points.size(); i++) {
			InteractivePoint point = this.points.get(i);
			int dist = Math.abs(screenX - point.screenX) + Math.abs(screenY - point.screenY);
			if (dist < minDist) {
				minDist = dist;
				minIndex = i;
			}
		}
		if (minIndex >= 0)
			this.points.remove(minIndex);
		// The file is rewritten even when no point was removed.
		this.saveToFile();
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Fills values in place. For each output i, the sample index is (profile.delay - (startDelay +
	 * deltaDelay*i)) / step, truncated, then clamped to the profile's range. For example, with
	 * delay 5, startDelay 2 and step 0.5, i=0 gives diff 3 and index 6. A negative diff gives
	 * index 0. With no profiles, every value ends as 0 because of the 1e-50 weight floor.
	 */
	public void evaluateProfile (double x, double y, double startDelay, double deltaDelay, double[] values) {
		try {
			if (this.weights.length != values.length)
				this.weights = new double[values.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = 0.0;
				this.weights[i] = 1.0e-50;
			}
			// inverse squared distance weighting of the stored profiles
			for (ProfilePoint profile : this.profiles) {
				double dx = x - profile.originX, dy = y - profile.originY;
				int scale = 10000;
				// At distance 0 the weight is 10000; at distance 3 it is 10000/10 = 1000.
				double weight = scale / (1.0 + dx * dx + dy * dy);
				for (int i = 0; i < values.length; i++) {
					double delay = startDelay + deltaDelay * i;
					double diff = profile.delay - delay;
					int index = (int) (diff / this.step);
					index = Math.max(0, index);
					index = Math.min(index, profile.samples.length - 1);
					values[i] += weight * profile.samples[index];
					this.weights[i] += weight;
				}
			}
			for (int i = 0; i < values.length; i++)
				values[i] = values[i] / this.weights[i];
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public double getStep () {
		return this.step;
	}
	
	/**
	 * Stores in sums, for each sample index, the weighted mean over all profiles with weight
	 * 10000/(1000+dist)². dz=1 keeps dist at least 1, so weights fall off slowly: at dist 1 the
	 * weight is about 0.00998. sums and every profile's samples come from the same rebuildProfiles
	 * call, so their lengths match.
	 */
	public void accumulateSums (double x, double y) {
		try {
		double dTotal = 1.0e-60;
		for (int i = 0; i < this.sums.length; i++)
			this.sums[i] = 0.0;
		for (ProfilePoint profile : this.profiles) {
			double dx = x - profile.originX, dy = y - profile.originY;
			double dz = 1;
			double dist = Math.sqrt(dz * dz + dx * dx + dy * dy);
			double scale = 10000.0;
			double weight = scale / ((1000.0 + dist) * (1000.0 + dist));
			dTotal += weight;
			for (int i = 0; i < this.sums.length; i++)
				this.sums[i] += weight * profile.samples[i];
		}
		for (int i = 0; i < this.sums.length; i++)
			this.sums[i] = this.sums[i] / dTotal;
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void rebuildProfiles (double length, double step) {
		try {
			this.step = step;
			this.length = length;
			this.profiles.clear();
			// The count is truncated, e.g. length 10 and step 0.3 give 33 samples.
			int samples = (int) (length / step);
			double[] values = new double[10];
			this.sums = new double[samples];
			for (InteractivePoint point : this.points) {
				// A point becomes a profile only if its degree is at least 1 and it reports
				// settled after update. refresh runs before sampling.
				if (point.getDegree() >= 1) {
					point.update();
					if (point.isSettled()) {
						point.refresh();
						ProfilePoint profile = new ProfilePoint();
						profile.originX = point.x;
						profile.originY = point.y;
						profile.delay = point.value;
						profile.samples = new double[samples];
						for (int i = 0; i < samples; i++) {
							// Samples start at delay 0 and are spaced by step; evaluateProfile
							// shifts into them by profile.delay.
							double delay = i * this.step;
							profile.samples[i] = point.valueAt(delay);
						}
						this.profiles.add(profile);
					} 
				}
			}
		}  catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public class ProfilePoint {
		
		public double originX, originY, delay;
		
		public double[] samples;
		
	}
	
	/**
	 * The layout is header, version and point count, followed by each point's own serialised form,
	 * written from the start of the file.
	 */
	public void saveToFile () {
		try {
		RandomAccessFile file = new RandomAccessFile(this.filePath, strings[3]);
		int griffID = 6172888, version = 1000;
		file.writeInt(griffID);
		file.writeInt(version);
		if (version == 1000) {
			file.writeInt(this.points.size());
			for (InteractivePoint point : this.points) {
				point.write(file);
			}
		}
		file.close();
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void recomputeAll () {
		try {
		for (InteractivePoint point : this.points) {
			point.update();
			point.refresh();
		}
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public int countValid () {
		try {
			int total = 0;
			for (InteractivePoint point : this.points) {
				int degree = point.getDegree();
				// Degree 2 is the same threshold removeInvalid uses, so this counts the points
				// that would survive it.
				if (degree >= 2)
					total++;
			}
			return total;
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
		return 0;
	}
	
	public void removeInvalid () {
		try {
			this.selected = null;
			// Iterating backwards keeps the indices of unvisited points stable while removing.
			for (int i = this.points.size() - 1; i >= 0; i--) {
				InteractivePoint point = this.points.get(i);
				if (point.getDegree() < 2)
					this.points.remove(i);
			}
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * First drops points of degree below 2. It then selects the nearest point within selectRadius,
	 * measured in model units rather than pixels. If none is found, it appends a new point at (x,
	 * y) with value and selects it. Nothing is saved here.
	 */
	public void selectOrAdd (double x, double y, double value, double selectRadius) {
		try {
			removeInvalid();
			int minIndex = -9999;
			double minDist = 1.0e6;
			for (int i = 0; i < this.points.size(); i++) {
				InteractivePoint point = this.points.get(i);
				double dx = x - point.x;
				double dy = y - point.y;
				double dist = Math.sqrt(dx * dx + dy * dy);
				if (dist < selectRadius) {
					if (dist < minDist) {
						minDist = dist;
						minIndex = i;
					}
				}
			}
			if (minIndex >= 0)
				this.selected = this.points.get(minIndex);
			else {
				this.selected = new InteractivePoint();
				this.selected.x = x;
				this.selected.y = y;
				this.selected.value = value;
				this.points.add(this.selected);
			}
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	@Override
	public void prepare(DrawContext context) {
	}

	@Override
	public boolean needsRender(int pass) {
		return false;
	}

	@Override
	public int getPassCount(int pass) {
		return 0;
	}

	@Override
	public void expandBounds(Range_Double xRange, Range_Double yRange, int pass) {
	}

	@Override
	public void expandValueRange(Range_Double valueRange, int pass) {
	}

	@Override
	public void paint(DrawContext context, int pass) {
		try {
		// Draws only when context.pass is 0, not the pass argument.
		if (context.pass != 0)
			return;
		RenderSource src = context.renderer;
		ViewTransform tf = context.transform;
		Graphics2D g = context.graphics;
		g.setStroke(this.stroke);
		double m0 = tf.getScaleX(), b0 = tf.getOffsetX(), m1 = tf.getScaleY(), b1 = tf.getOffsetY();
		// Integer division makes radius 7, so each 15-pixel marker sits around the point's pixel.
		int diam = 15, radius = diam / 2;
		g.setColor(Color.green);
		for (InteractivePoint point : this.points) {
			// Screen position is scale * model + offset per axis, cached on the point for
			// removeNearest.
			point.screenX = (int) (m0 * point.x + b0);
			point.screenY = (int) (m1 * point.y + b1);
			g.fillOval(point.screenX - radius, point.screenY - radius, diam, diam);
		}
		// The selected point gets a red outline on top of its green fill.
		if (this.selected != null) {
			g.setColor(Color.red);
			this.selected.screenX = (int) (m0 * this.selected.x + b0);
			this.selected.screenY = (int) (m1 * this.selected.y + b1);
			g.drawOval(this.selected.screenX - radius, this.selected.screenY - radius, diam, diam);
		}
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	

private static int runFlag=0;

private static final String[] strings={"ã","\u007F¹`eoZ­G'r*\u009Dy \u0098","[ú``exK-G'Zu< \u0098","ÌÛ\u008D`ftK)k(6 \u0098",};

public static void setRunFlag(int newFlag){runFlag=newFlag;}
public static int getRunFlag(){return runFlag;}
/**
 * Returns 76 while runFlag is 0 and 0 otherwise.
 */
public static int getRunCheck(){
	if(getRunFlag()==0)
	return 76;
	return 0;
}


	/** the picks of the selected profile changed: it is brought up to date and the profiles are saved */
	public void updateSelected() {
		try {
		if (this.selected == null)
			return;
		// update and then refresh, the same order recomputeAll uses, before the save.
		this.selected.update();
		this.selected.refresh();
		this.saveToFile();
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}


	/** the profiles of the model */
	public ArrayList<InteractivePoint> getPoints() {
		return this.points;
	}
}
