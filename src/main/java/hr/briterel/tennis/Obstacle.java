package hr.briterel.tennis;

/**
 * A rectangular patch of a plane perpendicular to axis mNormal (0, 1 or 2) at mSurfacePosition. It
 * reflects a moving point that crosses it.
 */
public class Obstacle {
	private boolean mIsValid;
	private int mNormal;
	private double mSurfacePosition;
	private double[] mMinBoundaries;
	private double[] mMaxBoundaries;
	private double mNormalDampingCoefficient;
	private double mTangentDampingCoefficient;
	private double[] mPointOfHit;
	
	
	/**
	 * boundaries is {min, max, min, max} for the two tangent axes, in the rotated order used by
	 * checkForHit. A normal outside 0..2 or an empty range makes the obstacle never report a hit.
	 */
	public Obstacle(int normal, double surfacePosition, double[] boundaries, double normalDampingCoefficient, double tangentDampingCoefficient) {
		mIsValid = true;
		if (normal < 0 || normal > 2) {
			mIsValid = false;
		}
		mNormal = normal;
		
		mSurfacePosition = surfacePosition;
		
		if (boundaries[0] >= boundaries[1] || boundaries[2] >= boundaries[3]) {
			mIsValid = false;
		}
		
		mMinBoundaries = new double[2];
		mMinBoundaries[0] = boundaries[0];
		mMinBoundaries[1] = boundaries[2];
		
		mMaxBoundaries = new double[2];
		mMaxBoundaries[0] = boundaries[1];
		mMaxBoundaries[1] = boundaries[3];
		
		mNormalDampingCoefficient = normalDampingCoefficient;
		mTangentDampingCoefficient = tangentDampingCoefficient;
		
		mPointOfHit = new double[3];
	}
	
	
	/**
	 * All arrays need at least 3 elements. positionGlob and velocityGlob are changed in place, and
	 * only when true is returned.
	 */
	public boolean checkForHit(double[] lastPositionGlob, double[] positionGlob, double[] velocityGlob) {
		if (!mIsValid) {
			return false;
		}
		if ((velocityGlob[0] == 0) && (velocityGlob[1] == 0) && (velocityGlob[2] == 0)) { //ne pomice se, nema tu sto udarit
			return false;
		}
		
		double[] lastPosition = new double[3];
		double[] position = new double[3];
		double[] velocity = new double[3];
		for (int i = 0; i < 3; i++) { //ako je normal 0: x <- x, y <- y, z <- z, ako je normal 1: x <- y, y <- z, z <- x, ako je normal 2: x <- z, y <- x, z <- y
			int j = i + mNormal;
			if (j > 2) {
				j -= 3;
			}
			lastPosition[i] = lastPositionGlob[j];
			position[i] = positionGlob[j];
			velocity[i] = velocityGlob[j];
		}
		
		if (velocity[0] == 0) { //ne krecemo se u smjeru normale povrsine
			return false;
		}
		
		if (position[0] == lastPosition[0]) { 
			return false;
		}
		if (position[0] > lastPosition[0] && (mSurfacePosition < lastPosition[0] || mSurfacePosition > position[0])) { 
			return false; //povrsina nije izmedju zadnje i trenutne pozicije
		}
		if (position[0] < lastPosition[0] && (mSurfacePosition > lastPosition[0] || mSurfacePosition < position[0])) { 
			return false; //povrsina nije izmedju zadnje i trenutne pozicije
		}
		
		// k is how far to move along the current velocity from the current position to reach the
		// plane. For example, position 2, surface 0 and velocity -4 give k = 0.5.
		double k = (mSurfacePosition - position[0]) / velocity[0];
		double[] intersectionPoint = new double[3]; //tocka u kojoj putanja sijece ravninu povrsine
		intersectionPoint[0] = mSurfacePosition;
		intersectionPoint[1] = position[1] + velocity[1] * k;
		intersectionPoint[2] = position[2] + velocity[2] * k;
		
		// The bounds are inclusive, so a crossing exactly on an edge counts as a hit.
		if (intersectionPoint[1] < mMinBoundaries[0]) {
			return false;
		}
		if (intersectionPoint[1] > mMaxBoundaries[0]) {
			return false;
		}
		if (intersectionPoint[2] < mMinBoundaries[1]) {
			return false;
		}
		if (intersectionPoint[2] > mMaxBoundaries[1]) {
			return false;
		}
		
		// The normal component flips sign and is damped; the tangent components are only damped.
		// With a coefficient of 0.8, -10 becomes 8.
		velocity[0] *= -mNormalDampingCoefficient;
		velocity[1] *= mTangentDampingCoefficient;
		velocity[2] *= mTangentDampingCoefficient;
		position[0] = 2 * mSurfacePosition - position[0]; //zrcaljenje pozicije preko povrsine
		// Inverse of the rotation above: j = i - mNormal, wrapped into 0..2.
		for (int i = 0; i < 3; i++) { //vracanje u globalne koordinate
			int j = i - mNormal;
			if (j < 0) {
				j += 3;
			}
			positionGlob[i] = position[j];
			velocityGlob[i] = velocity[j];
			mPointOfHit[i] = intersectionPoint[j];
		}
		
		return true;
	}
	
	
	/**
	 * Returns a copy. The value only has meaning after checkForHit has returned true.
	 */
	public double[] getPointOfHit() {
		double[] pointOfHit = new double[3];
		System.arraycopy(mPointOfHit, 0, pointOfHit, 0, 3);
		return pointOfHit;
	}
	
}
