package inlive.cocoa.randomtalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;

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
	
	/** Registers this device's user the way RandomTalkMain does, and saves the id. */
	public String login(String udid) throws Exception {
		String id = register(udid);
		new RandomTalkConfig(app).saveUserid(id);
		return id;
	}
	
	/** The service as ServiceManager sees it once bound. */
	public IRandomTalkService binder() {
		return IRandomTalkService.Stub.asInterface(service.get().onBind(null));
	}
	
	public boolean isLogin() {
		try {
			return binder().i_islogin();
		} catch (Exception e) {
			return false;
		}
	}
	
	/** Waits until logged in and every reply to what was sent before has been handled. */
	public void settle() throws Exception {
		final boolean[] answered = new boolean[1];
		IRandomTalkServiceCallback callback = new IRandomTalkServiceCallback.Stub() {
			public void onReady() {
			}
			public void receiveMessage(int sender, String message) {
				if (message.startsWith("OK GETUSERCOUNT")) answered[0] = true;
			}
			public void resultSendDirectMessage(String message) {
			}
			public void receiveDirectMessage(String message) {
			}
		};
		waitFor(() -> isLogin());
		binder().registerCallback(callback);
		binder().i_send("getrtalkusercount|mkey=GETUSERCOUNT", 0);
		waitFor(() -> answered[0]);
		binder().unregisterCallback(callback);
	}
	
	/** A user id from the registration server, new or known for this device. */
	public static String register(String udid) throws Exception {
		servers();
		String body = new String(new URL("http://api.randomtalk.example/BIN/register_user.cgi?udid=" + udid).openStream().readAllBytes());
		int n = body.indexOf("id=");
		if (n != -1) return body.substring(n + 3).trim();
		return body.substring(body.indexOf("REGSTERED_") + 10, body.indexOf("|"));
	}
	
	/** Another user, speaking the chat protocol on its own socket. */
	public static class Peer {
		public final String id;
		private final Socket socket;
		private final Writer out;
		private final List<String> lines = new ArrayList<String>();
		
		public Peer(String udid) throws Exception {
			id = register(udid);
			socket = new Socket(StubServers.CHAT_HOST, 7000);
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Thread reader = new Thread() {
				public void run() {
					try {
						String line;
						while ((line = in.readLine()) != null) {
							synchronized (lines) {
								lines.add(line);
							}
						}
					} catch (Exception e) {
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			send("auth|mkey=AUTH|id=" + id + "|agent=|force=1");
			await("limit=0");
		}
		
		public void close() throws Exception {
			socket.close();
		}
		
		public void send(String line) throws Exception {
			out.write(line + "\r\n");
			out.flush();
		}
		
		/** The first line received that holds the text, taking it and those before; null after ten seconds. */
		public String await(String text) {
			final String[] found = new String[1];
			waitFor(() -> {
				synchronized (lines) {
					for (int i = 0; i < lines.size(); i++) {
						if (lines.get(i).contains(text)) {
							found[0] = lines.get(i);
							lines.subList(0, i + 1).clear();
							return true;
						}
					}
				}
				return false;
			});
			return found[0];
		}
	}
	
	/** Opens the screen's gallery menu item and answers with a new picture, as the gallery would. */
	public static void pickPicture(Activity screen, int menuItem) throws Exception {
		File picture = new File(screen.getCacheDir(), "picture.png");
		Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
		Uri uri = Uri.parse("content://gallery.example/images/1");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList("_id", "_data"));
		cursor.setResults(new Object[][] {{1, picture.getAbsolutePath()}});
		shadowOf(screen.getContentResolver()).setCursor(uri, cursor);
		screen.onContextItemSelected(new RoboMenuItem(menuItem));
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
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
