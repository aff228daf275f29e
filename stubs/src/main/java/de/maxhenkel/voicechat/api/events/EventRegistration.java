/* Stand-in for Simple Voice Chat's EventRegistration: where a plugin names the events it listens to. */
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> type, Consumer<T> listener);
}
