package hr.briterel.tennis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
* A class that manages Bitmap sprites (and the subsequent animation)
**/
public class Sprite{
	/**
	 * Static, so it pauses every sprite at once. Constructing any sprite resets it to false.
	 */
	private static boolean mGamePaused;
	private Bitmap[] mBitmaps;
	private Paint mPaint;
	private int mOrigin;
	private int mHeightEffective;
	private boolean mValid;
	private int[] mOriginPosition;
	private int[] mCornerPosition;
	private int mCurrentFrame;
	private int mSkip;
	private int mCurrentSkip;
	private float mScale = 1.0f;
	private boolean mPaused;
	private boolean mPlayOnce;
	private boolean mAnimationFinished;

	/**
	 * The constructor for the Sprite class
	 * @param numberOfFrames Number of bitmaps that will be loaded (the trailing digits of the resource name are replaced by the frame index)
	 * @param startResourceName The name of the resource holding the first frame
	 * @param context A context to use for loading
	 * @param origin The relative position of a bitmap that bears its origin within it's height
	 * @param height The relative effective height of the bitmap (negative for the full height)
	 * @param playOnce Determines if animation will loop (false) or stop after one cycle (true)
	 * @param filtering Should the bitmaps be filtered?
	 */
	public Sprite(int numberOfFrames, String startResourceName, Context context, double origin, double height, boolean playOnce, boolean filtering){
		// Capped at 1000 because the name building below replaces at most three trailing
		// characters.
		if(numberOfFrames > 1000){
			numberOfFrames = 1000;
		}
		mBitmaps = new Bitmap[numberOfFrames];
		int bitmapResourceId;
		String resourceName;
		for(int i = 0; i < numberOfFrames; i ++){
			if(i < 10){
				// Frame i replaces as many trailing characters as i has digits. The start name
				// must end in zero-padded digits: "ball_000" gives "ball_007" for 7 and "ball_012"
				// for 12.
				resourceName = startResourceName.substring(0, startResourceName.length() - 1) + Integer.toString(i);
			}else if(i < 100){
				resourceName = startResourceName.substring(0, startResourceName.length() - 2) + Integer.toString(i);
			}else {
				resourceName = startResourceName.substring(0, startResourceName.length() - 3) + Integer.toString(i);
			}
			bitmapResourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
			// One missing frame makes the sprite invalid. From then on, drawing and sizing do
			// nothing, getSize returns zeros and isAnimationFinished returns true.
			if(bitmapResourceId == 0){
				mValid = false;
				return;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 is only the preferred config; it uses half the memory of ARGB_8888 and has
			// no alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			mBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), bitmapResourceId, options);
		}
		mPaint = new Paint();
		if(filtering){
			mPaint.setFilterBitmap(true);
		}
		if(origin < 0){
			mOrigin = 0;
		}else{
			// Origin is a fraction of the full height measured from the top: height 200 and origin
			// 0.9 give 180.
			mOrigin = (int)(mBitmaps[0].getHeight() * origin);
		}
		if(height < 0){
			mHeightEffective = mBitmaps[0].getHeight();
		}else{
			mHeightEffective = (int)(mBitmaps[0].getHeight() * height);
		}
		mOriginPosition = new int[2];
		mOriginPosition[0] = 0;
		mOriginPosition[1] = 0;
		mCornerPosition = new int[2];
		mCornerPosition[0] = 0;
		mCornerPosition[1] = 0;
		mCurrentFrame = 0;
		mSkip = 1;
		mCurrentSkip = 0;
		mValid = true;
		mPaused = false;
		mGamePaused = false;
		mPlayOnce = playOnce;
		mAnimationFinished = false;
	}
	
	/**
	 * Resizes the loaded bitmaps so that every call to draw will be faster
	 * @param size Unit of size (system builtin units, e.g. pixels)
	 */
	public void resizeBitmaps(int size){
		if(mValid){
			// Scales so the effective height becomes size. Effective 100 of full 200 with size 50
			// gives scale 0.5, bitmaps 100 tall and effective height 50.
			double scale = ((double)size / mHeightEffective);
			//get the final bitmap width and height after scaling
			int newHeight = (int)(mBitmaps[0].getHeight() * scale);
			int newWidth = (int)(mBitmaps[0].getWidth() * scale);
			for(int i = 0; i < mBitmaps.length; i ++){
				//make the new scaled bitmap
				mBitmaps[i] = Bitmap.createScaledBitmap(mBitmaps[i], newWidth, newHeight, true);
			}
			//adjust our private, effective height and origin
			mHeightEffective *= scale;
			// Origin is scaled with the bitmaps so setPosition still anchors the same pixel row.
			mOrigin *= scale;
		}
	}
	
	/**
	 * Sets how big the sprite should be
	 * @param size Unit of size (system builtin units, e.g. pixels)
	 */
	public void setSize(int size){
		// Unlike resizeBitmaps, this keeps the bitmaps and scales the canvas on each draw. After
		// resizeBitmaps(size), setSize(size) gives a scale of 1.
		if(mValid){
			//set our scale value which will be used when drawing the sprite on canvas
			mScale = ((float)size / mHeightEffective);
		}
	}
	
	/**
	 * Sets the position of the sprite
	 * @param position The position in system coordinates
	 */
	public void setPosition(int[] position){
		if(mValid){
			//the origin position must be the one specified
			mOriginPosition[0] = position[0];
			mOriginPosition[1] = position[1];
			//center horizontally
			mCornerPosition[0] = position[0] - (mBitmaps[0].getWidth() / 2);
			//put the origin of the bitmap on the right height
			mCornerPosition[1] = position[1] - mBitmaps[0].getHeight() + mOrigin;
		}
	}
	/**
	 * Draws the appropriate bitmap to canvas.
	 * @param canvas The canvas
	 */
	public void draw(Canvas canvas){
		if(mValid){
			canvas.save();
			// Pivoting on the origin position keeps the anchor fixed while the sprite grows or
			// shrinks.
			canvas.scale(mScale, mScale, mOriginPosition[0], mOriginPosition[1]);
			canvas.drawBitmap(mBitmaps[mCurrentFrame], mCornerPosition[0], mCornerPosition[1], mPaint);
			canvas.restore();
			// Every draw advances the animation, so drawing a sprite twice per tick doubles its
			// speed.
			incrementFrame();
		}
	}
	
	/**
	 * You MUST call this function if you wish to clear the memory occupied by
	 * the sprite, otherwise you will have memory leaks.
	 */
	public void recycle(){
		if(mValid){
			for(Bitmap bitmap : mBitmaps){
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Gives current unscaled size of the bitmap
	 * @return Array of size [2] containing width and height
	 */
	public int[] getSize(){
		if(!mValid){
			return new int[2];
		}
		return new int[]{mBitmaps[0].getWidth(), mBitmaps[0].getHeight()};
	}
	
	/**
	 * Advances the animation by one frame only every val-th draw (thus, making it slower)
	 * @param val Number of draws per frame; values below 1 are ignored
	 */
	public void setIncrement(int val){
		if(val > 0){
			mSkip = val;
		}
	}
	
	/**
	 * Sets the current frame to one of the possible values.
	 * @param frame The exact frame (counting from zero), or any negative value for the last frame; values past the last frame are ignored
	 */
	public void setFrame(int frame){
		if(mValid){
			if(frame < 0){
				//jump to the last frame
				mCurrentFrame = mBitmaps.length - 1;
			}else if(frame < mBitmaps.length){
				mCurrentFrame = frame;
			}
		}
	}
	
	/**
	 * Pauses the animation until set false
	 * @param paused True if paused, false if running
	 */
	public void setPaused(boolean paused){
		mPaused = paused;
	}
	
	public static void setGamePaused(boolean paused){
		mGamePaused = paused;
	}
	
	/**
	 * Tells you if the animation is of the kind that tries to end once
	 * @return True if set and living
	 */
	public boolean isPlayOnceType(){
		return (mValid && mPlayOnce);
	}
	
	/**
	 * IF the animation is a play-once type - it tells you if the animation has finished once running
	 * @return True if the animation has finished
	 */
	public boolean isAnimationFinished(){
		if(!mValid){
			return true;
		}
		return mAnimationFinished;
	}
	
	/**
	 * Marks the animation as finished or not.
	 * @param finished Did we finish? If so, the frame is no longer advanced.
	 */
	public void setAnimationFinished(boolean finished){
		mAnimationFinished = finished;
	}
	
	/**
	 * Does not clear mPaused, so a paused sprite stays on frame 0.
	 */
	public void resetAnimation(){
		mCurrentFrame = 0;
		mCurrentSkip = 0;
		mAnimationFinished = false;
	}
	
	/**
	 * Raises the current frame by one or resets to zero after reaching the last animation frame.
	 */
	private void incrementFrame(){
		if(mValid && !mAnimationFinished && !mPaused && !mGamePaused){
			// The frame advances once every mSkip calls; with mSkip 3 it moves on every third
			// draw.
			if((mCurrentSkip + 1) >= mSkip){
				mCurrentFrame ++;
				mCurrentSkip = 0;
			}else{
				mCurrentSkip ++;
			}
			// Play-once sprites hold the last frame and mark themselves finished; looping sprites
			// wrap to frame 0.
			if(mCurrentFrame >= mBitmaps.length){
				if(mPlayOnce){
					mCurrentFrame = mBitmaps.length - 1;
					mAnimationFinished = true;
				}else{
					mCurrentFrame = 0;
				}
			}
		}
	}
}
