import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the game in MicroEmulator, in-process and headless, and plays it a frame at a time. */
final class Play {
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    // the host's arguments, then the game's MIDlet; "--rms", "file" keeps the record store on disk
    static GameCanvas start(String... args) throws Exception {
        // Four host options, then the caller's arguments, then the MIDlet name last; ("--rms",
        // "file") gives seven slots.
        String[] all = new String[args.length + 5];
        System.arraycopy(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320"}, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        all[all.length - 1] = "GameMIDlet";
        Headless.main(all);
        GameCanvas game = GameScreens.game;
        game.running = false; // the tests step the frames themselves
        Thread.sleep(200);
        // the host quits the process when the MIDlet ends; here it goes back to its launcher
        Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.setBoolean(MIDletBridge.getMicroEmulator(), false);
        return game;
    }

    static GameCanvas menu(String... args) throws Exception {
        GameCanvas game = start(args);
        // Fails the test unless the menu (screenState 0, mode 1) is reached within 100 frames.
        until(game, () -> game.screenState == 0 && game.mode == 1, 100);
        return game;
    }

    // from the menu: ARCADE, then the cursor on the grid
    static void grid(GameCanvas game) {
        press(game, FIRE);
        until(game, () -> game.subState == 1, 5);
    }

    // from the grid: pick the fighter under the cursor and let the roulette run into the fight
    static void fight(GameCanvas game) {
        press(game, FIRE);
        until(game, () -> game.screenState == 1, 400);
        game.step();
    }

    static void press(GameCanvas game, int key) {
        // Press and release arrive before the same frame, so a single step is enough for the game
        // to see the key.
        game.canvas.keyPressed(key);
        game.canvas.keyReleased(key);
        game.step();
    }

    static void until(GameCanvas game, BooleanSupplier done, int frames) {
        // Stops early once the condition holds; it is checked again afterwards, so one that first
        // holds on the last frame still passes.
        for (int frame = 0; frame < frames && !done.getAsBoolean(); ++frame) {
            game.step();
        }
        assertTrue("not reached in " + frames + " frames", done.getAsBoolean());
    }

    static boolean drawn(GameCanvas game, String text) {
        for (int k = 0; k < game.textCount; ++k) {
            if (text.equals(game.textStrings[k])) {
                return true;
            }
        }
        return false;
    }

    static boolean shown(GameCanvas game, int sprite) {
        // A sprite counts as shown only with a slot and bit 2 of its flags set.
        return game.spriteSlot[sprite] != -1 && (game.spriteFlags[sprite] & 2) != 0;
    }

    // savedData as the record store holds it
    static int[] storedRun() throws Exception {
        // With false, the store is not created; opening one that does not exist throws.
        RecordStore store = RecordStore.openRecordStore("fighters", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The first 48 bytes are skipped; the 43 ints after them take 172 bytes.
        in.skipBytes(48);
        int[] run = new int[43];
        for (int k = 0; k < run.length; ++k) {
            run[k] = in.readInt();
        }
        store.closeRecordStore();
        return run;
    }
}
