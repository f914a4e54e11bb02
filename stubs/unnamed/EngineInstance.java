// Stand-in for the Flutter engine: holds the executor whose messenger carries the platform channels.
package unnamed;

public final class EngineInstance {
    public final EngineExecutor executor = new EngineExecutor();
}
