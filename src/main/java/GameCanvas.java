/*
 * Runs the game's screens on one canvas. A worker thread ticks about ten times a second: it
 * updates the current Menu or GameView and repaints, while paint and the key handlers branch on
 * screenState. The constructor loads saved sound and vibration settings from a record store and
 * asks about music. The intro movie then leads to the main menu, which showMainMenu builds lazily.
 * Menu selections come back through onMenuAction, which switches screenState and currentMenu.
 * Choosing to play sets state 4, and the run loop then creates or reuses the GameView and starts
 * it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	GameMIDlet midlet;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Bitmask of key codes currently held: keyPressed ORs the code in, keyReleased clears its
	 * bits, and clearKeys zeroes it.
	 */
	private int heldKeys;
	/**
	 * Filled like heldKeys but cleared only by clearKeys, so a press stays visible to readers
	 * after the key is released.
	 */
	public int pressedKeys;
	/**
	 * Last key pressed outside the game view; reset to 0 when that same key is released.
	 */
	private int lastKey;
	/**
	 * Screen selector used by paint, keyPressed and run: 8 music question, 13 intro movie, 0 main
	 * menu, 2 about, 6 settings, 7 help menu, 4 game start pending, 3 playing, 10 in-game popup,
	 * 11 exit confirmation, 12 no-save panel; 9 and 14 are also handled in paint.
	 */
	public int screenState;
	Menu currentMenu;
	private Image menuBackground;
	private Menu mainMenu;
	private Menu blankMenu;
	private Menu aboutMenu;
	private Menu settingsMenu;
	private Menu helpMenu;
	Menu pauseMenu;
	private Menu popupMenu;
	/**
	 * Movie step 0 to 4 used by paint in state 13; the frame image index is capped at 4.
	 */
	private int moviePhase;
	/**
	 * Horizontal pan position of the movie frame in pixels, reset to 0 at each phase change.
	 */
	private int movieOffset;
	/**
	 * Counts ticks while a movie frame rests at its end position in phases 2 and 4.
	 */
	private int movieHold;
	GameView gameView;
	private Image buttonsImage;
	/**
	 * True when settings was opened from the game, so leaving it returns to state 3 instead of the
	 * main menu.
	 */
	private boolean returnToGame;
	/**
	 * Chooses GameView.start(0) for a new game or start(1) to continue when the run loop handles
	 * state 4.
	 */
	private boolean startFromBeginning;
	public Image[] bigCircleImages;
	Image[] buttonImages;
	Image[] arrowImages;
	Image[] sideArrowImages;
	public Image[] portraitImages;

	public GameCanvas(GameMIDlet gamemidlet) {
			heldKeys = 0;
			lastKey = 0;
			screenState = -1;
			moviePhase = 0;
			movieOffset = 0;
			movieHold = 0;
			startFromBeginning = true;
			setFullScreenMode(true);
			midlet = gamemidlet;
			screenWidth = getWidth();
			screenHeight = getHeight();
			if (buttonsImage == null) {
				buttonsImage = GameMIDlet.loadImage("/menu/buttons2.png");
			}
			// State 8 is set before the thread starts, so the first painted frames show the music
			// question.
			screenState = 8;
			(new Thread(this)).start();
			GameCanvas gamecanvas = this;
			RecordStore recordstore = null;
			try {
				// Opening with create set to false throws when the store does not exist yet; the
				// catch then leaves the MIDlet's default flags in place.
				recordstore = RecordStore.openRecordStore("caspersettingdb", false);
				int i = recordstore.getNumRecords();
				if(i > 0) {
					// Record 1 holds two booleans, an int and a boolean, read in this order;
					// whatever writes the record must use the same order or every later value
					// shifts.
					DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
					gamecanvas.midlet.soundOn = datainputstream.readBoolean();
					gamecanvas.midlet.vibrationOn = datainputstream.readBoolean();
					gamecanvas.midlet.soundMode = datainputstream.readInt();
					gamecanvas.midlet.storedFlag = datainputstream.readBoolean();
				}
			} catch (Exception exception) {
				System.out.println((new StringBuffer()).append("\u041E\u0448\u0438\u0431\u043A\u0430 \u0447\u0442\u0435\u043D\u0438\u044F \u0434\u0430\u043D\u043D\u044B\u0445!").append(exception).toString());
			} finally {
				// The store is closed in finally whether or not the read succeeded, and a failure
				// while closing is ignored.
				if(recordstore != null) {
					try {
						recordstore.closeRecordStore();
					} catch (Exception exception) {
					}
				}
			}
			// Menus are built after the settings load; showSettings later copies the loaded flags
			// into the switches.
			buildMenus();
		
	}

	/**
	 * Loads the menu image sets and builds the blank, settings, help and about menus, each behind
	 * a null check, so a second call keeps the existing menu objects.
	 */
	private void buildMenus() {
		bigCircleImages = new Image[2];
		for (int i = 0; i < 2; i++) {
			// Paths are built from the loop index, so the files must follow this numbering
			// exactly; for example, i = 1 gives big_circle_01.png.
			bigCircleImages[i] = GameMIDlet.loadImage((new StringBuffer()).append("/menu/big_circle_0").append(i).append(".png").toString());
		}

		buttonImages = new Image[4];
		for (int j = 0; j < 4; j++) {
			buttonImages[j] = GameMIDlet.loadImage((new StringBuffer()).append(
					"/menu/buttons").append(j).append(".png").toString());
		}

		arrowImages = new Image[2];
		for (int k = 0; k < 2; k++) {
			arrowImages[k] = GameMIDlet.loadImage((new StringBuffer()).append("/menu/arrow")
					.append(k).append(".png").toString());
		}

		sideArrowImages = new Image[2];
		for (int l = 0; l < 2; l++) {
			sideArrowImages[l] = GameMIDlet.loadImage((new StringBuffer()).append("/menu/side_arrow_").append(l).append(".png").toString());
		}

		// Cuts the portrait sheet into 80 by 96 tiles through splitImage.
		portraitImages = GameMIDlet.splitImage(GameMIDlet.loadImage("/menu/portraits2.png"), 80, 96);
		if (blankMenu == null) {
			blankMenu = new Menu(this, (byte) 15, (byte) 1);
			blankMenu.scrollable = false;
			blankMenu.focusIndex = 1;
		}
		if (settingsMenu == null) {
			settingsMenu = new Menu(this, (byte) 15, (byte) 1);
			Menu titleLabel = new Menu(this, (byte) 10, (byte) 1);
			titleLabel.setText(null, "\u041d\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438", getWidth(), -1);
			settingsMenu.softKeys[0] = true;
			settingsMenu.softKeys[1] = true;
			titleLabel.selectable = false;
			settingsMenu.addChild(titleLabel, 0, 0, 0);
			Menu soundLabel = new Menu(this, (byte) 10, (byte) -1);
			soundLabel.setText(null, "\u0417\u0432\u0443\u043A", getWidth() / 2, -1);
			soundLabel.selectable = false;
			String soundOptions[] = new String[2];
			soundOptions[0] = "\u0412\u043A\u043B.";
			soundOptions[1] = "\u0412\u044B\u043A\u043B.";
			Menu soundSwitch = new Menu(this, (byte) 14, (byte) -1);
			soundSwitch.setOptions(soundOptions, getWidth() / 2, -1);
			soundSwitch.selectable = true;
			// Rows stack below the title: sound sits at title height plus 2, and vibration one
			// switch height lower. For example, a 20-pixel title and an 18-pixel switch give rows
			// at y = 22 and y = 40.
			int rowY = titleLabel.height + 2;
			settingsMenu.addChild(soundLabel, 0, rowY, 20);
			settingsMenu.addChild(soundSwitch, getWidth(), rowY, 24);
			Menu vibrationLabel = new Menu(this, (byte) 10, (byte) -1);
			vibrationLabel.setText(null, "\u0412\u0438\u0431\u0440\u0430\u0446\u0438\u044F", getWidth() / 2, -1);
			vibrationLabel.selectable = false;
			String vibrationOptions[] = new String[2];
			vibrationOptions[0] = "\u0412\u043A\u043B.";
			vibrationOptions[1] = "\u0412\u044B\u043A\u043B.";
			Menu vibrationSwitch = new Menu(this, (byte) 14, (byte) -1);
			vibrationSwitch.setOptions(vibrationOptions, getWidth() / 2, -1);
			vibrationSwitch.selectable = true;
			rowY += soundSwitch.height;
			settingsMenu.addChild(vibrationLabel, 0, rowY, 20);
			settingsMenu.addChild(vibrationSwitch, getWidth(), rowY, 24);
			settingsMenu.scrollable = false;
			// Children are added as title, sound label, sound switch, vibration label, vibration
			// switch, so indices 2 and 4 are the switches that showSettings and onMenuAction read;
			// focusIndex uses that same index 2.
			settingsMenu.focusIndex = 2;
		}
		if (helpMenu == null) {
			helpMenu = new Menu(this, (byte) 15, (byte) 0);
			Menu helpTitle = new Menu(this, (byte) 10, (byte) 1);
			helpTitle.setText(null, "\u041F\u043E\u043C\u043E\u0449\u044C", getWidth(), -1);
			// Text height is capped at the screen height minus the title height minus 20, and the
			// menu is marked scrollable.
			Menu helpText = new Menu(this, (byte) 10, (byte) 0);
			helpText.setText(null, "\u041F\u0435\u0440\u0435\u0432\u043E\u0434 sampletranslator 2009"
							+ " \n \u0410\u0431\u0441\u043E\u043B\u044E\u0442\u043D\u043E\u0435" +
							  " \u043A\u0430\u0447\u0435\u0441\u0442\u0432\u043E \u043A\u043E\u043D\u0442\u0440\u043E\u043B\u044F " +
							  "\u043D\u0430\u0434 \u043C\u0438\u0440\u043E\u043C www.studio.example"
							+ " \n http://portal.example "
							+ "\u0442\u0435\u043B\u0435\u0444\u043E\u043D \u0432\u0438\u0437\u0438\u0442\u0430"+
							  " \u0431\u0443\u0434\u0435\u0442" +
							  " \u0431\u043E\u043B\u0435\u0435 \u0437\u0430\u0445\u0432\u0430\u0442\u044B\u0432\u0430\u044E" +
							  "\u0449\u0435\u0439! \n "
							+ "Email: support@studio.example", getWidth(), getHeight() - helpTitle.height - 20);
			helpMenu.softKeys[0] = false;
			helpMenu.softKeys[1] = true;
			int textY = helpTitle.height;
			helpMenu.addChild(helpText, getWidth() / 2, textY, 17);
			helpMenu.addChild(helpTitle, 0, 0, 0);
			helpMenu.scrollable = true;
		}
		if (aboutMenu == null) {
			aboutMenu = new Menu(this, (byte) 15, (byte) 1);
			Menu aboutTitle = new Menu(this, (byte) 10, (byte) 1);
			aboutTitle.setText(null, "\u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435 "
							+ "\u0438\u0433\u0440\u044B ", getWidth(), -1);
			Menu aboutText = new Menu(this, (byte) 10, (byte) 0);
			aboutText.setText(null, " \u0412\u0430\u0440\u0438\u0430\u0446\u0438\u044F "
							+ "\u043D\u0430 " +
							"\u0442\u0435\u043C\u0443 Phantom Mansion \u0438 Darkest Fear 3 "+
							"\u043E\u0442 \u043A\u0438\u0442\u0430\u0439\u0446\u0435\u0432. " +
							  "\u041E\u0442 \u043F\u0435\u0440\u0432\u043E\u0433\u043E \u0432\u0437\u044F\u043B\u0438 " +
							  "\u043E\u0441\u043E\u0431\u043D\u044F\u043A \u0441 \u043A\u043E\u043C\u043D\u0430\u0442" +
							  "\u0430\u043C\u0438 \u2013 \u0437\u0430\u0433\u0430\u0434\u043A\u0430\u043C\u0438, " +
							  "\u0440\u0430\u0437\u043D\u043E\u0446\u0432\u0435\u0442\u043D\u044B\u0435 \u043A\u043B\u044E" +
							  "\u0447\u0438, " +
							  "\u043A\u043D\u043E\u043F" +
							  "\u043A\u0438 \u0438 \u044F\u0449\u0438\u043A\u0438, \u043E\u0442 \u0432\u0442\u043E\u0440" +
							  "\u043E\u0433\u043E \u2013 \u0441\u0445\u0432\u0430\u0442\u043A\u0438 \u0441 " +
							  "\u0431\u043E\u0441\u0441\u0430\u043C\u0438, \u0448\u0438\u043F\u044B :) \u0438 " +
							  "\u043A\u043E\u043C\u0430" +
							  "\u043D\u0434\u043D\u044B\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044F " +
							  "\u0434\u0432\u0443\u0445 \u043F\u0435\u0440\u0441\u043E\u043D\u0430\u0436\u0435\u0439, " +
							  "\u043A\u0430\u0436\u0434\u044B\u0439 \u0441\u043E \u0441\u0432\u043E\u0438\u043C" +
							  "\u0438 " +
							  "\u0443\u043C\u0435\u043D\u0438\u044F\u043C\u0438, \u0441\u0438\u043B\u044C\u043D\u044B\u043C" +
							  "\u0438 " +
							  "\u0438 \u0441\u043B\u0430\u0431\u044B\u043C\u0438 \u0441\u0442\u043E\u0440\u043E\u043D" +
							  "\u0430" +
							  "\u043C\u0438. " +
							  "\u0427\u0442\u043E \u0431\u044B \u0440\u0435\u0448\u0438\u0442\u044C \u0432\u0441\u0435 " +
							  "\u0437\u0430\u0433\u0430\u0434\u043A\u0438 \u043E\u0441\u043E\u0431\u043D\u044F\u043A\u0430 " +
							  "\u043F\u0440\u0438\u0437\u0440\u0430\u043A\u0430 " +
							  "\u043F\u0440\u0438\u0434\u0435" +
							  "\u0442\u0441\u044F " +
							  "\u0437\u0434\u043E\u0440\u043E\u0432\u043E \u043F\u043E\u043B\u043E\u043C\u0430\u0442\u044C " +
							  "\u0433\u043E\u043B\u043E\u0432\u0443!\r\n", getWidth(), getHeight()
							- aboutTitle.height - 20);
			aboutMenu.softKeys[0] = false;
			aboutMenu.softKeys[1] = true;
			int textY = aboutTitle.height;
			aboutMenu.addChild(aboutText, getWidth() / 2, textY, 17);
			aboutMenu.addChild(aboutTitle, 0, 0, 0);
			aboutMenu.scrollable = true;
		}
		// Settings opened later return to the main menu unless showSettings is told it came from
		// the game.
		returnToGame = false;
	}

	/**
	 * Clears to black, then either draws a full-screen state (14, 8 or 13) and returns, or draws
	 * the layered view: game, then current menu, then any confirmation panel on top.
	 */
	public final void paint(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
	
		if (14 == screenState)
		{
			// State 14 only sets the font and color after clearing, so the screen stays black.
			final Graphics g = graphics;
			final GameCanvas gamecanvas = this;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, gamecanvas.screenWidth, gamecanvas.screenHeight);
			g.setFont(Font.getFont(
                    Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));
			g.setColor(255, 255, 255);
			return;
		}

		if (8 == screenState)
		{
			Graphics g = graphics;
			GameCanvas gamecanvas = this;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, gamecanvas.screenWidth, gamecanvas.screenHeight);
			g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                Font.STYLE_PLAIN,
                                Font.SIZE_SMALL));
			g.setColor(255, 255, 255);
			// The question is centered by assuming a 7-character width, so a 240-pixel screen with
			// charWidth 6 gives x = 99; anchor 20 is Graphics TOP|LEFT.
			g.drawString("\u041C\u0443\u0437\u044B\u043A" +
					"\u0430?", (gamecanvas.screenWidth - 7 * GameMIDlet.charWidth) / 2, 
							(gamecanvas.screenHeight / 2) - GameMIDlet.lineHeight, 20);
			// The two answer labels sit in the bottom corners, 2 pixels in from the edges.
			g.drawString("\u0414\u0430 ", 2, gamecanvas.screenHeight - GameMIDlet.lineHeight - 2, 20);
			g.drawString("\u041D\u0435\u0442", gamecanvas.screenWidth
					- GameMIDlet.charWidth - 2, gamecanvas.screenHeight - GameMIDlet.lineHeight - 2, 20);
			
			return;
		}
		// Intro movie: scrolls through the frames, then opens the main menu
		if(13 == screenState) {
			Graphics g = graphics;
			GameCanvas gamecanvas = this;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, gamecanvas.screenWidth, gamecanvas.screenHeight);
			// Phases past 4 reuse frame 4.
			int i = 0;
			if(gamecanvas.moviePhase > 4) {
				i = 4;
			} else {
				i = gamecanvas.moviePhase;
			}
			// The frame image is loaded again on every paint in this state.
			Image image = GameMIDlet.loadImage((new StringBuffer()).append("/movies/m").append(i).append(".png").toString());
			// Phase 0 pans a mirrored frame right by 3 pixels a tick, starting at x = screenWidth
			// - width. For example, a 240 screen and a 400-wide image start at x = -160 and end
			// when the offset reaches 160, after about 54 ticks.
			if(gamecanvas.moviePhase == 0) {
				g.drawImage(GameMIDlet.mirrorImage(image), 
						(gamecanvas.screenWidth - image.getWidth()) + gamecanvas.movieOffset, 
						(gamecanvas.screenHeight - image.getHeight()) / 2, 20);
				gamecanvas.movieOffset = gamecanvas.movieOffset + 3;
				if(gamecanvas.movieOffset >= image.getWidth() - gamecanvas.screenWidth) {
					gamecanvas.moviePhase = 1;
					gamecanvas.movieOffset = 0;
					gamecanvas.movieHold = 0;
				} 
			} else if(gamecanvas.moviePhase == 1) {
				g.drawImage(image, gamecanvas.movieOffset, 
						(gamecanvas.screenHeight - image.getHeight()) / 2, 20);
				gamecanvas.movieOffset = gamecanvas.movieOffset - 6;
				if(gamecanvas.movieOffset <= gamecanvas.screenWidth - image.getWidth()) {
					gamecanvas.moviePhase = 2;
					gamecanvas.movieOffset = 0;
				} 
			} else if(gamecanvas.moviePhase == 2) {
				g.drawImage(GameMIDlet.mirrorImage(image), gamecanvas.movieOffset, 
						(gamecanvas.screenHeight - image.getHeight()) / 2, 20);
				gamecanvas.movieOffset = gamecanvas.movieOffset - 6;
				if(gamecanvas.movieOffset <= gamecanvas.screenWidth - image.getWidth()) {
					gamecanvas.movieOffset = gamecanvas.screenWidth - image.getWidth();
					if(gamecanvas.movieHold < 6) {
						gamecanvas.movieHold = gamecanvas.movieHold + 1;
					} else {
						gamecanvas.moviePhase = 3;
						gamecanvas.movieOffset = 0;
					} 
				}
			} else if(gamecanvas.moviePhase == 3) {
				g.drawImage(GameMIDlet.mirrorImage(image), (gamecanvas.screenWidth - image.getWidth()) + gamecanvas.movieOffset, 
						(gamecanvas.screenHeight - image.getHeight()) / 2, 20);
				gamecanvas.movieOffset = gamecanvas.movieOffset + 6;
				if(gamecanvas.movieOffset >= image.getWidth() - gamecanvas.screenWidth) {
					gamecanvas.moviePhase = 4;
					gamecanvas.movieOffset = 0;
					gamecanvas.movieHold = 0;
				} 
			} else if(gamecanvas.moviePhase == 4) {
				g.drawImage(GameMIDlet.mirrorImage(image), gamecanvas.movieOffset, 
						(gamecanvas.screenHeight - image.getHeight()) / 2, 20);
				gamecanvas.movieOffset = gamecanvas.movieOffset - 6;
				if(gamecanvas.movieOffset <= gamecanvas.screenWidth - image.getWidth()) {
					gamecanvas.movieOffset = gamecanvas.screenWidth - image.getWidth();
					if(gamecanvas.movieHold < 6) {
						gamecanvas.movieHold = gamecanvas.movieHold + 1;
					} else {
						gamecanvas.showMainMenu((gamecanvas.screenWidth + 120) / 2, 
								gamecanvas.screenHeight / 2, 150);
						gamecanvas.midlet.stopSound();
						gamecanvas.midlet.playSound(1);
					}
				} 
			}
			// buttonsImage is drawn at the bottom left over every movie frame.
			g.drawImage(gamecanvas.buttonsImage, 2, gamecanvas.screenHeight - 
					gamecanvas.buttonsImage.getHeight() - 2, 20);
			return;
		}
		// States 3, 9 and 10 draw the game underneath; in state 10 the popup is then drawn over it
		// by currentMenu.
		if(gameView != null && (screenState == 3 || screenState == 9 
				|| screenState == 10)) {
			gameView.draw(graphics);
		}
		if(currentMenu != null) {
			currentMenu.draw(graphics, 0, 0, false);
		}

		if (11 == screenState) {
			Graphics g = graphics;
			GameCanvas gamecanvas = this;
			// The exit panel is five text lines tall at the bottom, with both buttons two lines
			// below its top. For example, lineHeight 14 on a 320 screen puts the panel at y = 250
			// and the buttons at y = 286.
			int i = gamecanvas.screenHeight - 5 * GameMIDlet.lineHeight;
			int j = gamecanvas.screenWidth;
			GameMIDlet.drawPanel(g, 0, i, j, 5 * GameMIDlet.lineHeight, true);
			g.setColor(255, 255, 255);
			g.drawString("\u0412\u044B\u0445\u043E\u0434?", 5, i + 6, 20);
			GameMIDlet.drawButton(g, 12, i + 8 + 2 * GameMIDlet.lineHeight, (GameMIDlet.charWidth << 1) + 4, GameMIDlet.lineHeight + 2);
			g.setColor(255, 255, 255);
			g.drawString("\u0414\u0430", 13, i + 9 + 2 * GameMIDlet.lineHeight, 20);
			// The second button is placed from the right edge using a two-character width plus
			// margins.
			GameMIDlet.drawButton(g, j - (GameMIDlet.charWidth << 1) - 16, i + 8 + 2 * GameMIDlet.lineHeight, (GameMIDlet.charWidth << 1) + 4, GameMIDlet.lineHeight + 2);
			g.setColor(255, 255, 255);
			g.drawString("\u041E\u0442\u043C\u0435\u043D\u0430 ", j - (GameMIDlet.charWidth << 1) - 14, i + 9 + 2 * GameMIDlet.lineHeight, 20);
		}
		if (12 == screenState) {
			Graphics g = graphics;
			GameCanvas gamecanvas = this;
			// Same panel layout as the exit panel but with one button; keyPressed ignores every
			// key in this state.
			int k = gamecanvas.screenHeight - 5 * GameMIDlet.lineHeight;
			GameMIDlet.drawPanel(g, 0, k, gamecanvas.screenWidth, 5 * GameMIDlet.lineHeight, true); 
			g.setColor(255, 255, 255);
			g.drawString("\u041D\u0435\u0442 \u0441\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u044F...", 5, k + 6, 20);
			GameMIDlet.drawButton(g, 12, k + 8 + 2 * GameMIDlet.lineHeight, (GameMIDlet.charWidth << 1)	+ 4, GameMIDlet.lineHeight + 2);
			g.setColor(255, 255, 255);
			g.drawString("\u0414\u0430", 13, k + 9 + 2 * GameMIDlet.lineHeight, 20);
		
		}
	}
	
	/**
	 * Routes a key by screenState. States 8, 13, 11 and 12 return after handling the key; other
	 * states go on to the game view or the key bitmasks.
	 */
	public final void keyPressed(int key) { 
		if (14 == screenState)
		{
				// In state 14, -6 or -5 calls proceed and -7 exits, and the key then continues
				// through the checks below.
				if(key == -6 || key == -5)
				{
					midlet.proceed();	
				}
				   
				  if(key == -7)
				  {
					   midlet.exit(); 
					  }  
		}
		// Any key answers the music question and starts the intro. -6 turns sound on and plays
		// sound 0, -7 turns it off, and other keys keep the loaded setting.
		if(8 == screenState) {
			if(key == -6) {
				midlet.soundOn = true;
				midlet.stopSound();
				midlet.playSound(0);
			} else if(key == -7) {
				midlet.soundOn = false;
			} 
			screenState = 13;
			return;
		}
		if(13 == screenState) {
			// Only -6 skips the movie; other keys are swallowed.
			if(key == -6) {
				showMainMenu((screenWidth + 120) / 2, screenHeight / 2, 150);
				midlet.stopSound();
				midlet.playSound(1);
			} else {
				;
			}
			return;
		}
		if(11 == screenState) {
			if(key == -6) {
				midlet.exit();
				return;
			}
			if(key == -7) {
				showMainMenu((screenWidth + 120) / 2, screenHeight / 2, 150);
			}
			return;
		} else if(12 == screenState) {
			return;
		} else {
			// -7 closes the in-game popup; because hideMenu sets state 3, the same key then also
			// reaches gameView.handleKey below.
			if(10 == screenState && key == -7) {
				hideMenu();
			}
			
			if(gameView != null && screenState == 3) {
				gameView.handleKey(key);
				return;
			}
			// Outside the game the key code is ORed into both masks, and pressedKeys keeps it
			// until clearKeys.
			lastKey = key;
			System.currentTimeMillis();
			heldKeys |= key;
			pressedKeys |= key;
		}
	}
	/**
	 * During play any release calls releaseKeys whichever key it was; elsewhere only the released
	 * code's bits are cleared from heldKeys, and pressedKeys is left alone.
	 */
	protected final void keyReleased(int key) {
		if(gameView != null && screenState == 3) {
			gameView.releaseKeys();
			return;
		}
		if(key == lastKey) {
			lastKey = 0;
		}
		heldKeys &= ~key;
	}
	public final void clearKeys() {
		lastKey = 0;
		heldKeys = 0;
		pressedKeys = 0;
	}
	/**
	 * Loop on the thread the constructor starts. Each tick updates the menu, handles a pending
	 * game start, updates the game and repaints synchronously, aiming at 100 ms per tick.
	 */
	public final void run() {
		do
			try {
				long l = System.currentTimeMillis();
				if(currentMenu != null) {
					currentMenu.update();
				}
				// State 4 comes from onMenuAction. A paint is flushed before the GameView is built
				// and started, then the state becomes 3 and the menu is dropped.
				if(screenState == 4) {
					repaint();
					serviceRepaints();
					if(startFromBeginning) {
						GameCanvas gamecanvas = this;
						// The GameView is created only once and reused for later starts.
						if(gamecanvas.gameView == null) {
							gamecanvas.gameView = new GameView(gamecanvas.midlet, 
									gamecanvas.getWidth(), gamecanvas.getHeight());
						}
						gamecanvas.gameView.start(0);
						gamecanvas.screenState = 3;
						gamecanvas.currentMenu = null;
					} else {
						GameCanvas gamecanvas = this;
						if(gamecanvas.gameView == null) {
							gamecanvas.gameView = new GameView(gamecanvas.midlet, 
									gamecanvas.getWidth(), gamecanvas.getHeight());
						}
						gamecanvas.gameView.start(1);
						gamecanvas.screenState = 3;
						gamecanvas.currentMenu = null;
					}
				}
				if(gameView != null	&& screenState == 3) {
					gameView.update();
				}
				repaint();
				serviceRepaints();
				// The sleep fills the rest of the 100 ms tick with a 10 ms minimum: 35 ms of work
				// sleeps 65 ms, and 120 ms of work still sleeps 10 ms.
				int j = (int) (System.currentTimeMillis() - l);
				int k = 100 - j;
				if(k < 10) {
					k = 10;
				}
				if(k > 0) {
					try {
						Thread.sleep(k);
					} catch(Exception ignored) {
					}
				}
			} catch(Exception exception) {
				// An exception in any step of a tick is printed, and the loop continues with the
				// next tick.
				exception.printStackTrace();
			}
		while(true);
	}
	
	/**
	 * Builds the main menu on first use only, so i, j and k (with j raised by 40) affect only that
	 * first build; every call then sets state 0 and shows the menu. Callers here pass (screenWidth
	 * + 120) / 2, screenHeight / 2 and 150, which is 180, 160 and 150 on a 240 by 320 screen, so j
	 * becomes 200.
	 */
	public final void showMainMenu(int i, int j, int k) {
		j += 40;
		if(mainMenu == null) {
			Image icons[] = new Image[7];
			for(int l = 0; l < 7; l++) {
				icons[l] = GameMIDlet.loadImage((new StringBuffer()).append(
						"/menu/menu_icons_0").append(l).append(".png").toString());
			}
			// Item order must match the selectedIndex branches in onMenuAction: 0 new game, 1 exit
			// confirmation, 2 opens the URL property, 3 help menu, 4 settings, 5 about, 6
			// continue.
			String items[] = new String[7];
			items[0] = "\u041D\u043E\u0432\u0430\u044F \u0438\u0433\u0440\u0430";
			items[1] = "\u0412\u044B\u0445\u043E\u0434";
			items[2] = "???";
			items[3] = "\u0410\u0432\u0442\u043E\u0440\u044B";
			items[4] = "\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438";
			items[5] = "\u041E\u0431 \u0438\u0433\u0440\u0435";
			items[6] = "\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C";
			menuBackground = GameMIDlet.loadImage("/fristP.png");
			mainMenu = new Menu(this, (byte) 0, (byte) 1);
			mainMenu.setIconItems(items, icons, i, j, k, menuBackground, 10);
			mainMenu.softKeys[0] = true;
			mainMenu.softKeys[1] = false;
		}
		screenState = 0;
		currentMenu = mainMenu;
	}
	/**
	 * Copies the MIDlet's flags into the two switches, where option 0 means on, and records
	 * whether leaving settings returns to the game.
	 */
	public final void showSettings(boolean fromGame) {
		if(midlet.soundOn) {
			((Menu)settingsMenu.children.elementAt(2)).selectedIndex = 0;
		} else {
			((Menu)settingsMenu.children.elementAt(2)).selectedIndex = 1;
		}
		if(midlet.vibrationOn) {
			((Menu)settingsMenu.children.elementAt(4)).selectedIndex = 0;
		} else {
			((Menu)settingsMenu.children.elementAt(4)).selectedIndex = 1;
		}
		returnToGame = fromGame;
		settingsMenu.focusIndex = 2;
		screenState = 6;
		currentMenu = settingsMenu;
	}
	public final void showInGameMenu(boolean fullMenu) {
		String items[] = null;
		if(!fullMenu) {
			items = new String[3];
			items[0] = "\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C";
			items[1] = "\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438";
			items[2] = "\u0412 \u043C\u0435\u043D\u044E";
		} else {
			items = new String[5];
			items[0] = "\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C";
			items[1] = "\u0421\u043D\u0430\u0447\u0430\u043B\u0430";
			items[2] = "\u0412 \u0445\u043E\u043B\u043B";
			items[3] = "\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438";
			items[4] = "\u0412 \u043C\u0435\u043D\u044E";
		}
		// The popup is sized from four characters and the item count, then centered. For example,
		// charWidth 6, lineHeight 14 and five items give 70 by 116 at (85, 102) on a 240 by 320
		// screen.
		int i = 4 * GameMIDlet.charWidth + 46;
		int j = items.length * GameMIDlet.lineHeight + 46;
		// A new popup is made on each call, so onMenuAction matches only the latest one.
		popupMenu = new Menu(this, (byte) 11, (byte) 1);
		popupMenu.setListItems(items, screenWidth / 2 - i / 2, screenHeight / 2 - j / 2, i, j, 0, 0);
		popupMenu.softKeys[0] = true;
		popupMenu.softKeys[1] = true;
		screenState = 10;
		currentMenu = popupMenu;
		currentMenu.selectedIndex = 0;
	}
	public final void hideMenu() {
		screenState = 3;
		currentMenu = null;
	}
	/**
	 * Receives menu events, logs each one, and dispatches by source menu and action; for the main
	 * menu only action 0 does anything.
	 */
	public final void onMenuAction(Menu menu, int selectedIndex, String menuString, byte action) {
		System.out.println((new StringBuffer()).append("src=").append(menu).append(";selectedIndex=")
				.append(selectedIndex).append(";menuString=").append(menuString).
				append(";action=").append(action).toString()
		);
		if(menu == mainMenu && action == 0) {
			if(selectedIndex == 0) {
				GameCanvas gamecanvas = this;
				// Sets state 4 so the run loop starts a new game on its next tick.
				gamecanvas.screenState = 4;
				gamecanvas.startFromBeginning = true;
				midlet.stopSound();
				midlet.playSound(6);
			} else if(selectedIndex == 1) {
				screenState = 11;
			} else if(selectedIndex == 2) {
				try {
					// Opens the URL given by the application property; failures are only printed.
					midlet.platformRequest(midlet.getAppProperty("URL"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(selectedIndex == 3) {
				GameCanvas gamecanvas = this;
				gamecanvas.screenState = 7;
				gamecanvas.currentMenu = gamecanvas.helpMenu;
			} else if(selectedIndex == 4) {
				showSettings(false);
			} else if(selectedIndex == 5) {
				GameCanvas gamecanvas = this;
				gamecanvas.screenState = 2;
				gamecanvas.currentMenu = gamecanvas.aboutMenu;
			} else if(selectedIndex == 6) {
				GameCanvas gamecanvas = this;
				gamecanvas.screenState = 4;
				gamecanvas.startFromBeginning = false;
				midlet.stopSound();
				midlet.playSound(6);
			} 
		} else if(menu == aboutMenu) {
			showMainMenu((screenWidth + 120) / 2, screenHeight / 2, 150);
		} else if(menu == settingsMenu) {
			// Action 0 applies both switches and leaves settings, while action 1 leaves without
			// changing the flags. Turning sound off also stops the sound playing now.
			if(action == 0) {
				// Sound option
				if(((Menu)menu.children.elementAt(2)).selectedIndex == 0) {
					midlet.soundOn = true;
				} else {
					midlet.soundOn = false;
				}
				if(!midlet.soundOn) {
					midlet.stopSound();
				}
				// Vibration option
				if(((Menu)menu.children.elementAt(4)).selectedIndex == 0) {
					midlet.vibrationOn = true;
				} else {
					midlet.vibrationOn = false;
				}
				if(!returnToGame) {
					showMainMenu((screenWidth + 120) / 2, screenHeight / 2, 150);
				} else {
					currentMenu = null;
					screenState = 3;
				}
			} else if(action == 1) {
				if(!returnToGame) {
					showMainMenu((screenWidth + 120) / 2, screenHeight / 2, 150);
				} else {
					currentMenu = null;
					screenState = 3;
				}
			}
		} else if(menu == helpMenu) {
			showMainMenu((screenWidth + 120) / 2, screenHeight / 2, 150);
		} else if(menu == pauseMenu) {
			// Any event from the pause menu resumes the game.
			screenState = 3;
			currentMenu = null;
		} else if(menu == popupMenu && action == 0 && gameView != null) {
			// Popup selections with action 0 go to the game view by index, and the meaning of each
			// index differs between the 3-item and 5-item lists.
			gameView.selectMenuItem(selectedIndex);
		}
	}

}
