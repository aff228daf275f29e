/* Stand-in for Weather2's ConfigSand: the static settings the project writes. */
package weather2.config;

public class ConfigSand {
    public static int Sandstorm_OddsTo1 = 30;
}
