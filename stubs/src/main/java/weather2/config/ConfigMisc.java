/* Stand-in for Weather2's ConfigMisc: the static setting the project writes. */
package weather2.config;

public class ConfigMisc {
    public static int Misc_simBoxRadiusCutoff = 1024;
}
