package com.BrasaLin.WaveEquation;

/**
 * Solves the 3-D wave equation on a model grid, damping the solution near the
 * boundaries with weighting arrays that act as an absorbing layer.
 */
public class WaveSolver {

	protected int extent;

	protected int bufferCount;

	protected int sliceCount;

	/**
	 * Array of weighting factors in the X coordinate to help implement the
	 * absorbing boundary layer around the model.
	 */
	protected float xWeights[] = new float[2];

	/**
	 * Array of weighting factors in the Y coordinate to help implement the
	 * absorbing boundary layer around the model.
	 */
	protected float yWeights[] = new float[2];

	/**
	 * Array of weighting factors in the Z coordinate to help implement the
	 * absorbing boundary layer around the model.
	 */
	protected float zWeights[] = new float[2];

	protected double courantLimit = 0.9;

	protected double pulseCenter = 0.02;

	/**
	 * The current time step for the simulation
	 */
	protected double timeStep = 0.25 * 0.001;

	/**
	 * The x grid index of the source
	 */
	protected int sourceX;

	/**
	 * The y grid index of the source
	 */
	protected int sourceY;

	/**
	 * The z grid index of the source
	 */
	protected int sourceZ;

	/**
	 * A cumulative time for the simulations
	 */
	public double time;

	/**
	 * The number of times the source pulse has been evaluated.
	 */
	protected static long evaluationCount;

	private static final String[] lookupNames;

