// Stand-in for the Flutter embedding's DartExecutor (a host program no registry serves), the
// messenger plugins register their channels with. There is no Dart side here: invokeMethod plays
// the Dart caller, carrying a method call to the handler registered for the channel and returning
// the reply that handler gave through its Result.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    /** Calls [method] on [channel]; with no handler registered the call is not implemented, as in Dart. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** What the handler answered: a value, an error, or not implemented (null kind: no answer yet). */
    public static final class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            kind = "error";
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if ("success".equals(kind)) return "success: " + value;
            if ("error".equals(kind)) return "error " + errorCode + ": " + errorMessage;
            return String.valueOf(kind);
        }
    }
}
