/*
 * Checks that a user drag leaves ProgressSeekBar's progress unchanged. The bar is laid out 400 px
 * wide, set to 10 and enabled, and a down, move and up sequence near its right end must still
 * leave the progress at 10.
 */
package com.valdatro.downloader.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressSeekBarTest {
    @Test
    public void ignoresADragEvenWhenEnabled() {
        ProgressSeekBar bar = new ProgressSeekBar(RuntimeEnvironment.getApplication());
        bar.layout(0, 0, 400, 50);
        bar.setProgress(10);
        bar.setEnabled(true);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // x 380 of 400 is far from where a value of 10 would be, so any touch handling that
            // moved the value would fail the assert.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 380, 25, 0));
        }
        assertEquals(10, bar.getProgress());
    }
}
