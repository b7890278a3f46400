/*
 * Runs Condition.call on the Handler's thread after delay seconds, then every duration seconds
 * until it returns false. For example, delay 0.5 and duration 2 give 500 ms, then 2000 ms between
 * calls. new Handler() binds to the calling thread's Looper, so the caller must have one.
 */
package app.download.core.util;

import android.os.Handler;

public class RepeatTimer {
   public static Handler start(final Condition c, float delay, float duration) {
        final long durationM = (long) (1000 * duration);
        final Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!c.call()) {
                    return;
                }
                h.postDelayed(this, durationM);
            }
        };
        h.postDelayed(r, (long) (1000 * delay));
        return h;
    }

    public interface Condition {
        boolean call();
    }
}
