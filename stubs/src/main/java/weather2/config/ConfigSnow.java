/* Stand-in for Weather2's ConfigSnow: the static settings the project writes. */
package weather2.config;

public class ConfigSnow {
    public static int Snowstorm_OddsTo1 = 30;
    public static int Snowstorm_Snow_Block_Max_Height = 5;
    public static int Snowstorm_Snow_Buildup_LoopAmountBase = 800;
    public static int Snowstorm_TimeBetweenInTicks = 72000;
}
