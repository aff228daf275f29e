/* Stand-in for Forge's InputEvent: keys and mouse buttons. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
}
