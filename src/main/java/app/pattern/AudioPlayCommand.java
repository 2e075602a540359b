/*
 * Plays a queue of audio files one after another through the shared AudioManager and notifies the
 * completion listener once the queue is empty. execute starts the chain. Each playback-complete
 * callback either plays the next file at once or posts message 1 when itemDelay is positive and
 * files remain, so the next file starts after that many milliseconds.
 */
package app.pattern;

import android.os.Message;

import app.util.AudioManager;

import java.util.ArrayList;

public  class AudioPlayCommand extends SimpleCommand implements AudioManager.AudioPlayCompleteListener
{
	ArrayList<String> 			playList	= new ArrayList<String>();
	Message						message	= null;
	boolean						cancelled	= false;
	boolean						isPlaying	= false;
	
	int			itemDelay	= 0;
	
	
	public void cancel()
	{
		cancelled	= true;
		
		if (isPlaying)
		{
			isPlaying = false;
			
			AudioManager.getInstance().stop();
		}
	}

	public void execute()
	{
		playNextFile();
	}

	public void addAudioFile(String filename)
	{
		playList.add(filename);
	}
	
	public void setItemDelay(int delay)
	{
		itemDelay	= delay;
	}
	
	

	void playNextFile()
	{
		// An empty list, including one emptied by the last playback, posts message 0, which fires
		// completion from the handler instead of inside this call.
		if (playList.size() == 0)
		{
			message = obtainMessage(0);
			sendMessage(message);
		}
		
		else
		{
			String filename = playList.remove(0);
			isPlaying		= true;
			
			AudioManager.getInstance().playFromFile(filename, this, null);
		}
	}

	public void handleMessage(Message msg)
	{
		if (!cancelled)
		{
			switch (message.what)
			{
				case 0:
					Fire();
					break;

				case 1:
					playNextFile();
					break;
			}
		}

		super.handleMessage(msg);
	}

	public void OnAudioPlayComplete()
	{
		isPlaying = false;
		
		if (!cancelled)
		{
			if (itemDelay > 0 && playList.size() > 0)
			{
				message = obtainMessage(1);
				sendMessageDelayed(message, itemDelay);
			}
			
			else
			{
				playNextFile();
			}
		}
	}
}
