// Stand-in for Fabric's Event: listeners kept in registration order, fired by the stand-in launchers.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    // host side
    public List<T> listeners() { return listeners; }
}
