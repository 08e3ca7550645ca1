/*
 * Plays one raw sound resource once off the UI thread, creating the MediaPlayer in doInBackground
 * and releasing it when playback completes.
 */
package com.lorvino.templetreasure.misc;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

public class BackgroundAudioTask extends AsyncTask<Void, Void, Void>
{
	 private Context mContext;
     
     private int mSoundId;
     
     MediaPlayer mMediaPlayer;
     
     /**
      * Releases the player when playback ends, so the caller does not need to keep a reference to
      * free it.
      */
     MediaPlayer.OnCompletionListener mCompletionListener = 
 			new MediaPlayer.OnCompletionListener() 
			{
 		   @Override
 		   public void onCompletion(MediaPlayer mp) 
 		   {
 			   mMediaPlayer.release();		           		   
 		   }
 	   };
     
     public BackgroundAudioTask(Context context,int soundId)
     {
        mContext = context;
        mSoundId = soundId;
     }

     @Override
     protected Void doInBackground(Void... arg0) 
     {
              
        mMediaPlayer = MediaPlayer.create(mContext, mSoundId); 
                       
     	mMediaPlayer.setOnCompletionListener(mCompletionListener);     	
        
        mMediaPlayer.start();
               
        return null;
     }   
}
