/*
 * Shows progress without letting the user move it: the bar is disabled, not clickable and not
 * focusable. Its own touch listener returns true, consuming every touch before SeekBar handles it,
 * so progress changes only through setProgress from code. Every constructor chains to the
 * three-argument one with the platform seekBarStyle, so every path gets the same lockout.
 */
package com.valdatro.downloader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * 描述 进度下载条
 */
public class ProgressSeekBar extends AppCompatSeekBar implements View.OnTouchListener {

    public ProgressSeekBar(Context context) {
        this(context, null);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(false);
        setEnabled(false);
        setFocusable(false);
        setOnTouchListener(this);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
