/*
 * Runs a fixed-rate game loop that keeps all game state in shared arrays and counters and paints
 * it from per-frame draw lists. The run thread calls step about every 50 ms; step snapshots the
 * keys, empties the rectangle and text lists, and lets the screen chosen by screenState refill
 * them. Screens and GameScreens change sprites, image slots and the lists only through these
 * methods. The View canvas then paints the lists, the sprites, the corner labels and the fade
 * overlay. Both sides lock on this object, and the key handlers take the same lock. Progress is
 * saved to and loaded from one record in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's state and its frame: sprites, image slots, the frame's draw lists, keys, fades,
 * strings, sound players and the record store. GameScreens works on it; the canvas paints it.
 * screenState: 0 the menu screens (GameScreens.updateGame), 1 the fight, 2 options, 6 leave, 8 move list.
 */
final class GameCanvas implements Runnable {
    // the image of each entry of imageIds: 0 background, 1-12 faces, 13/14 arrow, 15 select heading, 16 icon strip
    private static final String[] imageFiles = {
        "bg.png", "face0.png", "face1.png", "face2.png", "face3.png", "face4.png", "face5.png", "face6.png", "face7.png",
        "face8.png", "face9.png", "face10.png", "face11.png", "arrow.png", "arrow.png", "heading.png", "icons.png"
    };
    /**
     * Image slots 5 to 21 belong to imageFiles, so 22 is where portrait loading starts searching
     * for an empty slot.
     */
    private static final int firstFreeSlot = 5 + imageFiles.length;

    final GameMIDlet midlet;
    final View canvas = new View();
    /**
     * Cleared by the MIDlet's destroyApp, which ends run's loop after the current frame.
     */
    boolean running = true;
    int screenW;
    int screenH;
    int screenState;
    int screenMode;
    int mode;
    int subState;
    int introStep;
    int phase;
    int cursor;
    int selected;
    int count;
    int timer;
    int holdTimer;
    int blinkTimer;
    int rowIndex;
    int colIndex;
    int frame;
    int frameTick;
    int bobY;
    int bobOffset;
    int ready;
    int nextStage;
    int stageNext;
    int stageCode;
    int detailIndex;
    int optionIndex;
    int orderIndex;
    int twoPlayer;
    int iconA;
    int iconB;
    int iconC;
    int iconD;
    int cursorSprite;
    boolean introPending;
    boolean repaintNeeded;
    boolean labelChanged;
    boolean listActive;
    boolean menuReady;
    boolean pendingExit;
    boolean randomLocked;
    String currentLabel = "";
    String subLabel = "";
    String leftName;
    String rightName;
    String[] strings;
    String[] stageLabels;
    int[] randomStage;
    Random random = new Random();
    Fighter player1 = new Fighter();
    Fighter player2 = new Fighter();

    // the move list: page titles, moves on each page and the line of the first move name in strings
    String[] moveListTitles = {
        "RYU & KEN", "E.HONDA", "BLANKA", "GUILE", "KEN", "CHUN LI", "ZANGIEF", "DHALSIM", "M.BISON", "SAGAT", "BALROG", "VEGA"
    };
    /**
     * Maps the 11 move list pages to titles, skipping title 4 ("KEN"), which shares page 0 with
     * RYU.
     */
    int[] moveListTitleIndex = {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11};
    int[] moveCount = {3, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3};
    /**
     * Each entry is the previous entry plus the previous page's moveCount: 44 + 3 = 47, 47 + 2 =
     * 49, up to 65 + 3 = 68.
     */
    int[] firstLine = {44, 47, 49, 51, 53, 55, 57, 59, 62, 65, 68};

