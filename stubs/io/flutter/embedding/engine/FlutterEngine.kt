// Stand-in for Flutter's FlutterEngine: runs no Dart code, only holds the DartExecutor whose
// messenger the Dart side (the README's example, the tests) speaks on.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Needs no Context and loads no Dart, unlike Flutter's engine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
