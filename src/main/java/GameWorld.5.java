import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds world, entity and menu state and paints it through MIDP Graphics.
 */
public final class GameWorld {

    private byte[] flags;                      // 菜单选项状态（[7]、[8] 决定高亮项）
    private int dataOffset = 0;
    private int dataLength = 0;
    private int dataMark = 0;
    private int dataCursor = 0;
    private int coinCount = 0;
    private int coinSpent = 0;
    private int frameCount = 0;
    private int level;                         // 当前场景/页面
    private Random random;                     // 随机数生成器（画面震动）
    private Image overlayImage;                // 菜单背景图
    private int entityIndex;                   // 遍历实体数组用的循环索引
    private Image spriteImage;                 // 角色与道具精灵图集
    private Image backgroundImage;             // 地图图块图集
    private Image enemyImage;                  // 敌人精灵图集
    private Image playerSheet;                 // 大型角色精灵图集
    private Image iconSheet;                   // 精灵图集
    private int screenX;                       // 当前绘制位置 X（屏幕像素）
    private int screenY;                       // 当前绘制位置 Y（屏幕像素）
    private int screenWidth;                   // 画面宽（像素）
    private int screenHeight;                  // 画面高（像素）
    private int animTotal;                     // 帧计数（用于节拍/闪烁）
    private Image hudImage;                    // HUD 图标图集
    private int cellIndex;                     // 地图格下标（逐格扫描）
    /**
     * Read as rows of 32 cells.
     */
    private byte[] tiles;                      // 地图格子，每格为图块编号
    private int livesLeft;                     // 剩余生命
    private int[] entityX;                     // 实体 X 像素位置
    private int[] entityY;                     // 实体 Y 像素位置
    private byte[] spriteType;                 // 实体类型（负值为已移除）
    private byte[] spriteFrame;                // 实体当前帧
    private int[] entityId;                    // 实体关联索引
    private int[] entityCounter;               // 实体计数器（0..256 动画进度等）
    private int[] entityDepth;                 // 实体绘制深度（遮挡排序用）
    private int chosenIndex;                   // 当前关卡索引
    private int exitX;                         // 出口位置 X（格）
    private int exitY;                         // 出口位置 Y（格）
    private int mapCols;                       // 可见地图列数（格）
    private int mapOriginX;                    // 可见地图行数（格）
    private int textY;                         // 文本行输出游标 Y
    private int hudIndex;                      // 循环临时索引
    private int hitTop;                        // 角色判定范围上沿
    private int hitLeft;                       // 角色判定范围左沿
    private int endX;                          // 角色判定范围右沿
    private int[] bobOffsets;                  // 上下浮动偏移
    private int minutes;                       // 剩余时间：分
    private int seconds;                       // 剩余时间：秒
    private int command;                       // 绘制用临时值
    private int commandArg;                    // 绘制用临时值
    private int actorIndex;                    // 当前绘制的角色索引
    private int poseA;                         // 角色 A 的特殊姿态
    private int doorTimer;                     // 角色 A 受击闪烁计时
    private int exitTimer;                     // 角色 B 受击闪烁计时
    private int actionParam;                   // 显示在左上角的数值
    private int hitCount;
    private int actionTimer2;                  // 画面震动计时
    private int alertLevel;
    private int activeIndex;                   // 当前目标角色（0 或 1）
    private int barLength;                     // 进度条长度
    private int cooldown;                      // 受击闪烁计时
    private int animOffset;                    // 横向绘制偏移
    private int enemyX;                        // 追踪目标位置 X（格）
    private int enemyY;                        // 追踪目标位置 Y（格）
    private int activeMoverIndex;              // 当前控制（镜头跟随）的角色
    private int holdA;                         // A 持物
    private int holdB;                         // B 持物
    private int holdTimerA;                    // A 持物定时器
    private int holdTimerB;                    // B 持物定时器
    private int holdDirA;                      // A 持物朝向
    private int holdDirB;                      // B 持物朝向
    private int flashA;
    private int flashB;
    private int bombCount;
    private int cameraX;                       // 相机世界坐标 X
    private int cameraY;                       // 相机世界坐标 Y
    private int keyState;                      // 图块在图集中的列
    private int keyRepeat;                     // 图块在图集中的行
    private int[] choiceIndex;
    private int[] choiceStates;                // 与 choiceIndex 比较的状态
    private byte[] altTileA;                   // 角色所在格 X
    private byte[] altTileB;                   // 角色所在格 Y
    private int[] moverOffsetX;                // 角色格内 X 偏移（像素）
    private int[] moverOffsetY;                // 角色格内 Y 偏移（像素）
    private byte[] actorVariant;               // 角色朝向
    private byte[] actorKind;
    private byte[] actorAnim;                  // 角色动画状态
    private byte[] actorType;                  // 角色类型
    private int bonusCount;
    private int blueCount;
    private int comboTimer;
    private int gripFlagD;
    private int difficulty;
    private int[] countdown;                   // 持物时按朝向取身体帧
    private int bossTimer;
    private int doneFlag;
    private int hintLength;
    private String[] messages;                 // 文本表
    private Graphics gfx;                      // 当前绘制用的 Graphics 句柄

