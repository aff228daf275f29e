/* Stand-in for Forge's ViewportEvent: the camera, field of view and fog. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ViewportEvent extends Event {
}
