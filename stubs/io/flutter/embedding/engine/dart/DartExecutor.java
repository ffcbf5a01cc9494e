// Stand-in for Flutter's Android embedding, which no registry here serves: the host of this app.
// The app's end of the messenger; getDart() is the Dart side's end, for an example or a test:
// what one end sends reaches the handler registered under that channel on the other.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final DartExecutor other;

    public DartExecutor() {
        other = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor other) {
        this.other = other;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public DartExecutor getDart() {
        return other;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = other.handlers.get(channel);
        // Runs the handler and its reply on the sender's thread before send returns; in Flutter,
        // messages cross to Dart asynchronously.
        if (handler != null) handler.onMessage(message, reply -> { if (callback != null) callback.reply(reply); });
        else if (callback != null) callback.reply(null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }
}
