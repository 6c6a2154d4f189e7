/*
 * Checks through Robolectric that the app's background music starts when a screen resumes, stops
 * while the phone rings, and comes back once the call ends. It also checks that switching the
 * music off in the settings leaves no player, even after another resume.
 */
package units;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;

import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.SettingsActivity;

import org.junit.Test;

public class BackgroundMusicTest extends Host {

    /**
     * Sends the broadcast the system sends when the call state changes, then idles 50 ms so
     * receivers on the main looper run before the test checks.
     */
    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle(50);
    }

    @Test
    public void musicPlaysOnResumeAndIsMutedDuringACall() throws Exception {
        ColoringBookActivity menu = start(ColoringBookActivity.class);
        assertTrue(BackgroundMusic.mediaPlayer.isPlaying());

        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(BackgroundMusic.mediaPlayer.isPlaying());
        // A screen resuming during the call must not restart the music; the 300 ms idle gives any
        // restart time to show.
        BackgroundMusic.onResume(menu);
        idle(300);
        assertFalse(BackgroundMusic.mediaPlayer.isPlaying());

        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // waitFor polls for up to 10 seconds instead of checking once.
        waitFor(() -> BackgroundMusic.mediaPlayer.isPlaying());
    }

    @Test
    public void switchingMusicOffStopsIt() {
        PreferenceActivity settings = start(SettingsActivity.class);
        assertTrue(BackgroundMusic.mediaPlayer.isPlaying());

        // The test expects this click on the backgroundMusic preference to leave the player null,
        // and the onResume after it to keep it null.
        settings.findPreference("backgroundMusic").performClick(settings.getPreferenceScreen());
        assertNull(BackgroundMusic.mediaPlayer);
        BackgroundMusic.onResume(settings);
        assertNull(BackgroundMusic.mediaPlayer);
    }
}
