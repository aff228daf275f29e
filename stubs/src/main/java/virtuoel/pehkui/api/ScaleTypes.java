/* Stand-in for Pehkui's ScaleTypes: the scale types the project reads, each a plain ScaleType. */
package virtuoel.pehkui.api;

/**
 * Each type here keeps its own data with no modifiers; in Pehkui a type's scale also goes through
 * its modifiers, such as the base scale.
 */
public final class ScaleTypes {
    public static final ScaleType BLOCK_REACH = new ScaleType();
    public static final ScaleType ENTITY_REACH = new ScaleType();
    public static final ScaleType HEIGHT = new ScaleType();
    public static final ScaleType JUMP_HEIGHT = new ScaleType();
    public static final ScaleType MINING_SPEED = new ScaleType();
    public static final ScaleType MODEL_HEIGHT = new ScaleType();
    public static final ScaleType MODEL_WIDTH = new ScaleType();
    public static final ScaleType STEP_HEIGHT = new ScaleType();
    public static final ScaleType THIRD_PERSON = new ScaleType();
    public static final ScaleType WIDTH = new ScaleType();

    private ScaleTypes() {
    }
}
