import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Holds the world state for one game session: screen-sized tile grid, per-entity arrays, message
 * table, conversation tables and the saved progress record. The constructor builds all of it for a
 * given screen size.
 */
public final class GameWorld {
    private static final int MAX_ACTORS = 40;
    private static final int MAX_PAGES = 3;
    private static final int DIALOG_SLOTS = 20;
    private static final int NUM_KEYS = 4;
    private static final int MAX_CONV = 110;
    private static final int MAX_MSGS = 117;
    private static final int NUM_ANIM_PHASES = 4;
    private static final int SAVE_SIZE = 10;

    private byte[] flags;

    private int altPressed = 0;
    private int level;
    private int mapCols;
    private int fadeTimer;

    private int timer;

    private int cameraX2;
    private int cameraY2;

    private RecordStore recordStore;
    private byte[] saveData;

    private Random random;

    private Image overlayImage;
    private Image spriteImage;
    private Image backgroundImage;

    private int screenWidth;
    private int screenHeight;

    private Image hudImage;

    private byte[] tiles;

    private byte[] tileFlags;
    private int[] entityX;
    private int[] entityY;
    private byte[] spriteType;
    private byte[] spriteFrame;
    private int[] entityId;
    private int[] entityCounter;
    private int[] entityDepth;

    // Tiles needed to cover the screen, with a margin
    private int columns;
    private int rows;

    private int[] bobOffsets;

    private int[] keySequenceIndex;

    private int[] colorTableA;
    private int[] colorTableB;
    private int bestProgress;

    private byte[] spriteRects;

    private int[] keyMap;

    private int[] deltaX;
    private int[] deltaY;

    private int drawMode;

    private byte[] dialogVoice;

    private byte[] dialogIds;

    private int[] hiScores;

    private byte[] convTableA;
    private byte[] convTableB;

    private int[] animPhases;

    private int[] choiceIndex;

    private int[] choiceStates;

    private byte[] altTileA;
    private byte[] altTileB;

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

    private int[] countdown;

    private byte[] labelBytes;

    private byte[] hintBytes;

    private String[] messages;
    private int messageIndex;

    private int[] clipBuffer;
    private int[] actionCodes;
    private int[] actionCodeList;
    private GameMIDlet midlet;

