/* Stand-in for Simple Voice Chat's VoicechatServerStoppedEvent: the voice server is down. */
package de.maxhenkel.voicechat.api.events;

public class VoicechatServerStoppedEvent {
}
