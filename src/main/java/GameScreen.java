/*
 * Runs the game's front end on one full-screen canvas: screenState selects what paint draws and
 * how keyPressed answers, moving from a sound prompt (8) to an intro movie (13), the ring main
 * menu (0), the text and options screens, a loading step (4) and play (3). The constructor sets
 * state 8 and starts a thread whose run loop updates currentMenu about every 100 ms, builds or
 * reuses the GameWorld when it sees state 4, updates the world in state 3 and repaints. Menus
 * report choices back through onMenuAction, which switches state and currentMenu. The sound and
 * vibration settings live on the midlet; the constructor loads them from the record store, and the
 * prompt and the options screen change them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
	GameMIDlet midlet;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Bitmask of key codes held on menu screens, OR-ed in on press and masked out on release; it
	 * is not touched while playing, because those keys go to gameWorld.
	 */
	private int heldKeys = 0;
	/**
	 * Code of the most recent key pressed outside play, left for other classes to read; only
	 * clearKeys zeroes it.
	 */
	public int pressedKeys;
	private int lastKey = 0;
	/**
	 * Stays -1 until the constructor sets 8; paint and keyPressed branch on this value, and run
	 * acts only on 3 and 4.
	 */
	public int screenState = -1;
	/**
	 * Menu that run updates and paint draws each frame; it is null while playing, so only the
	 * world is drawn then.
	 */
	PopupMenu currentMenu;
	private Image backgroundImage;
	private PopupMenu mainMenu;
	private PopupMenu blankMenu;
	private PopupMenu storyMenu;
	private PopupMenu optionsMenu;
	private PopupMenu aboutMenu;
	PopupMenu exitMenu;
	private PopupMenu pauseMenu;
	GameWorld gameWorld;
	private Image buttonsImage;
	/**
	 * True when the options screen was opened from play, so leaving it returns to state 3 instead
	 * of the main menu.
	 */
	private boolean fromGame;
	public Image[] bigCircleImages;
	Image[] buttonImages;
	Image[] arrowImages;
	Image[] sideArrowImages;
	public Image[] portraitImages;
	/**
	 * Intro movie step from 0 to 4; paint advances it, and the end of step 4 shows the main menu.
	 */
	private int movieStage = 0;
	/**
	 * Pixel offset of the current movie picture, reset to 0 at each step change.
	 */
	private int panOffset = 0;
	/**
	 * Frames the picture has rested at its end position in steps 2 and 4; six increments are
	 * counted before moving on.
	 */
	private int holdCount = 0;
	/**
	 * Picks startGame(0) when set and startGame(1) otherwise once run sees state 4; onMenuAction
	 * sets it.
	 */
	private boolean freshStart = true;

	/**
	 * State 8 is set before the thread starts, so the first frames draw the sound prompt; until
	 * initMenus runs, currentMenu stays null and run only repaints.
	 */
	public GameScreen(GameMIDlet midlet) {
		super();
		setFullScreenMode(true);
		this.midlet = midlet;
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();
		if (buttonsImage == null) {
			buttonsImage = GameMIDlet.loadImage("/menu/buttons2.png");
		}
		screenState = 8;
		new Thread(this).start();
		RecordStore store = null;
		try {
			// Opening with false throws when the store does not exist yet; the catch prints the
			// error and the midlet keeps its default settings. Record 1 holds, in order, a sound
			// boolean, a vibration boolean, an int of saved progress and a saved-game boolean, so
			// any writer must keep that layout.
			if ((store = RecordStore.openRecordStore(
					"caspersettingdb", false)).getNumRecords() > 0) {
				final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
						store.getRecord(1)));

				this.midlet.soundOn = stream.readBoolean();
				this.midlet.vibrationOn = stream.readBoolean();
				this.midlet.savedProgress = stream.readInt();
				this.midlet.hasSavedGame = stream.readBoolean();
			}
		} catch (Exception e) {
			System.out.println(
					new StringBuffer("数据库 caspersettingdb 读取出错!")
							.append(e)
							.toString());
		} finally {
			// A store that never opened, as on a first run, is null here.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		// Nothing here reads the loaded flags; showOptions copies them into the choice menus each
		// time the options screen opens.
		initMenus();
	}

	/**
	 * Loads the shared menu images and builds the options, about and story screens, one time each.
	 * Every screen is a container PopupMenu with child PopupMenus placed by addChild.
	 */
	private void initMenus() {
		bigCircleImages = new Image[2];
		for (int i = 0; i < 2; i++) {
			bigCircleImages[i] =
					GameMIDlet.loadImage(new StringBuffer(
							"/menu/big_circle_0")
							.append(i)
							.append(".png")
							.toString());
		}
		buttonImages = new Image[4];
		for (int i = 0; i < 4; i++) {
			buttonImages[i] =
					GameMIDlet.loadImage(new StringBuffer(
							"/menu/buttons")
							.append(i)
							.append(".png")
							.toString());
		}
		arrowImages = new Image[2];
		for (int i = 0; i < 2; i++) {
			arrowImages[i] =
					GameMIDlet.loadImage(new StringBuffer(
							"/menu/arrow")
							.append(i)
							.append(".png")
							.toString());
		}
		sideArrowImages = new Image[2];
		for (int i = 0; i < 2; i++) {
			sideArrowImages[i] =
					GameMIDlet.loadImage(new StringBuffer(
							"/menu/side_arrow_")
							.append(i)
							.append(".png")
							.toString());
		}
		// splitImage cuts the portrait sheet into 80 by 96 tiles, which are kept for other classes
		// to draw.
		portraitImages = GameMIDlet.splitImage(GameMIDlet
				.loadImage("/menu/portraits2.png"),
						80, 96);
		if (this.blankMenu == null) {
			this.blankMenu =
					new PopupMenu(this, (byte) 15,
							(byte) 1);
			this.blankMenu.allSelected = false;
			this.blankMenu.pendingChild = 1;
		}
		if (this.optionsMenu == null) {
			this.optionsMenu =
					new PopupMenu(this, (byte) 15,
							(byte) 1);
			final PopupMenu title;
			(title =
					new PopupMenu(this,
							(byte) 10, (byte) 1))
							.showWrappedText(null, "游戏选项",
									this.getWidth(), -1);
			this.optionsMenu.buttonsShown[0] = true;
			this.optionsMenu.buttonsShown[1] = true;
			title.enabled = false;
			this.optionsMenu.addChild(title, 0, 0, 0);
			final PopupMenu soundLabel;
			(soundLabel =
					new PopupMenu(this,
							(byte) 10, (byte) -1))
							.showWrappedText(null, "声音控制",
									this.getWidth()
											/ 2, -1);
			soundLabel.enabled = false;
			// Entry 0 means on and entry 1 means off, matching the focusIndex values that
			// showOptions sets and onMenuAction reads.
			final String[] soundOptions =
					new String[] { "打开声音",
							"关闭声音" };
			final PopupMenu soundChoice;
			(soundChoice =
					new PopupMenu(this,
							(byte) 14, (byte) -1))
							.showSubMenu(soundOptions, this.getWidth() / 2, -1);
			soundChoice.enabled = true;
			// The sound row starts 2 px below the title, and the vibration row starts right below
			// the sound choice; e.g. a 20 px title and an 18 px choice put the rows at 22 and 40.
			final int soundRowY = title.menuHeight + 2;
			// Children are added in the order title, sound label, sound choice, vibration label,
			// vibration choice. showOptions and onMenuAction read the choices at indexes 2 and 4,
			// so that order must be kept.
			this.optionsMenu.addChild(soundLabel, 0,
					soundRowY, 20);
			this.optionsMenu.addChild(soundChoice, this.getWidth(),
					soundRowY, 24);
			final PopupMenu vibrationLabel;
			(vibrationLabel =
					new PopupMenu(this,
							(byte) 10, (byte) -1))
							.showWrappedText(null, "震动控制",
									this.getWidth()
											/ 2, -1);
			vibrationLabel.enabled = false;
			final String[] vibrationOptions =
					new String[] { "打开震动",
							"关闭震动" };
			final PopupMenu vibrationChoice;
			(vibrationChoice =
					new PopupMenu(this,
							(byte) 14, (byte) -1))
							.showSubMenu(vibrationOptions, this.getWidth() / 2, -1);
			vibrationChoice.enabled = true;
			final int vibrationRowY = soundRowY
					+ soundChoice.menuHeight;
			this.optionsMenu.addChild(vibrationLabel, 0,
					vibrationRowY, 20);
			this.optionsMenu.addChild(vibrationChoice, this.getWidth(),
					vibrationRowY, 24);
			this.optionsMenu.allSelected = false;
			this.optionsMenu.pendingChild = 2;
		}
		if (this.aboutMenu == null) {
			this.aboutMenu =
					new PopupMenu(this, (byte) 15,
							(byte) 0);
			final PopupMenu title;
			(title =
					new PopupMenu(this,
							(byte) 10, (byte) 1))
							.showWrappedText(null, "游戏关于",
									this.getWidth(), -1);
			// The body height is capped at the screen height less the title and 20 px; e.g. a 208
			// px screen with a 20 px title leaves 168 px.
			final PopupMenu body;
			(body =
					new PopupMenu(this,
							(byte) 10, (byte) 0))
							.showWrappedText(null,
									"星河工作室 绝对精品\nwww.gamestudio.example\n手机访问http://mobile.gamestudio.example\n将有更多精彩！\n全国客服热线：\n010-55501234/客服电话:021-55505678\n客户支持邮箱:support@gamestudio.example",
									this.getWidth(), this
											.getHeight()
											- title.menuHeight - 20);
			this.aboutMenu.buttonsShown[0] = false;
			this.aboutMenu.buttonsShown[1] = true;
			final int bodyY = title.menuHeight;
			this.aboutMenu.addChild(body,
					this.getWidth() / 2, bodyY, 17);
			this.aboutMenu.addChild(title, 0, 0, 0);
			this.aboutMenu.allSelected = true;
		}
		if (this.storyMenu == null) {
			this.storyMenu =
					new PopupMenu(this, (byte) 15,
							(byte) 1);
			final PopupMenu title;
			(title =
					new PopupMenu(this,
							(byte) 10, (byte) 1))
							.showWrappedText(null, "游戏说明",
									this.getWidth(), -1);
			final PopupMenu body;
			(body =
					new PopupMenu(this,
							(byte) 10, (byte) 0))
							.showWrappedText(
									null,
									"游戏背景:\n 杜泉和菁菁是一对盗墓世家的兄妹，传承祖先留下的绝活，经常探访古墓冒险。杜泉胆大心细，擅长家传的道术和风水之术， 菁菁娇憨活泼，除了发得一手好暗器外还擅长一手开锁绝活。这一对倒斗兄妹经历利用祖传秘术大胆的深入深山古墓，探访千古幽秘，并且拿出财宝赈济穷人。一次杜泉得到了一张神秘的龟壳地图，根据地图的指示他们来到了位于陕西北部的千棺村寻访数术奇人欧阳逸木修仙之地，当他们通过定穴分山之术，打开了位于万棺之内的欧阳地宫，可是顽皮的菁菁却好胜抢先深入地宫而被困...杜泉开始营救自己的妹妹，他们没有料到，一个巨大的阴谋正在等待着这对艺高胆大的兄妹...\n游戏操作:方向键可以控制人物行动,使用1键或3键切换人物 面对菁菁和杜泉 按下5键，可以组队. 按下0键，组队解散.",
									this.getWidth(), this
											.getHeight()
											- title.menuHeight - 20);
			this.storyMenu.buttonsShown[0] = false;
			this.storyMenu.buttonsShown[1] = true;
			final int bodyY = title.menuHeight;
			this.storyMenu.addChild(body,
					this.getWidth() / 2, bodyY, 17);
			this.storyMenu.addChild(title, 0, 0, 0);
			this.storyMenu.allSelected = true;
		}
		// Clears fromGame, so the options screen returns to the main menu unless showOptions is
		// told otherwise.
		this.fromGame = false;
	}

	/**
	 * Clears the screen and then draws by screenState. States 14, 8 and 13 each draw a whole
	 * screen and return; the other states layer the world (in 3, 9 and 10), then currentMenu, then
	 * the state 11 or 12 panel, in that order.
	 */
	public final void paint(final Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// State 14 only blanks the screen and sets the font and colour; its keys are handled in
		// keyPressed.
		if (14 == this.screenState) {
			g.setColor(0, 0, 0);
			g
					.fillRect(0, 0, this.screenWidth,
							this.screenHeight);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(255, 255, 255);
			return;
		}
		if (8 == this.screenState) {
			g.setColor(0, 0, 0);
			g
					.fillRect(0, 0, this.screenWidth,
							this.screenHeight);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(255, 255, 255);
			// The question is seven characters long, so subtracting seven font widths centres it.
			// The two answers sit in the bottom corners, with the right one placed one font width
			// in from the edge.
			g.drawString("是否打开声音?",
					(this.screenWidth - GameMIDlet.fontWidth * 7) / 2,
					this.screenHeight / 2
							- GameMIDlet.fontHeight,
					20);
			g.drawString("是", 2, this.screenHeight
					- GameMIDlet.fontHeight - 2, 20);
			g.drawString("否", this.screenWidth
					- GameMIDlet.fontWidth - 2, this
							.screenHeight
					- GameMIDlet.fontHeight - 2, 20);
			return;
		}
		if (13 == this.screenState) {
			// intro movie: each stage pans one picture across the screen
			g.setColor(0, 0, 0);
			g
					.fillRect(0, 0, this.screenWidth,
							this.screenHeight);
			final int stage;
			// The picture index stops at 4, so m4 is reused if movieStage ever passes 4.
			if (this.movieStage > 4) {
				stage = 4;
			} else {
				stage = this.movieStage;
			}
			final Image movieImage = GameMIDlet.loadImage(new StringBuffer(
					"/movies/m")
					.append(stage).append(".png")
					.toString());
			// x runs from screenWidth - imageWidth
			// up to 0, e.g. -224 to 0 for a 400 px image on a 176 px screen, which takes 75 frames
			// at 3 px.
			if (this.movieStage == 0) {
				g.drawImage(GameMIDlet.flipImage(movieImage),
						this.screenWidth - movieImage.getWidth()
								+ this.panOffset,
						(this.screenHeight - movieImage
								.getHeight()) / 2,
						20);
				if ((this.panOffset += 3) >= movieImage
						.getWidth()
						- this.screenWidth) {
					this.movieStage++;
					this.panOffset = 0;
					this.holdCount = 0;
				}
			} else if (this.movieStage == 1) {
				// Step 1 draws the unflipped picture from x 0 and moves it left 6 px a frame until
				// its right edge meets the screen's; with a 400 px picture on a 176 px screen the
				// limit is -224, passed on frame 38 at -228.
				g.drawImage(movieImage, this.panOffset,
						(this.screenHeight - movieImage
								.getHeight()) / 2,
						20);
				if ((this.panOffset -= 6) <= this.screenWidth
						- movieImage.getWidth()) {
					this.movieStage++;
					this.panOffset = 0;
				}
			} else if (this.movieStage == 2) {
				g.drawImage(GameMIDlet.flipImage(movieImage),
						this.panOffset,
						(this.screenHeight - movieImage
								.getHeight()) / 2,
						20);
				if ((this.panOffset -= 6) <= this.screenWidth
						- movieImage.getWidth()) {
					// Clamping holds the picture still at its end while holdCount climbs; the step
					// ends on the seventh frame at the end, when holdCount is already 6.
					this.panOffset =
							this.screenWidth - movieImage.getWidth();
					if (this.holdCount < 6) {
						this.holdCount++;
					} else {
						this.movieStage++;
						this.panOffset = 0;
					}
				}
			} else if (this.movieStage == 3) {
				// Step 3 repeats the step 0 pan at twice the speed and resets holdCount for step
				// 4.
				g.drawImage(GameMIDlet.flipImage(movieImage),
						this.screenWidth - movieImage.getWidth()
								+ this.panOffset,
						(this.screenHeight - movieImage
								.getHeight()) / 2,
						20);
				if ((this.panOffset += 6) >= movieImage
						.getWidth()
						- this.screenWidth) {
					this.movieStage++;
					this.panOffset = 0;
					this.holdCount = 0;
				}
			} else if (this.movieStage == 4) {
				g.drawImage(GameMIDlet.flipImage(movieImage),
						this.panOffset,
						(this.screenHeight - movieImage
								.getHeight()) / 2,
						20);
				if ((this.panOffset -= 6) <= this.screenWidth
						- movieImage.getWidth()) {
					this.panOffset =
							this.screenWidth - movieImage.getWidth();
					if (this.holdCount < 6) {
						this.holdCount++;
					} else {
						// After the last hold the main menu replaces the movie, setting state 0
						// and switching the music to sound 1; -6 in keyPressed state 13 takes the
						// same path early.
						this.showMainMenu(
								(this.screenWidth + 120) / 2,
								this.screenHeight / 2, 150);
						this.midlet.stopSound();
						this.midlet.playSound(1);
					}
				}
			}
			// The button strip stays at the bottom left for the whole movie.
			g.drawImage(
					this.buttonsImage,
					2,
					this.screenHeight
							- this.buttonsImage.getHeight()
							- 2, 20);
			return;
		}
		// In states 3, 9 and 10 the world is drawn first, so the pause or other menu lies over it.
		if (this.gameWorld != null
				&& (this.screenState == 3
				|| this.screenState == 9 || this.screenState == 10)) {
			this.gameWorld.draw(g);
		}
		if (this.currentMenu != null) {
			this.currentMenu.paint(g, 0, 0, false);
		}
		if (11 == this.screenState) {
			// The panel fills the bottom five font heights; e.g. 14 px text on a 208 px screen
			// makes it start at y 138.
			final int panelY = this.screenHeight
					- 5 * GameMIDlet.fontHeight;
			GameMIDlet.drawPanel(g, 0, panelY,
					this.screenWidth, 5 * GameMIDlet.fontHeight, true);
			g.setColor(255, 255, 255);
			g.drawString("是否结束游戏?", 5, panelY + 6, 20);
			GameMIDlet.drawButtonFrame(g, 12, panelY + 8
					+ 2
					* GameMIDlet.fontHeight,
					(GameMIDlet.fontWidth << 1) + 4,
					GameMIDlet.fontHeight + 2);
			g.setColor(255, 255, 255);
			g.drawString("确定", 13, panelY + 9 + 2
					* GameMIDlet.fontHeight, 20);
			// The cancel frame starts 2 font widths plus 16 px from the right, and its width is 2
			// font widths plus 4, so its right edge lands 12 px from the edge, mirroring the
			// confirm frame 12 px from the left.
			GameMIDlet.drawButtonFrame(g, this.screenWidth
					- (GameMIDlet.fontWidth << 1) - 16, panelY
					+ 8 + 2 * GameMIDlet.fontHeight,
					(GameMIDlet.fontWidth << 1) + 4,
					GameMIDlet.fontHeight + 2);
			g.setColor(255, 255, 255);
			g.drawString("取消",
					this.screenWidth
							- (GameMIDlet.fontWidth << 1) - 14,
					panelY + 9 + 2 * GameMIDlet.fontHeight,
					20);
		}
		// State 12 shows only a confirm button, and keyPressed ignores every key in this state.
		if (12 == this.screenState) {
			final int panelY = this.screenHeight
					- 5 * GameMIDlet.fontHeight;
			GameMIDlet.drawPanel(g, 0, panelY,
					this.screenWidth, 5 * GameMIDlet.fontHeight, true);
			g.setColor(255, 255, 255);
			g.drawString("当前存档为空", 5, panelY + 6, 20);
			GameMIDlet.drawButtonFrame(g, 12, panelY + 8
					+ 2
					* GameMIDlet.fontHeight,
					(GameMIDlet.fontWidth << 1) + 4,
					GameMIDlet.fontHeight + 2);
			g.setColor(255, 255, 255);
			g.drawString("确定", 13, panelY + 9 + 2
					* GameMIDlet.fontHeight, 20);
		}
	}

	/**
	 * Routes each key by screenState: the prompt, movie and panel states consume the key and
	 * return, play passes it to gameWorld, and every other state records it for the menus to read.
	 */
	public final void keyPressed(final int key) {
		if (14 == this.screenState) {
			// -6 or -5 confirms and -7 exits. The key stops here, so that the restored state does
			// not act on it too.
			if (key != -6 && key != -5) {
				if (key == -7) {
					this.midlet.exitGame();
				}
			} else {
				this.midlet.confirmPrompt();
			}
			return;
		}
		// Any key moves from the prompt to the movie; only -6 and -7 change soundOn, and other
		// keys keep the value loaded from the record store.
		if (8 == this.screenState) {
			if (key == -6) {
				this.midlet.soundOn = true;
				this.midlet.stopSound();
				this.midlet.playSound(0);
			} else if (key == -7) {
				this.midlet.soundOn = false;
			}
			this.screenState = 13;
			return;
		}
		// Only -6 skips the movie; showMainMenu sets state 0, which ends the movie drawing in
		// paint.
		if (13 == this.screenState) {
			if (key == -6) {
				this.showMainMenu((this.screenWidth + 120) / 2,
						this.screenHeight / 2, 150);
				this.midlet.stopSound();
				this.midlet.playSound(1);
			}
			return;
		}
		// -6 exits, -7 returns to the main menu, and any other key is ignored.
		if (11 == this.screenState) {
			if (key == -6) {
				this.midlet.exitGame();
				return;
			}
			if (key == -7) {
				this.showMainMenu((this.screenWidth + 120) / 2,
						this.screenHeight / 2, 150);
			}
			return;
		} else if (12 == this.screenState) {
			return;
		} else if (10 == this.screenState && key == -7) {
			this.resumeGame();
		}
		if (this.gameWorld != null
				&& this.screenState == 3) {
			this.gameWorld.handleKeyPressed(key);
			return;
		}
		// In menu states the raw code of the last key is kept, so a key that no menu takes is
		// replaced by the next. heldKeys loses the bits again on release.
		this.lastKey = key;
		this.heldKeys |= key;
		this.pressedKeys = key;
	}

	/**
	 * During play it only tells gameWorld that a key went up, without passing the code. Elsewhere
	 * it undoes keyPressed: lastKey clears only when it is the released key, and the key's bits
	 * leave heldKeys.
	 */
	protected final void keyReleased(final int key) {
		if (this.gameWorld != null
				&& this.screenState == 3) {
			this.gameWorld.handleKeyReleased();
			return;
		}
		if (key == this.lastKey) {
			this.lastKey = 0;
		}
		this.heldKeys &= ~key;
	}

	/**
	 * Zeroes all three key records; pressedKeys is never cleared anywhere else.
	 */
	public final void clearKeys() {
		this.heldKeys = this.pressedKeys = (this.lastKey = 0);
	}

	/**
	 * The loop never ends; an exception in one frame is printed by the outer catch, and the next
	 * frame proceeds.
	 */
	public final void run() {
		while (true) {
			try {
				final long frameStart = System.currentTimeMillis();
				if (this.currentMenu != null) {
					this.currentMenu.update();
				}
				// Repaints first so the current screen is drawn before loading. It then creates
				// the GameWorld on the first start and reuses it on later ones, starts it with 0
				// when freshStart is set or 1 otherwise, and switches to play.
				if (this.screenState == 4) {
					this.repaint();
					this.serviceRepaints();
					if (this.freshStart) {
						if (this.gameWorld == null) {
							this.gameWorld =
									new GameWorld(this.midlet,
											this.getWidth(),
											this.getHeight());
						}
						this.gameWorld.startGame(0);
						this.screenState = 3;
						this.currentMenu = null;
					} else {
						if (this.gameWorld == null) {
							this.gameWorld =
									new GameWorld(this.midlet,
											this.getWidth(),
											this.getHeight());
						}
						this.gameWorld.startGame(1);
						this.screenState = 3;
						this.currentMenu = null;
					}
				}
				if (this.gameWorld != null
						&& this.screenState == 3) {
					this.gameWorld.update();
				}
				this.repaint();
				this.serviceRepaints();
				// aim for a 100 ms frame, sleeping at least 10 ms
				int sleepTime;
				if ((sleepTime =
						100 - (int) (System.currentTimeMillis() - frameStart)) < 10) {
					sleepTime = 10;
				}
				if (sleepTime > 0) {
					try {
						Thread.sleep(sleepTime);
					} catch (final Exception e) {
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the ring menu on the first call only, so centerX, centerY and radius take effect just
	 * then; later calls only set state 0 and make the ring menu current. Every caller passes the
	 * same values; e.g. a 176 by 208 screen gives centerX 148 and a ring y of 144, 40 px below
	 * centerY.
	 */
	public final void showMainMenu(final int centerX, final int centerY,
			final int radius) {
		int menuY = centerY + 40;
		if (this.mainMenu == null) {
			final Image[] icons = new Image[7];
			for (int index = 0; index < 7; index++) {
				icons[index] = GameMIDlet.loadImage(new StringBuffer(
						"/menu/menu_icons_0")
						.append(index)
						.append(".png").toString());
			}
			// Each label index matches its icon index and is the selectedIndex that onMenuAction
			// receives: 0 new game, 1 exit prompt, 2 link, 3 about, 4 options, 5 help, 6 saved
			// game.
			final String[] labels =
					new String[] { "新的冒险", "退出游戏", "更多精彩",
							"关于游戏", "游戏选项", "游戏帮助",
							"旧的回忆" };
			this.backgroundImage =
					GameMIDlet.loadImage("/fristP.png");
			this.mainMenu =
					new PopupMenu(this, (byte) 0,
							(byte) 1);
			this.mainMenu.initRing(labels, icons, centerX,
					menuY, radius, this.backgroundImage,
					10);
			this.mainMenu.buttonsShown[0] = true;
			this.mainMenu.buttonsShown[1] = false;
		}
		this.screenState = 0;
		this.currentMenu = this.mainMenu;
	}

	/**
	 * Copies the midlet's sound and vibration flags into the two choice menus before showing them,
	 * with focus 0 for on and 1 for off, so a cancelled earlier visit leaves no stale choice.
	 */
	public final void showOptions(final boolean fromGame) {
		if (this.midlet.soundOn) {
			((PopupMenu) this.optionsMenu.children
					.elementAt(2)).focusIndex = 0;
		} else {
			((PopupMenu) this.optionsMenu.children
					.elementAt(2)).focusIndex = 1;
		}
		if (this.midlet.vibrationOn) {
			((PopupMenu) this.optionsMenu.children
					.elementAt(4)).focusIndex = 0;
		} else {
			((PopupMenu) this.optionsMenu.children
					.elementAt(4)).focusIndex = 1;
		}
		this.fromGame = fromGame;
		// Restores pendingChild to the value initMenus gave it, each time the screen opens.
		this.optionsMenu.pendingChild = 2;
		this.screenState = 6;
		this.currentMenu = this.optionsMenu;
	}

	/**
	 * Builds a new list on each call, with three entries outside a room and five inside. The index
	 * passed on to gameWorld therefore names different entries in the two lists; e.g. 1 is system
	 * settings in the short list and restart in the long one.
	 */
	public final void showPauseMenu(final boolean inRoom) {
		String[] labels;
		if (!inRoom) {
			(labels = new String[3])[0] = "继续游戏";
			labels[1] = "系统设置";
			labels[2] = "回主菜单";
		} else {
			(labels = new String[5])[0] = "继续游戏";
			labels[1] = "重新冒险";
			labels[2] = "离开房间";
			labels[3] = "系统设置";
			labels[4] = "回主菜单";
		}
		// Sized for four-character labels plus 46 px of border, then centred; e.g. text 12 px wide
		// and 14 px tall gives 94 by 88 for three entries and 94 by 116 for five.
		final int menuWidth =
				4 * GameMIDlet.fontWidth + 46;
		final int menuHeight =
				labels.length * GameMIDlet.fontHeight + 46;
		this.pauseMenu =
				new PopupMenu(this, (byte) 11,
						(byte) 1);
		this.pauseMenu.showList(labels,
				this.screenWidth / 2 - menuWidth / 2, this
						.screenHeight
						/ 2 - menuHeight / 2,
				menuWidth, menuHeight, 0, 0);
		this.pauseMenu.buttonsShown[0] = true;
		this.pauseMenu.buttonsShown[1] = true;
		this.screenState = 10;
		this.currentMenu = this.pauseMenu;
		this.currentMenu.focusIndex = 0;
	}

	/**
	 * Drops the menu and returns to play, so run updates the world again on its next frame.
	 */
	public final void resumeGame() {
		this.screenState = 3;
		this.currentMenu = null;
	}

	/**
	 * Receives every menu result. The main menu is matched only with action 0, while the other
	 * screens are matched by source alone; for the options screen, 0 applies the choices and 1
	 * leaves without applying them.
	 */
	public final void onMenuAction(final PopupMenu source, final int selectedIndex,
			final String menuString, final byte action) {
		System.out.println(new StringBuffer("src=").append(source)
				.append(";selectedIndex=").append(
						selectedIndex).append(";menuString=")
				.append(menuString).append(";action=").append(
						action).toString());
		if (source == this.mainMenu && action == 0) {
			if (selectedIndex == 0) {
				// Setting state 4 hands the start to run, which builds and starts the world on its
				// next frame.
				this.screenState = 4;
				this.freshStart = true;
				this.midlet.stopSound();
				this.midlet.playSound(6);
				return;
			}
			if (selectedIndex == 1) {
				this.screenState = 11;
				return;
			}
			if (selectedIndex == 2) {
				// The link comes from the application property URL; if platformRequest fails, the
				// error is printed and the menu stays.
				final String url = this.midlet
						.getAppProperty("URL");
				try {
					this.midlet.platformRequest(url);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				return;
			}
			if (selectedIndex == 3) {
				this.screenState = 7;
				this.currentMenu = this.aboutMenu;
				return;
			}
			if (selectedIndex == 4) {
				this.showOptions(false);
				return;
			}
			if (selectedIndex == 5) {
				this.screenState = 2;
				this.currentMenu = this.storyMenu;
				return;
			}
			if (selectedIndex == 6) {
				this.screenState = 4;
				this.freshStart = false;
				this.midlet.stopSound();
				this.midlet.playSound(6);
				return;
			}
		} else {
			if (source == this.storyMenu) {
				this.showMainMenu((this.screenWidth + 120) / 2,
						this.screenHeight / 2, 150);
				return;
			}
			if (source == this.optionsMenu) {
				// Reads both choices' focus, where 0 means on, stops any playing sound when sound
				// is turned off, and then sets vibration.
				if (action == 0) {
					if (((PopupMenu) source.children
							.elementAt(2)).focusIndex == 0) {
						this.midlet.soundOn = true;
					} else {
						this.midlet.soundOn = false;
					}
					if (!this.midlet.soundOn) {
						this.midlet.stopSound();
					}
					if (((PopupMenu) source.children
							.elementAt(4)).focusIndex == 0) {
						this.midlet.vibrationOn = true;
					} else {
						this.midlet.vibrationOn = false;
					}
					if (!this.fromGame) {
						this.showMainMenu((this.screenWidth + 120) / 2,
								this.screenHeight / 2, 150);
					} else {
						this.currentMenu = null;
						this.screenState = 3;
					}
				} else if (action == 1) {
					if (!this.fromGame) {
						this.showMainMenu((this.screenWidth + 120) / 2,
								this.screenHeight / 2, 150);
					} else {
						this.currentMenu = null;
						this.screenState = 3;
					}
				}
				return;
			}
			if (source == this.aboutMenu) {
				this.showMainMenu((this.screenWidth + 120) / 2,
						this.screenHeight / 2, 150);
				return;
			}
			if (source == this.exitMenu) {
				this.screenState = 3;
				this.currentMenu = null;
				return;
			}
			// Only confirmed pause choices reach the world, passed by index alone; other actions
			// on the pause menu are ignored here.
			if (source == this.pauseMenu && action == 0) {
				if (this.gameWorld != null) {
					this.gameWorld.handleMenuChoice(selectedIndex);
				}
			}
		}
	}
}
