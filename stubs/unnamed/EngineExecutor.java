// Stand-in for the Flutter engine's Dart executor: holds the messenger between the host and Dart.
package unnamed;

public final class EngineExecutor {
    public final ChannelMessenger messenger = new ChannelMessenger();
}
