import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the real GameMIDlet in MicroEmulator without a window (RMS in memory) and
 * presses keys on the real GameScreen, as the phone would. One phone per test JVM.
 */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2,
			LEFT = -3, RIGHT = -4;
	static GameMIDlet midlet;
	static GameScreen screen;

	interface Condition {
		boolean holds();
	}

	static GameScreen start() {
		if (midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system",
					"--logCallLocation", "false", "--resizableDevice", "240",
					"320", "GameMIDlet", "--propertiesjad",
					"src/main/jad/tomb.jad" });
			waitFor("the MIDlet starts", new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
							&& ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).gameScreen != null;
				}
			});
			midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
			screen = midlet.gameScreen;
		}
		return screen;
	}

	/** From a fresh start: answer the sound prompt, skip the movie, wait for the idle menu. */
	static GameScreen toMainMenu() {
		start();
		waitState(8);
		press(RIGHT_SOFT);
		waitState(13);
		press(LEFT_SOFT);
		waitState(0);
		frames(25);
		return screen;
	}

	static void press(final int key) {
		screen.keyPressed(key);
		frames(1);
		screen.keyReleased(key);
		frames(1);
	}

	static void keys(final int[] codes) {
		for (int i = 0; i < codes.length; i++) {
			press(codes[i]);
		}
	}

	static void frames(final int n) {
		try {
			Thread.sleep(110L * n);
		} catch (final InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitState(final int state) {
		waitFor("screen state " + state, new Condition() {
			public boolean holds() {
				return screen.screenState == state;
			}
		});
	}

	static void waitFor(final String what, final Condition condition) {
		final long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (final InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
