/*
 * Runs a two-character grid puzzle game on a 32 by 24 tile room and holds all world, entity, menu
 * and save state in one object. The constructor loads images, messages, the tile conversion tables
 * and the saved record. startGame and room changes call loadMap, which decodes a run-length room
 * and turns tile codes into entity slots and movers. update advances one frame per call and
 * switches states through nextState, while draw paints the frame and also changes tiles and slots.
 * Key events only set flags that update reads, and tiles with tileFlags (low six bits a cell type,
 * bit 64 occupied) are shared across the methods.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Holds the world state for one game session: screen-sized tile grid, per-entity arrays, message
 * table, conversation tables and the saved progress record. The constructor builds all of it for a
 * given screen size.
 *
 * Holds the state of the current room: a 32 by 24 tile grid (768 cells, row-major), the player,
 * the objects and the input flags.
 *
 * One frame of play per update() call. The map is 32 cells wide and 768 cells long. Positions are
 * in pixels at 22 per cell. Entities live in 90 fixed slots.
 *
 * Holds world, entity and menu state and paints it through MIDP Graphics.
 *
 * Game state and logic for a 32x24 grid of 22-px cells, with a pool of 90 sprites.
 */
public final class GameWorld {

    /**
     * Length of every per-mover array. moverCount starts at 6 and grows by one per addMover call,
     * so a room has indices 6 to 39 for tile-spawned movers.
     */
    private static final int MAX_ACTORS = 40;
    /**
     * Length of spawnX, spawnY, trailX and trailY. initMover records a spawn cell only for movers
     * 0 to 2, and trails are kept only for movers 0 and 1.
     */
    private static final int MAX_PAGES = 3;
    /**
     * Length of the dialog queue arrays dialogVoice and dialogState.
     */
    private static final int DIALOG_SLOTS = 20;
    /**
     * switchGroups and previousSwitchGroups get NUM_KEYS + 2 = 6 entries, one per group id that
     * tile-spawned plates, holes and gates name in entityId.
     */
    private static final int NUM_KEYS = 4;
    /**
     * Byte length of each conversion table in the conv resource. Raw tile codes index these
     * tables, so each decoded code must stay below it.
     */
    private static final int MAX_CONV = 110;
    /**
     * Size of the message table; ids 0 to 116 are referenced by number throughout the class.
     */
    private static final int MAX_MSGS = 117;
    /**
     * animPhases gets five entries, but update advances only the first three.
     */
    private static final int NUM_ANIM_PHASES = 4;
    /**
     * Byte length of the saved record. Byte 4 holds the best progress, and the constructor sets
     * the other defaults.
     */
    private static final int SAVE_SIZE = 10;

    /**
     * Byte offset of each room inside the map resource, one entry per room 0 to 17. loadMap skips
     * straight to mapOffsets[currentRoom], so room 1's data starts at byte 386.
     */
    private static final long[] mapOffsets = {
        0L, 386L, 553L, 744L, 951L, 1232L, 1468L, 1712L, 1931L, 2106L,
        2404L, 2762L, 3091L, 3422L, 3885L, 4343L, 4852L, 5310L
    };
    /**
     * Menu selection bytes: draw and handleKeyPressed use entry 7 for the pause screen and entry 8
     * for the exit prompt, and handleMenuChoice clears entry 13.
     */
    private byte[] flags;
    // key input flags
    private int keyUp = 0;
    private int keyDown = 0;
    private int keyLeft = 0;
    private int keyRight = 0;
    private int firePressed = 0;
    /**
     * Key 0. In state 1 it reverses the facing of the character not being controlled.
     */
    private int keyTurn = 0;
    /**
     * Key 1 asks update to swap control between the two characters.
     */
    private int keySwap = 0;
    /**
     * Key 3, treated the same as keySwap.
     */
    private int keySwapAlt = 0;
    /**
     * The state being run; update copies it from nextState at the top of a call.
     */
    private int gameState;
    /**
     * Requested state. Within update the change takes effect only at the start of the next call,
     * so update finishes its frame in the state it began in.
     */
    private int nextState;
    /**
     * 1 on the first frame after a state change. Each state's first-time setup runs while it is 1
     * and then sets it back to 0.
     */
    private int stateEntered;
    /**
     * Frame delay between accepted inputs in state 1. It counts down once per frame and keys are
     * read only at 0. Moves set it to 2, fire and swaps to 10, turning to 4, and entering the
     * state to 15.
     */
    private int timer;
    /**
     * When nonzero, the pause menu has an options item, and handleMenuChoice shifts the main-menu
     * item number by this value.
     */
    private int optionsItem;
    private int cameraY2;
    /**
     * Open only between openRecordStore and closeRecordStore; the constructor and saveGame pair
     * the two in try/finally.
     */
    private RecordStore recordStore;
    /**
     * Bytes written to record 1 of the record store.
     */
    private byte[] saveData;
    private Random random;
    private Image overlayImage;
    /**
     * Slot index shared by the update and draw loops. drawSprite writes entityDepth at this index,
     * so it must be called only while the draw loop has it pointing at the slot being drawn.
     */
    private int entityIndex;
    private Image spriteImage;
    /**
     * Tile atlas of 22 by 22 px cells, 11 per row: tile code n sits at column n % 11, row n / 11.
     */
    private Image backgroundImage;
    /**
     * The three enemy sheets are loaded lazily on entering state 1, one chosen by room, and kept
     * afterwards.
     */
    private Image enemyImage;
    private Image trioImage;
    private Image weevilImage;
    /**
     * Scratch drawing position. drawWeevil and drawSprite read or write it, so the order of
     * assignments before those calls matters.
     */
    private int screenX;
    private int screenY;
    private int screenWidth;
    private int screenHeight;
    /**
     * Frame counter advanced by draw in states 1, 4, 5 and 7. Blinking, bobbing and particle
     * spawning key off its low bits.
     */
    private int animTotal;
    private Image hudImage;
    /**
     * Scratch index shared by loadMap, update and draw; its value is not kept from one method to
     * the next.
     */
    private int loopIndex;
    /**
     * 832 cells make 26 rows of 32, and loadMap fills the first 768. With the camera at the bottom
     * edge the draw loop reads past row 23: on a 320 px high screen it starts at row 9, draws 16
     * rows and ends on row 24.
     */
    private byte[] tiles;
    /**
     * Per-cell flags parallel to tiles. The low six bits are a cell type, and bit 64 marks a cell
     * occupied by a mover.
     */
    private byte[] tileFlags;
    /**
     * Lives in the current room, from 3 down to 0. Each room load and each extendTime call refill
     * it to 3.
     */
    private int livesLeft;
    // sprites
    private int[] entityX;
    private int[] entityY;
    /**
     * Slot kind, -1 for a free slot. This array and entityDepth have a 91st entry so the depth
     * sort can compare slot 89 with slot 90.
     */
    private byte[] spriteType;
    private byte[] spriteFrame;
    /**
     * Per-slot argument whose meaning depends on spriteType: a mover index, a switch group, an
     * animation phase, a door room or a particle age.
     */
    private int[] entityId;
    /**
     * Per-slot counter: plate state, gate ramp from 0 to 256, or shot lifetime.
     */
    private int[] entityCounter;
    /**
     * Draw-order key. draw sorts slots ascending by it every frame, so lower values are painted
     * first and appear behind.
     */
    private int[] entityDepth;
    /**
     * 0 is the hub room that holds the doors; 1 to 17 are the playable rooms.
     */
    private int currentRoom;
    /**
     * Cell of the exit tile (code 75) in the current room; exitX is -1 when the room has none.
     */
    private int exitX;
    private int exitY;
    // Tiles needed to cover the screen, with a margin
    private int viewCols;
    private int viewRows;
    /**
     * Y cursor for menu text: drawMenuLine moves it down 22 px per line and advanceTextLine 5 px.
     */
    private int textY;
    /**
     * Message id shown by the state-4 box.
     */
    private int boxMessageId;
    /**
     * Scratch loop index for the draw loop's columns and for the HUD icons.
     */
    private int hudIndex;
    /**
     * World pixel points under a character's feet. drawSelection turns them into the one or two
     * cells to re-cover.
     */
    private int hitTop;
    private int hitLeft;
    private int endX;
    /**
     * Twenty-step vertical bob curve read as bobOffsets[animTotal % 20], so one cycle lasts 20
     * frames. Callers shift it right by one for half amplitude.
     */
    private int[] bobOffsets;
    /**
     * Result of the last manhattanDistance call.
     */
    private int lastDistance;
    /**
     * Position reached in each of the four key sequences.
     */
    private int[] keySequenceIndex;
    /**
     * Four key sequences of 16 entries each, each ended by a 0 entry.
     */
    private static int[] cheatKeyCodes;
    /**
     * Toggled by the key sequences: entry 0 stops life loss in killPlayer, entry 1 stops the room
     * clock, and entry 3 walks through the message and dialog id lists.
     */
    private int[] cheatFlags;
    private int[] cheatTimers;
    /**
     * Highest progress ever reached. It is read from byte 4 of the save record and written back
     * when beaten.
     */
    private int bestProgress;
    private int resumeLevel;
    /**
     * Frames left in the current second of the room clock.
     */
    private int clockTick;
    private int minutes;
    private int seconds;
    // script commands
    private int command;
    private int commandArg;
    /**
     * Mover index of the slot being drawn, used as scratch in draw.
     */
    private int actorIndex;
	// Rectangles as x, y, width, height (four bytes each) cleared when a boss is hit.
    private byte[] areaRects;
    /**
     * Message ids for wall inscriptions, four per room, indexed by (currentRoom << 2) plus the
     * flags of the inscription cell.
     */
    private int[] inscriptionIds;
    /**
     * 1 after player 0 steps toward a type-20 cell. draw then uses a fixed bobbing pose, and
     * resting on any other cell type clears it.
     */
    private int specialPose;
    /**
     * Blink frames after a hit for player 0 and player 1. While either is nonzero killPlayer takes
     * no life, and reaching 0 counts as a wake in update's game-over check.
     */
    private int respawnTimerA;
    private int respawnTimerB;
    /**
     * Cell index of player 0 when the tile swap was started. A boss hit in room 17 writes tile 22
     * there.
     */
    private int swapCell;
    /**
     * Number shown on screen for the pending action; update paces its countdown.
     */
    private int actionCountdown;
    private int actionTimer;
    /**
     * Active timed action, 0 for none. Player 0 starts 1 and 4 and player 1 starts 2 and 3; action
     * 3 hands control to mover 2.
     */
    private int pendingAction;
    /**
     * Frames of screen shake left. update times room 8 and room 17 events to particular counts.
     */
    private int shakeTimer;
    /**
     * Stage of the room-8 boss: 0 inactive, 1 to 3 fighting, 4 defeated.
     */
    private int bossStage;
    /**
     * 0 or 1, the character the room-8 boss chases. Each hit check flips it.
     */
    private int bossTarget;
    /**
     * Hits a boss can still take before its next stage or defeat; the HUD bar width grows with it.
     */
    private int barLength;
    /**
     * Frames during which a boss ignores hits and blinks.
     */
    private int cooldown;
    /**
     * Horizontal draw offset for the room-8 boss. It is set to -176 at each new stage and raised
     * by 4 per frame until 0, so the boss slides in over 44 frames and holds still meanwhile.
     */
    private int animOffset;
    /**
     * Cell of mover 2 when player 1 took control of it; processPendingAction code 3 restores it.
     */
    private byte savedCol;
    private byte savedRow;
    /**
     * Facing used by handleFire; it indexes deltaX and deltaY.
     */
    private int direction;
    /**
     * Step per facing: 0 right, 1 down, 2 left, 3 up, the same numbering actorVariant uses.
     */
    private int[] deltaX;
    private int[] deltaY;
    /**
     * Particles spawned per spawnParticles call.
     */
    private int particleCount;
    /**
     * Cell of the last drawn kind-26 mover, used for the room-17 edge bars.
     */
    private int enemyX;
    private int enemyY;
    /**
     * 1 while the uncontrolled character follows the controlled one.
     */
    private int followEnabled;
    /**
     * Mover currently driven by keys: 0 or 1 for the characters, or 2 while player 1 controls
     * mover 2.
     */
    private int activeMoverIndex;
    /**
     * Set by updateMover when the requested step was refused; the patrol cases turn on it.
     */
    private int blockedFlag;
    /**
     * actorKind of the mover being updated, read by checkCollision.
     */
    private int moverKind;
    /**
     * Index of the mover drawn as held by player 0 or player 1, or 0 for none.
     */
    private int holdA;
    private int holdB;
    /**
     * Mover gripped by player 0 or player 1, or 0. While it is set, the character faces holdDirA
     * or holdDirB and slideMover drags the gripped mover along.
     */
    private int gripTargetA;
    private int gripTargetB;
    private int holdDirA;
    private int holdDirB;
    /**
     * 1 from a shot until the character next comes to rest; it selects the firing body row.
     */
    private int firePoseA;
    private int firePoseB;
    /**
     * 0 none, 1 waiting for the two characters to meet, 2 player 1 carried by player 0.
     */
    private int carryState;
    /**
     * 1 sends play back to the hub room when the dialog closes.
     */
    private int dialogFlag;
    /**
     * Speaker and message id of each queued dialog line.
     */
    private byte[] dialogVoice;
    private byte[] dialogState;
    /**
     * Number of queued lines left; the last one closes the dialog.
     */
    private int dialogCount;
    /**
     * Outputs of loadTile: cellCode is the tile, cellFlags the raw flag byte, and loadResult the
     * cell type folded with occupancy (1 when blocked).
     */
    private int cellCode;
    private int loadResult;
    private int cellFlags;
	// Target tile of the last collision check.
    private int targetX;
    private int targetY;
    // camera position
    private int cameraX;
    private int cameraY;
    /**
     * Atlas cell of the tile being drawn.
     */
    private int atlasCol;
    private int atlasRow;
    /**
     * Room entered through each door tile of the hub, in the row-major order loadMap meets door
     * tiles. addHubDoor and setHubDoor each consume one entry per door.
     */
    private int[] doorRooms;
    /**
     * Room the game came from. The hub places the characters at that room's door.
     */
    private int previousRoom;
    /**
     * Maps from raw tile code to drawn tile and to initial cell flags, loaded from the conv
     * resource.
     */
    private byte[] tileBaseMap;
    private byte[] tileFlagMap;
    /**
     * Running phases from 0 to 255 for animated tiles. Slot type 2 reads the phase named by its
     * entityId.
     */
    private int[] animPhases;
    /**
     * Per group, 1 when every plate or hole of that group is satisfied this frame.
     */
    private int[] switchGroups;
    private int[] previousSwitchGroups;
    // actors: tile coordinates, pixel offsets and state
    private byte[] moverX;
    private byte[] moverY;
    private int[] moverOffsetX;
    private int[] moverOffsetY;
    /**
     * Facing for characters (0 right, 1 down, 2 left, 3 up), and also the patrol direction of
     * enemies.
     */
    private byte[] actorVariant;
    /**
     * Frames left in the current step. Nonzero means the mover is sliding or pausing and ignores
     * new commands.
     */
    private byte[] moverTimer;
    /**
     * Respawn cell for each character and for mover 2.
     */
    private byte[] spawnX;
    private byte[] spawnY;
    /**
     * Cell the following character walks toward: trailX[1] for mover 0 and trailX[0] for mover 1.
     */
    private byte[] trailX;
    private byte[] trailY;
    /**
     * Kind of each mover, -1 when inactive; findMoverAt and the shot checks skip -1.
     */
    private byte[] actorKind;
    /**
     * 1 while a block stands on its matching hole; draw sinks it by 4 px.
     */
    private byte[] onPlate;
    /**
     * Walk frame 0 to 7. draw shifts it right by one and folds 3 to 1, so poses run 0, 1, 2, 1.
     */
    private byte[] actorAnim;
    /**
     * Consecutive blocked steps for some enemies, or an axis-change flag for the room-8 boss.
     */
    private byte[] actorType;
    /**
     * Behaviour bits: 1 can be gripped or pushed, 2 hits characters on its target cell, 4 may
     * enter type-20 cells, 32 may enter other cells, 64 ignores occupancy and does not mark it, 8
     * and 16 choose the turn on blocking. For example 36 = 32 + 4 lets the characters enter both
     * cell groups, and 33 = 32 + 1 is a pushable block.
     */
    private byte[] moverFlags;
    /**
     * Next free mover index for addMover; findMoverAt scans the indices below it.
     */
    private int moverCount;
    /**
     * Items carried in the current room, cleared by loadMap. The three key flags are picked up and
     * spent by player 1 only.
     */
    private int hasTalisman;
    private int hasKeyC;
    private int hasKeyA;
    private int hasKeyB;
    /**
     * Next doorRooms entry, reset before each loadMap pass.
     */
    private int sequenceIndex;
    /**
     * Count of tile-38 cells, used to number them in their flags.
     */
    private int markerCount;
    /**
     * Next room to clear. Rooms below it are done, and their hub doors stand open.
     */
    private int progress;
    /**
     * Room to switch to, or -1. Any other value makes update go through state 6 to load it.
     */
    private int pendingRoom;
    /**
     * Body row used while holding, indexed by facing.
     */
    private int[] holdBodyRows;
    /**
     * Read position in scriptBytes, or -1 when no script runs.
     */
    private int scriptPosition;
    private byte[] scriptBytes;
    /**
     * Set once the open-exit dialog has been queued.
     */
    private int doneFlag;
    /**
     * Two bytes per room: minutes, then seconds of the room clock.
     */
    private byte[] roomTimeLimits;
    /**
     * 1 while the room-17 boss rests on tile 52 or 53; only then can shots hurt it.
     */
    private int bossVulnerable;
    /**
     * Result of findMoverAt, left in this field for the caller.
     */
    private int foundIndex;
    private String[] messages;
    private int messageIndex;
    /**
     * Graphics of the frame being drawn. draw sets it at its top, and drawImageClipped uses it.
     */
    private Graphics g;
    private int[] clipBuffer;
    /**
     * Position reached in cheatMessageIds or cheatDialogIds while cheat flag 3 is on.
     */
    private int cheatIndex;
    private int[] cheatMessageIds;
    private int[] cheatDialogIds;
    /**
     * Nonzero once updateMover has handled the exit cell in this room.
     */
    private byte exitHandled;
    /**
     * Owning MIDlet, used for sound, the game screen and image loading.
     */
    private GameMIDlet midlet;

    static {
        // Digit key codes ('1'..'9'), in groups of 16 entries
        int[] codes = new int[64];
        // Sequence 0 is entries 0 to 13, fourteen keys. Sequences 1 to 3 share its first eight
        // keys and differ in the last six, so one stream of key presses can advance several
        // sequences at once.
        codes[0] = 49;
        codes[1] = 50;
        codes[2] = 51;
        codes[3] = 54;
        codes[4] = 57;
        codes[5] = 56;
        codes[6] = 55;
        codes[7] = 52;
        codes[8] = 49;
        codes[9] = 50;
        codes[10] = 51;
        codes[11] = 49;
        codes[12] = 50;
        codes[13] = 51;
        codes[16] = 49;
        codes[17] = 50;
        codes[18] = 51;
        codes[19] = 54;
        codes[20] = 57;
        codes[21] = 56;
        codes[22] = 55;
        codes[23] = 52;
        codes[24] = 52;
        codes[25] = 53;
        codes[26] = 54;
        codes[27] = 52;
        codes[28] = 53;
        codes[29] = 54;
        codes[32] = 49;
        codes[33] = 50;
        codes[34] = 51;
        codes[35] = 54;
        codes[36] = 57;
        codes[37] = 56;
        codes[38] = 55;
        codes[39] = 52;
        codes[40] = 55;
        codes[41] = 56;
        codes[42] = 57;
        codes[43] = 55;
        codes[44] = 56;
        codes[45] = 57;
        codes[48] = 49;
        codes[49] = 50;
        codes[50] = 51;
        codes[51] = 54;
        codes[52] = 57;
        codes[53] = 56;
        codes[54] = 55;
        codes[55] = 52;
        codes[56] = 51;
        codes[57] = 54;
        codes[58] = 57;
        codes[59] = 51;
        codes[60] = 54;
        codes[61] = 57;
        // The table is built in a local array and stored with one assignment, so cheatKeyCodes is
        // only set once every entry is written.
        cheatKeyCodes = codes;
    }