    /**
     * Draws one frame for the current level. Levels 1, 4 and 5 draw the scrolling world, HUD and
     * status bars. Level 4 also adds the message box, and levels 7 and 8 are menu screens. Besides
     * drawing, this method advances tile animations, removes and retypes entity slots, and resets
     * a mover on contact, so the repaint rate affects game timing.
     */
    protected final void paint(Graphics gfx) {
        this.gfx = gfx;
        if (level == 1 || level == 4 || level == 5) {
            animTotal++;

            // Centres the camera on the controlled mover: cell times 22, plus the sub-cell offset,
            // minus half the screen.
            cameraX = altTileA[activeMoverIndex] * 22 + moverOffsetX[activeMoverIndex] - (screenWidth >> 1);
            cameraY = altTileB[activeMoverIndex] * 22 + moverOffsetY[activeMoverIndex] - (screenHeight >> 1);
            if (actionTimer2 != 0) {
                // The shake adds -4..4 on each axis, since Random.nextInt() can be negative and %
                // keeps the sign. It is applied before clamping, so the view never shows past the
                // world edge.
                cameraX += random.nextInt() % 5;
                cameraY += random.nextInt() % 5;
            }

            // Clamps the camera to the 704x528-pixel world. The upper clamp runs last, so a screen
            // larger than the world leaves the camera negative rather than zero.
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

            // The map is read as rows of 32 cells. The camera limits 704 and 528 are 32 and 24
            // cells of 22 px. For example, cameraX 50 and cameraY 30 give cell (1 << 5) + 2 = 34
            // and a start offset of (-6, -8), so the first column and row are partly off screen.
            int offsetX;
            int offsetY;
            int startX;

            //绘制地图
            cellIndex = (cameraY / 22 << 5) + cameraX / 22;
            offsetX = 0 - cameraX % 22;
            offsetY = 0 - cameraY % 22;
            startX = offsetX;

            // Here mapOriginX counts rows and mapCols counts columns. After each row the index
            // skips the 32 - mapCols cells outside the view.
            for (int row = 0; row < mapOriginX; ++row) {
                offsetX = startX;
                for (hudIndex = 0; hudIndex < mapCols; ++hudIndex) {
                    command = this.tiles[cellIndex];
                    // Tile numbers index an atlas 11 tiles wide. Tile 25 is row 2, column 3, at
                    // source offset (66, 44). The clip trims the whole atlas image down to one
                    // 22x22 cell. Anchor 20 is TOP|LEFT.
                    keyRepeat = command / 11;
                    keyState = command % 11;
                    gfx.setClip(offsetX, offsetY, 22, 22);
                    gfx.drawImage(backgroundImage, offsetX - keyState * 22, offsetY - keyRepeat * 22, 20);
                    offsetX += 22;
                    ++cellIndex;
                }

                offsetY += 22;
                cellIndex += 32 - mapCols;
            }

            //深度排序
            boolean continueScan;
            // Bubble sort of all entity slots by entityDepth, ascending, repeated until a pass
            // makes no swap. Later slots draw on top. Each pass reads index entityIndex + 1 up to
            // 90, so every per-entity array needs at least 91 entries. The comparison is strict,
            // so slots with equal depth keep their order. Every parallel per-entity array must be
            // swapped together here, or one slot's fields end up mixed with another's.
            do {
                continueScan = true;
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
                        continueScan = false;
                    }
                }
            } while (!continueScan);

