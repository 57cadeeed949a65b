/*
 * Fetches one URL with an HTTP GET on a background thread and hands the body, as bytes, or the
 * failure to a DownloadManagerResult together with a caller-supplied object that is passed back
 * unchanged. The constructor only creates the thread; startDownload starts it, and run then builds
 * a client, sends the request, accepts only status 200 and reads the body to its end. When started
 * through startDownload, the callbacks run on the download thread, not the caller's, and each
 * handled failure ends run after a single onDownloadFailed call.
 */
package com.mellera.android.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public class DownloadManager implements Runnable
{
	/**
	 * Both methods receive the original URL and the user parameter, so one listener can serve
	 * several downloads.
	 */
	public interface DownloadManagerResult
	{
		public void onDownloadCompleted(String URL, byte[] content, Object userParam);
		public void onDownloadFailed(String URL, Exception e, Object userParam);
	}

	private final String TAG = "Miroid.DownloadManager";
	private Thread thread_;
	private String targetUrl_ = null;
	private Object userParam_ = null; 
	private DownloadManagerResult result_;
	
	/**
	 * Nothing is fetched here; the thread runs this object's run method once startDownload is
	 * called.
	 */
	public DownloadManager(String targetUrl, DownloadManagerResult result, Object userParam)
	{
		thread_ = null;
		targetUrl_ = targetUrl;
		userParam_ = userParam;
		result_ = result;
		thread_ = new Thread(this);
	}
	
	/**
	 * A thread can be started only once, so a second call on the same instance throws
	 * IllegalThreadStateException; create a new DownloadManager for each download.
	 */
	public void startDownload()
	{
		thread_.start();
	}
		
	/**
	 * Registers plain http on port 80 and https on 443 with a thread-safe connection manager,
	 * HTTP/1.1 and a UTF-8 content charset. If building any of that throws, a default client with
	 * library settings is returned instead.
	 */
	public HttpClient getNewHttpClient() 
	{
		DefaultHttpClient result;
	    try 
	    {
	    	SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	    	sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	    	      
	    	HttpParams params = new BasicHttpParams();
	    	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    	HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	    	SchemeRegistry registry = new SchemeRegistry();
	    	registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    	registry.register(new Scheme("https", sf, 443));

	    	ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	    	result =  new DefaultHttpClient(ccm, params);
	    } 
	    catch (Exception e) 
	    {
	    	result =  new DefaultHttpClient();
	    }
	    
	    return result;
	}	
	
	public void run()
	{
		ByteArrayBuffer baf = new ByteArrayBuffer(2048);

		android.util.Log.i(TAG, "Target URL: " + this.targetUrl_);

    	HttpClient httpclient = getNewHttpClient();
		HttpGet httpget = new HttpGet(this.targetUrl_);
		HttpResponse response;
		StatusLine status;
		try 
		{
			response = httpclient.execute(httpget);
		} 
		catch (ClientProtocolException e) 
		{
			Log.w(TAG, "Download URL content (" + this.targetUrl_ + ") failed. Exception message: " + e.getMessage() + ".");
			result_.onDownloadFailed(this.targetUrl_, e, this.userParam_);
			return;
		} 
		catch (IOException e) 
		{
			Log.w(TAG, "Download URL content (" + this.targetUrl_ + ") failed. Exception message: " + e.getMessage() + ".");
			result_.onDownloadFailed(this.targetUrl_, e, this.userParam_);
			return;
		}

		status = response.getStatusLine();
		// Any status other than 200 is reported as a failure whose exception message carries the
		// status line's string form.
		if ( status == null || (status != null && status.getStatusCode() != HttpStatus.SC_OK) ) 
		{
			Exception e = new Exception("Unexpected HTTP status: " + status);
			Log.w(TAG, "DownloadURLcontent (" + this.targetUrl_ + ") failed. Exception message: " + e.getMessage() + ".");
			result_.onDownloadFailed(this.targetUrl_, e, this.userParam_);
			return;
		}
		
		HttpEntity entity = response.getEntity();
		if (entity != null) 
		{
			InputStream instream = null;
			try
			{
	        	try
	        	{
	            	instream = entity.getContent();
	        	}
	        	catch(IllegalStateException e)
	        	{
	    			Log.w(TAG, "Illegal state when to get content ofURL" + this.targetUrl_ + ". Exception message: " + e.getMessage() + ".");
	    			result_.onDownloadFailed(this.targetUrl_, e, this.userParam_);
	    			return;
	        	}
	        	catch(IOException e)
	        	{
	    			Log.w(TAG, "Failed to get content ofURL" + this.targetUrl_ + ". Exception message: " + e.getMessage() + ".");
	    			result_.onDownloadFailed(this.targetUrl_, e, this.userParam_);
	    			return;
	        	}
	        	
	            // The body is copied in chunks of up to 2048 bytes into baf, which grows as
	            // needed; a read that returns 0 or -1 ends the loop.
	            byte[] tmp = new byte[2048];
	            while (true) 
	            {
	            	int l;
	            	try
	            	{
	            		l = instream.read(tmp);
		            	if ( l <= 0 )
		            		break;
		                
		           		baf.append(tmp, 0, l);
	            	}
					catch (IOException e) 
					{
		       			Log.w(TAG, "Failed to read content ofURL" + this.targetUrl_ + ". Exception message: " + e.getMessage() + ".");
		       			result_.onDownloadFailed(this.targetUrl_, e, this.userParam_);
		       			return;
	       			}
	            } 				
			}
			finally
			{
				try 
				{
					// If getContent failed, instream is still null here and the resulting
					// exception is swallowed like any close error.
					instream.close();
				} 
				catch (Exception ignore) 
				{
				}			
			}

			// Success is reported only after the stream is closed, and the connection manager is
			// shut down after the callback returns.
			result_.onDownloadCompleted(this.targetUrl_, baf.toByteArray(), this.userParam_);
			httpclient.getConnectionManager().shutdown();
		}
		else
		{
			result_.onDownloadFailed(this.targetUrl_, new Exception("Response without a body."), this.userParam_);
		}
	}
	
	/**
	 * Delegates every check to the library's browser-compatible hostname verifier.
	 */
	static final HostnameVerifier BROWSER_COMPATIBLE_VERIFIER = new HostnameVerifier() 
	{
		@Override
		public boolean verify(String hostname, SSLSession session) 
		{
			return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session);
		}
	};
}
