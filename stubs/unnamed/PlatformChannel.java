// Stand-in for Flutter's method channel: a named channel on the engine's messenger.
package unnamed;

public final class PlatformChannel {
    public interface CallHandler {
        void onCall(ChannelCall call, ChannelResult result);
    }

    private final ChannelMessenger messenger;
    private final String name;

    public PlatformChannel(ChannelMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setCallHandler(CallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Calls the other end's handler on this channel; without one, the result is not implemented. */
    public void invoke(String method, Object arguments, ChannelResult result) {
        messenger.send(name, new ChannelCall(method, arguments), result);
    }

    /** This channel at the Dart end of the engine: the way in for a run or a test to play the Dart side. */
    public PlatformChannel dartSide() {
        return new PlatformChannel(messenger.peer, name);
    }
}
