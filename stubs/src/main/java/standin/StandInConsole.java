// Stand-in for the server console (org.bukkit.command.ConsoleCommandSender): has every permission, keeps what it is sent.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    StandInConsole() {}

    @Override public void sendMessage(String message) {
        messages.add(message);
        for (Consumer<String> l : listeners) l.accept(message);
    }
    /** Messages the console received so far (a snapshot). */
    public List<String> messages() { return List.copyOf(messages); }
    public void clearMessages() { messages.clear(); }
    /** Gets each message as it arrives (e.g. to print it). */
    public void onMessage(Consumer<String> listener) { listeners.add(listener); }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
}
