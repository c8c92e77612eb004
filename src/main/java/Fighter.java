/** A fighter of a match: player1 is the player's, player2 the opponent. */
final class Fighter {
    byte id;     // 0..11, in the order of the names in GameScreens.updateGame
    byte flags;  // bit 0: the alternate colour
    int special; // non-zero: an arcade run is under way, so the select screen skips the player's pick
    int state;   // 1 the player, 0 the computer
}