            //按深度顺序绘制实体
            for (entityIndex = 0; entityIndex < 90; ++entityIndex) {
                // The sort has already run, so depths written by the cases below only take effect
                // in the next frame's sort. A mover that passes another can be drawn in the old
                // order for one frame. Slots with a negative type are skipped here but still take
                // part in sorting.
                int kind;

                if ((kind = spriteType[entityIndex]) >= 0) {
                    screenX = entityX[entityIndex] - cameraX;
                    screenY = entityY[entityIndex] - cameraY;
                    switch (kind) {
                        case 0:             // 角色 A
                            // (animTotal & 2) hides the sprite two frames out of every four while
                            // doorTimer is nonzero. Skipping the sprite also skips drawSelection.
                            if (doorTimer != 0 && (animTotal & 2) != 0) {
                                break;
                            }
                            // The actor is placed from mover slot 0, not from entityX/entityY, so
                            // this slot's stored position is not used.
                            screenX = altTileA[0] * 22 + moverOffsetX[0];
                            screenY = altTileB[0] * 22 + moverOffsetY[0];
                            // Hit box in world pixels: 8 px either side of the cell centre (11),
                            // with the top 15 px down. Every actor case overwrites these shared
                            // fields, so they only describe the actor drawn just before each
                            // drawSelection call.
                            hitTop = screenY + 15;
                            hitLeft = screenX + 11 - 8;
                            endX = screenX + 11 + 8;
                            switch (hitCount) {
                                case 1:
                                    entityDepth[entityIndex] = screenY;
                                    screenX -= cameraX;
                                    screenY -= cameraY;
                                    drawImageClipped(spriteImage, screenX, screenY, 20, 22, 134, 35);
                                    // Eye blink: 2 frames out of every 64.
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
                                    // Depth is the feet line. The controlled mover gets one more,
                                    // so it draws over the other when both stand on the same line.
                                    entityDepth[entityIndex] = screenY + 15;
                                    if (activeMoverIndex == 0) {
                                        entityDepth[entityIndex]++;
                                    }
                                    screenX -= cameraX;
                                    screenY -= cameraY;
                                    screenX += 11;
                                    screenY += 15;
                                    command = actorAnim[0];
                                    // Halving actorAnim and folding 3 onto 1 gives the walk cycle
                                    // 0, 1, 2, 1. Frames 0 and 2 are drawn one pixel higher than
                                    // frame 1.
                                    command >>= 1;
                                    if (command == 3) {
                                        command = 1;
                                    }
                                    if (command != 1) {
                                        screenY--;
                                    }

                                    // For example, frame 2 gives body row 34 and legs row 57.
                                    commandArg = command * 9 + 16;	// 身体
                                    command = command * 7 + 43;		// 腿

                                    // This pose replaces both rows with fixed frames and bobs at
                                    // half amplitude.
                                    if (poseA == 1) {
                                        commandArg = 25;
                                        command = 64;
                                        screenY -= bobOffsets[animTotal % 20] >> 1;
                                    }

                                    // 按朝向绘制
                                    int dir;
                                    dir = actorVariant[0];
                                    // While holding, facing comes from holdDirA. Facing 3 lowers
                                    // depth by 2, so things on nearly the same line draw over the
                                    // actor.
                                    if (holdTimerA > 0) {
                                        holdA = holdTimerA;
                                        if ((dir = holdDirA) == 3) {
                                            entityDepth[entityIndex] -= 2;
                                        }
                                    }

                                    // holdA is read as a mover slot index below.
                                    if (holdA != 0) {
                                        commandArg = countdown[dir];
                                    }

                                    // flashA forces body row 16 (frame 0), overriding the held
                                    // pose.
                                    if (flashA != 0) {
                                        commandArg = 16;
                                    }

                                    // Parts are stacked upward from the feet: legs 7 px, body 9
                                    // px, head 16 px. While holding, the actor is placed along the
                                    // facing axis from the held mover's position: x - 5 for facing
                                    // 0, x + 26 for 2, y + 3 for 1, y + 32 for 3.
                                    if (dir == 0) {
                                        if (holdA != 0) {
                                            screenX = altTileA[holdA] * 22 + moverOffsetX[holdA] - cameraX - 5;
                                        }
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 7, 15, 7, 0, command);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 16, 16, 9, 0, commandArg);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 32, 15, 16, 0, 0);
                                    }

                                    if (dir == 1) {
                                        if (holdA != 0) {
                                            screenY = altTileB[holdA] * 22 + moverOffsetY[holdA] - cameraY + 3;
                                        }
                                        drawImageClipped(spriteImage, screenX - 5, screenY - 7, 10, 7, 16, command);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 16, 14, 9, 17, commandArg);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 32, 14, 16, 15, 0);
                                        if ((animTotal & 63) < 2) {
                                            drawImageClipped(spriteImage, screenX - 5, screenY - 26, 10, 5, 155, 52);
                                        }
                                    }

                                    if (dir == 2) {
                                        if (holdA != 0) {
                                            screenX = altTileA[holdA] * 22 + moverOffsetX[holdA] - cameraX + 26;
                                        }
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 7, 15, 7, 27, command);
                                        drawImageClipped(spriteImage, screenX - 8, screenY - 16, 16, 9, 32, commandArg);
                                        drawImageClipped(spriteImage, screenX - 7, screenY - 32, 15, 16, 29, 0);
                                    }

                                    if (dir == 3) {
                                        if (holdA != 0) {
                                            screenY = altTileB[holdA] * 22 + moverOffsetY[holdA] - cameraY + 32;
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
                            // The same blink as A, driven by exitTimer.
                            if (exitTimer != 0 && (animTotal & 2) != 0) {
                                break;
                            }
                            screenX = altTileA[1] * 22 + moverOffsetX[1];
                            screenY = altTileB[1] * 22 + moverOffsetY[1];
                            hitLeft = screenX + 11 - 8;
                            endX = screenX + 11 + 8;
                            screenX += 11;
                            screenY += 15;
                            // B's depth and hitTop are both its feet line (cell top + 15).
                            entityDepth[entityIndex] = screenY;
                            if (activeMoverIndex == 1) {
                                entityDepth[entityIndex]++;
                            }

                            hitTop = screenY;
                            screenX -= cameraX;
                            screenY -= cameraY;

                            if (bombCount == 2) {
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
                            if (holdTimerB > 0) {
                                holdB = holdTimerB;
                                if ((dir = holdDirB) == 3) {
                                    entityDepth[entityIndex] -= 2;
                                }
                            }

                            if (holdB != 0) {
                                commandArg = countdown[dir];
                            }

                            if (flashB != 0) {
                                // flashB forces body row 34 (frame 2).
                                commandArg = 34;
                            }

                            // hitCount 2 draws a fixed pose bobbing at full amplitude, ignoring
                            // walk frames and any held mover.
                            if (hitCount == 2) {
                                screenY -= bobOffsets[animTotal % 20];
                                if (dir == 0) {
                                    drawImageClipped(spriteImage, screenX - 9, screenY - 16, 17, 15, 114, 57);
                                    drawImageClipped(spriteImage, screenX - 8, screenY - 32, 16, 16, 58, 0);
                                }

                                if (dir == 1) {
                                    drawImageClipped(spriteImage, screenX - 6, screenY - 16, 13, 15, 132, 57);
                                    drawImageClipped(spriteImage, screenX - 8, screenY - 32, 16, 16, 74, 0);
                                    // The blink is shifted 20 frames from A's, so the two do not
                                    // blink together. + binds tighter than &, so this is
                                    // (animTotal + 20) & 63.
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
                                        screenX = altTileA[holdB] * 22 + moverOffsetX[holdB] - cameraX - 5;
                                    }
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 7, 15, 7, 53, command);
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 16, 16, 9, 63, commandArg);
                                    drawImageClipped(spriteImage, screenX - 9, screenY - 32, 16, 16, 58, 0);
                                    if (flashB != 0) {
                                        drawImageClipped(spriteImage, screenX + 7, screenY - 16, 6, 4, 115, 44);
                                    }
                                }

                                if (dir == 1) {
                                    if (holdB != 0) {
                                        screenY = altTileB[holdB] * 22 + moverOffsetY[holdB] - cameraY + 3;
                                    }
                                    drawImageClipped(spriteImage, screenX - 5, screenY - 7, 10, 7, 71, command);
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 16, 14, 9, 79, commandArg);
                                    drawImageClipped(spriteImage, screenX - 8, screenY - 32, 16, 16, 74, 0);
                                    if (flashB != 0) {
                                        drawImageClipped(spriteImage, screenX - 5, screenY - 15, 8, 10, 157, 35);
                                    }
                                    if ((animTotal + 20 & 63) < 2) {
                                        drawImageClipped(spriteImage, screenX - 4, screenY - 25, 8, 4, 114, 53);
                                    }
                                }

                                if (dir == 2) {
                                    if (holdB != 0) {
                                        screenX = altTileA[holdB] * 22 + moverOffsetX[holdB] - cameraX + 26;
                                    }
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 7, 15, 7, 86, command);
                                    drawImageClipped(spriteImage, screenX - 7, screenY - 16, 15, 9, 93, commandArg);
                                    drawImageClipped(spriteImage, screenX - 6, screenY - 32, 16, 16, 90, 0);
                                    if (flashB != 0) {
                                        drawImageClipped(spriteImage, screenX - 12, screenY - 16, 6, 4, 115, 48);
                                    }
                                }

                                if (dir == 3) {
                                    if (holdB != 0) {
                                        screenY = altTileB[holdB] * 22 + moverOffsetY[holdB] - cameraY + 32;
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
                            // Culls with a 22-px margin so cells partly on screen still draw. The
                            // +2 centres an 18-px sprite in a 22-px cell.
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
                            // Only while mover slot 2 is controlled does this sprite follow that
                            // mover and refresh its depth. Otherwise it stays at its stored
                            // position.
                            if (activeMoverIndex == 2) {
                                screenX = altTileA[2] * 22 + moverOffsetX[2];
                                screenY = altTileB[2] * 22 + moverOffsetY[2];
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
                                // choiceIndex is read as 0/1. A negative entityId reads index -id
                                // with the value inverted. Index 0 cannot be inverted, because -0
                                // is 0.
                                state = choiceIndex[index];
                            } else {
                                state = 1 - choiceIndex[0 - index];
                            }

                            // The counter moves 64 per frame between 0 and 256, four frames each
                            // way. Tile 42 is set when the counter leaves an end. Tile 30 is set
                            // on reaching 256 while the state is 0, and tile 40 on reaching 0
                            // otherwise. The end tiles are only set when the counter lands exactly
                            // on 0 or 256, so it must start at a multiple of 64. This runs in
                            // paint, so the speed follows the repaint rate.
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
                            // The tile is rewritten every frame from entityCounter: 41 when it is
                            // 1, else 29.
                            if (entityCounter[entityIndex] == 1) {
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 41, -1);
                            } else {
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 29, -1);
                            }

                            command = entityId[entityIndex];
                            // Once choiceIndex for this id is 1, the cell is left at 41, the slot
                            // is removed (type -1) and particles spawn at the cell below. Removing
                            // the slot makes this happen once.
                            if (choiceIndex[command] == 1) {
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
                            // Unlike case 12, the slot stays, so particles spawn every frame while
                            // the two state arrays differ.
                            if (choiceStates[command] != choiceIndex[command]) {
                                spawnParticles(entityX[entityIndex], entityY[entityIndex] + 22, 22, 20);
                            }
                            break;

                        case 14:
                        case 15:
                        case 16:
                            command = entityId[entityIndex];
                            if (choiceStates[command] != choiceIndex[command]) {
                                spawnParticles(entityX[entityIndex], entityY[entityIndex] + 22, 22, 20);
                            }
                            break;

                        case 17: {
                            int state;
                            // Sets both cells and changes the type to 22, so this branch runs only
                            // once. Case 22 then draws the slot.
                            if ((state = choiceIndex[entityId[entityIndex]]) != 0) {
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 22, 0);
                                setTileCell(entityX[entityIndex], entityY[entityIndex] + 22, 44, 0);
                                spriteType[entityIndex] = 22;
                            }
                            break;
                        }

                        case 18:
                            // A depth 70 px below the top lets this 66-px-tall object sort by its
                            // base. The y cull margin is 66 for the same height.
                            entityDepth[entityIndex] = entityY[entityIndex] + 70;
                            if (!(screenX <= -22 || screenX >= screenWidth || screenY <= -66 || screenY >= screenHeight)) {
                                drawImageClipped(backgroundImage, screenX, screenY, 22, 66, 198, 0);
                            }
                            break;

                        case 20: {
                            actorIndex = entityId[entityIndex];
                            screenX = altTileA[actorIndex] * 22 + moverOffsetX[actorIndex];
                            screenY = altTileB[actorIndex] * 22 + moverOffsetY[actorIndex];
                            hitTop = screenY + 15;
                            hitLeft = screenX + 11 - 8;
                            endX = screenX + 11 + 8;
                            entityDepth[entityIndex] = screenY + 16;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenX += 11;
                            screenY += 16;
                            byte dir;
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
                            screenX = altTileA[actorIndex] * 22 + moverOffsetX[actorIndex];
                            // The vertical sub-cell offset is not added here, so this actor sits
                            // on whole cells vertically. Its hit box is 10 px either side of x.
                            screenY = altTileB[actorIndex] * 22;
                            hitTop = screenY;
                            hitLeft = screenX - 10;
                            endX = screenX + 10;
                            entityDepth[entityIndex] = screenY + 16;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenX += 11;
                            screenY += 16;
                            byte dir;
                            if ((dir = actorVariant[actorIndex]) == 0) {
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
                            // spriteFrame picks one of four images, changing every two frames, and
                            // lifts the sprite 4 px per frame. For example, frame 5 gives image 2
                            // raised 20 px. Frames past 7 draw nothing.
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
                            screenX = altTileA[actorIndex] * 22 + moverOffsetX[actorIndex];
                            screenY = altTileB[actorIndex] * 22 + moverOffsetY[actorIndex];
                            hitTop = screenY;
                            hitLeft = screenX - 6;
                            endX = screenX + 6;
                            entityDepth[entityIndex] = screenY + 16;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenX += 11;
                            screenY += 16;
                            if (actorType[actorIndex] == 6) {
                                drawImageClipped(enemyImage, screenX - 6, screenY - 13, 12, 13, 43, 13);
                                drawImageClipped(enemyImage, screenX - 7, screenY - 22, 14, 13, 56, 39);
                                drawImageClipped(enemyImage, screenX - 6, screenY - 34, 12, 13, 0, 39);
                                // Shows the overlay 4 frames on, 4 off.
                                if ((animTotal & 4) == 0) {
                                    drawImageClipped(enemyImage, screenX - 6, screenY - 32, 12, 13, 26, 0);
                                }
                            } else {
                                command = actorAnim[actorIndex];
                                command >>= 1;
                                if (command == 3) {
                                    command = 1;
                                }
                                // Walk frame rows are 13 px apart, so frame 2 reads row 26.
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
                                // Four consecutive ids share a frame. For example, id 9 reads x 54
                                // + 2 * 11 = 76.
                                drawImageClipped(spriteImage, screenX, screenY, 11, 8, 54 + (entityId[entityIndex] >> 2) * 11, 64);
                            }
                            break;

                        case 27: {      // 出口
                            boolean success = false;

                            // The exit opens only when bonusCount is set or chosenIndex is below
                            // difficulty, and both movers are within distance 3 of the exit cell.
                            // doneFlag makes the queued sequence start only once. The tiles are
                            // rewritten every frame either way.
                            if (bonusCount != 0 || chosenIndex < difficulty) {
                                if (manhattanDistance(exitX, exitY, altTileA[0], altTileB[0]) < 4 &&
                                        manhattanDistance(exitX, exitY, altTileA[1], altTileB[1]) < 4) {
                                    success = true;
                                }
                            }

                            if (success) {
                                if (chosenIndex >= difficulty && doneFlag == 0) {
                                    doneFlag = 1;
                                    startQueue(0);
                                    queueMove(0, 87);
                                }
                                setTileCell(entityX[entityIndex], entityY[entityIndex] - 22, 22, 0);
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 44, 0);
                            } else {
                                setTileCell(entityX[entityIndex], entityY[entityIndex] - 22, 12, 1);
                                setTileCell(entityX[entityIndex], entityY[entityIndex], 13, 1);
                                // The marker is drawn only once chosenIndex has reached
                                // difficulty. Its depth is set from the screen y here.
                                if (chosenIndex >= difficulty) {
                                    drawImageClipped(spriteImage, screenX + 4, screenY - 10, 14, 19, 122, 14);
                                    entityDepth[entityIndex] = screenY;
                                }
                            }
                            break;
                        }

                        case 26: {
                            // Hides the sprite 4 frames out of every 8 while cooldown is nonzero.
                            // A hidden frame also skips updating enemyX/enemyY.
                            if (cooldown != 0 && (animTotal & 4) != 0) {
                                break;
                            }

                            actorIndex = entityId[entityIndex];
                            // enemyX/enemyY feed the edge markers drawn after this loop in the
                            // same frame.
                            enemyX = altTileA[actorIndex];
                            enemyY = altTileB[actorIndex];
                            screenX = altTileA[actorIndex] * 22 + moverOffsetX[actorIndex];
                            screenY = altTileB[actorIndex] * 22 + moverOffsetY[actorIndex];
                            entityDepth[entityIndex] = screenY + 16;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenX += 11;
                            screenY += 16;
                            // A nonzero hintLength replaces all facings with one image.
                            if (hintLength != 0) {
                                drawImageClipped(iconSheet, screenX - 10, screenY - 43, 20, 43, 94, 0);
                                break;
                            }
                            byte dir;
                            if ((dir = actorVariant[actorIndex]) == 0) {
                                drawImageClipped(iconSheet, screenX - 8, screenY - 12, 16, 12, 0, 31);
                                drawImageClipped(iconSheet, screenX - 8, screenY - 26, 16, 14, 78, 28);
                                drawImageClipped(iconSheet, screenX - 9, screenY - 43, 22, 20, 0, 0);
                                drawImageClipped(iconSheet, screenX - 10, screenY - 26, 20, 11, 0, 20);
                            }
                            if (dir == 1) {
                                drawIcons();
                            }
                            if (dir == 2) {
                                drawImageClipped(iconSheet, screenX - 8, screenY - 12, 16, 12, 32, 31);
                                drawImageClipped(iconSheet, screenX - 8, screenY - 26, 16, 14, 78, 0);
                                drawImageClipped(iconSheet, screenX - 13, screenY - 42, 22, 20, 42, 0);
                                drawImageClipped(iconSheet, screenX - 12, screenY - 26, 20, 11, 20, 20);
                            }
                            if (dir == 3) {
                                drawImageClipped(iconSheet, screenX - 8, screenY - 12, 16, 12, 16, 31);
                                drawImageClipped(iconSheet, screenX - 8, screenY - 26, 16, 14, 78, 14);
                                drawImageClipped(iconSheet, screenX - 10, screenY - 24, 6, 11, 60, 20);
                                drawImageClipped(iconSheet, screenX + 4, screenY - 24, 6, 11, 66, 20);
                                drawImageClipped(iconSheet, screenX - 10, screenY - 44, 14, 20, 64, 0);
                                drawImageClipped(iconSheet, screenX + 4, screenY - 44, 6, 20, 72, 23);
                            }
                            break;
                        }

                        case 28:
                            drawImageClipped(spriteImage, screenX + 4, screenY - 10, 14, 19, 122, 14);
                            break;

                        case 29:
                            command = entityId[entityIndex];
                            screenX = altTileA[command] * 22 + moverOffsetX[command];
                            screenY = altTileB[command] * 22 + moverOffsetY[command];
                            entityDepth[entityIndex] = screenY + 14;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenY -= 4;
                            // The marker flips between two images every 4 frames. On level 17,
                            // kind 30 uses a larger image.
                            if (actorKind[command] == 29) {
                                if ((animTotal & 4) == 0) {
                                    drawImageClipped(spriteImage, screenX + 7, screenY, 8, 8, 98, 64);
                                } else {
                                    drawImageClipped(spriteImage, screenX + 7, screenY, 8, 8, 106, 64);
                                }
                            }
                            if (actorKind[command] == 30) {
                                if (chosenIndex == 17) {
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
                            // While blinking, this early break also skips the contact check below,
                            // so contact is only tested on visible frames.
                            if (cooldown != 0 && (animTotal & 4) != 0) {
                                break;
                            }

                            actorIndex = entityId[entityIndex];
                            screenX = altTileA[actorIndex] * 22 + moverOffsetX[actorIndex];
                            screenY = altTileB[actorIndex] * 22 + moverOffsetY[actorIndex];
                            entityDepth[entityIndex] = screenY + 16;
                            screenX -= cameraX;
                            screenY -= cameraY;
                            screenX += 11;
                            screenY += 16;
                            screenY -= bobOffsets[animTotal % 20];
                            screenX += animOffset;

                            boolean flag = false;

                            // While cooldown is nonzero, the head uses the still sprite and does
                            // not bob.
                            if (cooldown != 0) {
                                flag = true;
                            }

                            // 与目标角色在同一格时重置该角色并切换目标
                            if (manhattanDistance(altTileA[actorIndex], altTileB[actorIndex], altTileA[activeIndex], altTileB[activeIndex]) == 0) {
                                // When this actor shares a cell with the targeted mover, that
                                // mover is reset and the target switches to the other of 0 and 1.
                                // This runs inside paint, so it fires once per repaint.
                                resetPlayerState(activeIndex, 0);
                                activeIndex = 1 - activeIndex;
                            }

                            // alertLevel 0 or 1, 2 and 3 each have their own layout. At 4 or above
                            // nothing is drawn, but contact is still checked.
                            if (alertLevel <= 1) {
                                drawImageClipped(playerSheet, screenX - 6, screenY - 37, 12, 37, 0, 0);
                                drawImageClipped(playerSheet, screenX - 13, screenY - 37, 7, 36, 12, 0);
                                drawImageClipped(playerSheet, screenX + 6, screenY - 37, 7, 36, 22, 0);

                                if (!flag) {
                                    // The head bob runs four times faster than the body bob:
                                    // (animTotal << 2) % 20.
                                    screenY += bobOffsets[(animTotal << 2) % 20] >> 1;
                                    drawImageClipped(playerSheet, screenX - 11, screenY - 59, 21, 26, 57, 0);
                                } else {
                                    drawImageClipped(playerSheet, screenX - 11, screenY - 54, 21, 26, 61, 26);
                                }

                                drawImageClipped(playerSheet, screenX - 27, screenY - 43, 19, 15, 0, 37);
                                drawImageClipped(playerSheet, screenX + 8, screenY - 43, 19, 15, 20, 37);
                            }

                            if (alertLevel == 2) {
                                drawImageClipped(playerSheet, screenX - 10, screenY - 37, 17, 37, 12, 0);
                                if (!flag) {
                                    screenY += bobOffsets[(animTotal << 2) % 20];
                                    drawImageClipped(playerSheet, screenX - 10, screenY - 60, 17, 28, 40, 0);
                                } else {
                                    drawImageClipped(playerSheet, screenX - 10, screenY - 49, 17, 28, 82, 24);
                                }
                                drawImageClipped(playerSheet, screenX - 25, screenY - 39, 19, 15, 0, 37);
                                drawImageClipped(playerSheet, screenX + 3, screenY - 39, 19, 15, 20, 37);
                            }

                            if (alertLevel == 3) {
                                drawImageClipped(playerSheet, screenX - 10, screenY - 37, 17, 37, 12, 0);
                                if (!flag) {
                                    screenY += bobOffsets[(animTotal << 2) % 20] >> 1;
                                    drawImageClipped(playerSheet, screenX - 12, screenY - 56, 21, 24, 78, 0);
                                } else {
                                    drawImageClipped(playerSheet, screenX - 12, screenY - 49, 21, 24, 40, 28);
                                }
                                drawImageClipped(playerSheet, screenX - 25, screenY - 38, 19, 15, 0, 37);
                                drawImageClipped(playerSheet, screenX + 3, screenY - 38, 19, 15, 20, 37);
                            }

                            break;
                        }

                        case 33:
                            // A bossTimer below 0 means not started, and choiceIndex[2] starts it
                            // at 72. Nothing here advances it. At exactly 80 the effect fires
                            // once. Above 80 the icons draw at the feet. From 86 on, the slot
                            // turns into case 23, starting at frame 0.
                            if (bossTimer < 0 && choiceIndex[2] != 0) {
                                bossTimer = 72;
                                actorVariant[1] = 0;
                            }

                            if (bossTimer == 80) {
                                actorVariant[0] = 2;
                                spawnEffect(entityX[entityIndex], entityY[entityIndex]);
                            }

                            if (bossTimer > 80) {
                                screenX += 11;
                                screenY += 16;
                                drawIcons();
                            }

                            if (bossTimer >= 86) {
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
            if (chosenIndex == 17 && (animTotal & 2) == 0) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(255, 0, 0);
                if (enemyX > altTileA[activeMoverIndex]) {
                    gfx.fillRect(screenWidth - 3, 0, 3, screenHeight);
                }
                if (enemyX < altTileA[activeMoverIndex]) {
                    gfx.fillRect(0, 0, 3, screenHeight);
                }
                if (enemyY > altTileB[activeMoverIndex]) {
                    gfx.fillRect(0, screenHeight - 3, screenWidth, 3);
                }
                if (enemyY < altTileB[activeMoverIndex]) {
                    gfx.fillRect(0, 0, screenWidth, 3);
                }
            }

            //绘制界面
            if (chosenIndex != 0) {
                // Up to three life icons from the right edge, 9 px apart. && binds tighter than
                // ||. During a hit blink the icon just past livesLeft flashes. For example, with 2
                // lives left, icons 1 and 2 stay and icon 3 flashes.
                for (hudIndex = 1; hudIndex <= 3; ++hudIndex) {
                    if (hudIndex <= livesLeft || doorTimer + exitTimer > 0 && hudIndex == livesLeft + 1 && (animTotal & 2) == 0) {
                        drawImageClipped(hudImage, screenWidth - hudIndex * 9, 1, 9, 7, 0, 0);
                    }
                }
                // The timer blinks during the last 30 seconds. Seconds print as two digits, so 5
                // becomes "05".
                if (minutes > 0 || seconds > 30 || (animTotal & 2) == 0) {
                    drawOutlinedText(gfx, 20, 1, new StringBuffer().append(minutes).append("分").append(seconds / 10).append(seconds % 10).append("秒").toString(), 0);
                }
            }

            // The number shows only while hitCount is positive, and blinks once it is 5 or less.
            if (hitCount > 0 && (actionParam > 5 || (animTotal & 2) == 0)) {
                drawOutlinedText(gfx, 0, 10, new StringBuffer().append(actionParam).toString(), 1);
            }

            screenY = screenHeight - 7;

            // command is reused as the x cursor for the status icons. It advances 12 px after the
            // bonus icon and 14 px after each of the next two.
            command = 1;
            if (bonusCount != 0) {
                drawImageClipped(spriteImage, command, screenY - 12, 10, 19, 136, 14);
                command += 12;
            }

            // These three icons only show while mover slot 1 is controlled.
            if (activeMoverIndex == 1) {
                if (comboTimer != 0) {
                    drawImageClipped(spriteImage, command, screenY, 13, 7, 146, 14);
                    command += 14;
                }

                if (gripFlagD != 0) {
                    drawImageClipped(spriteImage, command, screenY, 13, 7, 146, 21);
                    command += 14;
                }

                if (blueCount != 0) {
                    drawImageClipped(spriteImage, command, screenY, 13, 7, 146, 28);
                }
            }

            if (alertLevel > 0 && alertLevel < 4) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                if (activeIndex == 0) {
                    gfx.setColor(181, 244, 255);
                } else {
                    gfx.setColor(255, 0, 255);
                }
                // + binds tighter than <<, so the width is (barLength + 1) * 16; barLength 2 gives
                // 48 px. The colour shows which mover is targeted.
                gfx.fillRect(12, screenY, barLength + 1 << 4, 5);
            }

            if (chosenIndex == 17) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(100, 244, 78);
                // The width here is (barLength + 1) * 8, at the same y. When both conditions hold,
                // this bar is drawn over the first one.
                gfx.fillRect(12, screenY, barLength + 1 << 3, 5);
            }
        }

        // Draws the message box over the world drawn above.
        if (level == 4) {
            drawMessageBox(gfx);
        }

        // This menu advances animTotal itself, since the world branch does not run here.
        if (level == 7) {
            animTotal++;
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(50, 8, 112);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            textY = 25;
            // Screens taller than 128 px push the menu text down one line.
            if (screenHeight > 128) {
                textY += 12;
            }
            drawMenuLine(gfx, false, messages[85]);
            advanceTextLine();
            advanceTextLine();
            advanceTextLine();
            // The option is highlighted while flags[7] is 0.
            drawMenuLine(gfx, flags[7] == 0, messages[116]);
        }


        if (level == 8) {

            gfx.setColor(100, 16, 224);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            // The overlay is drawn as a fixed 240x320 region regardless of screen size.
            drawImageClipped(overlayImage, 0, 0, 240, 320, 0, 0);
            textY = 25;
            drawMenuLine(gfx, false, messages[113]);
            advanceTextLine();
            drawMenuLine(gfx, false, messages[112]);
            drawMenuLine(gfx, false, messages[105]);
            advanceTextLine();
            advanceTextLine();
            // flags[8] picks which of the two options is highlighted.
            drawMenuLine(gfx, flags[8] == 0, messages[114]);
            advanceTextLine();
            drawMenuLine(gfx, flags[8] == 1, messages[115]);
        }

    }

}
