/* Stand-in for playerAnimator's KeyframeAnimation: a named animation and the JSON it was read from. */
package dev.kosmx.playerAnim.core.data;

import com.google.gson.JsonObject;

public final class KeyframeAnimation {
    private final JsonObject data;
    private final String name;

    public KeyframeAnimation(String name, JsonObject data) {
        this.name = name;
        this.data = data;
    }

    public JsonObject getData() {
        return data;
    }

    public String getName() {
        return name;
    }
}
