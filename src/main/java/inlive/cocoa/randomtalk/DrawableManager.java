/*
 * Loads images from URLs into Drawables and keeps the downloaded bytes in files, so a URL with a
 * map entry or a stored file is not fetched again. fetchDrawable tries get first. get looks in
 * fileMap, and then, when saveLocal has turned on local storage, for a file under the local
 * folder. On a miss, fetch downloads the image over HTTP, writes the file, records it in fileMap
 * and decodes it. fetchDrawableOnThread runs that lookup on a new thread and passes the result
 * through a Handler to an ImageView and the parent Handler. Call saveLocal before fetching, since
 * the paths it sets decide where files are read and written.
 */
package inlive.cocoa.randomtalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 드로어블 객체를 관리한다.
 */
public class DrawableManager {
	/**
	 * Maps each URL string to the File holding its downloaded bytes. Only files are cached, so
	 * every hit decodes the file again into a new Drawable. Synchronized, since download threads
	 * fill it while the UI thread reads it.
	 */
	private final Map<String, File> fileMap;
	private Context            m_context = null;
	/**
	 * The message code used both for the internal download-done message and for the message
	 * forwarded to the parent Handler, whose obj is the Drawable.
	 */
	private final int          IMAGE_DOWNLOAD_END = 1010;
	private Handler            m_parent           = null;
    /**
     * Set by saveLocal. When true, images are named after the URL or store_fn and kept in m_path,
     * so get can find them on disk even when fileMap has no entry.
     */
    private boolean            m_saveLocal        = false;
    private String             m_localFolder      = "";
    /**
     * The external storage root plus the folder name, and m_temp is its temp subfolder. Both stay
     * empty until saveLocal gets a non-empty folder, and an empty m_temp makes fetch put temporary
     * files in the app cache folder.
     */
    private String             m_path             = "";
    private String             m_temp             = "";
    
    public DrawableManager(Context context, Handler parent) { 
        m_context = context;
        m_parent = parent;
        fileMap = Collections.synchronizedMap(new HashMap<String, File>());
    }     
        
    /**
     * 로컬에 파일을 저장하게 한다.
     * @param bool
     * @param localfolder
     */
    public boolean saveLocal(boolean bool, String localfolder){
    	// The flag is set even when localfolder is empty; then the paths keep their earlier values
    	// and true is returned. For "cocoa" the paths become <external root>/cocoa and <external
    	// root>/cocoa/temp, and the result tells whether both folders exist afterwards.
    	boolean ret = true;
    	m_saveLocal = bool;    	
    	if(!localfolder.equals("")){    		
    		m_localFolder = localfolder;
    		m_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + m_localFolder;
    		m_temp = m_path + "/temp";    		
    		ret = makeFolder();
    	}    	
    	return ret;
    }
    
    /**
     * 폴더를 생성한다.
     */
    public boolean makeFolder(){
    	// Creates the folder and then its temp subfolder, skipping the second when the first
    	// cannot be made. Returns false if either fails, and true when no folder is set.
    	boolean ret =  true;
    	if(!m_localFolder.equals("")){
    		File folder = new File(m_path);
    		File tempFolder = null;
    		if(!folder.exists()) {
    			if(!folder.mkdirs()){
    				ret = false;
    			}
    		}
    		if(ret){
	    		tempFolder = new File(m_temp);
				if(!tempFolder.exists()){
					if(!tempFolder.mkdirs()){
						ret = false;
	    			}    				
	    		}
    		}
    	}    	
		return ret;
    }
    
    /**
     * urlstring의 드로어블 객체를 가져온다.
     * @param urlString
     */
    public Drawable fetchDrawable(String urlString) {
        Drawable drawable = null;
        
        // An empty URL gives null without touching the cache or the network.
        if(urlString.equals("")) return drawable;
        
        drawable = this.get(urlString, "");
        
    	// The network is used only when no cached file was found. Any failure there, including a
    	// URL with no dot, gives null instead of an exception.
    	if(drawable == null)
            try {
            	drawable = this.fetch(urlString, "");
			} catch (MalformedURLException e) {
				
			} catch (IOException e) {
				
			} catch (Exception e) {
				
			}
        
        return drawable;        
    }
      
