// Stand-in for Flutter's Android embedding, which no registry here serves: the host of this app.
// A reply is a list: [result] for success, [code, message, details] for an error; null when
// nothing handled the call.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
            handler.onMethodCall((MethodCall) message, new Result() {
                public void success(Object result) { reply.reply(Collections.singletonList(result)); }
                public void error(String code, String message, Object details) { reply.reply(Arrays.asList(code, message, details)); }
                public void notImplemented() { reply.reply(null); }
            }));
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> {
            List<?> r = (List<?>) reply;
            // Unlike Flutter, which allows a null callback, a null one fails here when the reply
            // comes.
            if (r == null) callback.notImplemented();
            else if (r.size() == 1) callback.success(r.get(0));
            else callback.error((String) r.get(0), (String) r.get(1), r.get(2));
        });
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
