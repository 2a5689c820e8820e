package com.solsarix.bible.luther;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped; the screens blink their time
 * label with it while playback is paused.
 */
public final class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			BlinkTimer.this.tick.run();
			BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; does nothing while it already runs. */
	public void start() {
		if (!this.running) {
			this.running = true;
			this.handler.postDelayed(this.loop, INTERVAL_MILLIS);
		}
	}

	/** Cancels the pending tick. */
	public void stop() {
		this.running = false;
		this.handler.removeCallbacks(this.loop);
	}
}
