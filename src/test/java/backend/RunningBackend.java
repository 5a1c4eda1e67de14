package backend;

/**
 * The backend stand-in of the test JVM: started on first use, stopped when the JVM exits. The test
 * runner (AppTestCase.Runner) keeps package backend out of Robolectric's sandboxes, so every test
 * class shares this one server and its state.
 */
public final class RunningBackend {

    private static BackendServer server;

    public static synchronized BackendServer get() {
        if (server == null) {
            BackendServer started = new BackendServer();
            try {
                started.start();
            } catch (Exception e) {
                throw new IllegalStateException("The backend stand-in did not start", e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(started::stop));
            server = started;
        }
        return server;
    }
}
