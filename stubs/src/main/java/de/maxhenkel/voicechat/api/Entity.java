/* Stand-in for Simple Voice Chat's Entity: a Minecraft entity as the voice API sees it. */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Entity {
    Object getEntity();

    UUID getUuid();
}
