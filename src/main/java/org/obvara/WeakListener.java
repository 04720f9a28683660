package org.obvara;

import java.lang.ref.WeakReference;

/** Listens on a hub for a clock without keeping the clock alive. */
class WeakListener {

    private final EventHub hub;
    private final WeakReference<WindowClock> clock;

    WeakListener(long key, EventHub hub, WindowClock clock) {
        this.hub = hub;
        this.clock = new WeakReference<>(clock);
    }
}
