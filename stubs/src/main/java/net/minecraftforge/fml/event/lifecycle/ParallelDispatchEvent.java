/* Stand-in for Forge's ParallelDispatchEvent: a setup event whose enqueued work runs on the main thread after all mods saw it. */
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> queued = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queued.add(() -> {
            try { work.run(); done.complete(null); } catch (RuntimeException e) { done.completeExceptionally(e); throw e; }
        });
        return done;
    }

    /** Runs the enqueued work, in the order it was enqueued (the start, after the event went round). */
    public void runQueued() {
        for (Runnable r : new ArrayList<>(queued)) r.run();
        queued.clear();
    }
}
