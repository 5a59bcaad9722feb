/*
 * Provides one on-screen popup that can act as a ring of images, a scrolling text box or message,
 * a selectable list, a one-line left/right chooser, or a container that pages through child popups
 * in vertical bands. A setup method (initRing, showMessage, showSubMenu, showList or
 * showWrappedText) fills in the items, size and kind, and setPosition places the box. The host
 * calls update once per frame: it reads and consumes host.pressedKeys, moves focus or scroll,
 * advances animations, and reports results through host.onMenuAction with a code (0 confirm or
 * close, 1 cancel, 2 or 3 focus moved). paint then draws the state that update left. Font metrics
 * and the sine table are static and shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupMenu {
    private GameScreen host;
    /**
     * Selects the behaviour: 0 draws a rotating ring of images, 7 a message paged to its end, 10 a
     * scrolling text box, 11 a list with a focused row, 14 a one-line chooser and 15 a container
     * of child popups.
     */
    private byte kind;
    /**
     * 0 runs the opening animation, 2 accepts input, 1 becomes 3 on the next update, and 3 makes
     * both update and paint return at once. It starts at 2, so a popup is live without any
     * opening.
     */
    private byte phase = 2;
    private String[] items;
    private int itemCount;
    public int focusIndex;
    private Image[] bigCircleImages;
    private Image[] overlayImages;
    private int targetX;
    private int targetY;
    private int menuWidth;
    public int menuHeight;
    private static Font menuFont;
    private static int baselineOffset;
    private static int lineHeight;
    /**
     * Rest angle of each ring item in degrees, item i at stepAngle*i. Angle 0 draws at the top and
     * larger angles move clockwise.
     */
    private short[] itemAngles;
    /**
     * Grows from 0 to maxRadius while the ring opens; ringRadius is both half the menu width and
     * the x of the ring centre.
     */
    private int currentRadius;
    private int maxRadius;
    private int ringRadius;
    /**
     * Degrees added to every item angle on each opening frame.
     */
    private int openingStep;
    private int halfAngleStep;
    private int stepAngle;
    /**
     * paint rotates the ring by angleOffset + spinOffset. A key press moves the two by stepAngle
     * in opposite directions, so the drawing does not jump, and update then eases spinOffset back
     * to 0, which turns the ring smoothly.
     */
    private int angleOffset;
    private int spinOffset;
    private int currentX;
    private int currentY;
    /**
     * Sine scaled by 1024, one entry per degree; looking up angle + sinPhase (a quarter turn)
     * gives the cosine.
     */
    private static short[] sinTable = null;
    private static int circleDegrees = 360;
    private static int halfTurn = 0;
    private static int sinPhase = 0;
    /**
     * Chooses the panel drawing in paint; showMessage sets 1 when no portrait is shown.
     */
    private byte shape;
    /**
     * When true, update toggles arrowFrame to make the container arrows bounce.
     */
    private boolean animating = true;
    /**
     * Set by layoutText when there are more lines than visible rows; it makes room for and draws
     * the scroll bar.
     */
    private boolean scrollable = false;
    /**
     * Index of the first whole row shown in a text or list box.
     */
    private int scrollTop;
    private int visibleRows;
    /**
     * Left indent kept for a portrait; it stays 0 unless showMessage is given a portrait.
     */
    private int textPadding;
    /**
     * Pixel shift of the rows during a one-row scroll: positive after moving down, negative after
     * moving up. update eases it back to 0.
     */
    private int scrollOffset;
    private int rowSpacing;
    private int lineGap;
    /**
     * Top offset of the text inside its row, half the gap between baseline and row height.
     */
    private int textBaseline;
    /**
     * Wrapped title lines; layoutText replaces them only when given a title.
     */
    private String[] wrappedLines;
    /**
     * Margin that centres the visible rows in the space left under the title.
     */
    private int textTop;
    /**
     * Used as the step out of 5 in blendColor toward fillColor, so 0 is full colour and higher
     * values fade the content into the background.
     */
    private int flashLevel;
    /**
     * A gradient is drawn only when normalColor differs from fillColor, and both start equal.
     */
    private int normalColor = 12285696;
    private int fillColor = 12285696;
    private int textColor = 13553358;
    /**
     * A negative value centres the rows; 0 or more left-aligns them at that x.
     */
    private int textX = -1;
    public Vector children;
    /**
     * Index of the focused child of a container, or -1 for none; only that child gets active input
     * in updateState.
     */
    public int pendingChild = -1;
    /**
     * Marks the children that nextEnabledChild may move focus to.
     */
    public boolean enabled;
    /**
     * When true, every child gets active input and the up/down child switching is off.
     */
    public boolean allSelected;
    /**
     * activeBand is the band now shown, bandCount the number of bands cut short so far (so a band
     * below exists), and bandHeights the heights of at most five vertical pages.
     */
    private int activeBand;
    private int bandCount;
    private int[] bandHeights;
    /**
     * Height of the first band, which is the screen height less the soft key image.
     */
    private int bandTop;
    private Image[] buttonImages;
    private Image[] arrowImages;
    private Image[] sideArrowImages;
    /**
     * Pixel bounce of the container arrows, toggled between 0 and 2.
     */
    private int arrowFrame;
    private int frameTick;
    private short frameDelay = 3;
    private Image background;
    /**
     * Counts down by 50 per update in the text kinds while positive; for kind 10, a value above 0
     * and up to 250 makes flashLevel rise instead of fall.
     */
    private int timer = -1;
    /**
     * Element 0 shows the left soft key, which confirms; element 1 shows the right one, which
     * cancels.
     */
    public boolean[] buttonsShown = new boolean[2];
    /**
     * Key codes compared with host.pressedKeys for the two soft keys.
     */
    private static int softKeyLeft = -6;
    private static int softKeyRight = -7;
    private Image[] portraitImages;
    /**
     * Index into portraitImages, or -1 for no portrait.
     */
    private byte portraitIndex = -1;

    static {
        // Every layout uses lineHeight, the baseline offset plus 6 pixels, as its row height.
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        baselineOffset = menuFont.getBaselinePosition();
        lineHeight = baselineOffset + 6;
    }

    /**
     * Shares the host's image arrays and rebuilds the static sine table. A container (kind 15)
     * shows both soft keys and ends its first band where the soft key images start; a ring or list
     * shows only the left soft key.
     */
    public PopupMenu(GameScreen host, byte kind, byte shape) {
        this.host = host;
        this.kind = kind;
        this.shape = shape;
        buildSinTable();
        this.bigCircleImages = host.bigCircleImages;
        this.buttonImages = host.buttonImages;
        this.arrowImages = host.arrowImages;
        this.sideArrowImages = host.sideArrowImages;
        this.portraitImages = host.portraitImages;
        if (kind == 15) {
            this.bandTop = host.screenHeight - this.buttonImages[0].getHeight();
            this.animating = true;
            this.buttonsShown[0] = true;
            this.buttonsShown[1] = true;
        } else if (kind == 0 || kind == 11) {
            this.buttonsShown[0] = true;
            this.buttonsShown[1] = false;
        }

        this.background = null;
    }

    /**
     * Lays out a ring whose label row sits above the circle, then starts the opening animation by
     * setting phase 0. With height 0 or less the size follows the image width; otherwise height
     * limits the radius.
     */
    public final void initRing(String[] items, Image[] overlays, int x, int y, int height, Image background, int reserved) {
        this.items = items;
        this.overlayImages = overlays;
        this.focusIndex = 0;
        this.background = background;
        this.itemCount = this.items.length;
        this.lineGap = lineHeight - baselineOffset;
        this.itemAngles = new short[this.itemCount];
        // For 6 items stepAngle is 60 and halfAngleStep 30, so the items rest at 0, 60, 120, 180,
        // 240 and 300 degrees.
        this.stepAngle = circleDegrees / this.itemCount;
        this.halfAngleStep = this.stepAngle / 2;
        this.openingStep = this.halfAngleStep;

        for (int idx = 0; idx < this.itemCount; idx++) {
            this.itemAngles[idx] = (short) (this.stepAngle * idx);
        }

        // A single item gets radius 0 and so sits at the centre.
        if (this.itemCount == 1) {
            this.maxRadius = 0;
        } else if (height <= 0) {
            // Divides the image width by twice sin 45 degrees, both scaled by 1024. With a 40
            // pixel image and a table value near 724, 40960/1448 gives 28, so ringRadius is 28 +
            // 20 = 48.
            this.maxRadius = (this.bigCircleImages[0].getWidth() << 10) / (2 * sinLookup(45));
            this.ringRadius = this.maxRadius + this.bigCircleImages[0].getWidth() / 2;
            height = (this.ringRadius << 1) + lineHeight + 2;
        } else {
            // Caps the ring radius at the image width over the sine of half the step angle, plus
            // half the image height, so a tall box does not push the ring wider than that.
            int limit = (this.bigCircleImages[0].getWidth() << 10) / sinLookup(this.stepAngle / 2) + this.bigCircleImages[0].getHeight() / 2;
            // Takes the radius from the height after reserving the label row and 2 pixels.
            this.ringRadius = (height - lineHeight) / 2 - 2;
            if (this.ringRadius > limit) {
                this.ringRadius = limit;
            }

            // Pulls item centres in by half an image so the images stay inside ringRadius.
            this.maxRadius = this.ringRadius - this.bigCircleImages[0].getHeight() / 2;
        }

        this.currentRadius = 0;
        this.menuWidth = this.ringRadius << 1;
        this.menuHeight = height;
        this.phase = 0;
        // Anchor 10 is Graphics.RIGHT|VCENTER, so x,y is the right-middle point of the ring.
        this.setPosition(x, y, 10);
    }

    /**
     * Turns the box into a paged message (kind 7) of fixed height 50, indented by the portrait
     * width less 8 when a portrait is given. Setting scrollable to false only hides the scroll
     * bar: update still pages through lines past visibleRows and closes the message after the last
     * one.
     */
    public final void showMessage(String text, int width, int reserved, byte portraitIndex) {
        this.portraitIndex = portraitIndex;
        if (portraitIndex == -1) {
            this.shape = 1;
        } else {
            this.textPadding = this.portraitImages[0].getWidth() - 8;
        }

        this.items = wrapLines(text, width - this.textPadding - 16, menuFont);
        this.layoutText(null, this.items, width, 50);
        this.scrollable = false;
        this.kind = 7;
    }

    /**
     * Makes a one-line chooser. Its width is the widest item plus 16 plus both side arrows, at
     * least minWidth, so a 50 pixel item with 8 pixel arrows gives 82. Its height is the taller of
     * a text row and an arrow, plus 9.
     */
    public final void showSubMenu(String[] items, int minWidth, int reserved) {
        this.items = items;
        this.itemCount = this.items.length;
        this.enabled = true;
        this.animating = false;
        // Set to -1 so the height block below always runs.
        this.menuHeight = -1;

        int maxWidth = 0;

        for (int idx = 0; idx < this.items.length; idx++) {
            int stringWidth;
            if ((stringWidth = menuFont.stringWidth(this.items[idx])) > maxWidth) {
                maxWidth = stringWidth;
            }
        }

        this.menuWidth = maxWidth + 16 + (this.sideArrowImages[0].getWidth() << 1);
        if (this.menuWidth < minWidth) {
            this.menuWidth = minWidth;
        }

        if (this.menuHeight < 0) {
            this.menuHeight = lineHeight;
            if (this.sideArrowImages[0].getHeight() > this.menuHeight) {
                this.menuHeight = this.sideArrowImages[0].getHeight();
            }

            this.menuHeight += 9;
        }

        this.kind = 14;
        this.phase = 2;
    }

    /**
     * Builds a focusable list (kind 11) placed by its top-left corner. Its size is measured from
     * the items, capped by the screen width and maxHeight, and layoutText decides whether it
     * scrolls.
     */
    public final void showList(String[] items, int x, int y, int minWidth, int maxHeight, int reserved, int reservedExtra) {
        this.items = items;
        this.itemCount = this.items.length;
        this.lineGap = lineHeight - baselineOffset;
        this.rowSpacing = lineHeight;

        int maxWidth = 0;

        for (int idx = 0; idx < this.items.length; idx++) {
            int stringWidth;
            if ((stringWidth = menuFont.stringWidth(this.items[idx])) > maxWidth) {
                maxWidth = stringWidth;
            }
        }

        // Widest item plus 28 pixels of margin, so a 60 pixel item gives 88.
        this.menuWidth = maxWidth + 4 + 16 + 8;
        // The screen-width cap wins over minWidth, which is applied only to narrower lists.
        if (this.menuWidth > this.host.screenWidth) {
            this.menuWidth = this.host.screenWidth;
        } else if (this.menuWidth < minWidth) {
            this.menuWidth = minWidth;
        }

        // One row per item plus the gap below the last baseline and 26 pixels of frame.
        this.menuHeight = this.rowSpacing * this.items.length + this.lineGap + 16 + 10;
        if (this.menuHeight > maxHeight) {
            this.menuHeight = maxHeight;
        }

        this.layoutText(null, this.items, this.menuWidth, this.menuHeight);
        // The arrow column is added only when the wider box still fits on screen.
        if (this.menuWidth < this.host.screenWidth && this.scrollable) {
            this.menuWidth += this.arrowImages[0].getWidth();
        }

        this.focusIndex = 0;
        // Set after layoutText, which leaves kind at 10.
        this.kind = 11;
        this.setPosition(x, y, 0);
    }

    /**
     * Wraps the text, lays it out, and wraps it a second time only if it turned out to scroll.
     */
    public final void showWrappedText(String title, String text, int width, int height) {
        this.items = wrapLines(text, width - this.textPadding - 16, menuFont);
        this.layoutText(title, this.items, width, height);
        if (this.scrollable) {
            // Re-wrap leaving room for the scroll arrows
            this.items = wrapLines(text, width - this.textPadding - this.arrowImages[0].getWidth(), menuFont);
            this.layoutText(title, this.items, width, height);
        }

    }

    /**
     * Resets focus and scroll, sets the row metrics, and finds how many rows fit below the title.
     * For example, height 50 with lineHeight 16 gives (50-2)/16 = 3 visible rows and textTop
     * (50-48)/2 = 1; five lines then set scrollable.
     */
    private void layoutText(String title, String[] lines, int width, int height) {
        this.animating = false;
        this.menuWidth = width;
        this.menuHeight = height;
        this.itemCount = lines.length;
        this.focusIndex = 0;
        this.scrollTop = 0;
        this.scrollOffset = 0;
        this.scrollable = false;
        // This width is used only for the title; the callers wrap the body lines themselves.
        int wrapWidth = width - this.textPadding - 16;
        if (title != null) {
            this.wrappedLines = wrapLines(title, wrapWidth, menuFont);
        }

        this.items = lines;
        this.rowSpacing = lineHeight;
        this.lineGap = lineHeight - baselineOffset;
        this.textBaseline = this.lineGap / 2;
        int availableHeight;
        // A height of 0 or less is measured against the screen height, but only a negative height
        // also sizes the box to its content below.
        if (height <= 0) {
            availableHeight = this.host.screenHeight;
        } else {
            availableHeight = height;
        }

        if (title != null) {
            availableHeight -= this.wrappedLines.length * this.rowSpacing;
        }

        this.visibleRows = (availableHeight - 2) / this.rowSpacing;
        if (this.visibleRows > this.items.length) {
            this.visibleRows = this.items.length;
        } else if (this.visibleRows < this.items.length) {
            this.scrollable = true;
        }

        // For a negative height the box becomes the title rows plus the visible rows plus 10, with
        // the text starting 1 pixel down.
        if (height < 0) {
            if (this.wrappedLines != null) {
                this.menuHeight = this.wrappedLines.length * this.rowSpacing;
            }

            this.menuHeight += this.visibleRows * this.rowSpacing;
            this.menuHeight += 10;
            this.textTop = 1;
        } else {
            this.textTop = (availableHeight - this.visibleRows * this.rowSpacing) / 2;
        }

        // Leaves the box as kind 10 in phase 2; showMessage and showList then change kind.
        this.kind = 10;
        this.phase = 2;
    }

    /**
     * Places a child in a container and records where it starts a new band, so paint and update
     * can show one band at a time. The order of calls matters, because each child is measured
     * against the band heights cut by the children added before it.
     */
    public final void addChild(PopupMenu child, int x, int y, int anchor) {
        if (this.children == null) {
            this.children = new Vector();
        }

        // With bandTop 280 and 20 pixel buttons the bands start as 280, 260, 260, 260, 260; later
        // bands lose one button height for the strip that paint draws at the top once scrolled.
        if (this.bandHeights == null) {
            this.bandHeights = new int[5];

            for (int idx = 0; idx < 5; idx++) {
                this.bandHeights[idx] = this.bandTop;
                if (idx > 0) {
                    this.bandHeights[idx] -= this.buttonImages[0].getHeight();
                }
            }
        }

        child.setPosition(x, y, anchor);
        int childY = child.targetY;
        int band = 0;
        // Find the band the child starts in; shrink it if the child crosses its bottom
        while (band < 5) {
            if (childY >= this.bandHeights[band]) {
                childY -= this.bandHeights[band];
                band++;
                continue;
            }

            // A child at y 250 with height 40 would cross the 280 pixel band 0, so that band is
            // cut to 250 and bandCount becomes 1. A later child at y 300 then lands 50 pixels into
            // band 1.
            if (childY + child.menuHeight > this.bandHeights[band]) {
                this.bandHeights[band] = childY;
                if (band + 1 > this.bandCount) {
                    this.bandCount = band + 1;
                }
            }
            break;
        }

        // Children draw no soft keys; the container draws its own.
        child.buttonsShown[0] = false;
        child.buttonsShown[1] = false;
        this.children.addElement(child);
    }

    /**
     * Anchor bits follow the Graphics constants: 1 HCENTER, 8 RIGHT, 2 VCENTER and 32 BOTTOM, with
     * anything else taken as top-left. The drawn position jumps straight to the target.
     */
    public final void setPosition(int x, int y, int anchor) {
        this.targetX = x;
        this.targetY = y;
        if ((anchor & 1) != 0) {
            this.targetX -= this.menuWidth >> 1;
        } else if ((anchor & 8) != 0) {
            this.targetX -= this.menuWidth;
        }

        if ((anchor & 2) != 0) {
            this.targetY -= this.menuHeight >> 1;
        } else if ((anchor & 32) != 0) {
            this.targetY -= this.menuHeight;
        }

        this.currentX = this.targetX;
        this.currentY = this.targetY;
    }

    /**
     * Per-frame entry point; a popup updated this way always takes input.
     */
    public final void update() {
        this.updateState(true);
    }

    /**
     * Runs in order: the flash fade, input (only when active and in phase 2), the arrow bounce,
     * then the phase animation. A confirm, cancel or close returns early and skips the later steps
     * for that frame.
     */
    private void updateState(boolean active) {
        if (this.phase == 3) {
            return;
        }

        // The flash fades one step per frame, except for a kind 10 box whose timer is above 0 and
        // up to 250, which fades further toward the background.
        if (this.kind != 10 || this.timer <= 0 || this.timer > 250) {
            if (this.flashLevel > 0) {
                --this.flashLevel;
            }
        } else {
            ++this.flashLevel;
        }

        if (active && this.phase == 2) {
            int confirmPressed = 0;
            int cancelPressed = 0;

            // Key code -5 also confirms whenever the left soft key is shown. Clearing pressedKeys
            // keeps the same press from reaching the checks below or the children.
            if (this.buttonsShown[0] && (this.host.pressedKeys == softKeyLeft || this.host.pressedKeys == -5)) {
                confirmPressed = 1;
                this.host.pressedKeys = 0;
            }

            if (this.buttonsShown[1] && this.host.pressedKeys == softKeyRight) {
                cancelPressed = 1;
                this.host.pressedKeys = 0;
            }

            if (this.kind == 15) {
                if (!this.allSelected && this.pendingChild >= 0) {
                    if (this.host.pressedKeys == -1) {
                        this.host.pressedKeys = 0;
                        // Focus moves to the previous enabled child, wrapping at the start. The
                        // loop below subtracts band heights until the child's y falls inside a
                        // band, and a change of band fades every child back in through
                        // resetAnimation.
                        this.pendingChild = this.nextEnabledChild(-1);
                        int childY = ((PopupMenu) this.children.elementAt(this.pendingChild)).targetY;

                        for (int band = 0; band < 5; ++band) {
                            if (childY < this.bandHeights[band]) {
                                if (this.activeBand != band) {
                                    this.resetAnimation();
                                    this.activeBand = band;
                                }
                                break;
                            }

                            childY -= this.bandHeights[band];
                        }
                    } else if (this.host.pressedKeys == -2) {
                        this.host.pressedKeys = 0;
                        this.pendingChild = this.nextEnabledChild(1);
                        int childY = ((PopupMenu) this.children.elementAt(this.pendingChild)).targetY;

                        for (int band = 0; band < 5; ++band) {
                            if (childY < this.bandHeights[band]) {
                                if (this.activeBand != band) {
                                    this.resetAnimation();
                                    this.activeBand = band;
                                }
                                break;
                            }

                            childY -= this.bandHeights[band];
                        }
                    }
                }

                // The container reports its focused child with an empty string and code 0 or 1;
                // its children are not updated on that frame.
                if (confirmPressed != 0) {
                    this.host.onMenuAction(this, this.pendingChild, "", (byte) 0);
                    return;
                }

                if (cancelPressed != 0) {
                    this.host.onMenuAction(this, this.pendingChild, "", (byte) 1);
                    return;
                }

                // Only the focused child, or every child when allSelected, reads keys; the rest
                // still run their fade and animations.
                for (int idx = 0; idx < this.children.size(); ++idx) {
                    PopupMenu child = (PopupMenu) this.children.elementAt(idx);
                    boolean childActive;
                    if (this.allSelected) {
                        childActive = true;
                    } else {
                        childActive = idx == this.pendingChild;
                    }

                    child.updateState(childActive);
                }
            } else if (this.kind == 0) {
                if (this.phase == 2) {
                    // Key codes -4 and -1 step to the previous item, -3 and -2 to the next.
                    // angleOffset moves opposite to the focus, which keeps the focused item at
                    // angle 0, the top.
                    if (this.host.pressedKeys == -4 || this.host.pressedKeys == -1) {
                        this.host.pressedKeys = 0;
                        this.spinOffset -= this.stepAngle;
                        this.angleOffset += this.stepAngle;
                        --this.focusIndex;
                        if (this.focusIndex < 0) {
                            this.focusIndex = this.itemCount - 1;
                        }
                    } else if (this.host.pressedKeys == -3 || this.host.pressedKeys == -2) {
                        this.host.pressedKeys = 0;
                        this.spinOffset += this.stepAngle;
                        this.angleOffset -= this.stepAngle;
                        if (this.angleOffset < 0) {
                            this.angleOffset += circleDegrees;
                        }

                        ++this.focusIndex;
                        if (this.focusIndex >= this.itemCount) {
                            this.focusIndex = 0;
                        }
                    }

                    // Halving toward 0 turns a 60 degree spin into 30, 15, 8, 4, 2, 1 and then 0.
                    if (this.spinOffset != 0) {
                        int easeStep = -this.spinOffset / 2;
                        if (easeStep == 0) {
                            this.spinOffset = 0;
                        } else {
                            this.spinOffset += easeStep;
                        }
                    }

                    if (confirmPressed != 0) {
                        this.host.onMenuAction(this, this.focusIndex, this.items[this.focusIndex], (byte) 0);
                        return;
                    }
                }
            } else if (this.kind == 14) {
                // Key code -3 steps back and -4 forward, wrapping at both ends, and each move
                // reports code 2 with null text so the host can react at once.
                if (this.host.pressedKeys == -3) {
                    this.host.pressedKeys = 0;
                    --this.focusIndex;
                    if (this.focusIndex < 0) {
                        this.focusIndex = this.itemCount - 1;
                    }

                    if (this.kind == 14) {
                        this.host.onMenuAction(this, this.focusIndex, null, (byte) 2);
                    }
                } else if (this.host.pressedKeys == -4) {
                    this.host.pressedKeys = 0;
                    ++this.focusIndex;
                    if (this.focusIndex >= this.itemCount) {
                        this.focusIndex = 0;
                    }

                    if (this.kind == 14) {
                        this.host.onMenuAction(this, this.focusIndex, null, (byte) 2);
                    }
                } else if (confirmPressed != 0) {
                    this.host.onMenuAction(this, this.focusIndex, this.items[this.focusIndex], (byte) 0);
                    return;
                }
            } else if (this.kind == 10 || this.kind == 7 || this.kind == 11) {
                if (this.timer != -1 && this.timer > 0) {
                    this.timer -= 50;
                }

                // With rowSpacing 16 each frame moves 6 pixels, so an offset of 16 goes to 10, 4
                // and then 0.
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= this.rowSpacing / 3 + 1;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                } else if (this.scrollOffset < 0) {
                    this.scrollOffset += this.rowSpacing / 3 + 1;
                    if (this.scrollOffset > 0) {
                        this.scrollOffset = 0;
                    }
                }

                // Keys are read only once a scroll has finished, so each row shift completes
                // before the next starts.
                if (this.scrollOffset == 0) {
                    // A kind 10 box reports focusIndex, which layoutText sets to 0.
                    if ((this.kind == 11 || this.kind == 10) && confirmPressed != 0) {
                        this.host.onMenuAction(this, this.focusIndex, this.items[this.focusIndex], (byte) 0);
                        return;
                    }

                    // Key -1 moves a list's focus up and scrolls it up a row if needed, or scrolls
                    // a text box up one row while it is not at the top. Messages skip this and use
                    // -1 below.
                    if (this.kind != 7 && this.host.pressedKeys == -1) {
                        if (this.kind == 11) {
                            --this.focusIndex;
                            if (this.focusIndex < 0) {
                                this.focusIndex = this.itemCount - 1;
                                // Wrapping to the last item shows the last page, so 10 items with
                                // 3 visible give scrollTop 7.
                                this.scrollTop = this.itemCount - this.visibleRows;
                            } else if (this.focusIndex < this.scrollTop) {
                                this.scrollOffset = -this.rowSpacing;
                                --this.scrollTop;
                            }

                            this.host.onMenuAction(this, this.focusIndex, null, (byte) 2);
                        } else if (this.scrollTop > 0) {
                            this.scrollOffset = -this.rowSpacing;
                            --this.scrollTop;
                        }

                        this.host.clearKeys();
                    }

                    // For a message, softKeyRight closes it with action 0, whether or not the soft key
                    // is shown.
                    if (this.host.pressedKeys != softKeyRight || this.kind != 7) {
                        // In a message both -1 and -2 move forward.
                        if (this.host.pressedKeys == -2 || this.kind == 7 && this.host.pressedKeys == -1) {
                            // Moving down past the last item wraps to the first and resets
                            // scrollTop to 0; every move reports code 3.
                            if (this.kind == 11 && this.host.pressedKeys == -2) {
                                ++this.focusIndex;
                                if (this.focusIndex >= this.itemCount) {
                                    this.focusIndex = 0;
                                    this.scrollTop = 0;
                                } else if (this.focusIndex >= this.scrollTop + this.visibleRows) {
                                    this.scrollOffset = this.rowSpacing;
                                    ++this.scrollTop;
                                }

                                this.host.onMenuAction(this, this.focusIndex, null, (byte) 3);
                            } else if (this.scrollTop + this.visibleRows < this.items.length) {
                                this.scrollOffset = this.rowSpacing;
                                ++this.scrollTop;
                            } else if (this.kind == 7) {
                                this.host.onMenuAction(this, 0, null, (byte) 0);
                                this.host.clearKeys();
                                return;
                            }

                            this.host.clearKeys();
                        }
                    } else {
                        this.host.onMenuAction(this, 0, null, (byte) 0);
                        this.host.clearKeys();
                        return;
                    }
                }
            }
        }

        // Flips between 0 and 2 every frameDelay (3) updates.
        if (this.animating) {
            ++this.frameTick;
            if (this.frameTick >= this.frameDelay) {
                if (this.arrowFrame == 0) {
                    this.arrowFrame = 2;
                } else {
                    this.arrowFrame = 0;
                }

                this.frameTick = 0;
            }
        }

        switch (this.phase) {
            case 0:
                if (this.kind == 0) {
                    // Ring opening: grow the radius, then spin the items back to their rest angles
                    if (this.currentRadius < this.maxRadius) {
                        // A fifth of the full radius per frame, at least 1, so a radius of 28
                        // grows 5, 10, 15, 20, 25, 28.
                        int growStep = this.maxRadius / 5;
                        if (growStep < 1) {
                            growStep = 1;
                        }

                        this.currentRadius += growStep;
                        if (this.currentRadius > this.maxRadius) {
                            this.currentRadius = this.maxRadius;
                        }
                    } else {
                        // Once fully open, the spin slows as item 0 nears 360; from 300 it goes
                        // 330, 345, 352, 356, 358, 359 and then 0. While the ring grows,
                        // openingStep keeps its last value, which starts at halfAngleStep.
                        this.openingStep = Math.abs(circleDegrees - this.itemAngles[0]) / 2;
                        if (this.openingStep < 1) {
                            this.openingStep = 1;
                        } else if (this.openingStep > this.halfAngleStep) {
                            this.openingStep = this.halfAngleStep;
                        }
                    }

                    for (int idx = 0; idx < this.itemAngles.length; ++idx) {
                        this.itemAngles[idx] = (short) ((this.itemAngles[idx] + this.openingStep) % circleDegrees);
                    }

                    // Snaps every angle to its exact rest value and clears keys, so presses made
                    // during the animation are dropped.
                    if (this.currentRadius >= this.maxRadius && this.itemAngles[0] == 0) {
                        this.currentRadius = this.maxRadius;

                        for (int idx = 0; idx < this.itemAngles.length; ++idx) {
                            this.itemAngles[idx] = (short) (this.stepAngle * idx);
                        }

                        this.phase = 2;
                        this.host.clearKeys();
                    }
                } else {
                    // A non-ring box slides right by a quarter of the remaining distance, at least
                    // one pixel, and becomes interactive when it lands on targetX.
                    int slideStep;
                    if ((slideStep = (this.targetX - this.currentX) / 4) <= 0) {
                        slideStep = 1;
                    }

                    this.currentX += slideStep;
                    if (this.currentX == this.targetX) {
                        this.phase = 2;
                    }
                }
                break;
            // Phase 1 lasts a single update before the popup is hidden.
            case 1:
                this.phase = 3;
                break;
            default:
                break;
        }

    }

    /**
     * Draws at currentX, with currentY shifted by offsetY (used by the container), translating so
     * that content is drawn relative to the box corner. highlighted adds a focus box. Soft keys
     * are drawn afterwards in screen coordinates, only in phase 2.
     */
    public final void paint(Graphics graphics, int offsetX, int offsetY, boolean highlighted) {
        if (this.phase == 3) {
            return;
        }

        // Clears any clip a parent container left behind.
        graphics.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
        if (this.background != null) {
            graphics.drawImage(this.background, this.host.getWidth() / 2, this.host.getHeight() / 2, 3);
        }

        int originX = this.currentX;
        int originY = this.currentY + offsetY;
        if (this.kind != 0) {
            int frameWidth = this.menuWidth;
            int frameHeight = this.menuHeight;
            graphics.clipRect(originX, originY, frameWidth, frameHeight);
            graphics.setColor(this.fillColor);
            graphics.fillRect(originX, originY, frameWidth, frameHeight);
            // Draws one 1 pixel row per 4 of height from 5 pixels down, so a 40 pixel box gets 10
            // rows. Each row is blended row/10 of the way from normalColor to fillColor, then
            // toward fillColor by the flash level.
            if (this.normalColor != this.fillColor) {
                int rows = frameHeight / 4;
                int rowY = originY + 5;

                for (int row = 0; row < rows; ++row) {
                    graphics.setColor(blendColor(blendColor(this.normalColor, this.fillColor, row, rows), this.fillColor, this.flashLevel, 5));
                    graphics.fillRect(originX, rowY, frameWidth, 1);
                    ++rowY;
                }
            }

            if (this.shape == 0) {
                GameMIDlet.drawPanel(graphics, originX, originY, frameWidth, frameHeight, false);
            } else if (this.shape == 1) {
                GameMIDlet.drawPanel(graphics, originX, originY, frameWidth, frameHeight, false);
            }

            graphics.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
        }

        int width = this.menuWidth;
        int height = this.menuHeight;
        graphics.translate(originX, originY);
        graphics.setFont(menuFont);
        // drawBox sets its own colours unless the height is 3 or less, when this colour is used.
        if (highlighted) {
            graphics.setColor(5594742);
            drawBox(graphics, 0, 0, width, height);
        }

        // Draws from the last item to the first, so earlier items end up on top where images
        // overlap. x uses the sine and y the cosine through sinPhase, so angle 90 puts an image
        // one radius to the right of centre; centerY leaves the label row above the ring.
        if (this.kind == 0) {
            graphics.setColor(16777215);
            int rotation = this.angleOffset + this.spinOffset;

            for (int idx = this.itemAngles.length - 1; idx >= 0; --idx) {
                int angle;
                if ((angle = (this.itemAngles[idx] + rotation) % circleDegrees) < 0) {
                    angle += circleDegrees;
                }

                int x = this.ringRadius + (sinLookup(angle) * this.currentRadius >> 10);
                int centerY = lineHeight + this.ringRadius + 2;
                int y = centerY - (sinTable[(angle + sinPhase) % circleDegrees] * this.currentRadius >> 10);
                // The focused image is used only once the ring is interactive.
                if (this.phase == 2 && idx == this.focusIndex) {
                    graphics.drawImage(this.bigCircleImages[1], x, y, 3);
                } else {
                    graphics.drawImage(this.bigCircleImages[0], x, y, 3);
                }

                if (this.items[idx] != null && this.overlayImages != null && this.overlayImages[idx] != null) {
                    graphics.drawImage(this.overlayImages[idx], x, y, 3);
                }
            }
        }

        switch (this.kind) {
            case 0:
                if (this.phase == 2 && this.items[this.focusIndex] != null) {
                    String label = this.items[this.focusIndex];
                    int length = this.items[this.focusIndex].length();
                    // The label is centred assuming every character is GameMIDlet.fontWidth wide.
                    GameMIDlet.drawText(graphics, label, this.ringRadius - length * GameMIDlet.fontWidth / 2, (this.lineGap >> 1) + 1);
                }
                break;
            case 7:
            case 10:
            case 11: {
                graphics.setFont(menuFont);
                // The portrait is anchored LEFT|BOTTOM, 8 pixels left of the box edge and level
                // with its bottom.
                if (this.portraitIndex >= 0 && this.portraitIndex < this.portraitImages.length) {
                    graphics.drawImage(this.portraitImages[this.portraitIndex], -8, height, 36);
                }

                int textWidth = width - this.textPadding;
                graphics.setClip(0, 0, textWidth, this.menuHeight - 10);
                int listTop = 0;
                int rowY = 0;
                if (this.wrappedLines != null) {
                    // Title lines are centred in the text area in white, faded by the flash, with
                    // a separator line below; the list starts under that line.
                    graphics.setColor(blendColor(16777215, this.fillColor, this.flashLevel, 5));

                    for (int line = 0; line < this.wrappedLines.length; ++line) {
                        graphics.drawString(this.wrappedLines[line], this.textPadding + textWidth / 2, rowY + this.textBaseline, 17);
                        rowY += this.rowSpacing;
                    }

                    graphics.setColor(10463131);
                    graphics.drawLine(0, rowY, textWidth - 1, rowY);
                    listTop = rowY;
                }

                int fadeTop = rowY + this.textTop;
                graphics.setColor(this.textColor);
                int firstRow = this.scrollTop;
                int lastRow = this.scrollTop + this.visibleRows;
                // During a scroll one extra row is drawn: the row above scrollTop, starting a row
                // higher, while moving down, or one more row at the bottom while moving up.
                if (this.scrollOffset > 0) {
                    --firstRow;
                    rowY -= this.rowSpacing;
                } else if (this.scrollOffset < 0) {
                    ++lastRow;
                }

                rowY += this.scrollOffset + this.textTop;
                graphics.setClip(this.textPadding, listTop, textWidth, height - listTop);
                int rowWidth = textWidth;
                if (this.scrollable) {
                    rowWidth -= this.arrowImages[0].getWidth();
                }

                int centerX = this.textPadding + rowWidth / 2;

                for (int row = firstRow; row < lastRow; ++row) {
                    // Rows partly outside the list area fade towards the background
                    int hidden = 0;
                    // Rows partly above fadeTop or below the bottom margin blend by their hidden
                    // pixels, so with rowSpacing 16 and 4 pixels hidden the colour goes 12/16 of
                    // the way from fillColor to the text colour.
                    if (rowY < fadeTop) {
                        hidden = fadeTop - rowY;
                    } else if (rowY + this.rowSpacing > height - this.textTop) {
                        hidden = rowY + this.rowSpacing - height + this.textTop;
                    }

                    int color;
                    // The focused list row gets a box inset 5 pixels on each side and white text.
                    if (this.kind == 11 && row == this.focusIndex) {
                        graphics.setColor(5594742);
                        drawBox(graphics, 5, rowY, rowWidth - 10, this.rowSpacing);
                        color = blendColor(this.fillColor, 16777215, this.rowSpacing - hidden, this.rowSpacing);
                    } else {
                        color = blendColor(this.fillColor, this.textColor, this.rowSpacing - hidden, this.rowSpacing);
                    }

                    // The flash fade is applied on top of the row colour.
                    graphics.setColor(blendColor(color, this.fillColor, this.flashLevel, 5));
                    if (this.textX >= 0) {
                        graphics.drawString(this.items[row], this.textX, rowY + this.textBaseline, 20);
                    } else {
                        graphics.drawString(this.items[row], centerX, rowY + this.textBaseline, 17);
                    }

                    rowY += this.rowSpacing;
                }

                // The bar runs between the two arrows, with a thumb proportional to the visible
                // share. A 42 pixel track showing 3 of 10 rows gives a 12 pixel thumb, and
                // scrollTop 5 moves it 20 pixels down.
                if (this.scrollable) {
                    int arrowHeight = this.arrowImages[0].getHeight();
                    int arrowWidth = this.arrowImages[0].getWidth();
                    int barWidth = this.arrowImages[0].getWidth() / 2;
                    int trackHeight = height - (arrowHeight << 1) - 2;
                    int barX = textWidth - (arrowWidth + barWidth) / 2;
                    if (trackHeight > 2) {
                        graphics.setColor(this.textColor);
                        graphics.fillRect(barX, arrowHeight + 1, barWidth, trackHeight);
                        int thumbHeight;
                        if ((thumbHeight = (trackHeight - 2) * this.visibleRows / this.itemCount) < 1) {
                            thumbHeight = 1;
                        }

                        graphics.setColor(154, 91, 44);
                        graphics.fillRect(barX + 1, arrowHeight + (trackHeight - 2) * this.scrollTop / this.itemCount + 2, barWidth - 2, thumbHeight);
                        graphics.drawImage(this.arrowImages[0], textWidth - arrowWidth, 0, 20);
                        graphics.drawImage(this.arrowImages[1], textWidth - arrowWidth, height, 36);
                    } else {
                        if (this.scrollTop > 0) {
                            graphics.drawImage(this.arrowImages[0], textWidth - arrowWidth, 0, 20);
                        }

                        if (this.scrollTop + this.visibleRows < this.itemCount) {
                            graphics.drawImage(this.arrowImages[1], textWidth - arrowWidth, height, 36);
                        }
                    }
                }

                // A message draws a down arrow at its bottom-right corner outside the text clip.
                if (this.kind == 7) {
                    graphics.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
                    graphics.drawImage(this.arrowImages[1], textWidth + this.textPadding, height, 40);
                }
                break;
            }
            case 14: {
                graphics.setFont(menuFont);
                // The text fades toward a fixed colour rather than fillColor.
                graphics.setColor(blendColor(16777215, 1645370, this.flashLevel, 5));
                int middleY = height / 2;
                graphics.drawString(this.items[this.focusIndex], width / 2, (height - baselineOffset) / 2, 17);
                graphics.drawImage(this.sideArrowImages[0], 0, middleY, 6);
                graphics.drawImage(this.sideArrowImages[1], width, middleY, 10);
                break;
            }
            // Band bounds are the running sums of bandHeights. With bands 250 and 260 and
            // activeBand 1, bandStart is 250 and bandEnd 510, and children shift by -230, so a
            // child at y 300 is drawn at 70, just under a 20 pixel top strip.
            case 15: {
                int bandStart = 0;
                int childOffsetY = 0;
                int bandEnd = this.bandHeights[0];

                for (int band = 1; band <= this.activeBand; ++band) {
                    bandStart = bandEnd;
                    bandEnd += this.bandHeights[band];
                }

                if (this.activeBand > 0) {
                    childOffsetY = -bandStart + this.buttonImages[0].getHeight();
                }

                for (int idx = 0; idx < this.children.size(); ++idx) {
                    PopupMenu child;
                    if ((child = (PopupMenu) this.children.elementAt(idx)).targetY >= bandStart && child.targetY < bandEnd) {
                        child.paint(graphics, 0, childOffsetY, idx == this.pendingChild);
                    }
                }

                graphics.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
                // The top strip covers anything above the band and carries an up arrow that
                // bounces with arrowFrame.
                if (this.activeBand > 0) {
                    graphics.setColor(this.fillColor);
                    graphics.fillRect(0, 0, this.host.screenWidth, this.buttonImages[0].getHeight());
                    graphics.drawImage(this.arrowImages[0], this.host.screenWidth / 2, -this.arrowFrame, 17);
                }

                // While more bands lie below, everything under the current band's visible part is
                // covered and a bouncing down arrow is shown.
                if (this.activeBand < this.bandCount) {
                    graphics.setColor(this.fillColor);
                    int coverTop = this.bandHeights[this.activeBand];
                    if (this.activeBand > 0) {
                        coverTop += this.buttonImages[0].getHeight();
                    }

                    graphics.fillRect(0, coverTop, this.host.screenWidth, this.host.screenHeight - coverTop);
                    graphics.drawImage(this.arrowImages[1], this.host.screenWidth / 2, this.host.screenHeight + this.arrowFrame, 33);
                }
                break;
            }
            default:
                break;
        }

        graphics.translate(-originX, -originY);
        graphics.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
        if (this.phase == 2) {
            if (this.buttonsShown[0]) {
                this.drawSoftKey(graphics, softKeyLeft, 0, this.host.screenHeight);
            }

            if (this.buttonsShown[1]) {
                this.drawSoftKey(graphics, softKeyRight, 1, this.host.screenHeight);
            }
        }

    }

    /**
     * The left soft key uses image 0 at the bottom-left and the right one image 1 at the
     * bottom-right; any other code draws at x 0 with anchor 0.
     */
    private void drawSoftKey(Graphics graphics, int keyCode, int imageIndex, int y) {
        int x = 0;
        int anchor = 0;
        if (keyCode == softKeyLeft) {
            anchor = 36;
        } else if (keyCode == softKeyRight) {
            x = this.host.screenWidth;
            anchor = 40;
        }

        graphics.drawImage(this.buttonImages[imageIndex], x, y, anchor);
    }

    /**
     * Boxes 3 pixels high or less are filled in the current colour; taller ones get a fill and two
     * nested outlines, 1 and 2 pixels inside the edge.
     */
    private static void drawBox(Graphics graphics, int x, int y, int width, int height) {
        if (height <= 3) {
            graphics.fillRect(x, y, width, height);
            return;
        }

        graphics.setColor(198, 117, 0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(255, 204, 24);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    // Builds a sine table scaled by 1024 by stepping a rotation one degree at a time
    private static void buildSinTable() {
        // halfTurn becomes 180 and sinPhase 90. stepsPerRadian works out as 3600000/2/31415 = 57,
        // and both accumulators carry that factor, so dividing by 57 brings each entry into the
        // ±1024 range while the pair steps through one degree per iteration.
        sinPhase = (halfTurn = circleDegrees >> 1) >> 1;
        sinTable = new short[circleDegrees];
        int stepsPerRadian = circleDegrees * 10000 / 2 / 31415;
        int cosAccum = stepsPerRadian * 1024;
        int sinAccum = 0;

        for (int angle = 0; angle < circleDegrees; ++angle) {
            int value = sinAccum / stepsPerRadian;
            sinTable[angle] = (short) value;
            cosAccum -= value;
            sinAccum += cosAccum / stepsPerRadian;
        }

        // These two entries are set to the exact values for 180 and 270 degrees, replacing what
        // the stepped loop produced.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    /**
     * Expects a non-negative angle; % wraps 360 and above back into the table.
     */
    private static short sinLookup(int angle) {
        return sinTable[angle % circleDegrees];
    }

    /**
     * Steps from pendingChild in the given direction, wrapping at both ends, and stops at the
     * first enabled child. With no child focused (start -1), running past the end returns -1. For
     * 4 children with focus on 3 and child 0 disabled, moving forward gives 1.
     */
    private int nextEnabledChild(int direction) {
        int current;
        int start = current = pendingChild;
        int size = children.size();

        do {
            if ((current += direction) < 0) {
                current = size - 1;
            } else if (current >= children.size()) {
                if (start < 0) {
                    return -1;
                }
                current = 0;
            }
        } while (!((PopupMenu) children.elementAt(current)).enabled);

        return current;
    }

    /**
     * Greedy word wrap, where an explicit newline also ends a line. For "ab cd" with room only for
     * "ab", adding "cd" is too wide, so the line falls back to "ab" and "cd" starts the next line;
     * empty text gives one empty line.
     */
    static String[] wrapLines(String text, int width, Font font) {
        if (text.length() <= 0) {
            return new String[]{""};
        }

        Vector lines = new Vector();
        int lineStart = 0;
        int textLength = text.length();
        String currentLine = null;
        int pos;

        do {
            pos = lineStart;
            // Only a newline inside the current line matters, so it is searched from lineStart.
            int nextNewline = text.indexOf('\n', pos);

            do {
                int previousPos = pos;
                String previousLine = currentLine;
                pos = nextWordBreak(text, pos);

                // A newline before the next word break ends the line there. The newline itself is
                // then skipped below.
                if (nextNewline > -1 && nextNewline < pos) {
                    pos = nextNewline;
                }

                currentLine = text.substring(lineStart, pos).trim();
                if (font.stringWidth(currentLine) > width) {
                    // When the first word alone is too wide it is cut at the longest prefix that
                    // fits; if not even its first character fits, the whole word stays on the
                    // line.
                    if (previousPos == lineStart) {
                        // A single word is too wide: cut it where it still fits
                        for (int breakIndex = currentLine.length() - 1; breakIndex > 0; --breakIndex) {
                            String trimmedLine = currentLine.substring(0, breakIndex);
                            if (font.stringWidth(trimmedLine) <= width) {
                                pos = previousPos + breakIndex;
                                currentLine = trimmedLine;
                                break;
                            }
                        }

                        break;
                    }

                    // Otherwise the line falls back to the last break that fit, and the word moves
                    // to the next line.
                    pos = previousPos;
                    currentLine = previousLine;
                    break;
                }

                if (pos == nextNewline) {
                    ++pos;
                    break;
                }
            } while (pos < textLength);

            // Lines are trimmed and may be empty for blank lines.
            lines.addElement(currentLine);
            lineStart = pos;
        } while (pos < textLength);

        String[] wrappedLines = new String[lines.size()];
        lines.copyInto(wrappedLines);
        return wrappedLines;
    }

    /**
     * Returns the index just past the next space, before the first wide character inside the word,
     * or the end of the text. A wide character at start forms a word of its own.
     */
    private static int nextWordBreak(String text, int start) {
        // CJK and full-width characters may break after any character
        if (isWideChar(text.charAt(start))) {
            return start + 1;
        }

        int spaceIndex;
        // start moves only while the space found is at index 0, which can happen only when the
        // text itself begins with a space.
        for (; (spaceIndex = text.indexOf(' ', start)) == 0; ++start) {
        }

        int end = spaceIndex;
        if (spaceIndex == -1) {
            end = text.length();
        } else {
            ++end;
        }

        for (int j = start + 1; j < end; ++j) {
            if (isWideChar(text.charAt(j))) {
                return j;
            }
        }

        return end;
    }

    private static boolean isWideChar(int ch) {
        // Wide means U+2E80 to U+ABFF, U+F900 to U+FAFF or U+FF00 to U+FFDF.
        return (ch >= 11904 && ch < 44032) || (ch >= 63744 && ch < 64256) || (ch >= 65280 && ch < 65504);
    }

    /**
     * Blends each channel linearly, step of steps from one colour to the other, masking each
     * result back into its byte. For black to white at step 1 of 5 each channel is 0xFF/5 = 0x33,
     * giving 0x333333.
     */
    private static int blendColor(int from, int to, int step, int steps) {
        if (step == 0) {
            return from;
        }

        if (step == steps) {
            return to;
        }

        int red = from & 0xff0000;
        int green = from & 0xff00;
        int blue = from & 0xff;
        return (((to & 0xff0000) - red) * step / steps & 0xff0000) + red | (((to & 0xff00) - green) * step / steps & 0xff00) + green
                | ((to & 0xff) - blue) * step / steps + blue;
    }

    /**
     * Sets flashLevel to 4, which the next updates usually lower by one each frame, so the content
     * fades in over four frames; the ring's spin easing is cancelled. A container applies the same
     * to every child.
     */
    private void resetAnimation() {
        this.spinOffset = 0;
        this.flashLevel = 4;
        if (this.kind == 15) {
            for (int idx = 0; idx < this.children.size(); ++idx) {
                ((PopupMenu) this.children.elementAt(idx)).resetAnimation();
            }
        }

    }
}
