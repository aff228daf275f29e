/* Stand-in for Forge's PlaySoundEvent: a sound about to play. */
package net.minecraftforge.client.event.sound;

import net.minecraftforge.eventbus.api.Event;

public class PlaySoundEvent extends Event {
}
