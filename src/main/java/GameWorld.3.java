import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Holds the state of the current room: a 32 by 24 tile grid (768 cells, row-major), the player,
 * the objects and the input flags.
 */
public final class GameWorld {
    private byte[] dataBuffer;
    private int inputUp = 0;
    private int inputDown = 0;
    private int inputLeft = 0;
    private int inputRight = 0;
    private int inputFire = 0;
    private int inputSoftLeft = 0;
    private int inputSoftRight = 0;
    private int inputAny = 0;
    private int cursorX;
    private int cursorY;
    private int loopIndex;
    private byte[] tiles;
    private byte[] overlayTiles;
    private int lives;
    private byte[] slotStates;
    private int[] slotTimers;
    private int roomIndex;
    private int exitX;
    private int exitY;
    private int scanIndex;
    private int energy;
    private int playerX;
    private int playerY;
    private int scrollOffset;
    private int jumpHeight;
    private int fallSpeed;
    private int moveX;
    private int moveY;
    private int animFrame;
    private int animTimer;
    private int weaponLevel;
    private int bonusCount;
    private int hitTimer;
    private int entryEnabled;
    private int entryTimer;
    private int shotX;
    private int shotY;
    private int shotTimer;
    private int gameMode;
    private byte[] tileBaseMap;
    private byte[] tileOverlayMap;
    private int[] paletteValues;
    private int[] roomCounters;
    private byte[] firstOrder;
    private byte[] secondOrder;
    private byte[] firstSwapped;
    private byte[] secondSwapped;
    private byte[] switchStates;
    private int patrolSpeed;
    private int itemCount;
    private int doorCount;
    private int switchCount;
    private int triggerCount;
    private int objectCount;
    private int markerCount;
    private int reachedRoom;
    private int selectedObject;
    private int roomEvent;
    private byte[] roomStartPositions;
    private int roomTimer;
    private static final long[] mapOffsets;
    private byte pauseState;
    private GameMIDlet midlet;

