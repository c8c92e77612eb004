/*
 * Runs the title, menu, fighter selection, record and ending screens of a game, along with its
 * sound effects and looping music. All of it is static code that reads and writes one shared
 * canvas held in game. updateGame is called once per frame and dispatches on game.mode, while
 * game.subState or game.introStep picks the step inside a mode. Most steps do one slice of work
 * and return, so loading and animation spread over many frames. Mode 7 hands each frame to
 * updateEnding, which pages through ending text and pictures with loadEndingImage. The sound
 * routines share currentTrack, so an effect that is still running is not cut off by the next
 * request.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds only static state, so every screen and sound routine sees the same fields; game must be
 * assigned before any method here runs.
 */
final class GameScreens {
    /**
     * The single music player. playBgmLoop restarts it from time zero, and stopPlayback stops it.
     * When it is null, stopPlayback skips it and playBgmLoop throws into its own catch block.
     */
    static Player bgmPlayer;
    /**
     * One player per seFiles entry, at the same index. playSeTrack and stopPlayback index it
     * directly, so it must hold at least seFiles.length players before they run.
     */
    static Player[] sePlayers;
    /**
     * Index of the last sound started: an seFiles index after playSeTrack, or -1 after
     * playBgmLoop. The initial 999 lies outside seFiles, so the first effect request finds nothing
     * running to wait for, and stopPlayback skips the effect stop.
     */
    static int currentTrack = 999;
    /**
     * Effect files by track number. Indices 0 to 13 are MIDI files and are rewound before each
     * play; 14 to 18 are WAV files and are not. The length, 19, also sets how many loadSound calls
     * the loading steps in updateGame make.
     */
    static String[] seFiles = {
        "jingle_serif.mid", "jingle_vs.mid", "se_cursor_push.mid", "se_cursor_push.mid", "se_elec.mid", "se_futtobi.mid", "se_guard.mid", "se_hit1.mid", "se_hit2.mid", "se_piyori.mid", 
        "se_rolling.mid", "se_swing1.mid", "se_swing2.mid", "se_tyakuti.mid", "v_hadou.wav", "v_shoryu.wav", "v_sonicb.wav", "v_win.wav", "v_lose.wav"
    };
    /**
     * Twelve music files, in the same order as the fighter-name table built in updateGame.
     */
    static String[] bgmFiles = {
        "bgm_ryu.mid", "bgm_honda.mid", "bgm_blanka.mid", "bgm_guile.mid", "bgm_ken.mid", "bgm_chunli.mid", "bgm_zangief.mid", "bgm_dhalsim.mid", "bgm_bison.mid", "bgm_sagat.mid", 
        "bgm_balrog.mid", "bgm_vega.mid"
    };
    public static GameCanvas game;
    /**
     * For each ending fighter, one picture number per text page. updateEnding only compares
     * neighbouring entries, to decide whether the next page keeps the current picture or fades to
     * another. Each row's length equals that fighter's pageCounts entry.
     */
    private static int[][] pagePictures = {
        {0, 1}, {2, 3, 3}, {4, 4, 4, 5}, {6, 6, 6, 6, 6, 7, 7}, {8, 8, 9}, {10, 11}, {12, 12, 12, 13, 13}, {14, 15}, {16, 16, 16, 16}, 
        {17, 17, 17, 17, 17}, {18, 18, 18, 18, 18}, {19, 19, 19}
    };
    /**
     * Ending pictures. Fighters 0 to 7 own two each, at 2*fighter and 2*fighter+1. The last four,
     * 16 to 19, serve every fighter above 7 and are loaded together into sprite slots 0 to 3.
     */
    private static String[] endingImageNames = {
        "ery1.png", "ery2.png", "eho1.png", "eho2.png", "ebl1.png", "ebl2.png", "egu1.png", "egu2.png", "eke1.png", "eke2.png", "ech1.png", "ech2.png", "eza1.png", "eza2.png", "edh1.png", "edh2.png", 
        "eba.png", "ebi.png", "esa.png", "eve.png"
    };
    /**
     * First strings index of each fighter's ending text. Every page takes five strings, so each
     * base is the previous base plus five times the previous page count, e.g. 312 + 5*2 = 322,
     * then 322 + 5*3 = 337.
     */
    private static int[] lineIndexBase = {312, 322, 337, 357, 392, 407, 417, 442, 452, 472, 497, 522};
    /**
     * Number of text pages in each fighter's ending; the last page is the one that waits for a
     * key.
     */
    private static int[] pageCounts = {2, 3, 4, 7, 3, 2, 5, 2, 4, 5, 5, 3};
    /**
     * Four entries each for fighters 8 to 11, telling which of the four ending sprites goes to
     * each of the four positions.
     */
    private static int[] slotOrder = {3, 2, 0, 1, 2, 3, 0, 1, 1, 2, 0, 3, 0, 2, 3, 1};
    /**
     * Four x,y pairs for the four-picture ending; updateEnding raises every y by 30 px when it
     * places the sprites.
     */
    private static int[] slotPositions = {160, 75, 100, 103, 220, 103, 160, 151};
    /**
     * Fighter whose ending plays; values above 7 select the four-picture layout, and it indexes
     * pageCounts, pagePictures and lineIndexBase.
     */
    static int endingFighter = 0;
    /**
     * Sprite handles for up to four ending pictures, with -1 meaning empty. loadEndingImage frees
     * a slot before refilling it, and the final fade-out frees all four.
     */
    private static int[] endingSprites = {-1, -1, -1, -1};
    /**
     * Ending step: 0 start, 3 waiting for the fade-in, 1 revealing a page, 4 last page waiting for
     * a key or timeout, 2 waiting for the fade-out.
     */
    static int endingState = 0;
    /**
     * Frames since the current ending step began. It also sets how many text characters are
     * visible, so resetting it restarts the text reveal.
     */
    static int stateTimer = 0;
    /**
     * Current ending page, from 0 to pageCounts[endingFighter] - 1; it selects both the text
     * strings and the pagePictures entry.
     */
    static int pageIndex = 0;

    /**
     * Forwards track to playSeTrack only when volumes[3] and soundFlags[0] are both nonzero;
     * playBgmLoop makes the opposite soundFlags[0] test, so effects and music are gated by the
     * same flag.
     */
    public static void playSfx(int type, int track, int param) {
        if (game.volumes[3] != 0) {
            if (game.soundFlags[0] == 0) {
                return;
            }

            playSeTrack(track);
        }

    }

