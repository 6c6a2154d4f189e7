/*
 * Plays background music through one static MediaPlayer shared by every caller: a single looping
 * track when Sounds.getSongs() is empty, otherwise random songs in turn. onResume builds and
 * starts the player unless the music setting is off, the keyguard is locked or block() is active;
 * when locked or blocked it stops playback and starts a thread that polls every 100 ms and calls
 * onResume once the device is unlocked and unblocked. onPause ends that poller and, after 500 ms,
 * stops playback unless onResume ran in between and the screen is on and unlocked. stop(true)
 * releases the player, so the next onResume builds a new one from the current resId.
 */
package units;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.fingerpen.easter.R;

import java.io.IOException;
import java.util.Random;

/**
 * All player state is static and shared by every activity that calls in. onResume, pause and
 * stop hold the class lock, as the unlock poller, the delayed stop and the main thread call them.
 */
public class BackgroundMusic {
	

	/**
	 * Null until onResume creates it, and again after stop(true).
	 */
	public static MediaPlayer mediaPlayer;
	/**
	 * Used only to look up the resource name for logging after a song ends.
	 */
	private static Context mContext;
	/**
	 * The track the next player loads; setMusic and the completion listener change it.
	 */
	public static int resId = R.raw.background_music;
	/**
	 * The poll loop runs while this is true, and onPause clears it to end the loop.
	 */
	public static volatile boolean checking = false;
	public static Thread checkingThread;
	
	/**
	 * onPause sets this and onResume clears it; the delayed stop in onPause reads it 500 ms later.
	 */
	private static boolean isPaused = true;
	
	public static void checkIfUnlock(final Context c) {
		
		// Sprawdzaj co 100 ms, czy ekran został odblokowany
		
		 checkingThread = new Thread ("Waiting for unlock") {

			public void run() {
				// The loop sleeps before each check, so every check comes 100 ms after the
				// previous one; it ends when checking turns false or after one resume.
				while (checking)  {
					Log.d("BackgroundMusic","waiting");
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					KeyguardManager	keyguardManager = (KeyguardManager)c.getSystemService(Context.KEYGUARD_SERVICE);
				    boolean nowLocked = keyguardManager.inKeyguardRestrictedInputMode();	
				    if (!nowLocked && !blocked) {
				    	// Wykonaj metode onResume
				    	Log.d("BackgroundMusic","resuming");
				    	// Calls the synchronized onResume from the poller thread, and only after
				    	// the device is unlocked and not blocked.
				    	onResume(c);
				    	checkingThread = null;
				    	break;
				    }
				}
				

			}


		};
		checkingThread.start();
	}
	public static void setMusic(int resid) {
		// Releases the current player so the next onResume loads the new track; it does not start
		// playback itself.
		resId = resid;
		stop(true);
	}

