/* Stand-in for Weather2's ConfigStorm: the static settings the project writes. */
package weather2.config;

public class ConfigStorm {
    public static int Player_Storm_Deadly_TimeBetweenInTicks = 72000;
    public static int Player_Storm_Deadly_TimeBetweenInTicks_Land_Based = 72000;
    public static int Server_Storm_Deadly_TimeBetweenInTicks = 72000;
    public static int Server_Storm_Deadly_TimeBetweenInTicks_Land_Based = 72000;
    public static int Storm_HailPerTick = 10;
    public static int Storm_OddsTo1OfHighWindWaterSpout = 150;
    public static int Storm_Rain_OddsTo1 = 150;
}
