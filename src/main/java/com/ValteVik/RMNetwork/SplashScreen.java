/*
 * Shows a loading image sized to the screen width, then, after splashTime milliseconds on a
 * background thread, starts RuneMasterPuzzle and finishes itself.
 */
package com.ValteVik.RMNetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SplashScreen extends Activity
{
    // Splash screen timer
    private Thread splashThread;
    protected int splashTime = 1000;
    ImageView loadImage;
    /**
     * Set to true when the splash is created; nothing in this class resets it.
     */
    public static boolean started = false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        loadImage=(ImageView)findViewById(R.id.loading_image);

        int width = this.getResources().getDisplayMetrics().widthPixels;
        // Height is 3/2 of the width, so a 480-pixel-wide screen gives 720 and a 1080-pixel-wide
        // screen gives 1620; multiplying before dividing keeps the integer result exact.
        int height = width * 720 / 480;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(loadImage.getLayoutParams());
        layoutParams.height=height;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadImage.setLayoutParams(layoutParams);

        started = true;

        // thread for splash screen
        splashThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // wait needs the thread's own monitor, so it is held here; the wait lasts up
                    // to splashTime (1000 ms).
                    synchronized(this)
                    {
                        // Wait for the specified amount of time
                        wait(splashTime);
                    }
                }
                catch(InterruptedException e)
                {
                    return;
                }
                finally
                {
                    // Run next activity
                    Intent i=new Intent(SplashScreen.this, RuneMasterPuzzle.class);
                    // This runs in finally, so the next screen starts even when the wait is
                    // interrupted and the catch returns.
                    startActivity(i);
                    SplashScreen.this.finish();
                }
            }
        };

        splashThread.start();

    }
}
