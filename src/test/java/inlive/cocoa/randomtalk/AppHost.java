package inlive.cocoa.randomtalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServers;

/**
 * Android's part of running the app: the stand-in servers, a device id, the manifest's
 * permissions, and ServiceManager's bind served by a real RandomTalkService.
 */
public class AppHost {
	private static StubServers s_servers;
	
	public final Application app;
	public final ServiceController<RandomTalkService> service;
	
	public static synchronized StubServers servers() {
		if (s_servers == null) {
			s_servers = new StubServers("kr", 7000);
			try {
				s_servers.start(80);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return s_servers;
	}
	
	public AppHost(String udid) throws Exception {
		servers();
		app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(udid);
		new RandomTalkConfig(app).saveNeedPassword(false);
		
		service = Robolectric.buildService(RandomTalkService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RandomTalkService.class), service.get().onBind(new Intent(IRandomTalkService.class.getName())));
	}
	
	public void close() {
		service.destroy();
	}
	
	/** Runs the main looper until the condition holds; false after ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
	
	/** The activity the app last asked to start, created and resumed. */
	public <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) return null;
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
