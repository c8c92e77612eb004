/*
 * Runs endings and fades through whole frames. One helper wins the last fight, checks which
 * picture slots load, waits for each ending's groups of pages, and confirms back to the menu with
 * the saved run cleared. A second test paints a fade out and a fade in onto a 240 x 320 image and
 * reads one pixel to check the darkness.
 */
import javax.microedition.lcdui.Image;
import org.junit.Test;

import static org.junit.Assert.*;

public class EndingTest {
    /**
     * pictures is the number of ending slots (1 to 4) expected to be loaded, and groups the number
     * of page groups; fighter 5 with 2 groups is given up to 2 * 360 + 20 = 740 frames.
     */
    private static void ending(GameCanvas game, int fighter, int pictures, int groups) {
        game.player1.id = (byte) fighter;
        game.orderIndex = 11;
        game.endFight(true);
        game.step();
        for (int slot = 1; slot <= 4; ++slot) {
            assertEquals("picture " + slot, slot <= pictures, game.images[slot] != null);
        }
        Play.until(game, () -> GameScreens.endingState == 4, groups * 360 + 20);
        assertEquals(groups - 1, GameScreens.pageIndex);
        game.step();
        assertTrue(Play.drawn(game, "PRESS FIRE"));
        assertTrue(Play.drawn(game, "THE END"));
        Play.press(game, Play.FIRE);
        Play.until(game, () -> game.mode == 1, 10);
        assertTrue(game.listActive);
        // FIRE at the end clears the saved run (endRun) on the way back to the menu.
        assertEquals(0, game.savedData[14]);
    }

    @Test
    public void theEndingsOfOneAndOfFourPicturesRunFromTheirStartToTheMenu() throws Exception {
        GameCanvas game = Play.menu();
        game.savedData[14] = 1;
        ending(game, 5, 1, 2);
        ending(game, 8, 4, 4);
    }

    @Test
    public void fadesRunToZeroInAndMinusOneOutAndStayBlack() throws Exception {
        GameCanvas game = Play.menu();
        Image screen = Image.createImage(240, 320);
        int[] pixel = new int[1];
        // Pace 53 reaches -1 after five frames: 255, 202, 149, 96, 43, then -10.
        game.setFade(2, 53);
        game.step();
        assertTrue(game.fadeStatus > 0);
        Play.until(game, () -> game.fadeStatus == -1, 5);
        game.step();
        game.canvas.paint(screen.getGraphics());
        screen.getRGB(pixel, 0, 1, 120, 100, 1, 1);
        // After the fade out the whole screen is covered in black, including its background.
        assertEquals(0, pixel[0] & 0xffffff);
        game.setFade(1, 53);
        Play.until(game, () -> game.fadeStatus == 0, 5);
        game.canvas.paint(screen.getGraphics());
        screen.getRGB(pixel, 0, 1, 120, 100, 1, 1);
        // A finished fade in leaves status 0, which adds no overlay, so the pixel is no longer
        // black.
        assertNotEquals(0, pixel[0] & 0xffffff);
    }
}
