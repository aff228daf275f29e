/* Stand-in for Simple Voice Chat's VoicechatServerStartedEvent: the voice server is up. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class VoicechatServerStartedEvent {
    private final VoicechatServerApi voicechat;

    public VoicechatServerStartedEvent(VoicechatServerApi voicechat) { this.voicechat = voicechat; }

    public VoicechatServerApi getVoicechat() { return voicechat; }
}
