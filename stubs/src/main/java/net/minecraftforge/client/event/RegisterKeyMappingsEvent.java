/* Stand-in for Forge's RegisterKeyMappingsEvent: a client run's mods register their key mappings. */
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping key) { registered.add(key); }

    /** What the mods registered. */
    public List<KeyMapping> registered() { return registered; }
}
