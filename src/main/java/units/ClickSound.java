/*
 * Plays a raw sound resource once through a new MediaPlayer on the music stream. Each call gets
 * its own player, which releases itself when playback completes, so callers keep no reference.
 */
package units;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class ClickSound {

    public static void play(Context context, int resourceId) {
        MediaPlayer clickSound = new MediaPlayer();
        try {
            final AssetFileDescriptor afd = context.getResources().openRawResourceFd(resourceId);
            clickSound.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            clickSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
            clickSound.prepare();
            // The descriptor can be closed once the data source is set, because the player no
            // longer needs the caller's copy.
            afd.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Releasing on completion frees each player's native resources, since nothing else holds
        // it after this method returns.
        clickSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        clickSound.start();
    }
}
