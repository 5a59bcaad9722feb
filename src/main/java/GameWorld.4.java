import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * One frame of play per update() call. The map is 32 cells wide and 768 cells long. Positions are
 * in pixels at 22 per cell. Entities live in 90 fixed slots.
 */
public final class GameWorld {
	private byte[] buffer;
	private int keyUp = 0;
	private int keyDown = 0;
	private int keyLeft = 0;
	private int keyRight = 0;
	private int keyFire = 0;
	private int keyTurn = 0;
	private int keySwap = 0;
	private int keySwapAlt = 0;
	private int level;
	private int columns;
	private int fadeTimer;
	private int timer;
	private Random random;
	private Image overlayImage;
	private int entityIndex;
	private Image enemyImage;
	private Image playerSheet;
	private Image iconSheet;
	private int frameCount;
	private byte[] tiles;
	private byte[] tileFlags;
	private int livesLeft;
	private int[] entityX;
	private int[] entityY;
	private byte[] spriteType;
	private byte[] spriteFrame;
	private int[] entityId;
	private int[] entityCounter;
	private int chosenIndex;
	private int[] colorTableA;
	private int fadeLevel;
	private int minutes;
	private int seconds;
	private int command;
	private int commandArg;
	// Rectangles as x, y, width, height (four bytes each) cleared when a boss is hit.
	private byte[] areaRects;
	private int doorTimer;
	private int exitTimer;
	private int cellIndex2;
	private int actionParam;
	private int actionTimer;
	private int hitCount;
	private int actionTimer2;
	private int alertLevel;
	private int activeIndex;
	private int barLength;
	private int cooldown;
	private int animOffset;
	private int drawMode;
	private int allowPass;
	private int activeMoverIndex;
	private int blockedFlag;
	private int holdA;
	private int holdB;
	private int holdTimerA;
	private int holdTimerB;
	private int holdDirA;
	private int holdDirB;
	private int bombCount;
	private int dialogFlag;
	private byte[] dialogVoice;
	private byte[] dialogState;
	private int dialogCount;
	private int actionCode;
	private int loadTimer;
	private int exitFlag;
	private int pauseFlag;
	private int cameraY;
	private int cameraX;
	private int chosenDialog;
	private int[] animPhases;
	private int[] choiceIndex;
	private int[] choiceStates;
	private byte[] altTileA;
	private byte[] altTileB;
	private int[] moverOffsetX;
	private int[] moverOffsetY;
	private byte[] actorVariant;
	private byte[] moverMoving;
	private byte[] layerA;
	private byte[] layerB;
	private byte[] actorKind;
	private byte[] eventArgs;
	private byte[] moverPose;
	private byte[] actorType;
	private byte[] eventTimers;
	private int lastTrigger;
	private int bossTimer;
	private int hintLength;
	private int foundMover;
	private String[] messages;
	private int clipLength;
	private int[] actionCodeList;
	private GameMIDlet midlet;

