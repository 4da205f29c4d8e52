package hr.briterel.tennis;

/**
* This class is responsible for returning the corrected period of loop delay.
*
*/
public class TimeController{
  private long mStartTime;
  private long mEndTime;
  private boolean mActive;
  private static final double mEndTimeCorrection = 1.3;
  private static final double mTimeCorrection = 10.0;
  private static final long mMaxTime = 2000l; // == 2 seconds

  public TimeController(){
    mActive = false;
  }

  /**
  * Starts the time controller. Must be started before calling giveMeTime()
  * @param startTime Some reference time
  * @param endTime   The time when we should end
  */
  public void start(long startTime, long endTime){
    mActive = true;
    mStartTime = startTime;
    // The allowed span is stretched by 1.3: start 0 and end 1000 give mEndTime 1300.
    mEndTime = (long)((endTime - startTime) * mEndTimeCorrection) + mStartTime;
  }
  /**
  * Stops the time controller.
  */
  public void stop(){
    mActive = false;
  }

  /**
  * Tells you if the controller is active.
  * @return True if so
  */
  public boolean isActive(){
    return mActive;
  }

  /**
  * Returns the appropriate deltaTime for the loop delay.
  * @param time The current time (must be consistant with what start() got)
  * @return The correct deltaTime for the loop delay.
  * @see #start(long, long)
  */
  public long giveMeTime(long time){
    // time must come from the same clock as the values given to start().
    long remainingTime = mEndTime - time;
    long returnTime;
    if(remainingTime <= 0){
      returnTime = mMaxTime;
    }else{
      // The delay grows with elapsed time over remaining time. Start 0, mEndTime 1300 and time 650
      // give 650 * 10 / 650 = 10. It is capped at mMaxTime, and 2000 is returned once the end has
      // passed.
      returnTime = (long)((time - mStartTime) * mTimeCorrection / remainingTime);
      if(returnTime > mMaxTime){
        returnTime = mMaxTime;
      }
    }
    return returnTime;
  }
}
