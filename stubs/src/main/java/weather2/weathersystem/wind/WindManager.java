/* Stand-in for Weather2's WindManager: the global wind, gusts and the high-wind event as plain state. */
package weather2.weathersystem.wind;

public class WindManager {
    public boolean highWindEvent;
    public boolean lowWindEvent;
    public float windAngleGlobal;
    public float windAngleGust;
    public float windSpeedGlobal;
    public float windSpeedGust;

    public float getWindAngleForClouds() {
        return windAngleGlobal;
    }

    public float getWindSpeedForClouds() {
        return windSpeedGlobal;
    }

    public boolean isHighWindEventActive() {
        return highWindEvent;
    }

    public void startHighWindEvent() {
        highWindEvent = true;
    }

    public void stopLowWindEvent() {
        lowWindEvent = false;
    }
}
