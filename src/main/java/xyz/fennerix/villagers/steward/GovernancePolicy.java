/*
 * Holds the level-2 cap as pure functions of a self-governing flag, so the rule can be checked
 * without a colony or server.
 */
package xyz.fennerix.villagers.steward;

/** Pure self-governance policy. */
public final class GovernancePolicy {
    private GovernancePolicy() {}

    /** The highest buildable level for a colony. */
    public static int maximum(boolean selfGoverning, int nativeMaximum) {
        return selfGoverning ? Math.min(2, nativeMaximum) : nativeMaximum;
    }

    public static boolean allows(boolean selfGoverning, int target) {
        // A self-governing colony passes targets of 2 or less and is refused at 3 and above; any
        // other colony passes every target.
        return !selfGoverning || target <= 2;
    }
}
