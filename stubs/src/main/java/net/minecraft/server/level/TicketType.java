/* Stand-in for Minecraft's TicketType (1.20.1, SRG names): a named kind of chunk-loading ticket with an ordering of its keys and a lifespan in ticks. */
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final Comparator<T> comparator;
    private final long lifespan;
    private final String name;

    private TicketType(String name, Comparator<T> comparator, long lifespan) {
        this.name = name;
        this.comparator = comparator;
        this.lifespan = lifespan;
    }

    /** create */
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    /** getComparator */
    public Comparator<T> m_9467_() { return comparator; }

    /** timeout */
    public long m_9469_() { return lifespan; }

    @Override
    public String toString() { return name; }
}
