/* Stand-in for Minecraft's Tuple (1.20.1, SRG names): a pair of values. */
package net.minecraft.util;

public class Tuple<A, B> {
    private A a;
    private B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    /** getA */
    public A m_14418_() { return a; }

    /** getB */
    public B m_14419_() { return b; }
}
