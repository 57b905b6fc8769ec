/*
 * Splits a multi-line reply into one ResultMap per line, with a cursor for walking them in order.
 */
package inlive.cocoa.randomtalk;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////////////////
/// @class ResultString
///   @brief 결과메시지 문자열
///////////////////////////////////////////////////////////////////////////////

public class ResultString {
  private String m_strBody = "";
  private ArrayList<ResultMap> m_list = new ArrayList<ResultMap>();
  private int m_nIndex = 0;
  
  public ResultString(){
    m_strBody = "";
    m_nIndex = 0;
  }
  
  public ResultString(String str){
    m_strBody = str;
    m_nIndex = 0;
    Parse(str);
  }
  
  public void Parse(String str){
    m_list.clear();
    String[] arr = str.split("\n");
    
    // split drops trailing empty strings, so this branch is taken only when str is made solely of
    // newlines, such as "\n\n"; "" itself splits into one empty element.
    if(arr.length == 0){
    	ResultMap r = new ResultMap(str);
      m_list.add(r);
    } else {
      for(int i = 0 ; i < arr.length ; i++){
      	// Carriage returns are removed so CRLF replies parse like LF ones.
      	arr[i] = arr[i].replace("\r", "");
      	ResultMap r = new ResultMap(arr[i]);
        m_list.add(r);
      }
    }
  }
  
  public ResultMap Next(){
    // Returns the current row and then advances; returns null once every row has been read.
    return (m_list.size() != 0 && m_nIndex != m_list.size()) ? m_list.get(m_nIndex++) : null;
  }

  public ResultMap Prev(){
    // Steps back before reading, so after Next returned row 0, Prev returns row 0 again and leaves
    // the cursor at 0.
    return (m_nIndex == 0) ? null : m_list.get(--m_nIndex);
  }
  
  public ResultMap Get(int n){
    // Returns null when n is past the end.
    return (m_list.size() <= n) ? null : m_list.get(n);
  }
  
}
