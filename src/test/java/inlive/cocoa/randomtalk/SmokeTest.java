package inlive.cocoa.randomtalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void launch() throws Exception {
		AppHost host = new AppHost("smoke-1");
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertTrue(AppHost.waitFor(() -> start.isFinishing()));
		RandomTalkMain main = host.next(start, RandomTalkMain.class);
		assertNotNull(main);
		assertTrue(AppHost.waitFor(() -> new RandomTalkConfig(main).getUserid().length() > 0));
		System.out.println("user " + new RandomTalkConfig(main).getUserid());
		host.close();
	}
}
