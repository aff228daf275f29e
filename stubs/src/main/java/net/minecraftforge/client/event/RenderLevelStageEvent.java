/* Stand-in for Forge's RenderLevelStageEvent: a stage of drawing the level. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
}
