/* Stand-in for GeckoLib's Color: a packed ARGB colour. */
package software.bernie.geckolib.core.object;

public record Color(int argbInt) {
    public static Color ofOpaque(int colour) {
        return new Color(0xFF000000 | colour);
    }

    public int getColor() {
        return argbInt;
    }
}
