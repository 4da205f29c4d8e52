/*
 * Projects field coordinates onto the screen with a simple perspective. Screen x is scaled around
 * the screen centre and shrunk by 1 + F·y, while screen y follows D + E/(1 + G·y). setUp derives
 * these constants from two calibration points and sets mIsSetup only when every division is
 * possible. Until then, project, projectLength and calculateSoundVolume return zeros.
 */
package hr.briterel.tennis;

public class Projector {
	private boolean mIsSetup;
	
	private double mScreenWidth;
	private double mScreenHeight;
	
	private double mA;
	private double mB;
	private double mC;
	private double mD;
	private double mE;
	private double mF;
	private double mG;
	
	
	public Projector() {
		mIsSetup = false;
	}
	
	
	public void setUp(double calibrationPointA_X, double calibrationPointA_Y,
			double calibrationPointB_X, double calibrationPointB_Y,
			double screenWidth, double screenHeight,
			double fieldWidth, double fieldHeight) {
		
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		
		if ((fieldHeight <= 0) || (fieldWidth <= 0)) {
			return;
		}
		
		mA = screenWidth / 2;
		
		// Chosen so that calibration point A is where field point (half width, 0) lands: with
		// screen width 800, A_X 700 and field width 10, project({5, 0}) gives 400 + 300·5/5 = 700.
		mB = calibrationPointA_X - mA;
		
		mC = fieldWidth / 2;
		
		if (calibrationPointB_X == calibrationPointA_X) {
			return;
		}
		
		double slope = (calibrationPointB_Y - calibrationPointA_Y) / (calibrationPointB_X - calibrationPointA_X);
		double intercept = calibrationPointA_Y - slope * calibrationPointA_X;
		// mD is the screen y of the line through A and B at the screen centre, and mE is the
		// offset that puts field y = 0 at A_Y.
		mD = mA * slope + intercept;
		
		mE = calibrationPointA_Y - mD;
		
		if ((calibrationPointB_X == mA) || (calibrationPointB_Y == mD)) {
			return;
		}
		
		// Solves mA + mB/(1 + mF·h/2) = B_X, so calibration point B is the image of field point
		// (half width, fieldHeight/2); mG does the same for screen y.
		mF = 2 * (calibrationPointA_X - calibrationPointB_X) / fieldHeight / (calibrationPointB_X - mA);
		mG = 2 * (calibrationPointA_Y - calibrationPointB_Y) / fieldHeight / (calibrationPointB_Y - mD);
		
		mIsSetup = true;
	}
	
	
	public boolean isSetup() {
		return mIsSetup;
	}
	
	
	public int[] project(double[] coordinates) {
		int[] screenCoordinates = new int[] {0, 0};
		
		if (mIsSetup) {
			screenCoordinates[0] = (int) (mA + mB * coordinates[0] / mC / (1 + mF * coordinates[1]));
			
			if (coordinates.length == 2) {
				screenCoordinates[1] = (int) (mD + mE / (1 + mG * coordinates[1]));
			}
			else {
				// A third coordinate is subtracted from screen y with the same perspective scale
				// used for x.
				screenCoordinates[1] = (int) (mD - mB * coordinates[2] / mC / (1 + mF * coordinates[1]) + mE / (1 + mG * coordinates[1]));
			}
		}
		
		return screenCoordinates;
	}
	
	public int projectLength(double length3D) {
		if (mIsSetup) {
			return (int) (mB * length3D / mC);
		}
		return 0;
	}
	
	public int scaleDimension(int dimension, double y) {
		return (int) (dimension / (1 + mF * y));
	}
	
	
	public float[] calculateSoundVolume(double[] coordinates, double simulationCoefficient) {
		float[] soundVolume = new float[] {0, 0};
		
		if (mIsSetup) {
			// Pan comes from the projected x as a fraction of screen width: 0.25 gives left 0.75
			// and right 0.25.
			float soundPosition = (float) ((mA + mB * coordinates[0] / mC / (1 + mF * coordinates[1])) / mScreenWidth);
			if (soundPosition < 0) {
				soundPosition = 0;
			}
			else if (soundPosition > 1) {
				soundPosition = 1;
			}
			soundVolume[0] = 1 - soundPosition;
			soundVolume[1] = soundPosition;
				
			float distanceCoefficient = (float) ((mD + mE / (1 + mG * coordinates[1])) / mScreenHeight);
			if (distanceCoefficient > 1) {
				distanceCoefficient = 1;
			}
				
			// Clamped to 0.5–1, so the simulation factor can at most halve the volume.
			if (simulationCoefficient < 0.5) {
				simulationCoefficient = 0.5;
			}
			if (simulationCoefficient > 1) {
				simulationCoefficient = 1;
			}
				
			for (int i = 0; i < 2; i++) {
				soundVolume[i] *= (float) simulationCoefficient * distanceCoefficient;
			}
		}
		
		return soundVolume;
	}
	
}
