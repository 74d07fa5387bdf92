package com.github.tallanex.vigil;

/**
 * A callback observer of connectivity transitions.
 */
@FunctionalInterface
public interface ConnectivityListener {
    /**
     * Called once for every transition between states.
     *
     * @param event the transition
     */
    void onConnectivityChanged(ConnectivityEvent event);
}