    public GameWorld(GameMIDlet midlet, int width, int height) {
        bobOffsets = new int[]{2, 1, 1, 0, 0, 0, 0, 1, 1, 2, 3, 4, 4, 5, 5, 5, 5, 4, 4, 3};
        keySequenceIndex = new int[4];
        cheatFlags = new int[4];
        cheatTimers = new int[4];
        // Eight rectangles of four bytes each. Rectangle n starts at byte n * 4, and update reads
        // it with barLength as n.
        areaRects = new byte[]{18, 5, 4, 5, 13, 18, 4, 4, 7, 2, 3, 2, 18, 12, 4, 5, 6, 10, 2, 5, 13, 5, 2, 4, 11,
                13, 4, 4, 23, 10, 7, 3};
        // 33 entries: rooms 0 to 7 use four each, and room 8 uses one.
        inscriptionIds = new int[]{66, 0, 0, 0, 68, 67, 70, 111, 76, 77, 80, 0, 69, 67, 78, 79, 71, 72, 0, 0, 77, 74, 0, 0,
                75, 73, 0, 0, 0, 0, 0, 0, 81};
        deltaX = new int[]{1, 0, -1, 0};
        deltaY = new int[]{0, 1, 0, -1};
        // 17 entries, one per hub door tile in scan order.
        doorRooms = new int[]{17, 14, 12, 11, 10, 9, 5, 13, 6, 7, 15, 3, 4, 1, 2, 8, 16};
        holdBodyRows = new int[]{16, 25, 16, 25};
        // Entry points set in this class (0, 31, 72, 101, 121, 144, 151 and 158) begin at the
        // start or just after a -1 or -2 terminator. Bytes 1 to 5 pass through as movement and
        // fire commands. 99 plus speaker and id queues a dialog line, 98 shakes, 97 starts the
        // boss, 96 places a tile, and 95 pauses mover 0 for 11 frames.
        scriptBytes = new byte[]{
                1, 1, 1, 1, 1, 99, 0, 15, 4, 4,
                2, 2, 2, 2, 99, 0, 16, 99, 0, 17,
                3, 3, 3, 3, 3, 1, 1, 99, 0, 18,
                -1, 2, 98, 2, 2, 99, 1, 26, 99, 0,
                27, 3, 3, 99, 3, 28, 99, 0, 29, 99,
                4, 30, 99, 5, 31, 99, 3, 32, 99, 0,
                33, 99, 3, 34, 99, 0, 35, 99, 4, 36,
                97, -1, 99, 1, 19, 99, 0, 20, 95, 95,
                95, 99, 2, 21, 95, 96, 95, 95, 99, 1,
                22, 99, 0, 23, 99, 1, 24, 99, 0, 25,
                -1, 95, 99, 2, 40, 99, 1, 41, 99, 2,
                42, 99, 0, 43, 99, 1, 44, 99, 0, 45,
                -1, 95, 95, 95, 99, 1, 109, 99, 0, 46,
                99, 1, 47, 99, 0, 48, 99, 1, 49, 1,
                1, 1, 1, -2, 95, 95, 95, 99, 4, 82,
                -1, 95, 95, 95, 99, 5, 83, -1, 95, 95,
                95, 99, 0, 37, 99, 1, 38, 99, 0, 39,
                -1};
        // Room 5 reads entries 10 and 11 and gets 1 minute 50 seconds. Room 0's 0:00 is not
        // counted down, because the clock stops in room 0.
        roomTimeLimits = new byte[]{
                0, 0, 3, 20, 3, 10, 3, 20, 3, 40,
                1, 50, 3, 40, 2, 20, 5, 0, 3, 10,
                4, 40, 3, 30, 3, 20, 4, 30, 5, 0,
                7, 10, 15, 0, 15, 0};
        clipBuffer = new int[]{1, 2, 3, 2, 3, 2, 3, 2, 5, 3, 2, 3, 2, 3, 2, 3, 2, 5, 2};
        // The trailing -1 ends the list, in this table and in cheatDialogIds.
        cheatMessageIds = new int[]{66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 88, 89, 90, 91, 92,
                93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 111, -1};
        cheatDialogIds = new int[]{15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35,
                36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
                62, 63, 64, 65, 82, 83, 86, 87, 109, -1};
        this.midlet = midlet;
        screenWidth = width;
        screenHeight = height;
        // 15 bytes, of which this class uses entries 7, 8 and 13.
        flags = new byte[5 * 3];
        gameState = 0;
        stateEntered = 1;
        optionsItem = 1;
        cameraY2 = 1;
        recordStore = null;
        saveData = new byte[SAVE_SIZE];
        overlayImage = null;
        tiles = new byte[832];
        tileFlags = new byte[832];
        // Entity slots are reused rather than allocated; a slot with spriteType -1 is free.
        entityX = new int[90];
        entityY = new int[90];
        spriteType = new byte[91];
        spriteFrame = new byte[90];
        entityId = new int[90];
        entityCounter = new int[90];
        entityDepth = new int[91];
        // Six particles per burst unless a caller changes the count around a call.
        particleCount = 6;
        dialogVoice = new byte[DIALOG_SLOTS];
        dialogState = new byte[DIALOG_SLOTS];
        tileBaseMap = new byte[MAX_CONV];
        tileFlagMap = new byte[MAX_CONV];
        animPhases = new int[NUM_ANIM_PHASES + 1];
        switchGroups = new int[NUM_KEYS + 2];
        previousSwitchGroups = new int[NUM_KEYS + 2];
        moverX = new byte[MAX_ACTORS];
        moverY = new byte[MAX_ACTORS];
        moverOffsetX = new int[MAX_ACTORS];
        moverOffsetY = new int[MAX_ACTORS];
        actorVariant = new byte[MAX_ACTORS];
        moverTimer = new byte[MAX_ACTORS];
        spawnX = new byte[MAX_PAGES];
        spawnY = new byte[MAX_PAGES];
        trailX = new byte[MAX_PAGES];
        trailY = new byte[MAX_PAGES];
        actorKind = new byte[MAX_ACTORS];
        onPlate = new byte[MAX_ACTORS];
        actorAnim = new byte[MAX_ACTORS];
        actorType = new byte[MAX_ACTORS];
        moverFlags = new byte[MAX_ACTORS];
        messages = new String[MAX_MSGS];
        messageIndex = 0;
        // Cells needed to cover the screen plus a partly shown cell on each side, rounded down. A
        // 240 by 320 screen gives (240 + 42) / 22 = 12 columns and (320 + 42) / 22 = 16 rows.
        viewCols = (screenWidth + 21 + 21) / 22;
        viewRows = (screenHeight + 21 + 21) / 22;
        // These images are kept for the life of the object; the enemy sheets are loaded later, in
        // update.
        hudImage = GameMIDlet.loadImage("/mapbits.png");
        backgroundImage = GameMIDlet.loadImage("/bgrS40.png");
        spriteImage = GameMIDlet.loadImage("/sprites.png");
        // Entries are addressed by fixed index: menu labels first, dialog lines from 15,
        // inscriptions from 66, help text from 95 and prompts near the end. Empty strings fill ids
        // that are not shown.
        messages[0] = "新的游戏";
        messages[1] = "关口进度";
        messages[2] = "";
        messages[3] = "声音关闭";
        messages[4] = "声音开启";
        messages[5] = "震动关闭";
        messages[6] = "震动开启";
        messages[7] = "返回游戏";
        messages[8] = "";
        messages[9] = "操作说明";
        messages[10] = "游戏帮助";
        messages[11] = "关于游戏";
        messages[12] = "语言版本";
        messages[13] = "退出游戏";
        messages[14] = "取消";
        messages[15] = "莁莁,你在哪里,在这里吗?";
        messages[16] = "我已经找我妹妹找了好几个小时了,刚才她就在这附近,突然不见了 ";
        messages[17] = "希望她不要发生什么意外才好,这次来的二十个摸金校尉只剩下我们两个了。";
        messages[18] = "咦,墙上好象有字。啊，果然，让我来看看上面 都写了些什么。或许这些文字能够帮助我。面对墙上按下5键";
        messages[19] = "哥哥，你总算来了，我还以为我永远出不去了呢 ";
        messages[20] = "莁莁，我们必须马上逃出去，看来这个地宫的确不简单，除了我们兄妹两个，其他人都死了...";
        messages[21] = "你们还是放弃为好,在这里，你们是没有任何机会逃出去的，啊!该死的摸金符，只能先这样了,等我恢复元气再找你们兄妹算帐.";
        messages[22] = "看来它是这个古墓的主人欧阳老粽子了，这个事情相当棘手...";
        messages[23] = "它刚才说它很怕摸金符，或许我们只要把散落的另外十八个摸金符找到，就有办法打败它逃出去.";
        messages[24] = "嘿，这个是一个摸金符，如果能够收集齐,我们就可以逃出古墓";
        messages[25] = "我们走。使用1 或3键切换人物 面对莁莁/杜泉 按下5键，组队 按下0键，解散";
        messages[26] = "噢...发生了什么事情:  ";
        messages[27] = "不要担心，莁莁 ，有我在...";
        messages[28] = "是两个活人，哈哈,今天我们终于有的玩了。";
        messages[29] = "糟糕，莁莁，看来我们碰到大粽 子了，还不止一个";
        messages[30] = "没有什么可害怕的，我们不会让你们感觉到痛苦的，来吧，我要 吃那个女人，一定非常可口，哈";
        messages[31] = "你们吃吧，我没胃口，不过拿来 解闷到是不错， 别着急吃，让我先玩够了再说";
        messages[32] = "你们好象不害怕 嘛，恩，有胆识";
        messages[33] = "想我们二人都是优秀的摸金校尉，此等场面虽不多见，但也吓不到我们。请你们将道路让开，否则我们就不客气了.";
        messages[34] = "果然有点意思， 我来问你们，到这里来为了什么?";
        messages[35] = "其他东西我们一点不取，只为拿到摸金符。";
        messages[36] = "你们果然是欧阳老妖派来的，哈哈，来的好，那你们就去死吧!";
        messages[37] = "他们提到的欧阳老妖是什么人?";
        messages[38] = "算了，管不了那么多了，先想办法出去才是关键";
        messages[39] = "莁莁，我们要从这个房间出去了";
        messages[40] = "哈哈，太好了。 谢谢你们收集到所有的摸金符。 我欧阳一木终于可以重获新生了!";
        messages[41] = "我X，被它骗了 ，原来它就是欧阳一木，这一切都是它一手安排 出来的阴谋。我们必须阻止他。";
        messages[42] = "妖术来了。小心";
        messages[43] = "我们绝对不会让 你得逞的，欧阳！";
        messages[44] = "或许可以用摸金符";
        messages[45] = "快来，莁莁，我相信，我们会成功";
        messages[46] = "一定行。看，这 是古墓的出口。 我们终于出来了";
        messages[47] = "终于都过去了， 真象是一场噩梦";
        messages[48] = "总算没有让欧阳一木复活，否则天下不知道会成 什么样子，我们真是传奇..哈哈";
        messages[49] = "跟上，我们走。";
        messages[50] = "看，摸金符。";
        messages[51] = "看来我们只要继 续收集摸金符就 一定能逃出这里";
        messages[52] = "哈哈，很简单嘛 ，一定会成功的";
        messages[53] = "抓紧时间，我们一定要在那个粽子王恢复元气前收集齐摸金符  ";
        messages[54] = "摸金符，不知道收集齐了会发生 什么事情";
        messages[55] = "又一个摸金符到手了,太好了！";
        messages[56] = "嗨，那里真的会有摸金符吗？  ";
        messages[57] = "摸金符越来越多了，太好了 ";
        messages[58] = "又一个，抓紧时间，可以赶上的";
        messages[59] = "是的，另一个摸金符。快到午夜了";
        messages[60] = "莁莁，跟上，我们去寻找下一个.";
        messages[61] = "一个摸金符.  ";
        messages[62] = "我们完成了，这 是十八个摸金符 ，加上我们身上 的两个，刚好是 二十个。    ";
        messages[63] = "现在我们要开始寻找出口:";
        messages[64] = "什么声音？好象 是从上面传来的";
        messages[65] = "跟上，咱们去看看...";
        messages[66] = "我乃盗墓鼻祖欧阳一木,偶入此墓被困, 无法脱身,想我一世英明, 不料竟要命丧于此,我后辈也有可能误入此地,故留言警告,切勿留恋此间财宝,速速离去,一路按我指示,或可逃出生天.从左面门户进入,将有进一步提示...";
        messages[67] = "在每个房间中，你必须在规定时间内拿到摸金符并回到出口。你和莁莁必须一起回到出口，如果你被卡住了， 按暂停菜单键可选择重新开始本关。每个房间中，你都有三次机会， 当最后一根蜡烛熄灭时，就意味着你失败";
        messages[68] = "红色的按钮是控制古墓中机关的按钮。站在它上面或者把障碍物推到它上面都可以触发机关。切记千万不要碰到地面上钉子";
        messages[69] = "把彩色的障碍物推到与它颜色一致的洞里 才可以触发机关";
        messages[70] = "使用1或3键切换人物。面对对方,按下5键即可组队；按下0键则解散组队";
        messages[71] = "墙上有个小洞看来只有练过 缩骨功的杜泉才能通过";
        messages[72] = "杜泉站在云的按钮上，按5键，杜泉就可以变成一片云 彩带着莁莁通过 。快点，你们的时间不多";
        messages[73] = "如果杜泉站在冰的按钮上， 按下5健，就可以让河流在短时间内结冰。";
        messages[74] = "如果莁莁站在扫帚的按钮上 按下5键，就可以召唤出一把飞行扫帚。  ";
        messages[75] = "如果莁莁站在钥匙按钮上，按下5键，就控制钥匙自己打开锁着的门。";
        messages[76] = "钥匙只有会使用开锁术的莁莁才可以拾到。";
        messages[77] = "骷髅是打不死的，但是你可以想办法把它卡在按钮上。";
        messages[78] = "鬼魂只能被莁莁的道术打死";
        messages[79] = "啊，一个宝箱，看看里面到底有什么，按5键";
        messages[80] = "宝箱也是有陷阱的。击落它，看看有什么攻击范围内,按下5健。";
        messages[81] = "鬼魂可以记忆上次攻击的疼痛，并让身体适应，从而免疫下次同样类型的攻击，如果第二次换个人攻击会怎么样呢？";
        messages[82] = "绝不能放他走!";
        messages[83] = "我们不会让你们得逞的";
        messages[84] = "暂停";
        messages[85] = "暂停";
        messages[86] = "啊,真棘手,我们必须重新来一次 ";
        messages[87] = "摸金符已经为 我们把门打开";
        messages[88] = "游戏关于";
        messages[89] = "";
        messages[90] = "";
        messages[91] = "";
        messages[92] = "";
        messages[93] = "";
        messages[94] = "";
        messages[95] = "2键/方向上键：上移      4键/方向 左键：左移      6键/方向 右键：右移";
        messages[96] = "8键/方向下键：下移      5键/中键：确认/攻击      1/3键： 切换人物";
        messages[97] = "功能左键切换菜单";
        messages[98] = "和莁莁一起, 收集摸金符, 趁粽子王还没有恢复元气之 前.";
        messages[99] = "把障碍物移到 按钮上，可以 让钉子缩下去 或是打开门  ";
        messages[100] = "在规定时间内 收集到摸金符 并回到出口处";
        messages[101] = "你必须按照顺 序去通关。 ";
        messages[102] = "使用魔法越过 深渊和积水。";
        messages[103] = "打开古墓里的 羊皮纸，找到 更多的线索  ";
        messages[104] = "开始游戏吧：";
        messages[105] = "是否结束？";
        messages[106] = "重新进入房间";
        messages[107] = "离开房间";
        messages[108] = "回主菜单";
        messages[109] = "她是顽强的， 那时候我们来找她，用她的力量魔法。现在我们离开这 里回家吧  ";
        messages[110] = "继续";
        messages[111] = "你可以移动障 碍物。面对障碍物按下5键 ，可以拉住它 ，利用方向键移动障碍物。 ";
        messages[112] = "";
        messages[113] = "退出游戏";
        messages[114] = "否";
        messages[115] = "是";
        messages[116] = "继续游戏";
        // If the resource is missing or short, the exception is swallowed and both tables keep
        // whatever was read, starting from the zeros they were created with.
        try {
            // The file holds tileBaseMap followed by tileFlagMap, MAX_CONV bytes each, and the order
            // of the two reads must match it. readFully fills each table however the stream splits
            // its bytes.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/convS40.bin"));
            stream.readFully(tileBaseMap, 0, MAX_CONV);
            stream.readFully(tileFlagMap, 0, MAX_CONV);
            stream.close();
        }
        catch (Exception e) { }
        random = new Random();
        // Defaults for a first run: byte 4, the best progress, starts at 1.
        saveData[0] = 0;
        saveData[1] = 0;
        saveData[3] = 0;
        saveData[4] = 1;
        System.out.println(new StringBuffer("data size=").append(saveData.length).toString());
        // Read the saved record; if it does not exist yet, store the defaults as record 1
        loadAttempt: {
            if (openRecordStore()) {
                try {
                    // Reads record 1 into saveData. A stored record longer than SAVE_SIZE throws
                    // ArrayIndexOutOfBoundsException, which ends the attempt.
                    recordStore.getRecord(1, saveData, 0);
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    break loadAttempt;
                }
                catch (InvalidRecordIDException e) {
                    try {
                        recordStore.addRecord(saveData, 0, saveData.length);
                        break loadAttempt;
                    }
                    catch (RecordStoreFullException e1) {
                        break loadAttempt;
                    }
                    catch (RecordStoreNotOpenException e1) {
                        break loadAttempt;
                    }
                    catch (RecordStoreException e1) {
                        break loadAttempt;
                    }
                }
                catch (RecordStoreNotOpenException e) {
                    break loadAttempt;
                }
                catch (RecordStoreException e) {
                    break loadAttempt;
                }
                finally {
                    // finally runs on every exit from the try, including each break, so the store
                    // is closed on all paths.
                    closeRecordStore();
                }
                // Reached only when getRecord succeeded, because every break skips it.
                System.out.println("GAME LOADED");
            }
        }
        // Writes saveData back as record 1, whether it was loaded or holds the defaults.
        saveGame();
        // A first run therefore starts with bestProgress 1.
        bestProgress = saveData[4];
    }


