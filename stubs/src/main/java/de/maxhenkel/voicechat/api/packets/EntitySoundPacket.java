/* Stand-in for Simple Voice Chat's EntitySoundPacket: one frame of voice sent from an entity to a listener. */
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public record EntitySoundPacket(float getDistance, UUID getEntityUuid, byte[] getOpusEncodedData, boolean isWhispering) {
}
