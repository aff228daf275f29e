/* Stand-in for FTB Teams' TeamProperty: a named team setting with a default. */
package dev.ftb.mods.ftbteams.api.property;

public record TeamProperty<T>(String id, T defaultValue) {
}
