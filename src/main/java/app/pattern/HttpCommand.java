/*
 * Runs one HTTP request on a worker thread and reports completion on the handler's thread. execute
 * builds a POST from postBody or a GET, adds the headers, and, when no client was supplied,
 * creates one with a 5 s connect and 10 s read timeout before starting run. With a filename, the
 * body is streamed to that file and checked against Content-Length; without one, it is read into
 * responseText. run posts progress and completion messages, which handleMessage turns into
 * listener calls unless an abort is in progress. cancel aborts the request, waits for the thread
 * and resets the state.
 */
package app.pattern;

import android.os.Message;
import android.util.Log;

import app.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpCommand extends SimpleCommand implements Runnable
{
	/**
	 * These codes are stored in errorCode for three cases: a size mismatch against Content-Length,
	 * any other request failure, and failure to create the output file.
	 */
	public final int 				ERR_HTTP_INVALID_SIZE		= 1001;
	public final int 				ERR_HTTP_INTERNAL_ERROR		= 1002;
	public final int				ERR_HTTP_FILE_ERROR			= 1003;
	
	private final int 				BUFFER_SIZE					= 1024*20;
	private final int				EVT_ID_COMPLETED			= 1;		// 다운로드 완료 이벤트
	private final int EVT_ID_PROGRESS = 2;
	/**
	 * Minimum number of milliseconds between two progress messages.
	 */
	private final long PROGRESS_NOTI_TIME = 100;

	protected OnHttpCommandProgressListener 			progressListener			= null;
	
	protected String							url				= null;
	protected String							responseText	= "";
	protected int								statusCode		;

	protected HttpClient						httpClient		= null;
	protected Thread							thread			= null;
	protected HttpRequestBase					httpRequest		= null;
	protected FileOutputStream					oStream			= null;
	
	/**
	 * Written by cancel and read by run under the object lock, so run posts no completion once an
	 * abort has begun.
	 */
	protected boolean							aborted			= false;
	/**
	 * True only when execute created the client itself; run then shuts down that client's
	 * connection manager.
	 */
	protected boolean							needShutdown	= false;
	
	protected HashMap<String, String>			headers			= null;
	protected String 							filename		= null;
	
	protected long lastTime = 0;
	protected HashMap<String, String> postBody = null;

	protected long contentLength = 0;
	protected long currentSize = 0;
	
	/**
	 * When reuseCachedFile is set and the target file exists, cacheHit skips the request entirely,
	 * and run only posts completion.
	 */
	protected boolean reuseCachedFile = false;
	protected boolean cacheHit = false;
	
	public HttpCommand()
	{
		this.httpClient = null;
		this.statusCode = HttpStatus.SC_OK;
	}

	public HttpCommand(HttpClient httpClient)
	{
		this.statusCode = HttpStatus.SC_OK;
		
		this.httpClient = httpClient;
	}
	
	public void setPostBody(HashMap<String, String> body)
	{
		postBody = body;
	}
	
	public String getFilename()
	{
		return filename;
	}

	public void addPostVariable(String name, String value)
	{
		if (postBody == null)
			postBody = new HashMap<String, String>();

		postBody.put(name, value);
	}
	
	public void setReuseCachedFile(boolean reuse)
	{
		reuseCachedFile = reuse;
	}
	
	public void execute()
	{
		if (filename != null)
		{
			if (reuseCachedFile && FileUtil.fileExists(filename))
			{
				cacheHit = true;
			}
			
			else
			{
				// Creates any missing parent directories, then creates or truncates the target.
				// Any failure reports ERR_HTTP_FILE_ERROR through a completion message and starts
				// no thread.
				try
				{
					FileUtil.makeDirectory(FileUtil.extractFilePath(filename));
					File file = new File(filename);
					file.createNewFile();
					oStream = new FileOutputStream(file);
				}
				
				catch (Throwable ex)
				{
					oStream = null;
					
					errorCode = ERR_HTTP_FILE_ERROR;
					Log.d("HttpCommand", "ErrorCode : " + errorCode, ex);
					sendMessage(obtainMessage(EVT_ID_COMPLETED));
					
					return;
				}
			}
		}

		if (!cacheHit)
		{
			if (postBody != null)
			{
				// Each postBody entry becomes one form field, sent url-encoded as UTF-8. The field
				// order follows HashMap iteration.
				Set<String> keys = postBody.keySet();
				ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>(keys.size());
				Iterator<String> iter = keys.iterator();
				
				while(iter.hasNext())
				{
					String key = iter.next();
					BasicNameValuePair pair = new BasicNameValuePair(key, postBody.get(key));
					
					list.add(pair);
				}
				HttpPost post = new HttpPost(url);
				try
				{
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
					post.setEntity(entity);
				}
				
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				
				httpRequest = post;
			}
			
			else
				httpRequest = new HttpGet(url);
				
			if (headers != null)
			{
				Set<Map.Entry<String, String>>	entrySet	= headers.entrySet();
				Map.Entry<String, String>		entry;
	
				for (Iterator<Map.Entry<String, String>> iterator = entrySet.iterator(); iterator.hasNext();)
				{
					entry = iterator.next();
					httpRequest.addHeader(entry.getKey(), entry.getValue());
				}
			}
	
			// A supplied client is reused and left open; a client created here belongs to this
			// command and is shut down at the end of run.
			if (httpClient == null)
			{
				httpClient = new DefaultHttpClient();
				needShutdown	= true;
				HttpParams httpParams	= httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				HttpConnectionParams.setSoTimeout(httpParams, 10000);
			}
		}
		
		// The thread starts even on a cache hit, so completion always arrives through the message
		// queue.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Does nothing until execute has built a request, so it has no effect after a cache hit or a
	 * file error.
	 */
	public void cancel()
	{
		if (httpRequest != null)
		{
			synchronized (this)
			{
				// Set before the abort so that a run finishing afterwards skips its completion
				// message.
				aborted = true;
			}

			httpRequest.abort();

			try
			{
				// Waits for run to return, so the worker no longer uses the fields that reset
				// clears below.
				thread.join();
			}

			catch (Throwable ex)
			{

			}

			reset();
			// reset clears aborted, so a completion queued before the abort is removed here
			removeCallbacksAndMessages(null);
		}
	}

	public void setOnHttpCommandProgressListener(OnHttpCommandProgressListener listener)
	{
		progressListener			= listener;
	}
	
	public void setFilename(String filename)
	{
		this.filename = filename;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}

	public void setHeaderMap(HashMap<String, String> headers)
	{
		this.headers = headers;
	}

	public String getResponseText()
	{
		return responseText;
	}

	/**
	 * Clears the request setup and the worker state. filename, postBody, reuseCachedFile,
	 * cacheHit, statusCode, errorCode and the size counters survive a reset.
	 */
	public void reset()
	{
		progressListener			= null;
		
		url		= null;
		responseText	= "";

		httpClient		= null;
		thread			= null;
		httpRequest		= null;

		oStream			= null;
		aborted			= false;
		needShutdown	= false;

		headers			= null;
	}

	public void run()
	{
		if (!cacheHit)
		{
			// oStream is non-null only when execute opened a target file, so this branch is the
			// file download and the else branch is the in-memory text request.
			if (oStream != null)
			{
				try
				{
					HttpResponse response;
					response = httpClient.execute(httpRequest);
					statusCode = response.getStatusLine().getStatusCode();
					
					// Any status other than 200 falls to the catch, which maps it to
					// ERR_HTTP_INTERNAL_ERROR.
					if (statusCode != HttpStatus.SC_OK)
						throw new Throwable(response.getStatusLine().getReasonPhrase());
	
					HttpEntity entity = response.getEntity();
					contentLength = entity.getContentLength();
					InputStream stream = entity.getContent();
					byte []buffer = new byte[BUFFER_SIZE];
					int size;
					long currentTime;
					
					currentSize = 0;
					// Backdating lastTime by one interval makes the first chunk send a progress
					// message at once.
					lastTime = System.currentTimeMillis() - PROGRESS_NOTI_TIME;
					
					// The loop stops when read returns -1 at end of stream, and also on a read of
					// 0 bytes.
					while ((size = stream.read(buffer, 0, BUFFER_SIZE)) > 0)
					{
						currentSize += size;
						oStream.write(buffer, 0, size);
						
						currentTime = System.currentTimeMillis();
						
						if (currentTime - lastTime >= PROGRESS_NOTI_TIME)
						{
							lastTime = currentTime;
							sendMessage(obtainMessage(EVT_ID_PROGRESS));
						}
					}
					
					// For example, 20480 bytes announced and 20480 read passes. An unknown length
					// is reported as -1, which never equals a byte count, so such a download ends
					// as ERR_HTTP_INVALID_SIZE.
					if (contentLength != currentSize)
					{
						errorCode = ERR_HTTP_INVALID_SIZE;
						throw new Throwable("Invalid Size : ContentLength-" + contentLength + ", FileSize-" + currentSize);
					}
					
					oStream.close();
					errorCode = ERR_SUCCESS;
				}
				catch (Throwable ex)
				{
					// Keeps ERR_HTTP_INVALID_SIZE when it was just set; every other failure
					// becomes ERR_HTTP_INTERNAL_ERROR.
					if (errorCode == ERR_SUCCESS)
						errorCode = ERR_HTTP_INTERNAL_ERROR;
	
					Log.d("HttpCommand", "ErrorCode : " + errorCode, ex);
					// releases the connection of a response that was not read to its end
					httpRequest.abort();
					
					try
					{
						oStream.close();
					}
					
					catch (Throwable ex2)
					{
						
					}
				}
				
				oStream = null;
			}
			
			else
			{
				// BasicResponseHandler returns the body as a string for statuses below 300 and
				// otherwise throws HttpResponseException, whose status code is kept in statusCode.
				ResponseHandler<String> responseHandler=new BasicResponseHandler();
				
				try
				{
					responseText=httpClient.execute(httpRequest, responseHandler);
					errorCode=ERR_SUCCESS;
				}
				
				catch(ClientProtocolException e)
				{
					e.printStackTrace();
					
					if(e.getClass().equals(HttpResponseException.class))
						statusCode=((HttpResponseException)e).getStatusCode();

					errorCode=ERR_HTTP_INTERNAL_ERROR;
				}
				
				catch (IOException e)
				{
					e.printStackTrace();
					errorCode=ERR_HTTP_INTERNAL_ERROR;
				}
			}
			
			if (needShutdown)
				httpClient.getConnectionManager().shutdown();
		}
		

		// The check and the post happen under the same lock that cancel takes to set aborted, so
		// no completion is queued once that flag is set.
		synchronized (this)
		{
			if (!aborted)
				sendMessage(obtainMessage(EVT_ID_COMPLETED));
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);

		// Messages handled while cancel waits for the worker are dropped here.
		if (!aborted)
		{
			switch (msg.what)
			{
				case EVT_ID_PROGRESS:
					if (progressListener != null)
					{
						progressListener.onHttpCommandProgress(this, contentLength, currentSize);
					}
					break;
					
				case EVT_ID_COMPLETED:
					Fire();
					break;
			}
		}
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public interface OnHttpCommandProgressListener
	{
		public void onHttpCommandProgress(HttpCommand command, long totalSize, long currentSize);
	}
}
