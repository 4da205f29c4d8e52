/*
 * Plays one MediaPlayer track and fades it in or out by stepping a 0–100 level that is mapped to a
 * logarithmic player volume. load must run first, because every other method uses the player it
 * creates. play, pause and stopAndRelease each cancel the current fade and may schedule a daemon
 * Timer task that moves the level one step per tick until it reaches 100 or 0. Fade tasks lock the
 * same monitor as the synchronized public methods, so a step never interleaves with a new command.
 */
package hr.briterel.tennis;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class MusicHandler {
	
	private static final float FLOAT_VOLUME_MIN = 0;
	private static final float FLOAT_VOLUME_MAX = 1;
	private static final int INT_VOLUME_MIN = 0;
	private static final int INT_VOLUME_MAX = 100;
	
	/**
	 * Current level on the 0–100 scale; updateVolume clamps it and converts it for the player.
	 */
	private int iVolume;
	
	private Context context;
	private MediaPlayer mediaPlayer;
	private Timer fadeTimer; // the running fade; a new play, pause or stop ends it

	public MusicHandler(Context pContext){
		context = pContext;
	}
	
	public void load(int musicResourceId, boolean loop){
		mediaPlayer = MediaPlayer.create(context, musicResourceId);
		mediaPlayer.setLooping(loop);
	}
	
	public boolean isPlaying(){
		return mediaPlayer.isPlaying();
	}
	
	public synchronized void play(final int fadeTime){
		cancelFade();
		if (fadeTime > 0){
			// A fade-in starts from silence; with no fade the track plays at full volume at once.
			iVolume =  INT_VOLUME_MIN;
		}
		else{
			 iVolume = INT_VOLUME_MAX;
		}
		
		updateVolume(0);
		
		if (!mediaPlayer.isPlaying()){
			mediaPlayer.start();
		}
		
		if (fadeTime > 0){
			final Timer timer = fadeTimer = new Timer(true);
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (MusicHandler.this) {
						// A task of a cancelled timer can still be waiting on the lock, so
						// comparing it with fadeTimer makes that stale task do nothing.
						if (timer != fadeTimer) return;
						updateVolume(1);
						if (iVolume == INT_VOLUME_MAX){
							timer.cancel();
							timer.purge();
						}
					}
				}
			};
			
			// The fade takes about 100 ticks, so 2000 ms gives a 20 ms step.
			int delay = fadeStepDelay(fadeTime);
			timer.schedule(timerTask, delay, delay);
		}
	}
	
	public synchronized void pause(final int fadeTime){
		cancelFade();
		if (fadeTime > 0){
			// A fade-out always starts from full volume, whatever the level was before.
			iVolume = INT_VOLUME_MAX;
		}
		else{
			iVolume = INT_VOLUME_MIN;
		}
		
		updateVolume(0);
		
		if (fadeTime > 0){
			final Timer timer = fadeTimer = new Timer(true);
			TimerTask timerTask = new TimerTask() { 
				@Override 
				public void run() { 
					synchronized (MusicHandler.this) {
						if (timer != fadeTimer) return;
						updateVolume(-1);
						if (iVolume == INT_VOLUME_MIN){
							if (mediaPlayer.isPlaying()){
								mediaPlayer.pause();
							}
						
							timer.cancel();
							timer.purge();
						}
					}
				} 
			}; 
			
			int delay = fadeStepDelay(fadeTime);
			timer.schedule(timerTask, delay, delay);
		}
		else if (mediaPlayer.isPlaying()){
			mediaPlayer.pause();
		}
	}
	
	private static int fadeStepDelay(int fadeTime){
		// Integer division by 100 gives 0 for short fades (50 ms → 0), and that is raised to 1 ms.
		int delay = fadeTime / INT_VOLUME_MAX;
		if (delay == 0){
			delay = 1;
		}
		return delay;
	}
	
	private void cancelFade(){
		if (fadeTimer != null){
			fadeTimer.cancel();
			fadeTimer = null;
		}
	}
	
	private void updateVolume(int change){
		iVolume += change;
		
		if (iVolume < INT_VOLUME_MIN){
			iVolume = INT_VOLUME_MIN;
		}
		else if (iVolume > INT_VOLUME_MAX){
			iVolume = INT_VOLUME_MAX;
		}
		
		// Logarithmic curve: level 0 gives 0, 90 gives 1 − ln10/ln100 = 0.5 and 99 gives 1. At 100
		// the log of 0 is negative infinity, so the result is +infinity, which the clamp below
		// turns into 1.
		float fVolume = 1 - (float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX);
		
		if (fVolume < FLOAT_VOLUME_MIN){
			fVolume = FLOAT_VOLUME_MIN;
		}
		else if (fVolume > FLOAT_VOLUME_MAX){
			fVolume = FLOAT_VOLUME_MAX;
		}
		
		mediaPlayer.setVolume(fVolume, fVolume);
	}
	
	public synchronized void stopAndRelease(final int fadeTimeMsec){
		cancelFade();
		try {
			// The level is not reset here, so the fade steps down from whatever level is current.
			final Timer timer = fadeTimer = new Timer(true);
			TimerTask timerTask = new TimerTask() { 
				@Override 
				public void run() { 
					synchronized (MusicHandler.this) {
						if (timer != fadeTimer) return;
						updateVolume(-1);
						if (iVolume == INT_VOLUME_MIN){
							// After release the player cannot be used again, so load must be
							// called before any further playback.
							mediaPlayer.stop();
							mediaPlayer.release();
						
							timer.cancel();
							timer.purge();
						}
					}
				} 
			}; 
			
			// Steps down like pause until the volume is 0.
			int delay = fadeStepDelay(fadeTimeMsec);
			timer.schedule(timerTask, delay, delay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
