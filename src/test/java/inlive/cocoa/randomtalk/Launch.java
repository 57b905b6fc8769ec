package inlive.cocoa.randomtalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as a user would: the launcher activity Start, then the screens the
 * app opens itself, printing what each one shows. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost("launch-device");
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		show(start);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		AppHost.waitFor(() -> start.isFinishing());
		RandomTalkMain main = host.next(start, RandomTalkMain.class);
		if (main == null) {
			System.out.println("No answer from the country server: the app closed.");
			return;
		}
		AppHost.waitFor(() -> host.isLogin());
		show(main);
		for (String tag : new String[] {"tab1", "tab2", "tab3"}) {
			print(shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getIndicatorAsView());
		}
		// Android starts a tab's activity inside the tab host; this host starts each one.
		for (String tag : new String[] {"tab1", "tab2", "tab3"}) {
			Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
			Activity tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			long end = System.currentTimeMillis() + 1000;
			AppHost.waitFor(() -> System.currentTimeMillis() > end);
			show(tab);
		}
		host.close();
	}
	
	static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}
	
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) print(((ViewGroup)view).getChildAt(i));
		}
	}
}
