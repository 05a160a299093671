// Stand-in for the Bukkit API: the members that RenroFen calls, plus the constructor and the two
// getters with which the console host fires the event and reads its outcome.
package org.bukkit.event.player;

import java.net.InetAddress;

public class AsyncPlayerPreLoginEvent {

    public enum Result { ALLOWED, KICK_BANNED }

    private final String name;
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String message = "";

    public AsyncPlayerPreLoginEvent(String name, InetAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() { return name; }
    public InetAddress getAddress() { return address; }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public Result getLoginResult() { return result; }
    public String getKickMessage() { return message; }
}
