import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameWorld {
	private byte[] levelData;
	private int frameCount = 0;
	private int keyState = 0;
	private int keyPressed = 0;
	private int menuIndex = 0;
	private int menuScroll = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	private int gameMode = 0;
	private int screenWidth;
	private int columns;
	private int screenHeight;
	private int viewOffset;

	private RecordStore recordStore;
	private byte[] saveData;

	private Image overlayImage;

	private byte[] tiles;
	private byte[] tileFlags;

	private int[] entityX;
	private int[] entityY;
	private byte[] spriteType;
	private byte[] spriteFrame;
	private int[] entityId;
	private int[] entityCounter;
	private int[] entityDepth;

	private int bonusEsc;
	private int exitX;
	private int exitY;
	private int bestProgress;
	private int coinCount;
	private int hitCount;
	private int alertLevel;
	private int allowPass;
	private int activeMoverIndex;
	private int blockedFlag;
	private int moverKind;

	private int holdA;
	private int holdB;
	private int holdTimerA;
	private int holdTimerB;

	private int flashA;
	private int flashB;
	private int bombCount;

	private int dialogFlag;
	private byte[] dialogVoice;
	private byte[] dialogIds;
	private int dialogCount;

	private int actionCode;
	private int loadResult;
	private int loadTimer;

	// Target tile of the last collision check.
	private int exitFlag;
	private int pauseFlag;

	private int[] hiScores;
	private int currentLevelId;

	private byte[] altTileA;
	private byte[] altTileB;
	private int[] moverOffsetX;
	private int[] moverOffsetY;
	private byte[] actorVariant;
	private byte[] moverTimer;
	private byte[] layerA;
	private byte[] layerAY;
	private byte[] layerB;
	private byte[] layerBY;
	private byte[] actorKind;
	private byte[] eventArgs;
	private byte[] actorAnim;
	private byte[] actorType;
	private byte[] eventTimers;
	private int moverCount;

	private int bonusCount;
	private int blueCount;
	private int comboTimer;
	private int gripFlagD;
	private int sequenceIndex;
	private int level;
	private int triggerAction;
	private int pendingDirection;
	private int bossTimer;
	private int foundIndex;
	private byte clipFlag;

	private void updateMover(int moverIndex, int action) {
		moverKind = actorKind[moverIndex];

		blockedFlag = 0;
		// Input is handled only once the timer reaches 0, and a slide that finishes here is
		// followed by new input in the same call.
		if (moverTimer[moverIndex] > 0) {
			// Step size per frame depends on the mover kind.
			int imageSpeed = 4;
			// Kinds 29 to 31 move twice as fast; kind 32 speeds up with alertLevel.
			if (moverKind == 29) { imageSpeed = 8; }
			if (moverKind == 30) { imageSpeed = 8; }
			if (moverKind == 31) { imageSpeed = 8; }
			if (moverKind == 32) {
				imageSpeed = 4;
				if (alertLevel == 2) { imageSpeed = 5; }
				if (alertLevel == 3) { imageSpeed = 7; }
			}
			eventArgs[moverIndex] = 0;
			moverTimer[moverIndex]--;
			// At speed 4 an offset of 22 runs 22, 18, 14, 10, 6, 2, then clamps to 0, so six
			// frames; at speed 8 it takes three. The clamp also zeroes the timer, ending the slide
			// before the 11-frame limit.
			if (moverOffsetY[moverIndex] > 0) {
				actorAnim[moverIndex]++;
				moverOffsetY[moverIndex] -= imageSpeed;
				if (moverOffsetY[moverIndex] < 0) {
					moverOffsetY[moverIndex] = 0;
					moverTimer[moverIndex] = 0;
				}
			}
			if (moverOffsetY[moverIndex] < 0) {
				actorAnim[moverIndex]++;
				moverOffsetY[moverIndex] += imageSpeed;
				if (moverOffsetY[moverIndex] > 0) {
					moverOffsetY[moverIndex] = 0;
					moverTimer[moverIndex] = 0;
				}
			}
			if (moverOffsetX[moverIndex] > 0) {
				actorAnim[moverIndex]++;
				moverOffsetX[moverIndex] -= imageSpeed;
				if (moverOffsetX[moverIndex] < 0) {
					moverOffsetX[moverIndex] = 0;
					moverTimer[moverIndex] = 0;
				}
			}
			if (moverOffsetX[moverIndex] < 0) {
				actorAnim[moverIndex]++;
				moverOffsetX[moverIndex] += imageSpeed;
				if (moverOffsetX[moverIndex] > 0) {
					moverOffsetX[moverIndex] = 0;
					moverTimer[moverIndex] = 0;
				}
			}
			// Keeps the walk frame in 0..7.
			actorAnim[moverIndex] &= 7;
		}

		if (moverTimer[moverIndex] == 0) {
			if (moverKind == 26) {
				loadTile(altTileA[moverIndex], altTileB[moverIndex]);
				bossTimer = 0;
				// Kind 26 at rest on tile code 52 or 53 sets bossTimer and ignores input this
				// frame.
				if ((actionCode == 52) || (actionCode == 53)) {
					bossTimer = 1;
					action = 0;
				}
			}
			// Movers with flag 64 never mark their cell, so they do not block others.
			if ((eventTimers[moverIndex] & 64) == 0) {
				markTile(altTileA[moverIndex], altTileB[moverIndex]);
			}
			if (moverIndex == 2) {
				loadTile(altTileA[moverIndex], altTileB[moverIndex]);
				// Mover 2 resting on a type 2 cell runs processPendingAction and resets player 1.
				if ((loadTimer & 63) == 2) {
					processPendingAction();
					resetPlayerState(1, 0);
					return;
				}
			}
			if ((moverIndex == 0) || (moverIndex == 1)) {
				loadTile(altTileA[moverIndex], altTileB[moverIndex]);
				// A player resting on a type 2 cell is reset.
				if ((loadTimer & 63) == 2) {
					resetPlayerState(moverIndex, 1);
					return;
				}
				if (moverIndex == 0) {
					if (holdTimerA == 0) {
						holdA = 0;
					}
					flashA = 0;
					if ((loadTimer & 63) != 20) {
						coinCount = 0;
					} else {
						allowPass = 0;
					}
				}
				if (moverIndex == 1) {
					if (holdTimerB == 0) {
						holdB = 0;
					}
					flashB = 0;
					if ((loadTimer & 63) == 20) {
						if (hitCount != 2) {
							resetPlayerState(moverIndex, 1);
						}
					}
					// Picking up an item of type 4, 9 or 10 removes its sprites and sets the flag
					// that up and down moves of player 1 later spend to break the cells ahead.
					if ((loadTimer & 63) == 4) {
						removeSpritesOfType(4);
						setTileCell(altTileA[moverIndex] * 22, altTileB[moverIndex] * 22, 22, 0);
						comboTimer = 1;
					}
					if ((loadTimer & 63) == 9) {
						removeSpritesOfType(9);
						setTileCell(altTileA[moverIndex] * 22, altTileB[moverIndex] * 22, 22, 0);
						gripFlagD = 1;
					}
					if ((loadTimer & 63) == 10) {
						removeSpritesOfType(10);
						setTileCell(altTileA[moverIndex] * 22, altTileB[moverIndex] * 22, 22, 0);
						blueCount = 1;
					}
				}
				if (actionCode == 16) {
					setTileCell(altTileA[moverIndex] * 22, altTileB[moverIndex] * 22, 22, 0);
					bonusCount = 1;
				}
				short maybeTriggerAction = 0;
				if (bonusEsc == 0 && actionCode == 44) {
					// Shift binds looser than minus, so this reads the cell one row above the
					// mover.
					maybeTriggerAction = (short) (tileFlags[altTileA[moverIndex] + (altTileB[moverIndex] - 1 << 5)] & 0x3f);
					if (maybeTriggerAction != 0) { triggerAction = maybeTriggerAction; }
				}
				// Reaching the exit tile.
				if ((altTileA[moverIndex] == exitX) && (altTileB[moverIndex] == exitY) && (clipFlag == 0)) {
					// clipFlag is never lowered in this class, so the exit is handled once.
					clipFlag++;
					// Without the bonus the exit only cancels the pending trigger; with it the
					// level advances.
					if (bonusCount == 0) {
						triggerAction = 0;
					} else {
						level++;
						if (level > bestProgress) {
							bestProgress = level;
							// Byte 4 of the save record holds the best level reached; it is
							// written to storage only when beaten.
							saveData[4] = ((byte) bestProgress);
							saveGame();
						}
						// bonusEsc picks the dialogue queued on exit; each queueMove adds one line
						// as a speaker and an id.
						if ((bonusEsc == 1) || (bonusEsc == 8)) {
							triggerAction = 0;
						}

						if ((bonusEsc == 2) || (bonusEsc == 4)) {
							startQueue(1);
							queueMove(0, 50);
							queueMove(1, 51);
						}

						if ((bonusEsc == 3) || (bonusEsc == 5)) {
							startQueue(1);
							queueMove(1, 52);
							queueMove(0, 53);
						}

						if ((bonusEsc == 6) || (bonusEsc == 9)) {
							startQueue(1);
							queueMove(0, 54);
							queueMove(1, 55);
						}

						if ((bonusEsc == 7) || (bonusEsc == 10)) {
							startQueue(1);
							queueMove(1, 56);
							queueMove(0, 57);
						}

						if ((bonusEsc == 11) || (bonusEsc == 13) || (bonusEsc == 15)) {
							startQueue(1);
							queueMove(0, 58);
							queueMove(1, 59);
						}

						if ((bonusEsc == 12) || (bonusEsc == 14)) {
							startQueue(1);
							queueMove(1, 60);
							queueMove(0, 61);
						}

						if (bonusEsc == 16) {
							startQueue(1);
							queueMove(1, 62);
							queueMove(0, 63);
							queueMove(1, 64);
							queueMove(0, 65);
						}
					}
				}
			}
			// Actions 1-4: up, down, left, right. The first press only turns the mover.
			if (action == 1) {
				if (actorVariant[moverIndex] != 3) {
					actorVariant[moverIndex] = 3;
				} else {
					loadTile(altTileA[moverIndex], altTileB[moverIndex] - 1);
					checkMeet(moverIndex, 0, -1);
					// Same precedence as above: this tests the cell two rows above the mover.
					if ((moverIndex <= 1) && (bonusEsc == 0) && ((actionCode == 0) || (actionCode == 13)) && (tileFlags[altTileA[moverIndex] + (altTileB[moverIndex] - 2 << 5)] != 99)) {
						setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] - 1) * 22, 44, 0);
						setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] - 2) * 22, 22, -1);
						spawnParticles(altTileA[moverIndex] * 22, altTileB[moverIndex] * 22, 22, 44);
					}
					if ((moverIndex == 1)) {
						if ((actionCode == 0) && (comboTimer == 1)) {
							comboTimer = 0;
							setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] - 1) * 22, 44, 0);
							setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] - 2) * 22, 22, 0);
							spawnParticles(altTileA[moverIndex] * 22, altTileB[moverIndex] * 22, 22, 44);
						}
						if ((actionCode == 11) && (gripFlagD == 1)) {
							gripFlagD = 0;
							setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] - 1) * 22, 44, 0);
							setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] - 2) * 22, 22, 0);
							spawnParticles(altTileA[moverIndex] * 22, altTileB[moverIndex] * 22, 22, 44);
						}
						if ((actionCode == 13) && (blueCount == 1)) {
							if ((altTileA[moverIndex] != exitX) && (altTileB[moverIndex] != exitY + 1)) {
								blueCount = 0;
								setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] - 1) * 22, 44, 0);
								setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] - 2) * 22, 22, 0);
								spawnParticles(altTileA[moverIndex] * 22, altTileB[moverIndex] * 22, 22, 44);
							}
						}
					}
					if ((moverIndex == 2) && (actionCode == 11)) {
						setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] - 1) * 22, 44, 0);
						setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] - 2) * 22, 22, 0);
						spawnParticles(altTileA[moverIndex] * 22, altTileB[moverIndex] * 22, 22, 44);
						cancelMove();
					}
					// checkMeet may clear loadResult, but checkCollision and checkPush run after
					// it and can set it back to 1.
					checkCollision(moverIndex, 0, -1);
					checkPush(moverIndex, 0, -1);
					// After a push, loadTile has reloaded actionCode and loadResult from the cell
					// beyond the pushed object, so this test reflects that cell.
					if (loadResult != 1) {
						if ((eventTimers[moverIndex] & 64) == 0) {
							// Must run before the coordinates change: clearTile records the
							// player's current cell as its last position and frees the occupied
							// bit of the cell being left.
							clearTile(moverIndex, altTileA[moverIndex], altTileB[moverIndex]);
						}
						altTileB[moverIndex]--;
						if ((eventTimers[moverIndex] & 64) == 0) {
							markTile(altTileA[moverIndex], altTileB[moverIndex]);
						}
						// The offset starts one full tile opposite to the move, so drawing begins
						// at the old cell and slides to the new one over the next frames.
						moverOffsetY[moverIndex] = 22;
						moverTimer[moverIndex] = 11;
						if ((moverIndex == 0)) {
							slideMover(holdTimerA, 0, -1);
						}
						if ((moverIndex == 1)) {
							slideMover(holdTimerB, 0, -1);
						}
					} else {
						blockedFlag = 1;
					}
				}
			}
			if (action == 2) {
				if (actorVariant[moverIndex] != 1) {
					actorVariant[moverIndex] = 1;
				} else {
					loadTile(altTileA[moverIndex], altTileB[moverIndex] + 1);
					checkMeet(moverIndex, 0, 1);
					if ((moverIndex == 1)) {
						if ((actionCode == 8) && (comboTimer == 1)) {
							comboTimer = 0;
							setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 2) * 22, 44, 0);
							setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 1) * 22, 22, 0);
							spawnParticles(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 3) * 22, 22, 44);
						}
						if ((actionCode == 4) && (gripFlagD == 1)) {
							gripFlagD = 0;
							setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 2) * 22, 44, 0);
							setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 1) * 22, 22, 0);
							spawnParticles(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 3) * 22, 22, 44);
						}
						if ((actionCode == 12) && (blueCount == 1)) {
							blueCount = 0;
							setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 2) * 22, 44, 0);
							setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 1) * 22, 22, 0);
							spawnParticles(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 3) * 22, 22, 44);
						}
					}
					if ((moverIndex == 2) && (actionCode == 4)) {
						setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 2) * 22, 44, 0);
						setTileCell(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 1) * 22, 22, 0);
						spawnParticles(altTileA[moverIndex] * 22, (altTileB[moverIndex] + 3) * 22, 22, 44);
						cancelMove();
					}
					checkCollision(moverIndex, 0, 1);
					checkPush(moverIndex, 0, 1);
					if (loadResult != 1) {
						if ((eventTimers[moverIndex] & 64) == 0) {
							clearTile(moverIndex, altTileA[moverIndex], altTileB[moverIndex]);
						}
						altTileB[moverIndex]++;
						if ((eventTimers[moverIndex] & 64) == 0) {
							markTile(altTileA[moverIndex], altTileB[moverIndex]);
						}
						moverOffsetY[moverIndex] = -22;
						moverTimer[moverIndex] = 11;
						if ((moverIndex == 0)) {
							slideMover(holdTimerA, 0, 1);
						}
						if ((moverIndex == 1)) {
							slideMover(holdTimerB, 0, 1);
						}
					} else {
						blockedFlag = 1;
					}
				}
			}
			if (action == 3) {
				if (actorVariant[moverIndex] != 2) {
					actorVariant[moverIndex] = 2;
				} else {
					loadTile(altTileA[moverIndex] - 1, altTileB[moverIndex]);
					checkMeet(moverIndex, -1, 0);
					checkCollision(moverIndex, -1, 0);
					checkPush(moverIndex, -1, 0);
					if (loadResult != 1) {
						if ((eventTimers[moverIndex] & 64) == 0) {
							clearTile(moverIndex, altTileA[moverIndex], altTileB[moverIndex]);
						}
						altTileA[moverIndex]--;
						if ((eventTimers[moverIndex] & 64) == 0) {
							markTile(altTileA[moverIndex], altTileB[moverIndex]);
						}
						moverOffsetX[moverIndex] = 22;
						moverTimer[moverIndex] = 11;
						if ((moverIndex == 0)) {
							slideMover(holdTimerA, -1, 0);
						}
						if ((moverIndex == 1)) {
							slideMover(holdTimerB, -1, 0);
						}
					} else {
						blockedFlag = 1;
					}
				}
			}
			if (action == 4) {
				if (actorVariant[moverIndex] != 0) {
					actorVariant[moverIndex] = 0;
				} else {
					loadTile(altTileA[moverIndex] + 1, altTileB[moverIndex]);
					checkMeet(moverIndex, 1, 0);
					checkCollision(moverIndex, 1, 0);
					checkPush(moverIndex, 1, 0);
					if (loadResult != 1) {
						if ((eventTimers[moverIndex] & 64) == 0) {
							clearTile(moverIndex, altTileA[moverIndex], altTileB[moverIndex]);
						}
						altTileA[moverIndex]++;
						if ((eventTimers[moverIndex] & 64) == 0) {
							markTile(altTileA[moverIndex], altTileB[moverIndex]);
						}
						moverOffsetX[moverIndex] = -22;
						moverTimer[moverIndex] = 11;
						if ((moverIndex == 0)) {
							slideMover(holdTimerA, 1, 0);
						}
						if ((moverIndex == 1)) {
							slideMover(holdTimerB, 1, 0);
						}
					} else {
						blockedFlag = 1;
					}
				}
			}
		}
		// Player 0 keeps its walking frame while a direction is pending; other movers return to
		// frame 2 at rest.
		if ((moverTimer[moverIndex] == 0) && ((moverIndex != 0) || (pendingDirection == -1))) {
			actorAnim[moverIndex] = 2;
		}
	}

	private void slideMover(int targetIndex, int dx, int dy) {
		if (targetIndex == 0) {
			return;
		}
		// A held object that would run into the other player releases the grip.
		if ((holdTimerA > 0) && (altTileA[targetIndex] + dx == altTileA[1]) && (altTileB[targetIndex] + dy == altTileB[1])) {
			holdA = 0;
			holdTimerA = 0;
			return;
		}
		if ((holdTimerB > 0) && (altTileA[targetIndex] + dx == altTileA[0]) && (altTileB[targetIndex] + dy == altTileB[0])) {
			holdB = 0;
			holdTimerB = 0;
			return;
		}
		loadTile(altTileA[targetIndex] + dx, altTileB[targetIndex] + dy);
		// Tile codes 9, 53, 54 and type 20 cells end any grip for both players instead of moving
		// the held object.
		if ((actionCode == 9) || (actionCode == 53) || (actionCode == 54) || ((loadTimer & 63) == 20)) {
			if (holdTimerA > 0) { holdA = 0; holdTimerA = 0; }
			if (holdTimerB > 0) { holdB = 0; holdTimerB = 0; }
			return;
		}
		clearTile(targetIndex, altTileA[targetIndex], altTileB[targetIndex]);
		altTileA[targetIndex] += dx;
		altTileB[targetIndex] += dy;
		markTile(altTileA[targetIndex], altTileB[targetIndex]);
		moverOffsetX[targetIndex] = dx * -22;
		moverOffsetY[targetIndex] = dy * -22;
		moverTimer[targetIndex] = 11;
	}

	private void checkPush(int moverIndex, int dx, int dy) {
		if (moverIndex > 1) {
			return;
		}
		if (moverIndex != activeMoverIndex) {
			return;
		}
		if (loadTimer < 64) {
			return;
		}
		loadResult = 0;
		// findMoverAt reports "none" as 0, so mover 0 is never found as a push target.
		if (findMoverAt(altTileA[moverIndex] + dx, altTileB[moverIndex] + dy) <= 0) {
			return;
		}
		// Only movers with flag 1 can be pushed. The push succeeds when the cell beyond is type 0
		// or 3 and not tile code 52 or 53; the pushed mover then slides in step with the player.
		if ((eventTimers[foundIndex] & 1) == 1) {
			// Check the tile beyond the pushed object.
			loadTile(altTileA[moverIndex] + dx + dx, altTileB[moverIndex] + dy + dy);
			if ((actionCode == 52) || (actionCode == 53)) {
				loadResult = 1;
			}
			if ((loadResult != 0) && (loadResult != 3)) {
				loadResult = 1;
			} else {
				clearTile(foundIndex, altTileA[foundIndex], altTileB[foundIndex]);
				altTileA[foundIndex] += dx;
				altTileB[foundIndex] += dy;
				markTile(altTileA[foundIndex], altTileB[foundIndex]);
				moverOffsetX[foundIndex] = dx * -22;
				moverOffsetY[foundIndex] = dy * -22;
				moverTimer[foundIndex] = 11;
				// The pusher remembers what it pushed in holdA or holdB.
				if (moverIndex == 0) {
					holdA = foundIndex;
				}
				if (moverIndex == 1) {
					holdB = foundIndex;
					return;
				}
			}
		}
	}

	private void checkAdjacentMovers(int spriteIndex, int arg) {
		// Checks stop after player 0 is hit, so player 1 is not tested in the same call.
		if (spriteDistance(spriteIndex, 0) < 7) {
			resetPlayerState(0, arg);
			return;
		}
		if (spriteDistance(spriteIndex, 1) < 7) {
			resetPlayerState(1, arg);
		}
		if ((activeMoverIndex == 2) && (spriteDistance(spriteIndex, 2) < 7)) {
			processPendingAction();
			resetPlayerState(1, 0);
			return;
		}
	}

	private void checkMeet(int moverIndex, int dx, int dy) {
		if (moverIndex > 2) {
			return;
		}
		// Players may share a cell only when hitCount is 4; the meeting sets bombCount, which
		// makes player 1's last position follow player 0 in clearTile.
		if (hitCount != 4) {
			return;
		}
		if (altTileA[moverIndex] + dx != altTileA[1 - moverIndex]) {
			return;
		}
		if (altTileB[moverIndex] + dy != altTileB[1 - moverIndex]) {
			return;
		}
		loadResult = 0;
		bombCount = 1;
	}

	private void checkCollision(int moverIndex, int dx, int dy) {
		exitFlag = altTileA[moverIndex] + dx;
		pauseFlag = altTileB[moverIndex] + dy;
		// A player holding an object cannot step onto blocking tiles.
		if ((moverIndex == 0 && holdTimerA > 0) || (moverIndex == 1 && holdTimerB > 0)) {
			// While holding, type 2 cells block as well. Setting loadTimer to 1 also stops
			// checkPush, which needs loadTimer of at least 64.
			if ((loadResult == 1) || (loadResult == 2)) {
				loadResult = 1;
				loadTimer = 1;
				return;
			}
		}

		if ((actionCode == 9) && ((moverKind != 0) || (hitCount == 4))) {
			// As above, loadTimer 1 keeps checkPush from acting on this move.
			loadResult = 1;
			loadTimer = 1;
			return;
		}
		if ((loadTimer & 63) == 20) {
			if (moverKind == 0) {
				coinCount = 1;
			}
			if (moverKind == 3) {
				if (hitCount != 2) {
					loadResult = 1;
					loadTimer = 1;
				}
			}
			// Type 20 cells need flag 4; all other cells need flag 32 unless the tile code is 52
			// or 53. Players are created with 36, which has both bits.
			if ((eventTimers[moverIndex] & 4) == 0) {
				loadResult = 1;
				return;
			}
		} else {
			if ((eventTimers[moverIndex] & 32) == 0) {
				if ((actionCode != 52) && (actionCode != 53)) {
					loadResult = 1;
					return;
				}
			}
		}
		// Flag 64 movers may also enter occupied cells.
		if (((eventTimers[moverIndex] & 64) != 0) && (loadTimer > 63)) {
			loadResult = 0;
		}
		// Movers with flag 2 hit players on the target tile.
		if ((eventTimers[moverIndex] & 2) != 0) {
			if ((exitFlag == altTileA[0]) && (pauseFlag == altTileB[0])) {
				resetPlayerState(0, 0);
			}
			if ((exitFlag == altTileA[1]) && (pauseFlag == altTileB[1])) {
				resetPlayerState(1, 0);
			}
		}
	}

	private void removeSpritesOfType(int arg) {
		for (int spriteIndex = 0; spriteIndex < 90; spriteIndex++) {
			if (spriteType[spriteIndex] == arg) {
				// -1 frees the slot for addSprite.
				spriteType[spriteIndex] = -1;
				entityDepth[spriteIndex] = 99999;
			}
		}
	}

	// Leaves a tile: remembers the players' last positions and clears the occupied bit.
	private void clearTile(int moverIndex, int x, int y) {
		int ta = x + (y << 5);
		short tl = (short) (tileFlags[ta] & 0x3f);
		if (moverIndex == 0) {
			if ((tl != 2) && (tl != 3)) {
				layerA[0] = altTileA[0];
				layerAY[0] = altTileB[0];
			}
			if (tl != 20) {
				layerB[0] = altTileA[0];
				layerBY[0] = altTileB[0];
				if ((bombCount != 0)) {
					layerA[1] = altTileA[0];
					layerAY[1] = altTileB[0];
				}
			}
		}
		if (moverIndex == 1) {
			if ((tl != 2) && (tl != 3) && (tl != 20)) {
				layerA[1] = altTileA[1];
				layerAY[1] = altTileB[1];
			}
			layerB[1] = altTileA[1];
			layerBY[1] = altTileB[1];
		}
		tileFlags[ta] &= 0x3f;
	}

	// Sets the occupied bit of a tile.
	private void markTile(int tx, int ty) {
		tileFlags[tx + (ty << 5)] |= 0x40;
	}

	private void startQueue(int arg) {
		dialogFlag = arg;
		columns = 5;
		dialogCount = 0;
	}

	private void queueMove(int a, int b) {
		// No bounds check here; startQueue resets the count to 0 before each sequence.
		dialogVoice[dialogCount] = (byte) a;
		dialogIds[dialogCount] = (byte) b;
		dialogCount++;
	}

	private void loadTile(int x, int y) {
		// Above the map counts as a blocking tile.
		if (y < 0) {
			actionCode = 9;
			loadResult = 1;
			loadTimer = 1;
			return;
		}
		// The map is 32 cells wide, so a cell index is x + y*32; x=3, y=2 gives 67. The low six
		// bits of tileFlags hold the tile type and bit 0x40 marks a cell occupied by a mover.
		int cell = x + (y << 5);
		actionCode = tiles[cell];
		// loadTimer keeps the raw flag byte for the later type (& 63) and occupied (> 63) tests;
		// loadResult becomes the type, or 1 (blocked) when the cell is occupied.
		loadTimer = loadResult = tileFlags[cell];
		loadResult &= 0x3f;
		if (loadTimer > 63) {
			loadResult = 1;
		}
	}

	private void addSprite(int x, int y, int arg1, int arg2) {
		for (int arrayIndex = 0; arrayIndex < 90; arrayIndex++) {
			// spriteType -1 marks a free slot; the first free one of 90 is used, and a full table
			// drops the sprite with only a console message.
			if (spriteType[arrayIndex] == -1) {
				entityX[arrayIndex] = x * 22;
				entityY[arrayIndex] = y * 22;
				spriteType[arrayIndex] = (byte) arg1;
				spriteFrame[arrayIndex] = 0;
				entityId[arrayIndex] = arg2;
				entityCounter[arrayIndex] = 0;
				// Depth is the pixel row of the sprite.
				entityDepth[arrayIndex] = y * 22;
				return;
			}
		}
		System.out.println("need MAXSPRITES to be bigger");
	}

	private void addSpriteNoTimer(int x, int y, int arg1, int arg2) {
		for (int arrayIndex = 0; arrayIndex < 90; arrayIndex++) {
			if (spriteType[arrayIndex] == -1) {
				entityX[arrayIndex] = x * 22;
				entityY[arrayIndex] = y * 22;
				spriteType[arrayIndex] = (byte) arg1;
				spriteFrame[arrayIndex] = 0;
				entityId[arrayIndex] = arg2;
				entityCounter[arrayIndex] = 0;
				// Fixed depth so the sprite is drawn on top.
				entityDepth[arrayIndex] = 9999;
				return;
			}
		}
		System.out.println("need MAXSPRITES to be bigger");
	}

	private void spawnSequenceA(int x, int y) {
		if (bonusEsc == 0) {
			int dataval;
			// Each call consumes the next hiScores entry, so calls must follow the level's spawn
			// order.
			if ((dataval = hiScores[sequenceIndex]) > level) {
				addSprite(x, y, 28, 0);
			}
			if (dataval == currentLevelId) {
				// From level 2 on both players appear, player 1 above player 0; on level 1 only
				// player 0.
				if (level > 1) {
					addSprite(x, y + 1, 3, 0);
					initMover(1, x, y + 1, 3, 1, 36);
					addSprite(x, y + 2, 0, 0);
					initMover(0, x, y + 2, 0, 1, 36);
				} else {
					addSprite(x, y + 1, 0, 0);
					initMover(0, x, y + 1, 0, 1, 36);
				}
			}
			sequenceIndex++;
		}
	}

	private void spawnSequenceB(int x, int y) {
		if (bonusEsc == 0) {
			int dataval;
			if ((dataval = hiScores[sequenceIndex]) > level) {
				setTileCell(x * 22, (y - 1) * 22, -1, 99);
			}
			if (dataval == level) {
				setTileCell(x * 22, (y - 1) * 22, -1, dataval);
			}
			if (dataval < level) {
				setTileCell(x * 22, (y - 1) * 22, 22, dataval);
				setTileCell(x * 22, y * 22, 44, 0);
			}
			sequenceIndex++;
		}
	}

	// Returns the last active mover on the tile, or 0 if none.
	private int findMoverAt(int x, int y) {
		foundIndex = 0;
		for (int afterIndex = 0; afterIndex < moverCount; afterIndex++) {
			// Kind -1 marks a removed mover; when several share the cell the highest index wins.
			if (actorKind[afterIndex] != -1 && altTileA[afterIndex] == x && altTileB[afterIndex] == y) {
				foundIndex = afterIndex;
			}
		}
		return foundIndex;
	}

	private void initMover(int index, int x, int y, int name, int dir, int flags) {
		if (index == 40) {
			System.out.println("need MOVERS to be bigger");
		}
		altTileA[index] = (byte) x;
		altTileB[index] = (byte) y;
		moverOffsetX[index] = 0;
		moverOffsetY[index] = 0;
		actorVariant[index] = (byte) dir;
		// Timer 1 makes the first update count down to 0 and run the at-rest code, which marks the
		// cell.
		moverTimer[index] = 1;
		actorKind[index] = (byte) name;

		eventArgs[index] = 0;

		actorAnim[index] = 2;
		eventTimers[index] = (byte) flags;
		actorType[index] = 0;
	}

	private void addMover(int x, int y, int name, int dir, int flags) {
		initMover(moverCount, x, y, name, dir, flags);
		moverCount++;
	}

	private boolean openRecordStore() {
		try {
			// The second argument creates the store if it does not exist.
			recordStore = RecordStore.openRecordStore("CasperHighScores", true);
			return true;
		} catch (RecordStoreNotFoundException rsnfe) {
			return false;
		} catch (RecordStoreException rse) {
			return false;
		}
	}

	private void closeRecordStore() {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}
	}

	private void saveGame() {
		if (openRecordStore()) {
			try {
				// setRecord replaces record 1 and throws InvalidRecordIDException if that record
				// was never added; every failure is dropped without a message.
				recordStore.setRecord(1, saveData, 0, saveData.length);
			} catch (RecordStoreFullException e) {
				return;
			} catch (InvalidRecordIDException e) {
				return;
			} catch (RecordStoreNotOpenException e) {
				return;
			} catch (RecordStoreException e) {
				return;
			}
			System.out.println("GAME SAVED");
			closeRecordStore();
		}
	}
}