    /**
     * Rebuilds a room from scratch for currentRoom. The raw tile codes are read twice: the first
     * pass spawns objects and fills tileFlags, and the second rewrites tiles through
     * tileBaseMap. The object pass must therefore run before the rewrite.
     */
    private void loadMap() {
        // Lets updateMover handle the exit cell once in the new room.
        exitHandled = 0;
        // Each room starts with three lives and a first clock second of 21 frames.
        livesLeft = 3;
        clockTick = 20;
        // Two bytes per room, minutes then seconds. For example, room 3 reads entries 6 and 7.
        minutes = roomTimeLimits[currentRoom << 1];
        seconds = roomTimeLimits[(currentRoom << 1) + 1];
        // Control starts with player 0.
        activeMoverIndex = 0;
        followEnabled = 1;
        // The && binds first, so this is room 8 in any case, or room 1 only when progress is 1.
        if (currentRoom == 8 || currentRoom == 1 && progress == 1) {
            followEnabled = 0;
        }
        // -1 leaves the characters under key control; rooms 8 and 17 start a script at once.
        scriptPosition = -1;
        if (currentRoom == 8) {
            scriptPosition = 31;
        }
        bossVulnerable = 0;
        shakeTimer = 0;
        pendingAction = 0;
        respawnTimerA = 0;
        respawnTimerB = 0;
        actionCountdown = 0;
        carryState = 0;
        gripTargetA = 0;
        gripTargetB = 0;
        bossStage = 0;
        bossTarget = 0;
        // The room-8 boss has three hits per stage: barLength 2, 1 and 0.
        barLength = 2;
        animOffset = 0;
        // Room 17 overrides the scriptPosition set for room 8 above, and its boss takes more hits.
        if (currentRoom == 17) {
            scriptPosition = 101;
            barLength = 7;
        }
        cooldown = 0;
        loopIndex = 0;
        // spriteType and entityDepth must hold at least 91 entries.
        while (loopIndex < 91) {
            spriteType[loopIndex] = -1;
            entityDepth[loopIndex] = 99999;
            loopIndex++;
        }
        // Starting the three phases at 0, 128 and 64 staggers animated tiles that read different
        // phases.
        animPhases[0] = 0;
        animPhases[1] = 128;
        animPhases[2] = 64;
        loopIndex = 0;
        // Clears all six groups; update rebuilds them from the plates each frame.
        while (loopIndex < 6) {
            switchGroups[loopIndex] = 0;
            loopIndex++;
        }
        int tileIndex = 0;
        System.out.println(new StringBuffer("Loading map ").append(currentRoom).toString());
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/map.bin"));
            stream.skip(mapOffsets[currentRoom]);
            // run-length encoded: values of 120 and above are followed by a repeat count
            do {
                // readByte is signed, so adding 127 maps -128..127 to -1..254. A value of 120 or
                // more starts a run of code value - 120: bytes -7 then -117 decode to 120 and 10,
                // writing code 0 into ten cells.
                int value = stream.readByte();
                value += 127;
                if (value >= 120) {
                    value -= 120;
                    int count = stream.readByte();
                    count += 127;
                    for (int repeat = 0; repeat < count; repeat++) {
                        tiles[tileIndex] = (byte) value;
                        tileIndex++;
                    }
                } else {
                    tiles[tileIndex] = (byte) value;
                    tileIndex++;
                }
            } while (tileIndex != 768);
            System.out.println("done");
        } catch (Exception e) {
            System.out.println(new StringBuffer("Error: ").append(e.getMessage()).toString());
        } finally {
            try {
                stream.close();
            } catch (Exception e) { }
        }
        hasTalisman = 0;
        hasKeyC = 0;
        hasKeyA = 0;
        hasKeyB = 0;
        // No room change pending.
        pendingRoom = -1;
        // -1 marks a room without an exit tile, and updateMover compares against it.
        exitX = -1;
        loopIndex = 0;
        // Frees every mover.
        while (loopIndex < MAX_ACTORS) {
            actorKind[loopIndex] = -1;
            loopIndex++;
        }
        // Indices 0 to 4 are filled by fixed index: 0 and 1 are the characters, 2 comes from tile
        // 27, and 3 and 4 are the shots from handleFire. Tile-spawned movers start at 6.
        moverCount = 6;
        sequenceIndex = 0;
        // First pass over the raw codes: spawn slots and movers, and take each cell's flags from
        // tileFlagMap.
        for (int row = 0; row < 24; row++) {
            for (int col = 0; col < 32; col++) {
                loopIndex = (row << 5) + col;
                byte tile = tiles[loopIndex];
                tileFlags[loopIndex] = tileFlagMap[tile];
                if (tile == 3) {
                    addObject(col, row, 22, 0);
                }
                if (tile == 4) {
                    addHubDoor(col, row);
                }
                if (tile == 9) {
                    // Tile 9 places its object two rows up and makes the cell 64 entries (two
                    // rows) earlier a type-20 cell.
                    addObject(col, row - 2, 18, 0);
                    tileFlags[loopIndex - 64] = 20;
                }
                if (tile == 12) {
                    addObject(col, row, 30, -1);
                }
                if (tile == 19) {
                    addObject(col, row, 24, 0);
                }
                if (tile == 22) {
                    addObject(col, row, 4, 0);
                }
                if (tile == 23) {
                    // The slot's id is moverCount before addMover increments it, so it names the
                    // mover created on the next line. The same holds for each addObject followed
                    // by addMover here.
                    addObject(col, row, 5, moverCount);
                    addMover(col, row, 5, 1, 33);
                }
                if (tile == 24) {
                    addObject(col, row, 6, moverCount);
                    addMover(col, row, 6, 1, 33);
                }
                if (tile == 25) {
                    addObject(col, row, 7, moverCount);
                    addMover(col, row, 7, 1, 33);
                }
                if (tile == 26) {
                    addObject(col, row, 8, moverCount);
                    addMover(col, row, 8, 1, 33);
                }
                if (tile == 27) {
                    addObject(col, row, 9, 0);
                    // Tile 27 fills fixed mover 2, so a room with more than one such tile keeps
                    // the last.
                    initMover(2, col, row, 9, 1, 100);
                }
                // Tiles 31 and 32 spawn characters only when previousRoom is 0. Tile 32 also needs
                // progress above 1, and tile 109 covers the case where progress is exactly
                // 1.
                if (tile == 31 && previousRoom == 0) {
                    addObject(col, row, 0, 0);
                    initMover(0, col, row, 0, 1, 36);
                }
                if (tile == 32 && previousRoom == 0 && progress > 1) {
                    addObject(col, row, 3, 0);
                    initMover(1, col, row, 3, 1, 36);
                }
                if (tile == 33) {
                    addObject(col, row, 10, 0);
                }
                if (tile == 34) {
                    addObject(col, row, 22, 0);
                }
                if (tile == 35) {
                    addHubDoor(col, row);
                }
                if (tile == 36) {
                    addObject(col, row, 22, 0);
                }
                if (tile == 37) {
                    addHubDoor(col, row);
                }
                if (tile == 43) {
                    addObject(col, row, 22, 0);
                }
                if (tile == 54) {
                    // Plate of group 5.
                    addObject(col, row, 17, 5);
                }
                if (tile == 55) {
                    addObject(col, row, 19, moverCount);
                    addMover(col, row, 19, 0, 34);
                }
                if (tile == 56) {
                    addObject(col, row, 19, moverCount);
                    addMover(col, row, 19, 1, 34);
                }
                if (tile == 57) {
                    addObject(col, row, 19, moverCount);
                    addMover(col, row, 19, 2, 34);
                }
                if (tile == 58) {
                    addObject(col, row, 19, moverCount);
                    addMover(col, row, 19, 3, 34);
                }
                if (tile == 59) {
                    addObject(col, row, 20, moverCount);
                    addMover(col, row, 20, 0, 100);
                }
                if (tile == 60) {
                    addObject(col, row, 20, moverCount);
                    addMover(col, row, 20, 1, 100);
                }
                if (tile == 61) {
                    addObject(col, row, 20, moverCount);
                    addMover(col, row, 20, 2, 100);
                }
                if (tile == 62) {
                    addObject(col, row, 20, moverCount);
                    addMover(col, row, 20, 3, 100);
                }
                if (tile == 69) {
                    addObject(col, row, 21, moverCount);
                    addMover(col, row, 21, 2, 38);
                }
                if (tile == 70) {
                    addObject(col, row, 21, moverCount);
                    addMover(col, row, 21, 0, 38);
                }
                if (tile == 75) {
                    addObject(col, row, 27, 0);
                    // The last exit tile in scan order wins.
                    exitX = col;
                    exitY = row;
                }
                if (tile == 79) {
                    addObject(col, row, 21, moverCount);
                    addMover(col, row, 21, 0, 38);
                }
                if (tile == 80) {
                    addObject(col, row, 21, moverCount);
                    addMover(col, row, 21, 2, 6);
                }
                if (tile == 81) {
                    addObject(col, row, 21, moverCount);
                    addMover(col, row, 21, 0, 6);
                }
                if (tile == 82 || tile == 86) {
                    addObject(col, row, 20, moverCount);
                    addMover(col, row, 20, 0, 68);
                }
                if (tile == 83 || tile == 87) {
                    addObject(col, row, 20, moverCount);
                    addMover(col, row, 20, 1, 68);
                }
                if (tile == 84 || tile == 88) {
                    addObject(col, row, 20, moverCount);
                    addMover(col, row, 20, 2, 68);
                }
                if (tile == 85 || tile == 89) {
                    addObject(col, row, 20, moverCount);
                    addMover(col, row, 20, 3, 68);
                }
                if (tile == 90) {
                    // Tiles 90 and 91 give slot type 17 for group 0 and group 1.
                    addObject(col, row, 17, 0);
                }
                if (tile == 91) {
                    addObject(col, row, 17, 1);
                }
                if (tile == 94) {
                    addObject(col, row, 19, moverCount);
                    addMover(col, row, 19, 1, 42);
                }
                if (tile == 95) {
                    addObject(col, row, 20, moverCount);
                    addMover(col, row, 20, 1, 116);
                }
                if (tile == 96) {
                    // Type-30 slots wait in update until their cell no longer shows tile 39, then
                    // take their mover's kind as slot type.
                    addObject(col, row, 30, moverCount);
                    addMover(col, row, 19, 2, 34);
                }
                if (tile == 97) {
                    addObject(col, row, 30, moverCount);
                    addMover(col, row, 19, 1, 34);
                }
                if (tile == 98) {
                    addObject(col, row, 30, moverCount);
                    addMover(col, row, 20, 1, 100);
                }
                if (tile == 105) {
                    addObject(col, row, 26, moverCount);
                    addMover(col, row, 26, 1, 46);
                }
                if (tile == 107) {
                    addObject(col, row, 32, moverCount);
                    addMover(col, row, 32, 1, 100);
                }
                // Tile 109 places player 1 only while progress is exactly 1.
                if (tile == 109 && progress == 1) {
                    addObject(col, row, 3, 0);
                    initMover(1, col, row, 3, 1, 36);
                }
            }
        }
        // Second pass. Restarting sequenceIndex lets setHubDoor meet the door tiles 4, 35 and 37
        // in the same order addHubDoor did, so both read the same doorRooms entry for each door.
        sequenceIndex = 0;
        markerCount = 0;
        for (int row = 0; row < 24; row++) {
            for (int col = 0; col < 32; col++) {
                loopIndex = (row << 5) + col;
                byte tile = tiles[loopIndex];
                // The raw code stays in tile for the checks below; only the stored cell changes.
                tiles[loopIndex] = tileBaseMap[tile];
                if (tile == 4) {
                    setHubDoor(col, row);
                }
                if (tile == 14) {
                    addDecoration(col, row, 14, 5);
                }
                if (tile == 15) {
                    addDecoration(col, row, 15, 3);
                }
                if (tile == 16) {
                    addDecoration(col, row, 16, 4);
                }
                if (tile == 20) {
                    addDecoration(col, row, 12, 0);
                }
                if (tile == 28) {
                    addDecoration(col, row, 2, 0);
                }
                if (tile == 29) {
                    addDecoration(col, row, 11, 0);
                }
                if (tile == 30) {
                    addDecoration(col, row, 11, 1);
                }
                if (tile == 35) {
                    setHubDoor(col, row);
                }
                if (tile == 37) {
                    setHubDoor(col, row);
                }
                if (tile == 38) {
                    // Tile 38 changes only the flags and numbers such cells 0, 1, 2 in scan order.
                    // The occupied bit is kept.
                    setTileCell(col * 22, row * 22, -1, markerCount);
                    markerCount++;
                }
                // In room 8 these cells get flag 50 (and tile 49 cells flag 51). update turns them
                // into tile 17 or tile 1 with type 20 when shakeTimer reaches 35.
                if (tile == 39 && currentRoom == 8) {
                    setTileCell(col * 22, row * 22, 22, 50);
                }
                if (tile == 40) {
                    addDecoration(col, row, 11, 2);
                }
                if (tile == 41) {
                    addDecoration(col, row, 11, 3);
                }
                if (tile == 42) {
                    addDecoration(col, row, 11, 4);
                }
                if (tile == 45) {
                    addDecoration(col, row, 2, 1);
                }
                if (tile == 46) {
                    addDecoration(col, row, 2, 2);
                }
                if (tile == 47) {
                    addDecoration(col, row, 12, 1);
                }
                if (tile == 48) {
                    addDecoration(col, row, 12, 2);
                }
                if (tile == 49 && currentRoom == 8) {
                    setTileCell(col * 22, row * 22, 22, 51);
                }
                if (tile == 50) {
                    addDecoration(col, row, 13, 0);
                }
                if (tile == 51) {
                    addDecoration(col, row, 13, 1);
                }
                if (tile == 52) {
                    addDecoration(col, row, 13, 2);
                }
                if (tile == 53) {
                    addDecoration(col, row, 13, 3);
                }
                if (tile == 73) {
                    // This runs after the tileBaseMap rewrite, so setting 22 here wins. It happens
                    // in rooms before progress, and always in room 1.
                    if (currentRoom < progress) {
                        tiles[loopIndex] = 22;
                    }
                    if (currentRoom == 1) {
                        tiles[loopIndex] = 22;
                        if (progress == 1) {
                            addObject(col, row, 33, 2);
                        }
                    }
                }
                if (tile == 76) {
                    addDecoration(col, row, 11, -1);
                }
                if (tile == 77) {
                    addDecoration(col, row, 11, -2);
                }
                if (tile == 92) {
                    addDecoration(col, row, 12, 3);
                }
                if (tile == 93) {
                    addDecoration(col, row, 11, -3);
                }
                if (tile == 99) {
                    addDecoration(col, row, 12, 4);
                }
                if (tile == 100) {
                    addDecoration(col, row, 12, 5);
                }
                if (tile == 101) {
                    addDecoration(col, row, 13, 4);
                }
                if (tile == 102) {
                    addDecoration(col, row, 13, 5);
                }
                if (tile == 103) {
                    addDecoration(col, row, 11, 5);
                }
            }
        }
        // Each trail starts at the other player's cell.
        trailX[0] = moverX[1];
        trailY[0] = moverY[1];
        trailX[1] = moverX[0];
        trailY[1] = moverY[0];
        if (currentRoom != 0) {
            // Rooms 1 to 4 play sound 2, rooms 5 to 8 sound 3 and so on; room 17 gives 2 + 16 / 4
            // = 6.
            midlet.stopSound();
            midlet.playSound(2 + (currentRoom - 1) / 4);
        }
        System.out.println(new StringBuffer("\u8fdb\u5165\u4e00\u4e2a\u65b0\u623f\u95f4\uff1a").append(currentRoom).toString());
        // In room 8 the MIDlet's scene starts when introEnabled is set.
        if (currentRoom == 8 && midlet.introEnabled) {
            midlet.controller.scene.start();
        }
    }

    /**
     * Called on each state change in update, on each key release and before several transitions,
     * so a press does not carry over into another state.
     */
    private void clearInput() {
        keyTurn = 0;
        keySwap = 0;
        keySwapAlt = 0;
        keyUp = 0;
        keyLeft = 0;
        firePressed = 0;
        keyRight = 0;
        keyDown = 0;
    }

	/**
	 * Runs one logic frame. It applies a pending state change and loads the images that state
	 * needs, then runs the body of the current state: 1 plays the room, 5 shows the next dialog
	 * line, and 6 loads pendingRoom and returns to 1. Other states do nothing here.
	 */
	public final void update() {
		// nextState is the requested state and gameState the current one. A change resets state and
		// loads each image the new state needs once, keeping it afterwards.
		if (gameState != nextState) {
			clearInput();
			gameState = nextState;
			stateEntered = 1;
			switch (gameState) {
			// Rooms 1 and 17 use the weevil sheet, room 8 the trio sheet and other rooms the enemy
			// sheet; each is loaded at most once.
			case 1: {
				int kind = 0;
				if (currentRoom == 1) {
					kind = 1;
				}
				if (currentRoom == 8) {
					kind = 2;
				}
				if (currentRoom == 17) {
					kind = 1;
				}
				if (kind == 0 && enemyImage == null) {
					enemyImage = GameMIDlet.loadImage("/enemy.png");
				}
				if (kind == 1 && weevilImage == null) {
					weevilImage = GameMIDlet.loadImage("/weevil.png");
				}
				if (kind == 2 && trioImage == null) {
					trioImage = GameMIDlet.loadImage("/trio.png");
				}
				break;
			}
			case 4:
			case 5:
				break;
			// Other states load the panel image once. A failure, including running out of memory,
			// leaves it null, and the next state change tries again.
			default:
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
		if (gameState == 1) {
			if (stateEntered == 1) {
				cameraX = 0;
				cameraY = 0;
				stateEntered = 0;
				// timer 15 ignores keys for the first 15 frames of play.
				timer = 15;
			}
			if (shakeTimer > 0) {
				shakeTimer--;
				// Five frames after script command 98 sets shakeTimer to 40, room 8 replaces the
				// cells loadMap flagged 50 and 51.
				if (currentRoom == 8 && shakeTimer == 35) {
					for (int j = 0; j < 768; j++) {
						byte flag = tileFlags[j];
						if (flag == 50) {
							tiles[j] = 17;
							tileFlags[j] = 20;
						}
						if (flag == 51) {
							tiles[j] = 1;
							tileFlags[j] = 20;
						}
					}
				}
				if (currentRoom == 17) {
					if (shakeTimer == 12) {
						processPendingAction();
					}
					if (shakeTimer == 4) {
						// The hit has already lowered barLength, so the rectangle for its new
						// value is cleared: after the first hit 7 becomes 6, and base 24 reads x
						// 11, y 13, 4 by 4 cells.
						int base = barLength << 2;
						byte left = areaRects[base];
						byte top = areaRects[base + 1];
						byte width = areaRects[base + 2];
						byte height = areaRects[base + 3];
						for (int row = 0; row < height; row++) {
							// (top + row << 5) parses as (top + row) << 5, so cell is the row's
							// first index plus left.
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
			// actionTimer starts at 20 and then reloads 10, so the first countdown tick comes
			// after 21 frames and each later one after 11. setPendingAction(1, 10) therefore runs
			// the action after 21 + 10 * 11 = 131 frames.
			if (pendingAction > 0) {
				actionTimer--;
				if (actionTimer < 0) {
					actionTimer = 10;
					actionCountdown--;
					if (actionCountdown < 0) {
						processPendingAction();
					}
				}
			}
			// Masking with 0xFF wraps each phase. With a step of 4 a phase visits only multiples
			// of 4 and repeats every 64 frames.
			animPhases[0] += 4;
			animPhases[0] &= 0xFF;
			animPhases[1] += 2;
			animPhases[1] &= 0xFF;
			animPhases[2] += 4;
			animPhases[2] &= 0xFF;
			random.nextInt();
			random.nextInt();
			// switchGroups restarts at 1 every frame, and any entity of types 12 to 16 in that
			// group that is not satisfied zeroes it below. previousSwitchGroups keeps last frame's result.
			for (entityIndex = 0; entityIndex < 6; entityIndex++) {
				previousSwitchGroups[entityIndex] = switchGroups[entityIndex];
				switchGroups[entityIndex] = 1;
			}
			// Slots are visited in the order draw last sorted them, so a slot's index is not
			// stable from frame to frame.
			for (entityIndex = 0; entityIndex < 90; entityIndex++) {
				byte slotType = spriteType[entityIndex];
				if (slotType >= 0) {
					switch (slotType) {
					case 0:
						// While pendingAction is 1, player 0 gets no command and does not move.
						if (pendingAction != 1) {
							command = 0;
							if (activeMoverIndex == 0) {
								// Keys reach the mover only while no script runs (scriptPosition -1);
								// otherwise runScriptStep supplies the command. Later checks
								// override earlier ones, so fire beats right, left, down and up.
								// timer = 2 spaces accepted inputs.
								if (scriptPosition == -1) {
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
										// Fire is ignored for mover 0 while pendingAction is 4.
										if (firePressed != 0 && pendingAction != 4) {
											command = 5;
										}
										if (command != 0) {
											timer = 2;
										}
									}
								} else {
									runScriptStep(0);
								}
								// handleFire runs before the move, so a shot or action uses the
								// cell and facing from before this frame's step.
								handleFire(0, command);
							}
							// The uncontrolled mover walks toward cell (trailX[1], trailY[1])
							// while followEnabled is 1. The horizontal tests come last and win when
							// both axes differ.
							if (activeMoverIndex == 1 && followEnabled == 1) {
								if (trailY[1] < moverY[0]) {
									command = 1;
								}
								if (trailY[1] > moverY[0]) {
									command = 2;
								}
								if (trailX[1] < moverX[0]) {
									command = 3;
								}
								if (trailX[1] > moverX[0]) {
									command = 4;
								}
							}
							// The grip survives only a command pointing directly away from the
							// held mover, which pulls it along. For holdDirA 0 (facing right) only
							// command 3 (left) keeps it; any other direction drops the grip before
							// the move.
							if (gripTargetA > 0 && command != 0 && command != 5 && moverTimer[0] == 0) {
								if (holdDirA == 0 && command != 3) {
									gripTargetA = 0;
								}
								if (holdDirA == 1 && command != 1) {
									gripTargetA = 0;
								}
								if (holdDirA == 2 && command != 4) {
									gripTargetA = 0;
								}
								if (holdDirA == 3 && command != 2) {
									gripTargetA = 0;
								}
							}
							updateMover(0, command);
						}
						break;
					case 2:
						// The tile cycles with its phase: from 0 it is tile 30 with type 2, at 120
						// tile 42, at 128 tile 40 with type 3, and at 248 tile 42 again. With a
						// step of 4, the type-2 stretch lasts 30 frames.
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
						// Player 1 is driven only while not carried. Unlike player 0, its fire is
						// accepted during pendingAction 4.
						if (carryState < 2) {
							command = 0;
							if (activeMoverIndex == 1) {
								if (scriptPosition == -1) {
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
										if (firePressed != 0) {
											command = 5;
										}
										if (command != 0) {
											timer = 2;
										}
									}
								} else {
									runScriptStep(1);
								}
								handleFire(1, command);
							}
							if (activeMoverIndex == 0 && followEnabled == 1) {
								if (trailY[0] < moverY[1]) {
									command = 1;
								}
								if (trailY[0] > moverY[1]) {
									command = 2;
								}
								if (trailX[0] < moverX[1]) {
									command = 3;
								}
								if (trailX[0] > moverX[1]) {
									command = 4;
								}
							}
							if (gripTargetB > 0 && command != 0 && command != 5 && moverTimer[1] == 0) {
								if (holdDirB == 0 && command != 3) {
									gripTargetB = 0;
								}
								if (holdDirB == 1 && command != 1) {
									gripTargetB = 0;
								}
								if (holdDirB == 2 && command != 4) {
									gripTargetB = 0;
								}
								if (holdDirB == 3 && command != 2) {
									gripTargetB = 0;
								}
							}
							updateMover(1, command);
						}
						break;
					case 5:
					case 6:
					case 7:
					case 8:
						// Block movers only finish their current slide; pushing and pulling start
						// their steps.
						updateMover(entityId[entityIndex], 0);
						break;
					case 9:
						// Mover 2 reads direction keys every frame without the timer gate, and has
						// no fire.
						if (activeMoverIndex == 2) {
							// Particles are spawned every eighth frame, one cell below the mover's
							// top-left pixel, with particleCount briefly switched to 1.
							if ((animTotal & 7) == 0) {
								particleCount = 1;
								spawnParticles(moverX[2] * 22 + moverOffsetX[2],
										moverY[2] * 22 + 22 + moverOffsetY[2], 22, 22);
								particleCount = 6;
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
						// Types 12 and 13 count as satisfied when any marking mover occupies the
						// cell.
						loadTile(entityX[entityIndex] / 22, entityY[entityIndex] / 22);
						command = entityId[entityIndex];
						// With cellFlags under 64 the group's flag is cleared for this frame. The
						// counter records 1 only at 64 or more.
						if (cellFlags < 64) {
							switchGroups[command] = 0;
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
						// matches (6, 7 or 8 for types 14, 15, 16). It is marked in onPlate.
						if (cellFlags > 63 && findMoverAt(entityX[entityIndex] / 22, entityY[entityIndex] / 22) > 0
								&& actorKind[foundIndex] == 6 && moverTimer[foundIndex] == 0) {
							onPlate[foundIndex] = 1;
							commandArg++;
						}
						if (commandArg == 0) {
							switchGroups[command] = 0;
						}
						break;
					case 15:
						loadTile(entityX[entityIndex] / 22, entityY[entityIndex] / 22);
						command = entityId[entityIndex];
						commandArg = 0;
						if (cellFlags > 63 && findMoverAt(entityX[entityIndex] / 22, entityY[entityIndex] / 22) > 0
								&& actorKind[foundIndex] == 7 && moverTimer[foundIndex] == 0) {
							onPlate[foundIndex] = 1;
							commandArg++;
						}
						if (commandArg == 0) {
							switchGroups[command] = 0;
						}
						break;
					case 16:
						loadTile(entityX[entityIndex] / 22, entityY[entityIndex] / 22);
						command = entityId[entityIndex];
						commandArg = 0;
						if (cellFlags > 63 && findMoverAt(entityX[entityIndex] / 22, entityY[entityIndex] / 22) > 0
								&& actorKind[foundIndex] == 8 && moverTimer[foundIndex] == 0) {
							onPlate[foundIndex] = 1;
							commandArg++;
						}
						if (commandArg == 0) {
							switchGroups[command] = 0;
						}
						break;
					case 19:
						command = 0;
						commandArg = entityId[entityIndex];
						// Facing maps to the command that steps the same way (0 to 4, 1 to 2, 2 to
						// 3, 3 to 1), so updateMover steps at once rather than only turning.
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
						// On a block, flag 8 turns the patrol clockwise (variant + 1), and without
						// it the patrol reverses (+ 2). For example, variant 0 without flag 8
						// becomes 2 and walks left.
						if (blockedFlag == 0) {
							actorType[commandArg] = 0;
						} else {
							if (actorType[commandArg] < 6) {
								actorType[commandArg]++;
							}
							if ((moverFlags[commandArg] & 8) == 0) {
								actorVariant[commandArg] += 2;
								actorVariant[commandArg] &= 3;
							} else {
								actorVariant[commandArg]++;
								actorVariant[commandArg] &= 3;
							}
						}
						// respawn 1 sends a touched character back to its spawn cell.
						checkAdjacentMovers(commandArg, 1);
						break;
					case 20:
						command = 0;
						commandArg = entityId[entityIndex];
						// A hit from mover 4, player 1's shot, within 20 px removes both and turns
						// the slot into the type-23 burst.
						if (actorKind[4] != -1 && spriteDistance(4, commandArg) < 20) {
							actorKind[4] = -1;
							actorKind[commandArg] = -1;
							entityX[entityIndex] = moverX[commandArg] * 22 + moverOffsetX[commandArg];
							entityY[entityIndex] = moverY[commandArg] * 22 + moverOffsetY[commandArg];
							spriteFrame[entityIndex] = 0;
							spriteType[entityIndex] = 23;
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
						// With flag 16 a blocked patrol turns counterclockwise (0 becomes 3);
						// otherwise it reverses.
						if (blockedFlag != 0) {
							if ((moverFlags[commandArg] & 0x10) == 0) {
								actorVariant[commandArg] += 2;
								actorVariant[commandArg] &= 3;
							} else {
								actorVariant[commandArg]--;
								actorVariant[commandArg] &= 3;
							}
						}
						// respawn 0 costs a life but leaves the character in place.
						checkAdjacentMovers(commandArg, 0);
						break;
					case 21:
						command = 0;
						commandArg = entityId[entityIndex];
						// Type 21 moves only along x and is removed by mover 3, player 0's shot.
						if (actorKind[3] != -1 && spriteDistance(3, commandArg) < 20) {
							actorKind[3] = -1;
							leaveCell(commandArg, moverX[commandArg], moverY[commandArg]);
							actorKind[commandArg] = -1;
							entityX[entityIndex] = moverX[commandArg] * 22 + moverOffsetX[commandArg];
							entityY[entityIndex] = moverY[commandArg] * 22;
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
								leaveCell(commandArg, moverX[commandArg], moverY[commandArg]);
								actorKind[commandArg] = -1;
								entityX[entityIndex] = moverX[commandArg] * 22 + moverOffsetX[commandArg];
								entityY[entityIndex] = moverY[commandArg] * 22;
								spriteFrame[entityIndex] = 0;
								spriteType[entityIndex] = 23;
							}
						}
						checkAdjacentMovers(commandArg, 0);
						break;
					case 23:
						// The burst plays for eight frames, then frees its slot.
						spriteFrame[entityIndex]++;
						if (spriteFrame[entityIndex] == 8) {
							spriteType[entityIndex] = -1;
						}
						break;
					case 25:
						// Particles rise 1 px per frame. entityId starts between 0 and 4 from
						// spawnParticles, so each lives 12 to 16 frames.
						entityY[entityIndex]--;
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
						// Refreshes cellCode for the checks below.
						loadTile(moverX[commandArg], moverY[commandArg]);
						// While vulnerable the boss does not move. If the tile under it is no
						// longer 52 or 53 the vulnerability ends, and a shot from mover 4 within
						// 20 px counts as a hit.
						if (bossVulnerable == 1) {
							if (cooldown == 0) {
								loadTile(moverX[commandArg], moverY[commandArg]);
								if (cellCode != 52 && cellCode != 53) {
									bossVulnerable = 0;
								}
								if (actorKind[4] != -1 && spriteDistance(4, commandArg) < 20) {
									actorKind[4] = -1;
									cooldown = 60;
									if (barLength == 0) {
										actorKind[commandArg] = -1;
										entityX[entityIndex] = moverX[commandArg] * 22 + moverOffsetX[commandArg];
										entityY[entityIndex] = moverY[commandArg] * 22;
										spriteFrame[entityIndex] = 0;
										spriteType[entityIndex] = 23;
										scriptPosition = 121;
									} else {
										barLength--;
										// shakeTimer counts down from 30. On map 17 the pending
										// action runs at 12, 18 frames later, and the rectangle is
										// cleared at 4.
										shakeTimer = 30;
										tiles[swapCell] = 22;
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
								// A blocked room-17 boss turns clockwise.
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
						// Shots move 8 px per frame, so a step takes 3 frames. With a 15-frame
						// lifetime a shot covers about five cells.
						updateMover(commandArg, command);
						if (blockedFlag != 0) {
							// A shot stopped by tile 39 destroys that cell, clearing it to tile 22
							// with type 0. Any blocked shot then vanishes.
							if (targetY > 0) {
								cellCode = tiles[targetX + (targetY << 5)];
								if (cellCode == 39) {
									spawnParticles(targetX * 22 - 5, (targetY + 1) * 22, 32, 50);
									setTileCell(targetX * 22, targetY * 22, 22, 0);
								}
							}
							actorKind[commandArg] = -1;
							spriteType[entityIndex] = -1;
						}
						entityCounter[entityIndex]--;
						if (entityCounter[entityIndex] == 0) {
							actorKind[commandArg] = -1;
							spriteType[entityIndex] = -1;
						}
						break;
					case 30:
						loadTile(entityX[entityIndex] / 22, entityY[entityIndex] / 22);
						// Waits while the cell still shows tile 39. An id of -1 becomes slot type
						// 31.
						if (cellCode != 39) {
							if (entityId[entityIndex] == -1) {
								spriteType[entityIndex] = 31;
							} else {
								spriteType[entityIndex] = actorKind[entityId[entityIndex]];
							}
						}
						break;
					case 31:
						// The pickup restores a life only while fewer than 3 are left, and only
						// when a character's cell matches its cell.
						if (livesLeft < 3) {
							if (entityX[entityIndex] == moverX[0] * 22 && entityY[entityIndex] == moverY[0] * 22) {
								spriteType[entityIndex] = -1;
								livesLeft++;
							} else if (actorKind[1] != -1 && entityX[entityIndex] == moverX[1] * 22
									&& entityY[entityIndex] == moverY[1] * 22) {
								spriteType[entityIndex] = -1;
								livesLeft++;
							}
						}
						break;
					case 32:
						// The boss acts only after script command 97 sets bossStage.
						if (bossStage > 0) {
							command = 0;
							commandArg = entityId[entityIndex];
							if (animOffset != 0) {
								animOffset += 4;
								break;
							}
							// Horizontal moves follow the boss's variant. Vertical ones happen
							// only when the previous frame set actorType on an axis change.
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
							// With no move pending, it faces the target horizontally.
							if (command == 0 && moverTimer[commandArg] == 0) {
								actorVariant[commandArg] = 0;
								if (moverX[commandArg] > moverX[bossTarget]) {
									actorVariant[commandArg] = 2;
								}
							}
							updateMover(commandArg, command);
							// A block, or a random byte above 220 (35 of 256 values, about 14%),
							// switches the axis and turns toward the target along it.
							if (blockedFlag != 0 || (random.nextInt() & 0xFF) > 220) {
								if (actorVariant[commandArg] != 1 && actorVariant[commandArg] != 3) {
									actorVariant[commandArg] = 1;
									if (moverY[commandArg] > moverY[bossTarget]) {
										actorVariant[commandArg] = 3;
									}
								} else {
									actorVariant[commandArg] = 0;
									if (moverX[commandArg] > moverX[bossTarget]) {
										actorVariant[commandArg] = 2;
									}
								}
								actorType[commandArg] = 1;
							}
							// Only the shot of the chased character is checked: mover 3 while
							// chasing 0, mover 4 while chasing 1. Only mover 4 deals damage; mover
							// 3 just starts a 20-frame cooldown. Either way the target flips.
							if (cooldown == 0) {
								int target = 3;
								if (bossTarget != 0) {
									target = 4;
								}
								if (actorKind[target] != -1 && spriteDistance(target, commandArg) < 35) {
									actorKind[target] = -1;
									if (target == 4) {
										if (barLength == 0) {
											if (bossStage == 3) {
												bossStage = 4;
												actorKind[commandArg] = -1;
												entityX[entityIndex] = moverX[commandArg] * 22 + moverOffsetX[commandArg];
												entityY[entityIndex] = moverY[commandArg] * 22 + moverOffsetY[commandArg];
												spriteFrame[entityIndex] = 0;
												spriteType[entityIndex] = 23;
												// Cell (16, 13) becomes tile 28 with its flags
												// unchanged, and script 158 follows.
												setTileCell(352, 286, 28, -1);
												scriptPosition = 158;
											} else {
												entityX[entityIndex] = moverX[commandArg] * 22 + moverOffsetX[commandArg];
												entityY[entityIndex] = moverY[commandArg] * 22 + moverOffsetY[commandArg];
												spawnEffect(entityX[entityIndex], entityY[entityIndex]);
												bossStage++;
												// Each stage takes three hits. barLength falls 2, 1,
												// 0, and the hit landing at 0 advances bossStage.
												barLength = 2;
												animOffset = -176;
												if (bossStage == 2) {
													scriptPosition = 144;
												} else {
													scriptPosition = 151;
												}
											}
										} else {
											cooldown = 60;
											barLength--;
										}
									} else {
										cooldown = 20;
									}
									bossTarget = 1 - bossTarget;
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
			// Once movers 0 and 1 come within 5, carryState goes from 1 to 2. From then on, mover 1
			// is pinned to mover 0 every frame and control stays with mover 0.
			if (carryState == 1 && spriteDistance(0, 1) < 5) {
				carryState = 2;
			}
			if (carryState == 2) {
				moverX[1] = moverX[0];
				moverY[1] = moverY[0];
				moverOffsetX[1] = moverOffsetX[0];
				moverOffsetY[1] = moverOffsetY[0];
				actorVariant[1] = 1;
				activeMoverIndex = 0;
			}
			if (timer > 0) {
				timer--;
			}
			// A swap needs the input delay expired and the active mover at rest. It is refused
			// while mover 1 is gone, carryState is set or a script runs. timer = 10 keeps it from
			// repeating for 10 frames.
			if (timer == 0 && activeMoverIndex <= 1 && moverTimer[activeMoverIndex] == 0) {
				if ((keySwap == 1 || keySwapAlt == 1) && actorKind[1] != -1 && carryState == 0 && scriptPosition == -1) {
					timer = 10;
					activeMoverIndex = 1 - activeMoverIndex;
					gripTargetA = 0;
					gripTargetB = 0;
					holdA = 0;
					holdB = 0;
					trailX[0] = moverX[1];
					trailY[0] = moverY[1];
					trailX[1] = moverX[0];
					trailY[1] = moverY[0];
					spawnParticles(moverX[activeMoverIndex] * 22 - 5,
							(moverY[activeMoverIndex] + 1) * 22, 32, 50);
				}
				// Turning reverses the other mover's facing and uses up followEnabled.
				if (currentRoom != 0 && keyTurn == 1 && followEnabled == 1 && activeMoverIndex < 2) {
					timer = 4;
					actorVariant[1 - activeMoverIndex] += 2;
					actorVariant[1 - activeMoverIndex] &= 3;
					followEnabled = 0;
				}
			}
			// Counts events this frame that end the room when no lives are left: clock expiry and
			// each respawn timer reaching 0.
			int wake = 0;
			// The clock runs only on maps other than 0 while cheatFlags[1] is 0. clockTick goes
			// 20 down to -1, so one second lasts 21 frames.
			if (currentRoom != 0 && cheatFlags[1] == 0) {
				clockTick--;
				if (clockTick < 0) {
					clockTick = 20;
					seconds--;
					if (seconds < 0) {
						seconds = 59;
						minutes--;
						if (minutes < 0) {
							minutes = 0;
							seconds = 0;
							livesLeft = 0;
							wake++;
						}
					}
				}
			}
			if (respawnTimerA > 0) {
				respawnTimerA--;
				if (respawnTimerA == 0) {
					wake++;
				}
			}
			if (respawnTimerB > 0) {
				respawnTimerB--;
				if (respawnTimerB == 0) {
					wake++;
				}
			}
			if (wake != 0 && livesLeft == 0) {
				if (!midlet.busy) {
					startDialog(1);
					queueLine(0, 86);
				} else {
					midlet.exitGame();
				}
			}
			// State 6 runs on the next call and loads pendingRoom.
			if (pendingRoom != -1) {
				nextState = 6;
			}
		}
		if (gameState == 5) {
			if (stateEntered == 1) {
				stateEntered = 0;
				actorAnim[0] = 2;
				// Cheat flag 3 replaces the shown line with the next cheatDialogIds entry, spoken
				// by speaker 0.
				if (cheatFlags[3] == 1) {
					dialogVoice[0] = 0;
					dialogState[0] = (byte) cheatDialogIds[cheatIndex];
				}
			}
			// The line is taken before the queue moves on, and state 5 stays until the last line,
			// so every queued line is shown once, in order.
			String line = messages[dialogState[0]];
			byte speaker = dialogVoice[0];
			// This local shadows the field. The field is written once at the end, after the popup
			// is prepared.
			int nextState = 5;
			clearInput();
			if (cheatFlags[3] == 1) {
				cheatIndex++;
				// cheatDialogIds ends with -1. Reaching it ends the sequence with state 2.
				if (cheatDialogIds[cheatIndex] == -1) {
					nextState = 2;
				} else {
					stateEntered = 1;
				}
			} else if (dialogCount != 1) {
				// dialogVoice and dialogState hold DIALOG_SLOTS entries as a queue. Shifting drops
				// the shown line and leaves the last slot unchanged.
				for (int n = 0; n < DIALOG_SLOTS - 1; n++) {
					dialogVoice[n] = dialogVoice[n + 1];
					dialogState[n] = dialogState[n + 1];
				}
				// When the next line is 47, the pending action ends, cells 3 and 35 (column 3,
				// rows 0 and 1) get tiles 12 and 13, and the characters are placed at cells (3, 5)
				// and (4, 5), facing each other.
				if (dialogState[0] == 47) {
					processPendingAction();
					tiles[3] = 12;
					tiles[35] = 13;
					moverX[0] = 3;
					moverY[0] = 5;
					moverX[1] = 4;
					moverY[1] = 5;
					actorVariant[0] = 0;
					actorVariant[1] = 2;
					trailX[0] = 4;
					trailY[0] = 5;
					trailX[1] = 3;
					trailY[1] = 5;
					activeMoverIndex = 0;
					followEnabled = 1;
				}
				dialogCount--;
				stateEntered = 1;
			} else {
				// After the last line play resumes, or with dialogFlag 1 the hub is loaded.
				nextState = 1;
				if (dialogFlag == 1) {
					pendingRoom = 0;
					nextState = 6;
				}
			}
			GameScreen screen = midlet.gameScreen;

			System.out.println("speak");

			if (screen.exitMenu == null) {
				screen.exitMenu = new PopupMenu(screen, (byte) 7, (byte) 0);
			}
			// The popup is 50 px tall at the bottom of the screen and uses the speaker byte.
			screen.exitMenu.showMessage(line, screen.getWidth(), 50, speaker);
			screen.exitMenu.setPosition(0, screen.getHeight() - 50, 0);
			screen.screenState = 9;
			screen.currentMenu = screen.exitMenu;
			this.nextState = nextState;
		}
		if (gameState == 6) {
			// The previous map is kept in previousRoom. Setting nextState to 1 makes the next call
			// re-enter state 1 with a fresh reset.
			previousRoom = currentRoom;
			currentRoom = pendingRoom;
			nextState = 1;
			loadMap();
		}
	}

	/**
	 * Adds one minute to the room clock and refills lives to 3.
	 */
	public final void extendTime() {
		minutes++;
		livesLeft = 3;
	}

    /**
     * Draws one frame for the current state. States 1, 4 and 5 draw the scrolling world, HUD and
     * status bars. State 4 also adds the message box, and states 7 and 8 are menu screens. Besides
     * drawing, this method advances tile animations, removes and retypes entity slots, and resets
     * a mover on contact, so the repaint rate affects game timing.
     */
    protected final void draw(Graphics gfx) {
        this.g = gfx;
        if (gameState == 1 || gameState == 4 || gameState == 5) {
            animTotal++;

            // The camera centres on the controlled mover's pixel position, including its step
            // offset.
            cameraX = moverX[activeMoverIndex] * 22 + moverOffsetX[activeMoverIndex] - (screenWidth >> 1);
            cameraY = moverY[activeMoverIndex] * 22 + moverOffsetY[activeMoverIndex] - (screenHeight >> 1);
            if (shakeTimer != 0) {
                // Shake adds -4 to 4 px per axis, because % keeps the sign of the random value.
                cameraX += random.nextInt() % 5;
                cameraY += random.nextInt() % 5;
            }

            // The world is 704 by 528 px (32 by 24 cells of 22 px), and clamping keeps the view
            // inside it; on a 240 px wide screen cameraX stays between 0 and 464.
            if (cameraY < 0) {
                cameraY = 0;
            }

            if (cameraY > 528 - screenHeight) {
                cameraY = 528 - screenHeight;
            }

            if (cameraX < 0) {
                cameraX = 0;
            }

            if (cameraX > 704 - screenWidth) {
                cameraX = 704 - screenWidth;
            }

            int offsetX;
            int offsetY;
            int startX;

            //绘制地图
            loopIndex = (cameraY / 22 << 5) + cameraX / 22;
            // The negative remainder shifts the first row and column partly off screen: cameraX 30
            // gives offsetX -8.
            offsetX = 0 - cameraX % 22;
            offsetY = 0 - cameraY % 22;
            startX = offsetX;

            // Here viewRows counts rows and viewCols counts columns. After each row the index
            // skips the 32 - viewCols cells outside the view.
            for (int row = 0; row < viewRows; ++row) {
                offsetX = startX;
                for (hudIndex = 0; hudIndex < viewCols; ++hudIndex) {
                    command = this.tiles[loopIndex];
                    atlasRow = command / 11;
                    atlasCol = command % 11;
                    gfx.setClip(offsetX, offsetY, 22, 22);
                    // Anchor 20 is TOP | LEFT. The clip shows only one 22 by 22 atlas cell, for
                    // example tile 42 at atlas column 9, row 3.
                    gfx.drawImage(backgroundImage, offsetX - atlasCol * 22, offsetY - atlasRow * 22, 20);
                    offsetX += 22;
                    ++loopIndex;
                }

                offsetY += 22;
                loopIndex += 32 - viewCols;
            }

            //深度排序
            boolean sorted;
            // Bubble sort of all slots by depth, moving every parallel slot array together. Slot
            // 90 keeps depth 99999, which no slot exceeds, so the last pair is not swapped; it
            // only gives slot 89 something to compare with.
            do {
                sorted = true;
                for (entityIndex = 0; entityIndex < 90; ++entityIndex) {
                    int depth;

                    if ((depth = entityDepth[entityIndex + 1]) < entityDepth[entityIndex]) {
                        int swapX = entityX[entityIndex + 1];
                        entityX[entityIndex + 1] = entityX[entityIndex];
                        entityX[entityIndex] = swapX;
                        int swapY = entityY[entityIndex + 1];
                        entityY[entityIndex + 1] = entityY[entityIndex];
                        entityY[entityIndex] = swapY;
                        byte type;
                        type = spriteType[entityIndex + 1];
                        spriteType[entityIndex + 1] = spriteType[entityIndex];
                        spriteType[entityIndex] = type;
                        byte frame;
                        frame = spriteFrame[entityIndex + 1];
                        spriteFrame[entityIndex + 1] = spriteFrame[entityIndex];
                        spriteFrame[entityIndex] = frame;
                        int id;
                        int counter;

                        id = entityId[entityIndex + 1];
                        entityId[entityIndex + 1] = entityId[entityIndex];
                        entityId[entityIndex] = id;
                        counter = entityCounter[entityIndex + 1];
                        entityCounter[entityIndex + 1] = entityCounter[entityIndex];
                        entityCounter[entityIndex] = counter;
                        depth = entityDepth[entityIndex + 1];
                        entityDepth[entityIndex + 1] = entityDepth[entityIndex];
                        entityDepth[entityIndex] = depth;
                        sorted = false;
                    }
                }
            } while (!sorted);

            //按深度顺序绘制实体
            for (entityIndex = 0; entityIndex < 90; ++entityIndex) {
                int kind;

                // Free slots (type -1) are skipped here but still take part in the sort.
                if ((kind = spriteType[entityIndex]) >= 0) {
                    screenX = entityX[entityIndex] - cameraX;
                    screenY = entityY[entityIndex] - cameraY;
                    switch (kind) {
                        case 0:             // 角色 A
                            // (animTotal & 2) hides the sprite two frames out of every four while
                            // respawnTimerA is nonzero. Skipping the sprite also skips drawSelection.
                            if (respawnTimerA != 0 && (animTotal & 2) != 0) {
                                break;
                            }
                            // Positions are computed in world pixels first, so hitTop, hitLeft and
                            // endX stay in world space for drawSelection.
                            screenX = moverX[0] * 22 + moverOffsetX[0];
                            screenY = moverY[0] * 22 + moverOffsetY[0];
                            hitTop = screenY + 15;
                            hitLeft = screenX + 11 - 8;
                            endX = screenX + 11 + 8;
                            // Actions 1 and 4 replace the walking figure with one fixed image and
                            // show an overlay for 2 of every 64 frames.
                            switch (pendingAction) {
                                case 1:
                                    entityDepth[entityIndex] = screenY;
                                    screenX -= cameraX;
                                    screenY -= cameraY;
                                    drawImageClipped(spriteImage, screenX, screenY, 20, 22, 134, 35);
                                    if ((animTotal & 63) < 2) {
                                        drawImageClipped(spriteImage, screenX + 6, screenY + 8, 9, 5, 166, 14);
                                    }
                                    break;

                                case 4:
                                    entityDepth[entityIndex] = screenY;
                                    screenX -= cameraX;
                                    screenY -= cameraY;
                                    screenX += 3;
                                    screenY += 3;
                                    screenY -= bobOffsets[animTotal % 20] >> 1;
                                    drawImageClipped(spriteImage, screenX, screenY, 16, 16, 159, 19);
                                    if ((animTotal & 63) < 2) {
                                        drawImageClipped(spriteImage, screenX + 4, screenY + 5, 9, 5, 166, 14);
                                    }
                                    break;

                                default:
                                    // Depth is the feet line. The controlled character gets 1
                                    // more, so it draws over the other on the same row.
                                    entityDepth[entityIndex] = screenY + 15;
                                    if (activeMoverIndex == 0) {
                                        entityDepth[entityIndex]++;
                                    }
                                    screenX -= cameraX;
                                    screenY -= cameraY;
                                    screenX += 11;
                                    screenY += 15;
                                    command = actorAnim[0];
                                    command >>= 1;
                                    if (command == 3) {
                                        command = 1;
                                    }
                                    if (command != 1) {
                                        screenY--;
                                    }

                                    // Pose 0, 1 or 2 picks body rows 16, 25 or 34 and leg rows 43,
                                    // 50 or 57 in the sprite sheet.
                                    commandArg = command * 9 + 16;	// 身体
                                    command = command * 7 + 43;		// 腿

                                    if (specialPose == 1) {
                                        commandArg = 25;
                                        command = 64;
                                        screenY -= bobOffsets[animTotal % 20] >> 1;
                                    }

                                    // 按朝向绘制
                                    int dir;
                                    dir = actorVariant[0];
                                    // While gripping, the figure is drawn facing the gripped
                                    // mover. Facing up lowers its depth by 2, so it is drawn
                                    // before slots on its row.
                                    if (gripTargetA > 0) {
                                        holdA = gripTargetA;
                                        if ((dir = holdDirA) == 3) {
                                            entityDepth[entityIndex] -= 2;
                                        }
                                    }

                                    if (holdA != 0) {
                                        commandArg = holdBodyRows[dir];
                                    }

                                    // firePoseA forces body row 16 (frame 0), overriding the held
                                    // pose.
                                    if (firePoseA != 0) {
                                        commandArg = 16;
                                    }

                                    if (dir == 0) {
                                        if (holdA != 0) {
                                            // With a held mover, the figure's x is taken from that
                                            // mover, 5 px to its left, so the two move as one.
                                            screenX = moverX[holdA] * 22 + moverOffsetX[holdA] - cameraX - 5;
                                        }
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 7, 15, 7, 0, command);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 16, 16, 9, 0, commandArg);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 32, 15, 16, 0, 0);
                                    }

                                    if (dir == 1) {
                                        if (holdA != 0) {
                                            screenY = moverY[holdA] * 22 + moverOffsetY[holdA] - cameraY + 3;
                                        }
                                        drawImageClipped(spriteImage, screenX - 5, screenY - 7, 10, 7, 16, command);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 16, 14, 9, 17, commandArg);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 32, 14, 16, 15, 0);
                                        // An overlay shows for 2 of every 64 frames.
                                        if ((animTotal & 63) < 2) {
                                            drawImageClipped(spriteImage, screenX - 5, screenY - 26, 10, 5, 155, 52);
                                        }
                                    }

                                    if (dir == 2) {
                                        if (holdA != 0) {
                                            screenX = moverX[holdA] * 22 + moverOffsetX[holdA] - cameraX + 26;
                                        }
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 7, 15, 7, 27, command);
                                        drawImageClipped(spriteImage, screenX - 8, screenY - 16, 16, 9, 32, commandArg);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 32, 15, 16, 29, 0);
                                    }

                                    if (dir == 3) {
                                        if (holdA != 0) {
                                            screenY = moverY[holdA] * 22 + moverOffsetY[holdA] - cameraY + 32;
                                        }
                                        drawImageClipped(spriteImage, screenX - 5, screenY - 7, 10, 7, 42, command);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 16, 14, 9, 49, commandArg);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 32, 14, 16, 44, 0);
                                    }
                                    break;
                            }
                            drawSelection(gfx);
                            break;

                        case 3: {          // 角色 B
                            // The same blink as A, driven by respawnTimerB.
                            if (respawnTimerB != 0 && (animTotal & 2) != 0) {
                                break;
                            }
                            screenX = moverX[1] * 22 + moverOffsetX[1];
                            screenY = moverY[1] * 22 + moverOffsetY[1];
                            hitLeft = screenX + 11 - 8;
                            endX = screenX + 11 + 8;
                            screenX += 11;
                            screenY += 15;
                            entityDepth[entityIndex] = screenY;
                            if (activeMoverIndex == 1) {
                                entityDepth[entityIndex]++;
                            }

                            hitTop = screenY;
                            screenX -= cameraX;
                            screenY -= cameraY;

                            if (carryState == 2) {
                                screenY -= bobOffsets[animTotal % 20] >> 1;
                            }

                            command = actorAnim[1];
                            command >>= 1;
                            if (command == 3) {
                                command = 1;
                            }

                            if (command != 1) {
                                screenY--;
                            }

                            commandArg = command * 9 + 16;	// 身体
                            command = command * 7 + 43;		// 腿

                            int dir;
                            dir = actorVariant[1];
                            if (gripTargetB > 0) {
                                holdB = gripTargetB;
                                if ((dir = holdDirB) == 3) {
                                    entityDepth[entityIndex] -= 2;
                                }
                            }

                            if (holdB != 0) {
                                commandArg = holdBodyRows[dir];
                            }

                            if (firePoseB != 0) {
                                // firePoseB forces body row 34 (frame 2).
                                commandArg = 34;
                            }

                            // pendingAction 2 draws a fixed pose bobbing at full amplitude, ignoring
                            // walk frames and any held mover.
                            if (pendingAction == 2) {
                                screenY -= bobOffsets[animTotal % 20];
                                if (dir == 0) {
                                    drawImageClipped(spriteImage, screenX - 9, screenY - 16, 17, 15, 114, 57);
                                    drawImageClipped(spriteImage, screenX - 8, screenY - 32, 16, 16, 58, 0);
                                }

                                if (dir == 1) {
                                    drawImageClipped(spriteImage, screenX - 6, screenY - 16, 13, 15, 132, 57);
                                    drawImageClipped(spriteImage, screenX - 8, screenY - 32, 16, 16, 74, 0);
                                    // + binds before &, so this is (animTotal + 20) & 63, the same
                                    // 2-in-64 overlay shifted 20 frames from player 0's.
                                    if ((animTotal + 20 & 63) < 2) {
                                        drawImageClipped(spriteImage, screenX - 4, screenY - 25, 8, 4, 114, 53);
                                    }
                                }

                                if (dir == 2) {
                                    drawImageClipped(spriteImage, screenX - 10, screenY - 16, 18, 15, 145, 57);
                                    drawImageClipped(spriteImage, screenX - 10, screenY - 32, 16, 16, 90, 0);
                                }

                                if (dir == 3) {
                                    drawImageClipped(spriteImage, screenX - 6, screenY - 16, 12, 15, 163, 57);
                                    drawImageClipped(spriteImage, screenX - 9, screenY - 32, 16, 16, 106, 0);
                                }
                            } else {

                                if (dir == 0) {
                                    if (holdB != 0) {
                                        screenX = moverX[holdB] * 22 + moverOffsetX[holdB] - cameraX - 5;
                                    }
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 7, 15, 7, 53, command);
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 16, 16, 9, 63, commandArg);
                                    drawImageClipped(spriteImage, screenX - 9, screenY - 32, 16, 16, 58, 0);
                                    if (firePoseB != 0) {
                                        drawImageClipped(spriteImage, screenX + 7, screenY - 16, 6, 4, 115, 44);
                                    }
                                }

                                if (dir == 1) {
                                    if (holdB != 0) {
                                        screenY = moverY[holdB] * 22 + moverOffsetY[holdB] - cameraY + 3;
                                    }
                                    drawImageClipped(spriteImage, screenX - 5, screenY - 7, 10, 7, 71, command);
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 16, 14, 9, 79, commandArg);
                                    drawImageClipped(spriteImage, screenX - 8, screenY - 32, 16, 16, 74, 0);
                                    if (firePoseB != 0) {
                                        drawImageClipped(spriteImage, screenX - 5, screenY - 15, 8, 10, 157, 35);
                                    }
                                    if ((animTotal + 20 & 63) < 2) {
                                        drawImageClipped(spriteImage, screenX - 4, screenY - 25, 8, 4, 114, 53);
                                    }
                                }

                                if (dir == 2) {
                                    if (holdB != 0) {
                                        screenX = moverX[holdB] * 22 + moverOffsetX[holdB] - cameraX + 26;
                                    }
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 7, 15, 7, 86, command);
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 16, 15, 9, 93, commandArg);
                                    drawImageClipped(spriteImage, screenX - 6, screenY - 32, 16, 16, 90, 0);
                                    if (firePoseB != 0) {
                                        drawImageClipped(spriteImage, screenX - 12, screenY - 16, 6, 4, 115, 48);
                                    }
                                }

                                if (dir == 3) {
                                    if (holdB != 0) {
                                        screenY = moverY[holdB] * 22 + moverOffsetY[holdB] - cameraY + 32;
                                    }
                                    drawImageClipped(spriteImage, screenX - 5, screenY - 7, 10, 7, 104, command);
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 16, 14, 9, 108, commandArg);
                                    drawImageClipped(spriteImage, screenX - 8, screenY - 32, 16, 16, 106, 0);
                                }
                            }

                            drawSelection(gfx);
                            break;
                        }

                        case 4:
                            // Drawn only when the 22 px cell overlaps the screen.
                            if (screenX > -22 && screenX < screenWidth && screenY > -22 && screenY < screenHeight) {
                                screenX += 2;
                                drawImageClipped(backgroundImage, screenX, screenY, 18, 22, 108, 66);
                            }
                            break;

                        case 6:
                            drawSprite(entityId[entityIndex], 18, 66, -5);
                            break;

                        case 7:
                            drawSprite(entityId[entityIndex], 36, 66, -5);
                            break;

                        case 9:
                            // While mover 2 is controlled the slot follows it; otherwise it stays
                            // where loadMap put it.
                            if (activeMoverIndex == 2) {
                                screenX = moverX[2] * 22 + moverOffsetX[2];
                                screenY = moverY[2] * 22 + moverOffsetY[2];
                                entityDepth[entityIndex] = screenY;
                                screenX -= cameraX;
                                screenY -= cameraY;
                            }

                            // 不在屏幕中
                            if (screenX <= -22 || screenX >= screenWidth || screenY <= -22 || screenY >= screenHeight)
                                break;

                            screenX += 2;
                            drawImageClipped(backgroundImage, screenX, screenY, 18, 22, 72, 66);
                            break;

                        case 10:
                            if (screenX <= -22 || screenX >= screenWidth || screenY <= -22 || screenY >= screenHeight)
                                break;

                            screenX += 2;
                            drawImageClipped(backgroundImage, screenX, screenY, 18, 22, 90, 66);
                            break;
                        case 5:
                            command = entityId[entityIndex];
                            drawSprite(command, 0, 66, -5);
                            break;

                        case 8:
                            drawSprite(entityId[entityIndex], 54, 66, -5);
                            break;

                        case 11: {
                            int index;
                            int state;

                            // 负索引表示取反的状态
                            if ((index = entityId[entityIndex]) >= 0) {
                                // switchGroups is read as 0/1. A negative entityId reads index -id
                                // with the value inverted. Index 0 cannot be inverted, because -0
                                // is 0.
                                state = switchGroups[index];
                            } else {
                                state = 1 - switchGroups[0 - index];
                            }

                            // Unsatisfied, the cell goes from tile 42 to tile 30 with type 2 over
                            // four frames as entityCounter climbs by 64 to 256. Satisfied, it
                            // steps back to tile 40 with type 3.
                            if (state == 0) {
                                if (entityCounter[entityIndex] == 0) {
                                    setTileCell(entityX[entityIndex], entityY[entityIndex], 42, 3);
                                }
                                if (entityCounter[entityIndex] < 256) {
                                    entityCounter[entityIndex] += 64;
                                    if (entityCounter[entityIndex] == 256) {
                                        setTileCell(entityX[entityIndex], entityY[entityIndex], 30, 2);
                                    }
                                }
                                break;
                            }

                            if (entityCounter[entityIndex] == 256) {
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 42, 3);
                            }

                            if (entityCounter[entityIndex] > 0) {
                                entityCounter[entityIndex] -= 64;
                                if (entityCounter[entityIndex] == 0) {
                                    setTileCell(entityX[entityIndex], entityY[entityIndex], 40, 3);
                                }
                            }
                            break;
                        }

                        case 12:
                            // Tile 41 while update found the cell occupied, 29 otherwise.
                            if (entityCounter[entityIndex] == 1) {
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 41, -1);
                            } else {
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 29, -1);
                            }

                            command = entityId[entityIndex];
                            // Once switchGroups for this id is 1, the cell is left at 41, the slot
                            // is removed (type -1) and particles spawn at the cell below. Removing
                            // the slot makes this happen once.
                            if (switchGroups[command] == 1) {
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 41, -1);
                                spriteType[entityIndex] = -1;
                                spawnParticles(entityX[entityIndex], entityY[entityIndex] + 22, 22, 20);
                            }
                            break;

                        case 13:
                            if (entityCounter[entityIndex] == 1) {
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 41, -1);
                            } else {
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 29, -1);
                            }

                            command = entityId[entityIndex];
                            // Particles mark a frame where the group changed state.
                            if (previousSwitchGroups[command] != switchGroups[command]) {
                                spawnParticles(entityX[entityIndex], entityY[entityIndex] + 22, 22, 20);
                            }
                            break;

                        case 14:
                        case 15:
                        case 16:
                            command = entityId[entityIndex];
                            if (previousSwitchGroups[command] != switchGroups[command]) {
                                spawnParticles(entityX[entityIndex], entityY[entityIndex] + 22, 22, 20);
                            }
                            break;

                        case 17: {
                            // A satisfied group opens the cell: tile 22 with type 0, tile 44
                            // below, and the slot becomes type 22 so this runs once.
                            if (switchGroups[entityId[entityIndex]] != 0) {
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 22, 0);
                                setTileCell(entityX[entityIndex], entityY[entityIndex] + 22, 44, 0);
                                spriteType[entityIndex] = 22;
                            }
                            break;
                        }

                        case 18:
                            // A 66 px tall image whose depth is 70 px below its top cell.
                            entityDepth[entityIndex] = entityY[entityIndex] + 70;
                            if (!(screenX <= -22 || screenX >= screenWidth || screenY <= -66 || screenY >= screenHeight)) {
                                drawImageClipped(backgroundImage, screenX, screenY, 22, 66, 198, 0);
                            }
                            break;

                        case 20: {
                            actorIndex = entityId[entityIndex];
                            screenX = moverX[actorIndex] * 22 + moverOffsetX[actorIndex];
                            screenY = moverY[actorIndex] * 22 + moverOffsetY[actorIndex];
                            hitTop = screenY + 15;
                            hitLeft = screenX + 11 - 8;
                            endX = screenX + 11 + 8;
                            entityDepth[entityIndex] = screenY + 16;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenX += 11;
                            screenY += 16;
                            byte dir;
                            // Facing 3 draws two half-height pieces.
                            if ((dir = actorVariant[actorIndex]) == 0) {
                                drawImageClipped(enemyImage, screenX - 7, screenY - 27, 15, 26, 0, 13);
                            }
                            if (dir == 1) {
                                drawImageClipped(enemyImage, screenX - 7, screenY - 27, 13, 26, 15, 13);
                            }
                            if (dir == 2) {
                                drawImageClipped(enemyImage, screenX - 7, screenY - 27, 15, 26, 28, 13);
                            }
                            if (dir == 3) {
                                drawImageClipped(enemyImage, screenX - 7, screenY - 27, 13, 13, 0, 0);
                                drawImageClipped(enemyImage, screenX - 7, screenY - 14, 13, 13, 13, 0);
                            }

                            drawSelection(gfx);
                            break;
                        }

                        case 21: {
                            actorIndex = entityId[entityIndex];
                            screenX = moverX[actorIndex] * 22 + moverOffsetX[actorIndex];
                            screenY = moverY[actorIndex] * 22;
                            hitTop = screenY;
                            hitLeft = screenX - 10;
                            endX = screenX + 10;
                            entityDepth[entityIndex] = screenY + 16;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenX += 11;
                            screenY += 16;
                            if (actorVariant[actorIndex] == 0) {
                                drawImageClipped(enemyImage, screenX - 9, screenY - 27, 18, 26, 79, 0);
                            } else {
                                drawImageClipped(enemyImage, screenX - 9, screenY - 27, 18, 26, 79, 26);
                            }
                            drawSelection(gfx);
                            break;
                        }

                        case 22:
                            entityDepth[entityIndex] = entityY[entityIndex] + 50;
                            if (!(screenX <= -22 || screenX >= screenWidth || screenY <= -22 || screenY >= screenHeight)) {
                                drawImageClipped(backgroundImage, screenX, screenY, 22, 22, 154, 22);
                            }
                            break;

                        case 23:
                            // Frames 0 to 7 give four images of two frames each, rising 4 px per
                            // frame.
                            command = spriteFrame[entityIndex] >> 1;
                            screenX += 11;
                            screenY += 16;
                            screenY -= spriteFrame[entityIndex] << 2;
                            if (command == 0) {
                                drawImageClipped(spriteImage, screenX - 8, screenY - 16, 16, 14, 122, 0);
                            }
                            if (command == 1) {
                                drawImageClipped(spriteImage, screenX - 6, screenY - 14, 13, 12, 138, 0);
                            }
                            if (command == 2) {
                                drawImageClipped(spriteImage, screenX - 5, screenY - 15, 11, 13, 151, 0);
                            }
                            if (command == 3) {
                                drawImageClipped(spriteImage, screenX - 4, screenY - 13, 8, 7, 155, 45);
                            }
                            break;


                        case 24:
                            entityDepth[entityIndex] = entityY[entityIndex] + 17;
                            screenY -= 5;
                            if (!(screenX <= -22 || screenX >= screenWidth || screenY <= -22 || screenY >= screenHeight)) {
                                drawImageClipped(backgroundImage, screenX, screenY, 22, 22, 66, 22);
                            }
                            break;

                        case 19: {
                            actorIndex = entityId[entityIndex];
                            screenX = moverX[actorIndex] * 22 + moverOffsetX[actorIndex];
                            screenY = moverY[actorIndex] * 22 + moverOffsetY[actorIndex];
                            hitTop = screenY;
                            hitLeft = screenX - 6;
                            endX = screenX + 6;
                            entityDepth[entityIndex] = screenY + 16;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenX += 11;
                            screenY += 16;
                            // At a blocked streak of 6 a fixed pose is drawn, with an overlay in
                            // alternate 4-frame spans.
                            if (actorType[actorIndex] == 6) {
                                drawImageClipped(enemyImage, screenX - 6, screenY - 13, 12, 13, 43, 13);
                                drawImageClipped(enemyImage, screenX - 7, screenY - 22, 14, 13, 56, 39);
                                drawImageClipped(enemyImage, screenX - 6, screenY - 34, 12, 13, 0, 39);
                                if ((animTotal & 4) == 0) {
                                    drawImageClipped(enemyImage, screenX - 6, screenY - 32, 12, 13, 26, 0);
                                }
                            } else {
                                command = actorAnim[actorIndex];
                                command >>= 1;
                                if (command == 3) {
                                    command = 1;
                                }
                                command *= 13;
                                byte dir;
                                if ((dir = actorVariant[actorIndex]) == 0) {
                                    drawImageClipped(enemyImage, screenX - 6, screenY - 13, 12, 13, 55, command);
                                    drawImageClipped(enemyImage, screenX - 4, screenY - 22, 8, 13, 48, 39);
                                    drawImageClipped(enemyImage, screenX - 6, screenY - 34, 12, 13, 12, 39);
                                }
                                if (dir == 1) {
                                    drawImageClipped(enemyImage, screenX - 6, screenY - 13, 12, 13, 43, command);
                                    drawImageClipped(enemyImage, screenX - 7, screenY - 22, 14, 13, 56, 39);
                                    drawImageClipped(enemyImage, screenX - 6, screenY - 34, 12, 13, 0, 39);
                                }
                                if (dir == 2) {
                                    drawImageClipped(enemyImage, screenX - 6, screenY - 13, 12, 13, 67, command);
                                    drawImageClipped(enemyImage, screenX - 4, screenY - 22, 8, 13, 70, 39);
                                    drawImageClipped(enemyImage, screenX - 6, screenY - 34, 12, 13, 36, 39);
                                }
                                if (dir == 3) {
                                    drawImageClipped(enemyImage, screenX - 6, screenY - 13, 12, 13, 43, command);
                                    drawImageClipped(enemyImage, screenX - 7, screenY - 22, 14, 13, 56, 39);
                                    drawImageClipped(enemyImage, screenX - 6, screenY - 34, 12, 13, 24, 39);
                                }
                            }
                            drawSelection(gfx);
                            break;
                        }

                        case 25:
                            if (!(screenX <= -11 || screenX >= screenWidth || screenY <= -8 || screenY >= screenHeight)) {
                                // An age of 0 to 15 shifted right by 2 picks one of four 11 px
                                // columns.
                                drawImageClipped(spriteImage, screenX, screenY, 11, 8, 54 + (entityId[entityIndex] >> 2) * 11, 64);
                            }
                            break;

                        case 27: {      // 出口
                            boolean success = false;

                            // The exit opens only when hasTalisman is set or currentRoom is below
                            // progress, and both movers are within distance 3 of the exit cell.
                            // doneFlag makes the queued sequence start only once. The tiles are
                            // rewritten every frame either way.
                            if (hasTalisman != 0 || currentRoom < progress) {
                                if (manhattanDistance(exitX, exitY, moverX[0], moverY[0]) < 4 &&
                                        manhattanDistance(exitX, exitY, moverX[1], moverY[1]) < 4) {
                                    success = true;
                                }
                            }

                            if (success) {
                                if (currentRoom >= progress && doneFlag == 0) {
                                    doneFlag = 1;
                                    startDialog(0);
                                    queueLine(0, 87);
                                }
                                setTileCell(entityX[entityIndex], entityY[entityIndex] - 22, 22, 0);
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 44, 0);
                            } else {
                                setTileCell(entityX[entityIndex], entityY[entityIndex] - 22, 12, 1);
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 13, 1);
                                // The marker is drawn only once currentRoom has reached
                                // progress. Its depth is its world y, as for every other slot.
                                if (currentRoom >= progress) {
                                    drawImageClipped(spriteImage, screenX + 4, screenY - 10, 14, 19, 122, 14);
                                    entityDepth[entityIndex] = entityY[entityIndex];
                                }
                            }
                            break;
                        }

                        case 26: {
                            // During cooldown the boss blinks, hidden 4 frames in every 8.
                            if (cooldown != 0 && (animTotal & 4) != 0) {
                                break;
                            }

                            actorIndex = entityId[entityIndex];
                            // Its cell is recorded for the edge bars below.
                            enemyX = moverX[actorIndex];
                            enemyY = moverY[actorIndex];
                            screenX = moverX[actorIndex] * 22 + moverOffsetX[actorIndex];
                            screenY = moverY[actorIndex] * 22 + moverOffsetY[actorIndex];
                            entityDepth[entityIndex] = screenY + 16;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenX += 11;
                            screenY += 16;
                            // A nonzero bossVulnerable replaces all facings with one image.
                            if (bossVulnerable != 0) {
                                drawImageClipped(weevilImage, screenX - 10, screenY - 43, 20, 43, 94, 0);
                                break;
                            }
                            byte dir;
                            if ((dir = actorVariant[actorIndex]) == 0) {
                                drawImageClipped(weevilImage, screenX - 8, screenY - 12, 16, 12, 0, 31);
                                drawImageClipped(weevilImage, screenX - 8, screenY - 26, 16, 14, 78, 28);
                                drawImageClipped(weevilImage, screenX - 9, screenY - 43, 22, 20, 0, 0);
                                drawImageClipped(weevilImage, screenX - 10, screenY - 26, 20, 11, 0, 20);
                            }
                            if (dir == 1) {
                                drawWeevil();
                            }
                            if (dir == 2) {
                                drawImageClipped(weevilImage, screenX - 8, screenY - 12, 16, 12, 32, 31);
                                drawImageClipped(weevilImage, screenX - 8, screenY - 26, 16, 14, 78, 0);
                                drawImageClipped(weevilImage, screenX - 13, screenY - 42, 22, 20, 42, 0);
                                drawImageClipped(weevilImage, screenX - 12, screenY - 26, 20, 11, 20, 20);
                            }
                            if (dir == 3) {
                                drawImageClipped(weevilImage, screenX - 8, screenY - 12, 16, 12, 16, 31);
                                drawImageClipped(weevilImage, screenX - 8, screenY - 26, 16, 14, 78, 14);
                                drawImageClipped(weevilImage, screenX - 10, screenY - 24, 6, 11, 60, 20);
                                drawImageClipped(weevilImage, screenX + 4, screenY - 24, 6, 11, 66, 20);
                                drawImageClipped(weevilImage, screenX - 10, screenY - 44, 14, 20, 64, 0);
                                drawImageClipped(weevilImage, screenX + 4, screenY - 44, 6, 20, 72, 23);
                            }
                            break;
                        }

                        case 28:
                            // Marker of a hub door whose room is above progress.
                            drawImageClipped(spriteImage, screenX + 4, screenY - 10, 14, 19, 122, 14);
                            break;

                        case 29:
                            command = entityId[entityIndex];
                            screenX = moverX[command] * 22 + moverOffsetX[command];
                            screenY = moverY[command] * 22 + moverOffsetY[command];
                            entityDepth[entityIndex] = screenY + 14;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenY -= 4;
                            // The marker flips between two images every 4 frames. In room 17,
                            // kind 30 uses a larger image.
                            if (actorKind[command] == 29) {
                                if ((animTotal & 4) == 0) {
                                    drawImageClipped(spriteImage, screenX + 7, screenY, 8, 8, 98, 64);
                                } else {
                                    drawImageClipped(spriteImage, screenX + 7, screenY, 8, 8, 106, 64);
                                }
                            }
                            if (actorKind[command] == 30) {
                                if (currentRoom == 17) {
                                    if ((animTotal & 4) == 0) {
                                        drawImageClipped(spriteImage, screenX + 5, screenY - 2, 12, 12, 122, 33);
                                    } else {
                                        drawImageClipped(spriteImage, screenX + 5, screenY - 2, 12, 12, 122, 45);
                                    }
                                } else {
                                    if ((animTotal & 4) == 0) {
                                        drawImageClipped(spriteImage, screenX + 6, screenY, 10, 10, 165, 35);
                                    } else {
                                        drawImageClipped(spriteImage, screenX + 6, screenY, 10, 10, 165, 45);
                                    }
                                }
                            }
                            break;

                        case 31:
                            screenY -= bobOffsets[animTotal % 20];
                            drawImageClipped(spriteImage, screenX + 5, screenY - 5, 13, 12, 162, 0);
                            break;

                        case 32: {
                            if (cooldown != 0 && (animTotal & 4) != 0) {
                                break;
                            }

                            actorIndex = entityId[entityIndex];
                            screenX = moverX[actorIndex] * 22 + moverOffsetX[actorIndex];
                            screenY = moverY[actorIndex] * 22 + moverOffsetY[actorIndex];
                            entityDepth[entityIndex] = screenY + 16;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenX += 11;
                            screenY += 16;
                            screenY -= bobOffsets[animTotal % 20];
                            screenX += animOffset;

                            boolean flag = false;

                            if (cooldown != 0) {
                                flag = true;
                            }

                            // 与目标角色在同一格时重置该角色并切换目标
                            if (manhattanDistance(moverX[actorIndex], moverY[actorIndex], moverX[bossTarget], moverY[bossTarget]) == 0) {
                                // respawn 0 costs a life without moving the character, and then
                                // the boss chases the other one.
                                killPlayer(bossTarget, 0);
                                bossTarget = 1 - bossTarget;
                            }

                            // bossStage 0 or 1, 2 and 3 each have their own layout. At 4 or above
                            // nothing is drawn, but contact is still checked.
                            if (bossStage <= 1) {
                                drawImageClipped(trioImage, screenX - 6, screenY - 37, 12, 37, 0, 0);
                                drawImageClipped(trioImage, screenX - 13, screenY - 37, 7, 36, 12, 0);
                                drawImageClipped(trioImage, screenX + 6, screenY - 37, 7, 36, 22, 0);

                                if (!flag) {
                                    // (animTotal << 2) % 20 runs the bob at four times the usual
                                    // speed.
                                    screenY += bobOffsets[(animTotal << 2) % 20] >> 1;
                                    drawImageClipped(trioImage, screenX - 11, screenY - 59, 21, 26, 57, 0);
                                } else {
                                    drawImageClipped(trioImage, screenX - 11, screenY - 54, 21, 26, 61, 26);
                                }

                                drawImageClipped(trioImage, screenX - 27, screenY - 43, 19, 15, 0, 37);
                                drawImageClipped(trioImage, screenX + 8, screenY - 43, 19, 15, 20, 37);
                            }

                            if (bossStage == 2) {
                                drawImageClipped(trioImage, screenX - 10, screenY - 37, 17, 37, 12, 0);
                                if (!flag) {
                                    screenY += bobOffsets[(animTotal << 2) % 20];
                                    drawImageClipped(trioImage, screenX - 10, screenY - 60, 17, 28, 40, 0);
                                } else {
                                    drawImageClipped(trioImage, screenX - 10, screenY - 49, 17, 28, 82, 24);
                                }
                                drawImageClipped(trioImage, screenX - 25, screenY - 39, 19, 15, 0, 37);
                                drawImageClipped(trioImage, screenX + 3, screenY - 39, 19, 15, 20, 37);
                            }

                            if (bossStage == 3) {
                                drawImageClipped(trioImage, screenX - 10, screenY - 37, 17, 37, 12, 0);
                                if (!flag) {
                                    screenY += bobOffsets[(animTotal << 2) % 20] >> 1;
                                    drawImageClipped(trioImage, screenX - 12, screenY - 56, 21, 24, 78, 0);
                                } else {
                                    drawImageClipped(trioImage, screenX - 12, screenY - 49, 21, 24, 40, 28);
                                }
                                drawImageClipped(trioImage, screenX - 25, screenY - 38, 19, 15, 0, 37);
                                drawImageClipped(trioImage, screenX + 3, screenY - 38, 19, 15, 20, 37);
                            }

                            break;
                        }

                        case 33:
                            // A scriptPosition below 0 means not started, and switchGroups[2] starts it
                            // at 72. Nothing here advances it. At exactly 80 the effect fires
                            // once. Above 80 the icons draw at the feet. From 86 on, the slot
                            // turns into case 23, starting at frame 0.
                            if (scriptPosition < 0 && switchGroups[2] != 0) {
                                scriptPosition = 72;
                                actorVariant[1] = 0;
                            }

                            if (scriptPosition == 80) {
                                actorVariant[0] = 2;
                                spawnEffect(entityX[entityIndex], entityY[entityIndex]);
                            }

                            if (scriptPosition > 80) {
                                screenX += 11;
                                screenY += 16;
                                drawWeevil();
                            }

                            if (scriptPosition >= 86) {
                                spriteFrame[entityIndex] = 0;
                                spriteType[entityIndex] = 23;
                            }

                            break;

                        default:
                            break;
                    }
                }
            }

            // 在屏幕边缘标出目标所在方向
            if (currentRoom == 17 && (animTotal & 2) == 0) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(255, 0, 0);
                if (enemyX > moverX[activeMoverIndex]) {
                    gfx.fillRect(screenWidth - 3, 0, 3, screenHeight);
                }
                if (enemyX < moverX[activeMoverIndex]) {
                    gfx.fillRect(0, 0, 3, screenHeight);
                }
                if (enemyY > moverY[activeMoverIndex]) {
                    gfx.fillRect(0, screenHeight - 3, screenWidth, 3);
                }
                if (enemyY < moverY[activeMoverIndex]) {
                    gfx.fillRect(0, 0, screenWidth, 3);
                }
            }

            //绘制界面
            if (currentRoom != 0) {
                // Up to three life icons from the right edge, 9 px apart. During a respawn blink
                // the next missing icon blinks as well.
                for (hudIndex = 1; hudIndex <= 3; ++hudIndex) {
                    if (hudIndex <= livesLeft || respawnTimerA + respawnTimerB > 0 && hudIndex == livesLeft + 1 && (animTotal & 2) == 0) {
                        drawImageClipped(hudImage, screenWidth - hudIndex * 9, 1, 9, 7, 0, 0);
                    }
                }
                // The clock blinks once 30 seconds or less remain. Seconds print as two digits, so
                // 1 minute 5 seconds reads 1分05秒.
                if (minutes > 0 || seconds > 30 || (animTotal & 2) == 0) {
                    drawOutlinedText(gfx, 20, 1, new StringBuffer().append(minutes).append("分").append(seconds / 10).append(seconds % 10).append("秒").toString(), 0);
                }
            }

            // The number shows only while pendingAction is positive, and blinks once it is 5 or less.
            if (pendingAction > 0 && (actionCountdown > 5 || (animTotal & 2) == 0)) {
                drawOutlinedText(gfx, 0, 10, new StringBuffer().append(actionCountdown).toString(), 1);
            }

            screenY = screenHeight - 7;

            // command is reused as the x cursor for the item icons.
            command = 1;
            if (hasTalisman != 0) {
                drawImageClipped(spriteImage, command, screenY - 12, 10, 19, 136, 14);
                command += 12;
            }

            // Key icons show only while player 1 is controlled.
            if (activeMoverIndex == 1) {
                if (hasKeyA != 0) {
                    drawImageClipped(spriteImage, command, screenY, 13, 7, 146, 14);
                    command += 14;
                }

                if (hasKeyB != 0) {
                    drawImageClipped(spriteImage, command, screenY, 13, 7, 146, 21);
                    command += 14;
                }

                if (hasKeyC != 0) {
                    drawImageClipped(spriteImage, command, screenY, 13, 7, 146, 28);
                }
            }

            if (bossStage > 0 && bossStage < 4) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                if (bossTarget == 0) {
                    gfx.setColor(181, 244, 255);
                } else {
                    gfx.setColor(255, 0, 255);
                }
                // Bar width is (barLength + 1) * 16 px, 48 px at barLength 2. Its colour shows
                // which character is chased.
                gfx.fillRect(12, screenY, barLength + 1 << 4, 5);
            }

            if (currentRoom == 17) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(100, 244, 78);
                // Bar width is (barLength + 1) * 8 px, 64 px at the starting barLength of 7.
                gfx.fillRect(12, screenY, barLength + 1 << 3, 5);
            }
        }

        if (gameState == 4) {
            // The message box is drawn over this frame's world.
            drawMessageBox(gfx);
        }

        if (gameState == 7) {
            animTotal++;
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(50, 8, 112);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            textY = 25;
            // Taller screens push the menu 12 px down.
            if (screenHeight > 128) {
                textY += 12;
            }
            drawMenuLine(gfx, false, messages[85]);
            advanceTextLine();
            advanceTextLine();
            advanceTextLine();
            // The resume item is highlighted while flags[7] is 0.
            drawMenuLine(gfx, flags[7] == 0, messages[116]);
        }


        if (gameState == 8) {

            gfx.setColor(100, 16, 224);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            // drawImageClipped resets the clip to 240 by 320 afterwards.
            drawImageClipped(overlayImage, 0, 0, 240, 320, 0, 0);
            textY = 25;
            drawMenuLine(gfx, false, messages[113]);
            advanceTextLine();
            drawMenuLine(gfx, false, messages[112]);
            drawMenuLine(gfx, false, messages[105]);
            advanceTextLine();
            advanceTextLine();
            // flags[8] 0 highlights the first choice, 1 the second.
            drawMenuLine(gfx, flags[8] == 0, messages[114]);
            advanceTextLine();
            drawMenuLine(gfx, flags[8] == 1, messages[115]);
        }

    }

    /**
     * Width is estimated at 7 px per character below 'f', other characters counting 0. align 0
     * keeps x, 1 centres, 2 right-aligns, and 3 centres and adds x; the result is then moved 20 px
     * left. For the countdown "7" with align 1 on a 240 px screen, x = (240 - 7) >> 1 = 116 and
     * the text is drawn at 96.
     */
    private void drawOutlinedText(Graphics g2, int x, int y, String text, int align) {
        int len = text.length();
        char[] c = text.toCharArray();
        int narrowChars = 0;
        for (int i = 0; i < len; i++) {
            if (c[i] < 'f') {
                narrowChars++;
            }
        }
        if (align == 1) {
            x = (screenWidth - (narrowChars * 7)) >> 1;
        }
        if (align == 2) {
            x = screenWidth - (narrowChars * 7);
        }
        if (align == 3) {
            x += (screenWidth - (narrowChars * 7)) >> 1;
        }
        int x2 = x - 20;
        g2.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Black copies at three one-pixel offsets under a white copy give a shadowed edge.
        g2.setColor(0);
        g2.drawString(text, x2, y + 1, 20);
        g2.drawString(text, x2 + 1, y, 20);
        g2.drawString(text, x2 + 1, y + 1, 20);
        g2.setColor(255, 255, 255);
        g2.drawString(text, x2, y, 20);
    }

    /**
     * Draws four copies in the same colour at one-pixel offsets, which thickens the text.
     */
    private void drawColoredText(Graphics g2, int x, int y, String text, int align, int col) {
        int len = text.length();
        char[] c = text.toCharArray();
        int narrowChars = 0;
        for (int i = 0; i < len; i++) {
            if (c[i] < 'f') {
                narrowChars++;
            }
        }
        // x and align are ignored here; the text is always centred and then shifted 25
        // px left.
        int x2 = (screenWidth - (narrowChars * 7)) >> 1;
        int x3 = x2 - 25;
        g2.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g2.setColor(col);
        g2.drawString(text, x3, y + 1, 20);
        g2.drawString(text, x3 + 1, y, 20);
        g2.drawString(text, x3 + 1, y + 1, 20);
        g2.drawString(text, x3, y, 20);
    }

    /**
     * 16777215 is 0xFFFFFF, white; the selected line uses 16756736 instead.
     */
    private void drawMenuLine(Graphics g2, boolean selected, String text) {
        if (selected) {
            drawColoredText(g2, 0, textY, text, 1, 16756736);
        } else {
            drawColoredText(g2, 0, textY, text, 1, 16777215);
        }
        textY += 22;
    }

    private void advanceTextLine() {
        textY += 5;
    }

    /**
     * The text is wrapped again on every call, and the panel height grows with the number of
     * wrapped lines.
     */
    private void drawMessageBox(Graphics g) {
        if (stateEntered == 1) {
            stateEntered = 0;
            timer = 0;
            actorAnim[0] = 2;
            // While cheat flag 3 is on, the message index is taken from cheatMessageIds[cheatIndex]
            // instead.
            if (cheatFlags[3] == 1) {
                boxMessageId = cheatMessageIds[cheatIndex];
            }
        }
        Vector lines = new Vector();
        GameMIDlet.wrapText(lines, messages[boxMessageId], screenWidth - 8);
        GameMIDlet.drawPanel(g, 4, 40, screenWidth - 8, 28 + (GameMIDlet.fontHeight * lines.size()), true);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        for (int n = 0; n < lines.size(); n++) {
            g.drawString(lines.elementAt(n).toString(), 10, 46 + (n * (GameMIDlet.fontHeight + 2)), 20);
        }
    }

    /**
     * Re-covers the cells under a drawn character: the feet row from hitTop and the columns under
     * hitLeft and endX. Both points falling in one column give one cell (hitLeft 47 and endX 63
     * both give column 2).
     */
    private void drawSelection(Graphics g) {
        int cy = hitTop / 22;
        int cx1 = hitLeft / 22;
        int cx2 = endX / 22;
        drawTileHighlight(cx1, cy, g);
        if (cx2 != cx1) {
            drawTileHighlight(cx2, cy, g);
        }
    }

    /**
     * Cells holding tile 24 are redrawn from atlas pixel (176, 22), the position of tile 19, over
     * the character just drawn.
     */
    private void drawTileHighlight(int cx, int cy, Graphics g) {
        if (tiles[cx + (cy << 5)] == 24) {
            int cx2 = cx * 22 - cameraX;
            int cy2 = cy * 22 - cameraY;
            g.setClip(cx2, cy2, 22, 22);
            g.drawImage(backgroundImage, cx2 - 176, cy2 - 22, 20);
        }
    }

    /**
     * Takes world pixels, not cells. flags -1 leaves the flags; otherwise only the occupied bit is
     * kept and the new type is added. tileFrame -1 leaves the tile. setTileCell(352, 286, 28, -1)
     * writes tile 28 to cell 16 + (13 << 5) = 432.
     */
    private void setTileCell(int x, int y, int tileFrame, int flags) {
        int cx = x / 22;
        int cy = y / 22;
        if (flags != -1) {
            tileFlags[cx + (cy << 5)] = (byte) (tileFlags[cx + (cy << 5)] & 64);
            tileFlags[cx + (cy << 5)] = (byte) (tileFlags[cx + (cy << 5)] + flags);
        }
        if (tileFrame != -1) {
            tiles[cx + (cy << 5)] = (byte) tileFrame;
        }
    }

    /**
     * Clips to the destination rectangle and shifts the whole atlas so its point (tileX, tileY)
     * lands at (clipX, clipY). The clip is then reset to 240 by 320.
     */
    private void drawImageClipped(Image img, int clipX, int clipY, int clipW, int clipH,
            int tileX, int tileY) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(img, clipX - tileX, clipY - tileY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The pieces are placed relative to screenX and screenY, so the caller sets them first.
     */
    private void drawWeevil() {
        drawImageClipped(weevilImage, screenX - 8, screenY - 12, 16, 12,
                16, 31);
        drawImageClipped(weevilImage, screenX - 8, screenY - 26, 16, 15,
                78, 14);
        drawImageClipped(weevilImage, screenX - 10, screenY - 25, 20, 11,
                40, 20);
        drawImageClipped(weevilImage, screenX - 10, screenY - 45, 20, 20,
                21, 0);
    }

    /**
     * Sum of absolute differences, also left in lastDistance.
     */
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

    /**
     * Measured in pixels, including step offsets. A mover in cell (4, 4) with x offset -22 sits at
     * the same pixel x as one resting in (3, 4), so their distance is 0.
     */
    private int spriteDistance(int p, int q) {
        return manhattanDistance(moverX[p] * 22 + moverOffsetX[p],
                moverY[p] * 22 + moverOffsetY[p],
                moverX[q] * 22 + moverOffsetX[q],
                moverY[q] * 22 + moverOffsetY[q]);
    }

    /**
     * Sets entityDepth for the slot at entityIndex, so it belongs inside the draw loop. A mover on
     * its hole is drawn 4 px lower and 4 px shorter.
     */
    private void drawSprite(int index, int tx, int ty, int clipX) {
        screenX = moverX[index] * 22 + moverOffsetX[index];
        screenY = moverY[index] * 22 + moverOffsetY[index];
        screenY -= 5;
        entityDepth[entityIndex] = screenY + 20;
        screenX -= cameraX;
        screenY -= cameraY;
        int shiftdown = 0;
        if (onPlate[index] != 0) {
            shiftdown = 4;
        }
        screenY += shiftdown;
        if (screenX > -22 && screenX < screenWidth && screenY > -22 && screenY < screenHeight) {
            drawImageClipped(backgroundImage, screenX + 2, screenY, 18,
                    22 - shiftdown, tx, 66);
        }
    }

    public final void handleKeyPressed(int keyCode) {
        // Any key dismisses the message box.
        if (gameState == 4) {
            nextState = 1;
            clearInput();
            return;
        }
        if (keyCode == -6) {
            // Outside state 1, this key acts as fire. In state 1 it opens the pause menu (state
            // 13); the extra items appear when currentRoom is nonzero.
            if (gameState != 1) {
                firePressed = 1;
            } else {
                nextState = 13;
                clearInput();
                if (currentRoom != 0) {
                    midlet.gameScreen.showPauseMenu(true);
                } else {
                    midlet.gameScreen.showPauseMenu(false);
                }
            }
        }
        // -7 while the pause menu is requested chooses item 0, which resumes.
        if (keyCode == -7 && nextState == 13) {
            clearInput();
            handleMenuChoice(0);
        }
        // cheat key sequences toggle the cheat flags
        for (int n = 0; n < 4; n++) {
            // Each cheat sequence has 16 slots in cheatKeyCodes starting at n*16 and ends at a 0
            // entry. A matching key advances the position; reaching the 0 toggles cheatFlags[n]
            // and sets cheatTimers[n] to 40. Any other key restarts that sequence, even if it is
            // the sequence's first key.
            if (keyCode == cheatKeyCodes[keySequenceIndex[n] + (n << 4)]) {
                keySequenceIndex[n]++;
                if (cheatKeyCodes[keySequenceIndex[n] + (n << 4)] == 0) {
                    keySequenceIndex[n] = 0;
                    cheatFlags[n] = 1 - cheatFlags[n];
                    cheatTimers[n] = 40;
                }
            } else {
                keySequenceIndex[n] = 0;
            }
        }
        // The 2/4/6/8 diamond and key 5 repeat the direction and fire keys. Flags are only set
        // here.
        if (keyCode == Canvas.KEY_NUM0) {
            keyTurn = 1;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            keySwap = 1;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            keySwapAlt = 1;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            keyUp = 1;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            keyLeft = 1;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            firePressed = 1;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            keyRight = 1;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            keyDown = 1;
        }
        // Negative codes -1 to -5 act as up, down, left, right and fire.
        if (keyCode == -1) {
            keyUp = 1;
        }
        if (keyCode == -2) {
            keyDown = 1;
        }
        if (keyCode == -3) {
            keyLeft = 1;
        }
        if (keyCode == -4) {
            keyRight = 1;
        }
        if (keyCode == -5) {
            firePressed = 1;
        }
        // On the pause screen any key returns straight to state 0.
        if (gameState == 7) {
            if (stateEntered == 1) {
                stateEntered = 0;
                flags[7] = 0;
            }
            clearInput();
            timer = 10;
            nextState = 0;
            gameState = 0;
        }
        // On the exit prompt any key goes to state 2.
        if (gameState == 8) {
            if (stateEntered == 1) {
                stateEntered = 0;
                flags[8] = 0;
            }
            nextState = 2;
        }
    }

    /**
     * Any release clears every flag, so releasing one of two held keys drops both.
     */
    public final void handleKeyReleased() {
        clearInput();
    }

    /**
     * option 0 starts a new game in the hub; option 1 resumes at the best progress.
     */
    public final void startGame(int option) {
        // Resume is allowed only when bestProgress is above 2; otherwise it starts a new game.
        if (this.bestProgress <= 2 && option == 1) {
            option = 0;
        }
        if (this.stateEntered == 1) {
            this.stateEntered = 0;
        }
        this.resumeLevel = this.bestProgress;
        int n = 0;
        // n is 1 when bestProgress > 1, but the check above has already turned option 1 into 0
        // unless bestProgress is above 2.
        if (this.bestProgress > 1) {
            n = 1;
        }
        if (option == 0) {
            this.previousRoom = 0;
            this.nextState = 1;
            this.progress = 1;
            this.currentRoom = 0;
            loadMap();
            // loadMap set scriptPosition to -1 for the hub; 0 starts the opening script.
            this.scriptPosition = 0;
        }
        if (n == 1 && option == 1) {
            this.progress = this.resumeLevel;
            // resumeLevel counts from 1, so resumeLevel 4 gives previousRoom 3.
            this.previousRoom = this.resumeLevel - 1;
            this.currentRoom = 0;
            // Lets the exit dialog run again.
            this.doneFlag = 0;
            this.livesLeft = 3;
            this.nextState = 1;
            loadMap();
        }
    }

    public final void handleMenuChoice(int choice) {
        if (this.stateEntered == 1) {
            this.stateEntered = 0;
            this.flags[13] = 0;
        }
        // Menu layout: 0 is resume, 1 and 2 exist only when currentRoom is nonzero, then options
        // (if optionsItem is set), then the main menu. With currentRoom set and optionsItem 1,
        // options is item 3 and the main menu is item 4.
        int n = 0;
        if (this.currentRoom != 0) {
            n += 2;
        }
        if (choice == 0) {
            this.nextState = 1;
            this.midlet.gameScreen.resumeGame();
        }
        if (this.currentRoom != 0) {
            // Restart: with currentRoom 0, state 6 records previousRoom 0 and reloads the same
            // room.
            if (choice == 1) {
                this.pendingRoom = this.currentRoom;
                this.currentRoom = 0;
                this.nextState = 6;
                this.midlet.gameScreen.resumeGame();
            }
            // Leave: state 6 records the current room as previousRoom, so the hub places the
            // characters at its door.
            if (choice == 2) {
                this.pendingRoom = 0;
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
            GameScreen screen = this.midlet.gameScreen;
            screen.showMainMenu((screen.screenWidth + 120) / 2, screen.screenHeight / 2, 150);
        }
    }

    /**
     * Swaps tiles 46 with 52 and 47 with 53 in one pass, reading each cell's code before writing
     * it. Swapped-in 52 and 53 get type 3, and swapped-in 46 and 47 get type 20. Running it twice
     * restores the tiles.
     */
    private void swapTileVariants() {
        for (int n = 0; n < 768; n++) {
            byte tile;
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
            if (tile == 46 || tile == 47) {
                tileFlags[n] = 3;
            }
            if (tile == 52 || tile == 53) {
                tileFlags[n] = 20;
            }
        }
    }

    /**
     * Stops the follower until something sets followEnabled again.
     */
    private void setPendingAction(int code, int timer) {
        this.actionCountdown = timer;
        this.actionTimer = 20;
        this.pendingAction = code;
        this.followEnabled = 0;
    }

    private void processPendingAction() {
        // Code 1 undoes the tile swap that handleFire made when it queued this action, so the map
        // returns to its earlier layout.
        if (this.pendingAction == 1) {
            swapTileVariants();
            spawnParticles(moverX[0] * 22 - 5, (moverY[0] + 1) * 22, 32, 50);
        }
        if (this.pendingAction == 2) {
            spawnParticles(moverX[1] * 22 - 5, (moverY[1] + 1) * 22, 32, 50);
        }
        // Mover 2 returns to the cell saved when control began, that cell becomes tile 22 with
        // type 20, and control goes back to player 1.
        if (this.pendingAction == 3) {
            moverX[2] = this.savedCol;
            moverY[2] = this.savedRow;
            setTileCell(moverX[2] * 22, moverY[2] * 22, 22, 20);
            moverOffsetX[2] = 0;
            moverOffsetY[2] = 0;
            moverTimer[2] = 0;
            this.activeMoverIndex = 1;
        }
        if (this.pendingAction == 4) {
            spawnParticles(moverX[0] * 22 - 5, (moverY[0] + 1) * 22, 32, 50);
            // Ends carrying and snaps player 1's offsets to 0.
            if (this.carryState != 0) {
                moverOffsetX[1] = 0;
                moverOffsetY[1] = 0;
            }
            this.carryState = 0;
        }
        // Cleared after every run so an action cannot fire twice; handleFire runs any pending
        // action before queueing a new one, so none is dropped.
        this.pendingAction = 0;
    }

    /**
     * Ends control of mover 2: removes the type-9 slots, frees the mover and hands control to
     * player 1.
     */
    private void cancelMove() {
        removeSpritesOfType(9);
        actorKind[2] = -1;
        this.activeMoverIndex = 1;
        this.pendingAction = 0;
    }

    private void handleFire(int mover, int input) {
        // An action starts only when the mover is idle and input is 5 (fire). Setting moverTimer
        // to 10 below marks it busy.
        if (moverTimer[mover] == 0 && input == 5) {
            this.timer = 10;
            // Reads the tile under the mover: 49 or 28 start an action for player 0, 50 or 51 for
            // player 1.
            loadTile(moverX[mover], moverY[mover]);
            if (mover == 0) {
                if (this.cellCode == 49) {
                    spawnParticles(moverX[0] * 22 - 5, (moverY[0] + 1) * 22, 32, 50);
                    // Any running action is finished before the new one starts.
                    processPendingAction();
                    this.swapCell = moverX[0] + (moverY[0] << 5);
                    setPendingAction(1, 10);
                    swapTileVariants();
                    return;
                }
                if (this.cellCode == 28) {
                    spawnParticles(moverX[0] * 22 - 5, (moverY[0] + 1) * 22, 32, 50);
                    processPendingAction();
                    setPendingAction(4, 20);
                    return;
                }
            }
            if (mover == 1) {
                if (this.cellCode == 50) {
                    // Action 2 lets player 1 enter type-20 cells, because checkCollision and
                    // updateMover block or hit kind 3 there only when pendingAction is not 2.
                    spawnParticles(moverX[1] * 22 - 5, (moverY[1] + 1) * 22, 32, 50);
                    processPendingAction();
                    setPendingAction(2, 20);
                    return;
                }
                if (this.cellCode == 51) {
                    // Only when mover 2 exists: its cell is saved and cleared to tile 22 with type
                    // 0, and control moves to it for 45 countdown ticks.
                    if (actorKind[2] != -1) {
                        spawnParticles(moverX[2] * 22, (moverY[2] + 1) * 22, 22, 44);
                        processPendingAction();
                        this.activeMoverIndex = 2;
                        setPendingAction(3, 45);
                        this.savedCol = moverX[2];
                        this.savedRow = moverY[2];
                        setTileCell(moverX[2] * 22, moverY[2] * 22, 22, 0);
                    }
                    return;
                }
            }
            direction = actorVariant[mover];
            // Facing up with tile 15 two rows above opens its inscription. In room 1 a flag byte
            // of 1 reads entry 5, message 67.
            if (direction == 3) {
                loadTile(moverX[mover], moverY[mover] - 2);
                if (this.cellCode == 15) {
                    this.boxMessageId = inscriptionIds[(currentRoom << 2) + this.cellFlags];
                    this.dialogFlag = 0;
                    this.nextState = 4;
                    return;
                }
            }
            int sx = moverX[mover] + deltaX[direction];
            int sy = moverY[mover] + deltaY[direction];
            // the two movers face each other: swap them
            if (moverX[1 - mover] == sx && moverY[1 - mover] == sy) {
                actorVariant[mover] = (byte) ((actorVariant[mover] + 2) & 3);
                actorVariant[1 - mover] = actorVariant[mover];
                trailX[0] = moverX[1];
                trailX[1] = moverX[0];
                trailY[0] = moverY[1];
                trailY[1] = moverY[0];
                this.followEnabled = 1;
                return;
            }
            if (mover == 0 && this.gripTargetA > 0) {
                this.gripTargetA = 0;
                return;
            }
            if (mover == 1 && this.gripTargetB > 0) {
                this.gripTargetB = 0;
                return;
            }
            // Moving into a mover whose moverFlags has bit 0 set stores that mover's index and
            // the direction as a hold, and the move does not start.
            if (findMoverAt(moverX[mover] + deltaX[direction],
                    moverY[mover] + deltaY[direction]) > 0 && (moverFlags[foundIndex] & 1) == 1) {
                if (mover == 0) {
                    this.gripTargetA = this.foundIndex;
                    this.holdDirA = direction;
                }
                if (mover == 1) {
                    this.gripTargetB = this.foundIndex;
                    this.holdDirB = direction;
                }
                return;
            }
            // A shot: player 0 uses mover 3 with kind 29 and player 1 uses mover 4 with kind 30,
            // one live shot each.
            int source = mover;
            int sprite = 3;
            int kind = 29;
            if (source == 0) {
                sprite = 3;
                kind = 29;
            }
            if (source == 1) {
                sprite = 4;
                kind = 30;
            }
            if (source == -1) {
                sprite = 4;
                kind = 31;
                source = 1;
            }
            // The shot starts at the shooter's cell and facing. Flags 100 = 64 + 32 + 4 let it
            // ignore occupancy and enter any cell type, and entityCounter gives it a 15-frame
            // lifetime.
            if (actorKind[sprite] == -1) {
                int n = 0;
                while (true) {
                    if (n >= 90) {
                        System.out.println("need MAXSPRITES to be bigger");
                        break;
                    }
                    if (spriteType[n] == -1) {
                        int tx2 = moverX[source];
                        int ty2 = moverY[source];
                        moverX[sprite] = (byte) tx2;
                        moverY[sprite] = (byte) ty2;
                        actorVariant[sprite] = actorVariant[source];
                        moverOffsetX[sprite] = 0;
                        moverOffsetY[sprite] = 0;
                        moverTimer[sprite] = 0;
                        actorKind[sprite] = (byte) kind;
                        onPlate[sprite] = 0;
                        actorAnim[sprite] = 0;
                        moverFlags[sprite] = 100;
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
                this.firePoseA = 1;
            }
            if (mover == 1) {
                this.firePoseB = 1;
            }
            // Ten frames of pause with no offset, which block further input for this mover.
            moverTimer[mover] = 10;
        }
    }

    /**
     * Spreads particleCount particles around a box. tw2 is half of width - 11, and % keeps the
     * sign of the random value, so x falls within tw2 - 1 of the centre: width 32 gives tw2 10 and
     * x from tx + 1 to tx + 19. Each particle takes a free slot of type 25 with depth ty; when
     * slots run out, the rest are dropped.
     */
    private void spawnParticles(int tx, int ty, int width, int height) {
        int tw = width - 11;
        int tw2 = tw >> 1;
        int th = height - 8;
        int th2 = th >> 1;
        int tx2 = tx + tw2;
        int ty2 = ty - th2;
        int ty22 = ty2 - 8;
        for (int n = 0; n < particleCount; n++) {
            int x = tx2 + (this.random.nextInt() % tw2);
            int y = ty22 + (this.random.nextInt() % th2);
            int n2 = 0;
            while (true) {
                if (n2 >= 90) {
                    System.out.println("need MAXSPRITES to be bigger");
                    break;
                }
                if (spriteType[n2] == -1) {
                    entityX[n2] = x;
                    entityY[n2] = y;
                    spriteType[n2] = 25;
                    entityId[n2] = 2 + (this.random.nextInt() % 3);
                    entityDepth[n2] = ty;
                    break;
                }
                n2++;
            }
        }
    }

    /**
     * One type-23 burst in the first free slot, drawn 11 px in front of its point.
     */
    private void spawnEffect(int tx, int ty) {
        for (int n = 0; n < 90; n++) {
            if (spriteType[n] == -1) {
                entityX[n] = tx;
                entityY[n] = ty;
                spriteFrame[n] = 0;
                spriteType[n] = 23;
                entityDepth[n] = ty + 11;
                return;
            }
        }
        System.out.println("need MAXSPRITES to be bigger");
    }

    private void runScriptStep(int mover) {
        if (moverTimer[mover] == 0) {
            // scriptBytes is a script and scriptPosition is its read position. The caller must not call
            // this while scriptPosition is -1, because that would read index -1. A byte that matches no
            // command is used up and ignored.
            this.command = scriptBytes[this.scriptPosition];
            this.scriptPosition++;
            // 99 is followed by a command and an argument. A run of 99 records is gathered into
            // one queue started by startDialog(0).
            if (this.command == 99) {
                this.command = scriptBytes[this.scriptPosition];
                this.scriptPosition++;
                this.commandArg = scriptBytes[this.scriptPosition];
                this.scriptPosition++;
                startDialog(0);
                queueLine(this.command, this.commandArg);
                while (scriptBytes[this.scriptPosition] == 99) {
                    this.scriptPosition++;
                    this.command = scriptBytes[this.scriptPosition];
                    this.scriptPosition++;
                    this.commandArg = scriptBytes[this.scriptPosition];
                    this.scriptPosition++;
                    queueLine(this.command, this.commandArg);
                }
                this.command = 0;
            }
            // 98 shakes for 40 frames, and update keys room events to particular shakeTimer
            // counts. Any byte not matched here stays in command, so 1 to 5 reach handleFire and
            // updateMover as key commands.
            if (this.command == 98) {
                this.shakeTimer = 40;
                this.command = 0;
            }
            if (this.command == 97) {
                this.bossStage = 1;
                this.command = 0;
            }
            // 96 puts tile 16 at cell (4, 18); a character stopping on it takes the talisman.
            if (this.command == 96) {
                setTileCell(88, 396, 16, -1);
                this.command = 0;
            }
            if (this.command == 95) {
                // 95 pauses mover 0 for 11 frames, so the next byte is read only after that.
                moverTimer[0] = 11;
                this.command = 0;
            }
            // -1 ends the script and returns control to the keys.
            if (this.command == -1) {
                this.command = 0;
                this.scriptPosition = -1;
            }
            // -2 also opens message box 98 with dialogFlag 1.
            if (this.command == -2) {
                this.boxMessageId = 98;
                this.dialogFlag = 1;
                this.nextState = 4;
                this.command = 0;
                this.scriptPosition = -1;
            }
        }
    }

    /**
     * A hit costs a life only when neither blink timer runs and cheat 0 is off, so a second hit
     * during the blink costs nothing. The blink lasts 40 frames, or 1 on the last life so update's
     * game-over check runs on the next frame.
     */
    private void killPlayer(int index, int respawn) {
        if (this.respawnTimerA + this.respawnTimerB == 0 && cheatFlags[0] == 0) {
            this.livesLeft--;
        }
        int waitTime = 40;
        if (this.livesLeft == 0) {
            waitTime = 1;
        }
        if (index == 0) {
            this.respawnTimerA = waitTime;
            this.holdA = 0;
            this.gripTargetA = 0;
        }
        if (index == 1) {
            this.respawnTimerB = waitTime;
            this.holdB = 0;
            this.gripTargetB = 0;
        }
        // respawn moves the character back to its spawn cell and frees the old cell; index -1
        // keeps leaveCell from touching spawn or trail cells.
        if (respawn != 0) {
            leaveCell(-1, moverX[index], moverY[index]);
            moverTimer[index] = 0;
            moverOffsetX[index] = 0;
            moverOffsetY[index] = 0;
            moverX[index] = spawnX[index];
            moverY[index] = spawnY[index];
            markOccupied(moverX[index], moverY[index]);
        }
    }

	/**
	 * Advances one mover by one frame. It finishes any slide in progress, then, once at rest,
	 * applies cell effects and starts the turn or step named by action (1 up, 2 down, 3 left, 4
	 * right). Both phases can run in one call, so a new step begins on the frame the old one ends.
	 */
	private void updateMover(int moverIndex, int action) {
		moverKind = actorKind[moverIndex];

		blockedFlag = 0;
		if (moverTimer[moverIndex] > 0) {
			// Step size per frame depends on the mover kind.
			int imageSpeed = 4;
			// Kinds 29 to 31 move twice as fast; kind 32 speeds up with bossStage.
			if (moverKind == 29) { imageSpeed = 8; }
			if (moverKind == 30) { imageSpeed = 8; }
			if (moverKind == 31) { imageSpeed = 8; }
			if (moverKind == 32) {
				imageSpeed = 4;
				if (bossStage == 2) { imageSpeed = 5; }
				if (bossStage == 3) { imageSpeed = 7; }
			}
			onPlate[moverIndex] = 0;
			moverTimer[moverIndex]--;
			// Offsets move toward 0 by imageSpeed and end the step on crossing 0. At speed 4 from
			// 22 they read 18, 14, 10, 6, 2 and then 0, six frames; speed 5 takes five frames and
			// speed 7 four.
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
			actorAnim[moverIndex] &= 7;
		}

		if (moverTimer[moverIndex] == 0) {
			if (moverKind == 26) {
				loadTile(moverX[moverIndex], moverY[moverIndex]);
				bossVulnerable = 0;
				// Kind 26 at rest on tile code 52 or 53 sets bossVulnerable and ignores input this
				// frame.
				if ((cellCode == 52) || (cellCode == 53)) {
					bossVulnerable = 1;
					action = 0;
				}
			}
			// Occupancy is marked again on every rest frame, except for flag-64 movers.
			if ((moverFlags[moverIndex] & 64) == 0) {
				markOccupied(moverX[moverIndex], moverY[moverIndex]);
			}
			if (moverIndex == 2) {
				loadTile(moverX[moverIndex], moverY[moverIndex]);
				// Mover 2 on a type-2 cell ends its action and costs player 1 a life.
				if ((cellFlags & 63) == 2) {
					processPendingAction();
					killPlayer(1, 0);
					return;
				}
			}
			if ((moverIndex == 0) || (moverIndex == 1)) {
				loadTile(moverX[moverIndex], moverY[moverIndex]);
				if ((cellFlags & 63) == 2) {
					killPlayer(moverIndex, 1);
					return;
				}
				if (moverIndex == 0) {
					if (gripTargetA == 0) {
						holdA = 0;
					}
					firePoseA = 0;
					// Player 0 resting in a type-20 cell stops the follower; resting anywhere else
					// clears specialPose.
					if ((cellFlags & 63) != 20) {
						specialPose = 0;
					} else {
						followEnabled = 0;
					}
				}
				if (moverIndex == 1) {
					if (gripTargetB == 0) {
						holdB = 0;
					}
					firePoseB = 0;
					if ((cellFlags & 63) == 20) {
						if (pendingAction != 2) {
							killPlayer(moverIndex, 1);
						}
					}
					// Player 1 stepping on a type 4, 9 or 10 cell takes the matching key and
					// removes every slot of that type number.
					if ((cellFlags & 63) == 4) {
						removeSpritesOfType(4);
						setTileCell(moverX[moverIndex] * 22, moverY[moverIndex] * 22, 22, 0);
						hasKeyA = 1;
					}
					if ((cellFlags & 63) == 9) {
						removeSpritesOfType(9);
						setTileCell(moverX[moverIndex] * 22, moverY[moverIndex] * 22, 22, 0);
						hasKeyB = 1;
					}
					if ((cellFlags & 63) == 10) {
						removeSpritesOfType(10);
						setTileCell(moverX[moverIndex] * 22, moverY[moverIndex] * 22, 22, 0);
						hasKeyC = 1;
					}
				}
				if (cellCode == 16) {
					setTileCell(moverX[moverIndex] * 22, moverY[moverIndex] * 22, 22, 0);
					hasTalisman = 1;
				}
				short trigger = 0;
				// In the hub, stopping on an open doorway (tile 44) reads the room number from the
				// cell above, which setHubDoor wrote: a door flagged 5 sets pendingRoom to 5.
				if (currentRoom == 0 && cellCode == 44) {
					trigger = (short) (tileFlags[moverX[moverIndex] + (moverY[moverIndex] - 1 << 5)] & 0x3f);
					if (trigger != 0) { pendingRoom = trigger; }
				}
				// Reaching the exit tile.
				if ((moverX[moverIndex] == exitX) && (moverY[moverIndex] == exitY) && (exitHandled == 0)) {
					// exitHandled is never lowered in this class, so the exit is handled once.
					exitHandled++;
					// Without the talisman the exit only cancels the pending room; with it the
					// progress advances.
					if (hasTalisman == 0) {
						// pendingRoom 0 makes update load the hub on the next call.
						pendingRoom = 0;
					} else {
						progress++;
						if (progress > bestProgress) {
							bestProgress = progress;
							// Byte 4 of the save record holds the best progress reached; it is
							// written to storage only when beaten.
							saveData[4] = ((byte) bestProgress);
							saveGame();
						}
						// currentRoom picks the dialogue queued on exit; each queueLine adds one line
						// as a speaker and an id.
						if ((currentRoom == 1) || (currentRoom == 8)) {
							pendingRoom = 0;
						}

						if ((currentRoom == 2) || (currentRoom == 4)) {
							startDialog(1);
							queueLine(0, 50);
							queueLine(1, 51);
						}

						if ((currentRoom == 3) || (currentRoom == 5)) {
							startDialog(1);
							queueLine(1, 52);
							queueLine(0, 53);
						}

						if ((currentRoom == 6) || (currentRoom == 9)) {
							startDialog(1);
							queueLine(0, 54);
							queueLine(1, 55);
						}

						if ((currentRoom == 7) || (currentRoom == 10)) {
							startDialog(1);
							queueLine(1, 56);
							queueLine(0, 57);
						}

						if ((currentRoom == 11) || (currentRoom == 13) || (currentRoom == 15)) {
							startDialog(1);
							queueLine(0, 58);
							queueLine(1, 59);
						}

						if ((currentRoom == 12) || (currentRoom == 14)) {
							startDialog(1);
							queueLine(1, 60);
							queueLine(0, 61);
						}

						if (currentRoom == 16) {
							startDialog(1);
							queueLine(1, 62);
							queueLine(0, 63);
							queueLine(1, 64);
							queueLine(0, 65);
						}
					}
				}
			}
			// Actions 1-4: up, down, left, right. The first press only turns the mover.
			if (action == 1) {
				if (actorVariant[moverIndex] != 3) {
					actorVariant[moverIndex] = 3;
				} else {
					// Each move first reads the target cell, then lets checkMeet, the door rules,
					// checkCollision and checkPush refine loadResult; only a result of 1 refuses
					// the step.
					loadTile(moverX[moverIndex], moverY[moverIndex] - 1);
					checkMeet(moverIndex, 0, -1);
					// In the hub a character opens a door cell (tile 0 or 13) above it unless the
					// cell two rows up is flagged 99. The door becomes doorway 44, and the cell
					// above becomes tile 22 with its room-number flags kept.
					if ((moverIndex <= 1) && (currentRoom == 0) && ((cellCode == 0) || (cellCode == 13)) && (tileFlags[moverX[moverIndex] + (moverY[moverIndex] - 2 << 5)] != 99)) {
						setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] - 1) * 22, 44, 0);
						setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] - 2) * 22, 22, -1);
						spawnParticles(moverX[moverIndex] * 22, moverY[moverIndex] * 22, 22, 44);
					}
					if ((moverIndex == 1)) {
						// Player 1 spends key A on tile 0, key B on 11 and key C on 13 above it;
						// key C is not used on the cell directly above the exit.
						if ((cellCode == 0) && (hasKeyA == 1)) {
							hasKeyA = 0;
							setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] - 1) * 22, 44, 0);
							setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] - 2) * 22, 22, 0);
							spawnParticles(moverX[moverIndex] * 22, moverY[moverIndex] * 22, 22, 44);
						}
						if ((cellCode == 11) && (hasKeyB == 1)) {
							hasKeyB = 0;
							setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] - 1) * 22, 44, 0);
							setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] - 2) * 22, 22, 0);
							spawnParticles(moverX[moverIndex] * 22, moverY[moverIndex] * 22, 22, 44);
						}
						if ((cellCode == 13) && (hasKeyC == 1)) {
							if ((moverX[moverIndex] != exitX) || (moverY[moverIndex] != exitY + 1)) {
								hasKeyC = 0;
								setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] - 1) * 22, 44, 0);
								setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] - 2) * 22, 22, 0);
								spawnParticles(moverX[moverIndex] * 22, moverY[moverIndex] * 22, 22, 44);
							}
						}
					}
					if ((moverIndex == 2) && (cellCode == 11)) {
						setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] - 1) * 22, 44, 0);
						setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] - 2) * 22, 22, 0);
						spawnParticles(moverX[moverIndex] * 22, moverY[moverIndex] * 22, 22, 44);
						cancelMove();
					}
					checkCollision(moverIndex, 0, -1);
					checkPush(moverIndex, 0, -1);
					// After a push, loadTile has reloaded cellCode and loadResult from the cell
					// beyond the pushed object, so this test reflects that cell.
					if (loadResult != 1) {
						if ((moverFlags[moverIndex] & 64) == 0) {
							// Must run before the coordinates change: leaveCell records the
							// player's current cell as its last position and frees the occupied
							// bit of the cell being left.
							leaveCell(moverIndex, moverX[moverIndex], moverY[moverIndex]);
						}
						moverY[moverIndex]--;
						if ((moverFlags[moverIndex] & 64) == 0) {
							markOccupied(moverX[moverIndex], moverY[moverIndex]);
						}
						// The cell changes at once and the offset starts a full cell back, so the
						// sprite slides over from the old cell within the 11-frame step.
						moverOffsetY[moverIndex] = 22;
						moverTimer[moverIndex] = 11;
						if ((moverIndex == 0)) {
							// The gripped mover moves the same way, trailing behind: a pull.
							slideMover(gripTargetA, 0, -1);
						}
						if ((moverIndex == 1)) {
							slideMover(gripTargetB, 0, -1);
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
					loadTile(moverX[moverIndex], moverY[moverIndex] + 1);
					checkMeet(moverIndex, 0, 1);
					if ((moverIndex == 1)) {
						// Doors below are two cells tall: the far cell becomes doorway 44 and the
						// near one floor 22.
						if ((cellCode == 8) && (hasKeyA == 1)) {
							hasKeyA = 0;
							setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] + 2) * 22, 44, 0);
							setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] + 1) * 22, 22, 0);
							spawnParticles(moverX[moverIndex] * 22, (moverY[moverIndex] + 3) * 22, 22, 44);
						}
						if ((cellCode == 4) && (hasKeyB == 1)) {
							hasKeyB = 0;
							setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] + 2) * 22, 44, 0);
							setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] + 1) * 22, 22, 0);
							spawnParticles(moverX[moverIndex] * 22, (moverY[moverIndex] + 3) * 22, 22, 44);
						}
						if ((cellCode == 12) && (hasKeyC == 1)) {
							hasKeyC = 0;
							setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] + 2) * 22, 44, 0);
							setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] + 1) * 22, 22, 0);
							spawnParticles(moverX[moverIndex] * 22, (moverY[moverIndex] + 3) * 22, 22, 44);
						}
					}
					if ((moverIndex == 2) && (cellCode == 4)) {
						setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] + 2) * 22, 44, 0);
						setTileCell(moverX[moverIndex] * 22, (moverY[moverIndex] + 1) * 22, 22, 0);
						spawnParticles(moverX[moverIndex] * 22, (moverY[moverIndex] + 3) * 22, 22, 44);
						cancelMove();
					}
					checkCollision(moverIndex, 0, 1);
					checkPush(moverIndex, 0, 1);
					if (loadResult != 1) {
						if ((moverFlags[moverIndex] & 64) == 0) {
							leaveCell(moverIndex, moverX[moverIndex], moverY[moverIndex]);
						}
						moverY[moverIndex]++;
						if ((moverFlags[moverIndex] & 64) == 0) {
							markOccupied(moverX[moverIndex], moverY[moverIndex]);
						}
						moverOffsetY[moverIndex] = -22;
						moverTimer[moverIndex] = 11;
						if ((moverIndex == 0)) {
							slideMover(gripTargetA, 0, 1);
						}
						if ((moverIndex == 1)) {
							slideMover(gripTargetB, 0, 1);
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
					loadTile(moverX[moverIndex] - 1, moverY[moverIndex]);
					checkMeet(moverIndex, -1, 0);
					checkCollision(moverIndex, -1, 0);
					checkPush(moverIndex, -1, 0);
					if (loadResult != 1) {
						if ((moverFlags[moverIndex] & 64) == 0) {
							leaveCell(moverIndex, moverX[moverIndex], moverY[moverIndex]);
						}
						moverX[moverIndex]--;
						if ((moverFlags[moverIndex] & 64) == 0) {
							markOccupied(moverX[moverIndex], moverY[moverIndex]);
						}
						moverOffsetX[moverIndex] = 22;
						moverTimer[moverIndex] = 11;
						if ((moverIndex == 0)) {
							slideMover(gripTargetA, -1, 0);
						}
						if ((moverIndex == 1)) {
							slideMover(gripTargetB, -1, 0);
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
					loadTile(moverX[moverIndex] + 1, moverY[moverIndex]);
					checkMeet(moverIndex, 1, 0);
					checkCollision(moverIndex, 1, 0);
					checkPush(moverIndex, 1, 0);
					if (loadResult != 1) {
						if ((moverFlags[moverIndex] & 64) == 0) {
							leaveCell(moverIndex, moverX[moverIndex], moverY[moverIndex]);
						}
						moverX[moverIndex]++;
						if ((moverFlags[moverIndex] & 64) == 0) {
							markOccupied(moverX[moverIndex], moverY[moverIndex]);
						}
						moverOffsetX[moverIndex] = -22;
						moverTimer[moverIndex] = 11;
						if ((moverIndex == 0)) {
							slideMover(gripTargetA, 1, 0);
						}
						if ((moverIndex == 1)) {
							slideMover(gripTargetB, 1, 0);
						}
					} else {
						blockedFlag = 1;
					}
				}
			}
		}
		// Resting movers show pose 1. While a script runs, mover 0 keeps its walk frame.
		if ((moverTimer[moverIndex] == 0) && ((moverIndex != 0) || (scriptPosition == -1))) {
			actorAnim[moverIndex] = 2;
		}
	}

	/**
	 * Moves a gripped mover one cell along with its holder. A target of 0 means nothing is held.
	 * The other character in the way, a cell with tile 9, 53 or 54, or a type-20 cell releases the
	 * grip instead.
	 */
	private void slideMover(int targetIndex, int dx, int dy) {
		if (targetIndex == 0) {
			return;
		}
		// A held object that would run into the other player releases the grip.
		if ((gripTargetA > 0) && (moverX[targetIndex] + dx == moverX[1]) && (moverY[targetIndex] + dy == moverY[1])) {
			holdA = 0;
			gripTargetA = 0;
			return;
		}
		if ((gripTargetB > 0) && (moverX[targetIndex] + dx == moverX[0]) && (moverY[targetIndex] + dy == moverY[0])) {
			holdB = 0;
			gripTargetB = 0;
			return;
		}
		loadTile(moverX[targetIndex] + dx, moverY[targetIndex] + dy);
		if ((cellCode == 9) || (cellCode == 53) || (cellCode == 54) || ((cellFlags & 63) == 20)) {
			if (gripTargetA > 0) { holdA = 0; gripTargetA = 0; }
			if (gripTargetB > 0) { holdB = 0; gripTargetB = 0; }
			return;
		}
		leaveCell(targetIndex, moverX[targetIndex], moverY[targetIndex]);
		moverX[targetIndex] += dx;
		moverY[targetIndex] += dy;
		markOccupied(moverX[targetIndex], moverY[targetIndex]);
		// The same 11-frame slide as the holder's, starting a cell back.
		moverOffsetX[targetIndex] = dx * -22;
		moverOffsetY[targetIndex] = dy * -22;
		moverTimer[targetIndex] = 11;
	}

	/**
	 * Only the controlled character pushes, and only into an occupied cell.
	 */
	private void checkPush(int moverIndex, int dx, int dy) {
		if (moverIndex > 1) {
			return;
		}
		if (moverIndex != activeMoverIndex) {
			return;
		}
		if (cellFlags < 64) {
			return;
		}
		// An occupied cell stays blocked unless what stands there is pushed away.
		// findMoverAt reports "none" as 0, so mover 0 is never found as a push target.
		if (findMoverAt(moverX[moverIndex] + dx, moverY[moverIndex] + dy) <= 0) {
			return;
		}
		if ((moverFlags[foundIndex] & 1) == 1) {
			// Check the tile beyond the pushed object.
			loadTile(moverX[moverIndex] + dx + dx, moverY[moverIndex] + dy + dy);
			if ((cellCode == 52) || (cellCode == 53)) {
				loadResult = 1;
			}
			// The cell beyond must be type 0 or 3 and free, because loadTile turns an occupied
			// cell into 1. The pushed mover then slides one cell, and the pusher's step goes ahead
			// because loadResult stays 0 or 3.
			if ((loadResult != 0) && (loadResult != 3)) {
				loadResult = 1;
			} else {
				leaveCell(foundIndex, moverX[foundIndex], moverY[foundIndex]);
				moverX[foundIndex] += dx;
				moverY[foundIndex] += dy;
				markOccupied(moverX[foundIndex], moverY[foundIndex]);
				moverOffsetX[foundIndex] = dx * -22;
				moverOffsetY[foundIndex] = dy * -22;
				moverTimer[foundIndex] = 11;
				// holdA or holdB selects the push pose in draw.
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

	/**
	 * Anything within 7 px of a character costs that character a life. A hit on player 0 returns
	 * before player 1 is checked.
	 */
	private void checkAdjacentMovers(int spriteIndex, int respawn) {
		if (spriteDistance(spriteIndex, 0) < 7) {
			killPlayer(0, respawn);
			return;
		}
		if (spriteDistance(spriteIndex, 1) < 7) {
			killPlayer(1, respawn);
		}
		// Touching mover 2 ends its action and costs player 1 a life.
		if ((activeMoverIndex == 2) && (spriteDistance(spriteIndex, 2) < 7)) {
			processPendingAction();
			killPlayer(1, 0);
			return;
		}
	}

	private void checkMeet(int moverIndex, int dx, int dy) {
		if (moverIndex > 1) {
			return;
		}
		// Players may share a cell only when pendingAction is 4; the meeting sets carryState, which
		// makes player 1's last position follow player 0 in leaveCell.
		if (pendingAction != 4) {
			return;
		}
		if (moverX[moverIndex] + dx != moverX[1 - moverIndex]) {
			return;
		}
		if (moverY[moverIndex] + dy != moverY[1 - moverIndex]) {
			return;
		}
		loadResult = 0;
		carryState = 1;
	}

	/**
	 * Decides whether the mover may enter the cell loadTile just read, refusing by setting
	 * loadResult to 1. The order of tests matters, because early returns skip the later ones.
	 */
	private void checkCollision(int moverIndex, int dx, int dy) {
		targetX = moverX[moverIndex] + dx;
		targetY = moverY[moverIndex] + dy;
		// A player holding an object cannot step onto blocking tiles.
		if ((moverIndex == 0 && gripTargetA > 0) || (moverIndex == 1 && gripTargetB > 0)) {
			// While holding, type 2 cells block as well. Setting cellFlags to 1 also stops
			// checkPush, which needs cellFlags of at least 64.
			if ((loadResult == 1) || (loadResult == 2)) {
				loadResult = 1;
				cellFlags = 1;
				return;
			}
		}

		// Tile 9 lets through only kind 0, player 0, and not during action 4.
		if ((cellCode == 9) && ((moverKind != 0) || (pendingAction == 4))) {
			// As above, cellFlags 1 keeps checkPush from acting on this move.
			loadResult = 1;
			cellFlags = 1;
			return;
		}
		// Type-20 cells give kind 0 the special pose, refuse kind 3 unless action 2 runs, and
		// refuse movers without flag 4.
		if ((cellFlags & 63) == 20) {
			if (moverKind == 0) {
				specialPose = 1;
			}
			if (moverKind == 3) {
				if (pendingAction != 2) {
					loadResult = 1;
					cellFlags = 1;
				}
			}
			if ((moverFlags[moverIndex] & 4) == 0) {
				loadResult = 1;
				return;
			}
		} else {
			if ((moverFlags[moverIndex] & 32) == 0) {
				if ((cellCode != 52) && (cellCode != 53)) {
					loadResult = 1;
					return;
				}
			}
		}
		// Flag-64 movers may enter occupied cells.
		if (((moverFlags[moverIndex] & 64) != 0) && (cellFlags > 63)) {
			loadResult = 0;
		}
		// Movers with flag 2 hit players on the target tile.
		if ((moverFlags[moverIndex] & 2) != 0) {
			if ((targetX == moverX[0]) && (targetY == moverY[0])) {
				killPlayer(0, 0);
			}
			if ((targetX == moverX[1]) && (targetY == moverY[1])) {
				killPlayer(1, 0);
			}
		}
	}

	/**
	 * Frees every slot of the given type.
	 */
	private void removeSpritesOfType(int type) {
		for (int spriteIndex = 0; spriteIndex < 90; spriteIndex++) {
			if (spriteType[spriteIndex] == type) {
				// -1 frees the slot for addObject.
				spriteType[spriteIndex] = -1;
				entityDepth[spriteIndex] = 99999;
			}
		}
	}

	// Leaves a tile: remembers the players' last positions and clears the occupied bit.
	private void leaveCell(int moverIndex, int x, int y) {
		int cell = x + (y << 5);
		short cellType = (short) (tileFlags[cell] & 0x3f);
		if (moverIndex == 0) {
			// Spawn cells are not recorded from type 2 or 3 cells, so a respawn does not land
			// there. Player 1 also skips type 20, and player 0 leaves its trail unchanged on type
			// 20.
			if ((cellType != 2) && (cellType != 3)) {
				spawnX[0] = moverX[0];
				spawnY[0] = moverY[0];
			}
			if (cellType != 20) {
				trailX[0] = moverX[0];
				trailY[0] = moverY[0];
				// While carrying, player 1's respawn cell follows player 0.
				if ((carryState != 0)) {
					spawnX[1] = moverX[0];
					spawnY[1] = moverY[0];
				}
			}
		}
		if (moverIndex == 1) {
			if ((cellType != 2) && (cellType != 3) && (cellType != 20)) {
				spawnX[1] = moverX[1];
				spawnY[1] = moverY[1];
			}
			trailX[1] = moverX[1];
			trailY[1] = moverY[1];
		}
		// Clears the occupied bit of the cell being left.
		tileFlags[cell] &= 0x3f;
	}

	// Sets the occupied bit of a tile.
	private void markOccupied(int tx, int ty) {
		tileFlags[tx + (ty << 5)] |= 0x40;
	}

	/**
	 * arg becomes dialogFlag. The dialog shows from the next update call, and queueLine refills
	 * the queue from slot 0.
	 */
	private void startDialog(int arg) {
		dialogFlag = arg;
		nextState = 5;
		dialogCount = 0;
	}

	private void queueLine(int speaker, int messageId) {
		// No bounds check here; startDialog resets the count to 0 before each sequence.
		dialogVoice[dialogCount] = (byte) speaker;
		dialogState[dialogCount] = (byte) messageId;
		dialogCount++;
	}

	private void loadTile(int x, int y) {
		// Above the map counts as a blocking tile.
		if (y < 0) {
			cellCode = 9;
			loadResult = 1;
			cellFlags = 1;
			return;
		}
		int cell = x + (y << 5);
		// The cell index is x + y * 32.
		cellCode = tiles[cell];
		// cellFlags keeps the raw flag byte for the later type (& 63) and occupied (> 63) tests;
		// loadResult becomes the type, or 1 (blocked) when the cell is occupied.
		cellFlags = loadResult = tileFlags[cell];
		loadResult &= 0x3f;
		if (cellFlags > 63) {
			loadResult = 1;
		}
	}

	/**
	 * Takes the first free slot and places it at the cell's top-left pixel, with depth equal to
	 * its top. With all 90 slots in use, the object is dropped and a message printed.
	 */
	private void addObject(int x, int y, int type, int id) {
		for (int arrayIndex = 0; arrayIndex < 90; arrayIndex++) {
			if (spriteType[arrayIndex] == -1) {
				entityX[arrayIndex] = x * 22;
				entityY[arrayIndex] = y * 22;
				spriteType[arrayIndex] = (byte) type;
				spriteFrame[arrayIndex] = 0;
				entityId[arrayIndex] = id;
				entityCounter[arrayIndex] = 0;
				entityDepth[arrayIndex] = y * 22;
				return;
			}
		}
		System.out.println("need MAXSPRITES to be bigger");
	}

	private void addDecoration(int x, int y, int type, int id) {
		for (int arrayIndex = 0; arrayIndex < 90; arrayIndex++) {
			if (spriteType[arrayIndex] == -1) {
				entityX[arrayIndex] = x * 22;
				entityY[arrayIndex] = y * 22;
				spriteType[arrayIndex] = (byte) type;
				spriteFrame[arrayIndex] = 0;
				entityId[arrayIndex] = id;
				entityCounter[arrayIndex] = 0;
				// Fixed depth so the sprite is drawn on top.
				entityDepth[arrayIndex] = 9999;
				return;
			}
		}
		System.out.println("need MAXSPRITES to be bigger");
	}

	/**
	 * In the hub, doors for rooms above progress get a marker slot, and the door of previousRoom
	 * gets the characters below it.
	 */
	private void addHubDoor(int x, int y) {
		if (currentRoom == 0) {
			int doorRoom;
			// Each call consumes the next doorRooms entry, so calls must follow the room's spawn
			// order.
			if ((doorRoom = doorRooms[sequenceIndex]) > progress) {
				addObject(x, y, 28, 0);
			}
			if (doorRoom == previousRoom) {
				// From progress 2 on both players appear, player 1 above player 0; on progress 1 only
				// player 0.
				if (progress > 1) {
					addObject(x, y + 1, 3, 0);
					initMover(1, x, y + 1, 3, 1, 36);
					addObject(x, y + 2, 0, 0);
					initMover(0, x, y + 2, 0, 1, 36);
				} else {
					addObject(x, y + 1, 0, 0);
					initMover(0, x, y + 1, 0, 1, 36);
				}
			}
			sequenceIndex++;
		}
	}

	/**
	 * Sets the flags of the cell above each hub door from its room: 99 for rooms above progress
	 * and the room number for the current one. Cleared rooms also get tile 22 above and doorway 44
	 * on the door. With progress 5, door 3 is open, door 5 has flag 5 and door 9 has 99.
	 */
	private void setHubDoor(int x, int y) {
		if (currentRoom == 0) {
			int doorRoom;
			if ((doorRoom = doorRooms[sequenceIndex]) > progress) {
				setTileCell(x * 22, (y - 1) * 22, -1, 99);
			}
			if (doorRoom == progress) {
				setTileCell(x * 22, (y - 1) * 22, -1, doorRoom);
			}
			if (doorRoom < progress) {
				setTileCell(x * 22, (y - 1) * 22, 22, doorRoom);
				setTileCell(x * 22, y * 22, 44, 0);
			}
			sequenceIndex++;
		}
	}

	// Returns the last active mover on the tile, or 0 if none.
	private int findMoverAt(int x, int y) {
		// A later match overwrites an earlier one, so the highest index wins.
		foundIndex = 0;
		for (int afterIndex = 0; afterIndex < moverCount; afterIndex++) {
			if (actorKind[afterIndex] != -1 && moverX[afterIndex] == x && moverY[afterIndex] == y) {
				foundIndex = afterIndex;
			}
		}
		return foundIndex;
	}

	/**
	 * moverTimer 1 gives one pause frame, so the first updateMover call ends it and marks the cell
	 * occupied.
	 */
	private void initMover(int index, int x, int y, int kind, int dir, int flags) {
		if (index == MAX_ACTORS) {
			System.out.println("need MOVERS to be bigger");
		}
		moverX[index] = (byte) x;
		moverY[index] = (byte) y;
		moverOffsetX[index] = 0;
		moverOffsetY[index] = 0;
		actorVariant[index] = (byte) dir;
		moverTimer[index] = 1;
		actorKind[index] = (byte) kind;
		// A player who dies before leaving the spawn cell comes back to it.
		if (index < MAX_PAGES) {
			spawnX[index] = (byte) x;
			spawnY[index] = (byte) y;
		}

		onPlate[index] = 0;

		actorAnim[index] = 2;
		moverFlags[index] = (byte) flags;
		actorType[index] = 0;
	}

	/**
	 * Uses the next free index and advances moverCount.
	 */
	private void addMover(int x, int y, int kind, int dir, int flags) {
		initMover(moverCount, x, y, kind, dir, flags);
		moverCount++;
	}

	/**
	 * Opens the store, creating it when missing. It returns false on failure and leaves
	 * recordStore unchanged.
	 */
	private boolean openRecordStore() {
		try {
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

	/**
	 * Overwrites record 1, which the constructor creates first. Any store error returns without
	 * the log line, and finally still closes the store.
	 */
	private void saveGame() {
		if (openRecordStore()) {
			try {
				recordStore.setRecord(1, saveData, 0, saveData.length);
			} catch (RecordStoreFullException e) {
				return;
			} catch (InvalidRecordIDException e) {
				return;
			} catch (RecordStoreNotOpenException e) {
				return;
			} catch (RecordStoreException e) {
				return;
			} finally {
				closeRecordStore();
			}
			System.out.println("GAME SAVED");
		}
	}
}
