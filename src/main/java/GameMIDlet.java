import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts. It shows the one GameScreen, keeps the settings that GameScreen
 * reads from record 1 of caspersettingdb, plays the music and holds the drawing helpers that the
 * screens share.
 */
public class GameMIDlet extends MIDlet {
	// Metrics of the small system font the screens draw with. They are set before the first
	// GameScreen paints.
	public static int fontWidth;
	public static int fontHeight;
	private static final Hashtable images = new Hashtable();
	public boolean soundOn;
	public boolean vibrationOn;
	public int savedProgress;
	public boolean hasSavedGame;
	// Read by GameWorld when the last life or the clock runs out. Nothing sets it.
	public boolean busy;
	// Read by GameWorld when room 8 loads. Nothing sets introEnabled, so controller and scene
	// stay unset (README: dormant branch).
	public boolean introEnabled;
	GameMIDlet controller;
	Thread scene;
	GameScreen gameScreen;
	private Player player;
	private int track = -1;
	private int pausedState;

	static {
		final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontWidth = font.charWidth('中');
		fontHeight = font.getHeight();
	}

	protected void startApp() {
		if (this.gameScreen == null) {
			this.gameScreen = new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(this.gameScreen);
	}

	/**
	 * The phone pauses the MIDlet: the screen waits on the blank prompt (state 14) until the
	 * player confirms.
	 */
	protected void pauseApp() {
		if (this.gameScreen.screenState != 14) {
			this.pausedState = this.gameScreen.screenState;
			this.gameScreen.screenState = 14;
		}
		this.stopSound();
		this.saveSettings();
	}

	protected void destroyApp(final boolean unconditional) {
		this.saveSettings();
	}

	public final void confirmPrompt() {
		this.gameScreen.screenState = this.pausedState;
		this.gameScreen.clearKeys();
		this.playSound(this.track);
	}

	public final void exitGame() {
		this.stopSound();
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	/**
	 * Plays track n (/sound/n.mid) in a loop when sound is on. The track is remembered either way,
	 * so that it can start again after a pause.
	 */
	public final void playSound(final int n) {
		this.track = n;
		if (!this.soundOn || n < 0) {
			return;
		}
		this.stopSound();
		try {
			this.player = Manager.createPlayer(
					getClass().getResourceAsStream(
							new StringBuffer("/sound/").append(n)
									.append(".mid").toString()),
					"audio/midi");
			this.player.realize();
			this.player.setLoopCount(-1);
			this.player.start();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public final void stopSound() {
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (final Exception e) {
			}
			this.player.close();
			this.player = null;
		}
	}

	// Record 1 holds sound, vibration, progress and the saved-game flag, in the order GameScreen
	// reads them.
	private void saveSettings() {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(this.soundOn);
			out.writeBoolean(this.vibrationOn);
			out.writeInt(this.savedProgress);
			out.writeBoolean(this.hasSavedGame);
			final byte[] data = bytes.toByteArray();
			final RecordStore store =
					RecordStore.openRecordStore("caspersettingdb", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads an image once and keeps it; null when it cannot be read.
	 */
	public static Image loadImage(final String path) {
		Image image = (Image) images.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				images.put(path, image);
			} catch (final Exception e) {
				System.out.println(new StringBuffer(path).append(": ")
						.append(e).toString());
			}
		}
		return image;
	}

	/**
	 * Cuts a sheet into cells of width x height, row by row.
	 */
	public static Image[] splitImage(final Image sheet, final int width,
			final int height) {
		final int columns = sheet.getWidth() / width;
		final Image[] cells =
				new Image[columns * (sheet.getHeight() / height)];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = Image.createImage(sheet, i % columns * width, i
					/ columns * height, width, height, Sprite.TRANS_NONE);
		}
		return cells;
	}

	public static Image flipImage(final Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(),
				image.getHeight(), Sprite.TRANS_MIRROR);
	}

	/**
	 * A framed box. filled also paints a dark background for the text drawn on it. The clip is
	 * left as it was.
	 */
	public static void drawPanel(final Graphics g, final int x, final int y,
			final int width, final int height, final boolean filled) {
		if (filled) {
			g.setColor(0x10204a);
			g.fillRect(x, y, width, height);
		}
		g.setColor(0xf0c060);
		g.drawRect(x, y, width - 1, height - 1);
		g.drawRect(x + 2, y + 2, width - 5, height - 5);
	}

	public static void drawButtonFrame(final Graphics g, final int x,
			final int y, final int width, final int height) {
		g.setColor(0xf0c060);
		g.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Draws s in the current colour with a black outline, so that it reads over a picture.
	 */
	public static void drawText(final Graphics g, final String s, final int x,
			final int y) {
		final int color = g.getColor();
		g.setColor(0);
		g.drawString(s, x - 1, y, 20);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y - 1, 20);
		g.drawString(s, x, y + 1, 20);
		g.setColor(color);
		g.drawString(s, x, y, 20);
	}

	/**
	 * Appends to lines the lines of text that fit width in the small font.
	 */
	public static void wrapText(final Vector lines, final String text,
			final int width) {
		final String[] wrapped =
				PopupMenu.wrapLines(text, width, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (int i = 0; i < wrapped.length; i++) {
			lines.addElement(wrapped[i]);
		}
	}
}
