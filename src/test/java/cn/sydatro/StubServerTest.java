package cn.sydatro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import loader.ApiRequester;
import stubserver.StubServer;

/** Base of the tests that drive the app against the stub server (api.server points at it). */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
		System.setProperty("api.server", server.url());
	}

	/** The request queue outlives a test: answers still on their way must not reach the next test's screens. */
	@Before
	public void dropPendingRequests() {
		ApiRequester.cancelAll();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("api.server");
	}

	/** Runs the main looper until the condition holds (Volley delivers there), failing after ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
