/* Stand-in for Simple Voice Chat's VoicechatApi: the face the mod shows its plugins. */
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
    double getVoiceChatDistance();
}
