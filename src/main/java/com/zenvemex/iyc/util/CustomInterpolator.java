package com.zenvemex.iyc.util;

import android.view.animation.Interpolator;

/**
 * Ease-in-out curve for the loading spinner: slow at the start and end of each turn.
 */
public class CustomInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0) + 0.5f;
    }
}
