import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state and logic for a 32x24 grid of 22-px cells, with a pool of 90 sprites.
 */
public final class GameWorld {

    private byte[] flags;

    // key input flags
    private int upPressed = 0;
    private int downPressed = 0;
    private int leftPressed = 0;
    private int rightPressed = 0;
    private int firePressed = 0;
    private int key0Pressed = 0;
    private int key1Pressed = 0;
    private int key3Pressed = 0;

    private int gameState;
    private int nextState;
    private int stateEntered;
    private int timer;
    private int optionsItem;
    private Random random;
    private int entityIndex;
    private Image backgroundImage;
    private Image iconSheet;
    private int screenX;
    private int screenY;
    private int screenWidth;
    private int screenHeight;
    private byte[] tiles;
    private byte[] clipFlags;
    private int lives;

    // sprites
    private int[] entityX;
    private int[] entityY;
    private byte[] spriteType;
    private byte[] spriteFrame;
    private int[] entityId;
    private int[] entityCounter;
    private int[] entityDepth;

    private int chosenIndex;
    private int textY;
    private int mapCursorX;
    private int hitTop;
    private int hitLeft;
    private int endX;
    private int lastDistance;
    private int[] keySequenceIndex;
    private static int[] digitTable;
    private int[] colorTableA;
    private int[] colorTableB;
    private int hiscoreCount;
    private int resumeLevel;

    // script commands
    private int command;
    private int commandArg;

    private int[] keyMap;
    private int doorTimer;
    private int exitTimer;
    private int cellIndex2;
    private int actionParam;
    private int actionTimer;
    private int hitCount;
    private int actionTimer2;
    private int alertLevel;
    private byte savedCol;
    private byte modeByte;
    private int direction;
    private int[] deltaX;
    private int[] deltaY;
    private int particleCount;
    private int allowPass;
    private int activeMoverIndex;
    private int holdTimer1;
    private int holdTimer2;
    private int holdTimerA;
    private int holdTimerB;
    private int holdDir1;
    private int holdDir2;
    private int flashA;
    private int flashB;
    private int bombCount;
    private int messageMode;
    private int actionCode;
    private int loadTimer;

    // camera position
    private int cameraX;
    private int cameraY;

    private int levelIndex;

    // actors: tile coordinates, pixel offsets and state
    private byte[] altTileA;
    private byte[] altTileB;
    private int[] moverOffsetX;
    private int[] moverOffsetY;
    private byte[] actorVariant;
    private byte[] moverTimer;
    private byte[] spawnX;
    private byte[] spawnY;
    private byte[] layerA;
    private byte[] layerB;
    private byte[] actorKind;
    private byte[] eventArgs;
    private byte[] actorAnim;
    private byte[] actorType;
    private byte[] eventTimers;

    private int difficulty;
    private int lastTrigger;
    private int bossTimer;
    private byte[] labelBytes;
    private int doneFlag;
    private int foundIndex;
    private String[] messages;
    private Graphics g;
    private int clipLength;
    private int[] actionCodes;
    private GameMIDlet midlet;


    private void drawOutlinedText(Graphics g2, int x, int y, String text, int align_direction) {
        int len = text.length();
        char[] c = text.toCharArray();
        int edge_chars = 0;
        // Only characters below 'f' count toward the width, at 7 px each. With 10 such characters
        // and width 240, centring gives x = 85, and the text is drawn at 65.
        for (int i = 0; i < len; i++) {
            if (c[i] < 'f') {
                edge_chars++;
            }
        }
        if (align_direction == 1) {
            x = (screenWidth - (edge_chars * 7)) >> 1;
        }
        if (align_direction == 2) {
            x = screenWidth - (edge_chars * 7);
        }
        if (align_direction == 3) {
            x += (screenWidth - (edge_chars * 7)) >> 1;
        }
        int x2 = x - 20;
        g2.setFont(Font.getFont(0, 0, 8));
        // Black copies one pixel down and to the right, under a white copy, give a shadow edge.
        g2.setColor(0);
        g2.drawString(text, x2, y + 1, 20);
        g2.drawString(text, x2 + 1, y, 20);
        g2.drawString(text, x2 + 1, y + 1, 20);
        g2.setColor(255, 255, 255);
        g2.drawString(text, x2, y, 20);
    }

