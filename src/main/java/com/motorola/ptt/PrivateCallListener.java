package com.motorola.ptt;

/**
 * Implemented by the private call screen: the on-screen PTT button and the PTT key press (down)
 * and release (up) the floor through these.
 */
public interface PrivateCallListener {
    public void onPttDown();

    public void onPttUp();
}
