// Stand-in for the Paper server API (BoardGames host stand-in): base of every event; dispatched by PluginManager.callEvent.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }

    public enum Result { DENY, DEFAULT }
}
