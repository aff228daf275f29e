/* Stand-in for Weather2's StormObject: the storm fields and stages the project reads and writes, as plain state. */
package weather2.weathersystem.storm;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import weather2.weathersystem.WeatherManagerServer;

/**
 * Nothing here ticks, so water, precipitation and intensity stages change only when the project
 * sets them; Weather2's storms grow and decay each tick.
 */
public class StormObject extends WeatherObject {
    public static final int STATE_FORMING = 4;
    public static final int STATE_HAIL = 3;
    public static final int STATE_HIGHWIND = 2;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_STAGE1 = 5;
    public static final int STATE_STAGE5 = 9;
    public static final int STATE_THUNDER = 1;
    public static final int TYPE_LAND = 0;
    public static final int TYPE_WATER = 1;
    /** Cloud layer heights. */
    public static final List<Integer> layers = List.of(200, 350, 500);

    public boolean angleIsOverridden;
    public float angleMovementTornadoOverride;
    public boolean attrib_precipitation;
    public boolean hasStormPeaked;
    public boolean isFirenado;
    public boolean isRealStorm;
    public int layer;
    public int levelCurIntensityStage = STATE_NORMAL;
    public int levelStormIntensityMax = STATE_NORMAL;
    public float levelTemperature = 0.8f;
    public int levelWater;
    public String spawnerUUID = "";
    public int stormType = TYPE_LAND;
    public float tempAngleFormingTornado;

    public StormObject(WeatherManagerServer manager) {
        super(manager);
    }

    /** A fresh cloud: no rain yet. */
    public void initFirstTime() {
        levelWater = 0;
        attrib_precipitation = false;
    }

    /** Makes the cloud a real storm: raining, thundering, able to grow to its max stage. */
    public void initRealStorm(Player player, Level level) {
        isRealStorm = true;
        attrib_precipitation = true;
        levelWater = 1000;
        levelCurIntensityStage = STATE_THUNDER;
        levelStormIntensityMax = Math.max(levelStormIntensityMax, STATE_THUNDER);
    }

    public boolean isCloudlessStorm() {
        return !isRealStorm && levelWater <= 0;
    }

    public boolean isPrecipitating() {
        return attrib_precipitation;
    }

    public boolean isRealStorm() {
        return isRealStorm;
    }
}
