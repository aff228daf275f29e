/* Stand-in for Weather2's particle storm (sandstorm or snowstorm). */
package weather2.weathersystem.storm;

import weather2.weathersystem.WeatherManagerServer;

public class WeatherObjectParticleStorm extends WeatherObject {
    public enum StormType { SANDSTORM, SNOWSTORM }

    private final StormType type;

    public WeatherObjectParticleStorm(WeatherManagerServer manager, StormType type) {
        super(manager);
        this.type = type;
        this.size = 300;
    }

    public StormType getType() {
        return type;
    }
}
