/*
 * Public entry that starts the Recruits hiring hook by calling RecruitsHook.init.
 */
package xyz.fennerix.villagers.fyrd;

public final class Hooks {
    private Hooks() {}

    public static void recruits() { RecruitsHook.init(); }
}
