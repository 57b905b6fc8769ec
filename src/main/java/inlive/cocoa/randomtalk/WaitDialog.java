/*
 * Shows an indeterminate progress dialog with the wait_request text, then dismisses it on a
 * Handler after the given delay.
 */
package inlive.cocoa.randomtalk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * A wait dialog that closes itself after the given milliseconds.
 */
public class WaitDialog {
	private final Context m_context;
	/**
	 * A no-argument Handler binds to the creating thread's Looper, so each dismissal runs on that
	 * thread.
	 */
	private final Handler m_handler = new Handler();
	
	public WaitDialog(Context context) {
		m_context = context;
	}
	
	public void Show(int millis) {
		final ProgressDialog dlg = ProgressDialog.show(m_context, "", m_context.getString(R.string.wait_request), true);
		m_handler.postDelayed(new Runnable() {
			public void run() {
				try {
					dlg.dismiss();
				} catch (Exception e) {
				}
			}
		}, millis);
	}
}
