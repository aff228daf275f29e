/* Stand-in for Minecraft's Attribute (1.20.1, SRG names): a named number with a default, held within its range. */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    /** The description id (attribute.name.<id>). */
    public String descriptionId() { return descriptionId; }

    /** getDefaultValue */
    public double m_22082_() { return defaultValue; }

    /** sanitizeValue */
    public double m_6740_(double value) { return value; }
}
