package inlive.cocoa.randomtalk;

/**
 * Plain holder for one chat row; every string starts empty.
 */
public class ChatBody {
	public String m_seq = "";
	public String m_code = "";
	public String m_midx = "";
	public String m_userid = "";
	public String m_type = "";
	public String m_contents = "";
	public String m_translate = "";
	public String m_url = "";
	public String m_thmurl = "";
	public String m_lat = "";
	public String m_lng = "";
	public String m_time = "";
	public String m_gender = "";
	public ChatBody() {}
}
