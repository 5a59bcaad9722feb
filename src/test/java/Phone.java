import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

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

	/** Turns the main menu ring down until item is focused, then picks it with -6. */
	static void pick(final int item) {
		while (screen.currentMenu.focusIndex != item) {
			press(DOWN);
		}
		press(LEFT_SOFT);
	}

	/** 新的冒险 from a fresh start: play begins in the hub. */
	static GameWorld newGame() {
		toMainMenu();
		pick(0);
		waitState(3);
		return screen.gameWorld;
	}

	/** 旧的回忆 with progress saved (the room to do next): play begins in the hub. */
	static GameScreen resume(final int progress) throws Exception {
		toMainMenu();
		saveProgress(progress);
		pick(6);
		waitState(3);
		return screen;
	}

	/** Progress as an earlier session saved it: byte 4 of CasperHighScores is the room to do next. */
	static void saveProgress(final int room) throws Exception {
		final RecordStore store = RecordStore.openRecordStore("CasperHighScores", true);
		final byte[] save = new byte[10];
		save[4] = (byte) room;
		store.addRecord(save, 0, save.length);
		store.closeRecordStore();
	}

	/** Switches rooms the way a hub door or an exit does: through lastTrigger. */
	static void enter(final int room) {
		set("pendingRoom", new Integer(room));
		waitFor("room " + room, new Condition() {
			public boolean holds() {
				return num("currentRoom") == room && num("pendingRoom") == -1
						&& num("gameState") == 1;
			}
		});
	}

	/** Reads a GameWorld field (the tests look, the keys play). */
	static Object get(final String name) {
		try {
			return field(name).get(screen.gameWorld);
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(final String name) {
		return ((Number) get(name)).intValue();
	}

	/** The tile code of cell (x, y). */
	static int tile(final int x, final int y) {
		return ((byte[]) get("tiles"))[y * 32 + x];
	}

	/** The type of cell (x, y): the low six bits of its flag byte. */
	static int type(final int x, final int y) {
		return ((byte[]) get("tileFlags"))[y * 32 + x] & 63;
	}

	static void set(final String name, final Object value) {
		try {
			field(name).set(screen.gameWorld, value);
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(final String name) {
		try {
			final Field field = GameWorld.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (final NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/** Play is ready for a key: no script, no dialogue, the active character at rest. */
	static boolean ready() {
		return screen.screenState == 3 && num("gameState") == 1 && num("timer") == 0
				&& ((byte[]) get("moverTimer"))[num("activeMoverIndex")] == 0
				&& num("pendingRoom") == -1 && num("scriptPosition") == -1;
	}

	/** A dialogue box (state 9) or a wall message (world state 4) is showing. */
	static boolean talking() {
		return screen.screenState == 9 || screen.screenState == 3 && num("gameState") == 4;
	}

	/**
	 * Plays keys in play, each once the world is ready for it, held until the world takes it, for
	 * two world frames at most.
	 * "-4*3" presses -4 three times.
	 */
	static void play(final String keys) {
		final String[] tokens = keys.trim().split("\\s+");
		for (int i = 0; i < tokens.length; i++) {
			final int star = tokens[i].indexOf('*');
			final int code = Integer.parseInt(star < 0 ? tokens[i] : tokens[i].substring(0, star));
			for (int n = star < 0 ? 1 : Integer.parseInt(tokens[i].substring(star + 1)); n > 0; n--) {
				waitFor("ready for " + code, new Condition() {
					public boolean holds() {
						return ready();
					}
				});
				screen.keyPressed(code);
				// Counted from after the press, so a whole update sees the key; a key that the
				// world takes sets timer and is let go at once, before it could be taken twice.
				final int frame = num("animTotal");
				waitFor("the key taken", new Condition() {
					public boolean holds() {
						return num("timer") != 0 || num("animTotal") >= frame + 2;
					}
				});
				screen.keyReleased(code);
				waitFor("two frames", new Condition() {
					public boolean holds() {
						return num("animTotal") >= frame + 2;
					}
				});
			}
		}
	}

	/** Plays keys, then waits until the character is at rest, where steps take effect. */
	static void playToRest(final String keys) {
		play(keys);
		waitFor("rest", new Condition() {
			public boolean holds() {
				return ready();
			}
		});
	}

	/** Play with every room open (progress 17 continued), then into room through the hub. */
	static void room(final int room) throws Exception {
		if (midlet == null) {
			resume(17);
		} else {
			enter(0);
		}
		enter(room);
	}

	/** The message that the dialogue box shows. */
	static int shownMessage() throws Exception {
		final Field items = PopupMenu.class.getDeclaredField("items");
		items.setAccessible(true);
		final String[] lines = (String[]) items.get(screen.exitMenu);
		final StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		final String[] messages = (String[]) get("messages");
		int message = 0;
		while (!text.toString().replaceAll("\\s", "").equals(messages[message].replaceAll("\\s", ""))) {
			message++;
		}
		return message;
	}

	/** Closes dialogue boxes and messages with -7 until play has been quiet for 40 frames. */
	static void talk() {
		int quiet = num("animTotal");
		while (num("animTotal") < quiet + 40) {
			if (talking()) {
				press(RIGHT_SOFT);
				frames(1);
				quiet = num("animTotal");
			} else {
				frames(1);
			}
		}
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

	/** Waits n world frames: play draws one a frame, however slow the machine. */
	static void worldFrames(final int n) {
		final int frame = num("animTotal");
		waitFor(n + " world frames", new Condition() {
			public boolean holds() {
				return num("animTotal") >= frame + n;
			}
		});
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