    int[] volumes = {0, 0, 0, 3};
    int[] soundFlags = new int[1];
    /**
     * Four bytes per fighter, twelve fighters: a big-endian win count at 4 * id to 4 * id + 3,
     * stepped by endFight.
     */
    byte[] recordBytes = new byte[48];
    /**
     * Entries 14 to 42 hold a saved run, written by endFight and zeroed by endRun; 14 is zero when
     * no run is saved.
     */
    int[] savedData = new int[43];
    int[] pickOrder = new int[12];
    /**
     * Bit 0 marks an opponent as beaten in the current run.
     */
    int[] slotState = new int[13];
    int[][] slotIds;
    int[][] slotPos;
    int[] fighterSlots = {-1, -1};
    int[] portraitSprites = new int[2];
    /**
     * One sprite per entry 0 to 15 of imageIds, made by resetSlots; the icon strip (entry 16) gets
     * its own sprites in moveList.
     */
    int[] spriteIds = new int[16];
    int[] selectSprites;

    // image slots: 1-4 the ending's pictures, 5 on the images named in imageFiles, then portraits
    Image[] images = new Image[64];
    int[] imageFlags = new int[64];
    int[] imageAnchor = new int[64];
    int[] imageMode = new int[64];
    int[] imageFrames = new int[64];
    int[] imageWidth = new int[64];
    int[] imageHeight = new int[64];
    int[] imageIds = new int[imageFiles.length];

    // sprites: the image slot shown (-1: free), its frame, position and flags (2 shown, 4 mirrored, 4096 over the texts)
    int spriteCount = 64;
    int[] spriteSlot = new int[spriteCount];
    int[] spriteFrame = new int[spriteCount];
    int[] spriteX = new int[spriteCount];
    int[] spriteY = new int[spriteCount];
    int[] spriteFlags = new int[spriteCount];

    // this frame's draw calls: rectangles {x, y, w, h, colour}, texts {x, y, colour, shadow or -1, anchor}
    int[][] rects = new int[16][5];
    int rectCount;
    int[][] texts = new int[32][5];
    String[] textStrings = new String[32];
    int textCount;

    /**
     * keysDown follows held keys until release; keysHit collects presses between frames;
     * keysPressed is keysHit as step found it, so each press is seen for exactly one frame.
     */
    int keysDown;
    int keysHit;
    int keysPressed;
    /**
     * Counts down from 255 during a fade; 0 means no overlay, and -1 means fully black after a
     * fade out.
     */
    int fadeStatus;
    int fadeType;
    int fadePace;

    GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        canvas.setFullScreenMode(true);
        screenW = canvas.getWidth();
        screenH = canvas.getHeight();
        GameScreens.sePlayers = new Player[GameScreens.seFiles.length];
        // Entry k of imageFiles always lives in slot 5 + k, the mapping loadImage reverses with
        // slot - 5.
        for (int k = 0; k < imageIds.length; ++k) {
            imageIds[k] = 5 + k;
        }
        strings = readLines("/strings.txt");
        // Restores the win counts and any saved run before the first frame runs.
        load();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            step();
            // Keeps frames about 50 ms apart; a frame that took 60 ms still sleeps 1 ms so other
            // threads get to run.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException ignored) {
            }
        }
    }

    void step() {
        synchronized (this) {
            // Taken under the lock so a press arriving mid-frame lands in the next frame instead
            // of being lost.
            keysPressed = keysHit;
            keysHit = 0;
            rectCount = 0;
            textCount = 0;
            switch (screenState) {
                case 0:
                    GameScreens.updateGame();
                    break;
                case 1:
                    Fight.update();
                    break;
                case 2:
                    options();
                    break;
                case 6:
                    // Returns before repainting, since the application is being destroyed.
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    return;
                case 8:
                    moveList();
                    break;
                default:
                    break;
            }
            // Pace 53 from 255 gives 202, 149, 96, 43, then -10; that final value becomes 0 after
            // a fade in and -1 after a fade out.
            if (fadeStatus > 0 && (fadeStatus -= fadePace) <= 0) {
                fadeStatus = fadeType == 1 ? 0 : -1;
            }
        }
        // Called outside the lock: serviceRepaints waits for paint, and paint takes the same lock
        // on the event thread.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private void options() {
        // 37124 is UP, DOWN, 2 and 8 together, so any of them flips optionIndex between 0 and 1.
        if (keyPressed(37124) != 0) {
            optionIndex ^= 1;
        }
        // 65568 is FIRE or 5; it stores the chosen row as the sound flag.
        if (keyPressed(65568) != 0) {
            soundFlags[0] = optionIndex;
        }
        // The mask includes FIRE, so a confirm also leaves in the same frame, while the left soft
        // key (131072) leaves without storing anything.
        if (keyPressed(65568 | 131072) != 0) {
            screenState = 0;
            mode = 1;
            setLabels(strings[0], "");
        }
        GameScreens.drawMenuCursor(optionIndex);
    }

    private void moveList() {
        // A null array marks the first frame here: it loads the icon strip as 12 x 12 frames and
        // makes seven hidden icon sprites.
        if (selectSprites == null) {
            try {
                loadImage(imageIds[16], 12, 12);
            } catch (IOException ignored) {
            }
            selectSprites = new int[7];
            for (int icon = 0; icon < selectSprites.length; ++icon) {
                selectSprites[icon] = createSprite(imageIds[16]);
                resetSprite(selectSprites[icon], 2);
            }
            // Mode -1 opens the list of pages (phase 7); any other mode goes straight to page
            // drawing with timer 0, which is the first page.
            phase = mode == -1 ? 7 : 0;
            timer = 0;
            selected = 0;
        }
        // Any phase other than 7 draws the page chosen in timer.
        if (phase != 7) {
            GameScreens.drawMoveListPage();
            return;
        }
        if (!currentLabel.equals(strings[1])) {
            setLabels(strings[1], "");
        }
        if (keyPressed(4100) != 0) {
            // UP or 2 steps back with wrap-around: from 0, (0 + 11 - 1) % 11 gives 10; DOWN or 8
            // wraps 10 forward to 0.
            selected = (selected + moveCount.length - 1) % moveCount.length;
        }
        if (keyPressed(33024) != 0) {
            selected = (selected + 1) % moveCount.length;
        }
        // Heights are scaled from a 240-pixel design, and x 0 centres each line; titles are 20
        // pixels apart, with the chosen one highlighted.
        drawText(0, 24 * screenH / 240 - 15, 16777215, strings[124], 10);
        for (int page = 0; page < moveCount.length; ++page) {
            drawText(0, 48 * screenH / 240 + 20 * page, page == selected ? 16776960 : 8421504, moveListTitles[moveListTitleIndex[page]], 10);
        }
        // The chosen page goes into timer for the page drawing, which starts on the next frame.
        if (keyPressed(65568) != 0) {
            timer = selected;
            phase = 0;
        } else if (keyPressed(131072) != 0) {
            // Frees the icon sprites and nulls the array, so the next visit reloads the strip and
            // starts again at the first entry.
            for (int icon = 0; icon < selectSprites.length; ++icon) {
                removeSprite(selectSprites[icon]);
            }
            selectSprites = null;
            selected = 0;
            screenState = 0;
            mode = 1;
            setLabels(strings[0], "");
        }
    }

    // after the fight: a win beats the opponent, counts for the records and saves the run, or ends it with the ending
    void endFight(boolean won) {
        screenState = 0;
        if (!won) {
            return; // mode 0: the title loads again, and a saved run stays saved
        }
        // Marks the beaten opponent so later draws in this run can pass over it.
        slotState[player2.id] |= 1;
        // Adds one to the fighter's 4-byte counter, carrying into the next byte while a byte wraps
        // to 0: for 0x000000FF, byte 3 becomes 0 and byte 2 becomes 1.
        for (int b = 4 * player1.id + 3; ++recordBytes[b] == 0; --b) {
        }
        // The twelfth win (orderIndex 11) ends the run with the ending instead of drawing another
        // opponent.
        if (orderIndex == 11) {
            GameScreens.endingFighter = player1.id;
            GameScreens.endingState = 0;
            GameScreens.pageIndex = 0;
            mode = 7;
        } else {
            ++orderIndex;
            player1.special = 1;
            // id + 1 keeps a saved run non-zero even for fighter 0; fighter 1 in the alternate
            // colour gives 1 << 8 | 2 = 258.
            savedData[14] = player1.flags << 8 | player1.id + 1;
            savedData[15] = player1.special;
            savedData[16] = stageCode | volumes[0] << 8;
            savedData[17] = orderIndex;
            // Twelve entries from 18 and thirteen from 30 end exactly at entry 42, the last of
            // savedData.
            System.arraycopy(pickOrder, 0, savedData, 18, 12);
            System.arraycopy(slotState, 0, savedData, 30, 13);
            mode = 4;
            subState = 0;
            introPending = false;
            cursor = 0;
        }
        // The win counts are saved together with the run, or with the cleared run when the ending
        // starts.
        save();
    }

    // the menu comes next
    void openMenu() {
        selected = 0;
    }

    // the fight is set up: its music is the opponent's
    void resetPlayers() {
        try {
            if (GameScreens.bgmPlayer != null) {
                GameScreens.bgmPlayer.close();
            }
            // Cleared before the new player is made, so a failed creation leaves no closed player
            // behind.
            GameScreens.bgmPlayer = null;
            GameScreens.bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + GameScreens.bgmFiles[player2.id]), "audio/midi");
            GameScreens.bgmPlayer.realize();
        } catch (Exception ignored) {
        }
    }

    void openOptions() {
        screenState = 2;
    }

    void returnToMenu() {
        save();
    }

    // an ending hands back to the menu: the finished run is over
    void endRun() {
        // Clears the whole run block from entry 14 through 42 but keeps the win counts in
        // recordBytes.
        for (int k = 14; k < savedData.length; ++k) {
            savedData[k] = 0;
        }
        player1.special = 0;
        save();
    }

    private void load() {
        try {
            // Opens without creating; when the store is absent this throws and leaves every array
            // zero.
            RecordStore store = RecordStore.openRecordStore("fighters", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The record is 48 count bytes followed by 43 four-byte ints, 220 bytes in all, in the
            // order save writes them.
            in.readFully(recordBytes);
            for (int k = 0; k < savedData.length; ++k) {
                savedData[k] = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
            // no record store yet: no saved run, every record 0
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(recordBytes);
            for (int k = 0; k < savedData.length; ++k) {
                out.writeInt(savedData[k]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("fighters", true);
            // In a new store the first added record gets ID 1, so every later save overwrites
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    private String[] readLines(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the resource one byte at a time, then decodes it as UTF-8 all at once so
            // multi-byte characters stay whole.
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            // Lines are newline count plus one, so "A\nB\n" gives three entries, the last one
            // empty; a '\r' before a newline stays in its line.
            int lines = 1;
            for (int at = text.indexOf('\n'); at != -1; at = text.indexOf('\n', at + 1)) {
                ++lines;
            }
            String[] result = new String[lines];
            int start = 0;
            for (int line = 0; line < lines; ++line) {
                int end = text.indexOf('\n', start);
                result[line] = text.substring(start, end == -1 ? text.length() : end);
                start = end + 1;
            }
            return result;
        } catch (IOException e) {
            return new String[0];
        }
    }

    // sound: step i of the loading run makes the player of seFiles[i]
    void loadSound(int i) {
        // Indexes past the table are ignored, so a loading loop may run more steps than there are
        // sounds.
        if (i >= GameScreens.seFiles.length) {
            return;
        }
        try {
            if (GameScreens.sePlayers[i] != null) {
                GameScreens.sePlayers[i].close();
            }
            GameScreens.sePlayers[i] = null;
            // Entries 0 to 13 play as MIDI and the rest as WAV.
            Player player = Manager.createPlayer(getClass().getResourceAsStream("/" + GameScreens.seFiles[i]), i < 14 ? "audio/midi" : "audio/x-wav");
            player.realize();
            GameScreens.sePlayers[i] = player;
        } catch (Exception ignored) {
            // the host can't make this player: its entry stays empty
        }
    }

    // image slots
    void resetSlots() {
        for (int sprite = 0; sprite < spriteCount; ++sprite) {
            spriteSlot[sprite] = -1;
            spriteFlags[sprite] = 0;
        }
        // Slots 1 to 4 (the ending's pictures) keep their images; every slot from 5 on is emptied
        // and reloaded on demand.
        for (int slot = 5; slot < images.length; ++slot) {
            images[slot] = null;
        }
        for (int k = 0; k < spriteIds.length; ++k) {
            try {
                loadImage(imageIds[k], 0, 0);
            } catch (IOException ignored) {
            }
            // Each sprite starts hidden, because createSprite sets flag 2 and resetSprite clears
            // it again.
            spriteIds[k] = createSprite(imageIds[k]);
            resetSprite(spriteIds[k], 2);
        }
        // The background is drawn from its top-left corner, while every other image is centred on
        // its sprite position.
        imageAnchor[imageIds[0]] = 0;
    }

    // loads the file of an image slot, cut into frames of frameW x frameH (0: the whole picture)
    void loadImage(int slot, int frameW, int frameH) throws IOException {
        setImage(slot, Image.createImage("/" + imageFiles[slot - 5]), frameW, frameH);
    }

    private void setImage(int slot, Image image, int frameW, int frameH) {
        images[slot] = image;
        imageAnchor[slot] = -1;
        // A frame size of 0 uses the whole picture as a single frame.
        imageWidth[slot] = frameW == 0 ? image.getWidth() : frameW;
        imageHeight[slot] = frameH == 0 ? image.getHeight() : frameH;
        // Frames lie side by side, so a 96-pixel-wide strip cut into 12-pixel frames gives 8
        // frames.
        imageFrames[slot] = image.getWidth() / imageWidth[slot];
    }

    // loads a fighter's portrait into a free slot, its colour channels swapped for the alternate colour
    int pickSlot(int fighter, int colour) {
        // Finds the first empty slot at or after 22; freeSlot empties a slot again for reuse.
        int slot = firstFreeSlot;
        while (images[slot] != null) {
            ++slot;
        }
        try {
            Image image = Image.createImage("/portrait" + fighter + ".png");
            if (colour != 0) {
                int w = image.getWidth();
                int h = image.getHeight();
                int[] argb = new int[w * h];
                image.getRGB(argb, 0, w, 0, 0, w, h);
                for (int k = 0; k < argb.length; ++k) {
                    // Keeps alpha and green and swaps red with blue: 0xFF112233 becomes
                    // 0xFF332211; the mask after the shift drops the sign-extended bits.
                    argb[k] = argb[k] & 0xff00ff00 | (argb[k] & 0xff) << 16 | (argb[k] >> 16) & 0xff;
                }
                image = Image.createRGBImage(argb, w, h, true);
            }
            setImage(slot, image, 0, 0);
        } catch (IOException ignored) {
        }
        return slot;
    }

    void freeSlot(int slot) {
        images[slot] = null;
    }

    // sprites
    int createSprite(int slot) {
        int sprite = 0;
        // Takes the first free sprite; removeSprite returning a sprite to -1 makes it reusable.
        while (spriteSlot[sprite] != -1) {
            ++sprite;
        }
        setSpriteFrame(sprite, slot, 0);
        // Replaces any earlier flags, so a reused sprite starts shown, unmirrored and behind the
        // texts.
        spriteFlags[sprite] = 2;
        return sprite;
    }

    void removeSprite(int sprite) {
        // Negative ids are ignored, so a sprite field that was never assigned can be passed as is.
        if (sprite >= 0) {
            spriteSlot[sprite] = -1;
            spriteFlags[sprite] = 0;
        }
    }

    void clearSprites() {
        for (int sprite = 0; sprite < spriteCount; ++sprite) {
            // Hides every sprite but keeps its image slot, so setSpriteFlags with 2 can show it
            // again.
            spriteFlags[sprite] &= ~2;
        }
    }

    void placeSprite(int sprite, int x, int y) {
        moveSprite(sprite, x, y);
    }

    void moveSprite(int sprite, int x, int y) {
        spriteX[sprite] = x;
        spriteY[sprite] = y;
    }

    void setSpriteFrame(int sprite, int slot, int frame) {
        spriteSlot[sprite] = slot;
        spriteFrame[sprite] = frame;
    }

    void setSpriteFrame(int sprite, int frame) {
        spriteFrame[sprite] = frame;
    }

    void setSpriteFlags(int sprite, int flags) {
        // Adds flags without clearing others; resetSprite below clears only the bits given.
        spriteFlags[sprite] |= flags;
    }

    void resetSprite(int sprite, int flags) {
        spriteFlags[sprite] &= ~flags;
    }

    // the frame's draw lists
    void fillRect(int x, int y, int w, int h, int colour) {
        // Calls beyond 16 rectangles (or 32 texts below) in one frame are dropped without notice.
        if (rectCount < rects.length) {
            int[] rect = rects[rectCount++];
            rect[0] = x;
            rect[1] = y;
            rect[2] = w;
            rect[3] = h;
            rect[4] = colour;
        }
    }

    void drawText(int x, int y, int colour, String text, int anchor) {
        drawTextShadow(x, y, colour, -1, text, anchor);
    }

    // shadow -1: none; the canvas paints the text as paintText says
    void drawTextShadow(int x, int y, int colour, int shadow, String text, int anchor) {
        if (textCount < texts.length) {
            int[] entry = texts[textCount];
            entry[0] = x;
            entry[1] = y;
            entry[2] = colour;
            entry[3] = shadow;
            entry[4] = anchor;
            textStrings[textCount++] = text;
        }
    }

    int textWidth(String text, int length, int font) {
        return font(font).substringWidth(text, 0, length);
    }

    private static Font font(int font) {
        // Bold system font throughout; font number 1 is small and any other number is medium.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, font == 1 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }

    void setLabels(String left, String right) {
        currentLabel = left;
        subLabel = right;
    }

    void setCommandListener(CommandListener listener) {
        canvas.setCommandListener(listener);
    }

    // fades: type 1 in, 2 out; pace is what each frame takes off 255
    void setFade(int type, int pace) {
        fadeType = type;
        fadePace = pace;
        // Both fade types start from 255; paint turns the count into darkness differently for each
        // type.
        fadeStatus = 255;
    }

    // keys: bits 0-9 the digits, 10 *, 11 #, 12 UP, 13 LEFT, 14 RIGHT, 15 DOWN, 16 FIRE, 17/18 the soft keys
    int keyPressed(int mask) {
        return keysPressed & mask;
    }

    int keyHeld(int mask) {
        return keysDown & mask;
    }

    private int keyBit(int code) {
        // Digits are checked before game actions, so 2 gives bit 2 rather than UP, which is why
        // masks pair UP with 2 (4096 | 4 = 4100).
        if (code >= '0' && code <= '9') {
            return 1 << code - '0';
        }
        if (code == '*' || code == '#') {
            return code == '*' ? 1024 : 2048;
        }
        // Codes -6 and -7 become bits 17 and 18, the soft keys of the key table above.
        if (code == -6 || code == -7) {
            return code == -6 ? 131072 : 262144;
        }
        try {
            switch (canvas.getGameAction(code)) {
                case Canvas.UP:
                    return 4096;
                case Canvas.LEFT:
                    return 8192;
                case Canvas.RIGHT:
                    return 16384;
                case Canvas.DOWN:
                    return 32768;
                case Canvas.FIRE:
                    return 65536;
                default:
                    return 0;
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    final class View extends Canvas {
        protected void keyPressed(int code) {
            // Worked out before taking the lock, because it only reads the canvas's key mapping.
            int bit = keyBit(code);
            synchronized (GameCanvas.this) {
                // keysHit stays set until step takes it, so a press and release within one frame
                // still counts.
                keysHit |= bit;
                keysDown |= bit;
            }
        }

        protected void keyReleased(int code) {
            synchronized (GameCanvas.this) {
                keysDown &= ~keyBit(code);
            }
        }

        protected void paint(Graphics g) {
            synchronized (GameCanvas.this) {
                // Clears to black, then paints rectangles, back sprites, texts, front sprites,
                // labels and the fade, each layer over the last.
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                for (int k = 0; k < rectCount; ++k) {
                    g.setColor(rects[k][4]);
                    g.fillRect(rects[k][0], rects[k][1], rects[k][2], rects[k][3]);
                }
                paintSprites(g, 0);
                for (int k = 0; k < textCount; ++k) {
                    paintText(g, texts[k], textStrings[k]);
                }
                paintSprites(g, 4096);
                g.setFont(font(1));
                g.setColor(16777215);
                g.drawString(currentLabel, 2, screenH - 2, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(subLabel, screenW - 2, screenH - 2, Graphics.RIGHT | Graphics.BOTTOM);
                // A fade in darkens from 255 down to 0; a fade out darkens from 0 up to 255, and
                // -1 keeps the screen fully black.
                int dark = fadeStatus < 0 ? 255 : fadeType == 2 ? 255 - fadeStatus : fadeStatus;
                if (dark > 0) {
                    int[] row = new int[screenW];
                    for (int x = 0; x < screenW; ++x) {
                        row[x] = dark << 24;
                    }
                    // A scan length of 0 repeats the one row of black pixels, with alpha set to
                    // dark, over every line of the screen.
                    g.drawRGB(row, 0, 0, 0, 0, screenW, screenH, true);
                }
            }
        }

        private void paintSprites(Graphics g, int front) {
            for (int sprite = 0; sprite < spriteCount; ++sprite) {
                int slot = spriteSlot[sprite];
                // Draws only sprites with an image, shown flag 2 set, and flag 4096 matching the
                // layer being painted.
                if (slot >= 0 && (spriteFlags[sprite] & 2) != 0 && (spriteFlags[sprite] & 4096) == front && images[slot] != null) {
                    int w = imageWidth[slot];
                    int h = imageHeight[slot];
                    // Anchor -1 centres the frame on the sprite position; a 12 x 12 icon at (100,
                    // 50) is drawn from (94, 44).
                    int x = spriteX[sprite] + (imageAnchor[slot] == -1 ? -w / 2 : 0);
                    int y = spriteY[sprite] + (imageAnchor[slot] == -1 ? -h / 2 : 0);
                    int transform = (spriteFlags[sprite] & 4) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                    // The frame number wraps at the frame count, and its column is frame times
                    // frame width along the top row.
                    g.drawRegion(images[slot], spriteFrame[sprite] % imageFrames[slot] * w, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // anchor bit 0: the small font; a text at x 0, or of anchor 1, is centred on the screen and moved by x.
        // y is the text's middle. A null text is the beaten mark, a cross centred on x, y.
        private void paintText(Graphics g, int[] entry, String text) {
            int x = entry[0];
            int y = entry[1];
            g.setColor(entry[2]);
            if (text == null) {
                g.drawLine(x - 8, y - 8, x + 8, y + 8);
                g.drawLine(x - 8, y + 8, x + 8, y - 8);
                return;
            }
            // Only bit 0 of the anchor picks the font; the centring test below compares the whole
            // anchor with 1.
            Font f = font(entry[4] & 1);
            g.setFont(f);
            // Moves up by half the font height so that y ends up in the middle of the text.
            y -= f.getHeight() / 2;
            if (x == 0 || entry[4] == 1) {
                x += (screenW - f.stringWidth(text)) / 2;
            }
            // A shadow is drawn first, one pixel right and down, so the main text lies on top of
            // it.
            if (entry[3] != -1) {
                g.setColor(entry[3]);
                g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(entry[2]);
            }
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
