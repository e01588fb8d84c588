// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IoTRunnableHandler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "IoTRunnableHandler");
        t.setDaemon(true);
        return t;
    });
    private final Map<Runnable, List<ScheduledFuture<?>>> pending = new HashMap<>();

    public void post(Runnable r) {
        postDelayed(r, 0);
    }

    public void postDelayed(Runnable r, long ms) {
        synchronized (pending) {
            ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
            self[0] = executor.schedule(() -> {
                synchronized (pending) {
                    List<ScheduledFuture<?>> list = pending.get(r);
                    if (list != null) {
                        list.remove(self[0]);
                        if (list.isEmpty()) {
                            pending.remove(r);
                        }
                    }
                }
                try {
                    r.run();
                } catch (RuntimeException e) {
                    ILogR.E("IoTRunnableHandler", "task failed", e);
                }
            }, Math.max(0, ms), TimeUnit.MILLISECONDS);
            pending.computeIfAbsent(r, k -> new ArrayList<>()).add(self[0]);
        }
    }

    public void removeCallbacks(Runnable r) {
        synchronized (pending) {
            List<ScheduledFuture<?>> list = pending.remove(r);
            if (list != null) {
                for (ScheduledFuture<?> f : list) {
                    f.cancel(false);
                }
            }
        }
    }
}
