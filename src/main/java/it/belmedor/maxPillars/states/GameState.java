/*
 * Five game phases, declared in order from waiting through to endgame.
 */
package it.belmedor.maxPillars.states;

public enum GameState {
    WAITING,
    CREATING,
    STARTING,
    PLAYING,
    ENDGAME
}