    /**
     * Stops the music player and the effect last started, ignoring player errors. It leaves
     * currentTrack as it is, and after playBgmLoop currentTrack is -1, so then only the music is
     * stopped.
     */
    public static void stopPlayback() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.stop();
            } catch (Exception ignored) {
            }
        }

        // Bounds guard for the array index: both the initial 999 and the music marker -1 fall
        // outside seFiles.
        if (currentTrack >= 0 && currentTrack < seFiles.length) {
            try {
                sePlayers[currentTrack].stop();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Starts one effect at volume 20*volumes[3], e.g. volumes[3] = 3 gives level 60 on the 0 to
     * 100 scale that VolumeControl uses. It returns at once when that volume is 0, and any player
     * exception is swallowed.
     */
    public static void playSeTrack(int track) {
        if (game.volumes[3] == 0) {
            return;
        }
        try {
            // a player that is still running is not interrupted
            if (currentTrack < 0 || currentTrack >= seFiles.length || sePlayers[currentTrack].getState() != Player.STARTED) {
                // Recorded before the volume and start calls, so currentTrack already names the
                // new player even if setLevel or start throws.
                currentTrack = track;
                VolumeControl volume = (VolumeControl) sePlayers[track].getControl("VolumeControl");
                volume.setLevel(20 * game.volumes[3]);
                // Only the MIDI tracks 0 to 13 are rewound here; the WAV tracks 14 and up are
                // started without setting their media time.
                if (track < 14) {
                    sePlayers[track].setMediaTime(0L);
                }

                currentTrack = track;
                sePlayers[track].start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts the music from time zero with loop count -1, which repeats it without end, at
     * volume 20*volumes[3]. It is skipped when that volume is 0, when soundFlags[0] is nonzero, or
     * when screenMode is 1.
     */
    public static void playBgmLoop() {
        if (game.volumes[3] == 0) {
            return;
        }
        if (game.soundFlags[0] != 0) {
            return;
        }
        try {
            if (game.screenMode == 1) {
                return;
            }

            VolumeControl volume = (VolumeControl) bgmPlayer.getControl("VolumeControl");
            volume.setLevel(20 * game.volumes[3]);
            bgmPlayer.setMediaTime(0L);
            bgmPlayer.setLoopCount(-1);
            // Marks music as the last sound, so the next playSeTrack treats the effects as idle
            // and stopPlayback does not touch an effect player.
            currentTrack = -1;
            bgmPlayer.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs one frame of the screen chosen by game.mode: 0 staged start-up, 1 menu, 2 fighter-slot
     * setup, 3 hand-off through screenState, 4 fighter choice, 5 openOptions, 6 record pages, 7
     * updateEnding. Every Throwable is swallowed, so a step that throws before advancing its state
     * runs again next frame.
     */
    public static void updateGame() {
        // Display names indexed by fighter id, in the same order as bgmFiles. player ids and the
        // selected slot index into it, so ids must stay within 0 to 11.
        String[] names = new String[]{
            "RYU", "E.HONDA", "BLANKA", "GUILE", "KEN", "CHUN LI", 
            "ZANGIEF", "DHALSIM", "M.BISON", "SAGAT", "BALROG", "VEGA"
        };

        try {
            switch (game.mode) {
                // Start-up: each call performs one introStep and returns, spreading the work over
                // frames. frameTick and frame are bumped as steps finish.
                case 0:
                    game.repaintNeeded = true;
                    if (game.introStep == 0) {
                        game.introPending = true;
                        game.count = 12;
                        // Allocates the 12x2 table that step 4 fills with a pickSlot result for
                        // each fighter and column.
                        game.slotIds = new int[game.count][2];
                        game.cursor = 0;
                        game.resetSlots();
                        ++game.frameTick;
                        ++game.frame;
                        ++game.introStep;
                        return;
                    }

                    // Loads one effect per call, cursor 0 to 18. frameTick and frame advance only
                    // when the incremented cursor is odd, so 19 loads give 10 bumps.
                    if (game.introStep == 1) {
                        game.loadSound(game.cursor);
                        ++game.cursor;
                        if ((game.cursor & 1) != 0) {
                            ++game.frameTick;
                            ++game.frame;
                        }

                        if (game.cursor != seFiles.length) {
                            return;
                        }

                        // -99 tells step 4 that it has not yet chosen its starting row.
                        game.cursor = -99;
                        ++game.introStep;
                        return;
                    }

                    // Sets up the menu background sprite spriteIds[0] and the two arrow sprites 13
                    // and 14. The select screen's back key repeats these same calls when it
                    // returns to the menu.
                    if (game.introStep == 2) {
                        game.placeSprite(game.spriteIds[0], 0, 0);
                        game.moveSprite(game.spriteIds[0], 0, 0);
                        game.setSpriteFlags(game.spriteIds[0], 2);
                        game.spriteFlags[game.spriteIds[13]] = 2;
                        game.spriteFlags[game.spriteIds[14]] = 2;
                        game.setSpriteFlags(game.spriteIds[13], 4100);
                        game.setSpriteFlags(game.spriteIds[14], 4096);
                        ++game.frameTick;
                        ++game.frame;
                        ++game.introStep;
                        return;
                    }

                    // Does nothing but request a repaint, leaving one extra frame before the slot
                    // table is built.
                    if (game.introStep == 3) {
                        ++game.introStep;
                        game.repaintNeeded = true;
                        return;
                    }

                    // Fills slotIds one row per call, from row count - 1 = 11 down to 0, each row
                    // holding pickSlot for columns 0 and 1. After row 0 the step advances and
                    // cursor goes back to 0.
                    if (game.introStep == 4) {
                        if (game.cursor == -99) {
                            game.cursor = game.count - 1;
                        }

                        // rowIndex and colIndex are canvas fields, used here as loop counters.
                        game.rowIndex = game.cursor;
                        game.colIndex = 0;

                        while (game.colIndex < 2) {
                            game.slotIds[game.rowIndex][game.colIndex] = game.pickSlot(game.rowIndex, game.colIndex);
                            ++game.colIndex;
                        }

                        --game.cursor;
                        ++game.frameTick;
                        if (game.cursor >= 0) {
                            return;
                        }

                        ++game.introStep;
                        game.cursor = 0;
                        return;
                    }

                    // Both portrait sprites start from slotIds[0][0] at one point scaled from a
                    // 240x240 layout, e.g. (50, 133) on a 240x320 screen; the second also gets
                    // flag 4.
                    if (game.introStep == 5) {
                        game.portraitSprites[0] = game.createSprite(game.slotIds[0][0]);
                        game.portraitSprites[1] = game.createSprite(game.slotIds[0][0]);
                        game.resetSprite(game.portraitSprites[0], 2);
                        game.placeSprite(game.portraitSprites[0], 50 * game.screenW / 240, 100 * game.screenH / 240);
                        game.resetSprite(game.portraitSprites[1], 2);
                        game.setSpriteFlags(game.portraitSprites[1], 4);
                        game.placeSprite(game.portraitSprites[1], 50 * game.screenW / 240, 100 * game.screenH / 240);
                        ++game.frameTick;
                        ++game.frame;
                        ++game.frameTick;
                        ++game.introStep;
                        return;
                    }

                    // Lays out the twelve slot positions. Slots 0 to 7 form a 4x2 grid with 27 px
                    // columns and 32 px rows, and slots 8 to 11 take two further columns at left +
                    // 109 and left + 136. On a 240x240 screen left = 52 and top = 181, so slot 5
                    // lands at (80, 213), slots 10 and 11 at (161, 181) and (188, 181), and slots
                    // 9 and 8 at (161, 213) and (188, 213).
                    if (game.introStep == 6) {
                        game.slotPos = new int[12][2];
                        int left = (game.screenW - 135) / 2;
                        int top = game.screenH - 75 * game.screenH / 240 + 16;

                        for (int slot = 0; slot < 8; ++slot) {
                            game.slotPos[slot][0] = left + 27 * (slot & 3) + 1;
                            game.slotPos[slot][1] = top + 32 * (slot >> 2);
                        }

                        game.slotPos[9][0] = game.slotPos[10][0] = left + 108 + 1;
                        game.slotPos[11][0] = game.slotPos[8][0] = left + 135 + 1;
                        game.slotPos[9][1] = game.slotPos[8][1] = top + 32;
                        game.slotPos[11][1] = game.slotPos[10][1] = top;
                        ++game.introStep;
                        return;
                    }

                    // A nonzero savedData[14] marks a saved run, holding the fighter id plus one
                    // in its low four bits. In that case the saved fighter's slot is picked ahead
                    // of time into fighterSlots[0]; -1 in both entries means no slot is held.
                    if (game.introStep == 7) {
                        game.fighterSlots[1] = -1;
                        game.fighterSlots[0] = -1;
                        if (game.savedData[14] != 0) {
                            // count is reused to hold the saved fighter id, e.g. savedData[14] =
                            // 0x0103 gives a low nibble of 3 and id 2.
                            game.count = game.savedData[14] & 15;
                            --game.count;
                            game.fighterSlots[0] = game.pickSlot(game.count, game.savedData[14] & 0xff00);
                        }

                        ++game.introStep;
                        ++game.frameTick;
                        ++game.frame;
                        return;
                    }

                    if (game.introStep == 8) {
                        // This label block recurs throughout the file: detach the command
                        // listener, store the new texts, set labelChanged and push both texts with
                        // setLabels. The equals test skips all of it when the label already
                        // matches.
                        if (!game.currentLabel.equals(game.strings[0])) {
                            game.setCommandListener(null);
                            game.currentLabel = game.strings[0];
                            game.subLabel = "";
                            game.labelChanged = true;
                            game.setLabels(game.currentLabel, game.subLabel);
                        }

                        ++game.frameTick;
                        ++game.introStep;
                        ++game.frame;
                        return;
                    }

                    // Hands over to the menu. introStep returns to 0, so any later entry into mode
                    // 0 replays the whole start-up.
                    if (game.introStep == 9) {
                        game.openMenu();
                        ++game.mode;
                        game.introStep = 0;
                    }
                    break;
                // Menu frame: moves the selection, draws the current option's caption between the
                // two arrow sprites, and acts on the back and confirm keys.
                case 1:
                    game.listActive = false;
                    game.pendingExit = false;
                    if (!game.currentLabel.equals(game.strings[0]) && !game.subLabel.equals("")) {
                        game.setCommandListener(null);
                        game.currentLabel = game.strings[0];
                        game.subLabel = "";
                        game.labelChanged = true;
                        game.setLabels(game.currentLabel, game.subLabel);
                    }

                    game.setSpriteFlags(game.spriteIds[0], 2);
                    game.setSpriteFlags(game.spriteIds[13], 2);
                    game.setSpriteFlags(game.spriteIds[14], 2);
                    game.setSpriteFrame(game.spriteIds[0], game.imageIds[0], 0);
                    // Five options, plus a sixth (index 5) only while savedData[14] shows a saved
                    // run.
                    game.count = 5;
                    if (game.savedData[14] != 0) {
                        ++game.count;
                    }

                    // Mask 8208 moves to the next option and 16448 to the previous one. The two
                    // checks below wrap both ways, e.g. with count 5, 4 goes to 0 and 0 goes to 4.
                    if (game.keyPressed(8208) != 0) {
                        ++game.selected;
                    }

                    if (game.keyPressed(16448) != 0) {
                        --game.selected;
                    }

                    if (game.selected < 0) {
                        game.selected = game.count - 1;
                    }

                    if (game.selected >= game.count) {
                        game.selected = 0;
                    }

                    // bobY is fixed at 8 here, so the arrow sprites sit (8 + 8) / 2 = 8 px below
                    // the caption line at 282/320 of the height.
                    game.bobY = 8;
                    game.bobOffset = 0;
                    if (game.bobY > 20) {
                        --game.bobOffset;
                    }

                    if (game.selected != -1) {
                        // Option captions are strings 6 onward, one per option index.
                        game.drawText(0, 286 * game.screenH / 320 - 4, 13590800, game.strings[6 + game.selected], 266);
                    } else {
                        game.drawText(0, 286 * game.screenH / 320 - 4, 13590800, game.stageLabels[game.randomStage[0]], 266);
                    }

                    // The arrows flank the caption 32 px in from each edge, on a 240-wide scale.
                    game.moveSprite(game.spriteIds[13], 32 * game.screenW / 240, 282 * game.screenH / 320 - 4 + (game.bobY + 8) / 2);
                    game.moveSprite(game.spriteIds[14], game.screenW - 32 * game.screenW / 240, 282 * game.screenH / 320 - 4 + (game.bobY + 8) / 2);
                    // Mask 131072 leaves through mode 3, which sets screenState 6 on the next
                    // frame. Every sprite is reset and the labels cleared first.
                    if (game.keyPressed(131072) != 0) {
                        game.mode = 3;

                        for (int sprite = 0; sprite < game.spriteCount; ++sprite) {
                            game.resetSprite(sprite, 2);
                        }

                        game.ready = 1;
                        if (!game.currentLabel.equals("")) {
                            game.setCommandListener(null);
                            game.currentLabel = "";
                            game.subLabel = "";
                            game.labelChanged = true;
                            game.setLabels(game.currentLabel, game.subLabel);
                        }

                        game.setLabels(game.currentLabel, game.subLabel);
                    }

                    // Confirm (mask 65568) plays effect 3. Options 3 and 4 set screenState 8 with
                    // mode = selected - 4, giving -1 or 0. Options 0, 1, 2 and 5 enter mode 4 +
                    // selected, with option 5 first turned into 0. menuReady is cleared so the
                    // record screen redoes its setup.
                    if (game.keyPressed(65568) != 0) {
                        playSeTrack(3);
                        game.menuReady = false;
                        if (game.selected != 3 && game.selected != 4) {
                            if (game.selected == -1 && !game.randomLocked) {
                                game.screenState = 9;
                                game.mode = game.selected - 4;
                                game.detailIndex = 0;
                                game.setCommandListener(null);
                                game.currentLabel = game.strings[1];
                                game.subLabel = "";
                                game.labelChanged = true;
                                game.setLabels(game.currentLabel, game.subLabel);
                                return;
                            }

                            game.menuReady = false;
                            // introPending tells mode 4 that sounds and slots were already
                            // prepared by the start-up, so its loading is skipped.
                            game.introPending = true;
                            game.resetSprite(game.spriteIds[0], 2);
                            game.resetSprite(game.spriteIds[13], 2);
                            game.resetSprite(game.spriteIds[14], 2);
                            // Options 0 and 5 start a run: player 1 is reset to id 0 in
                            // single-player mode, and all 13 slotState entries and the order
                            // position are cleared before any saved values are applied.
                            if (game.selected == 0 || game.selected == 5) {
                                game.player1.id = 0;
                                game.player1.special = 0;
                                game.twoPlayer = 0;

                                for (int slot = 0; slot < 13; ++slot) {
                                    game.slotState[slot] = 0;
                                }

                                game.orderIndex = 0;
                                game.stageNext = 0;
                                if (game.selected == 5) {
                                    // continue from the saved progress
                                    game.selected = 0;
                                    // savedData layout read here: [14] holds id + 1 in the low
                                    // nibble and flags in the next byte, [15] special, [16]
                                    // stageCode in the low byte and volumes[0] above it, [17]
                                    // orderIndex, [18..29] pickOrder, and [30..42] slotState.
                                    game.player1.id = (byte)((game.savedData[14] & 15) - 1);
                                    game.player1.flags = (byte)(game.savedData[14] >> 8);
                                    game.player1.special = game.savedData[15];
                                    game.stageCode = game.savedData[16] & 255;
                                    game.volumes[0] = game.savedData[16] >> 8;
                                    game.orderIndex = game.savedData[17];

                                    int slot;
                                    for (slot = 0; slot < 12; ++slot) {
                                        game.pickOrder[slot] = game.savedData[18 + slot];
                                        game.slotState[slot] = game.savedData[30 + slot];
                                    }

                                    // slot is 12 after the loop, so this copies the thirteenth
                                    // slotState entry from savedData[42]; it has no pickOrder
                                    // counterpart.
                                    game.slotState[slot] = game.savedData[30 + slot];
                                }
                            }

                            // Option 0, and continue, lead to mode 4; option 1 leads to mode 5,
                            // and option 2 to mode 6. Only mode 5 gets the strings[1] label here.
                            game.mode = 4 + game.selected;
                            game.subState = 0;
                            game.cursor = 0;
                            game.selected = 0;
                            game.timer = 0;
                            if (game.mode == 5 && !game.currentLabel.equals(game.strings[1])) {
                                game.setCommandListener(null);
                                game.currentLabel = game.strings[1];
                                game.subLabel = "";
                                game.labelChanged = true;
                                game.setLabels(game.currentLabel, game.subLabel);
                            }

                            return;
                        }

                        game.screenState = 8;
                        game.mode = game.selected - 4;
                        game.detailIndex = 0;
                        game.setCommandListener(null);
                        game.currentLabel = game.strings[1];
                        game.subLabel = "";
                        game.labelChanged = true;
                        game.setLabels(game.currentLabel, game.subLabel);
                        return;
                    }
                    break;
                // Match setup: swaps each player's fighter slot for one picked from that player's
                // id and flags, shows both portraits with them, resets the twelve grid sprites and
                // the players, advances screenState and parks mode at 0.
                case 2:
                    // -1 means no slot is held; a held slot goes to freeSlot before a new one
                    // replaces it, so each player keeps a single slot.
                    if (game.fighterSlots[0] != -1) {
                        game.freeSlot(game.fighterSlots[0]);
                    }

                    game.fighterSlots[0] = game.pickSlot(game.player1.id, game.player1.flags);
                    if (game.fighterSlots[1] != -1) {
                        game.freeSlot(game.fighterSlots[1]);
                    }

                    game.fighterSlots[1] = game.pickSlot(game.player2.id, game.player2.flags);
                    // Portraits take the freshly picked slots, so a flags change made on the
                    // select screen shows up here.
                    game.setSpriteFrame(game.portraitSprites[0], game.fighterSlots[0], 0);
                    game.setSpriteFrame(game.portraitSprites[1], game.fighterSlots[1], 0);
                    game.resetSprite(game.portraitSprites[0], 2);
                    game.resetSprite(game.portraitSprites[1], 2);

                    for (int slot = 0; slot < 12; ++slot) {
                        game.resetSprite(game.spriteIds[slot + 1], 2);
                    }

                    game.clearSprites();
                    game.resetPlayers();
                    game.resetSprite(game.cursorSprite, 2);
                    game.selected = 0;
                    ++game.screenState;
                    game.mode = 0;
                    game.subState = 0;
                    return;
                // Only switches screenState to 6; the menu has already reset the sprites before
                // setting mode 3.
                case 3:
                    game.screenState = 6;
                    return;
                // Fighter choice, stepped by subState: 0 load and lay out, 1 player cursor, 2
                // choose the opponent order, 3 opponent roulette, 4 countdown, 5 wait for the
                // fade. The shared drawing after the switch runs unless a case returns.
                case 4:
                    game.fillRect(0, 0, game.screenW, game.screenH, 102);
                    switch (game.subState) {
                        case 0:
                            game.holdTimer = 0;
                            // When the start-up has already loaded everything (introPending),
                            // loading is skipped. Otherwise it runs here, one sound per call, with
                            // the background filled every frame.
                            if (!game.introPending) {
                                // Runs while cursor is at most seFiles.length. The call that
                                // brings cursor to seFiles.length builds every slotIds row and
                                // both portraits at once and returns. The next call loads once
                                // more, and layout begins when cursor reaches seFiles.length + 1.
                                if (game.cursor <= seFiles.length) {
                                    game.repaintNeeded = true;
                                    if (game.cursor == 0) {
                                        game.resetSlots();
                                    }

                                    game.loadSound(game.cursor);
                                    if (game.frameTick < 22) {
                                        // frameTick climbs by 2 per sound while below 22. Either
                                        // path then raises it to at least 23 when loading ends.
                                        game.frameTick += 2;
                                    }

                                    ++game.cursor;
                                    if (game.cursor == seFiles.length) {
                                        game.count = 12;

                                        for (int row = 0; row < 12; ++row) {
                                            for (int col = 0; col < 2; ++col) {
                                                game.slotIds[row][col] = game.pickSlot(row, col);
                                            }
                                        }

                                        game.portraitSprites[0] = game.createSprite(game.slotIds[0][0]);
                                        game.portraitSprites[1] = game.createSprite(game.slotIds[0][0]);
                                        game.resetSprite(game.portraitSprites[0], 2);
                                        game.placeSprite(game.portraitSprites[0], 50 * game.screenW / 240, 100 * game.screenH / 240);
                                        game.resetSprite(game.portraitSprites[1], 2);
                                        game.setSpriteFlags(game.portraitSprites[1], 4);
                                        game.placeSprite(game.portraitSprites[1], 50 * game.screenW / 240, 100 * game.screenH / 240);
                                        if (game.frameTick < 23) {
                                            game.frameTick = 23;
                                        }

                                        return;
                                    }
                                }

                                if (game.cursor < seFiles.length + 1) {
                                    return;
                                }
                            } else {
                                if (!game.currentLabel.equals(game.strings[1])) {
                                    game.setCommandListener(null);
                                    game.currentLabel = game.strings[1];
                                    game.subLabel = "";
                                    game.labelChanged = true;
                                    game.setLabels(game.currentLabel, game.subLabel);
                                }

                                if (game.frameTick < 23) {
                                    game.frameTick = 23;
                                }

                                game.introPending = false;
                            }

                            // Layout shared by both paths: sprite 15 centred near the top, grid
                            // sprites 1 to 12 on their slotPos, and player portraits 48 px in from
                            // each side on a 240-wide scale.
                            game.pendingExit = false;
                            game.listActive = false;
                            game.selected = 0;
                            game.setSpriteFlags(game.spriteIds[15], 2);
                            game.moveSprite(game.spriteIds[15], game.screenW / 2, 84 * game.screenH / 240 - 6);

                            for (int slot = 0; slot < 12; ++slot) {
                                game.moveSprite(game.spriteIds[slot + 1], game.slotPos[slot][0], game.slotPos[slot][1]);
                                game.setSpriteFlags(game.spriteIds[slot + 1], 2);
                            }

                            game.setSpriteFlags(game.portraitSprites[0], 2);
                            game.moveSprite(game.portraitSprites[0], 48 * game.screenW / 240, game.screenH - 88 * game.screenH / 240 + 8);
                            game.moveSprite(game.portraitSprites[1], game.screenW - 48 * game.screenW / 240, game.screenH - 88 * game.screenH / 240 + 8);
                            ++game.subState;
                            // In two-player mode both flags start at 0. A mirror pick gives player
                            // 2 the other variant, flags ^ 1, so the two portraits read different
                            // slotIds columns; the same rule is applied each time the opponent is
                            // set.
                            if (game.twoPlayer != 0) {
                                game.player2.flags = 0;
                                game.player1.flags = 0;
                                if (game.player1.id == game.player2.id) {
                                    game.player2.flags = (byte)(game.player1.flags ^ 1);
                                }
                            }

                            if (game.twoPlayer != 0 && !game.currentLabel.equals(game.strings[1])) {
                                game.setCommandListener(null);
                                game.currentLabel = game.strings[1];
                                game.subLabel = "";
                                game.labelChanged = true;
                                game.setLabels(game.currentLabel, game.subLabel);
                            }

                            // The cursor starts on player 1's id.
                            game.selected = game.player1.id;
                            // A single-player run with special set skips the cursor: the opponent
                            // comes from pickOrder[orderIndex]. If that entry is 8 or higher, the
                            // screen jumps straight to the 30-frame countdown in subState 4, with
                            // both portraits set from their flags.
                            if (game.player1.special != 0 && game.twoPlayer == 0) {
                                game.setSpriteFrame(game.portraitSprites[0], game.fighterSlots[0], 0);
                                game.setSpriteFlags(game.portraitSprites[1], 2);
                                game.moveSprite(game.portraitSprites[1], game.screenW - 48 * game.screenW / 240, game.screenH - 88 * game.screenH / 240 + 8);
                                game.player2.id = (byte)game.pickOrder[game.orderIndex];
                                game.subState = 2;
                                if (game.pickOrder[game.orderIndex] >= 8) {
                                    game.selected = game.player2.id;
                                    game.timer = 30;
                                    game.subState = 4;
                                    game.player2.flags = 0;
                                    if (game.player1.id == game.selected) {
                                        game.player2.flags = (byte)(game.player1.flags ^ 1);
                                    }

                                    if (game.player1.flags == 0) {
                                        game.setSpriteFrame(game.portraitSprites[0], game.slotIds[game.player1.id][0], 0);
                                    } else {
                                        game.setSpriteFrame(game.portraitSprites[0], game.slotIds[game.player1.id][1], 0);
                                    }

                                    if (game.player2.flags == 0) {
                                        game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.selected][0], 0);
                                    } else {
                                        game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.selected][1], 0);
                                    }
                                }
                                break;
                            }
                            // otherwise continue straight into the cursor handling
                        case 1: {
                            // Mask 16448 moves one slot rightward in the slotPos layout, wrapping
                            // at the row end: 0 to 1 to 2 to 3 to 10 to 11 to 0 on the upper row,
                            // and 4 to 5 to 6 to 7 to 9 to 8 to 4 on the lower. In the grid case
                            // the left operand reads the old value first, keeping its row bit 4,
                            // and the right one takes the low two bits of the incremented value,
                            // e.g. 5 gives 4 | 2 = 6.
                            if (game.keyPressed(16448) != 0) {
                                if (game.selected == 3) {
                                    game.selected += 7;
                                } else if (game.selected == 7) {
                                    game.selected += 2;
                                } else if (game.selected == 8) {
                                    game.selected = 4;
                                } else if (game.selected == 9) {
                                    --game.selected;
                                } else if (game.selected == 10) {
                                    ++game.selected;
                                } else {
                                    game.selected = game.selected & 4 | ++game.selected & 3;
                                }
                            }

                            // Mask 8208 walks the same rows in reverse: 0 to 11 to 10 to 3, and 4
                            // to 8 to 9 to 7. The grid case takes the low bits of the decremented
                            // value, e.g. 6 gives 4 | 1 = 5, and 1 gives 0.
                            if (game.keyPressed(8208) != 0) {
                                if (game.selected == 10) {
                                    game.selected -= 7;
                                } else if (game.selected == 9) {
                                    game.selected -= 2;
                                } else if (game.selected == 11) {
                                    --game.selected;
                                } else if (game.selected == 8) {
                                    ++game.selected;
                                } else if (game.selected == 0) {
                                    game.selected = 11;
                                } else if (game.selected == 4) {
                                    game.selected = 8;
                                } else {
                                    game.selected = game.selected & 4 | --game.selected & 3;
                                }
                            }

                            // Mask 37124 switches rows. Grid slots toggle bit 2, e.g. 1 and 5. The
                            // extra columns pair 10 with 9 and 11 with 8, which share an x in
                            // slotPos.
                            if (game.keyPressed(37124) != 0) {
                                if (game.selected == 10) {
                                    --game.selected;
                                } else if (game.selected == 11) {
                                    game.selected -= 3;
                                } else if (game.selected == 9) {
                                    ++game.selected;
                                } else if (game.selected == 8) {
                                    game.selected += 3;
                                } else {
                                    game.selected ^= 4;
                                }
                            }

                            // The portrait follows the cursor, always from slotIds column 0 until
                            // a pick is made.
                            game.setSpriteFrame(game.portraitSprites[0], game.slotIds[game.selected][0], 0);
                            game.moveSprite(game.portraitSprites[0], 48 * game.screenW / 240, game.screenH - 88 * game.screenH / 240 + 8);
                            if (game.selected == 4) {
                                game.moveSprite(game.portraitSprites[0], 48 * game.screenW / 240, game.screenH - 88 * game.screenH / 240 + 8);
                            }

                            // Confirm has two outcomes. The first press sets holdTimer to 1. If
                            // the key stays held, holdTimer keeps counting and passing 20 picks
                            // the fighter with flags 1; if it is released first, the last branch
                            // picks it with flags 0. Both paths set an untouched slotState entry
                            // to 2, set timer to 20 and move to subState 2.
                            if (game.holdTimer == 0) {
                                if (game.keyPressed(65568) != 0) {
                                    game.holdTimer++;
                                }
                            } else if (game.keyHeld(65568) != 0) {
                                game.holdTimer++;
                                if (game.holdTimer > 20) {
                                    game.player1.id = (byte)game.selected;
                                    game.player1.flags = 0;
                                    // 2 is written only over 0, so a slot already at 1 keeps that
                                    // value.
                                    if (game.slotState[game.selected] == 0) {
                                        game.slotState[game.selected] = 2;
                                    }

                                    game.timer = 20;
                                    ++game.subState;
                                    if ((game.player1.flags & 1) == 0) {
                                        game.player1.flags = (byte)(game.player1.flags | 1);
                                    }

                                    if (game.twoPlayer != 0) {
                                        if (game.player1.id == game.player2.id) {
                                            game.player2.flags = (byte)(game.player1.flags ^ 1);
                                        }
                                    }

                                    if (game.player1.flags == 0) {
                                        game.setSpriteFrame(game.portraitSprites[0], game.slotIds[game.player1.id][0], 0);
                                    } else {
                                        game.setSpriteFrame(game.portraitSprites[0], game.slotIds[game.player1.id][1], 0);
                                    }

                                    game.setSpriteFlags(game.portraitSprites[0], 2);
                                }
                            } else {
                                game.player1.id = (byte)game.selected;
                                game.player1.flags = 0;
                                game.player2.flags = 0;
                                if (game.slotState[game.selected] == 0) {
                                    game.slotState[game.selected] = 2;
                                }

                                game.timer = 20;
                                ++game.subState;
                                if (game.twoPlayer != 0) {
                                    if (game.player1.id == game.player2.id) {
                                        game.player2.flags = (byte)(game.player1.flags ^ 1);
                                    }
                                }

                                if (game.player1.flags == 0) {
                                    game.setSpriteFrame(game.portraitSprites[0], game.slotIds[game.player1.id][0], 0);
                                } else {
                                    game.setSpriteFrame(game.portraitSprites[0], game.slotIds[game.player1.id][1], 0);
                                }

                                game.setSpriteFlags(game.portraitSprites[0], 2);
                            }

                            // Two-player mode also shows player 2's portrait and name, centred on
                            // a point 48 px from the right edge on a 240-wide scale.
                            if (game.twoPlayer != 0) {
                                if (game.player2.flags == 0) {
                                    game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.player2.id][0], 0);
                                } else {
                                    game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.player2.id][1], 0);
                                }

                                game.setSpriteFlags(game.portraitSprites[1], 2);
                                game.drawTextShadow(game.screenW - 48 * game.screenW / 240 - game.textWidth(names[game.player2.id], names[game.player2.id].length(), 1) / 2, 44 * game.screenH / 240, 16736288, 0, names[game.player2.id], 0);
                            }

                            // Mask 131072 backs out to the menu. It hides the grid, the portraits
                            // and sprite 15, and stops sound. Clearing savedData[14] drops the
                            // menu's continue option. The menu sprites are then rebuilt the way
                            // start-up step 2 builds them.
                            if (game.keyPressed(131072) != 0) {
                                for (int slot = 0; slot < 12; ++slot) {
                                    game.resetSprite(game.spriteIds[slot + 1], 2);
                                }

                                game.resetSprite(game.portraitSprites[0], 2);
                                game.resetSprite(game.portraitSprites[1], 2);
                                game.resetSprite(game.spriteIds[15], 2);
                                game.selected = 0;
                                game.timer = 0;
                                game.mode = 1;
                                stopPlayback();
                                game.savedData[14] = 0;
                                game.returnToMenu();
                                if (!game.currentLabel.equals(game.strings[0])) {
                                    game.setCommandListener(null);
                                    game.currentLabel = game.strings[0];
                                    game.subLabel = "";
                                    game.labelChanged = true;
                                    game.setLabels(game.currentLabel, game.subLabel);
                                }

                                // Sets nextStage before the menu caption for option 0 is drawn,
                                // since selected is now 0.
                                game.nextStage = 2;
                                game.moveSprite(game.spriteIds[0], 0, 0);
                                game.setSpriteFlags(game.spriteIds[0], 2);
                                game.spriteFlags[game.spriteIds[13]] = 2;
                                game.spriteFlags[game.spriteIds[14]] = 2;
                                game.setSpriteFlags(game.spriteIds[13], 4100);
                                game.setSpriteFlags(game.spriteIds[14], 4096);
                                if (game.selected != -1) {
                                    game.drawText(0, 286 * game.screenH / 320 - 4, 13590800, game.strings[6 + game.selected], 266);
                                } else {
                                    game.drawText(0, 286 * game.screenH / 320 - 4, 13590800, game.stageLabels[game.randomStage[0]], 266);
                                }

                                game.moveSprite(game.spriteIds[13], 32 * game.screenW / 240, 282 * game.screenH / 320 - 4 + (game.bobY + 8) / 2);
                                game.moveSprite(game.spriteIds[14], game.screenW - 32 * game.screenW / 240, 282 * game.screenH / 320 - 4 + (game.bobY + 8) / 2);
                                game.moveSprite(game.spriteIds[0], 0, 0);
                                game.placeSprite(game.spriteIds[0], 0, 0);
                                return;
                            }

                            // A name is centred on x = 48*screenW/240 by subtracting half its
                            // textWidth.
                            game.drawTextShadow(48 * game.screenW / 240 - game.textWidth(names[game.selected], names[game.selected].length(), 1) / 2, 44 * game.screenH / 240, 16736288, 0, names[game.selected], 0);
                            break;
                        }
                        // Opponent order: clears the labels, redraws the chosen fighter, then
                        // either shuffles and picks an opponent or takes a fixed one.
                        case 2:
                            if (!game.currentLabel.equals("")) {
                                game.setCommandListener(null);
                                game.currentLabel = "";
                                game.subLabel = "";
                                game.labelChanged = true;
                                game.setLabels(game.currentLabel, game.subLabel);
                            }

                            // On a fresh pick, holding confirm here can still add flag bit 1; a
                            // single-player run with special set keeps its restored flags.
                            if (game.player1.special == 0 || game.twoPlayer != 0) {
                                if (game.keyHeld(65568) != 0 && (game.player1.flags & 1) == 0) {
                                    game.player1.flags = (byte)(game.player1.flags | 1);
                                }
                            }

                            if (game.player1.flags == 0) {
                                game.setSpriteFrame(game.portraitSprites[0], game.slotIds[game.player1.id][0], 0);
                            } else {
                                game.setSpriteFrame(game.portraitSprites[0], game.slotIds[game.player1.id][1], 0);
                            }

                            game.setSpriteFlags(game.portraitSprites[0], 2);
                            game.drawTextShadow(48 * game.screenW / 240 - game.textWidth(names[game.selected], names[game.selected].length(), 1) / 2, 44 * game.screenH / 240, 16736288, 0, names[game.selected], 0);
                            if (game.twoPlayer != 0) {
                                game.setSpriteFlags(game.portraitSprites[1], 2);
                                game.drawTextShadow(game.screenW - 48 * game.screenW / 240 - game.textWidth(names[game.player2.id], names[game.player2.id].length(), 1) / 2, 44 * game.screenH / 240, 16736288, 0, names[game.player2.id], 0);
                            }

                            // Single player with the next entry below 8. Short-circuiting means
                            // timer is decremented only when savedData[14] is 0 and special is 0;
                            // that case waits out the 20 frames, while a saved or special run
                            // reshuffles at once.
                            if (game.twoPlayer == 0 && game.pickOrder[game.orderIndex] < 8) {
                                if ((game.savedData[14] == 0 || game.twoPlayer != 0) && game.player1.special == 0 && --game.timer != 0) {
                                    break;
                                }

                                // shuffle the first eight opponents
                                for (int slot = 0; slot < 8; ++slot) {
                                    game.pickOrder[slot] = slot;
                                }

                                // Swaps each position 0 to 6 with a random one at or after it, so
                                // any order of 0 to 7 can result. The & 255 keeps the random value
                                // non-negative before the modulo.
                                for (int slot = 0; slot < 7; ++slot) {
                                    int other = (game.random.nextInt() & 255) % (8 - slot) + slot;
                                    int swap = game.pickOrder[slot];
                                    game.pickOrder[slot] = game.pickOrder[other];
                                    game.pickOrder[other] = swap;
                                }

                                // The last four places are fixed at 10, 11, 9, 8 and are never
                                // shuffled.
                                game.pickOrder[8] = 10;
                                game.pickOrder[9] = 11;
                                game.pickOrder[10] = 9;
                                game.pickOrder[11] = 8;

                                // Takes the first order position whose fighter lacks bit 0 in
                                // slotState. At least one of the twelve must lack it for this loop
                                // to stop.
                                int next;
                                for (next = 0; (game.slotState[game.pickOrder[next]] & 1) != 0; ++next) {
                                }

                                game.orderIndex = next;
                                // From position 8 onward the entry is used as it stands. Below 7,
                                // if the opponent equals player 1, the first candidate that is
                                // neither marked 1 nor player 1 is swapped into orderIndex and
                                // becomes the opponent; setting candidate to 9 ends the search.
                                if (next >= 8 && game.slotState[12] == 0) {
                                    game.player2.id = (byte)game.pickOrder[game.orderIndex];
                                } else {
                                    game.player2.id = (byte)game.pickOrder[next];
                                    if (next < 7 && game.player2.id == game.player1.id) {
                                        for (int candidate = 0; candidate < 8; ++candidate) {
                                            if (game.slotState[game.pickOrder[candidate]] != 1 && game.player1.id != game.pickOrder[candidate]) {
                                                int swap = game.pickOrder[candidate];
                                                game.pickOrder[candidate] = game.pickOrder[game.orderIndex];
                                                game.pickOrder[game.orderIndex] = swap;
                                                game.player2.id = (byte)game.pickOrder[game.orderIndex];
                                                candidate = 9;
                                            }
                                        }
                                    }
                                }

                                game.setSpriteFlags(game.portraitSprites[1], 2);
                                game.player2.flags = 0;
                                if (game.player1.id == game.player2.id) {
                                    game.player2.flags = (byte)(game.player1.flags ^ 1);
                                }

                                // timer 20 sets how many roulette hops subState 3 makes, and
                                // blinkTimer 8 sets the frames between hops.
                                game.timer = 20;
                                game.blinkTimer = 8;
                                ++game.subState;
                                break;
                            }

                            // Two-player mode or a fixed opponent from entry 8 on: take
                            // pickOrder[orderIndex] directly and skip the roulette, going straight
                            // to the 30-frame countdown.
                            game.player2.id = (byte)game.pickOrder[game.orderIndex];
                            game.selected = game.player2.id;
                            game.player2.flags = 0;
                            if (game.player1.id == game.player2.id) {
                                game.player2.flags = (byte)(game.player1.flags ^ 1);
                            }

                            game.subState += 2;
                            game.timer = 30;
                            game.blinkTimer = 8;
                            break;
                        // Roulette: every 8 frames the highlight hops to another open grid slot
                        // until timer runs out or confirm is pressed, then settles on player2.id.
                        case 3:
                            game.setSpriteFlags(game.portraitSprites[0], 2);
                            game.setSpriteFlags(game.portraitSprites[1], 2);
                            if (game.keyPressed(65568) != 0) {
                                game.selected = game.player2.id;
                                game.timer = 30;
                                // Late in the order (orderIndex above 5) the countdown is
                                // shortened to 10 frames.
                                if (game.orderIndex > 5) {
                                    game.timer = 10;
                                }

                                ++game.subState;
                                break;
                            }

                            if (game.player2.flags == 0) {
                                game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.selected][0], 0);
                            } else {
                                game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.selected][1], 0);
                            }

                            if (--game.blinkTimer == 0) {
                                game.blinkTimer = 8;
                                // count is borrowed as the hop direction: a random bit, with 0
                                // turned into -1.
                                game.count = game.random.nextInt() & 1;
                                int previous = game.selected;
                                if (game.count == 0) {
                                    game.count = -1;
                                }

                                // Walks up to seven steps in that direction, wrapping within 0 to
                                // 7 through & 7, and stops on the first slot whose slotState is 0;
                                // e.g. from 0, going -1 reaches 7.
                                for (int step = 0; step < 7; ++step) {
                                    game.selected += game.count;
                                    game.selected &= 7;
                                    if (game.slotState[game.selected] == 0) {
                                        break;
                                    }
                                }

                                // 8 minus the sum of slotState over the grid. Reaching 0 (e.g. all
                                // eight entries at 1) sets timer to 1, so the decrement below ends
                                // the roulette on this same hop.
                                int remaining = 8;
                                for (int slot = 0; slot < 8; ++slot) {
                                    remaining -= game.slotState[slot];
                                }

                                if (remaining == 0) {
                                    game.selected = game.player2.id;
                                    game.timer = 1;
                                }

                                // A hop that lands on a slot with bit 0 set is undone.
                                if ((game.slotState[game.selected] & 1) != 0) {
                                    game.selected = previous;
                                }

                                // timer counts hops, not frames: 20 hops of 8 frames each is 160
                                // frames. After that the real opponent shows, with a 30-frame
                                // countdown, or 10 once orderIndex passes 5.
                                if (--game.timer == 0) {
                                    game.selected = game.player2.id;
                                    game.timer = 30;
                                    if (game.orderIndex > 5) {
                                        game.timer = 10;
                                    }

                                    game.subState = 4;
                                }
                            }
                            break;
                        // Countdown: while confirm is neither pressed nor held, timer runs down;
                        // at 0 the player states and names are set and setFade(2, 20) starts.
                        // Confirm short-cuts the same setup at once, clearing timer.
                        case 4:
                            if (game.keyPressed(65568) == 0 && game.keyHeld(65568) == 0) {
                                game.setSpriteFlags(game.portraitSprites[1], 2);
                                if (game.twoPlayer == 0) {
                                    if (game.player2.flags == 0) {
                                        game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.selected][0], 0);
                                    } else {
                                        game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.selected][1], 0);
                                    }
                                }

                                if (--game.timer == 0) {
                                    game.player1.state = 1;
                                    game.player2.state = 0;
                                    game.player2.flags = 0;
                                    if (game.player1.id == game.player2.id) {
                                        game.player2.flags = (byte)(game.player1.flags ^ 1);
                                    }

                                    game.leftName = names[game.player1.id];
                                    game.rightName = names[game.player2.id];
                                    if (game.twoPlayer == 0) {
                                        if (game.player2.flags == 0) {
                                            game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.selected][0], 0);
                                        } else {
                                            game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.selected][1], 0);
                                        }
                                    }

                                    game.setFade(2, 20);
                                    ++game.subState;
                                }
                                break;
                            }

                            game.timer = 0;
                            game.player1.state = 1;
                            game.player2.state = 0;
                            // The confirm path takes the opponent from pickOrder[orderIndex] again
                            // before the names are copied.
                            game.player2.id = (byte)game.pickOrder[game.orderIndex];
                            game.player2.flags = 0;
                            if (game.player1.id == game.player2.id) {
                                game.player2.flags = (byte)(game.player1.flags ^ 1);
                            }

                            game.leftName = names[game.player1.id];
                            game.rightName = names[game.player2.id];
                            if (game.twoPlayer == 0) {
                                if (game.player2.flags == 0) {
                                    game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.selected][0], 0);
                                } else {
                                    game.setSpriteFrame(game.portraitSprites[1], game.slotIds[game.selected][1], 0);
                                }
                            }

                            game.setFade(2, 20);
                            ++game.subState;
                            break;
                        // Waits until setFade reports -1, then hands over to mode 2, which builds
                        // the match slots.
                        case 5:
                            if (game.fadeStatus == -1) {
                                game.resetSprite(game.spriteIds[0], 2);
                                game.resetSprite(game.spriteIds[15], 2);
                                game.selected = 0;
                                game.mode = 2;
                                game.subState = 0;
                                return;
                            }
                            break;
                        default:
                            break;
                    }

                    // From subState 3 both names are drawn: player 1 on the left and the
                    // highlighted slot on the right.
                    if (game.subState >= 3) {
                        game.drawTextShadow(48 * game.screenW / 240 - game.textWidth(names[game.player1.id], names[game.player1.id].length(), 1) / 2, 44 * game.screenH / 240, 16736288, 0, names[game.player1.id], 0);
                        game.drawTextShadow(game.screenW - 48 * game.screenW / 240 - game.textWidth(names[game.selected], names[game.selected].length(), 1) / 2, 44 * game.screenH / 240, 16736288, 0, names[game.selected], 0);
                    }

                    // Slots marked 1 get an overlay mark, except the one held by player 1 and, in
                    // two-player mode, the one held by player 2.
                    for (int slot = 0; slot < 12; ++slot) {
                        if (game.player1.id != slot && game.slotState[slot] == 1 && (game.twoPlayer == 0 || game.player2.id != slot)) {
                            game.drawText(game.slotPos[slot][0], game.slotPos[slot][1], 16711680, null, 2);
                        }
                    }

                    game.drawText(0, 20 * game.screenH / 240, 16777215, game.strings[12], 10);
                    // The frame starts 14 px left of and 17 px above slot 0. Its 164x66 size ends
                    // exactly at the cell edges of slots 8 and 11 (left + 136 + 15) and of the
                    // lower row (top + 32 + 17).
                    game.fillRect(game.slotPos[0][0] - 13 - 1, game.slotPos[0][1] - 16 - 1, 164, 66, 10526880);
                    // The selection cell is 29x34, placed with the same offsets around the
                    // selected slot's slotPos.
                    game.fillRect(game.slotPos[game.selected][0] - 13 - 1, game.slotPos[game.selected][1] - 16 - 1, 29, 34, 16711680);
                    return;
                // Resets the option index and hands control to openOptions.
                case 5:
                    game.optionIndex = 0;
                    game.openOptions();
                    return;
                // Record pages, four fighters each. subStates 0, 2 and 4 create four icon sprites;
                // 1, 3 and 5 draw four names with their stored values. Mask 262144 pages on, with
                // the last page wrapping to the first, and 131072 returns to the menu.
                case 6: {
                    // menuReady guards a one-time setup: the label and one select sprite made from
                    // imageIds[16]. The menu clears it when confirming, so each visit rebuilds
                    // this.
                    if (!game.menuReady) {
                        game.subState = 0;
                        if (!game.currentLabel.equals(game.strings[1])) {
                            game.setCommandListener(null);
                            game.currentLabel = game.strings[1];
                            game.subLabel = "";
                            game.labelChanged = true;
                            game.setLabels(game.currentLabel, game.subLabel);
                        }

                        game.selectSprites = new int[1];
                        game.loadImage(game.imageIds[16], 12, 12);
                        game.selectSprites[0] = game.createSprite(game.imageIds[16]);
                        game.moveSprite(game.selectSprites[0], game.screenW - 10, game.screenH - 6);
                        game.setSpriteFrame(game.selectSprites[0], 2);
                        game.setSpriteFlags(game.selectSprites[0], 2);
                        game.menuReady = true;
                    }

                    game.drawTextShadow(0, 24 * game.screenW / 240 - 15, 16777215, 8421504, game.strings[287], 10);
                    // Row spacing, e.g. 72 px on a 320-high screen; icons, names and values all
                    // step by it.
                    int rowStep = 54 * game.screenH / 240;
                    switch (game.subState) {
                        case 0: {
                            game.iconD = 0;
                            game.iconC = 0;
                            game.iconB = 0;
                            game.iconA = 0;
                            // Icons sit at 215/240 of the width, one per row, starting 47/240
                            // down.
                            int iconX = 215 * game.screenW / 240;
                            int iconY = 47 * game.screenH / 240;
                            game.iconA = game.createSprite(game.imageIds[1]);
                            game.moveSprite(game.iconA, iconX, iconY + 0);
                            game.iconB = game.createSprite(game.imageIds[5]);
                            game.moveSprite(game.iconB, iconX, iconY + rowStep);
                            game.iconC = game.createSprite(game.imageIds[6]);
                            game.moveSprite(game.iconC, iconX, iconY + (rowStep << 1));
                            game.iconD = game.createSprite(game.imageIds[4]);
                            game.moveSprite(game.iconD, iconX, iconY + rowStep * 3);
                            ++game.subState;
                            return;
                        }
                        case 1: {
                            int nameX = 16 * game.screenW / 240;
                            int valueX = 180 * game.screenW / 240;
                            int top = 55 * game.screenH / 240;
                            int record;
                            game.drawText(nameX, top + 0, 16711680, "RYU", 0);
                            // Each record is a big-endian int stored at byte 4*id of recordBytes,
                            // id being the fighter's index in names; e.g. id 4 reads bytes 16 to
                            // 19, and bytes 0, 0, 1, 2 give 258.
                            record = (game.recordBytes[0] & 255) << 24 | (game.recordBytes[1] & 255) << 16 | (game.recordBytes[2] & 255) << 8 | game.recordBytes[3] & 255;
                            game.drawText(valueX, top + 0, 16777215, "" + record, 5);
                            game.drawText(nameX, top + rowStep, 16711680, "KEN", 0);
                            record = (game.recordBytes[16] & 255) << 24 | (game.recordBytes[17] & 255) << 16 | (game.recordBytes[18] & 255) << 8 | game.recordBytes[19] & 255;
                            game.drawText(valueX, top + rowStep, 16777215, "" + record, 5);
                            game.drawText(nameX, top + (rowStep << 1), 16711680, "CHUN LI", 0);
                            record = (game.recordBytes[20] & 255) << 24 | (game.recordBytes[21] & 255) << 16 | (game.recordBytes[22] & 255) << 8 | game.recordBytes[23] & 255;
                            game.drawText(valueX, top + (rowStep << 1), 16777215, "" + record, 5);
                            game.drawText(nameX, top + rowStep * 3, 16711680, "GUILE", 0);
                            record = (game.recordBytes[12] & 255) << 24 | (game.recordBytes[13] & 255) << 16 | (game.recordBytes[14] & 255) << 8 | game.recordBytes[15] & 255;
                            game.drawText(valueX, top + rowStep * 3, 16777215, "" + record, 5);
                            // Leaving removes the four icons and the select sprite, sets
                            // selectSprites to null and restores the menu background sprite.
                            if (game.keyPressed(131072) != 0) {
                                game.subState = 0;
                                game.mode = 1;
                                game.removeSprite(game.iconA);
                                game.removeSprite(game.iconB);
                                game.removeSprite(game.iconC);
                                game.removeSprite(game.iconD);
                                game.placeSprite(game.spriteIds[0], 0, 0);
                                game.moveSprite(game.spriteIds[0], 0, 0);
                                game.setSpriteFlags(game.spriteIds[0], 2);
                                game.resetSprite(game.selectSprites[0], 2);
                                game.removeSprite(game.selectSprites[0]);
                                game.selectSprites = null;
                                // The label is set to strings[0] only when the current label is
                                // non-empty.
                                if (!game.currentLabel.equals("")) {
                                    game.setCommandListener(null);
                                    game.currentLabel = game.strings[0];
                                    game.subLabel = "";
                                    game.labelChanged = true;
                                    game.setLabels(game.currentLabel, game.subLabel);
                                    return;
                                }
                                return;
                            }

                            // Paging removes the current icons before the next subState creates
                            // the new set.
                            if (game.keyPressed(262144) != 0) {
                                ++game.subState;
                                game.removeSprite(game.iconA);
                                game.removeSprite(game.iconB);
                                game.removeSprite(game.iconC);
                                game.removeSprite(game.iconD);
                                return;
                            }
                            return;
                        }
                        // Second page: the same layout with other icon images.
                        case 2: {
                            game.iconD = 0;
                            game.iconC = 0;
                            game.iconB = 0;
                            game.iconA = 0;
                            int iconX = 215 * game.screenW / 240;
                            int iconY = 47 * game.screenH / 240;
                            game.iconA = game.createSprite(game.imageIds[8]);
                            game.moveSprite(game.iconA, iconX, iconY + 0);
                            game.iconB = game.createSprite(game.imageIds[3]);
                            game.moveSprite(game.iconB, iconX, iconY + rowStep);
                            game.iconC = game.createSprite(game.imageIds[2]);
                            game.moveSprite(game.iconC, iconX, iconY + (rowStep << 1));
                            game.iconD = game.createSprite(game.imageIds[7]);
                            game.moveSprite(game.iconD, iconX, iconY + rowStep * 3);
                            ++game.subState;
                            return;
                        }
                        case 3: {
                            int nameX = 16 * game.screenW / 240;
                            int valueX = 180 * game.screenW / 240;
                            int top = 55 * game.screenH / 240;
                            int record;
                            game.drawText(nameX, top + 0, 16711680, "DHALSIM", 0);
                            record = (game.recordBytes[28] & 255) << 24 | (game.recordBytes[29] & 255) << 16 | (game.recordBytes[30] & 255) << 8 | game.recordBytes[31] & 255;
                            game.drawText(valueX, top + 0, 16777215, "" + record, 5);
                            game.drawText(nameX, top + rowStep, 16711680, "BLANKA", 0);
                            record = (game.recordBytes[8] & 255) << 24 | (game.recordBytes[9] & 255) << 16 | (game.recordBytes[10] & 255) << 8 | game.recordBytes[11] & 255;
                            game.drawText(valueX, top + rowStep, 16777215, "" + record, 5);
                            game.drawText(nameX, top + (rowStep << 1), 16711680, "E.HONDA", 0);
                            record = (game.recordBytes[4] & 255) << 24 | (game.recordBytes[5] & 255) << 16 | (game.recordBytes[6] & 255) << 8 | game.recordBytes[7] & 255;
                            game.drawText(valueX, top + (rowStep << 1), 16777215, "" + record, 5);
                            game.drawText(nameX, top + rowStep * 3, 16711680, "ZANGIEF", 0);
                            record = (game.recordBytes[24] & 255) << 24 | (game.recordBytes[25] & 255) << 16 | (game.recordBytes[26] & 255) << 8 | game.recordBytes[27] & 255;
                            game.drawText(valueX, top + rowStep * 3, 16777215, "" + record, 5);
                            if (game.keyPressed(262144) != 0) {
                                ++game.subState;
                                game.removeSprite(game.iconA);
                                game.removeSprite(game.iconB);
                                game.removeSprite(game.iconC);
                                game.removeSprite(game.iconD);
                                return;
                            } else if (game.keyPressed(131072) != 0) {
                                game.subState = 0;
                                game.mode = 1;
                                game.removeSprite(game.iconA);
                                game.removeSprite(game.iconB);
                                game.removeSprite(game.iconC);
                                game.removeSprite(game.iconD);
                                game.placeSprite(game.spriteIds[0], 0, 0);
                                game.moveSprite(game.spriteIds[0], 0, 0);
                                game.setSpriteFlags(game.spriteIds[0], 2);
                                game.resetSprite(game.selectSprites[0], 2);
                                game.removeSprite(game.selectSprites[0]);
                                game.selectSprites = null;
                                if (!game.currentLabel.equals("")) {
                                    game.setCommandListener(null);
                                    game.currentLabel = game.strings[0];
                                    game.subLabel = "";
                                    game.labelChanged = true;
                                    game.setLabels(game.currentLabel, game.subLabel);
                                    return;
                                }
                            }
                            return;
                        }
                        // Third page: the same layout with other icon images.
                        case 4: {
                            game.iconD = 0;
                            game.iconC = 0;
                            game.iconB = 0;
                            game.iconA = 0;
                            int iconX = 215 * game.screenW / 240;
                            int iconY = 47 * game.screenH / 240;
                            game.iconA = game.createSprite(game.imageIds[11]);
                            game.moveSprite(game.iconA, iconX, iconY + 0);
                            game.iconB = game.createSprite(game.imageIds[12]);
                            game.moveSprite(game.iconB, iconX, iconY + rowStep);
                            game.iconC = game.createSprite(game.imageIds[10]);
                            game.moveSprite(game.iconC, iconX, iconY + (rowStep << 1));
                            game.iconD = game.createSprite(game.imageIds[9]);
                            game.moveSprite(game.iconD, iconX, iconY + rowStep * 3);
                            ++game.subState;
                            return;
                        }
                        case 5: {
                            int nameX = 16 * game.screenW / 240;
                            int valueX = 180 * game.screenW / 240;
                            int top = 55 * game.screenH / 240;
                            int record;
                            game.drawText(nameX, top + 0, 16711680, "BALROG", 0);
                            record = (game.recordBytes[40] & 255) << 24 | (game.recordBytes[41] & 255) << 16 | (game.recordBytes[42] & 255) << 8 | game.recordBytes[43] & 255;
                            game.drawText(valueX, top + 0, 16777215, "" + record, 5);
                            game.drawText(nameX, top + rowStep, 16711680, "VEGA", 0);
                            record = (game.recordBytes[44] & 255) << 24 | (game.recordBytes[45] & 255) << 16 | (game.recordBytes[46] & 255) << 8 | game.recordBytes[47] & 255;
                            game.drawText(valueX, top + rowStep, 16777215, "" + record, 5);
                            game.drawText(nameX, top + (rowStep << 1), 16711680, "SAGAT", 0);
                            record = (game.recordBytes[36] & 255) << 24 | (game.recordBytes[37] & 255) << 16 | (game.recordBytes[38] & 255) << 8 | game.recordBytes[39] & 255;
                            game.drawText(valueX, top + (rowStep << 1), 16777215, "" + record, 5);
                            game.drawText(nameX, top + rowStep * 3, 16711680, "M.BISON", 0);
                            record = (game.recordBytes[32] & 255) << 24 | (game.recordBytes[33] & 255) << 16 | (game.recordBytes[34] & 255) << 8 | game.recordBytes[35] & 255;
                            game.drawText(valueX, top + rowStep * 3, 16777215, "" + record, 5);
                            // Paging on from the last page wraps to subState 0, which recreates
                            // the first page's icons.
                            if (game.keyPressed(262144) != 0) {
                                game.subState = 0;
                                game.removeSprite(game.iconA);
                                game.removeSprite(game.iconB);
                                game.removeSprite(game.iconC);
                                game.removeSprite(game.iconD);
                                return;
                            }

                            if (game.keyPressed(131072) != 0) {
                                game.subState = 0;
                                game.mode = 1;
                                game.removeSprite(game.iconA);
                                game.removeSprite(game.iconB);
                                game.removeSprite(game.iconC);
                                game.removeSprite(game.iconD);
                                game.placeSprite(game.spriteIds[0], 0, 0);
                                game.moveSprite(game.spriteIds[0], 0, 0);
                                game.setSpriteFlags(game.spriteIds[0], 2);
                                game.resetSprite(game.selectSprites[0], 2);
                                game.removeSprite(game.selectSprites[0]);
                                game.selectSprites = null;
                                if (!game.currentLabel.equals("")) {
                                    game.setCommandListener(null);
                                    game.currentLabel = game.strings[0];
                                    game.subLabel = "";
                                    game.labelChanged = true;
                                    game.setLabels(game.currentLabel, game.subLabel);
                                    return;
                                }
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                // Each ending frame is handled by updateEnding.
                case 7:
                    updateEnding();
                    return;
                default:
                    return;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the move list of the fighter held in game.timer. Mask 131072 leaves instead: selected
     * gets that fighter back, timer is cleared, phase becomes 7, and every select sprite is reset
     * with 4098. selectSprites must hold two sprites per listed line, and a seventh for fighter 8.
     */
    public static void drawMoveListPage() {
        if (!game.currentLabel.equals(game.strings[3])) {
            game.setCommandListener(null);
            game.currentLabel = game.strings[3];
            game.subLabel = "";
            game.labelChanged = true;
            game.setLabels(game.currentLabel, game.subLabel);
        }

        if (game.keyPressed(131072) != 0) {
            game.selected = game.timer;
            game.timer = 0;
            game.phase = 7;

            for (int sprite = 0; sprite < game.selectSprites.length; ++sprite) {
                game.resetSprite(game.selectSprites[sprite], 4098);
            }

        } else {
            game.drawText(0, 24 * game.screenH / 240 - 15, 16777215, game.strings[124], 10);
            // moveListTitleIndex maps the fighter to its title, drawn below the page heading.
            game.drawText(0, 48 * game.screenH / 240, 16776960, game.moveListTitles[game.moveListTitleIndex[game.timer]], 10);
            // hintBase[f] is the strings index of fighter f's first hint line, e.g. 71 for fighter
            // 0 and 74 for fighter 1; firstLine does the same for the move names.
            int[] hintBase = new int[]{71, 74, 76, 78, 80, 82, 84, 86, 89, 92, 95};
            // two icon kinds per line, 8 means no icons
            byte[] iconKinds = new byte[]{3, 2, 2, 3, 3, 0, 8, 8, 0, 2, 8, 8, 8, 8, 0, 2, 8, 8, 8, 8, 3, 1, 8, 8, 0, 2, 3, 1, 8, 8, 3, 2, 0, 2, 8, 8, 3, 1, 8, 8, 8, 8, 0, 2, 0, 2, 8, 8, 3, 1, 3, 1, 0, 2, 3, 2, 3, 2, 2, 3, 0, 2, 0, 2, 3, 1};
            int[] gapX = new int[]{0, 0};
            int[] iconX = new int[]{0, 0};

            // Each line takes 44 px: the move name at 76/240 of the height, and its hint 20 px
            // below it.
            for (int line = 0; line < game.moveCount[game.timer]; ++line) {
                game.drawText(24 * game.screenW / 240, 76 * game.screenH / 240 + 44 * line, 16777215, game.strings[game.firstLine[game.timer] + line], 0);
                game.drawText(12 * game.screenW / 240, 76 * game.screenH / 240 + 44 * line + 20, 16777215, game.strings[hintBase[game.timer] + line], 1);
                int kindIndex = (game.timer * 3 << 1) + (line << 1);
                if (iconKinds[kindIndex] != 8) {
                    int gapCount = 0;
                    gapX[0] = 0;
                    gapX[1] = 0;
                    // Scans the hint from index 2 for characters that follow two spaces, recording
                    // the x of up to two such gaps.
                    int pos = 2;

                    while (true) {
                        if (pos >= game.strings[hintBase[game.timer] + line].length()) {
                            iconX[0] = gapX[0];
                            iconX[1] = gapX[1];
                            // For fighters 0 and 5 to 10, both icons sit side by side at the first
                            // gap, 12 px apart; the others get one icon per gap.
                            if (game.timer == 0 || game.timer == 5 || game.timer == 6 || game.timer == 7 || game.timer == 8 || game.timer == 9 || game.timer == 10) {
                                iconX[0] = gapX[0] - 12;
                                iconX[1] = gapX[0];
                            }

                            // Icon sprites pair up by line: line n uses selectSprites 2n and 2n+1,
                            // each drawn 6 px right of its computed x.
                            game.moveSprite(game.selectSprites[line << 1], iconX[0] + 6, 75 * game.screenH / 240 + 10 + 44 * line);
                            game.setSpriteFrame(game.selectSprites[line << 1], iconKinds[kindIndex]);
                            game.setSpriteFlags(game.selectSprites[line << 1], 4098);
                            game.moveSprite(game.selectSprites[(line << 1) + 1], iconX[1] + 6, 75 * game.screenH / 240 + 10 + 44 * line);
                            game.setSpriteFrame(game.selectSprites[(line << 1) + 1], iconKinds[kindIndex + 1]);
                            game.setSpriteFlags(game.selectSprites[(line << 1) + 1], 4098);
                            // Fighter 8's second line gets a third icon, kind 0, at the second
                            // gap, using selectSprites[6].
                            if (game.timer == 8 && line == 1) {
                                game.moveSprite(game.selectSprites[6], gapX[1] + 6, 75 * game.screenH / 240 + 10 + 44);
                                game.setSpriteFrame(game.selectSprites[6], 0);
                                game.setSpriteFlags(game.selectSprites[6], 4098);
                            }
                            break;
                        }

                        // an icon goes into each double-space gap of the hint text
                        if (!game.strings[hintBase[game.timer] + line].regionMatches(true, pos, " ", 0, 1) && game.strings[hintBase[game.timer] + line].regionMatches(true, pos - 2, "  ", 0, 2)) {
                            // Gap x is the hint's 12 px inset, plus half the free width since the
                            // hint is centred, plus the width of the text before the gap, minus
                            // 12, plus 4. E.g. a 200 px hint on a 240 screen with 100 px before
                            // the gap gives 12 + 20 + 100 - 8 = 124.
                            gapX[gapCount] = 12 * game.screenW / 240;
                            gapX[gapCount] += (game.screenW - game.textWidth(game.strings[hintBase[game.timer] + line], game.strings[hintBase[game.timer] + line].length(), 1)) / 2;
                            gapX[gapCount] += game.textWidth(game.strings[hintBase[game.timer] + line], pos - 1, 1) - 12 + 4;
                            ++gapCount;
                        }

                        ++pos;
                    }
                }
            }

            // Footer text 24 px above the bottom edge.
            game.drawText(0, game.screenH - 24, 16777215, game.strings[117], 1);
        }
    }

    /**
     * Draws the two choices in strings 15 and 16. Each gets a copy in colour 0 shifted 1 px left
     * and 1 px down, then the text itself, with the chosen one in 16777215 and the other in
     * 8421504. Errors are swallowed.
     */
    public static void drawMenuCursor(int choice) {
        try {
            if (choice == 0) {
                game.drawText(game.screenW / 2 - 21, 106 * game.screenH / 240, 0, game.strings[15], 10);
                game.drawText(game.screenW / 2 - 21, 120 * game.screenH / 240, 0, game.strings[16], 10);
                game.drawText(game.screenW / 2 - 20, 105 * game.screenH / 240, 16777215, game.strings[15], 10);
                game.drawText(game.screenW / 2 - 20, 119 * game.screenH / 240, 8421504, game.strings[16], 10);
            } else {
                game.drawText(game.screenW / 2 - 21, 106 * game.screenH / 240, 0, game.strings[15], 10);
                game.drawText(game.screenW / 2 - 21, 120 * game.screenH / 240, 0, game.strings[16], 10);
                game.drawText(game.screenW / 2 - 20, 105 * game.screenH / 240, 8421504, game.strings[15], 10);
                game.drawText(game.screenW / 2 - 20, 119 * game.screenH / 240, 16777215, game.strings[16], 10);
            }

            // With sprites loaded, sprite 14 marks the choice, moving by the gap between the two
            // text rows for each choice, e.g. 14 px on a 240-high screen. Without them a text
            // arrow is drawn instead, 35 px per choice.
            if (game.spriteIds != null) {
                game.setSpriteFlags(game.spriteIds[14], 2);
                game.moveSprite(game.spriteIds[14], game.screenW / 2 - 22, 106 * game.screenH / 240 + (120 * game.screenH / 240 - 106 * game.screenH / 240) * choice + 1);
            } else {
                game.drawText(-10 * game.screenW / 240, 105 * game.screenH / 240 + choice * 35, 16777215, ">>       ", 1);
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * Runs one ending frame: steps the state machine, then fills the screen, places the picture
     * sprites, and draws the current page's text. Must be called every frame, since stateTimer
     * counts calls.
     */
    private static void updateEnding() {
        switch (endingState) {
            // Start: fade in and load the pictures. Fighters above 7 load the shared pictures 16
            // to 19 into sprite slots 0 to 3; the others load their first picture into slot 0.
            case 0:
                stateTimer = 0;
                endingState = 3;
                game.setFade(1, 53);
                if (endingFighter > 7) {
                    loadEndingImage(16, 0);
                    loadEndingImage(16, 1);
                    loadEndingImage(16, 2);
                    loadEndingImage(16, 3);
                } else {
                    loadEndingImage(endingFighter << 1, 0);
                }
                break;
            // Each page stays for 350 frames. On the last page the state goes to 4. If the next
            // page keeps the same picture, the page simply turns. If the picture changes, the page
            // fades out through state 2, except for fighter 4, which swaps in its second picture
            // with no fade.
            case 1:
                if (stateTimer == 350) {
                    if (pageIndex == pageCounts[endingFighter] - 1) {
                        endingState = 4;
                    } else if (pagePictures[endingFighter][pageIndex] != pagePictures[endingFighter][pageIndex + 1]) {
                        if (endingFighter == 4) {
                           stateTimer = 0;
                           endingState = 1;
                           ++pageIndex;
                           loadEndingImage((endingFighter << 1) + 1, 0);
                        } else {
                           endingState = 2;
                           game.setFade(2, 53);
                        }
                    } else {
                       stateTimer = 0;
                       endingState = 1;
                       ++pageIndex;
                    }
                }
                break;
            // Once the fade-out finishes: after the last page, all ending sprites are freed and
            // control returns to mode 1 through endRun. Otherwise the next page fades in, and
            // fighters 0 to 7 load their second picture.
            case 2:
                if (game.fadeStatus == -1) {
                    if (pageIndex == pageCounts[endingFighter] - 1) {
                        game.selected = 0;
                        game.timer = 0;
                        game.mode = 1;

                        for (int slot = 0; slot < 4; ++slot) {
                            game.removeSprite(endingSprites[slot]);
                            endingSprites[slot] = -1;
                        }

                        game.setFade(1, 320);
                        game.endRun();
                        game.listActive = true;
                        game.frame = 0;
                    } else {
                        stateTimer = 0;
                        endingState = 3;
                        game.setFade(1, 53);
                        ++pageIndex;
                        if (endingFighter < 8) {
                            loadEndingImage((endingFighter << 1) + 1, 0);
                        }
                    }
                }
                break;
            // When the fade-in finishes (fadeStatus 0), the page timer starts again from zero.
            case 3:
                if (game.fadeStatus == 0) {
                    stateTimer = 0;
                    endingState = 1;
                }
                break;
            // The last page waits for mask 65536 or 500 frames, then fades out; state 2 then sees
            // the last page and ends the sequence.
            case 4:
                if (game.keyPressed(65536) != 0 || stateTimer == 500) {
                    endingState = 2;
                    game.setFade(2, 53);
                }
                break;
            default:
                break;
        }

        // stateTimer counts every frame in every state, so the text reveal and the 350- and
        // 500-frame limits all read the same counter.
        ++stateTimer;
        game.fillRect(0, 0, game.screenW, game.screenH, 0);
        // Four-picture layout: fighter f uses slotOrder entries 4*(f - 8) to 4*(f - 8) + 3,
        // placing sprite slotOrder[first + i] at the i-th slotPositions pair, 30 px higher. E.g.
        // fighter 9 puts sprite 2 at (160, 45).
        if (endingFighter > 7) {
            int first = endingFighter - 8 << 2;
            int end = first + 4;

            for (int slot = first; slot < end; ++slot) {
                game.moveSprite(endingSprites[slotOrder[slot]], slotPositions[slot - first << 1], slotPositions[1 + (slot - first << 1)] - 30);
                game.setSpriteFlags(endingSprites[slotOrder[slot]], 2);
            }
        } else {
            // Single-picture endings show slot 0 at a fixed (160, 70).
            game.moveSprite(endingSprites[0], 160, 70);
            game.setSpriteFlags(endingSprites[0], 2);
        }

        // The last page adds a prompt from strings[288] at one third of the height.
        if (endingState == 4) {
            game.drawTextShadow(0, game.screenH / 3, 17578, 0, game.strings[288], 4);
        }

        // Text starts at 71% of the height plus 2, e.g. y 229 on a 320 screen, with 16 px rows at
        // x 55.
        int textTop = game.screenH * 71 / 100;
        textTop += 2;
        if (endingState == 1 || endingState == 2 || endingState == 4) {
            // reveal the text one character every two frames
            int visible = stateTimer / 2;

            // The visible count is spent across the five rows in order. At stateTimer 30, 15
            // characters show: a 10-character first row is drawn whole, a longer second row gets
            // its first 5 characters, and later rows get empty substrings.
            for (int row = 0; row < 5; ++row) {
                // Page p of fighter f uses strings lineIndexBase[f] + 5p to + 5p + 4, e.g. fighter
                // 1's page 2 starts at 322 + 10 = 332.
                String text = game.strings[lineIndexBase[endingFighter] + pageIndex * 5 + row];
                int length = text.length();
                if (length < visible) {
                    visible -= length;
                    game.drawText(55, textTop + (row << 4), 16777215, text, 0);
                } else {
                    game.drawText(55, textTop + (row << 4), 16777215, text.substring(0, visible), 0);
                    visible = 0;
                }
            }
        }

        // Keeps the labels empty for the whole ending, resetting them only when something else has
        // set one.
        if (!game.currentLabel.equals("")) {
            game.setCommandListener(null);
            game.currentLabel = "";
            game.subLabel = "";
            game.labelChanged = true;
            game.setLabels(game.currentLabel, game.subLabel);
        }

    }

    /**
     * Loads ending picture imageBase + slot into canvas image entry slot + 1 and builds sprite
     * slot from it, as one frame sized from the image. Any earlier sprite in the slot is removed
     * first, and because the slot is set to -1 before loading, it stays -1 if loading throws.
     */
    private static void loadEndingImage(int imageBase, int slot) {
        try {
            if (endingSprites[slot] != -1) {
                game.removeSprite(endingSprites[slot]);
                endingSprites[slot] = -1;
            }

            // Sets bit 0 of the image flags and drops the old Image reference before the new one
            // is created, so only one picture per entry is held.
            game.imageFlags[1 + slot] |= 1;
            game.images[1 + slot] = null;
            game.repaintNeeded = true;
            game.images[1 + slot] = Image.createImage("/" + endingImageNames[imageBase + slot]);
            game.imageAnchor[1 + slot] = -1;
            game.imageMode[1 + slot] = 1;
            game.imageFrames[1 + slot] = 1;
            // Width and height come from the decoded image, so pictures of any size fit the entry.
            game.imageWidth[1 + slot] = game.images[1 + slot].getWidth();
            game.imageHeight[1 + slot] = game.images[1 + slot].getHeight();
            endingSprites[slot] = game.createSprite(1 + slot);
            game.setSpriteFrame(endingSprites[slot], 1 + slot, 0);
        } catch (Throwable ignored) {
        }

    }
}
