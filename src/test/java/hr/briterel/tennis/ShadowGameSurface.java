package hr.briterel.tennis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a SurfaceView, which a device gives and Robolectric does not: once the view
 * is laid out its callbacks get surfaceCreated and surfaceChanged, and lockCanvas hands out a
 * canvas over a bitmap, whose frame shows once it is posted.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {

	/** Every game surface created, so that the host can stop what a finished test left running. */
	static final List<SurfaceView> created = new ArrayList<>();

	@RealObject
	private SurfaceView realView;
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		realView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int w = realView.getWidth(), h = realView.getHeight();
				if (holder.back != null || w == 0 || h == 0)
					return;
				holder.back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				created.add(realView);
				for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
					callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
				}
			}
		});
	}

	/** The last frame posted on the surface, or null before one was. */
	public Bitmap getFrame() {
		synchronized (holder) {
			return holder.frame == null ? null : holder.frame.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	static class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<>();
		volatile Bitmap back;
		Bitmap frame;

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return back == null ? null : new Canvas(back);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			frame = back.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public Rect getSurfaceFrame() {
			return back == null ? new Rect() : new Rect(0, 0, back.getWidth(), back.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
