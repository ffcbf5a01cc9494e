// Stand-in for Flutter's Android embedding, which no registry here serves: the host of this app.
// Messages travel in-process as objects, not as encoded ByteBuffers.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends to the handler registered under this channel on the other end. */
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
