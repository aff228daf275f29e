/* Stand-in for Minecraft's Potion (1.20.1, SRG names): a kind of brewed potion, by name. */
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;

    public Potion(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