    public GameWorld(GameMIDlet midlet, int width, int height) {
        // Twenty values that rise and fall within 0..5, so an index taken modulo 20 wraps without
        // a jump.
        bobOffsets = new int[]{2, 1, 1, 0, 0, 0, 0, 1, 1, 2, 3, 4, 4, 5, 5, 5, 5, 4, 4, 3};
        keySequenceIndex = new int[4];
        colorTableA = new int[4];
        colorTableB = new int[4];
        spriteRects = new byte[]{18, 5, 4, 5, 13, 18, 4, 4, 7, 2, 3, 2, 18, 12, 4, 5, 6, 10, 2, 5, 13, 5, 2, 4, 11,
                13, 4, 4, 23, 10, 7, 3};
        keyMap = new int[]{66, 0, 0, 0, 68, 67, 70, 111, 76, 77, 80, 0, 69, 67, 78, 79, 71, 72, 0, 0, 77, 74, 0, 0,
                75, 73, 0, 0, 0, 0, 0, 0, 81};
        // Direction index 0..3 steps by (1,0), (0,1), (-1,0), (0,-1) with deltaY. Neighbouring
        // indices are quarter turns, so adding 2 modulo 4 gives the opposite direction.
        deltaX = new int[]{1, 0, -1, 0};
        deltaY = new int[]{0, 1, 0, -1};
        // Holds each number from 1 to 17 exactly once.
        hiScores = new int[]{17, 14, 12, 11, 10, 9, 5, 13, 6, 7, 15, 3, 4, 1, 2, 8, 16};
        countdown = new int[]{16, 25, 16, 25};
        labelBytes = new byte[]{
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
        hintBytes = new byte[]{
                0, 0, 3, 20, 3, 10, 3, 20, 3, 40,
                1, 50, 3, 40, 2, 20, 5, 0, 3, 10,
                4, 40, 3, 30, 3, 20, 4, 30, 5, 0,
                7, 10, 15, 0, 15, 0};
        clipBuffer = new int[]{1, 2, 3, 2, 3, 2, 3, 2, 5, 3, 2, 3, 2, 3, 2, 3, 2, 5, 2};
        // The trailing -1 ends the list, in this table and in actionCodeList.
        actionCodes = new int[]{66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 88, 89, 90, 91, 92,
                93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 111, -1};
        actionCodeList = new int[]{15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35,
                36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
                62, 63, 64, 65, 82, 83, 86, 87, 109, -1};
        this.midlet = midlet;
        screenWidth = width;
        screenHeight = height;
        flags = new byte[5 * 3];
        level = 0;
        fadeTimer = 1;
        cameraX2 = 1;
        cameraY2 = 1;
        recordStore = null;
        saveData = new byte[SAVE_SIZE];
        overlayImage = null;
        tiles = new byte[832];
        tileFlags = new byte[832];
        entityX = new int[90];
        entityY = new int[90];
        // spriteType and entityDepth get one slot more than the other 90-entry per-entity arrays.
        spriteType = new byte[91];
        spriteFrame = new byte[90];
        entityId = new int[90];
        entityCounter = new int[90];
        entityDepth = new int[91];
        drawMode = 6;
        dialogVoice = new byte[DIALOG_SLOTS];
        dialogIds = new byte[DIALOG_SLOTS];
        convTableA = new byte[MAX_CONV];
        convTableB = new byte[MAX_CONV];
        // One slot more than NUM_ANIM_PHASES, and the two choice arrays get NUM_KEYS + 2 = 6
        // slots.
        animPhases = new int[NUM_ANIM_PHASES + 1];
        choiceIndex = new int[NUM_KEYS + 2];
        choiceStates = new int[NUM_KEYS + 2];
        altTileA = new byte[40];
        altTileB = new byte[40];
        moverOffsetX = new int[MAX_ACTORS];
        moverOffsetY = new int[MAX_ACTORS];
        actorVariant = new byte[MAX_ACTORS];
        moverTimer = new byte[MAX_ACTORS];
        pageBytesC = new byte[MAX_PAGES];
        pageBytesD = new byte[MAX_PAGES];
        layerA = new byte[MAX_PAGES];
        layerB = new byte[MAX_PAGES];
        actorKind = new byte[MAX_ACTORS];
        eventArgs = new byte[MAX_ACTORS];
        actorAnim = new byte[MAX_ACTORS];
        actorType = new byte[MAX_ACTORS];
        eventTimers = new byte[MAX_ACTORS];
        messages = new String[MAX_MSGS];
        messageIndex = 0;
        // Each tile is 22 pixels, and the formula gives about one column more than ceil(width /
        // 22), so a partly scrolled view still fills the edge. For a width of 176 this is (176 +
        // 42) / 22 = 9, against 8 whole tiles.
        columns = (screenWidth + 21 + 21) / 22;
        // Same rule for height. For 208 pixels this is (208 + 42) / 22 = 11.
        rows = (screenHeight + 21 + 21) / 22;
        hudImage = GameMIDlet.loadImage("/mapbits.png");
        backgroundImage = GameMIDlet.loadImage("/bgrS40.png");
        spriteImage = GameMIDlet.loadImage("/sprites.png");
        // Every slot from 0 to MAX_MSGS - 1 is assigned below, so no entry stays null. The empty
        // entries are empty strings, not missing ones.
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
        try {
            // The file holds convTableA followed by convTableB, MAX_CONV bytes each, and the order
            // of the two reads must match it. A short read leaves the rest of a table at zero.
            InputStream resourceAsStream = getClass().getResourceAsStream("/convS40.bin");
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).read(convTableA, 0, MAX_CONV);
            stream.read(convTableB, 0, MAX_CONV);
            stream.close();
        }
        catch (Exception e) { }
        random = new Random();
        // Defaults for a first run. They are kept when no record can be read and are written as
        // the first record.
        saveData[0] = 0;
        saveData[1] = 0;
        saveData[3] = 0;
        // Index 4 starts at 1 and is copied into bestProgress at the end of the constructor.
        saveData[4] = 1;
        GameWorld self = this;
        System.out.println(new StringBuffer("data size=").append(self.saveData.length).toString());
        // Read the saved record; if it does not exist yet, store the defaults as record 1
        loadAttempt: {
            // If the store cannot be opened, loading is skipped and the defaults stay in saveData.
            if (self.openRecordStore()) {
                try {
                    // Copies record 1 into saveData. A stored record longer than SAVE_SIZE bytes
                    // makes this throw ArrayIndexOutOfBoundsException, and the load is abandoned.
                    self.recordStore.getRecord(1, self.saveData, 0);
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    break loadAttempt;
                }
                catch (InvalidRecordIDException e) {
                    try {
                        self.recordStore.addRecord(self.saveData, 0, self.saveData.length);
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
                // Reached only when getRecord succeeded. Every failure breaks out of loadAttempt
                // before this point.
                System.out.println("GAME LOADED");
                self.closeRecordStore();
            }
        }
        // Runs on every path, including when the store could not be opened or the read failed.
        saveGame();
        // Takes index 4 from the loaded record, or the default of 1 when nothing was read.
        bestProgress = saveData[4];
    }

}
