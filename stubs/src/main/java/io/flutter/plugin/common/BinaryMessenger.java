// Stand-in for the Flutter embedding's BinaryMessenger (a host program no registry serves): where
// a channel's handler is registered. Messages are carried as method calls, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
