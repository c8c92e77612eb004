/*
 * Plays the arcade select grid and a run of fights frame by frame, starting each time from the
 * menu and the grid. The tests check cursor movement, a held FIRE choosing the alternate colour,
 * the roulette stopping on an unbeaten opponent, and dropping a saved run. Win, loss, mirror-match
 * and ending outcomes are checked both in the game fields and in the stored record.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ArcadeTest {
    /**
     * Presses the key once for each expected slot and checks the cursor after every press.
     */
    private static void moves(GameCanvas game, int key, int... slots) {
        for (int slot : slots) {
            Play.press(game, key);
            assertEquals(slot, game.selected);
        }
    }

    @Test
    public void theCursorMovesOverBothRowsAndTheFourSlotsOnTheRight() throws Exception {
        GameCanvas game = Play.menu();
        Play.grid(game);
        // Going right from slot 0 passes 1, 2 and 3, jumps to 10 and 11, then wraps back to 0.
        moves(game, '6', 1, 2, 3, 10, 11, 0);
        moves(game, '4', 11, 10, 3);
        moves(game, '2', 7);
        moves(game, '6', 9, 8, 4, 5);
        moves(game, '4', 4, 8, 9, 7);
        moves(game, '8', 3);
        moves(game, '6', 10);
        moves(game, '8', 9, 10);
        moves(game, '6', 11);
        moves(game, '2', 8, 11);
        // The first portrait sprite shows slot 11's normal-colour image, and the name drawn is
        // VEGA.
        assertEquals(game.slotIds[11][0], game.spriteSlot[game.portraitSprites[0]]);
        assertTrue(Play.drawn(game, "VEGA"));
    }

    @Test
    public void fireHeldPast20FramesPicksTheAlternateColour() throws Exception {
        GameCanvas game = Play.menu();
        Play.grid(game);
        Play.press(game, '6');
        // Sent straight to the canvas and held for up to 25 frames, instead of a single press.
        game.canvas.keyPressed('5');
        Play.until(game, () -> game.subState == 2, 25);
        game.canvas.keyReleased('5');
        // The cursor moved right once, so fighter 1 is picked with flags bit 0 set for the
        // alternate colour.
        assertEquals(1, game.player1.id);
        assertEquals(1, game.player1.flags);
        assertEquals(game.slotIds[1][1], game.spriteSlot[game.portraitSprites[0]]);
    }

    @Test
    public void theRouletteStopsOnTheDrawnOpponentAndHandsOnToTheFight() throws Exception {
        GameCanvas game = Play.menu();
        Play.grid(game);
        Play.press(game, Play.FIRE);
        assertEquals(0, game.player1.flags);
        Play.until(game, () -> game.subState == 3, 25);
        int drawn = game.player2.id;
        // The roulette only stops on an opponent not yet beaten in this run.
        assertEquals(0, game.slotState[drawn]);
        Play.press(game, Play.FIRE);
        assertEquals(4, game.subState);
        assertEquals(drawn, game.selected);
        Play.until(game, () -> game.screenState == 1, 60);
        assertEquals("RYU", game.leftName);
        assertNotNull(game.images[game.fighterSlots[0]]);
        assertNotNull(game.images[game.fighterSlots[1]]);
        for (int slot = 0; slot < 16; ++slot) {
            // Once the fight has begun, none of the 16 menu sprites is shown.
            assertFalse(Play.shown(game, game.spriteIds[slot]));
        }
        game.step();
        assertTrue(Play.drawn(game, game.rightName));
        // 400 is the MMAPI started state, so the opponent's music is playing.
        assertEquals(400, GameScreens.bgmPlayer.getState());
    }

    @Test
    public void theLeftSoftKeyOnTheGridDropsTheSavedRun() throws Exception {
        GameCanvas game = Play.menu();
        Play.grid(game);
        // A non-zero entry 14 stands for a saved run.
        game.savedData[14] = 1;
        Play.press(game, Play.LEFT_SOFT);
        assertEquals(1, game.mode);
        assertEquals(0, game.savedData[14]);
        assertEquals(0, Play.storedRun()[14]);
    }

    @Test
    public void aWinBeatsTheOpponentSavesTheRunAndDrawsAnother() throws Exception {
        GameCanvas game = Play.menu();
        Play.grid(game);
        Play.fight(game);
        int beaten = game.player2.id;
        Play.press(game, Play.FIRE);
        assertNotEquals(400, GameScreens.bgmPlayer.getState());
        assertEquals(0, game.screenState);
        assertEquals(1, game.slotState[beaten]);
        // Byte 3 is the low byte of fighter 0's win count, so the first win makes it 1.
        assertEquals(1, game.recordBytes[3]);
        int[] run = Play.storedRun();
        assertEquals(1, run[14]);
        assertNotEquals(0, run[15]);
        // The beaten mark is also copied into the stored run at entry 30 plus the opponent's id.
        assertEquals(1, run[30 + beaten]);
        Play.until(game, () -> game.subState == 3, 60);
        assertEquals(0, game.slotState[game.player2.id]);
    }

    @Test
    public void aLossLoadsTheTitleAndTheMenuOffersContinue() throws Exception {
        GameCanvas game = Play.menu();
        Play.grid(game);
        Play.fight(game);
        Play.press(game, Play.FIRE);
        Play.until(game, () -> game.subState == 3, 60);
        Play.fight(game);
        // The left soft key here ends the second fight as a loss.
        Play.press(game, Play.LEFT_SOFT);
        assertEquals(0, game.mode);
        Play.until(game, () -> game.mode == 1, 100);
        Play.press(game, '6');
        // With the run still saved, one move right on the menu reaches entry 5.
        assertEquals(5, game.selected);
    }

    @Test
    public void whenAllOthersAreBeatenTheDrawGivesTheMirrorMatch() throws Exception {
        GameCanvas game = Play.menu();
        Play.grid(game);
        // Marks ids 1 to 7 as beaten before the draw.
        for (int id = 1; id < 8; ++id) {
            game.slotState[id] = 1;
        }
        Play.press(game, Play.FIRE);
        Play.until(game, () -> game.subState == 3, 25);
        assertEquals(0, game.player2.id);
        // The draw gives fighter 0, the player's own, in the alternate colour.
        assertEquals(1, game.player2.flags);
    }

    @Test
    public void aWinOverTheLastOpponentStartsTheEnding() throws Exception {
        GameCanvas game = Play.menu();
        Play.grid(game);
        Play.fight(game);
        // Forces the last stage so that this win leads to the ending and not to another draw.
        game.orderIndex = 11;
        Play.press(game, Play.FIRE);
        assertEquals(7, game.mode);
        assertEquals(0, GameScreens.endingFighter);
    }
}