    /**
     * Rebuilds a room from scratch for roomIndex. The raw tile codes are read twice: the first
     * pass spawns objects and fills overlayTiles, and the second rewrites tiles through
     * tileBaseMap. The object pass must therefore run before the rewrite.
     */
    private void loadMap() {
        pauseState = 0;
        lives = 3;
        energy = 20;
        // Two bytes per room, x then y. For example, room 3 reads entries 6 and 7.
        playerX = roomStartPositions[roomIndex << 1];
        playerY = roomStartPositions[(roomIndex << 1) + 1];
        entryTimer = 0;
        entryEnabled = 1;
        // The && binds first, so this is room 8 in any case, or room 1 only when reachedRoom is 1.
        if (roomIndex == 8 || roomIndex == 1 && reachedRoom == 1) {
            entryEnabled = 0;
        }
        roomEvent = -1;
        if (roomIndex == 8) {
            roomEvent = 31;
        }
        roomTimer = 0;
        moveY = 0;
        moveX = 0;
        scrollOffset = 0;
        jumpHeight = 0;
        fallSpeed = 0;
        shotTimer = 0;
        shotX = 0;
        shotY = 0;
        animFrame = 0;
        animTimer = 0;
        weaponLevel = 2;
        hitTimer = 0;
        // Room 17 overrides the roomEvent set for room 8 above, and it raises the weapon level.
        if (roomIndex == 17) {
            roomEvent = 101;
            weaponLevel = 7;
        }
        bonusCount = 0;
        loopIndex = 0;
        // slotStates and slotTimers must hold at least 91 entries.
        while (loopIndex < 91) {
            slotStates[loopIndex] = -1;
            slotTimers[loopIndex] = 99999;
            loopIndex++;
        }
        paletteValues[0] = 0;
        paletteValues[1] = 128;
        paletteValues[2] = 64;
        loopIndex = 0;
        while (loopIndex < 6) {
            roomCounters[loopIndex] = 0;
            loopIndex++;
        }
        int tileIndex = 0;
        System.out.println(new StringBuffer("Loading map ").append(roomIndex).toString());
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/map.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // The stream is opened fresh on every load, so the skip always counts from the start
            // of the file.
            stream.skip(mapOffsets[roomIndex]);
            // run-length encoded: values of 120 and above are followed by a repeat count
            do {
                // readByte is signed (-128..127). The +127 bias maps it to -1..254. For example,
                // raw 3 gives 130, which is a run of tile 10. A following raw -124 gives a count
                // of 3, so three cells are filled.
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
            stream.close();
            System.out.println("done");
        } catch (Exception e) {
            // A read error is only logged. Cells not yet decoded keep the previous room's values,
            // and loading goes on.
            System.out.println(new StringBuffer("Error: ").append(e.getMessage()).toString());
        }
        itemCount = 0;
        doorCount = 0;
        switchCount = 0;
        triggerCount = 0;
        selectedObject = -1;
        // exitX stays -1 when the room has no tile 75.
        exitX = -1;
        loopIndex = 0;
        while (loopIndex < 40) {
            switchStates[loopIndex] = -1;
            loopIndex++;
        }
        patrolSpeed = 6;
        objectCount = 0;
        for (int row = 0; row < 24; row++) {
            for (int col = 0; col < 32; col++) {
                // This is row * 32 + col. For example, row 2, col 5 gives 69.
                loopIndex = (row << 5) + col;
                byte tile = tiles[loopIndex];
                overlayTiles[loopIndex] = tileOverlayMap[tile];
                if (tile == 3) {
                    addObject(col, row, 22, 0);
                }
                if (tile == 4) {
                    addBlock(col, row);
                }
                if (tile == 9) {
                    // Subtracting 64 reaches the cell two rows up. A tile 9 in row 0 or 1 would
                    // index before the start of the arrays.
                    addObject(col, row - 2, 18, 0);
                    overlayTiles[loopIndex - 64] = 20;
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
                    addObject(col, row, 5, patrolSpeed);
                    addPatrol(col, row, 5, 1, 33);
                }
                if (tile == 24) {
                    addObject(col, row, 6, patrolSpeed);
                    addPatrol(col, row, 6, 1, 33);
                }
                if (tile == 25) {
                    addObject(col, row, 7, patrolSpeed);
                    addPatrol(col, row, 7, 1, 33);
                }
                if (tile == 26) {
                    addObject(col, row, 8, patrolSpeed);
                    addPatrol(col, row, 8, 1, 33);
                }
                if (tile == 27) {
                    addObject(col, row, 9, 0);
                    addCharacter(2, col, row, 9, 1, 100);
                }
                // Tiles 31 and 32 spawn characters only when gameMode is 0. Tile 32 also needs
                // reachedRoom above 1, and tile 109 covers the case where reachedRoom is exactly
                // 1.
                if (tile == 31 && gameMode == 0) {
                    addObject(col, row, 0, 0);
                    addCharacter(0, col, row, 0, 1, 36);
                }
                if (tile == 32 && gameMode == 0 && reachedRoom > 1) {
                    addObject(col, row, 3, 0);
                    addCharacter(1, col, row, 3, 1, 36);
                }
                if (tile == 33) {
                    addObject(col, row, 10, 0);
                }
                if (tile == 34) {
                    addObject(col, row, 22, 0);
                }
                if (tile == 35) {
                    addBlock(col, row);
                }
                if (tile == 36) {
                    addObject(col, row, 22, 0);
                }
                if (tile == 37) {
                    addBlock(col, row);
                }
                if (tile == 43) {
                    addObject(col, row, 22, 0);
                }
                if (tile == 54) {
                    addObject(col, row, 17, 5);
                }
                if (tile == 55) {
                    addObject(col, row, 19, patrolSpeed);
                    addPatrol(col, row, 19, 0, 34);
                }
                if (tile == 56) {
                    addObject(col, row, 19, patrolSpeed);
                    addPatrol(col, row, 19, 1, 34);
                }
                if (tile == 57) {
                    addObject(col, row, 19, patrolSpeed);
                    addPatrol(col, row, 19, 2, 34);
                }
                if (tile == 58) {
                    addObject(col, row, 19, patrolSpeed);
                    addPatrol(col, row, 19, 3, 34);
                }
                if (tile == 59) {
                    addObject(col, row, 20, patrolSpeed);
                    addPatrol(col, row, 20, 0, 100);
                }
                if (tile == 60) {
                    addObject(col, row, 20, patrolSpeed);
                    addPatrol(col, row, 20, 1, 100);
                }
                if (tile == 61) {
                    addObject(col, row, 20, patrolSpeed);
                    addPatrol(col, row, 20, 2, 100);
                }
                if (tile == 62) {
                    addObject(col, row, 20, patrolSpeed);
                    addPatrol(col, row, 20, 3, 100);
                }
                if (tile == 69) {
                    addObject(col, row, 21, patrolSpeed);
                    addPatrol(col, row, 21, 2, 38);
                }
                if (tile == 70) {
                    addObject(col, row, 21, patrolSpeed);
                    addPatrol(col, row, 21, 0, 38);
                }
                if (tile == 75) {
                    addObject(col, row, 27, 0);
                    // With several tile 75 cells, the last one in row-major order sets the exit.
                    exitX = col;
                    exitY = row;
                }
                if (tile == 79) {
                    addObject(col, row, 21, patrolSpeed);
                    addPatrol(col, row, 21, 0, 38);
                }
                if (tile == 80) {
                    addObject(col, row, 21, patrolSpeed);
                    addPatrol(col, row, 21, 2, 6);
                }
                if (tile == 81) {
                    addObject(col, row, 21, patrolSpeed);
                    addPatrol(col, row, 21, 0, 6);
                }
                if (tile == 82 || tile == 86) {
                    addObject(col, row, 20, patrolSpeed);
                    addPatrol(col, row, 20, 0, 68);
                }
                if (tile == 83 || tile == 87) {
                    addObject(col, row, 20, patrolSpeed);
                    addPatrol(col, row, 20, 1, 68);
                }
                if (tile == 84 || tile == 88) {
                    addObject(col, row, 20, patrolSpeed);
                    addPatrol(col, row, 20, 2, 68);
                }
                if (tile == 85 || tile == 89) {
                    addObject(col, row, 20, patrolSpeed);
                    addPatrol(col, row, 20, 3, 68);
                }
                if (tile == 90) {
                    addObject(col, row, 17, 0);
                }
                if (tile == 91) {
                    addObject(col, row, 17, 1);
                }
                if (tile == 94) {
                    addObject(col, row, 19, patrolSpeed);
                    addPatrol(col, row, 19, 1, 42);
                }
                if (tile == 95) {
                    addObject(col, row, 20, patrolSpeed);
                    addPatrol(col, row, 20, 1, 116);
                }
                if (tile == 96) {
                    addObject(col, row, 30, patrolSpeed);
                    addPatrol(col, row, 19, 2, 34);
                }
                if (tile == 97) {
                    addObject(col, row, 30, patrolSpeed);
                    addPatrol(col, row, 19, 1, 34);
                }
                if (tile == 98) {
                    addObject(col, row, 30, patrolSpeed);
                    addPatrol(col, row, 20, 1, 100);
                }
                if (tile == 105) {
                    addObject(col, row, 26, patrolSpeed);
                    addPatrol(col, row, 26, 1, 46);
                }
                if (tile == 107) {
                    addObject(col, row, 32, patrolSpeed);
                    addPatrol(col, row, 32, 1, 100);
                }
                if (tile == 109 && reachedRoom == 1) {
                    addObject(col, row, 3, 0);
                    addCharacter(1, col, row, 3, 1, 36);
                }
            }
        }
        // The counters restart here, so the second pass does not carry over totals from the first.
        objectCount = 0;
        markerCount = 0;
        for (int row = 0; row < 24; row++) {
            for (int col = 0; col < 32; col++) {
                loopIndex = (row << 5) + col;
                // Keep the raw code before the cell is replaced, because every check below tests
                // the raw code.
                byte tile = tiles[loopIndex];
                tiles[loopIndex] = tileBaseMap[tile];
                if (tile == 4) {
                    placeBlock(col, row);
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
                    placeBlock(col, row);
                }
                if (tile == 37) {
                    placeBlock(col, row);
                }
                if (tile == 38) {
                    // Marker positions are the tile coordinates times 22, so col 3 gives 66. Tile
                    // 38 markers are numbered 0, 1, 2 and so on in row-major order.
                    addMarker(col * 22, row * 22, -1, markerCount);
                    markerCount++;
                }
                // Tiles 39 and 49 produce markers only in room 8.
                if (tile == 39 && roomIndex == 8) {
                    addMarker(col * 22, row * 22, 22, 50);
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
                if (tile == 49 && roomIndex == 8) {
                    addMarker(col * 22, row * 22, 22, 51);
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
                    // in rooms before reachedRoom, and always in room 1.
                    if (roomIndex < reachedRoom) {
                        tiles[loopIndex] = 22;
                    }
                    if (roomIndex == 1) {
                        tiles[loopIndex] = 22;
                        if (reachedRoom == 1) {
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
        // The swapped arrays hold elements 0 and 1 of the order arrays in reverse.
        firstSwapped[0] = firstOrder[1];
        secondSwapped[0] = secondOrder[1];
        firstSwapped[1] = firstOrder[0];
        secondSwapped[1] = secondOrder[0];
        scanIndex = 0;
        while (scanIndex < 90) {
            scanIndex++;
        }
        // Room 0 keeps whatever music is playing. Other rooms get a track from four-room groups:
        // rooms 1–4 use track 2, rooms 5–8 use track 3, and room 9 uses track 4.
        if (roomIndex != 0) {
            midlet.stopMusic();
            midlet.playMusic(2 + (roomIndex - 1) / 4);
        }
        System.out.println(new StringBuffer("\u8fdb\u5165\u4e00\u4e2a\u65b0\u623f\u95f4\uff1a").append(roomIndex).toString());
        // The room 8 scene starts only after the map, objects and music are set up.
        if (roomIndex == 8 && midlet.introEnabled) {
            midlet.controller.scene.start();
        }
    }

    /**
     * Clears every input flag so no key press carries over into the next update.
     */
    private void resetState() {
        inputSoftLeft = 0;
        inputSoftRight = 0;
        inputAny = 0;
        inputUp = 0;
        inputLeft = 0;
        inputFire = 0;
        inputRight = 0;
        inputDown = 0;
    }
}
