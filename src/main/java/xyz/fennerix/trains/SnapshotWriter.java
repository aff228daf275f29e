/*
 * Writes named text files on one background daemon thread, with at most one write in progress per
 * name. submit refuses a name whose write is still running. With changesOnly it also skips content
 * identical to the last successful write, as long as that file still exists. Each write goes to a
 * .part file that is then atomically moved over the target. The pending set and written map are
 * shared by the caller and the worker and guarded by the instance lock.
 */
package xyz.fennerix.trains;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class SnapshotWriter implements AutoCloseable {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> {
                // A daemon thread does not keep the JVM running at shutdown.
                Thread t = new Thread(r, "Auren-Trains");
                t.setDaemon(true);
                return t;
            });
    private final Set<String> pending = new HashSet<>();
    /**
     * Last successfully written content per name. A failed write leaves the old entry, so a later
     * changesOnly submit of the same content still retries.
     */
    private final Map<String, String> written = new HashMap<>();

    synchronized boolean ready(String name) {
        return !executor.isShutdown() && !pending.contains(name);
    }

    synchronized boolean submit(
            Path folder, String name, String content, boolean changesOnly, Consumer<IOException> failed) {
        if (!ready(name)) return false;
        // Checking the file on disk means a deleted file is written again even when its content
        // has not changed.
        if (changesOnly && content.equals(written.get(name)) && Files.isRegularFile(folder.resolve(name)))
            return false;
        pending.add(name);
        executor.execute(() -> {
            try {
                Files.createDirectories(folder);
                // Writing to .part first and then using ATOMIC_MOVE means the target holds either
                // the old or the new content. A filesystem without atomic moves raises an
                // IOException, which goes to failed.
                Path tmp = folder.resolve(name + ".part");
                Files.writeString(tmp, content, StandardCharsets.UTF_8);
                Files.move(
                        tmp,
                        folder.resolve(name),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                synchronized (this) {
                    written.put(name, content);
                }
            } catch (IOException e) {
                // The failure callback runs on the worker thread, not the caller's.
                failed.accept(e);
            } finally {
                synchronized (this) {
                    // Releasing the name in finally frees it after a failure too, so the next
                    // submit can try again.
                    pending.remove(name);
                }
            }
        });
        return true;
    }

    boolean terminated() {
        return executor.isTerminated();
    }

    boolean closed() {
        return executor.isShutdown();
    }

    @Override
    public void close() {
        // Stops accepting submits and waits up to two seconds. A write still running after that
        // keeps going, and terminated reports whether the executor has finished.
        executor.shutdown();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
