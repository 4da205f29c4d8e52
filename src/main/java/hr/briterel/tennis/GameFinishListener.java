/*
 * Receives whether the player won when a game ends.
 */
package hr.briterel.tennis;

public interface GameFinishListener {
    public void gameFinished(boolean won);
}
