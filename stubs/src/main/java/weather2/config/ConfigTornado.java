/* Stand-in for Weather2's ConfigTornado: the static setting the project writes. */
package weather2.config;

public class ConfigTornado {
    public static boolean Storm_Tornado_aimAtPlayerOnSpawn = true;
}
