/*
 * Checks the title and main menu of the headless game: that all sound players and both colour
 * portraits of each fighter load, that the menu draws its sprites, text and soft-key label, that
 * left and right move the selection and reach CONTINUE only with a saved run, that fire enters the
 * chosen screen with its sound, and that the left soft key ends the MIDlet. Each test starts a
 * fresh game at the menu and steps the frames itself.
 */
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class TitleAndMenuTest {
    @Test
    public void theTitleLoadsAndTheMenuShows() throws Exception {
        GameCanvas game = Play.menu();
        for (int i = 0; i < 14; ++i) {
            assertNotNull("MIDI player " + i, GameScreens.sePlayers[i]);
        }
        // both portraits of every fighter, the second in the alternate colour
        for (int id = 0; id < 12; ++id) {
            Image first = game.images[game.slotIds[id][0]];
            Image second = game.images[game.slotIds[id][1]];
            int[] pixels = new int[2];
            // Each top-left pixel goes into its own cell of one array, so the two colours can be
            // compared directly.
            first.getRGB(pixels, 0, 1, 0, 0, 1, 1);
            second.getRGB(pixels, 1, 1, 0, 0, 1, 1);
            assertNotEquals("fighter " + id, pixels[0], pixels[1]);
        }
        // One more frame is needed before the menu sprites count as shown.
        game.step();
        assertTrue(Play.shown(game, game.spriteIds[0]) && Play.shown(game, game.spriteIds[13]) && Play.shown(game, game.spriteIds[14]));
        assertTrue(Play.drawn(game, "ARCADE"));
        assertEquals("EXIT", game.currentLabel);
    }

    @Test
    public void leftAndRightStepAndWrapAndContinueNeedsASavedRun() throws Exception {
        GameCanvas game = Play.menu();
        Play.press(game, '6');
        // Without a saved run, '6' from 0 lands on 4 rather than 5, and '4' returns to 0.
        assertEquals(4, game.selected);
        Play.press(game, '4');
        assertEquals(0, game.selected);
        game.savedData[14] = 1;
        Play.press(game, '6');
        assertEquals(5, game.selected);
        assertTrue(Play.drawn(game, "CONTINUE"));
    }

    @Test
    public void fireEntersTheChosenScreenWithTheCursorSound() throws Exception {
        GameCanvas game = Play.menu();
        // A track number no screen uses makes the next check prove that the key press set track 3,
        // not that it was already playing.
        GameScreens.currentTrack = 999;
        Play.press(game, '5');
        assertEquals(3, GameScreens.currentTrack);
        assertEquals(4, game.mode);
        game.step();
        assertTrue(Play.shown(game, game.spriteIds[1]));
        assertTrue(Play.drawn(game, "PLAYER SELECT"));
    }

    @Test
    public void theLeftSoftKeyEndsTheProgram() throws Exception {
        GameCanvas game = Play.menu();
        // Leaving takes one frame per stage, mode 3 then screen state 6, and after that the MIDlet
        // is no longer current; Play has turned off the host's exit so the test process survives.
        Play.press(game, Play.LEFT_SOFT);
        assertEquals(3, game.mode);
        game.step();
        assertEquals(6, game.screenState);
        game.step();
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
