package v5;

import java.util.Arrays;

/**
 * Stand-in for Flutter's EventChannel. Dart's "listen" and "cancel" messages on the channel reach
 * the stream handler; events go back on the same channel: an event as it is, an error as the list
 * [code, message, details], the end of the stream as null.
 */
public class d_2 {
    private final c_2 messenger;
    private final String name;

    public d_2(c_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        // This sink sends on every call, even after c(), while Flutter's drops events after the
        // end of the stream.
        b_2 sink = new b_2() {
            @Override
            public void a(Object event) {
                messenger.send(name, event, null);
            }

            @Override
            public void b(String code, String message, Object details) {
                messenger.send(name, Arrays.asList(code, message, details), null);
            }

            @Override
            public void c() {
                messenger.send(name, null, null);
            }
        };
        messenger.setMessageHandler(name, (message, reply) -> {
            if ("listen".equals(message)) {
                // The arguments are always null here, while Flutter passes the decoded listen
                // arguments.
                handler.onListen(null, sink);
            } else if ("cancel".equals(message)) {
                handler.onCancel(null);
            }
            reply.reply(null);
        });
    }

    /** Stand-in for EventChannel.EventSink: a success, b error, c end of stream. */
    public interface b_2 {
        void a(Object event);

        void b(String errorCode, String errorMessage, Object errorDetails);

        void c();
    }

    public interface StreamHandler {
        void onListen(Object arguments, b_2 events);

        void onCancel(Object arguments);
    }
}
