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
	private ArrayList<Integer> mStreamIds;
	private int mRubberStreamId;
	private int mFillStreamId;
	private int mRainbowStreamId;
	/**
	 * Only the latest looping stream is kept here. A loop started without stopping the previous
	 * one leaves the earlier loop out of reach of stopSoundLoop.
	 */
	private int mCurrentlyPlayingSound = -1;
	private Map<String,Integer> mColorStreamMap;
	
	public SoundsDrawing(Context context) 
	{
		Log.d("SoundsDrawing", "initializing");
		// At most as many streams as there are stroke sounds play at once.
		mSoundPool = new SoundPool(Sounds.getStrokeSounds().length, AudioManager.STREAM_MUSIC, 0);
		mStreamIds = new ArrayList<Integer>();
		mColorStreamMap = new Hashtable<String,Integer>();
		for(int sound : Sounds.getStrokeSounds())
		{
			int streamId = mSoundPool.load(context, sound, 1);
			mStreamIds.add(streamId);
			mSoundPool.setLoop(streamId, -1);
			if(sound == R.raw.rubber)
			{
				mRubberStreamId = streamId;
			}
			
			// map every colour that uses this sound to its id
			for (Map.Entry<String, Integer> entry : Sounds.getSoundsMap().entrySet())
			{
			    // The Integer is unboxed, so values are compared, not references. Several colours
			    // can map to one sound.
			    if(entry.getValue() == sound)
			    {
			    	mColorStreamMap.put(entry.getKey(), streamId);
			    }
			}
		}
		mFillStreamId = mSoundPool.load(context, R.raw.fill, 1);
		mRainbowStreamId = mSoundPool.load(context, R.raw.wand, 1);
	}
	
	/**
	 * 	Plays a looping sound 
	 */
	public void playSoundLoopRandom() 
	{
		Random randomGenerator = new Random(System.currentTimeMillis());
		// nextInt throws if no stroke sounds were loaded.
		int randomIndex = randomGenerator.nextInt(mStreamIds.size());
		Log.d("SoundsDrawing", "playing sound with " + randomIndex);
		mCurrentlyPlayingSound = mSoundPool.play(mStreamIds.get(randomIndex), 1, 1, 1, -1, 1);
	}
	
	public void playSoundLoopFor(int tool, String color)
	{
		// Tools other than 1, 2 and 4 play nothing.
		switch(tool)
		{
			case 1 : // colour stroke
			{
				Log.d("SoundsDrawing", "playing sound for " + tool + ", color " + color);
				Integer colorStreamId = mColorStreamMap.get(color);
				if (colorStreamId == null)
				{
					playSoundLoopRandom();
				}
				else
				{
					mCurrentlyPlayingSound = mSoundPool.play(colorStreamId, 1, 1, 1, -1, 1);				
				}
			}
			break;
			
			case 4 : // fill, played once
			{
				// Loop 0 plays the sound once. The stream is not recorded, so stopSoundLoop leaves
				// it alone.
				mSoundPool.play(mFillStreamId, 1, 1, 1, 0, 1);
			}
			break;
			
			case 2 : // rainbow
			{
				mCurrentlyPlayingSound = mSoundPool.play(mRainbowStreamId, 1, 1, 1, -1, 1);
			}
			break;
		}
	}
	
	public void playSoundRubberLoop() 
	{
		Log.d("SoundsDrawing", "playing sound rubber");
		mCurrentlyPlayingSound = mSoundPool.play(mRubberStreamId, 1, 1, 1, -1, 1);
	}
	
	public void stopSoundLoop() {
		Log.d("SoundsDrawing", "stopping sound");
		if(mCurrentlyPlayingSound != -1)
		{
			mSoundPool.pause(mCurrentlyPlayingSound);
			// -1 means nothing is playing, so repeated calls do nothing.
			mCurrentlyPlayingSound	= -1;
		}
	}
	
	public void destroy() {
		mSoundPool.release();
		// This must be the last call, because every play or stop after it hits a null pool.
		mSoundPool = null;
	}
}