	public static synchronized void onResume(Context c) {
		
		mContext = c;
		// Sprawdzamy ustawienia
		if (App.backgroundMusic()) {
			Log.d("BackgroundMusic",c.getClass().getName());
			
			KeyguardManager	keyguardManager = (KeyguardManager)c.getSystemService(Context.KEYGUARD_SERVICE);
		    boolean nowLocked = keyguardManager.inKeyguardRestrictedInputMode();	
		    
		    // While locked or blocked, playback stops and the poller retries onResume once both
		    // conditions clear.
		    if (nowLocked || blocked) {
		    	Log.d("BackgroundMusic","onResume stop");
		    	stop(false);
		    	// Sprawdzaj czy juz odblokowane
		    		checking = true;
		    		checkIfUnlock(c);
		    		
		    	    return;
 			}
		    
			
			// Tworzymymy nowy mediaPlayer
			if (mediaPlayer == null) {
				try {
					mediaPlayer = new MediaPlayer();
					AssetFileDescriptor afd = c.getResources()
							.openRawResourceFd(resId);;		
					  mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
							  afd.getLength());
					  mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					
					// With no song list the single track loops; otherwise it plays once and the
					// listener set in nextSong picks the next song.
					if (Sounds.getSongs().length == 0) {
						mediaPlayer.setLooping(true);  
						Log.d("BackgroundMusic","standard fingerpen");
					}
					mediaPlayer.prepare();
					nextSong(c);
					  afd.close();					
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Jak nie jest odtwarzane, to rozpoczynamy odtwarzanie
			if (mediaPlayer != null) {
				if (!mediaPlayer.isPlaying() && !blocked) {
					  Log.d("BackgroundMusic","Backround music start");
					mediaPlayer.start();
					 
				}
			}
			
						
			// Clearing this makes a pending delayed stop from onPause skip the stop if the screen
			// is on, unlocked and not blocked.
			isPaused = false;
		} else {
			// Turning the music setting off releases the player.
			stop(true);
		}
	}

	public static void nextSong (final Context c) {
		
		if (Sounds.getSongs().length > 0) {
			mediaPlayer.setOnCompletionListener(null);
			
			mediaPlayer.setOnCompletionListener (new MediaPlayer.OnCompletionListener() {
			    
				// Metoda wywoływana po zakończeniu piosenki
				public void onCompletion(MediaPlayer mp) {
					// Zmiana na losową piosenkę
					resId = Sounds.getSongs()[new Random()
							.nextInt(Sounds.getSongs().length)];
					
					// Releases the finished player so onResume builds a new one with the random
					// resId; a song can be picked twice in a row.
					stop(true);
					onResume(c);
					Log.d("BackgroundMusic", "nextSong: "+
							mContext.getResources().getResourceEntryName(resId));
				}

			});
		}
	}
	
	// Zatrzymanie odtwarzania
	public static synchronized void pause() {
		if (mediaPlayer!=null) {
			if (mediaPlayer.isPlaying()) {
				Log.d("BackgroundMusic","pausing");
				mediaPlayer.pause();
			}
		
		}
	}
		
	// Zatrzymanie odtwarzania z opóźnieniem, jeśli aplikacja nie wróciła na pierwszy plan
	public static void onPause(final Context c) {
		
		Log.d("BackgroundMusic","onPause");
		isPaused = true;
		
		// Ends the poller before scheduling the stop; join waits for its current 100 ms sleep to
		// finish.
		checking = false;
		Thread poller = checkingThread;
		if (poller != null) {
			
			try {
				poller.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			checkingThread = null;
			
		}
		
		if (mediaPlayer != null) {
			Thread t = new Thread() {
				public void run() {

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// If onResume ran within the 500 ms, music keeps playing only when the screen
					// is on, unlocked and not blocked; otherwise it falls through to the stop.
					if (!isPaused) {
						 KeyguardManager keyguardManager = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
						   boolean screenIsLocked =  keyguardManager.inKeyguardRestrictedInputMode();
						   
						 PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
						    
						   boolean isScreenOn;
						    // isInteractive exists from API 20 (KITKAT_WATCH); older devices use
						    // isScreenOn.
						    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
						         isScreenOn =     pm.isInteractive();
						    } else  isScreenOn =     pm.isScreenOn();
						         
						   if (screenIsLocked) Log.d("BackgroundMusic","screen is locked");
						   if (isScreenOn) Log.d("BackgroundMusic","ScreenOn");
					if (!screenIsLocked && isScreenOn && !blocked) {
					
						return;
					
					 }
				
			}
						
			Log.d("BackgroundMusic","Background Music stop");
			// Pauses but keeps the player, so a later onResume continues the same track.
			BackgroundMusic.stop(false);

		}
			
	};
		t.start();
			
		}
		
		
	}
	
	private static boolean blocked = false;
	
	
	public static void block() {
		Log.d("BackgroundMusic","block()");
		// While blocked, onResume stops playback and starts the poller instead of playing.
		blocked = true;
		stop(false);
	}
	
		public static void unblock() {
		Log.d("BackgroundMusic","unblock()");
		// Only clears the flag; music restarts on the next onResume or through a poller that is
		// still running.
		blocked = false;
	
	}
	
	public static synchronized void stop(boolean destroy) {
		if (mediaPlayer!=null)  {
			Log.d("BackgroundMusic","stop()");
			// Always pauses first; with destroy set, the player is also stopped, released and set
			// to null.
			mediaPlayer.pause();
			
			if (destroy)	{
				Log.d("BackgroundMusic","Deleting player");
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
		
		
	
}
