/*
 * Checks that the record store carries a run and the per-fighter records from one game start to
 * the next, that a start with no store loads nothing, and that the records screen pages through
 * its fighters and frees its sprites on leaving. Each test starts a fresh game at the menu through
 * Play and steps frames by hand, and the first test keeps its store on disk, so the second start
 * in the same process reads back what the first one wrote.
 */
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class RecordsTest {
    @BeforeClass
    public static void recordStoresInAFolderOfTheirOwn() throws Exception {
        // Runs once before all tests and points user.home at a new temporary directory, so records
        // written with --rms file start empty on each test run.
        System.setProperty("user.home", Files.createTempDirectory("records").toString());
    }

    @Test
    public void aSavedRunAndTheRecordsAreReadBackAfterARestart() throws Exception {
        GameCanvas first = Play.menu("--rms", "file");
        Play.grid(first);
        Play.press(first, '6');
        Play.fight(first);
        // Kept so the second start can check that this fighter is marked beaten and is not drawn
        // as the next opponent.
        int beaten = first.player2.id;
        // FIRE wins the stub fight, and that win is what the second start must find stored.
        Play.press(first, Play.FIRE);

        GameCanvas game = Play.menu("--rms", "file");
        assertNotEquals(-1, game.fighterSlots[0]);
        assertEquals(1, game.recordBytes[7]);
        // '6' steps from ARCADE to CONTINUE, which only a saved run makes reachable, and '5'
        // enters it.
        Play.press(game, '6');
        Play.press(game, '5');
        assertEquals(1, game.player1.id);
        assertEquals(1, game.orderIndex);
        assertEquals(1, game.slotState[beaten]);
        assertEquals(2, game.slotState[1]);
        Play.until(game, () -> game.subState == 3, 10);
        assertNotEquals(beaten, game.player2.id);
    }

    @Test
    public void withNoRecordStoreThereIsNoRunAndNoRecord() throws Exception {
        GameCanvas game = Play.menu();
        // Index 14 is the flag that makes CONTINUE selectable on the menu.
        assertEquals(0, game.savedData[14]);
        assertArrayEquals(new byte[48], game.recordBytes);
    }

    @Test
    public void theRecordsShowThreePagesAndGoBack() throws Exception {
        GameCanvas game = Play.menu();
        // A single byte of 1 reads back as 16777216 = 1 << 24, so this byte is the highest of a
        // four-byte count.
        game.recordBytes[16] = 1; // KEN: 16777216 wins
        Play.press(game, '4');
        Play.press(game, '4');
        Play.press(game, Play.FIRE);
        game.step();
        game.step();
        assertTrue(Play.drawn(game, "KEN") && Play.drawn(game, "16777216"));
        assertEquals(2, game.spriteFrame[game.selectSprites[0]]);
        String[] pages = {"DHALSIM", "BALROG", "RYU"};
        for (String page : pages) {
            Play.press(game, Play.RIGHT_SOFT);
            game.step();
            game.step();
            assertTrue(page, Play.drawn(game, page));
        }
        // Read before leaving, since leaving clears the slot the test then checks.
        int icon = game.iconA;
        Play.press(game, Play.LEFT_SOFT);
        assertEquals(1, game.mode);
        assertEquals(-1, game.spriteSlot[icon]);
        assertNull(game.selectSprites);
    }
}
