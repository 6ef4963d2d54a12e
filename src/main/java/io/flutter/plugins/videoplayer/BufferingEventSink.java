/*
 * Buffers events until a delegate sink is set, then forwards them in arrival order. Each of a, b
 * and c queues an item and tries to flush at once. With no delegate the queue grows, and
 * setDelegate drains it. Errors are wrapped in ErrorEvent and the end marker in EndOfStream so
 * that flush can replay them to the delegate's b and c.
 */
package io.flutter.plugins.videoplayer;

import java.util.ArrayList;

import v5.d_2;

final class BufferingEventSink implements d_2.b_2 {

    private final ArrayList<Object> pending = new ArrayList<>();
    private boolean closed = false;
    private d_2.b_2 delegate;

    private void enqueue(Object object) {
        if(closed)
            return;
        pending.add(object);
    }

    private void flush() {
        if (delegate == null) {
            return;
        }
        for (Object event : pending) {
            if (event instanceof BufferingEventSink.EndOfStream) {
                delegate.c();
            } else if (event instanceof BufferingEventSink.ErrorEvent) {
                BufferingEventSink.ErrorEvent error = (BufferingEventSink.ErrorEvent) event;
                delegate.b(error.code, error.message, error.details);
            } else {
                delegate.a(event);
            }
        }
        pending.clear();
    }

    @Override
    public void a(Object object) {
        enqueue(object);
        flush();
    }

    @Override
    public void b(String errorCode, String errorMessage, Object errorDetails) {
        enqueue(new ErrorEvent(errorCode, errorMessage, errorDetails));
        flush();
    }

    @Override
    public void c() {
        enqueue(new EndOfStream());
        flush();
        // closed is set only after the marker has been queued. If no delegate is set yet, the
        // marker waits for setDelegate, and any later event is dropped.
        closed = true;
    }

    public void setDelegate(d_2.b_2 delegate) {
        this.delegate = delegate;
        flush();
    }

    static class EndOfStream {}

    private static class ErrorEvent {
        String code;
        String message;
        Object details;

        ErrorEvent(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }

}
