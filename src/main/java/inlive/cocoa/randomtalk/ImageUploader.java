/*
 * Turns a local image into resized JPEG or PNG copies, uploads them by multipart HTTP POST and
 * reports results through the Handler given at construction. imageUpload and profileImageUpload
 * post show and hide loading actions to that handler and do the file work and network calls on a
 * new background thread. A successful imageUpload stores the returned URLs in m_url and m_thmurl
 * before sending message 500. profileImageUpload sends 501 or 502. The make methods return null on
 * any failure, and each upload clears both URL fields at the start, so overlapping uploads share
 * them.
 */
package inlive.cocoa.randomtalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUploader {
    private final Context m_context;
    private Handler m_handler;
    private BBUtil m_util;
    private RandomTalkConfig m_config;
    /**
     * These are the what codes of messages sent to m_handler, and the handler's code must use the
     * same numbers.
     */
    private final int IMAGE_UPLOADED = 500;
    private final int IMAGE_UPLOADOK = 501;
    private final int IMAGE_UPLOADFAIL = 502;
    /**
     * Set on the background thread just before IMAGE_UPLOADED is sent, and left empty when an
     * image upload fails.
     */
    public String m_url = "";
    public String m_thmurl = "";
    
    public ImageUploader(Context context, Handler handler) {
	m_context = context;
	m_handler = handler;
	m_util = new BBUtil();
	m_config = new RandomTalkConfig(m_context);
    }
    
    /**
     * Only shrinks images wider than 400 and keeps the aspect ratio. For example, 1200x900 gives
     * di 3.0 and a 400x300 result, while 300x500 is kept as it is. It writes a quality-50 JPEG
     * into the cache dir. An unreadable path makes decodeFile return null, and the resulting
     * exception is caught so the method returns null.
     */
    public File makeUploadImageResize(String path){
    	File save = null;
		Bitmap temp;
		
		
		try{
			temp = BitmapFactory.decodeFile(path);  
			int img_width = temp.getWidth();
			int img_height = temp.getHeight();
			float width, height, di;
			Bitmap resize = null;

			// Resize the bitmap to 400 x auto
			if( img_width > 400 )
			{
				width = 400;
				di = (float) img_width / width;
				height = (float) img_height / di;
				// Casting to int truncates: 1000x333 gives di 2.5, height 133.2 and a 400x133
				// bitmap.
				resize = Bitmap.createScaledBitmap(temp, (int)width, (int)height, true);
			}else{
				resize = temp;
			}
			save = File.createTempFile(m_config.getUserid() + String.valueOf(
		    		     System.currentTimeMillis()), ".JPG", m_context.getCacheDir()); 
			FileOutputStream out = new FileOutputStream(save);
			resize.compress(Bitmap.CompressFormat.JPEG, 50, out);
			
			out.flush();
			out.close();
			return save;
		}catch(Exception e){
			save = null;
		}
		return save;
    }
    
    /**
     * Works like makeUploadImageResize but always keeps the decoded size, writing a quality-50
     * JPEG temp file or returning null on failure.
     */
    public File makeUploadImage(String path){
    	File save = null;
		Bitmap temp;
		
		
		try{
			temp = BitmapFactory.decodeFile(path);  
			
			save = File.createTempFile(m_config.getUserid() + String.valueOf(
		    		     System.currentTimeMillis()), ".JPG", m_context.getCacheDir()); 
			FileOutputStream out = new FileOutputStream(save);
			temp.compress(Bitmap.CompressFormat.JPEG, 50, out);
			
			out.flush();
			out.close();
			return save;
		}catch(Exception e){
			save = null;
		}
		return save;
    }
    
    /**
     * Always scales to width 158, enlarging or shrinking as needed. For example, 316x200 gives di
     * 2.0 and a 158x100 result. A decode failure only surfaces inside the try, where the null
     * bitmap causes an exception and null is returned. PNG output ignores the quality value.
     */
    public File makeThumbnail(String path){
    	File save = null;
		Bitmap temp = null;
		
		temp = BitmapFactory.decodeFile(path);  
		
		int width = 158;
		try{
			
			int img_width = temp.getWidth();
			int img_height = temp.getHeight();
			int height;
			float di;
			Bitmap resize = null;
	
			di = (float) img_width / width;
			// A very wide image truncates to height 0, as with 1600x1 giving 0, and then
			// createScaledBitmap throws, so the method returns null.
			height = (int)((float) img_height / di);
			
			resize = Bitmap.createScaledBitmap(temp, width, height, true);
	 
			save = File.createTempFile(m_config.getUserid() + String.valueOf(
	    		     System.currentTimeMillis()), ".THM", m_context.getCacheDir());
			FileOutputStream out = new FileOutputStream(save);
			resize.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			out.flush();
			out.close();
			return save;
		}catch(Exception e){
			save = null;
		}
		return save;
    }
    
    /**
     * Scales like makeThumbnail, but writes a quality-100 JPEG to a fixed per-user path on
     * external storage and replaces any earlier file there.
     */
    public File makeProfileThumbnail(String path){
    	File save = null;
		Bitmap temp = null;
		
		temp = BitmapFactory.decodeFile(path);  
		
		int width = 158;
		try{
			
			int img_width = temp.getWidth();
			int img_height = temp.getHeight();
			int height;
			float di;
			Bitmap resize = null;
	
			di = (float) img_width / width;
			height = (int)((float) img_height / di);
			
			resize = Bitmap.createScaledBitmap(temp, width, height, true);
	
			String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/randomtalk/";
			save = new File(rootPath, m_config.getUserid() + ".JPG");
			
			// Delete this file if already exist.
			
			if( save.exists()){
				save.delete();
			}
			
			// If createNewFile returns false, the File is still returned but nothing new is
			// written to it.
			if( save.createNewFile()){
				FileOutputStream out = new FileOutputStream(save);
				resize.compress(Bitmap.CompressFormat.JPEG, 100, out);
			
				out.flush();
				out.close();
			}
			
			return save;
		}catch(Exception e){
			save = null;
		}
		return save;
    }

    /**
     * Resizes the image and makes a thumbnail, then uploads the image and, only if that returned
     * something, the thumbnail. It deletes both temp files, hides the loading UI, and sends
     * IMAGE_UPLOADED only when both responses start with "http". Every failure path just hides the
     * loading UI and sends no message.
     */
    public void imageUpload(final String strPath){
    	m_url = "";
    	m_thmurl = "";
    	// Posting runs the loading UI on the handler's thread instead of this caller's or the
    	// worker's.
    	m_handler.post(new Runnable() {
            @Override
	     public void run() {
	     	m_util.showLoading(m_context, m_context.getString(R.string.wait_upload));
	     }			    	
		});

    	final Thread thread = new Thread() {
            @Override
            public void run() {
            	
            	File file_image = makeUploadImageResize(strPath);
            	File file_thumbnail = makeThumbnail(strPath);
            	
            	String strUrl = "";
            	String strThmUrl = "";
            	if((file_image == null) || (file_thumbnail == null)){
            		m_handler.post(new Runnable() {
            			@Override
    			     public void run() {
            				m_util.hideLoading();
    			     }			    	
    				});
            		return;
            	}else{
            		// These temp files are removed once uploaded, or when the VM exits normally.
            		file_image.deleteOnExit();
            		file_thumbnail.deleteOnExit();
            		
            		strUrl = FileUpload(file_image.getAbsolutePath(), m_context.getString(R.string.url_imageupload));
            		if(!strUrl.equals("")){
            			// When the image upload returned "", this is skipped and strThmUrl stays
            			// "", which fails the check below.
            			strThmUrl = FileUpload(file_thumbnail.getAbsolutePath(), m_context.getString(R.string.url_imageupload));
            		}
            		file_image.delete();
            		file_thumbnail.delete();
            		m_handler.post(new Runnable() {
            			@Override
    			     public void run() {
            				m_util.hideLoading();
    			     }			    	
    				});
            		// Any response body that is not a URL, such as error text, counts as failure,
            		// and m_url and m_thmurl stay empty.
            		if( strUrl.equals("") || strThmUrl.equals("") 
            				|| !strUrl.startsWith("http") 
            				|| !strThmUrl.startsWith("http"))
            			return;
            	}
            	// The fields are assigned before the message is sent, so they already hold the new
            	// URLs when it is queued.
            	m_url = strUrl;
            	m_thmurl = strThmUrl;
            	Message msg = m_handler.obtainMessage(IMAGE_UPLOADED);
                msg.obj = "OK";
                m_handler.sendMessage(msg);
            }
        };
        thread.start();
    }
 
    
    /**
     * Uploads the file at strPath unchanged to the profile endpoint. A body starting with "OK"
     * sends IMAGE_UPLOADOK, and anything else, including "" after an error, sends IMAGE_UPLOADFAIL
     * with the body as obj. The URL fields are cleared but never set on this path.
     */
    public void profileImageUpload(final String strPath){
    	m_url = "";
    	m_thmurl = "";
    	m_handler.post(new Runnable() {
            @Override
	     public void run() {
	     	m_util.showLoading(m_context, m_context.getString(R.string.wait_upload));
	     }			    	
		});

    	final Thread thread = new Thread() {
            @Override
            public void run() {
            	
            	String strResult = FileUpload(strPath, m_context.getString(R.string.url_profileimageupload));
            	m_handler.post(new Runnable() {
        			@Override
			     public void run() {
        				m_util.hideLoading();
			     }			    	
				});
            	if( strResult.equals("") || !strResult.startsWith("OK")){
                	Message msg = m_handler.obtainMessage(IMAGE_UPLOADFAIL);
                    msg.obj = strResult;
                    m_handler.sendMessage(msg);
            	}else{
            		Message msg = m_handler.obtainMessage(IMAGE_UPLOADOK);
                    msg.obj = "OK";
                    m_handler.sendMessage(msg);
            	}
            }
        };
        thread.start();
    }
    
    /**
     * path is the local file and strUrl the endpoint. Returns the response body with its lines
     * joined without breaks, or "" when there is no entity or on any exception.
     */
    public String FileUpload(String path, String strUrl ){
    	// result changes only after the whole body has been read, so an exception midway never
    	// returns a partial body.
    	String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			
		    HttpPost httpost = new HttpPost(strUrl);
		    MultipartEntity mpEntity = new MultipartEntity();
		    File f = new File(path); 
		    // The server receives the file as the single multipart field "userfile".
		    mpEntity.addPart("userfile", new FileBody(f));
		    httpost.setEntity(mpEntity);
		
		    // execute blocks until the response arrives, which is why both callers run this on a
		    // background thread.
		    HttpResponse response = httpclient.execute(httpost);
		    if(null != mpEntity) { 
		    	mpEntity.consumeContent(); 
		    }
		   
		    StringBuilder sb;
	    
		    sb = new StringBuilder();
		    HttpEntity entity = response.getEntity();
	        if (entity != null) {
	            BufferedReader input = null;
	            try {
	                input = new BufferedReader(
	                    new InputStreamReader(entity.getContent()));
	                String res = "";
	                while ( (res = input.readLine()) != null ) {
	                    sb.append(res);
	                }
	                    
	            } catch (IOException ioe) {
	                throw ioe;
	            } catch (RuntimeException rte) {
	                // Aborting releases the connection before the exception is rethrown to the
	                // outer catch, which returns "".
	                httpost.abort();
	                throw rte;
	            } finally {
	                if (input != null) {
	                	input.close();
	                }
	            }
	            result = sb.toString();
	        }else{
	        	return "";
	        }
		}catch(Exception e){
			return result;
		}
		return result;
}
}