	public final void update() {
		// columns is the requested state and level the current one. A change resets state and
		// loads each image the new state needs once, keeping it afterwards.
		if (level != columns) {
			resetState();
			level = columns;
			fadeTimer = 1;
			switch (level) {
			case 1: {
				int kind = 0;
				if (chosenIndex == 1) {
					kind = 1;
				}
				if (chosenIndex == 8) {
					kind = 2;
				}
				if (chosenIndex == 17) {
					kind = 1;
				}
				if (kind == 0 && enemyImage == null) {
					enemyImage = GameMIDlet.loadImage("/enemy.png");
				}
				if (kind == 1 && iconSheet == null) {
					iconSheet = GameMIDlet.loadImage("/weevil.png");
				}
				if (kind == 2 && playerSheet == null) {
					playerSheet = GameMIDlet.loadImage("/trio.png");
				}
				break;
			}
			case 4:
			case 5:
				break;
			default:
				// A failed load is ignored. The image stays null and is retried on the next state
				// change.
				try {
					if (overlayImage == null) {
						overlayImage = Image.createImage("/panel60.png");
					}
				}
				catch (Exception exc) {}
				catch (OutOfMemoryError exc) {}
				break;
			}
		}
		// On entering state 1 the camera resets, and timer = 15 blocks input for 15 frames.
		if (level == 1) {
			if (fadeTimer == 1) {
				cameraY = 0;
				cameraX = 0;
				fadeTimer = 0;
				timer = 15;
			}
			if (actionTimer2 > 0) {
				actionTimer2--;
				if (chosenIndex == 8 && actionTimer2 == 35) {
					// On map 8, when this countdown passes 35, cells flagged 50 or 51 become tiles
					// 17 or 1 with flag 20.
					for (int j = 0; j < 768; j++) {
						byte codeB = tileFlags[j];
						if (codeB == 50) {
							tiles[j] = 17;
							tileFlags[j] = 20;
						}
						if (codeB == 51) {
							tiles[j] = 1;
							tileFlags[j] = 20;
						}
					}
				}
				if (chosenIndex == 17) {
					if (actionTimer2 == 12) {
						processPendingAction();
					}
					if (actionTimer2 == 4) {
						// Each rectangle takes four bytes. When a boss hit sets the countdown,
						// barLength already holds the decremented count, so that rectangle is the
						// one cleared.
						int base = barLength << 2;
						byte left = areaRects[base];
						byte top = areaRects[base + 1];
						byte width = areaRects[base + 2];
						byte height = areaRects[base + 3];
						for (int row = 0; row < height; row++) {
							// Shift binds looser than addition, so this is left + (top + row) *
							// 32. For example, left 3, top 2, row 1 gives cell 99.
							int cell = left + (top + row << 5);
							for (int col = 0; col < width; col++) {
								tiles[cell] = 22;
								tileFlags[cell] = 0;
								cell++;
							}
						}
					}
				}
			}
			if (hitCount > 0) {
				actionTimer--;
				if (actionTimer < 0) {
					actionTimer = 10;
					actionParam--;
					if (actionParam < 0) {
						processPendingAction();
					}
				}
			}
			// Masking wraps each phase at 256. All steps are even, so the values tested by type 2
			// (0, 120, 128, 248) are hit exactly once per cycle.
			animPhases[0] += 4;
			animPhases[0] &= 0xFF;
			animPhases[1] += 2;
			animPhases[1] &= 0xFF;
			animPhases[2] += 4;
			animPhases[2] &= 0xFF;
			// The draws are discarded. They only advance the generator twice more each frame.
			random.nextInt();
			random.nextInt();
			// choiceIndex restarts at 1 every frame, and any entity of types 12 to 16 in that
			// group that is not satisfied zeroes it below. choiceStates keeps last frame's result.
			for (entityIndex = 0; entityIndex < 6; entityIndex++) {
				choiceStates[entityIndex] = choiceIndex[entityIndex];
				choiceIndex[entityIndex] = 1;
			}
			// Slots with a negative type are empty.
			for (entityIndex = 0; entityIndex < 90; entityIndex++) {
				byte typeB = spriteType[entityIndex];
				if (typeB >= 0) {
					switch (typeB) {
					case 0:
						if (hitCount != 1) {
							command = 0;
							if (activeMoverIndex == 0) {
								// Keys reach the mover only while no script runs (bossTimer -1);
								// otherwise runScriptStep supplies the command. Later checks
								// override earlier ones, so fire beats right, left, down and up.
								// timer = 2 spaces accepted inputs.
								if (bossTimer == -1) {
									if (timer == 0) {
										if (keyUp != 0) {
											command = 1;
										}
										if (keyDown != 0) {
											command = 2;
										}
										if (keyLeft != 0) {
											command = 3;
										}
										if (keyRight != 0) {
											command = 4;
										}
										// Fire is ignored for mover 0 while hitCount is 4.
										if (keyFire != 0 && hitCount != 4) {
											command = 5;
										}
										if (command != 0) {
											timer = 2;
										}
									}
								} else {
									runScriptStep(0);
								}
								moveSprite(0, command);
							}
							// The uncontrolled mover walks toward cell (layerA[1], layerB[1])
							// while allowPass is 1. The horizontal tests come last and win when
							// both axes differ.
							if (activeMoverIndex == 1 && allowPass == 1) {
								if (layerB[1] < altTileB[0]) {
									command = 1;
								}
								if (layerB[1] > altTileB[0]) {
									command = 2;
								}
								if (layerA[1] < altTileA[0]) {
									command = 3;
								}
								if (layerA[1] > altTileA[0]) {
									command = 4;
								}
							}
							// A held direction ends once a different move is requested. holdDir 0,
							// 1, 2, 3 match commands 3, 1, 4, 2.
							if (holdTimerA > 0 && command != 0 && command != 5 && moverMoving[0] == 0) {
								if (holdDirA == 0 && command != 3) {
									holdTimerA = 0;
								}
								if (holdDirA == 1 && command != 1) {
									holdTimerA = 0;
								}
								if (holdDirA == 2 && command != 4) {
									holdTimerA = 0;
								}
								if (holdDirA == 3 && command != 2) {
									holdTimerA = 0;
								}
							}
							updateMover(0, command);
						}
						break;
					case 2:
						command = animPhases[entityId[entityIndex]];
						if (command == 0) {
							setTileCell(entityX[entityIndex], entityY[entityIndex], 30, 2);
						}
						if (command == 120) {
							setTileCell(entityX[entityIndex], entityY[entityIndex], 42, 3);
						}
						if (command == 128) {
							setTileCell(entityX[entityIndex], entityY[entityIndex], 40, 3);
						}
						if (command == 248) {
							setTileCell(entityX[entityIndex], entityY[entityIndex], 42, 3);
						}
						break;
					case 3:
						if (bombCount < 2) {
							command = 0;
							if (activeMoverIndex == 1) {
								if (bossTimer == -1) {
									if (timer == 0) {
										if (keyUp != 0) {
											command = 1;
										}
										if (keyDown != 0) {
											command = 2;
										}
										if (keyLeft != 0) {
											command = 3;
										}
										if (keyRight != 0) {
											command = 4;
										}
										if (keyFire != 0) {
											command = 5;
										}
										if (command != 0) {
											timer = 2;
										}
									}
								} else {
									runScriptStep(1);
								}
								moveSprite(1, command);
							}
							if (activeMoverIndex == 0 && allowPass == 1) {
								if (layerB[0] < altTileB[1]) {
									command = 1;
								}
								if (layerB[0] > altTileB[1]) {
									command = 2;
								}
								if (layerA[0] < altTileA[1]) {
									command = 3;
								}
								if (layerA[0] > altTileA[1]) {
									command = 4;
								}
							}
							if (holdTimerB > 0 && command != 0 && command != 5 && moverMoving[1] == 0) {
								if (holdDirB == 0 && command != 3) {
									holdTimerB = 0;
								}
								if (holdDirB == 1 && command != 1) {
									holdTimerB = 0;
								}
								if (holdDirB == 2 && command != 4) {
									holdTimerB = 0;
								}
								if (holdDirB == 3 && command != 2) {
									holdTimerB = 0;
								}
							}
							updateMover(1, command);
						}
						break;
					case 5:
					case 6:
					case 7:
					case 8:
						updateMover(entityId[entityIndex], 0);
						break;
					case 9:
						if (activeMoverIndex == 2) {
							// Particles are spawned every eighth frame, one cell below the mover's
							// top-left pixel, with drawMode briefly switched to 1.
							if ((frameCount & 7) == 0) {
								drawMode = 1;
								spawnParticles(altTileA[2] * 22 + moverOffsetX[2],
										altTileB[2] * 22 + 22 + moverOffsetY[2], 22, 22);
								drawMode = 6;
							}
							command = 0;
							if (keyUp != 0) {
								command = 1;
							}
							if (keyDown != 0) {
								command = 2;
							}
							if (keyLeft != 0) {
								command = 3;
							}
							if (keyRight != 0) {
								command = 4;
							}
							if (command != 0) {
								timer = 2;
							}
							updateMover(2, command);
						}
						break;
					case 12:
					case 13:
						loadTile(entityX[entityIndex] / 22, entityY[entityIndex] / 22);
						command = entityId[entityIndex];
						// With loadTimer under 64 the group's flag is cleared for this frame. The
						// counter records 1 only at 64 or more.
						if (loadTimer < 64) {
							choiceIndex[command] = 0;
							entityCounter[entityIndex] = 0;
						} else {
							entityCounter[entityIndex] = 1;
						}
						break;
					case 14:
						loadTile(entityX[entityIndex] / 22, entityY[entityIndex] / 22);
						command = entityId[entityIndex];
						commandArg = 0;
						// Only a standing mover counts, and only one with index above 0 whose kind
						// matches (6, 7 or 8 for types 14, 15, 16). It is marked in eventArgs.
						if (loadTimer > 63 && findMoverAt(entityX[entityIndex] / 22, entityY[entityIndex] / 22) > 0
								&& actorKind[foundMover] == 6 && moverMoving[foundMover] == 0) {
							eventArgs[foundMover] = 1;
							commandArg++;
						}
						if (commandArg == 0) {
							choiceIndex[command] = 0;
						}
						break;
					case 15:
						loadTile(entityX[entityIndex] / 22, entityY[entityIndex] / 22);
						command = entityId[entityIndex];
						commandArg = 0;
						if (loadTimer > 63 && findMoverAt(entityX[entityIndex] / 22, entityY[entityIndex] / 22) > 0
								&& actorKind[foundMover] == 7 && moverMoving[foundMover] == 0) {
							eventArgs[foundMover] = 1;
							commandArg++;
						}
						if (commandArg == 0) {
							choiceIndex[command] = 0;
						}
						break;
					case 16:
						loadTile(entityX[entityIndex] / 22, entityY[entityIndex] / 22);
						command = entityId[entityIndex];
						commandArg = 0;
						if (loadTimer > 63 && findMoverAt(entityX[entityIndex] / 22, entityY[entityIndex] / 22) > 0
								&& actorKind[foundMover] == 8 && moverMoving[foundMover] == 0) {
							eventArgs[foundMover] = 1;
							commandArg++;
						}
						if (commandArg == 0) {
							choiceIndex[command] = 0;
						}
						break;
					case 19:
						command = 0;
						commandArg = entityId[entityIndex];
						// Variants 0 to 3 face right, down, left and up (commands 4, 2, 3, 1).
						// Adding 2 reverses, adding 1 turns clockwise, and & 3 keeps the result in
						// 0..3.
						if (actorVariant[commandArg] == 0) {
							command = 4;
						}
						if (actorVariant[commandArg] == 1) {
							command = 2;
						}
						if (actorVariant[commandArg] == 2) {
							command = 3;
						}
						if (actorVariant[commandArg] == 3) {
							command = 1;
						}
						updateMover(commandArg, command);
						if (blockedFlag == 0) {
							actorType[commandArg] = 0;
						} else {
							if (actorType[commandArg] < 6) {
								actorType[commandArg]++;
							}
							if ((eventTimers[commandArg] & 8) == 0) {
								actorVariant[commandArg] += 2;
								actorVariant[commandArg] &= 3;
							} else {
								actorVariant[commandArg]++;
								actorVariant[commandArg] &= 3;
							}
						}
						checkAdjacentMovers(commandArg, 1);
						break;
					case 20:
						command = 0;
						commandArg = entityId[entityIndex];
						if (actorKind[4] != -1 && spriteDistance(4, commandArg) < 20) {
							actorKind[4] = -1;
							actorKind[commandArg] = -1;
							entityX[entityIndex] = altTileA[commandArg] * 22 + moverOffsetX[commandArg];
							entityY[entityIndex] = altTileB[commandArg] * 22 + moverOffsetY[commandArg];
							spriteFrame[entityIndex] = 0;
							spriteType[entityIndex] = 23;
							// The break leaves the switch at once, so the removed mover is not
							// moved this frame.
							break;
						}
						if (actorVariant[commandArg] == 0) {
							command = 4;
						}
						if (actorVariant[commandArg] == 1) {
							command = 2;
						}
						if (actorVariant[commandArg] == 2) {
							command = 3;
						}
						if (actorVariant[commandArg] == 3) {
							command = 1;
						}
						updateMover(commandArg, command);
						if (blockedFlag != 0) {
							if ((eventTimers[commandArg] & 0x10) == 0) {
								actorVariant[commandArg] += 2;
								actorVariant[commandArg] &= 3;
							} else {
								// From 0 this gives -1, and & 3 turns it into 3, so the turn is
								// counter-clockwise.
								actorVariant[commandArg]--;
								actorVariant[commandArg] &= 3;
							}
						}
						checkAdjacentMovers(commandArg, 0);
						break;
					case 21:
						command = 0;
						commandArg = entityId[entityIndex];
						if (actorKind[3] != -1 && spriteDistance(3, commandArg) < 20) {
							actorKind[3] = -1;
							clearTile(commandArg, altTileA[commandArg], altTileB[commandArg]);
							actorKind[commandArg] = -1;
							entityX[entityIndex] = altTileA[commandArg] * 22 + moverOffsetX[commandArg];
							entityY[entityIndex] = altTileB[commandArg] * 22;
							spriteFrame[entityIndex] = 0;
							spriteType[entityIndex] = 23;
							break;
						}
						if (actorVariant[commandArg] == 0) {
							command = 4;
						}
						if (actorVariant[commandArg] == 2) {
							command = 3;
						}
						updateMover(commandArg, command);
						if (blockedFlag == 0) {
							actorType[commandArg] = 0;
						} else {
							actorVariant[commandArg] += 2;
							actorVariant[commandArg] &= 3;
							actorType[commandArg]++;
							// blocked six times in a row: the mover is removed
							if (actorType[commandArg] == 6) {
								clearTile(commandArg, altTileA[commandArg], altTileB[commandArg]);
								actorKind[commandArg] = -1;
								entityX[entityIndex] = altTileA[commandArg] * 22 + moverOffsetX[commandArg];
								entityY[entityIndex] = altTileB[commandArg] * 22;
								spriteFrame[entityIndex] = 0;
								spriteType[entityIndex] = 23;
							}
						}
						checkAdjacentMovers(commandArg, 0);
						break;
					case 23:
						spriteFrame[entityIndex]++;
						// An explosion shows frames 0 to 7, and its slot is freed when the count
						// reaches 8.
						if (spriteFrame[entityIndex] == 8) {
							spriteType[entityIndex] = -1;
						}
						break;
					case 25:
						entityY[entityIndex]--;
						// entityId serves as the age here. The sprite rises one pixel a frame for
						// 16 frames.
						entityId[entityIndex]++;
						if (entityId[entityIndex] == 16) {
							spriteType[entityIndex] = -1;
						}
						break;
					case 26:
						if (cooldown > 0) {
							cooldown--;
						}
						command = 0;
						commandArg = entityId[entityIndex];
						loadTile(altTileA[commandArg], altTileB[commandArg]);
						if (hintLength == 1) {
							if (cooldown == 0) {
								loadTile(altTileA[commandArg], altTileB[commandArg]);
								// The flag clears unless the code read by loadTile is 52 or 53.
								if (actionCode != 52 && actionCode != 53) {
									hintLength = 0;
								}
								if (actorKind[4] != -1 && spriteDistance(4, commandArg) < 20) {
									actorKind[4] = -1;
									// After a hit, mover 4 is ignored for 60 frames.
									cooldown = 60;
									if (barLength == 0) {
										actorKind[commandArg] = -1;
										entityX[entityIndex] = altTileA[commandArg] * 22 + moverOffsetX[commandArg];
										entityY[entityIndex] = altTileB[commandArg] * 22;
										spriteFrame[entityIndex] = 0;
										spriteType[entityIndex] = 23;
										bossTimer = 121;
									} else {
										barLength--;
										// actionTimer2 counts down from 30. On map 17 the pending
										// action runs at 12, 18 frames later, and the rectangle is
										// cleared at 4.
										actionTimer2 = 30;
										tiles[cellIndex2] = 22;
									}
								}
							}
						} else {
							if (actorVariant[commandArg] == 0) {
								command = 4;
							}
							if (actorVariant[commandArg] == 1) {
								command = 2;
							}
							if (actorVariant[commandArg] == 2) {
								command = 3;
							}
							if (actorVariant[commandArg] == 3) {
								command = 1;
							}
							updateMover(commandArg, command);
							if (blockedFlag == 0) {
								actorType[commandArg] = 0;
							} else {
								actorVariant[commandArg]++;
								actorVariant[commandArg] &= 3;
							}
						}
						checkAdjacentMovers(commandArg, 0);
						break;
					case 29:
						command = 0;
						commandArg = entityId[entityIndex];
						if (actorVariant[commandArg] == 0) {
							command = 4;
						}
						if (actorVariant[commandArg] == 1) {
							command = 2;
						}
						if (actorVariant[commandArg] == 2) {
							command = 3;
						}
						if (actorVariant[commandArg] == 3) {
							command = 1;
						}
						updateMover(commandArg, command);
						if (blockedFlag != 0) {
							if (pauseFlag > 0) {
								// This uses the same 32-wide indexing as tiles; row 0 is never
								// checked.
								actionCode = tiles[exitFlag + (pauseFlag << 5)];
								if (actionCode == 39) {
									spawnParticles(exitFlag * 22 - 5, (pauseFlag + 1) * 22, 32, 50);
									setTileCell(exitFlag * 22, pauseFlag * 22, 22, 0);
								}
							}
							actorKind[commandArg] = -1;
							spriteType[entityIndex] = -1;
						}
						// entityCounter is the lifetime. The mover is removed when it reaches 0 or
						// when the mover is blocked.
						entityCounter[entityIndex]--;
						if (entityCounter[entityIndex] == 0) {
							actorKind[commandArg] = -1;
							spriteType[entityIndex] = -1;
						}
						break;
					case 30:
						loadTile(entityX[entityIndex] / 22, entityY[entityIndex] / 22);
						// The entity waits while its cell holds code 39. entityId -1 turns it into
						// a type 31 pickup; otherwise it takes its mover's kind.
						if (actionCode != 39) {
							if (entityId[entityIndex] == -1) {
								spriteType[entityIndex] = 31;
							} else {
								spriteType[entityIndex] = actorKind[entityId[entityIndex]];
							}
						}
						break;
					case 31:
						// Lives never exceed 3. Mover 1 collects only while it exists.
						if (livesLeft < 3) {
							if (entityX[entityIndex] == altTileA[0] * 22 && entityY[entityIndex] == altTileB[0] * 22) {
								spriteType[entityIndex] = -1;
								livesLeft++;
							} else if (actorKind[1] != -1 && entityX[entityIndex] == altTileA[1] * 22
									&& entityY[entityIndex] == altTileB[1] * 22) {
								spriteType[entityIndex] = -1;
								livesLeft++;
							}
						}
						break;
					case 32:
						if (alertLevel > 0) {
							command = 0;
							commandArg = entityId[entityIndex];
							if (animOffset != 0) {
								animOffset += 4;
								break;
							}
							if (actorVariant[commandArg] == 0) {
								command = 4;
							}
							if (actorVariant[commandArg] == 2) {
								command = 3;
							}
							if (actorType[commandArg] != 0) {
								if (actorVariant[commandArg] == 1) {
									command = 2;
								}
								if (actorVariant[commandArg] == 3) {
									command = 1;
								}
							}
							actorType[commandArg] = 0;
							if (command == 0 && moverMoving[commandArg] == 0) {
								actorVariant[commandArg] = 0;
								if (altTileA[commandArg] > altTileA[activeIndex]) {
									actorVariant[commandArg] = 2;
								}
							}
							updateMover(commandArg, command);
							// Besides turning when blocked, the boss turns at random. 35 of the
							// 256 byte values exceed 220, so this happens about one frame in
							// seven.
							if (blockedFlag != 0 || (random.nextInt() & 0xFF) > 220) {
								if (actorVariant[commandArg] != 1 && actorVariant[commandArg] != 3) {
									actorVariant[commandArg] = 1;
									if (altTileB[commandArg] > altTileB[activeIndex]) {
										actorVariant[commandArg] = 3;
									}
								} else {
									actorVariant[commandArg] = 0;
									if (altTileA[commandArg] > altTileA[activeIndex]) {
										actorVariant[commandArg] = 2;
									}
								}
								actorType[commandArg] = 1;
							}
							if (cooldown == 0) {
								int target = 3;
								if (activeIndex != 0) {
									target = 4;
								}
								if (actorKind[target] != -1 && spriteDistance(target, commandArg) < 35) {
									actorKind[target] = -1;
									if (target == 4) {
										if (barLength == 0) {
											if (alertLevel == 3) {
												alertLevel = 4;
												actorKind[commandArg] = -1;
												entityX[entityIndex] = altTileA[commandArg] * 22 + moverOffsetX[commandArg];
												entityY[entityIndex] = altTileB[commandArg] * 22 + moverOffsetY[commandArg];
												spriteFrame[entityIndex] = 0;
												spriteType[entityIndex] = 23;
												// These are pixel arguments: 352 / 22 and 286 / 22
												// address cell (16, 13).
												setTileCell(352, 286, 28, -1);
												bossTimer = 158;
											} else {
												entityX[entityIndex] = altTileA[commandArg] * 22 + moverOffsetX[commandArg];
												entityY[entityIndex] = altTileB[commandArg] * 22 + moverOffsetY[commandArg];
												spawnEffect(entityX[entityIndex], entityY[entityIndex]);
												alertLevel++;
												// Each stage takes three hits. barLength falls 2, 1,
												// 0, and the hit landing at 0 advances alertLevel.
												barLength = 2;
												// A stage change freezes the boss. animOffset climbs
												// from -176 by 4 each frame, so the freeze lasts 44
												// frames.
												animOffset = -176;
												if (alertLevel == 2) {
													bossTimer = 144;
												} else {
													bossTimer = 151;
												}
											}
										} else {
											cooldown = 60;
											barLength--;
										}
									} else {
										cooldown = 20;
									}
									// Hits alternate. After any hit, the boss chases and checks
									// the other of the two pairs (mover 0 with 3, mover 1 with 4).
									activeIndex = 1 - activeIndex;
								}
							} else {
								cooldown--;
							}
						}
						break;
					default:
						break;
					}
				}
			}
			// Once movers 0 and 1 come within 5, bombCount goes from 1 to 2. From then on, mover 1
			// is pinned to mover 0 every frame and control stays with mover 0.
			if (bombCount == 1 && spriteDistance(0, 1) < 5) {
				bombCount = 2;
			}
			if (bombCount == 2) {
				altTileA[1] = altTileA[0];
				altTileB[1] = altTileB[0];
				moverOffsetX[1] = moverOffsetX[0];
				moverOffsetY[1] = moverOffsetY[0];
				actorVariant[1] = 1;
				activeMoverIndex = 0;
			}
			if (timer > 0) {
				timer--;
			}
			// A swap needs the input delay expired and the active mover at rest. It is refused
			// while mover 1 is gone, bombCount is set or a script runs. timer = 10 keeps it from
			// repeating for 10 frames.
			if (timer == 0 && activeMoverIndex <= 1 && moverMoving[activeMoverIndex] == 0) {
				if ((keySwap == 1 || keySwapAlt == 1) && actorKind[1] != -1 && bombCount == 0 && bossTimer == -1) {
					timer = 10;
					activeMoverIndex = 1 - activeMoverIndex;
					holdTimerA = 0;
					holdTimerB = 0;
					holdA = 0;
					holdB = 0;
					// Each follow target (index 0 for mover 1, index 1 for mover 0) starts at that
					// mover's own cell, so neither walks off right after a swap.
					layerA[0] = altTileA[1];
					layerB[0] = altTileB[1];
					layerA[1] = altTileA[0];
					layerB[1] = altTileB[0];
					spawnParticles(altTileA[activeMoverIndex] * 22 - 5,
							(altTileB[activeMoverIndex] + 1) * 22, 32, 50);
				}
				// Turning reverses the other mover's facing and uses up allowPass.
				if (chosenIndex != 0 && keyTurn == 1 && allowPass == 1 && activeMoverIndex < 2) {
					timer = 4;
					actorVariant[1 - activeMoverIndex] += 2;
					actorVariant[1 - activeMoverIndex] &= 3;
					allowPass = 0;
				}
			}
			int wake = 0;
			// The clock runs only on maps other than 0 while colorTableA[1] is 0. fadeLevel goes
			// 20 down to -1, so one second lasts 21 frames.
			if (chosenIndex != 0 && colorTableA[1] == 0) {
				fadeLevel--;
				if (fadeLevel < 0) {
					fadeLevel = 20;
					seconds--;
					if (seconds < 0) {
						seconds = 59;
						minutes--;
						// When time runs out, lives drop to 0 and this counts as a wake event.
						if (minutes < 0) {
							minutes = 0;
							seconds = 0;
							livesLeft = 0;
							wake++;
						}
					}
				}
			}
			if (doorTimer > 0) {
				doorTimer--;
				if (doorTimer == 0) {
					wake++;
				}
			}
			if (exitTimer > 0) {
				exitTimer--;
				if (exitTimer == 0) {
					wake++;
				}
			}
			// Any expiry with no lives left ends the run. It starts a queued sequence, or finishes
			// the midlet when it is busy.
			if (wake != 0 && livesLeft == 0) {
				if (!midlet.busy) {
					startQueue(1);
					queueMove(0, 86);
				} else {
					midlet.finish();
				}
			}
			// A pending map switch goes through state 6 on the next call.
			if (lastTrigger != -1) {
				columns = 6;
			}
		}
		if (level == 5) {
			if (fadeTimer == 1) {
				fadeTimer = 0;
				moverPose[0] = 2;
				if (colorTableA[3] == 1) {
					dialogVoice[0] = 0;
					dialogState[0] = (byte) actionCodeList[clipLength];
				}
			}
			int nextState = 1;
			resetState();
			if (colorTableA[3] == 1) {
				clipLength++;
				// actionCodeList ends with -1. Reaching it ends the sequence with state 2.
				if (actionCodeList[clipLength] == -1) {
					nextState = 2;
				} else {
					fadeTimer = 1;
				}
			} else if (dialogCount != 1) {
				// dialogVoice and dialogState hold at least 20 entries as a queue. Shifting drops
				// the shown line and leaves the last slot unchanged.
				for (int n = 0; n < 19; n++) {
					dialogVoice[n] = dialogVoice[n + 1];
					dialogState[n] = dialogState[n + 1];
				}
				if (dialogState[0] == 47) {
					processPendingAction();
					tiles[3] = 12;
					tiles[35] = 13;
					altTileA[0] = 3;
					altTileB[0] = 5;
					altTileA[1] = 4;
					altTileB[1] = 5;
					actorVariant[0] = 0;
					actorVariant[1] = 2;
					layerA[0] = 4;
					layerB[0] = 5;
					layerA[1] = 3;
					layerB[1] = 5;
					activeMoverIndex = 0;
					allowPass = 1;
				}
				dialogCount--;
				fadeTimer = 1;
			} else {
				nextState = 1;
				if (dialogFlag == 1) {
					lastTrigger = 0;
					nextState = 6;
				}
			}
			GameScreen gameAnim = midlet.screen;
			String s2 = messages[dialogState[0]];
			byte bt = dialogVoice[0];

			System.out.println("speak");

			if (gameAnim.exitMenu == null) {
				gameAnim.exitMenu = new PopupMenu(gameAnim, (byte) 7, (byte) 0);
			}
			gameAnim.exitMenu.showMessage(s2, ((Displayable) gameAnim).getWidth(), 50, bt);
			gameAnim.exitMenu.setPosition(0, ((Displayable) gameAnim).getHeight() - 50, 0);
			gameAnim.screenState = 9;
			gameAnim.currentMenu = gameAnim.exitMenu;
			this.columns = nextState;
			if (dialogState[0] >= 51 && dialogState[0] <= 65) {
				lastTrigger = 0;
				columns = 6;
			}
		}
		if (level == 6) {
			// The previous map is kept in chosenDialog. Setting columns to 1 makes the next call
			// re-enter state 1 with a fresh reset.
			chosenDialog = chosenIndex;
			chosenIndex = lastTrigger;
			columns = 1;
			loadMap();
		}
	}

	/**
	 * This adds a minute and refills lives to 3.
	 */
	public final void extendTime() {
		minutes++;
		livesLeft = 3;
	}
}
