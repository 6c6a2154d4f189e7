/*
 * Plays drawing-tool sounds through one SoundPool. The constructor loads every stroke sound from
 * Sounds.getStrokeSounds, plus the fill and wand sounds, and maps each colour key in
 * Sounds.getSoundsMap to the pool id of its stroke sound. Looping plays keep their stream id in
 * mCurrentStreamId so stopSoundLoop can pause them, and destroy releases the pool and must be the
 * last call.
 */
package units;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.fingerpen.easter.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

public class SoundsDrawing {
	
	private SoundPool mSoundPool;
	private ArrayList<Integer> mSoundIds;
	private int mRubberSoundId;
	private int mFillSoundId;
	private int mRainbowSoundId;
	private int mCurrentStreamId = -1;
	/**
	 * Maps a colour key to the loaded pool id of that colour's stroke sound.
	 */
	private Map<String,Integer> mColorSoundMap;
	
	public SoundsDrawing(Context context) 
	{
		Log.d("SoundsDrawing", "initializing");
		// The number of simultaneous streams equals the number of stroke sounds.
		mSoundPool = new SoundPool(Sounds.getStrokeSounds().length, AudioManager.STREAM_MUSIC, 0);
		mSoundIds = new ArrayList<Integer>();
		mColorSoundMap = new Hashtable<String,Integer>();
		for(int sound : Sounds.getStrokeSounds())
		{
			int soundId = mSoundPool.load(context, sound, 1);
			mSoundIds.add(soundId);
			mSoundPool.setLoop(soundId, -1);
			if(sound == R.raw.rubber)
			{
				// Stays 0 if R.raw.rubber is not among the stroke sounds.
				mRubberSoundId = soundId;
			}
			
			// map every colour that uses this sound to its id
			for (Map.Entry<String, Integer> entry : Sounds.getSoundsMap().entrySet())
			{
			    // Unboxes the map value, so the resource ids are compared by value.
			    if(entry.getValue() == sound)
			    {
			    	mColorSoundMap.put(entry.getKey(), soundId);
			    }
			}
		}
		mFillSoundId = mSoundPool.load(context, R.raw.fill, 1);
		mRainbowSoundId = mSoundPool.load(context, R.raw.wand, 1);
	}
	
	/**
	 * 	Plays a looping sound 
	 */
	public void playSoundLoopRandom() 
	{
		Random randomGenerator = new Random(System.currentTimeMillis());
		// nextInt needs at least one loaded stroke sound; with none it throws
		// IllegalArgumentException.
		int randomIndex = randomGenerator.nextInt(mSoundIds.size());
		Log.d("SoundsDrawing", "playing sound with " + randomIndex);
		// A loop value of -1 repeats until the stream is paused or stopped.
		mCurrentStreamId = mSoundPool.play(mSoundIds.get(randomIndex), 1, 1, 1, -1, 1);
	}
	
	public void playSoundLoopFor(int tool, String color)
	{
		// Tool 1 is a colour stroke, 2 rainbow and 4 fill; any other value plays nothing.
		switch(tool)
		{
			case 1 : // colour stroke
			{
				Log.d("SoundsDrawing", "playing sound for " + tool + ", color " + color);
				Integer colorSoundId = mColorSoundMap.get(color);
				if (colorSoundId == null)
				{
					// Colours with no mapped sound fall back to a random stroke sound.
					playSoundLoopRandom();
				}
				else
				{
					mCurrentStreamId = mSoundPool.play(colorSoundId, 1, 1, 1, -1, 1);				
				}
			}
			break;
			
			case 4 : // fill, played once
			{
				// Plays once and is not stored, so stopSoundLoop does not pause it.
				mSoundPool.play(mFillSoundId, 1, 1, 1, 0, 1);
			}
			break;
			
			case 2 : // rainbow
			{
				mCurrentStreamId = mSoundPool.play(mRainbowSoundId, 1, 1, 1, -1, 1);
			}
			break;
		}
	}
	
	public void playSoundRubberLoop() 
	{
		Log.d("SoundsDrawing", "playing sound rubber");
		mCurrentStreamId = mSoundPool.play(mRubberSoundId, 1, 1, 1, -1, 1);
	}
	
	public void stopSoundLoop() {
		Log.d("SoundsDrawing", "stopping sound");
		if(mCurrentStreamId != -1)
		{
			mSoundPool.pause(mCurrentStreamId);
			// Reset so a second stop call does nothing.
			mCurrentStreamId	= -1;
		}
	}
	
	public void destroy() {
		mSoundPool.release();
		mSoundPool = null;
	}
}
