package v5;

/**
 * Stand-in for Flutter's BinaryMessenger, implemented by the host. Messages cross it decoded (maps,
 * lists, strings, numbers, booleans, null); the engine's byte encoding is not rebuilt.
 */
public interface c_2 {
    /** Sends a message to Dart; the reply, if any, arrives through the callback. */
    void send(String channel, Object message, BinaryReply callback);

    /** Registers the handler of messages from Dart on a channel; null unregisters it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
