/*
 * A stand-in for the fight engine, which is not in this source. It shows both names, plays the
 * opponent's stage music and ends on a key: FIRE, the player wins; the left soft key, the player loses.
 */
final class Fight {
    static void update() {
        GameCanvas game = GameScreens.game;
        if (game.subState == 0) {
            game.subState = 1;
            game.setFade(1, 20);
            GameScreens.playBgmLoop();
        }
        game.drawText(0, 100, 16736288, game.leftName, 10);
        game.drawText(0, 130, 16777215, "VS", 10);
        game.drawText(0, 160, 16736288, game.rightName, 10);
        game.drawText(0, 220, 8421504, "FIRE: WIN   LEFT SOFT KEY: LOSE", 1);
        boolean won = game.keyPressed(65536) != 0;
        if (won || game.keyPressed(131072) != 0) {
            GameScreens.stopPlayback();
            GameScreens.playSfx(0, 7, 0);
            game.endFight(won);
        }
    }
}
