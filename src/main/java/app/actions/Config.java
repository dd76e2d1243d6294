/*
 * Holds one immutable snapshot of a guest TV's settings (branding, stay details, app controls,
 * imagery, casting, screensaver, weather, volume and usage) and moves it to and from JSON. A
 * snapshot starts from the no-argument defaults, or from the full positional constructor.
 * mergeJson layers a JSON patch over it, and toJson writes every field back under the same keys.
 * copy overrides a fixed subset of fields, with a bit mask choosing which ones to keep. The
 * helpers str, bool, clampInt, strList, longList, parseGroups and weatherOf decide, key by key,
 * whether the patch value or the current value wins. equals and hashCode compare every field.
 */
package app.actions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Config {
    /**
     * Used as the default castApps value; List.of makes it immutable, so it can be shared by every
     * default snapshot.
     */
    public static final List<String> DEFAULT_CAST_APPS = List.of("com.google.android.apps.mediashell");

    // ── Branding ──
    public final String companyName, primaryColor, accentColor, textColor, welcomeMessage;
    // ── Stay info ──
    public final String guestName, roomName;
    /**
     * These string fields, like every reference field here, must be non-null: hashCode and equals
     * call methods on each one and would throw on null.
     */
    public final String wifiSsid, wifiPassword, wifiSecurity, houseInfo, checkoutTime, checkoutInstructions, notice;
    // ── Controls ──
    public final List<String> allowedApps, signOutApps, extraPackages;
    /**
     * A field added to this class must also be threaded through the constructor, copy, mergeJson,
     * toJson, toString, hashCode and equals, or it will be dropped or ignored in one of them.
     */
    public final boolean showInputs, hideAssistant, locked;
    public final String lockMessage;
    // ── Imagery ──
    public final String logoUrl, backgroundUrl;
    // ── Scheduled sign-outs ──
    public final List<Long> scheduledSignOuts;
    // ── Casting ──
    public final boolean allowCasting;
    public final List<String> castApps;
    // ── Screensaver ──
    public final boolean screensaverEnabled;
    /**
     * After mergeJson, a value read from JSON lies in 1..240; a value passed to a constructor or
     * to copy is not clamped.
     */
    public final int screensaverMinutes;
    public final String screensaverStyle, screensaverClockPosition, screensaverImageUrl;
    // ── Grouped apps ──
    public final List<AppGroup> appGroups;
    // ── Weather ("" when unset, else the weather object as JSON) ──
    public final String weatherJson;
    // ── Checkout reminder ──
    public final boolean checkoutReminder;
    public final String reviewUrl;
    // ── Volume limit ──
    public final boolean volumeLimitEnabled;
    /**
     * After mergeJson, a value read from JSON lies in 5..100; as with screensaverMinutes,
     * constructor and copy values are taken as given.
     */
    public final int volumeMax;
    public final boolean volumeQuietOnly;
    public final String quietStart, quietEnd;
    // ── Usage ──
    public final boolean usageEnabled;

    /**
     * Arguments are purely positional, so each literal must sit in the slot matching the full
     * constructor's parameter order. Reading them in order gives, for example, wifiSecurity "WPA",
     * a 10-minute "valsavo" screensaver, volumeMax 60 and quiet hours 22:00 to 07:00. Casting
     * starts on with DEFAULT_CAST_APPS, and every list, URL and weather value starts empty.
     */
    public Config() {
        this(
                "ValsaVo", "#16324F", "#F2A541", "#FFFFFF", "We hope you enjoy your stay.",
                "", "", "", "", "WPA", "", "", "", "",
                List.of(), List.of(), List.of(), true, true, false,
                "This TV is locked. Please contact your host.",
                "", "",
                List.of(),
                true, DEFAULT_CAST_APPS,
                true, 10, "valsavo", "bottom_left", "",
                List.of(), "",
                false, "",
                false, 60, true, "22:00", "07:00",
                false
        );
    }

    /**
     * Assigns every argument unchanged, with no copying, trimming or range checks, so callers must
     * supply non-null values and any normalization they need.
     */
    public Config(String companyName, String primaryColor, String accentColor, String textColor,
              String welcomeMessage,
              String guestName, String roomName,
              String wifiSsid, String wifiPassword, String wifiSecurity,
              String houseInfo, String checkoutTime, String checkoutInstructions, String notice,
              List<String> allowedApps, List<String> signOutApps, List<String> extraPackages,
              boolean showInputs, boolean hideAssistant, boolean locked, String lockMessage,
              String logoUrl, String backgroundUrl,
              List<Long> scheduledSignOuts,
              boolean allowCasting, List<String> castApps,
              boolean screensaverEnabled, int screensaverMinutes,
              String screensaverStyle, String screensaverClockPosition, String screensaverImageUrl,
              List<AppGroup> appGroups,
              String weatherJson,
              boolean checkoutReminder, String reviewUrl,
              boolean volumeLimitEnabled, int volumeMax, boolean volumeQuietOnly,
              String quietStart, String quietEnd,
              boolean usageEnabled) {
        this.companyName = companyName; this.primaryColor = primaryColor; this.accentColor = accentColor;
        this.textColor = textColor; this.welcomeMessage = welcomeMessage;
        this.guestName = guestName; this.roomName = roomName;
        this.wifiSsid = wifiSsid; this.wifiPassword = wifiPassword; this.wifiSecurity = wifiSecurity;
        this.houseInfo = houseInfo; this.checkoutTime = checkoutTime; this.checkoutInstructions = checkoutInstructions;
        this.notice = notice; this.allowedApps = allowedApps; this.signOutApps = signOutApps;
        this.extraPackages = extraPackages;
        this.showInputs = showInputs; this.hideAssistant = hideAssistant; this.locked = locked;
        this.lockMessage = lockMessage;
        this.logoUrl = logoUrl; this.backgroundUrl = backgroundUrl;
        this.scheduledSignOuts = scheduledSignOuts;
        this.allowCasting = allowCasting; this.castApps = castApps;
        this.screensaverEnabled = screensaverEnabled; this.screensaverMinutes = screensaverMinutes;
        this.screensaverStyle = screensaverStyle; this.screensaverClockPosition = screensaverClockPosition;
        this.screensaverImageUrl = screensaverImageUrl;
        this.appGroups = appGroups;
        this.weatherJson = weatherJson;
        this.checkoutReminder = checkoutReminder; this.reviewUrl = reviewUrl;
        this.volumeLimitEnabled = volumeLimitEnabled; this.volumeMax = volumeMax;
        this.volumeQuietOnly = volumeQuietOnly;
        this.quietStart = quietStart; this.quietEnd = quietEnd;
        this.usageEnabled = usageEnabled;
    }

    /** Copies {@code config}; a set bit in {@code keepMask} keeps the config's own value for that field. */
    public static Config copy(Config config, String guestName, List<String> allowedApps,
                                 List<String> signOutApps, boolean locked, boolean allowCasting,
                                 List<String> castApps, boolean screensaverEnabled, int screensaverMinutes,
                                 String screensaverStyle, int keepMask) {
        // Each masked field takes the config's own value when its bit is set and the argument
        // otherwise; every unmasked field always comes from config. For example, keepMask 0x20 |
        // 0x80000 keeps the config's guestName and locked while taking allowedApps, casting and
        // screensaver values from the arguments. With keepMask 0, every parameter supplied here
        // replaces the config's value.
        return new Config(
                config.companyName, config.primaryColor, config.accentColor, config.textColor,
                config.welcomeMessage,
                (keepMask & 0x20) != 0 ? config.guestName : guestName, config.roomName,
                config.wifiSsid, config.wifiPassword, config.wifiSecurity,
                config.houseInfo, config.checkoutTime, config.checkoutInstructions, config.notice,
                (keepMask & 0x4000) != 0 ? config.allowedApps : allowedApps,
                (keepMask & 0x8000) != 0 ? config.signOutApps : signOutApps,
                config.extraPackages,
                config.showInputs, config.hideAssistant,
                (keepMask & 0x80000) != 0 ? config.locked : locked, config.lockMessage,
                config.logoUrl, config.backgroundUrl,
                config.scheduledSignOuts,
                (keepMask & 0x1000000) != 0 ? config.allowCasting : allowCasting,
                (keepMask & 0x2000000) != 0 ? config.castApps : castApps,
                (keepMask & 0x4000000) != 0 ? config.screensaverEnabled : screensaverEnabled,
                (keepMask & 0x8000000) != 0 ? config.screensaverMinutes : screensaverMinutes,
                (keepMask & 0x10000000) != 0 ? config.screensaverStyle : screensaverStyle,
                config.screensaverClockPosition, config.screensaverImageUrl,
                config.appGroups,
                config.weatherJson,
                config.checkoutReminder, config.reviewUrl,
                config.volumeLimitEnabled, config.volumeMax, config.volumeQuietOnly,
                config.quietStart, config.quietEnd,
                config.usageEnabled
        );
    }

    /**
     * Builds a new snapshot and leaves this one untouched. A key that is missing or JSON null
     * keeps the current value, because every helper receives that value as its fallback. The
     * weather key is the exception: when it is present but null or not an object, the weather is
     * cleared rather than kept.
     */
    public Config mergeJson(JSONObject j) {
        return new Config(
                str(j, "company_name", companyName), str(j, "primary_color", primaryColor),
                str(j, "accent_color", accentColor), str(j, "text_color", textColor),
                str(j, "welcome_message", welcomeMessage),
                str(j, "guest_name", guestName), str(j, "room_name", roomName),
                str(j, "wifi_ssid", wifiSsid), str(j, "wifi_password", wifiPassword),
                str(j, "wifi_security", wifiSecurity),
                str(j, "house_info", houseInfo), str(j, "checkout_time", checkoutTime),
                str(j, "checkout_instructions", checkoutInstructions), str(j, "notice", notice),
                strList(j, "allowed_apps", allowedApps), strList(j, "signout_apps", signOutApps),
                strList(j, "extra_packages", extraPackages),
                bool(j, "show_inputs", showInputs), bool(j, "hide_assistant", hideAssistant),
                bool(j, "locked", locked), str(j, "lock_message", lockMessage),
                str(j, "logo_url", logoUrl), str(j, "background_url", backgroundUrl),
                longList(j, "scheduled_signouts", scheduledSignOuts),
                bool(j, "allow_casting", allowCasting), strList(j, "cast_apps", castApps),
                bool(j, "screensaver_enabled", screensaverEnabled),
                clampInt(j, "screensaver_minutes", screensaverMinutes, 1, 240),
                "tv".equals(str(j, "screensaver_style", screensaverStyle)) ? "tv" : "valsavo",
                str(j, "screensaver_clock_position", screensaverClockPosition),
                str(j, "screensaver_image_url", screensaverImageUrl),
                parseGroups(j.optJSONArray("app_groups"), appGroups),
                j.has("weather") ? weatherOf(j.optJSONObject("weather")) : weatherJson,
                bool(j, "checkout_reminder", checkoutReminder), str(j, "review_url", reviewUrl),
                bool(j, "volume_limit_enabled", volumeLimitEnabled),
                clampInt(j, "volume_max", volumeMax, 5, 100),
                bool(j, "volume_quiet_only", volumeQuietOnly),
                str(j, "quiet_start", quietStart), str(j, "quiet_end", quietEnd),
                bool(j, "usage_enabled", usageEnabled)
        );
    }

    /**
     * Writes every field under the same keys mergeJson reads, so the output can be merged back in.
     * Lists become JSON arrays and groups become objects with title and apps.
     */
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("company_name", companyName); j.put("primary_color", primaryColor);
            j.put("accent_color", accentColor); j.put("text_color", textColor);
            j.put("welcome_message", welcomeMessage);
            j.put("guest_name", guestName); j.put("room_name", roomName);
            j.put("wifi_ssid", wifiSsid); j.put("wifi_password", wifiPassword);
            j.put("wifi_security", wifiSecurity);
            j.put("house_info", houseInfo); j.put("checkout_time", checkoutTime);
            j.put("checkout_instructions", checkoutInstructions); j.put("notice", notice);
            j.put("allowed_apps", new JSONArray(allowedApps)); j.put("signout_apps", new JSONArray(signOutApps));
            j.put("extra_packages", new JSONArray(extraPackages));
            j.put("show_inputs", showInputs); j.put("hide_assistant", hideAssistant);
            j.put("locked", locked); j.put("lock_message", lockMessage);
            j.put("logo_url", logoUrl); j.put("background_url", backgroundUrl);
            j.put("scheduled_signouts", new JSONArray(scheduledSignOuts));
            j.put("allow_casting", allowCasting); j.put("cast_apps", new JSONArray(castApps));
            j.put("screensaver_enabled", screensaverEnabled);
            j.put("screensaver_minutes", screensaverMinutes);
            j.put("screensaver_style", screensaverStyle);
            j.put("screensaver_clock_position", screensaverClockPosition);
            j.put("screensaver_image_url", screensaverImageUrl);
            // Groups are serialized by hand as title/apps objects, because parseGroups reads
            // exactly those two keys.
            List<JSONObject> groupObjs = new ArrayList(appGroups.size());
            for (AppGroup g : appGroups) {
                groupObjs.add(new JSONObject().put("title", g.title).put("apps", new JSONArray(g.apps)));
            }
            j.put("app_groups", new JSONArray(groupObjs));
            // An unset weather value is written as an empty object. weatherOf maps an empty object
            // back to "", so the unset state survives a round trip. A stored string that is not
            // valid JSON makes the constructor throw JSONException, which the catch below
            // rethrows.
            j.put("weather", weatherJson.isEmpty() ? new JSONObject() : new JSONObject(weatherJson));
            j.put("checkout_reminder", checkoutReminder); j.put("review_url", reviewUrl);
            j.put("volume_limit_enabled", volumeLimitEnabled);
            j.put("volume_max", volumeMax);
            j.put("volume_quiet_only", volumeQuietOnly);
            j.put("quiet_start", quietStart); j.put("quiet_end", quietEnd);
            j.put("usage_enabled", usageEnabled);
        } catch (JSONException e) { throw sneakyThrow(e); }
        return j;
    }

    /**
     * optString turns a non-string value such as a number into its text, so {"room_name": 12}
     * yields "12"; a missing or null key returns the fallback.
     */
    public static String str(JSONObject j, String key, String fallback) {
        return j.has(key) && !j.isNull(key) ? j.optString(key, fallback) : fallback;
    }

    /**
     * Missing or null keys return the fallback, and so does any value optBoolean cannot read as a
     * boolean.
     */
    public static boolean bool(JSONObject j, String key, boolean fallback) {
        return j.has(key) && !j.isNull(key) ? j.optBoolean(key, fallback) : fallback;
    }

    private static int clampInt(JSONObject j, String key, int fallback, int min, int max) {
        // Only a value read from the JSON is clamped; a missing or null key returns the fallback
        // unchanged. For example, with min 1 and max 240, 500 becomes 240 and 0 becomes 1. A
        // non-numeric value makes optInt return the fallback, which is then clamped.
        return !j.has(key) || j.isNull(key) ? fallback : Math.max(min, Math.min(max, j.optInt(key, fallback)));
    }

    /** Trimmed, non-empty, de-duplicated strings of the array at {@code key}, or {@code fallback} without one. */
    public static List<String> strList(JSONObject j, String key, List<String> fallback) {
        // optJSONArray gives null both when the key is missing and when its value is not an array,
        // so either case returns the fallback.
        JSONArray arr = j.optJSONArray(key);
        if (arr == null) return fallback;
        List<String> out = new ArrayList<>();
        // Elements are first trimmed, then empties are dropped, then duplicates removed. For
        // example, ["  a", "b", "a ", ""] becomes [a, b].
        for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i).trim());
        List<String> nonEmpty = new ArrayList<>();
        for (String s : out) {
            if (!s.isEmpty()) nonEmpty.add(s);
        }
        // LinkedHashSet keeps the first occurrence of each string in its original order, and
        // List.copyOf makes the result immutable.
        return List.copyOf(new LinkedHashSet<>(nonEmpty));
    }

    /**
     * Unlike strList, duplicates are kept here, and the result is a plain ArrayList rather than an
     * immutable copy.
     */
    private static List<Long> longList(JSONObject j, String key, List<Long> fallback) {
        JSONArray arr = j.optJSONArray(key);
        if (arr == null) return fallback;
        List<Long> out = new ArrayList<>();
        // optLong yields 0 for an element it cannot read as a number, so such elements are removed
        // by the positive filter below.
        for (int i = 0; i < arr.length(); i++) out.add(arr.optLong(i));
        List<Long> positive = new ArrayList<>();
        for (Long l : out) {
            // Zero and negative entries are dropped, so [1700, -5, "x"] becomes [1700].
            if (l > 0) positive.add(l);
        }
        return positive;
    }

    /**
     * The caller passes optJSONArray, so a missing or non-array app_groups keeps the current
     * groups. An empty array, by contrast, clears them.
     */
    private static List<AppGroup> parseGroups(JSONArray arr, List<AppGroup> fallback) {
        if (arr == null) return fallback;
        List<JSONObject> objs = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries that are not objects are skipped, without failing the rest of the groups.
            if (o != null) objs.add(o);
        }
        List<AppGroup> out = new ArrayList<>(objs.size());
        for (JSONObject obj : objs) {
            JSONArray appsArray = obj.optJSONArray("apps");
            // A group with no apps array is still kept, with an empty app list.
            if (appsArray == null) appsArray = new JSONArray();
            // A missing title gives the empty string from optString, not null, so the group stays
            // usable in equals and hashCode.
            String title = obj.optString("title");
            List<String> apps = new ArrayList<>();
            // App names are not trimmed and duplicates are kept here; only empty names are dropped
            // below.
            for (int i = 0; i < appsArray.length(); i++) apps.add(appsArray.optString(i));
            List<String> items = new ArrayList<>();
            for (String s : apps) {
                if (!s.isEmpty()) items.add(s);
            }
            out.add(new AppGroup(title, List.copyOf(items)));
        }
        return out;
    }

    /** An empty or missing weather object counts as unset. */
    private static String weatherOf(JSONObject weather) {
        // Both a null object, meaning the key was null or not an object, and an empty object yield
        // "", which is the unset value.
        if (weather == null || weather.length() <= 0) return "";
        String s = weather.toString();
        // Falls back to "" if toString yields null, so weatherJson is never null.
        return s != null ? s : "";
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler does not require the
        // checked exception to be declared. The cast is erased at run time, so the original
        // exception is thrown as it is. The RuntimeException return type only lets callers write
        // throw sneakyThrow(e); the method never returns.
        throw (T) thrown;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, including list contents and the raw weather
        // JSON.
        return "Config(companyName=" + companyName + ", primaryColor=" + primaryColor
                + ", accentColor=" + accentColor + ", textColor=" + textColor
                + ", welcomeMessage=" + welcomeMessage + ", guestName=" + guestName
                + ", roomName=" + roomName + ", wifiSsid=" + wifiSsid
                + ", wifiPassword=" + wifiPassword + ", wifiSecurity=" + wifiSecurity
                + ", houseInfo=" + houseInfo + ", checkoutTime=" + checkoutTime
                + ", checkoutInstructions=" + checkoutInstructions + ", notice=" + notice
                + ", allowedApps=" + allowedApps + ", signOutApps=" + signOutApps
                + ", extraPackages=" + extraPackages + ", showInputs=" + showInputs
                + ", hideAssistant=" + hideAssistant + ", locked=" + locked
                + ", lockMessage=" + lockMessage + ", logoUrl=" + logoUrl
                + ", backgroundUrl=" + backgroundUrl + ", scheduledSignOuts=" + scheduledSignOuts
                + ", allowCasting=" + allowCasting + ", castApps=" + castApps
                + ", screensaverEnabled=" + screensaverEnabled
                + ", screensaverMinutes=" + screensaverMinutes
                + ", screensaverStyle=" + screensaverStyle
                + ", screensaverClockPosition=" + screensaverClockPosition
                + ", screensaverImageUrl=" + screensaverImageUrl + ", appGroups=" + appGroups
                + ", weatherJson=" + weatherJson + ", checkoutReminder=" + checkoutReminder
                + ", reviewUrl=" + reviewUrl + ", volumeLimitEnabled=" + volumeLimitEnabled
                + ", volumeMax=" + volumeMax + ", volumeQuietOnly=" + volumeQuietOnly
                + ", quietStart=" + quietStart + ", quietEnd=" + quietEnd
                + ", usageEnabled=" + usageEnabled + ")";
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order as equals, multiplying by 31 at each step. Every
        // reference field must be non-null, or this line and the ones after it throw.
        int result = companyName.hashCode();
        result = 31 * result + primaryColor.hashCode();
        result = 31 * result + accentColor.hashCode();
        result = 31 * result + textColor.hashCode();
        result = 31 * result + welcomeMessage.hashCode();
        result = 31 * result + guestName.hashCode();
        result = 31 * result + roomName.hashCode();
        result = 31 * result + wifiSsid.hashCode();
        result = 31 * result + wifiPassword.hashCode();
        result = 31 * result + wifiSecurity.hashCode();
        result = 31 * result + houseInfo.hashCode();
        result = 31 * result + checkoutTime.hashCode();
        result = 31 * result + checkoutInstructions.hashCode();
        result = 31 * result + notice.hashCode();
        result = 31 * result + allowedApps.hashCode();
        result = 31 * result + signOutApps.hashCode();
        result = 31 * result + extraPackages.hashCode();
        result = 31 * result + Boolean.hashCode(showInputs);
        result = 31 * result + Boolean.hashCode(hideAssistant);
        result = 31 * result + Boolean.hashCode(locked);
        result = 31 * result + lockMessage.hashCode();
        result = 31 * result + logoUrl.hashCode();
        result = 31 * result + backgroundUrl.hashCode();
        result = 31 * result + scheduledSignOuts.hashCode();
        result = 31 * result + Boolean.hashCode(allowCasting);
        result = 31 * result + castApps.hashCode();
        result = 31 * result + Boolean.hashCode(screensaverEnabled);
        result = 31 * result + Integer.hashCode(screensaverMinutes);
        result = 31 * result + screensaverStyle.hashCode();
        result = 31 * result + screensaverClockPosition.hashCode();
        result = 31 * result + screensaverImageUrl.hashCode();
        result = 31 * result + appGroups.hashCode();
        result = 31 * result + weatherJson.hashCode();
        result = 31 * result + Boolean.hashCode(checkoutReminder);
        result = 31 * result + reviewUrl.hashCode();
        result = 31 * result + Boolean.hashCode(volumeLimitEnabled);
        // volumeMax is added as its own value, which equals Integer.hashCode for an int.
        result = 31 * result + volumeMax;
        result = 31 * result + Boolean.hashCode(volumeQuietOnly);
        result = 31 * result + quietStart.hashCode();
        result = 31 * result + quietEnd.hashCode();
        return 31 * result + Boolean.hashCode(usageEnabled);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Config)) return false;
        Config that = (Config) other;
        // Lists, including appGroups, are compared with List.equals: order matters, so the same
        // apps in a different order make two snapshots unequal. weatherJson is compared as text,
        // not as parsed JSON.
        return companyName.equals(that.companyName) && primaryColor.equals(that.primaryColor)
                && accentColor.equals(that.accentColor) && textColor.equals(that.textColor)
                && welcomeMessage.equals(that.welcomeMessage) && guestName.equals(that.guestName)
                && roomName.equals(that.roomName) && wifiSsid.equals(that.wifiSsid)
                && wifiPassword.equals(that.wifiPassword) && wifiSecurity.equals(that.wifiSecurity)
                && houseInfo.equals(that.houseInfo) && checkoutTime.equals(that.checkoutTime)
                && checkoutInstructions.equals(that.checkoutInstructions) && notice.equals(that.notice)
                && allowedApps.equals(that.allowedApps) && signOutApps.equals(that.signOutApps)
                && extraPackages.equals(that.extraPackages)
                && showInputs == that.showInputs && hideAssistant == that.hideAssistant
                && locked == that.locked && lockMessage.equals(that.lockMessage)
                && logoUrl.equals(that.logoUrl) && backgroundUrl.equals(that.backgroundUrl)
                && scheduledSignOuts.equals(that.scheduledSignOuts)
                && allowCasting == that.allowCasting && castApps.equals(that.castApps)
                && screensaverEnabled == that.screensaverEnabled
                && screensaverMinutes == that.screensaverMinutes
                && screensaverStyle.equals(that.screensaverStyle)
                && screensaverClockPosition.equals(that.screensaverClockPosition)
                && screensaverImageUrl.equals(that.screensaverImageUrl)
                && appGroups.equals(that.appGroups) && weatherJson.equals(that.weatherJson)
                && checkoutReminder == that.checkoutReminder && reviewUrl.equals(that.reviewUrl)
                && volumeLimitEnabled == that.volumeLimitEnabled
                && volumeMax == that.volumeMax
                && volumeQuietOnly == that.volumeQuietOnly
                && quietStart.equals(that.quietStart) && quietEnd.equals(that.quietEnd)
                && usageEnabled == that.usageEnabled;
    }
}