    /**
     * urlstring of drawable object for store to file name
     * @param urlString
     */
    public Drawable fetchDrawable(String urlString, String store_fn) {
        Drawable drawable = null;
        
        if(urlString.equals("")) return drawable;
        
        // store_fn names the stored file in place of the last URL segment, both when looking it up
        // and when saving it.
        drawable = this.get(urlString, store_fn);
        
    	if(drawable == null)
            try {
            	drawable = this.fetch(urlString, store_fn);
			} catch (MalformedURLException e) {
				
			} catch (IOException e) {
				
			} catch (Exception e) {
				
			}
        
        return drawable;        
    }
    
	public File getFile(String urlString) 
	{
		return getFile(urlString, "");
	}
    
    /**
	 * urlstring에 해당하는 객체를 가져온다.
	 * @param urlString
	 * @return 객체가 없으면 null을 반환한다.
	 */
    public File getFile(String urlString, String store_fn) 
    {
    	File file = null;    	
        try{
	        if(fileMap.containsKey(urlString)){     
	        	file = fileMap.get(urlString);
	        }
	        else if(m_saveLocal){       
	    		if(store_fn.equals("")) {
	                file = new File(m_path, urlString.substring(urlString.lastIndexOf("/") ));	    			
	    		}   
	    		else
	        		file = new File(m_path, store_fn);
	        }	        
	        // A file that no longer exists gives null, and so does a URL with no slash, whose
	        // substring throws.
	        if(file != null && file.exists())
	        	return file;
        }
        catch (Exception ex)
        {
        }
        return null;
    }
    
	public Drawable get(String urlString) 
	{
		return get(urlString, "");
	}
	
	/**
	 * urlstring에 해당하는 객체를 가져온다.
	 * @param urlString
	 * @return 객체가 없으면 null을 반환한다.
	 */
    public Drawable get(String urlString, String store_fn) { 
    	
    	File file = null;
    	try{
	        // A map hit is decoded again on every call. If the file has vanished, the
	        // FileNotFoundException falls through to null, so fetchDrawable downloads the image
	        // again and replaces the entry.
	        if(fileMap.containsKey(urlString)){     
	        	file = fileMap.get(urlString);
	        	if(file != null){
		        	try {
						return this.toDrawable(new FileInputStream(file));
					} catch (FileNotFoundException e) {
					}
	        	}
	        }
	        else if(m_saveLocal){       
	    		if(store_fn.equals("")) {
	                file = new File(m_path, urlString.substring(urlString.lastIndexOf("/") ));	    			
	    		}   
	    		else
	        		file = new File(m_path, store_fn);

	    		// Only existing files are added to the map, so later lookups of this URL take the
	    		// map branch.
	    		if(file.exists()){
	    			fileMap.put(urlString, file); // 해쉬에 등록한다.
	    			try {
	    				return this.toDrawable(new FileInputStream(file));
					} catch (FileNotFoundException e) {
					}
	    		}
	        }
    	}
    	catch (Exception ex)
    	{
    		
    	}
        return null;
    }
     
    public Drawable toDrawable(Bitmap bit)
    {
    	// Data that could not be decoded gives no drawable.
    	if(bit == null) return null;
    	return new BitmapDrawable(bit);
    }
    
    public Drawable toDrawable(InputStream is)
    {
    	// decodeStream returns null for data it cannot decode. The stream is closed afterwards.
    	Bitmap img = BitmapFactory.decodeStream(is);
    	try {
    		is.close();
    	} catch (IOException e) {
    	}
    	return this.toDrawable(img);
    }

    public void fetchDrawableOnThread(String urlString, ImageView imageView) {
    	this.fetchDrawableOnThread(urlString, imageView, "");
    }

