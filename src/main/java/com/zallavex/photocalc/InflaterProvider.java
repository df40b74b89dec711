/*
 * Hands out a LayoutInflater and offers a reset call.
 */
package com.zallavex.photocalc;

import android.view.LayoutInflater;

public interface InflaterProvider {
    LayoutInflater getInflater();
    void reset();
}
