// Stand-in for the GeneratedPluginRegistrant that the Flutter tool writes: this app uses no
// plugins, so there is nothing to register.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {}
}
