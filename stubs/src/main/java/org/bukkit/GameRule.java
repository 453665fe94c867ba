// Stand-in for Bukkit's GameRule (no registry here serves the API): the rules the code sets.
package org.bukkit;

public final class GameRule<T> {

    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>();
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>();
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>();

    private GameRule() {
    }
}
