// Stand-in for the Flutter embedding's FlutterEngine (a host program no registry serves): the
// engine only owns the Dart executor that carries channel messages between Dart and the plugins.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
