/* Stand-in for Create's CarriageBogey: a bogey and its two wheel points on the track. */
package com.simibubi.create.content.trains.entity;

import net.createmod.catnip.data.Couple;

public class CarriageBogey {
    public Couple<TravellingPoint> points;

    public CarriageBogey(TravellingPoint leading, TravellingPoint trailing) {
        this.points = Couple.create(leading, trailing);
    }

    public TravellingPoint leading() {
        return points.getFirst();
    }

    public TravellingPoint trailing() {
        return points.getSecond();
    }
}
