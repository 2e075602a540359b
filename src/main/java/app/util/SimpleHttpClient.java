/*
 * Runs one HTTP GET on a worker thread, keeping the body as text or streaming it into a file, and
 * reports through a listener. executeGet stores the request and starts run(), which ends by
 * posting an empty message to this Handler; handleMessage then reads the shared succeeded and
 * aborted flags to pick a callback. Progress callbacks fire on the worker thread, the final one on
 * the thread that constructed this object.
 */
package app.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * @brief Download File or Read from Internet using Android-apache http library
 *
 */
public class SimpleHttpClient extends Handler implements Runnable {
	public interface OnSimpleHttpEventListener {
		void onDownloadProgress(SimpleHttpClient httpClient, long downloadedSize,
				long totalSize);

		void onDownloadSucceeded(SimpleHttpClient httpClient);

		void onDownloadFailed(SimpleHttpClient httpClient);
	}

	private final int BUFFER_SIZE = 20480; //20K
	
	protected String url; 

	protected String responseText = "";
	
	protected HttpClient httpClient = null;

	protected Thread thread = null;

	protected HttpGet httpGet = null;

	/**
	 * Set only by the file form of executeGet and cleared by run(); a non-null value is what makes
	 * run() write to a file instead of collecting text.
	 */
	protected FileOutputStream oStream = null;

	protected boolean aborted = false;

	protected boolean succeeded = false;
	
	protected OnSimpleHttpEventListener listener;
	
	protected Handler handler = null;

	protected Object data = null;

	/**
	 * True when no client was supplied, so the DefaultHttpClient created in executeGet is owned
	 * here and its connection manager is shut down at the end of run().
	 */
	protected boolean needShutdown = false;
	
	/**
	 * Constructor
	 * 
	 * @param httpClient
	 *            http client
	 */
	public SimpleHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
		if (httpClient == null)
			needShutdown = true;
	}

	/**
	 * Execute HttpDownload simple Get command
	 * 
	 * @param url
	 *            read target url
	 * @param requestHeaders 
	 *            Header fields to append request
	 * @return true if execute success else if otherwise
	 */
	public boolean executeGet(String url, OnSimpleHttpEventListener listener, Object data, HashMap<String, String> requestHeaders) {
		// thread is never cleared, so each instance serves one request; later calls return false.
		if (thread != null)
			return false;
		Log.d("SimpleHttpClient", url);
		this.url = url;
		this.listener = listener;
		this.data = data;
		httpGet = new HttpGet(url);
		if(requestHeaders != null) { 
			Iterator<Map.Entry<String, String>> iter = requestHeaders.entrySet().iterator();
			
			while(iter.hasNext()) { 
				Map.Entry<String, String> entry = iter.next();
				httpGet.addHeader(entry.getKey(), entry.getValue());
			}
		}
		if (httpClient == null)
			httpClient = new DefaultHttpClient();
		thread = new Thread(this);
		thread.start();
		return true;
	}
	
	/**
	 * Execute HttpDownload simple Get command
	 * 
	 * @param url
	 *            read target url
	 * @param requestHeaders 
	 * 				Header fields to append request
	 * @return true if execute success else if otherwise
	 */
	public boolean executeGet(String url,
				String filename,
				OnSimpleHttpEventListener listener,
				Object data,
				HashMap<String, String> requestHeaders) {
		// a running download keeps its file
		if (thread != null)
			return false;
		try {
			File f = new File(filename);
			// A missing parent directory fails here, returning false before any thread starts; an
			// existing file is truncated by the FileOutputStream.
			f.createNewFile();
			oStream = new FileOutputStream(f);
		} catch (Throwable e) {
			oStream = null;
			return false;
		}
		return executeGet(url, listener, data, requestHeaders);
	}
	
	/**
	 * @return downloader's internal data
	 */
	public Object getData() {
		return data;
	}

	public String getResponseText() {
		return responseText;
	}

	/**
	 * Abort download
	 */
	public void abort() {
		if (httpGet != null) {
			synchronized (this) {
				aborted = true;
			}
			httpGet.abort();
			try {
				// Waits for run() to post its message, so calling abort on the worker thread, such
				// as inside onDownloadProgress, would never return.
				thread.join();
			} catch (Throwable e) {
			}
		}
	}
	
	protected void reset() {
		
	}

	@Override
	public void run() {
		if(oStream != null) {
			try {
				HttpResponse response = httpClient.execute(httpGet);
				StatusLine status = response.getStatusLine();
				int statusCode = status.getStatusCode();

				if (statusCode != HttpStatus.SC_OK)
					throw new Throwable(status.getReasonPhrase());
				
				HttpEntity entity = response.getEntity();
				long totalSize = entity.getContentLength();
				InputStream is = entity.getContent();

				byte[] buffer = new byte[BUFFER_SIZE];
				int size;
				long downloadedSize = 0;
				while ((size = is.read(buffer, 0, BUFFER_SIZE)) > 0) {
					downloadedSize += size;
					oStream.write(buffer, 0, size);
					if (this.listener != null)
						listener.onDownloadProgress(this, downloadedSize, totalSize);
				}
				// A body that differs from the declared length counts as failure even though its
				// bytes are already in the file.
				if (totalSize != downloadedSize)
					throw new Throwable("Incorrect File Size");
				oStream.close();
				succeeded = true;
			} catch (Throwable e) {
				Log.d("SimpleHttpClient", "Http Error", e);
				// releases the connection of a response that was not read to its end
				httpGet.abort();
				try {
					oStream.close();
				} catch (Throwable e1) {
				}
			}
			oStream = null;
		} else {
			// BasicResponseHandler returns the body as a String and throws for status 300 or
			// above, leaving succeeded false.
			try {
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				responseText = httpClient.execute(httpGet, responseHandler);
				succeeded = true;
			} catch (Throwable e) {
			}
		}
		if (needShutdown)
			httpClient.getConnectionManager().shutdown();
		
		// Shares abort()'s lock, so an abort set before this point is seen here and by
		// handleMessage, which then calls no listener.
		synchronized (this) {
			if (aborted) {
				reset();
			}
			sendMessage(obtainMessage());
		}
	}


	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (aborted)
			return;
		if (listener == null)
			return;
		if (succeeded)
			listener.onDownloadSucceeded(this);
		else
			listener.onDownloadFailed(this);
	}
}
