/*
 * Runs on its own thread, polling the owner's stop flag every 200 ms and feeding a stepped
 * progress position to the owner's setProgress.
 */
package unnamed;

final class AnimationThread extends Thread {
	private final ScreenCanvas owner;

	AnimationThread(ScreenCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		int position = 1;
		int elapsed = 1200;

		// Advance the progress bar every 1200 ms until a stop is requested
		while (!this.owner.stopRequested) {
			if (elapsed >= 1200) {
				elapsed = 0;
				// Clamp so the last step lands on the full width, e.g. width 100 gives 1, 25, 49,
				// 73, 97, then 121 becomes 100 and the next step wraps to 1.
				if (position >= owner.width) {
					position = owner.width;
				}

				this.owner.setProgress(position);
				if (position >= this.owner.width) {
					position = 1;
				} else {
					position += 24;
				}
			}

			try {
				Thread.sleep(200L);
				elapsed += 200;
			} catch (Exception ignored) {
			}
		}

	}
}
