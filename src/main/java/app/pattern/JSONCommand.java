/*
 * Calls a JSON endpoint by POST and exposes the server's error code, message and body. execute
 * adds device and app fields to the caller's post variables and hands the request to an
 * HttpCommand, with this command as its listener. onCommandCompleted then parses the reply and
 * fires this command's own listener. Without connectivity, a message posted to itself reports
 * ERR_JSON_NO_CONNECTION instead.
 */
package app.pattern;

import android.content.Context;
import android.os.Message;

import app.util.AppUtil;
import app.util.DisplayUtil;
import app.util.NetUtil;

import com.ValteVik.RMNetwork.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONCommand extends SimpleCommand implements Command.OnCommandCompletedListener
{
	/**
	 * Local error codes. On success, errorCode holds the number the server returned instead of one
	 * of these.
	 */
	public static final int ERR_JSON_NO_CONNECTION = 3000;
	public static final int ERR_JSON_SERVER_ERROR = 3001;
	public static final int ERR_JSON_INVALID_FORMAT = 3002;

	String url;
	String memberUid;

	HttpCommand httpCommand;
	String packageName;
	String errorMsg;
	JSONObject responseBody;
	Context context;
	/**
	 * The caller's variables and the fields added by execute share this map, so a caller key such
	 * as deviceId is overwritten.
	 */
	HashMap<String, String> postBody = new HashMap<String, String>();
	
	public JSONCommand(Context context, String url, String memberUid)
	{
		this.context = context;
		this.url = url;
		this.memberUid = memberUid;

		packageName = context.getPackageName();
	}

	public void addPostBodyVariable(String key, String value)
	{
		postBody.put(key, value);
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public JSONObject getBody()
	{
		return responseBody;
	}

	public void execute()
	{
		// The short delay keeps the failure report out of execute, so the listener never runs
		// before execute returns.
		if (!NetUtil.isInternetConnected(context))
			sendMessageDelayed(obtainMessage(ERR_JSON_NO_CONNECTION), 10);

		else
		{
			if (memberUid != null && memberUid.length() > 0)
				postBody.put("memberUid", memberUid);

			String deviceId = NetUtil.getDeviceId(context);
			postBody.put("deviceId", deviceId);

			String ticket = getTicket(deviceId);
			postBody.put("ticket", ticket);

			String appVersion = AppUtil.getAppVersion(context);
			postBody.put("version", appVersion);

			postBody.put("os", "a");
			postBody.put("packageName", packageName);

			// langType is ko when DisplayUtil.isKorean is true and en otherwise.
			if (DisplayUtil.isKorean(context))
				postBody.put("langType", "ko");

			else
				postBody.put("langType", "en");

			// Each call creates a new HttpCommand; since no client is passed, it creates and shuts
			// down its own.
			httpCommand = new HttpCommand();
			httpCommand.setOnCommandResult(this);
			httpCommand.setUrl(url);
			httpCommand.setPostBody(postBody);
			httpCommand.execute();
		}
	}

	public void cancel()
	{
		if (httpCommand != null)
		{
			httpCommand.cancel();
			httpCommand = null;
		}

		// Also drops a pending no-connection report, so the listener is not called after cancel.
		removeMessages(ERR_JSON_NO_CONNECTION);
	}

	public void onCommandCompleted(Command command)
	{
		errorCode = command.getErrorCode();

		// Any transport failure, including a status other than 200, becomes ERR_JSON_SERVER_ERROR
		// with a localized message.
		if (errorCode != ERR_SUCCESS)
		{
			errorCode = ERR_JSON_SERVER_ERROR;
			errorMsg = context.getResources().getString(R.string.json_err_server_error);
		}

		else
		{
			String responseText = httpCommand.getResponseText();

			try
			{
				JSONObject obj = new JSONObject(responseText);
				// The server's errorCode is sent as a string; a non-numeric value is an invalid
				// format too.
				errorCode = Integer.parseInt(obj.getString("errorCode"));
				// A missing errorMsg, or a reply that is not a JSON object, also lands in the
				// catch. responseBody stays unchanged when there is no body key.
				errorMsg = obj.getString("errorMsg");

				if (obj.has("body"))
					responseBody = obj.getJSONObject("body");
			}

			catch (JSONException | NumberFormatException e)
			{
				e.printStackTrace();

				errorCode = ERR_JSON_INVALID_FORMAT;
				errorMsg = context.getResources().getString(R.string.json_err_invalid_format);
			}
		}

		// Fires on every path, whether the call succeeded or failed.
		Fire();
	}

	public void handleMessage(Message msg)
	{
		if (msg.what == ERR_JSON_NO_CONNECTION)
		{
			errorCode = ERR_JSON_NO_CONNECTION;
			errorMsg = context.getResources().getString(R.string.json_err_no_connection);

			Fire();
		}

		else
			super.handleMessage(msg);
	}

	// Copies bytes from the end into the even positions of the first half, then hashes with SHA-1
	String getTicket(String deviceId)
	{
		String				ticket;
		MessageDigest		md;
		// getBytes returns a new array, so the loop changes only this copy. For example, with 6
		// bytes i runs from 0 to 2, copying key[5] into key[0] and key[3] into key[2].
		byte				key[]		= deviceId.getBytes();
		int					count		= key.length;

		for (int i = 0; i < count/2; ++i)
		{
			if (i%2 == 0)
			{
				key[i]	= key[count-i-1];
			}
		}

		ticket = "";

		try
		{
			md = MessageDigest.getInstance("SHA-1");
			byte [] digest = md.digest(key);

			// Each digest byte becomes two lowercase hex digits, giving 40 characters; if the
			// algorithm is unavailable, the ticket stays empty.
			for (int i = 0; i < digest.length; ++i)
			{
				ticket = ticket + String.format("%02x", digest[i]);
			}
		}

		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return ticket;
	}
}