	static {
		// Decodes the field names from chunks of the packed strings
		String[] decoded = new String[19];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		if (packedLength == 0) lookupNames = decoded; else
		outer: while (true) {
			int seed = 53;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int nextMode = -1;
			while (true) {
				int mode = nextMode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int key = seed;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (mode) {
						case 0:
							decoded[count++] = value;
							if ((position += chunkLength) < packedLength) {
								chunkLength = packed.charAt(position);
								break;
							}
							lookupNames = decoded;
							evaluationCount = 0L;
							break outer;
						default:
							decoded[count++] = value;
							if ((position += chunkLength) < packedLength) {
								chunkLength = packed.charAt(position);
								continue outer;
							}
							packed = "";
							packedLength = "".length();
							chunkLength = ' ';
							position = -1;
							break;
						}
						seed = 55;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						nextMode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
					case 0:
						mask = 85;
						break;
					case 1:
						mask = 53;
						break;
					case 2:
						mask = 110;
						break;
					case 3:
						mask = 12;
						break;
					case 4:
						mask = 10;
						break;
					case 5:
						mask = 56;
						break;
					default:
						mask = 36;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	/**
	 * Places the source at the given coordinates and resets the simulation
	 * time.
	 * 
	 * @param grid    The model grid.
	 * @param x       Source X coordinate (in meters).
	 * @param y       Source Y coordinate (in meters).
	 * @param z       Source Z coordinate (in meters).
	 * @param quality Scale factor for the time step.
	 */
	public void setSource(ModelGrid grid, double x, double y, double z, double quality) {
		try {
			int sizeX = grid.getSizeX();
			int sizeY = grid.getSizeY();
			int sizeZ = grid.getSizeZ();
			x -= grid.originX();
			y -= grid.originY();
			z -= grid.originZ();
			time = 0.0;
			timeStep = 0.001 * quality;
			sourceX = (int) (0.5 + x / grid.getSpacing());
			sourceX = Math.max(0, sourceX);
			sourceX = Math.min(sizeX - 1, sourceX);
			sourceY = (int) (0.5 + z / grid.getSpacing());
			sourceY = Math.max(0, sourceY);
			sourceY = Math.min(sizeY - 1, sourceY);
			sourceZ = (int) (0.5 + y / grid.getSpacing());
			sourceZ = Math.max(0, sourceZ);
			sourceZ = Math.min(sizeZ - 1, sourceZ);
			// Clear the three arrays
			grid.fill(lookupNames[3], 0.0f);
			grid.fill(lookupNames[18], 0.0f);
			grid.fill(lookupNames[11], 0.0f);

			grid.getField(lookupNames[13]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Simulates the 3-D wave equation for the given duration. This function
	 * has the side effect of also updating the cumulative time instance for the
	 * wave simulation so multiple simulations can be done in series.
	 * 
	 * @param grid  The model grid.
	 * @param depth The duration to simulate; scaled by 0.001 before being
	 *              divided by the time step.
	 * @throws Exception if the weight arrays do not match the grid
	 */
	public void simulate(ModelGrid grid, double depth) throws Exception {
		try {
			int sizeX = grid.getSizeX();
			int sizeY = grid.getSizeY();
			int sizeZ = grid.getSizeZ();
			grid.getField(lookupNames[14]);
			grid.getField(lookupNames[10]);
			grid.getField(lookupNames[7]);

			try {
				// Test the sizes of the three weight arrays
				if (sizeX != xWeights.length)
					throw wrap(new Exception(lookupNames[4]));
				if (sizeY != this.yWeights.length || sizeZ != this.zWeights.length)
					throw wrap(new Exception(lookupNames[17]));

				// Take the requested number of steps
				int taskLimit = (int) (0.001 * depth / this.timeStep);
				for (int i = 0; i < taskLimit; i++) {
					stepWave(grid);
					this.time += timeStep;
				}

			} catch (Exception ex) {
				throw wrap(ex);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw wrap(ex);
		}
	}

	/**
	 * Evaluates the source pulse: a cosine with angular frequency 50 pi under a
	 * Gaussian envelope centred at 0.02.
	 * 
	 * @param time The current time of the simulation
	 * @return The pulse evaluated at the <CODE>time</CODE>.
	 */
	public static float pulse(double time) {
		try {
			double angularFrequency = 157.07963267948966;

			// The envelope falls to 0.2 at 0.04 from the centre
			double exponentialDecayFactor = -Math.log(0.2) / 0.0016;

			double pulseCentre = 0.02;
			double absoluteTime = Math.abs(pulseCentre - time);

			double pulseValue = Math.cos(angularFrequency * absoluteTime)
					* Math.exp(-exponentialDecayFactor * absoluteTime * absoluteTime);

			evaluationCount++;
			return (float) pulseValue;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0.0f;
		}
	}

	/**
	 * Updates the 3-D wave equation to produce the next state of the waveform
	 * for the entire model. Also adds the source term at the source position.
	 * 
	 * @param grid The model grid
	 */
	public void stepWave(ModelGrid grid) {
		try {
			int sizeX = grid.getSizeX();
			int sizeY = grid.getSizeY();
			int sizeZ = grid.getSizeZ();
			double spacing = grid.getSpacing();

			// Receives the next solution
			float[][][] phi = grid.getField(lookupNames[16]);
			// Holds the solution at the current time
			float[][][] uThree = grid.getField(lookupNames[10]);
			// Holds the solution at the previous time
			float[][][] uTwo = grid.getField(lookupNames[1]);
			grid.getField(lookupNames[12]);
			// Holds the velocity
			float[][][] velocityArray = grid.getField(lookupNames[0]);
			grid.getField(lookupNames[5]);
			grid.getField(lookupNames[8]);
			float maxAmplitude = 0.0f;

			// Shift the time levels and apply the boundary weights
			for (int i = 0; i < sizeX; i++) {
				for (int j = 0; j < sizeZ; j++) {
					float rowMaxAmplitude = 0.0f;
					for (int k = 0; k < sizeY; k++) {
						float phiContribOfArbDir = xWeights[i] * this.yWeights[k] * zWeights[j];
						uTwo[i][j][k] = uThree[i][j][k];
						uThree[i][j][k] = phiContribOfArbDir * phi[i][j][k];
						maxAmplitude = Math.max(maxAmplitude, Math.abs(uThree[i][j][k]));
						rowMaxAmplitude = Math.max(rowMaxAmplitude, Math.abs(uThree[i][j][k]));
					}
				}
			}

			// Inject the source
			uTwo[sourceX][sourceZ][sourceY] = 1000.0f * pulse(time);
			uThree[sourceX][sourceZ][sourceY] = 1000.0f * pulse(time);

			double ratio = this.timeStep / spacing;
			int count = 0;
			// Second order update of the interior points
			for (int i = 1; i < sizeX - 1; i++) {
				for (int j = 1; j < sizeZ - 1; j++) {
					for (int k = 1; k < sizeY - 1; k++) {
						float velocity = velocityArray[i][j][k];
						float courant = (float) (velocity * velocity * ratio * ratio);
						float previousTerms = 2.0f * uThree[i][j][k] - uTwo[i][j][k];
						float laplacianX = uThree[i + 1][j][k] - 2.0f * uThree[i][j][k] + uThree[i - 1][j][k];
						float laplacianZ = uThree[i][j + 1][k] - 2.0f * uThree[i][j][k] + uThree[i][j - 1][k];
						float laplacianY = uThree[i][j][k + 1] - 2.0f * uThree[i][j][k] + uThree[i][j][k - 1];
						phi[i][j][k] = previousTerms + courant * (laplacianX + laplacianZ + laplacianY);
						if (i == sourceX && j == sourceZ) {
							int marker = 0;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Alternative update of the wave state, using the Laplacian in the first
	 * and last grid index of two fields.
	 * 
	 * @see #stepWave(ModelGrid)
	 * @param grid The model grid
	 */
	public void stepWaveHighOrder(ModelGrid grid) {
		try {
			int sizeX = grid.getSizeX();
			int sizeY = grid.getSizeY();
			int sizeZ = grid.getSizeZ();
			double spacing = grid.getSpacing();

			// Receives the next solution
			float[][][] phi = grid.getField(lookupNames[9]);
			// Holds the solution for the current time (to be updated with phi)
			float[][][] phiTwo = grid.getField(lookupNames[12]);
			// Receives the previous solution
			float[][][] uZero = grid.getField(lookupNames[6]);
			// Second field used in the Laplacian
			float[][][] uOne = grid.getField(lookupNames[10]);
			// Holds the velocity
			float[][][] velocityArray = grid.getField(lookupNames[0]);
			grid.getField(lookupNames[15]);
			grid.getField(lookupNames[2]);
			float maxAmplitude = 0.0f;

			for (int i = 0; i < sizeX; i++) {
				for (int j = 0; j < sizeY; j++) {
					for (int k = 0; k < sizeZ; k++) {
						float phiContribOfArbDir = xWeights[i] * this.yWeights[j] * zWeights[k];
						uZero[i][k][j] = phiTwo[i][k][j];
						phiTwo[i][k][j] = phiContribOfArbDir * phi[i][k][j];
						maxAmplitude = Math.max(maxAmplitude, Math.abs(phiTwo[i][k][j]));
					}
				}
			}

			float factor1 = 0;
			float factor2 = 0.25f;
			float lapCoeffs = 2.0f * (factor2 - factor1);
			double ratio = this.timeStep / spacing;

			for (int i = 2; i < sizeX - 2; i++) {
				for (int j = 2; j < sizeY - 2; j++) {
					for (int k = 2; k < sizeZ - 2; k++) {
						// Compute the next position into phi
						float velocity = velocityArray[i][k][j];
						phi[i][k][j] = (float) (2.0f * phiTwo[i][k][j] - uZero[i][k][j] + velocity * velocity * ratio
								* ratio * (lapCoeffs * (uOne[i + 1][k][j] - 2.0f * uOne[i][k][j]
										+ uOne[i - 1][k][j] + phiTwo[i + 1][k][j] - 2.0f * phiTwo[i][k][j]
										+ phiTwo[i - 1][k][j] + uOne[i][k][j + 1] - 2.0f * uOne[i][k][j]
										+ uOne[i][k][j - 1] + phiTwo[i][k][j + 1] - 2.0f * phiTwo[i][k][j]
										+ phiTwo[i][k][j - 1])));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Initializes the three weight (or window) arrays representing the window
	 * functions used to impose the absorbing layer around the model boundary.
	 * The weights are smoother for smaller values of alpha.
	 * 
	 * @param grid        The model grid
	 * @param layerSizeXY Number of grid points in thickness of the absorbing
	 *                    layer
	 * @param alpha       Quality of the weights (smaller = smoother and slower
	 *                    damping)
	 */
	public void initWeights(ModelGrid grid, int layerSizeXY, double alpha) {
		try {
			int sizeX = grid.getSizeX();
			int sizeY = grid.getSizeY();
			int sizeZ = grid.getSizeZ();
			// Resize the arrays to match the grid
			if (xWeights.length != sizeX)
				xWeights = new float[sizeX];
			if (this.yWeights.length != sizeY)
				this.yWeights = new float[sizeY];
			if (zWeights.length != sizeZ)
				zWeights = new float[sizeZ];
			float edgeFactor = 0.9995f;
			// Y array, leading edge only
			for (int i = 0; i < sizeY; i++) {
				this.yWeights[i] = 1.0f;
				if (i < layerSizeXY) {
					double argument = alpha * (layerSizeXY - i);
					this.yWeights[i] = (float) Math.exp(-1.0 * (argument * argument));
				}
			}
			// X array
			for (int i = 0; i < sizeX; i++) {
				xWeights[i] = 1.0f;
				// Leading edge
				if (i < layerSizeXY) {
					double argument = alpha * (layerSizeXY - i);
					xWeights[i] = (float) Math.exp(-1.0 * (argument * argument));
				}

				// Trailing edge
				if (i >= (sizeX - layerSizeXY)) {
					double argument = alpha * (i - (sizeX - layerSizeXY - 1));
					xWeights[i] = (float) Math.exp(-1.0 * (argument * argument));
				}
			}
			// And do the Z array
			for (int i = 0; i < sizeZ; i++) {
				zWeights[i] = 1.0f;
				// Leading edge
				if (i < layerSizeXY) {
					double argument = alpha * (layerSizeXY - i);
					zWeights[i] = (float) Math.exp(-1.0 * (argument * argument));
				}

				// Trailing edge
				if (i >= (sizeZ - layerSizeXY)) {
					double argument = alpha * (i - (sizeZ - layerSizeXY - 1));
					zWeights[i] = (float) Math.exp(-1.0 * (argument * argument));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static Exception wrap(Exception ex) {
		return ex;
	}

}
