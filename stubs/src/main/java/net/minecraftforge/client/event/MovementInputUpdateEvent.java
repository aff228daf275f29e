/* Stand-in for Forge's MovementInputUpdateEvent: the client's movement input each tick. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class MovementInputUpdateEvent extends Event {
}
