import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameWorld {

    /**
     * Eighteen values in strictly ascending order. Neighbouring entries differ by 167 to 509 (for
     * example, 553 - 386 = 167), so the order must be kept if entries are added.
     */
    private static final long[] mapOffsets = {
        0L, 386L, 553L, 744L, 951L, 1232L, 1468L, 1712L, 1931L, 2106L,
        2404L, 2762L, 3091L, 3422L, 3885L, 4343L, 4852L, 5310L
    };
    private byte[] flags;
    private int dataOffset = 0;
    private int dataLength = 0;
    private int dataMark = 0;
    private int dataCursor = 0;
    private int firePressed = 0;
    private int frameCount = 0;
    private int actionPressed = 0;
    private int altPressed = 0;
    private int level;
    private int columns;
    private int fadeTimer;
    private int timer;
    private int cameraX2;
    private int cameraY2;
    private RecordStore recordStore;
    private byte[] saveData;
    private Random random;
    private Image overlayImage;
    private int entityIndex;
    private Image spriteImage;
    private Image backgroundImage;
    private Image enemyImage;
    private Image playerSheet;
    private Image iconSheet;
    private int screenX;
    private int screenY;
    private int screenWidth;
    private int screenHeight;
    private int animTotal;
    private Image hudImage;
    private int cellIndex;
    private byte[] tiles;
    private byte[] tileFlags;
    private int livesLeft;
    private int[] entityX;
    private int[] entityY;
    private byte[] spriteType;
    private byte[] spriteFrame;
    private int[] entityId;
    private int[] entityCounter;
    private int[] entityDepth;
    private int chosenIndex;
    private int mapRows;
    private int exitY;
    private int mapCols;
    private int mapOriginX;
    private int textY;
    private int mapCursorX;
    private int hitTop;
    private int hitLeft;
    private int endX;
    private int endY;
    private int[] bobOffsets;
    private int lastDistance;
    private int[] keySequenceIndex;
    /**
     * Static, so every GameWorld shares one table, filled once when the class is loaded.
     */
    private static int[] digitTable;
    private int[] colorTableA;
    private int[] colorTableB;
    private int bestProgress;
    private int paletteSize;
    private int fadeLevel;
    private int minutes;
    private int seconds;
    private int command;
    private int commandArg;
    private int actorIndex;
    private byte[] spriteRects;
    private int[] keyMap;
    private int coinCount;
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
    private byte savedCol;
    private byte modeByte;
    private int direction;
    private int[] deltaX;
    private int[] deltaY;
    private int drawMode;
    private int enemyX;
    private int enemyY;
    private int allowPass;
    private int activeMoverIndex;
    private int blockedFlag;
    private int moverKind;
    private int holdA;
    private int holdB;
    private int holdTimerA;
    private int holdTimerB;
    private int holdDirA;
    private int holdDirB;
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
    private int pauseFlag;
    private int exitFlag;
    private int cameraX;
    private int cameraY;
    private int keyState;
    private int keyRepeat;
    private int[] hiScores;
    private int hiScoreCount;
    private byte[] convTableA;
    private byte[] convTableB;
    private int[] animPhases;
    private int[] choiceStates;
    private int[] choiceTimers;
    private byte[] altTilesA;
    private byte[] altTilesB;
    private int[] moverOffsetX;
    private int[] moverOffsetY;
    private byte[] actorVariant;
    private byte[] moverTimer;
    private byte[] pageBytesC;
    private byte[] pageBytesD;
    private byte[] layerA;
    private byte[] layerB;
    private byte[] actorKind;
    private byte[] eventArgs;
    private byte[] actorAnim;
    private byte[] actorType;
    private byte[] eventTimers;
    private int bonusTimer;
    private int bonusCount;
    private int blueCount;
    private int comboTimer;
    private int gripFlagD;
    private int sequenceIndex;
    private int pickupIndex;
    private int difficulty;
    private int lastTrigger;
    private int[] countdown;
    private int bossTimer;
    private byte[] labelBytes;
    private int doneFlag;
    private byte[] hintBytes;
    private int hintLength;
    private int foundIndex;
    private String[] labels;
    private int labelCount;
    private Graphics graphics;
    private int[] drawBuffer;
    private int drawCount;
    private int[] columnValues;
    private int[] rowValues;
    private byte currentState;
    private GameMIDlet midlet;

    static {
        // Digit key codes ('1'..'9'), in groups of 16 entries
        int[] codes = new int[64];
        // Each group of 16 starts at a multiple of 16 and sets only entries 0 to 13. Entries 14
        // and 15 stay 0 because Java zero-fills a new int array, so they hold no digit code.
        codes[0] = 49;
        codes[1] = 50;
        codes[2] = 51;
        codes[3] = 54;
        codes[4] = 57;
        codes[5] = 56;
        codes[6] = 55;
        codes[7] = 52;
        // In this group, entries 8 to 13 are '1','2','3' twice.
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
        // In this group, entries 8 to 13 are '4','5','6' twice.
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
        // In this group, entries 8 to 13 are '7','8','9' twice.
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
        // In this group, entries 8 to 13 are '3','6','9' twice.
        codes[56] = 51;
        codes[57] = 54;
        codes[58] = 57;
        codes[59] = 51;
        codes[60] = 54;
        codes[61] = 57;
        // The table is built in a local array and stored with one assignment, so digitTable is
        // only set once every entry is written.
        digitTable = codes;
    }
}
