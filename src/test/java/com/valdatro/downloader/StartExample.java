/*
 * Runs by hand: it starts MainActivity with DownloadHost and loops until the activity starts
 * another activity. Each round advances the main looper 100 ms and sleeps 100 ms of real time, so
 * the poll and download threads make progress. It builds "[progress%] text" every round and prints
 * it only when it changes, giving one line per screen state. It has no timeout and no assertions.
 */
package com.valdatro.downloader;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdatro.downloader.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The start's example, not part of the test run: the real MainActivity under Robolectric, with
 * DownloadHost as the host's download service. Prints the screen as it changes, then the
 * install intent. Start the stand-in server first (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadHost.class)
public class StartExample {
    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String shown = "";
        // Has no round limit, so if no apk is ever served it runs until stopped by hand.
        while (shadowOf(activity).peekNextStartedActivity() == null) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String screen = "[" + activity.progressSeekBar.getProgress() + "%] " + activity.textView.getText();
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
            }
        }
        // getNextStartedActivity consumes the intent that the loop only peeked at.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        System.out.println("installer: " + installer + " " + installer.getData());
    }
}
