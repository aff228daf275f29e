/* Stand-in for Minecraft's Minecraft (1.20.1, SRG names): the client, as the project's client code reads it; it draws nothing. */
package net.minecraft.client;

public class Minecraft {
}
