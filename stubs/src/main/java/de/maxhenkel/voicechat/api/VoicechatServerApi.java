/* Stand-in for Simple Voice Chat's VoicechatServerApi: the running voice server's face (channels, encoders, connections). */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatServerApi extends VoicechatApi {
    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    OpusEncoder createEncoder();

    Entity fromEntity(Object entity);

    VoicechatConnection getConnectionOf(UUID player);
}
