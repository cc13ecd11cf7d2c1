// Stand-in for Flutter's BinaryMessenger: one end of a pipe between the native and the Dart side,
// carrying method calls by channel name, with no codec and no threads. The native end is the one
// that the engine makes; its peer is the Dart side's end, and the peer of that is the native one.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface that sends encoded bytes, and this class instead links
 * two ends through peer.
 */
class BinaryMessenger private constructor(other: BinaryMessenger?) {
    constructor() : this(null)

    val peer: BinaryMessenger = other ?: BinaryMessenger(this)

    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}
