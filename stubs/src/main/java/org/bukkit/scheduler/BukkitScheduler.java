// Stand-in for the Paper server API (BoardGames host stand-in): tick-driven tasks. Sync tasks run in Server.tick() in submission order;
// async tasks run on a thread pool and tick() first waits for those submitted before it.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in Scheduler Async #" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private int nextId = 1;

    /** Stand-in constructor; the server owns its scheduler. */
    public BukkitScheduler(Server server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getName() + " generated an exception while executing task " + id, t);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        synchronized (tasks) {
            Task t = new Task(nextId++, plugin, task, sync, server.getCurrentTick() + Math.max(delay, 1), period);
            tasks.add(t);
            return t;
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(period, 1));
    }

    /** Starts on the thread pool at once. */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        Task t;
        synchronized (tasks) {
            t = new Task(nextId++, plugin, task, false, server.getCurrentTick(), -1);
        }
        submit(t);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (t.owner == plugin) {
                    t.cancelled = true;
                    it.remove();
                }
            }
        }
    }

    private void submit(Task t) {
        synchronized (running) {
            running.add(async.submit(() -> {
                if (!t.cancelled) t.run();
            }));
        }
    }

    /** Stand-in: waits for every async task submitted so far to finish. */
    public void awaitAsyncStandIn() {
        List<Future<?>> snapshot;
        synchronized (running) {
            snapshot = new ArrayList<>(running);
        }
        for (Future<?> f : snapshot) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                server.recordErrorStandIn(e.getCause());
            }
        }
        synchronized (running) {
            running.removeAll(snapshot);
        }
    }

    /** Stand-in: runs (sync) or submits (async) every task due at this tick, in submission order. */
    public void runDueStandIn(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task t : tasks) if (t.nextRun <= tick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            synchronized (tasks) {
                if (t.period > 0) t.nextRun = tick + t.period;
                else tasks.remove(t);
            }
            if (t.sync) t.run();
            else submit(t);
        }
    }
}
