// Stand-in for the Flutter engine's binary messenger. One end is the host's, its peer the Dart
// side's: a call sent on a channel from one end reaches the handler set on that channel at the other.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class ChannelMessenger {
    final Map<String, PlatformChannel.CallHandler> handlers = new HashMap<>();
    final ChannelMessenger peer;

    public ChannelMessenger() {
        peer = new ChannelMessenger(this);
    }

    private ChannelMessenger(ChannelMessenger peer) {
        this.peer = peer;
    }

    // The result is null where the caller wants no reply.
    void send(String channel, ChannelCall call, ChannelResult result) {
        PlatformChannel.CallHandler handler = peer.handlers.get(channel);
        if (handler != null) {
            handler.onCall(call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
