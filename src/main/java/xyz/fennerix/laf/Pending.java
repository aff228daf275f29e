/*
 * A small delay queue on the server thread: after() schedules a task a number of server ticks
 * ahead, tick() (called at the end of every server tick) runs whatever has come due, and clear()
 * drops everything when the server stops. Hord uses it to hand over a hoard chest's contents a
 * moment after the chest is opened.
 */
package xyz.fennerix.laf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

final class Pending {
    private Pending() {
    }

    /** A task and the server tick it is due at. */
    private record Task(int due, Runnable run) {
    }

    private static final List<Task> QUEUE = new ArrayList<>();

    /** Runs {@code run} on the server thread once {@code ticks} server ticks have passed. */
    static void after(MinecraftServer server, int ticks, Runnable run) {
        QUEUE.add(new Task(server.m_129921_() + ticks, run));
    }

    /** Runs and removes every task that has come due; a task that throws is logged and dropped. */
    static void tick(MinecraftServer server) {
        if (QUEUE.isEmpty()) return;
        int now = server.m_129921_();
        List<Task> due = new ArrayList<>();
        QUEUE.removeIf(t -> t.due() <= now && due.add(t));
        for (Task t : due) {
            try {
                t.run().run();
            } catch (RuntimeException ex) {
                AurenLaf.LOG.warn("Auren Laf: a delayed task failed", ex);
            }
        }
    }

    /** Drops every waiting task. */
    static void clear() {
        QUEUE.clear();
    }
}
