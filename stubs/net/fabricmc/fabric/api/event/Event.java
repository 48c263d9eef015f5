// Stand-in for Fabric API's Event, not its code: the listeners registered for one event.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        this.listeners.add(listener);
    }

    /**
     * Fabric's Event offers invoker(), not this list.
     */
    public List<T> listeners() {
        return this.listeners;
    }
}
