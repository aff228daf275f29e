/* Stand-in for Minecraft's DisconnectedScreen (1.20.1, SRG names): why the client was disconnected. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    /** reason */
    private final Component f_95988_;
    /** parent */
    private final Screen f_95990_;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.f_95990_ = parent;
        this.f_95988_ = reason;
    }
}
