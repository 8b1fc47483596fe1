// Stand-in for the FaceUnity beauty module of Zego's sample (not published anywhere): the beauty
// values and filter chosen in BeautyControlView, keyed by the module's beauty_box view ids and
// kept in shared preferences across runs.
package im.zego.expressample.faceu.demo.view.entity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import im.zego.expressample.faceu.demo.entity.Filter;
import im.zego.expresssample.faceu.demo.R;

public class BeautyParameterModel {
    private static final String PREFS = "fu_beauty_parameters";
    private static final String KEY_FILTER = "filter";
    private static final String FILTER_LEVEL_PREFIX = "filter_level_";

    /** Default level of a filter that has none saved. */
    public static final float DEFAULT_FILTER_LEVEL = 0.4f;

    /** view id -> preference key; the defaults below use the same ids. */
    private static final Map<Integer, String> KEYS = new LinkedHashMap<>();
    private static final Map<Integer, Float> DEFAULTS = new HashMap<>();
    private static final Map<Integer, Float> VALUES = new HashMap<>();

    public static Filter sFilter = new Filter("origin");
    public static Map<String, Float> sFilterLevel = new HashMap<>();

    private static SharedPreferences preferences;

    static {
        put(R.id.beauty_box_skin_detect, "skin_detect", 1f);
        put(R.id.beauty_box_heavy_blur, "heavy_blur", 0f);
        put(R.id.beauty_box_blur_level, "blur_level", 0.7f);
        put(R.id.beauty_box_color_level, "color_level", 0.3f);
        put(R.id.beauty_box_red_level, "red_level", 0.3f);
        put(R.id.beauty_box_eye_bright, "eye_bright", 0f);
        put(R.id.beauty_box_tooth_whiten, "tooth_whiten", 0f);
        put(R.id.beauty_box_eye_enlarge, "eye_enlarge", 0.4f);
        put(R.id.beauty_box_cheek_thinning, "cheek_thinning", 0f);
        put(R.id.beauty_box_cheek_narrow, "cheek_narrow", 0f);
        put(R.id.beauty_box_cheek_v, "cheek_v", 0f);
        put(R.id.beauty_box_cheek_small, "cheek_small", 0f);
        put(R.id.beauty_box_intensity_chin, "intensity_chin", 0.3f);
        put(R.id.beauty_box_intensity_forehead, "intensity_forehead", 0.3f);
        put(R.id.beauty_box_intensity_nose, "intensity_nose", 0.5f);
        put(R.id.beauty_box_intensity_mouth, "intensity_mouth", 0.4f);
    }

    private static void put(int viewId, String key, float defaultValue) {
        KEYS.put(viewId, key);
        DEFAULTS.put(viewId, defaultValue);
    }

    /** Loads the saved values. */
    public static synchronized void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        VALUES.clear();
        for (Map.Entry<Integer, String> entry : KEYS.entrySet()) {
            if (preferences.contains(entry.getValue())) {
                VALUES.put(entry.getKey(), preferences.getFloat(entry.getValue(), 0f));
            }
        }
        String filterName = preferences.getString(KEY_FILTER, null);
        if (filterName != null) sFilter = new Filter(filterName);
        sFilterLevel = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(FILTER_LEVEL_PREFIX) && entry.getValue() instanceof Float) {
                sFilterLevel.put(entry.getKey().substring(FILTER_LEVEL_PREFIX.length()), (Float) entry.getValue());
            }
        }
    }

    /** The value of the control with this view id: the saved one, else the default (0 for unknown ids). */
    public static synchronized float getValue(int viewId) {
        Float value = VALUES.get(viewId);
        if (value == null) value = DEFAULTS.get(viewId);
        return value == null ? 0f : value;
    }

    public static synchronized void setValue(int viewId, float value) {
        VALUES.put(viewId, value);
        String key = KEYS.get(viewId);
        if (preferences != null && key != null) preferences.edit().putFloat(key, value).apply();
    }

    public static synchronized void setFilter(String filterName) {
        sFilter = new Filter(filterName);
        if (preferences != null) preferences.edit().putString(KEY_FILTER, filterName).apply();
    }

    public static synchronized float getFilterLevel(String filterName) {
        Float level = sFilterLevel == null ? null : sFilterLevel.get(filterName);
        return level == null ? DEFAULT_FILTER_LEVEL : level;
    }

    public static synchronized void setFilterLevel(String filterName, float level) {
        if (sFilterLevel == null) sFilterLevel = new HashMap<>();
        sFilterLevel.put(filterName, level);
        if (preferences != null) preferences.edit().putFloat(FILTER_LEVEL_PREFIX + filterName, level).apply();
    }
}
