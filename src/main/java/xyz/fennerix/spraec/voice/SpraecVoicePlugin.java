/*
 * Registers Spraec with Simple Voice Chat and connects the library's server lifecycle and voice
 * events to the static handlers in Voice. The started event stores the server API that Voice's
 * horn and throat code checks, and the stopped event clears it again, so those features work only
 * between the two. Distance and microphone events are always listened to, and each handler checks
 * its own config switch.
 */
package xyz.fennerix.spraec.voice;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoiceDistanceEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import xyz.fennerix.spraec.AurenSpraec;

/**
 * Spraec's hook into Simple Voice Chat, found by the library through
 * {@code @ForgeVoicechatPlugin}. The library passes {@link #initialize}
 * the API and hands {@link #registerEvents} the event registration.
 */
@ForgeVoicechatPlugin
public final class SpraecVoicePlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "auren_spraec";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // This only logs; the API passed here is not kept, and Voice gets its server API later
        // from the started event.
        AurenSpraec.LOG.info("[voice] Simple Voice Chat plugin loaded (voice distance {})",
                api.getVoiceChatDistance());
    }

    /**
     * The entity-sound listener is a test tool and is only registered in test mode.
     */
    @Override
    public void registerEvents(EventRegistration events) {
        events.registerEvent(VoicechatServerStartedEvent.class,
                event -> Voice.started(event.getVoicechat()));
        events.registerEvent(VoicechatServerStoppedEvent.class,
                event -> Voice.stopped());
        events.registerEvent(VoiceDistanceEvent.class, Voice::onDistance);
        events.registerEvent(MicrophonePacketEvent.class, Voice::onMicrophone);
        // Entity-sound packets feed Voice's test-mode HEARD record, and outside test mode they are
        // never listened to.
        if (AurenSpraec.TEST) {
            events.registerEvent(EntitySoundPacketEvent.class, Voice::onEntitySound);
        }
    }
}
