/*
 * Drives the move list, the options screen and sound playback from the menu. The entry helper
 * moves the menu cursor left a given number of times, confirms, and runs one more frame so the
 * chosen screen draws. The checks cover page titles, move names, the hint icons, option rows, and
 * the player states produced by different sound flags and volumes.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MoveListOptionsSoundTest {
    private static void entry(GameCanvas game, int entry) {
        for (int step = 0; step < entry; ++step) {
            Play.press(game, '4');
        }
        Play.press(game, Play.FIRE);
        game.step();
    }

    @Test
    public void theMoveListOpensItsPagesAndGoesBack() throws Exception {
        GameCanvas game = Play.menu();
        // Entry 3 opens the list of pages, where VEGA is the last title.
        entry(game, 3);
        assertEquals(8, game.screenState);
        assertTrue(Play.drawn(game, "VEGA"));
        Play.press(game, '8');
        Play.press(game, Play.FIRE);
        game.step();
        // The second page is E.HONDA, whose lines include a move name and a line from strings.
        assertTrue(Play.drawn(game, "E.HONDA") && Play.drawn(game, "SUMO HEADBUTT") && Play.drawn(game, game.strings[75]));
        assertTrue(Play.drawn(game, "Moves of a fighter facing right"));
        Play.press(game, Play.LEFT_SOFT);
        // The first soft key goes back to the page list with the cursor still on page 1; the
        // second leaves and frees the icon sprites.
        assertEquals(7, game.phase);
        assertEquals(1, game.selected);
        int icon = game.selectSprites[0];
        Play.press(game, Play.LEFT_SOFT);
        assertEquals(1, game.mode);
        assertEquals(-1, game.spriteSlot[icon]);
        game.step();
        entry(game, 4);
        // Entry 4 opens the first page straight away, without the list of pages.
        assertTrue(Play.drawn(game, "RYU & KEN") && Play.drawn(game, "HADOKEN"));
    }

    @Test
    public void theIconsStandInTheGapsOfTheHints() throws Exception {
        GameCanvas game = Play.menu();
        entry(game, 3);
        for (int page = 0; page < 4; ++page) {
            Play.press(game, '8');
        }
        Play.press(game, Play.FIRE);
        game.step();
        String hint = game.strings[81];
        // Computes where the centred hint starts in the small font on a 240-pixel screen, shifted
        // 12 pixels, the same way the test places both icons.
        int left = 12 + (240 - game.textWidth(hint, hint.length(), 1)) / 2;
        int first = hint.indexOf("  ");
        int second = hint.indexOf("  ", first + 2);
        int[] icons = {game.spriteX[game.selectSprites[2]], game.spriteX[game.selectSprites[3]]};
        assertTrue(Play.shown(game, game.selectSprites[2]) && Play.shown(game, game.selectSprites[3]));
        // Each of the first two icons must fall inside a double-space gap of the hint, and the
        // third icon stays hidden.
        assertTrue(icons[0] > left + game.textWidth(hint, first, 1) && icons[0] < left + game.textWidth(hint, first + 2, 1));
        assertTrue(icons[1] > left + game.textWidth(hint, second, 1) && icons[1] < left + game.textWidth(hint, second + 2, 1));
        assertFalse(Play.shown(game, game.selectSprites[4]));
    }

    @Test
    public void optionsSwitchAndSetTheSound() throws Exception {
        GameCanvas game = Play.menu();
        entry(game, 1);
        game.step();
        assertEquals(2, game.screenState);
        assertTrue(Play.drawn(game, "MUSIC") && Play.drawn(game, "EFFECTS"));
        Play.press(game, '8');
        // Moving down puts the arrow sprite on the second row, 120 * 320 / 240 + 1 = 161.
        assertEquals(game.spriteY[game.spriteIds[14]], 120 * 320 / 240 + 1);
        Play.press(game, Play.FIRE);
        assertEquals(1, game.soundFlags[0]);
        assertEquals(1, game.mode);
        entry(game, 0);
        Play.press(game, Play.LEFT_SOFT);
        // The left soft key leaves options without changing the stored flag.
        assertEquals(1, game.soundFlags[0]);
        assertEquals(0, game.screenState);
    }

    @Test
    public void soundObeysTheVolumeAndTheSoundFlag() throws Exception {
        GameCanvas game = Play.menu();
        game.resetPlayers();
        GameScreens.playSfx(0, 7, 0);
        GameScreens.playBgmLoop();
        // With sound flag 0, -1 shows no track is recorded, and 400 is the MMAPI started state of
        // the music player.
        assertEquals(-1, GameScreens.currentTrack);
        assertEquals(400, GameScreens.bgmPlayer.getState());
        GameScreens.stopPlayback();
        game.soundFlags[0] = 1;
        GameScreens.playBgmLoop();
        assertNotEquals(400, GameScreens.bgmPlayer.getState());
        GameScreens.playSfx(0, 7, 0);
        assertEquals(400, GameScreens.sePlayers[7].getState());
        GameScreens.stopPlayback();
        game.volumes[3] = 0;
        // With volumes[3] set to 0, track 3 is recorded as track 7.
        GameScreens.playSeTrack(3);
        assertEquals(7, GameScreens.currentTrack);
    }
}
