/* Stand-in for Minecraft's CommandSource (1.20.1, SRG names): who runs a command and hears its answers. */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** NULL: hears nothing. */
    CommandSource f_80164_ = new CommandSource() {
        @Override public void m_213846_(Component message) {}
        @Override public boolean m_6102_() { return false; }
        @Override public boolean m_6999_() { return false; }
        @Override public boolean m_7028_() { return false; }
    };

    /** sendSystemMessage */
    void m_213846_(Component message);

    /** shouldInformAdmins */
    boolean m_6102_();

    /** acceptsSuccess */
    boolean m_6999_();

    /** acceptsFailure */
    boolean m_7028_();
}
