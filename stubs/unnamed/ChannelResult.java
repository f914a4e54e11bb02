// Stand-in for Flutter's method-call result: the reply to one call.
package unnamed;

public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
