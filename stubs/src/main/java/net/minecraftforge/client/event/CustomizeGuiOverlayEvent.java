/* Stand-in for Forge's CustomizeGuiOverlayEvent: HUD parts about to be drawn. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class CustomizeGuiOverlayEvent extends Event {
}
