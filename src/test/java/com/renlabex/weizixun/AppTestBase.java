package com.renlabex.weizixun;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.renlabex.weizixun.dbservice.DBHelper;
import com.renlabex.weizixun.fragment.MenuLeftFragment;
import com.renlabex.weizixun.utils.SharedPreferencesUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ReplacementServer;

/**
 * Runs the app under Robolectric with the JVM's proxy pointed at the replacement server from
 * stubs/, started on a free loopback port.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {
	protected static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Each test gets a new database: the shared helper is dropped. */
	@Before
	public void newDatabase() throws Exception {
		Field instance = DBHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			((DBHelper) instance.get(null)).close();
		}
		instance.set(null, null);
		exitStatus = null;
		threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/** The threads alive when the test began. */
	private Set<Thread> threadsBefore;

	/**
	 * Waits for the weather requests that the drawer started and hands their replies over, so that
	 * none of them reaches the next test.
	 */
	@After
	public void finishWeatherRequests() throws Exception {
		waitFor(() -> !weatherRequestRunning());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The drawer starts its requests with new Thread(Runnable), named Thread-N; one that has just
	 * started shows no frames yet, so such a new thread without frames counts too.
	 */
	private boolean weatherRequestRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getValue().length == 0 && thread.getKey().getName().startsWith("Thread-")
					&& !threadsBefore.contains(thread.getKey())) {
				return true;
			}
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith(MenuLeftFragment.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** The status of the app's last System.exit, which is trapped so that the tests go on. */
	protected static Integer exitStatus;

	@SuppressWarnings("removal")
	@BeforeClass
	public static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	@SuppressWarnings("removal")
	@AfterClass
	public static void releaseExit() {
		System.setSecurityManager(null);
	}

	/** Puts a file in the image cache and sets AUTOCLEARCACHE to 1, so that leaving clears it. */
	protected static File cachedImageToClear() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File cached = new File(context.getExternalCacheDir(), "images/1");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		SharedPreferencesUtil.saveInteger(context, "AUTOCLEARCACHE", "autoclearcache", 1);
		return cached;
	}

	/** Takes the device's network away. */
	protected static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Runs the main looper until the condition holds, at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 10_000_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
