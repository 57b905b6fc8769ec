/*
 * Parses one reply line of "key=value" fields separated by '|' into a map and keeps the raw line.
 * For example, "r=OK|msg=aGk=" gives r to "OK" and msg to "aGk=", since only the first '=' splits.
 */
package inlive.cocoa.randomtalk;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

///////////////////////////////////////////////////////////////////////////////
/// @class ResultMap
///   @brief 결과메시지 매퍼
///////////////////////////////////////////////////////////////////////////////

public class ResultMap {
  private Map<String, String> m_values = new HashMap<String, String>();
  private String m_body;
  
  public ResultMap(){
    m_body = "";
  }
  
  public ResultMap(String str){
    Parse(str);
  }
  
  public void Parse(String str){
    m_body = str;
    m_values.clear();
    // '|' is a regex metacharacter, so it is escaped for split.
    String[] arr = str.split("\\|");
    
    for(int i = 0 ; i < arr.length ; i++){
      int n = arr[i].indexOf("=");
      
      // Fields without '=' or with an empty key are skipped; for a repeated key the last value
      // wins.
      if(n >= 1){
        m_values.put(arr[i].substring(0, n), arr[i].substring(n + 1));
      }
    }
  }
  
  public String Get(String name){
    String result = m_values.get(name);
    // A missing key yields "" rather than null, so callers can chain string calls.
    if(result == null){ result = ""; }
    return result;
  }
  
  public String GetBase64(String name){
    // Decodes the Base64 value with the platform's default charset and strips carriage returns.
    return new String(Base64.decodeBase64(Get(name).getBytes())).replace("\r", "");
  }
  
  public String GetBody(){
    return m_body;
  }
}
