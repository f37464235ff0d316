/*
 * Starts the replacement server on the first call and gives every later caller the same store,
 * ignoring the port they pass.
 */
package server;

import java.io.File;
import java.io.IOException;

/**
 * The replacement server, started once for the whole test JVM (EVitoTestRunner keeps this package
 * out of the Robolectric sandboxes) on the port the app's config strings name.
 */
public final class TestServer {
	private static ReplacementServer server;

	public static synchronized Store store(int port) throws IOException {
		if (server == null)
			server = ReplacementServer.start(port, new File("stubs/server/data.json"));
		return server.store;
	}
}
