/* Stand-in for Minecraft's DamageType (1.20.1, SRG names): a kind of harm, named by its message id. */
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_) {
/* Stand-in for Minecraft's DamageType (1.20.1, SRG names): a kind of harm, named by its death-message id. */
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_, float f_268719_) {
    public DamageType(String msgId) { this(msgId, 0.1f); }

    /** msgId */
    public String f_268677_() { return f_268677_; }
}
