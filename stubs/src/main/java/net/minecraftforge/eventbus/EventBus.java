/* Stand-in for Forge's EventBus: one bus's listeners, found by event type (typetools resolves a lambda's type as Forge does), run by priority. */
package net.minecraftforge.eventbus;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type))
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
        addListener(priority, receiveCancelled, (Class<T>) type, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        listeners.add(new Listener(eventType, priority, receiveCancelled, e -> consumer.accept((T) e)));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> hit = new ArrayList<>();
        for (Listener l : listeners) if (l.type.isInstance(event)) hit.add(l);
        hit.sort(Comparator.comparing(Listener::priority));     // stable: same priority keeps the order added
        for (Listener l : hit) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            // Only a listener that runs gets its priority set as the phase; Forge's bus steps the
            // phase through every priority, even one with no listeners.
            event.setPhase(l.priority);
            l.call.accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    @Override
    public void register(Object target) {
        // Registering the same object or class again adds its listeners a second time; Forge's bus
        // ignores a target that is already registered.
        boolean statics = target instanceof Class<?>;
        Class<?> c = statics ? (Class<?>) target : target.getClass();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
                if (s == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
                try {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    MethodHandle bound = statics ? h : h.bindTo(target);
                    listeners.add(new Listener(m.getParameterTypes()[0], s.priority(), s.receiveCanceled(), e -> {
                        // A checked exception from the method reaches the caller wrapped in
                        // RuntimeException, whereas Forge's bus lets the original throwable
                        // through.
                        try { bound.invoke(e); } catch (RuntimeException | Error x) { throw x; } catch (Throwable x) { throw new RuntimeException(x); }
                    }));
                } catch (IllegalAccessException x) {
                    throw new IllegalStateException(x);
                }
            }
        }
    }

    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {}
}