    private void drawColoredText(Graphics g2, int x, int y, String text, int align_direction, int col) {
        int len = text.length();
        char[] c = text.toCharArray();
        int edge_chars = 0;
        for (int i = 0; i < len; i++) {
            if (c[i] < 'f') {
                edge_chars++;
            }
        }
        // x and align_direction are ignored here; the text is always centred and then shifted 25
        // px left.
        int x2 = (screenWidth - (edge_chars * 7)) >> 1;
        int x3 = x2 - 25;
        g2.setFont(Font.getFont(0, 0, 8));
        g2.setColor(col);
        g2.drawString(text, x3, y + 1, 20);
        g2.drawString(text, x3 + 1, y, 20);
        g2.drawString(text, x3 + 1, y + 1, 20);
        g2.drawString(text, x3, y, 20);
    }

    private void drawMenuLine(Graphics g2, boolean isselected, String text) {
        if (isselected) {
            drawColoredText(g2, 0, textY, text, 1, 16756736);
        } else {
            drawColoredText(g2, 0, textY, text, 1, 16777215);
        }
        textY += 22;
    }

    private void advanceTextLine() {
        textY += 5;
    }

    private void drawMessageBox(Graphics g) {
        if (stateEntered == 1) {
            stateEntered = 0;
            timer = 0;
            actorAnim[0] = 2;
            // While cheat flag 3 is on, the message index is taken from actionCodes[clipLength]
            // instead.
            if (colorTableA[3] == 1) {
                mapCursorX = actionCodes[clipLength];
            }
        }
        String s = messages[mapCursorX];
        Vector s2 = new Vector();
        GameMIDlet.wrapText(s2, s, screenWidth - 8);
        GameMIDlet.drawPanel(g, 4, 40, screenWidth - 8, 28 + (GameMIDlet.lineHeight * s2.size()), true);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(255, 255, 255);
        for (int n = 0; n < s2.size(); n++) {
            String s3 = s2.elementAt(n).toString();
            g.drawString(s3, 10, 46 + (n * (GameMIDlet.lineHeight + 2)), 20);
        }
    }

    private void drawSelection(Graphics g) {
        int cy = hitTop / 22;
        int cx1 = hitLeft / 22;
        int cx2 = endX / 22;
        drawTileHighlight(cx1, cy, g);
        // The second cell is drawn only when it differs from the first, so one cell is never drawn
        // twice.
        if (cx2 != cx1) {
            drawTileHighlight(cx2, cy, g);
        }
    }

    private void drawTileHighlight(int cx, int cy, Graphics g) {
        byte tile;
        // Cells are 22 px and the grid is 32 columns wide, so a cell's index is cx + cy*32.
        if ((tile = tiles[cx + (cy << 5)]) == 24) {
            int cx2 = cx * 22 - cameraX;
            int cy2 = cy * 22 - cameraY;
            g.setClip(cx2, cy2, 22, 22);
            g.drawImage(backgroundImage, cx2 - 176, cy2 - 22, 20);
        }
    }

    private void setTileCell(int x, int y, int tileFrame, int flags) {
        int cx = x / 22;
        int cy = y / 22;
        if (flags != -1) {
            // Only bit 64 of the old clip flags survives; the new flags are added on top of it.
            // Passing -1 leaves either the flags or the tile unchanged.
            clipFlags[cx + (cy << 5)] = (byte) (clipFlags[cx + (cy << 5)] & 64);
            clipFlags[cx + (cy << 5)] = (byte) (clipFlags[cx + (cy << 5)] + flags);
        }
        if (tileFrame != -1) {
            tiles[cx + (cy << 5)] = (byte) tileFrame;
        }
    }

