/*
 * Runs one HostProbeCallable on its own daemon thread, bounds it by a fixed 12000 ms wait and
 * turns every failure into a ProbeOutcome kind. The result goes into a shared array slot under a
 * shared lock, and then the shared latch is counted down, which is how HostProber.probeHosts
 * collects results.
 */
package app.diagnostics;

import app.base.SentryProxy;

import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class HostProbeRunnable implements Runnable {

    public final SentryProxy config;
    public final String host;
    public final int timeoutMs;
    public final int index;
    public final Object lock;
    public final ProbeOutcome[] results;
    public final CountDownLatch done;

    public HostProbeRunnable(
            SentryProxy config,
            String host,
            int index,
            Object lock,
            ProbeOutcome[] results,
            CountDownLatch done
    ) {
        this.config = config;
        this.host = host;
        this.timeoutMs = 12000;
        this.index = index;
        this.lock = lock;
        this.results = results;
        this.done = done;
    }

    @Override
    public final void run() {
        // The probe runs on its own daemon thread so it can be abandoned on timeout.
        FutureTask<ProbeOutcome> task =
                new FutureTask<>(new HostProbeCallable(config, host, timeoutMs));
        // The thread name carries the host's index, matching its result slot.
        Thread t = new Thread(task, "shell-bg-io-" + index);
        t.setDaemon(true);
        t.start();

        long startNs = System.nanoTime();
        ProbeOutcome r;
        try {
            // A SocketTimeoutException thrown inside the call arrives as an ExecutionException
            // cause and is reported as "timeout"; any other failure is reported as "network".
            r = task.get(timeoutMs, TimeUnit.MILLISECONDS);
            if (r == null) {
                r = ProbeOutcome.of(HostProber.elapsedMillis(startNs), "network");
            }
        } catch (TimeoutException e) {
            task.cancel(true);
            // A timeout records the full 12000 ms, not the measured time.
            r = ProbeOutcome.of(timeoutMs, "timeout");
        } catch (ExecutionException e) {
            String kind = (e.getCause() instanceof SocketTimeoutException)
                    ? "timeout" : "network";
            r = ProbeOutcome.of(HostProber.elapsedMillis(startNs), kind);
        } catch (InterruptedException e) {
            task.cancel(true);
            // Restores the interrupt flag so that the thread's owner can still see it.
            Thread.currentThread().interrupt();
            r = ProbeOutcome.of(HostProber.elapsedMillis(startNs), "cancelled");
        }

        synchronized (lock) {
            results[index] = r;
        }
        // The slot is written before the countdown, so a thread whose await returns after the
        // count reaches zero finds every slot filled.
        done.countDown();
    }
}
