package inlive.cocoa.randomtalk;

import android.app.ProgressDialog;
import android.content.Context;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens and the service: time stamps, number parsing, distances, a
 * loading dialog and the translation request.
 */
public class BBUtil {
	private static final String STAMP = "yyyyMMddHHmmss";
	private static final String SHOWTIME = "HH:mm";
	private static final String TRANSLATE_URL = "http://translate.randomtalk.example/translate";
	
	private ProgressDialog m_loading = null;
	
	public BBUtil() {}
	
	/**
	 * The current time as "yyyyMMddHHmmss".
	 */
	public String now() {
		return new SimpleDateFormat(STAMP).format(new Date());
	}
	
	/**
	 * The current time as shown on a chat row.
	 */
	public String getNowTime() {
		return new SimpleDateFormat(SHOWTIME).format(new Date());
	}
	
	/**
	 * A now() stamp as shown on a chat row; text that is no stamp comes back unchanged.
	 */
	public String parseChangeTime(String stamp) {
		try {
			return new SimpleDateFormat(SHOWTIME).format(new SimpleDateFormat(STAMP).parse(stamp));
		} catch (ParseException e) {
			return stamp;
		}
	}
	
	/**
	 * Whole seconds since the given System time in milliseconds.
	 */
	public long checkAfterSec(long millis) {
		return (System.currentTimeMillis() - millis) / 1000;
	}
	
	/**
	 * Whether data holds s from start to end; false when data is shorter than end.
	 */
	public boolean isEquals(String data, int start, int end, String s) {
		if (data == null || data.length() < end) return false;
		return data.substring(start, end).equals(s);
	}
	
	public int str2integer(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
	
	public double str2double(String str) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Great-circle distance between two positions in degrees, as text such as "12.3km".
	 */
	public String getDistanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dlat = Math.toRadians(lat2 - lat1);
		double dlng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
		double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return String.format(Locale.US, "%.1fkm", km);
	}
	
	public void showLoading(Context context, String message) {
		hideLoading();
		m_loading = ProgressDialog.show(context, "", message, true);
	}
	
	public void hideLoading() {
		try {
			if (m_loading != null) m_loading.dismiss();
		} catch (Exception e) {
		}
		m_loading = null;
	}
	
	/**
	 * The text in the device's language from the translation server, or "" when there is none.
	 */
	public String translate(Context context, String text) {
		try {
			String lang = context.getResources().getConfiguration().locale.getLanguage();
			String data = "to=" + lang + "&q=" + URLEncoder.encode(text, "UTF-8");
			return new HTTPGET(context).Send(TRANSLATE_URL, data).trim();
		} catch (Exception e) {
			return "";
		}
	}
}