    private void drawImageClipped(Image img, int clipX, int clipY, int clipW, int clipH,
            int tileX, int tileY) {
        g.setClip(clipX, clipY, clipW, clipH);
        // The whole image is shifted so that its (tileX, tileY) point lands on the clip origin;
        // the clip then leaves only the wanted piece. The clip is reset to 240x320 afterwards.
        g.drawImage(img, clipX - tileX, clipY - tileY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The pieces are placed relative to screenX and screenY, so this needs drawSprite to have run
     * first.
     */
    private void drawIcons() {
        drawImageClipped(iconSheet, screenX - 8, screenY - 12, 16, 12,
                16, 31);
        drawImageClipped(iconSheet, screenX - 8, screenY - 26, 16, 15,
                78, 14);
        drawImageClipped(iconSheet, screenX - 10, screenY - 25, 20, 11,
                40, 20);
        drawImageClipped(iconSheet, screenX - 10, screenY - 45, 20, 20,
                21, 0);
    }

    private int manhattanDistance(int px, int py, int qx, int qy) {
        int dx;
        if ((dx = px - qx) < 0) {
            dx = 0 - dx;
        }
        int dy;
        if ((dy = py - qy) < 0) {
            dy = 0 - dy;
        }
        lastDistance = dx + dy;
        return lastDistance;
    }

    private int spriteDistance(int p, int q) {
        return manhattanDistance(altTileA[p] * 22 + moverOffsetX[p],
                altTileB[p] * 22 + moverOffsetY[p],
                altTileA[q] * 22 + moverOffsetX[q],
                altTileB[q] * 22 + moverOffsetY[q]);
    }

    private void drawSprite(int index, int tx, int ty, int clipX) {
        screenX = altTileA[index] * 22 + moverOffsetX[index];
        screenY = altTileB[index] * 22 + moverOffsetY[index];
        // Depth is stored in world coordinates, 15 px below the cell top, before the camera offset
        // is taken away.
        screenY -= 5;
        entityDepth[entityIndex] = screenY + 20;
        screenX -= cameraX;
        screenY -= cameraY;
        int shiftdown = 0;
        // A sunk sprite is drawn 4 px lower and clipped 4 px shorter, so its bottom edge stays on
        // the cell bottom.
        if (eventArgs[index] != 0) {
            shiftdown = 4;
        }
        screenY += shiftdown;
        // Drawing is skipped unless some part of the 22-px cell is on screen.
        if (screenX > -22 && screenX < screenWidth && screenY > -22 && screenY < screenHeight) {
            drawImageClipped(backgroundImage, screenX + 2, screenY, 18,
                    22 - shiftdown, tx, 66);
        }
    }

    public final void handleKey(int keyCode) {
        // In state 4 any key returns to state 1, and the key is not otherwise handled.
        if (gameState == 4) {
            nextState = 1;
            resetState();
            return;
        }
        if (keyCode == -6) {
            // Outside state 1, this key acts as fire. In state 1 it opens the pause menu (state
            // 13); the extra items appear when chosenIndex is nonzero.
            if (gameState != 1) {
                firePressed = 1;
            } else {
                nextState = 13;
                resetState();
                if (chosenIndex != 0) {
                    midlet.gameScreen.showPauseMenu(true);
                } else {
                    midlet.gameScreen.showPauseMenu(false);
                }
            }
        }
        if (keyCode == -7 && nextState == 13) {
            resetState();
            handleMenuChoice(0);
        }
        // cheat key sequences toggle the cheat flags
        for (int n = 0; n < 4; n++) {
            // Each cheat sequence has 16 slots in digitTable starting at n*16 and ends at a 0
            // entry. A matching key advances the position; reaching the 0 toggles colorTableA[n]
            // and sets colorTableB[n] to 40. Any other key restarts that sequence, even if it is
            // the sequence's first key.
            if (keyCode == digitTable[keySequenceIndex[n] + (n << 4)]) {
                keySequenceIndex[n]++;
                if (digitTable[keySequenceIndex[n] + (n << 4)] == 0) {
                    keySequenceIndex[n] = 0;
                    colorTableA[n] = 1 - colorTableA[n];
                    colorTableB[n] = 40;
                }
            } else {
                keySequenceIndex[n] = 0;
            }
        }
        // Key codes 48 to 56 are the digit keys. The 2/4/6/8 diamond and key 5 repeat the
        // direction and fire keys. Flags are only set here.
        if (keyCode == 48) {
            key0Pressed = 1;
        }
        if (keyCode == 49) {
            key1Pressed = 1;
        }
        if (keyCode == 51) {
            key3Pressed = 1;
        }
        if (keyCode == 50) {
            upPressed = 1;
        }
        if (keyCode == 52) {
            leftPressed = 1;
        }
        if (keyCode == 53) {
            firePressed = 1;
        }
        if (keyCode == 54) {
            rightPressed = 1;
        }
        if (keyCode == 56) {
            downPressed = 1;
        }
        if (keyCode == -1) {
            upPressed = 1;
        }
        if (keyCode == -2) {
            downPressed = 1;
        }
        if (keyCode == -3) {
            leftPressed = 1;
        }
        if (keyCode == -4) {
            rightPressed = 1;
        }
        if (keyCode == -5) {
            firePressed = 1;
        }
        // In states 7 and 8 any key leaves the screen.
        if (gameState == 7) {
            if (stateEntered == 1) {
                stateEntered = 0;
                flags[7] = 0;
            }
            resetState();
            timer = 10;
            nextState = 0;
            gameState = 0;
        }
        if (gameState == 8) {
            if (stateEntered == 1) {
                stateEntered = 0;
                flags[8] = 0;
            }
            nextState = 2;
        }
    }

    public final void refresh() {
        resetState();
    }

    public final void startOrResume(int option) {
        // Resume is allowed only when hiscoreCount is above 2; otherwise it starts a new game.
        if (this.hiscoreCount <= 2 && option == 1) {
            option = 0;
        }
        if (this.stateEntered == 1) {
            this.stateEntered = 0;
            this.resumeLevel = this.hiscoreCount;
        }
        int n = 0;
        if (this.hiscoreCount > 1) {
            n = 1;
        }
        if (option == 0) {
            this.levelIndex = 0;
            this.nextState = 1;
            this.difficulty = 1;
            this.chosenIndex = 0;
            loadMap();
            this.bossTimer = 0;
        }
        if (n == 1 && option == 1) {
            this.difficulty = this.resumeLevel;
            // resumeLevel counts from 1, so resumeLevel 4 gives levelIndex 3.
            this.levelIndex = this.resumeLevel - 1;
            this.chosenIndex = 0;
            this.doneFlag = 0;
            this.lives = 3;
            this.nextState = 1;
            loadMap();
        }
    }

    public final void handleMenuChoice(int choice) {
        if (this.stateEntered == 1) {
            this.stateEntered = 0;
            this.flags[13] = 0;
        }
        // Menu layout: 0 is resume, 1 and 2 exist only when chosenIndex is nonzero, then options
        // (if optionsItem is set), then the main menu. With chosenIndex set and optionsItem 1,
        // options is item 3 and the main menu is item 4.
        int n = 0;
        if (this.chosenIndex != 0) {
            n += 2;
        }
        if (choice == 0) {
            this.nextState = 1;
            this.midlet.gameScreen.resumeGame();
        }
        if (this.chosenIndex != 0) {
            if (choice == 1) {
                this.lastTrigger = this.chosenIndex;
                this.chosenIndex = 0;
                this.nextState = 6;
                this.midlet.gameScreen.resumeGame();
            }
            if (choice == 2) {
                this.lastTrigger = 0;
                this.nextState = 6;
                this.midlet.gameScreen.resumeGame();
            }
        }
        if (this.optionsItem != 0 && choice == n + 1) {
            this.nextState = 1;
            this.midlet.gameScreen.showOptions(true);
        }
        if (choice == 1 + this.optionsItem + n) {
            this.nextState = 1;
            GameScreen g;
            (g = this.midlet.gameScreen).showMainMenu((g.screenWidth + 120) / 2, g.screenHeight / 2, 150);
        }
    }

    private void swapTileVariants() {
        for (int n = 0; n < 768; n++) {
            byte tile;
            // The tile value is read once before any write, so each cell swaps only once per pass
            // (46 and 52, 47 and 53); re-testing the written value would swap it straight back.
            // Two calls restore the original map.
            if ((tile = tiles[n]) == 46) {
                tiles[n] = 52;
            }
            if (tile == 47) {
                tiles[n] = 53;
            }
            if (tile == 52) {
                tiles[n] = 46;
            }
            if (tile == 53) {
                tiles[n] = 47;
            }
            // Clip flags follow the original value, so cells that have just become 52 or 53 get 3
            // and cells that have just become 46 or 47 get 20.
            if (tile == 46 || tile == 47) {
                clipFlags[n] = 3;
            }
            if (tile == 52 || tile == 53) {
                clipFlags[n] = 20;
            }
        }
    }

    private void setPendingAction(int code, int timer) {
        this.actionParam = timer;
        this.actionTimer = 20;
        this.hitCount = code;
        this.allowPass = 0;
    }

    private void processPendingAction() {
        // Code 1 undoes the tile swap that moveSprite made when it queued this action, so the map
        // returns to its earlier layout.
        if (this.hitCount == 1) {
            swapTileVariants();
            spawnParticles(altTileA[0] * 22 - 5, (altTileB[0] + 1) * 22, 32, 50);
        }
        if (this.hitCount == 2) {
            spawnParticles(altTileA[1] * 22 - 5, (altTileB[1] + 1) * 22, 32, 50);
        }
        if (this.hitCount == 3) {
            altTileA[2] = this.savedCol;
            altTileB[2] = this.modeByte;
            setTileCell(altTileA[2] * 22, altTileB[2] * 22, 22, 20);
            moverOffsetX[2] = 0;
            moverOffsetY[2] = 0;
            moverTimer[2] = 0;
            this.activeMoverIndex = 1;
        }
        if (this.hitCount == 4) {
            spawnParticles(altTileA[0] * 22 - 5, (altTileB[0] + 1) * 22, 32, 50);
            if (this.bombCount != 0) {
                moverOffsetX[1] = 0;
                moverOffsetY[1] = 0;
            }
            this.bombCount = 0;
        }
        // Cleared after every run so an action cannot fire twice; moveSprite runs any pending
        // action before queueing a new one, so none is dropped.
        this.hitCount = 0;
    }

    private void cancelMove() {
        removeSpritesOfType(9);
        actorKind[2] = -1;
        this.activeMoverIndex = 1;
        this.hitCount = 0;
    }

    private void moveSprite(int mover, int moverparam) {
        // A move starts only when the mover is idle and moverparam is 5. Setting moverTimer to 10
        // below marks it busy.
        if (moverTimer[mover] == 0 && moverparam == 5) {
            this.timer = 10;
            int tx = altTileA[mover];
            int ty = altTileB[mover];
            loadTile(tx, ty);
            if (mover == 0) {
                if (this.actionCode == 49) {
                    spawnParticles(altTileA[0] * 22 - 5, (altTileB[0] + 1) * 22, 32, 50);
                    processPendingAction();
                    this.cellIndex2 = altTileA[0] + (altTileB[0] << 5);
                    setPendingAction(1, 10);
                    swapTileVariants();
                    return;
                }
                if (this.actionCode == 28) {
                    spawnParticles(altTileA[0] * 22 - 5, (altTileB[0] + 1) * 22, 32, 50);
                    processPendingAction();
                    setPendingAction(4, 20);
                    return;
                }
            }
            if (mover == 1) {
                if (this.actionCode == 50) {
                    spawnParticles(altTileA[1] * 22 - 5, (altTileB[1] + 1) * 22, 32, 50);
                    processPendingAction();
                    setPendingAction(2, 20);
                    return;
                }
                if (this.actionCode == 51) {
                    // Code 51 acts only while actor 2 is present, but it always ends the move.
                    if (actorKind[2] != -1) {
                        spawnParticles(altTileA[2] * 22, (altTileB[2] + 1) * 22, 22, 44);
                        processPendingAction();
                        this.activeMoverIndex = 2;
                        setPendingAction(3, 45);
                        // Actor 2's cell is saved here so that pending action 3 can put it back
                        // with tile 22 and clip flags 20.
                        this.savedCol = altTileA[2];
                        this.modeByte = altTileB[2];
                        setTileCell(altTileA[2] * 22, altTileB[2] * 22, 22, 0);
                    }
                    return;
                }
            }
            direction = actorVariant[mover];
            // When facing direction 3, the cell two rows above is also loaded; code 15 there opens
            // a message instead of moving.
            if (direction == 3) {
                loadTile(altTileA[mover], altTileB[mover] - 2);
                if (this.actionCode == 15) {
                    this.mapCursorX = keyMap[(chosenIndex << 2) + this.loadTimer];
                    this.messageMode = 0;
                    this.nextState = 4;
                    return;
                }
            }
            int sx = altTileA[mover] + deltaX[direction];
            int sy = altTileB[mover] + deltaY[direction];
            // the two movers face each other: swap them
            if (altTileA[1 - mover] == sx && altTileB[1 - mover] == sy) {
                actorVariant[mover] = (byte) ((actorVariant[mover] + 2) & 3);
                actorVariant[1 - mover] = actorVariant[mover];
                layerA[0] = altTileA[1];
                layerA[1] = altTileA[0];
                layerB[0] = altTileB[1];
                layerB[1] = altTileB[0];
                this.allowPass = 1;
                return;
            }
            // A pending hold takes this input and clears the hold, without moving.
            if (mover == 0 && this.holdTimerA > 0) {
                this.holdTimerA = 0;
                return;
            }
            if (mover == 1 && this.holdTimerB > 0) {
                this.holdTimerB = 0;
                return;
            }
            // Moving into a mover whose eventTimers has bit 0 set stores that mover's index and
            // the direction as a hold, and the move does not start.
            if (findMoverAt(altTileA[mover] + deltaX[direction],
                    altTileB[mover] + deltaY[direction]) > 0 && (eventTimers[foundIndex] & 1) == 1) {
                if (mover == 0) {
                    this.holdTimerA = this.foundIndex;
                    this.holdDir1 = direction;
                }
                if (mover == 1) {
                    this.holdTimerB = this.foundIndex;
                    this.holdDir2 = direction;
                }
                return;
            }
            int source = mover;
            int sprite = 3;
            int sprite_type = 29;
            if (source == 0) {
                sprite = 3;
                sprite_type = 29;
            }
            if (source == 1) {
                sprite = 4;
                sprite_type = 30;
            }
            if (source == -1) {
                sprite = 4;
                sprite_type = 31;
                source = 1;
            }
            // Mover 0 uses actor slot 3 with type 29 and mover 1 uses slot 4 with type 30. A trail
            // sprite is added only while that slot is free (-1).
            if (actorKind[sprite] == -1) {
                int n = 0;
                // The sprite pool has 90 entries and -1 marks a free one. When the pool is full,
                // only a message is printed and nothing is added.
                while (true) {
                    if (n >= 90) {
                        System.out.println("need MAXSPRITES to be bigger");
                        break;
                    }
                    if (spriteType[n] == -1) {
                        int tx2 = altTileA[source];
                        int ty2 = altTileB[source];
                        altTileA[sprite] = (byte) tx2;
                        altTileB[sprite] = (byte) ty2;
                        actorVariant[sprite] = actorVariant[source];
                        moverOffsetX[sprite] = 0;
                        moverOffsetY[sprite] = 0;
                        moverTimer[sprite] = 0;
                        actorKind[sprite] = (byte) sprite_type;
                        eventArgs[sprite] = 0;
                        actorAnim[sprite] = 0;
                        eventTimers[sprite] = 100;
                        actorType[sprite] = 0;
                        entityX[n] = tx2 * 22;
                        entityY[n] = ty2 * 22;
                        spriteType[n] = 29;
                        entityId[n] = sprite;
                        entityCounter[n] = 15;
                        entityDepth[n] = ty2 * 22;
                        break;
                    }
                    n++;
                }
            }
            if (mover == 0) {
                this.flashA = 1;
            }
            if (mover == 1) {
                this.flashB = 1;
            }
            moverTimer[mover] = 10;
        }
    }

    private void spawnParticles(int tx, int ty, int width, int height) {
        int tw = width - 11;
        int tw2 = tw >> 1;
        int th = height - 8;
        int th2 = th >> 1;
        int tx2 = tx + tw2;
        int ty2 = ty - th2;
        int ty22 = ty2 - 8;
        // All particles share depth ty, the base line given by the caller.
        for (int n = 0; n < particleCount; n++) {
            // nextInt() may be negative, so the remainder spreads both ways around the centre.
            // With width 32, tw2 is 10 and x lands within tx+10 plus or minus 9. Width or height
            // too small to make tw2 or th2 positive (width under 13, height under 10) makes the
            // remainder divide by zero.
            int x = tx2 + (this.random.nextInt() % tw2);
            int y = ty22 + (this.random.nextInt() % th2);
            int depth = ty;
            int x2 = x;
            int y2 = y;
            int depth2 = depth;
            int n2 = 0;
            while (true) {
                if (n2 >= 90) {
                    System.out.println("need MAXSPRITES to be bigger");
                    break;
                }
                if (spriteType[n2] == -1) {
                    entityX[n2] = x2;
                    entityY[n2] = y2;
                    spriteType[n2] = 25;
                    // The id ends up between 0 and 4, because the remainder lies in -2..2.
                    entityId[n2] = 2 + (this.random.nextInt() % 3);
                    entityDepth[n2] = depth2;
                    break;
                }
                n2++;
            }
        }
    }

    private void spawnEffect(int tx, int ty) {
        for (int n = 0; n < 90; n++) {
            if (spriteType[n] == -1) {
                entityX[n] = tx;
                entityY[n] = ty;
                spriteFrame[n] = 0;
                spriteType[n] = 23;
                // The depth is 11 px below the top, the middle of a 22-px cell.
                entityDepth[n] = ty + 11;
                return;
            }
        }
        System.out.println("need MAXSPRITES to be bigger");
    }

    private void runScriptStep(int listener) {
        if (moverTimer[listener] == 0) {
            // labelBytes is a script and bossTimer is its read position. The caller must not call
            // this while bossTimer is -1, because that would read index -1. A byte that matches no
            // command is used up and ignored.
            this.command = labelBytes[this.bossTimer];
            this.bossTimer++;
            // 99 is followed by a command and an argument. A run of 99 records is gathered into
            // one queue started by startQueue(0).
            if (this.command == 99) {
                this.command = labelBytes[this.bossTimer];
                this.bossTimer++;
                this.commandArg = labelBytes[this.bossTimer];
                this.bossTimer++;
                startQueue(0);
                queueMove(this.command, this.commandArg);
                while (labelBytes[this.bossTimer] == 99) {
                    this.bossTimer++;
                    this.command = labelBytes[this.bossTimer];
                    this.bossTimer++;
                    this.commandArg = labelBytes[this.bossTimer];
                    this.bossTimer++;
                    queueMove(this.command, this.commandArg);
                }
                // Command is reset after each handled case so that no later test matches it.
                this.command = 0;
            }
            if (this.command == 98) {
                this.actionTimer2 = 40;
                this.command = 0;
            }
            if (this.command == 97) {
                this.alertLevel = 1;
                this.command = 0;
            }
            if (this.command == 96) {
                // Pixel (88, 396) is cell (4, 18). The tile becomes 16 and its clip flags are left
                // unchanged.
                setTileCell(88, 396, 16, -1);
                this.command = 0;
            }
            if (this.command == 95) {
                moverTimer[0] = 11;
                this.command = 0;
            }
            // -1 ends the script. -2 also ends it, after opening message 98 in message mode 1.
            if (this.command == -1) {
                this.command = 0;
                this.bossTimer = -1;
            }
            if (this.command == -2) {
                this.mapCursorX = 98;
                this.messageMode = 1;
                this.nextState = 4;
                this.command = 0;
                this.bossTimer = -1;
            }
        }
    }

    private void resetPlayerState(int index, int respawn) {
        // A life is lost only when neither respawn countdown is running and cheat flag 0 is off,
        // so a second death during a countdown costs nothing.
        if (this.doorTimer + this.exitTimer == 0 && colorTableA[0] == 0) {
            this.lives--;
        }
        int waitTime = 40;
        // With no lives left, the wait is 1 tick instead of 40.
        if (this.lives == 0) {
            waitTime = 1;
        }
        if (index == 0) {
            this.doorTimer = waitTime;
            this.holdTimer1 = 0;
            this.holdTimerA = 0;
        }
        if (index == 1) {
            this.exitTimer = waitTime;
            this.holdTimer2 = 0;
            this.holdTimerB = 0;
        }
        if (respawn != 0) {
            // The old cell is cleared before the mover returns to its spawn cell, and the new cell
            // is marked after it.
            clearTile(-1, altTileA[index], altTileB[index]);
            moverTimer[index] = 0;
            moverOffsetX[index] = 0;
            moverOffsetY[index] = 0;
            altTileA[index] = spawnX[index];
            altTileB[index] = spawnY[index];
            markTile(altTileA[index], altTileB[index]);
        }
    }
}
