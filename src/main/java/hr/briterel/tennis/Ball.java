package hr.briterel.tennis;

/**
 * Point-mass ball moving under gravity and air drag. Index 2 is the vertical axis, because gravity
 * is applied only to mVelocity[2].
 */
public class Ball {
    private static final double mGravityAcceleration = -9.81; // in m/s^2
    private double mForceCoefficient; // calculated from ball mass and ball diameter to save operations
    private double mBallDiam; // in meters
    private double mBallMass; // in kilograms
    private double mBallDragCoefficient; // numeric approximation of drag coefficient for spheres
    private double[] mPosition; // in meters
    private double[] mVelocity; // in meters/second


    public Ball(double mass, double diameter) {
        mBallMass = mass;
        mBallDiam = diameter;
        mPosition = new double[3];
        mVelocity = new double[3];

        initialize(); // sets position and velocity to zeros
        mBallDragCoefficient = 0.5; // numerical approximation
        // Must run after mBallDragCoefficient is set, since it reads it; called earlier, the
        // coefficient would be 0 and the ball would feel no drag.
        updateForceCoefficient(); // never changes, set here
    }

    public void initialize() {
        mPosition[0] = 0;
        mPosition[1] = 0;
        mPosition[2] = 0;

        mVelocity[0] = 0;
        mVelocity[1] = 0;
        mVelocity[2] = 0;
    }

    public void setPosition(double[] position ) {
        mPosition[0] = position[0];
        mPosition[1] = position[1];
        mPosition[2] = position[2];
    }

    public void setVelocity(double[] velocity) {
        mVelocity[0] = velocity[0];
        mVelocity[1] = velocity[1];
        mVelocity[2] = velocity[2];
    }

    public void updateForceCoefficient() {
        double Aref = mBallDiam * mBallDiam * Math.PI / 4;
        double ro = 1.225; // at sea level and room temperature
        // Precomputes 0.5*cD*A*ro so updatePhysics needs only coefficient*v*v. For diameter 0.067:
        // A = 0.003526 m^2, coefficient = 0.5*0.003526*1.225/2 = 0.00108.
        mForceCoefficient = mBallDragCoefficient * Aref * ro / 2;
    }

    public double[] getPosition() {
        double[] ret = {mPosition[0], mPosition[1], mPosition[2]};
        return ret;
    }

    public double[] getVelocity() {
        double[] ret = {mVelocity[0], mVelocity[1], mVelocity[2]};
        return ret;
    }

    /**
     * Exact comparison, so it is true only in the state initialize() leaves. A ball that stops
     * anywhere other than the origin reports false.
     */
    public boolean isAtRest() {
        return (mPosition[0] == 0) && (mPosition[1] == 0) && (mPosition[2] == 0) &&
               (mVelocity[0] == 0) && (mVelocity[1] == 0) && (mVelocity[2] == 0);
    }

    /**
     * Returns the speed from before this step, not the updated one.
     */
    public double updatePhysics( long timeIncrementMillis ) {
        double timeIncrement = (double)timeIncrementMillis/1000; // in seconds
        // update current position using old velocity
        // update current velocity using current velocity, gravitational force and resistance force

        // resistance force implementation: 
        // recalculate initial velocity into intermediate velocity so that value of fi (formula below)
        // is apparently still constant
        // fi = 0.5 * cD * A * ro * V*V
        // fi - resistance force, cD is ball drag coefficient determined by the shape of the object
        // (round in this case), A is reference area (sphere cross-section), ro is density
        // of fluid the object travels trough (air). Higher air density leads to bigger resistance force
        // V is velocity magnitude. Magnitude because drag acts always opposite
        // to velocity vector so it can be represented by magnitude only

        // remember velocity
        double velocityMagnitude = Math.sqrt(mVelocity[0]*mVelocity[0] + mVelocity[1]*mVelocity[1] +
                                      mVelocity[2]*mVelocity[2]);
        // Copy is needed because mVelocity is scaled in place below, while the position update
        // must use the velocity from the start of the step.
        double[] oldVelocity = mVelocity.clone();
        // calculate new velocity magnitude if velocity exists (ball is on a move)
        if (velocityMagnitude > 0) {
            double dragForce = mForceCoefficient * velocityMagnitude * velocityMagnitude;
            // Speed lost this step, F*dt/m. With coefficient 0.00108, v = 20, m = 0.057 and dt =
            // 0.1: loss = 0.432*0.1/0.057 = 0.76 m/s.
            double velocityLoss = dragForce * timeIncrement/ mBallMass;
            // Dividing v by (v + loss) keeps the factor in (0, 1], so a long time step slows the
            // ball but never reverses it. With v = 20 and loss = 5 the factor is 0.8, giving a new
            // speed of 16.
            double velocityMagnitudeCoefficient = velocityMagnitude / (velocityMagnitude + velocityLoss);
            mVelocity[0] *= velocityMagnitudeCoefficient;
            mVelocity[1] *= velocityMagnitudeCoefficient;
            mVelocity[2] *= velocityMagnitudeCoefficient;
        }

        // apply gravity
        mVelocity[2] += mGravityAcceleration * timeIncrement;

        // update ball coordinates
        mPosition[0] += oldVelocity[0] * timeIncrement;
        mPosition[1] += oldVelocity[1] * timeIncrement;
        mPosition[2] += oldVelocity[2] * timeIncrement;

        return velocityMagnitude;
    }