    public void fetchDrawableOnThread(String urlString, ImageView imageView, String store_fn) {
    	if(urlString.equals(""))
    		return;
    	
    	// A cached image is shown at once, but the thread still starts. Its fetchDrawable hits the
    	// same cache, so the view is set a second time with a newly decoded Drawable.
    	Drawable ex = get(urlString, store_fn);
    	if(ex != null && imageView != null){
    		imageView.setImageDrawable(ex);
    	}
    	
        // Created on the calling thread, which needs a Looper. handleMessage runs on that thread,
        // so the ImageView is updated there and not on the download thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message_receive) {
            	if(imageView != null){
            		imageView.setImageDrawable((Drawable) message_receive.obj);
            	}
            	if(m_parent != null)
	            {
	    			Message msg_post = m_parent.obtainMessage(IMAGE_DOWNLOAD_END, message_receive.obj );
	    			m_parent.sendMessage(msg_post);
	            }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                Drawable drawable = fetchDrawable(urlString, store_fn);

                // Nothing is posted when loading fails, so neither the view nor the parent is told
                // about a failed download.
                if(drawable != null){
	                Message message = handler.obtainMessage(IMAGE_DOWNLOAD_END, drawable);
	                handler.sendMessage(message);
                }
            }
        };
        thread.start();	    
    }

    private Drawable fetch(String urlString, String store_fn) throws MalformedURLException, IOException {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet request = null;
        try {
            // Spaces and pipes are percent-encoded because HttpGet rejects them in a URI: "a
            // b|c.png" becomes "a%20b%7Cc.png". Other invalid characters still make HttpGet throw
            // IllegalArgumentException, which gives null.
            String url = urlString.replace(" ", "%20").replace("|", "%7C");
            request = new HttpGet(url);
        } catch (IllegalArgumentException e1) {
            return null;
        } 
        
        HttpResponse response;
		try {
			response = httpclient.execute(request);
		
	        Drawable bit = null;	        
	        // Any status other than 200 skips the body and ends in null.
	        if(response.getStatusLine().getStatusCode() != 200){
	        
	        } else {
	        	
	            response.getEntity().getContentType();
	            String ext = "TMP";
	            ext = urlString.substring(urlString.lastIndexOf("."));
	            if(ext.length() > 4) ext = "TMP";
	            File file = null;
	            if(m_saveLocal)
	            {
		    		if(store_fn.equals("")) {
		    			// Without a name, the last URL segment including its slash is used,
		    			// matching the name get builds for the same URL.
		    			store_fn = urlString.substring(urlString.lastIndexOf("/"));
		    		}
	            	file = new File(m_path, store_fn);
	            	FileOutputStream out = new FileOutputStream(file);
	            	try {
	            		response.getEntity().writeTo(out);
	            	} catch (IOException e) {
	            		// A partly written file would later be found by get and served as the image.
	            		file.delete();
	            		throw e;
	            	} finally {
	            		out.close();
	            	}
	            	// The entry is added only after the file is fully written, so get never
	            	// decodes a half-written file through the map.
	            	fileMap.put(urlString, file);
	            }
	            else{
		    		if(store_fn.equals("")) {
		    			// The timestamp is longer than the three-character minimum prefix that
		    			// createTempFile needs. createTempFile adds its own random part to the
		    			// name.
		    			store_fn = String.valueOf(System.currentTimeMillis());
		    		}	            	
	            	// The suffix has no separator added: ".png" gives a name like "p123.png",
	            	// while "TMP" gives "p123TMP". Without a folder from saveLocal the app's
	            	// cache folder holds the file.
	            	file = File.createTempFile(store_fn, ext, m_temp.equals("") ? m_context.getCacheDir() : new File(m_temp));
	            	// Temporary files are removed when the VM exits normally, so map entries that
	            	// point at them are useful only within that process.
	            	file.deleteOnExit();
	            	FileOutputStream out = new FileOutputStream(file);
	            	try {
	            		response.getEntity().writeTo(out);
	            	} finally {
	            		out.close();
	            	}
	            	fileMap.put(urlString, file);
	            }
				try {
					// The image is decoded from the stored file, not from the response, and a null
					// from undecodable data is returned as is.
					bit = this.toDrawable( new FileInputStream(file) );
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	            return bit;
	        }
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// Reached for non-200 responses and for protocol or I/O errors, including the IOException
		// rethrown after a failed local write.
		return null;
    }
}
