/*
 * Counts down, sends the remaining time as text to a TextListener on each tick, and calls onClear
 * when the countdown ends.
 */
package com.tortedex.beqbe.helpers;

import android.os.CountDownTimer;

import com.tortedex.beqbe.itemtouch.TextListener;

public class JoystickCountdownTimer extends CountDownTimer {

    private TextListener listener;

    public JoystickCountdownTimer(long millisInFuture, long countDownInterval, TextListener listener) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onFinish(){
        listener.onClear();
    }

    @Override
    public void onTick(long millisUntilFinished){

        // Whole seconds left, zero-padded below 10 s and prefixed with "00:"; for example, 9500 ms
        // gives "00:09" and 25000 ms gives "00:25".
        String sec = String.valueOf(millisUntilFinished / 1000);
        String min = "00:";
        if (millisUntilFinished < 10000) {
            sec = "0" + sec;
        }

        sec = min + sec;
        listener.onTextSubmitted(sec);

    }
}