    /**
     * Calculates initial velocity vector throw only two parameters, with first being magnitude and second
     * target coordinates required to be met.
     * @param requestedVelocityMagnitude value for initial velocity on Y axis in m/s
     * @param targetCoordinates array of x, y, z target coordinates in meters
     */
    public void calculateInitialVelocity(double requestedVelocityMagnitude, double[] targetCoordinates) {
        // calculate position difference vector -> final position - initial position
        // calculate time of the flight from the Y axis:
        // t = dy/vy
        // then x and z velocities:
        // vx = dx/t
        // vz = (dz - g*t*t/2)/t

        double[] positionDifference = new double[3];
        // Solves for a drag-free flight. Needs requestedVelocityMagnitude != 0 and the target Y
        // different from the current Y, otherwise flightTime is infinite or 0. For dy = 10 and vy
        // = 20: t = 0.5 and, with dz = 0, vz = 2.45.
        for (int i=0; i<3; i++) {
            positionDifference[i] = targetCoordinates[i]-mPosition[i];
        }

        mVelocity[1] = requestedVelocityMagnitude;

        // calculate time
        double flightTime = positionDifference[1] / mVelocity[1];

        // calculate x velocity
        mVelocity[0] = positionDifference[0] / flightTime;

        // calculate z velocity
        mVelocity[2] = (positionDifference[2]/flightTime) - (0.5*mGravityAcceleration*flightTime);
    }

    /**
     * @param groundHit tells if ball will hit the ground
     * @param height height used in the flight time equation
     * @param minY minimum allowed target position on Y axis
     * @param maxY maximum allowed target position on Y axis
     * @param targetCoordinates receives x and y coordinates of the target
     * @return returns time the ball will reach target coordinates, or -1 if the ball doesn't move on Y axis
     */
    public double calculateTargetLocation(boolean groundHit, double height, double minY,
                                          double maxY, double[] targetCoordinates) {

        // Solves a*t^2 + b*t + c = 0 for the vertical motion. Because a < 0, (-b + sqrt)/(2a) is
        // the earlier root and (-b - sqrt)/(2a) the later one.
        double a = 0.5 * mGravityAcceleration;
        double b = mVelocity[2]; // current velocity on Z axis
        double c;
        double time;

        if (groundHit) {
            c = mPosition[2] - height;
            double discriminant = b * b - 4 * a * c;
            // With no crossing, the apex time -b/(2a) is used instead; for b = 4.905 that is 0.5
            // s.
            if (discriminant <= 0) {
                // no real solution, use time of the highest point
                time = (-b) / (2 * a);
            } else {
                time = (-b + Math.sqrt(discriminant)) / (2 * a);
            }
        } else {
            c = mPosition[2] + height;
            // The discriminant is not checked on this branch, and Math.sqrt of a negative value
            // yields NaN.
            time = (-b - Math.sqrt(b * b - 4 * a * c)) / (2 * a);
        }

        // calculate x,y:
        for (int i=0; i<2; i++) {
            targetCoordinates[i] = mPosition[i] + mVelocity[i] * time;
        }

        // keep target inside allowed Y range
        double denominator = targetCoordinates[1]-mPosition[1];
        // Zero when the ball has no Y velocity or time is 0. In that case -1 is returned and
        // targetCoordinates keeps the unclamped values.
        if (denominator == 0) {
            // ball doesn't move on Y axis
            time = -1;
        } else {
            double sigma;
            // X and Y move linearly, so scaling the time by sigma moves the target proportionally.
            // With start y = 0, target y = 30 and maxY = 24: sigma = 0.8.
            if (targetCoordinates[1] < minY) {
                // target is below minY, scale flight time to reach minY
                sigma = (minY - mPosition[1])/denominator;
                time *= sigma;
            } else if (targetCoordinates[1] > maxY) {
                // target is beyond maxY, scale flight time to reach maxY
                sigma = (maxY - mPosition[1])/denominator;
                time = time * sigma;
            }

            for (int i=0; i<2; i++) {
                targetCoordinates[i] = mPosition[i] + mVelocity[i] * time;
            }
        }

        return time;
    }

    /**
     * Time for the ball to return to its current height under gravity alone, ignoring drag. For vz
     * = 4.905 this is 1.0 s; it is negative when vz < 0.
     */
    public double getTimeBack() {
        return -2 * mVelocity[2] / mGravityAcceleration;
    }
}
