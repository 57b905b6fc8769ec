/*
 * Sends GET requests to a page with a query string appended as given, and reads the whole response
 * body as text. The three-argument Send shows a progress dialog and runs the request on a new
 * thread. It reports through the caller's Handler: what 1 with the body, 0 when that message
 * cannot be sent, or -1 for a non-200 status or a connection error, and it dismisses the dialog
 * through m_handler on these paths. The two-argument Send blocks the calling thread and returns
 * the body, or an empty string on the failures it catches.
 */
package inlive.cocoa.randomtalk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class HTTPGET {
	private Context m_context = null;	
	/** 타임아웃 ms */
    private static final int TIME_OUT_CONNECTION = 10000;
    /**
     * Connect and read are each limited to 10000 ms. Running past either raises a
     * SocketTimeoutException, which is handled like any other I/O error.
     */
    private static final int TIME_OUT_SOCKET = 10000;
    
	/**
	 * 핸들러
	 */
	private Handler m_handler = new Handler() {
    	// Does nothing itself. The field exists to post dialog dismissals to the thread that built
    	// this object, which must have a Looper.
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    	};
    };
    
    /**
     * 생성자
     * @param context
     */
    public HTTPGET(Context context) {	
    	m_context = context;
    }
    
    /**
	 * 서버에 데이터를 전송한다.
	 * 통신시 프로그레스 표시용
	 * @param page
	 * @param data
	 * @param handler
	 */
	public void Send(final String page, final String data,final Handler handler) {
		
		// 응답대기 표시기.
		final ProgressDialog dlgProgress = ProgressDialog.show(m_context, "", m_context.getString(R.string.wait_request), true);
		
		// Must be called on the UI thread, since the dialog is shown before the thread starts. The
		// caller's handler receives the outcome on its own thread.
		Thread th = new Thread() {
			public void run() {
				String strResult = "";
				URL url = null;
				try {
					// url
					url = new URL( page + "?" +data);
					// 접속 시도
					URLConnection conn = url.openConnection();
					conn.setConnectTimeout(TIME_OUT_CONNECTION);
					conn.setReadTimeout(TIME_OUT_SOCKET);
					// 메소드 설정
					conn.setRequestProperty("METHOD", "GET");
					HttpURLConnection urlConn = (HttpURLConnection) conn;
					// Only HTTP 200 counts as success. Any other status leaves the try block and
					// takes the -1 path below.
					if ( urlConn.getResponseCode() == HttpURLConnection.HTTP_OK )
					{
						// 접속 핸들 클리어
						m_handler.post(new Runnable()
						{
							public void run() {
								dlgProgress.dismiss();								
							}
						});
						// 응답 데이터 기록
						InputStream is = urlConn.getInputStream();
						StringBuffer strBuf = new StringBuffer();
						String   str    = "";
						
						//데이터 처리 시작           
						BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
						
						// readLine drops each line ending and a "\n" is appended, so a body
						// "a\r\nb" arrives as "a\nb\n".
						while( (str = br.readLine() ) != null )
						{
							strBuf.append(str + "\n");
						}            
						br.close();
						//인터넷 자원에서 변환된 스트링을 넣어줌...           
						strResult = strBuf.toString();
												
						try
						{
							Message message = handler.obtainMessage(1, strResult);
							handler.sendMessage(message);
						}
						catch (Exception e)
						{
							// what 0 tells the handler that the body could not be delivered.
							Message message = handler.obtainMessage(0);
							handler.sendMessage(message);
						}
						return;
					}
				} catch (MalformedURLException e) {
					// 접속 실패
				} catch (IOException e) {
					// 접속 실패
				} 
				// 접속 실패				
				// 접속 핸들 클리어
				m_handler.post(new Runnable()
				{
					public void run() {
						dlgProgress.dismiss();
					}
				});	
				// -1 covers malformed URLs, unknown hosts, timeouts and non-200 statuses alike.
				Message message = handler.obtainMessage(-1);
				handler.sendMessage(message);
			}
		};
		th.start();
	}	
	
	/**
	 * 서버에 데이터를 전송하고 응답을 반환한다.
	 * @param page
	 * @param data
	 * @return 응답 문자열, 실패시 빈 문자열
	 */
	public String Send(String page, String data) {
		String strResult = "";
		URL url = null;
		try {
			// url
			url = new URL( page + "?" +data);
			// 접속 시도
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(TIME_OUT_CONNECTION);
			conn.setReadTimeout(TIME_OUT_SOCKET);
			// 메소드 설정
			conn.setRequestProperty("METHOD", "GET");
			HttpURLConnection urlConn = (HttpURLConnection) conn;
			// A non-200 status returns the empty string without logging anything.
			if ( urlConn.getResponseCode() == HttpURLConnection.HTTP_OK )
			{
				// 응답 데이터 기록				
				InputStream is = urlConn.getInputStream();
				StringBuffer strBuf = new StringBuffer();
				String   str    = "";
					           
				BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
				
				while( (str = br.readLine() ) != null )
				{
					strBuf.append(str + "\n");
				}            
				br.close();
				
				strResult = strBuf.toString();											
			}
		} catch (UnknownHostException e) {
			//	Invalid Address
			Log.e(getClass().getSimpleName(), "" + e);
		} catch (MalformedURLException e) {
			// URL
			Log.e(getClass().getSimpleName(), "" + e);
		} catch (IOException e) {
			// 접속 실패
			Log.e(getClass().getSimpleName(), "" + e);
		}
		return strResult;
	}
}
