/*
 * Holds the app's fixed sound tables: a map from color strings to raw sound resources, a list of
 * stroke sounds and a list of songs. getSoundsMap builds its map on the first call and returns
 * that same instance afterwards. The two array getters return the static arrays themselves, so a
 * caller that writes into one changes it for every later caller.
 */
package units;

import com.fingerpen.easter.R;

import java.util.HashMap;
import java.util.Map;

abstract class BaseSounds {
    private static Map<String, Integer> mSoundsMap;

    /**
     * Empty, so getSongs gives callers an array of length zero.
     */
    private static int[] mBaseSongs =
            new int[]{};
    /**
     * Twenty-two stroke sounds; rubber appears here but has no color key in getSoundsMap.
     */
    private static int[] mBaseStrokeSounds = new int[]{
            R.raw.bells,
            R.raw.bananana,
            R.raw.bounce,
            R.raw.bounce2,
            R.raw.chipmunk,
            R.raw.csteps,
            R.raw.dogbark,
            R.raw.dogbark3,
            R.raw.klaxon,
            R.raw.laugh,
            R.raw.meow,
            R.raw.mosquito,
            R.raw.pigtoy,
            R.raw.pulse,
            R.raw.robot,
            R.raw.rubber,
            R.raw.siren,
            R.raw.siren2,
            R.raw.train1,
            R.raw.trainlong,
            R.raw.whistleup,
            R.raw.xylophone,

    };

    public static Map<String, Integer> getSoundsMap() {

        // Built once on demand. Keys are strings in #rrggbb form, and a lookup with any other
        // string, including one in a different letter case, returns null.
        if (mSoundsMap == null) {
            mSoundsMap = new HashMap<>();
            mSoundsMap.put("#f30600", R.raw.bells);
            mSoundsMap.put("#f34d00", R.raw.bananana);
            mSoundsMap.put("#e73747", R.raw.xylophone);
            mSoundsMap.put("#f3009e", R.raw.bounce);
            mSoundsMap.put("#ea5297", R.raw.bounce2);
            mSoundsMap.put("#f39200", R.raw.train1);
            mSoundsMap.put("#f9ec23", R.raw.chipmunk);
            mSoundsMap.put("#9445c2", R.raw.whistleup);
            mSoundsMap.put("#cb7cfd", R.raw.csteps);
            mSoundsMap.put("#2e3192", R.raw.dogbark);
            mSoundsMap.put("#1975c5", R.raw.siren2);
            mSoundsMap.put("#9cb7ff", R.raw.dogbark3);
            mSoundsMap.put("#00ffff", R.raw.klaxon);
            mSoundsMap.put("#3ce69a", R.raw.laugh);
            mSoundsMap.put("#0acd1c", R.raw.trainlong);
            mSoundsMap.put("#00a14d", R.raw.meow);
            // This key and "#ffffff" both map to mosquito, so the map has 22 keys but only 21
            // distinct sounds.
            mSoundsMap.put("#006a0a", R.raw.mosquito);
            mSoundsMap.put("#000000", R.raw.pigtoy);
            mSoundsMap.put("#efcaa6", R.raw.siren);
            mSoundsMap.put("#ffffff", R.raw.mosquito);
            mSoundsMap.put("#603813", R.raw.pulse);
            mSoundsMap.put("#aa7536", R.raw.robot);
        }
        return mSoundsMap;
    }

    static int[] getSongs() {
        return mBaseSongs;
    }

    static int[] getStrokeSounds() {
        return mBaseStrokeSounds;
    }

}
