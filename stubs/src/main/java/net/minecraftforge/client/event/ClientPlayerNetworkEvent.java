/* Stand-in for Forge's ClientPlayerNetworkEvent: the client's player joining or leaving a server. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
}
