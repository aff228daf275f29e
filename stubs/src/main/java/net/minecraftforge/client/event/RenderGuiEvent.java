/* Stand-in for Forge's RenderGuiEvent: the HUD being drawn. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderGuiEvent extends Event {
}
