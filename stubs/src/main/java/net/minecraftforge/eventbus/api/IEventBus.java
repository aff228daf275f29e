/* Stand-in for Forge's IEventBus: listeners added by lambda, method reference or @SubscribeEvent, and post. */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    /** Runs the event through its listeners; true when it ends cancelled. */
    boolean post(Event event);

    /** A class: its static @SubscribeEvent methods; an object: its instance ones. */
    void register(Object target);
}
