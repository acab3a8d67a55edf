/*
 * Collects static helpers used across the SDK: building the ad-server base URL and query
 * parameters, describing the current network as query parameters, wrapping ad markup in an HTML
 * page, checking permissions and resolvable intents, JSON and map conversion, hex digests,
 * dp/pixel conversion and a process-wide id counter. Most methods stand alone. The URL helpers
 * share urlEncode, the digest helpers share hexEncode, and the permission check relies on
 * getOwnPermissions. Failures are mostly logged through AdClientLog and turned into null, false,
 * an empty string or an empty list instead of being thrown.
 */
package com.nordenor.android.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.view.AbstractAdClientView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Holds the next id that generateUniqueId hands out. It starts at 1 and is reset to 1 before
     * it could reach Long.MAX_VALUE.
     */
    private static final AtomicLong uniqueIdCounter = new AtomicLong(1);

    public static final String DEBUG_MESSAGE = "debugMessage";
    public static final String AD_CLIENT_LOG_TAG = "AdClientSDK";

    /**
     * Mount points passed as serviceMountPoint to getBaseUrl. They are not final, so any code can
     * reassign them.
     */
    public static String ADS_API = "ads-api-v4";
    public static String ADS_API_NATIVE = "ads-api-native";

    public static String getBaseUrl(Object globalServerUrl, String serviceMountPoint, boolean useAdsApi) {
        StringBuilder baseUrlStrBuilder = new StringBuilder();

        if (globalServerUrl == null) {
            baseUrlStrBuilder.append("http://api.epom.com");
        } else {
            String urlStr = String.valueOf(globalServerUrl);
            if (urlStr == null || urlStr.replaceAll("\\s*", "").equals("")) {
                baseUrlStrBuilder.append("http://api.epom.com");
            } else {
                if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
                    baseUrlStrBuilder.append(urlStr);
                }
                else {
                    baseUrlStrBuilder.append("http://").append(urlStr);
                }
            }
        }

        String baseUrlStr;

        if (! useAdsApi) {
            baseUrlStr = baseUrlStrBuilder.toString();
        } else {
            // Reading the last index is safe here because the builder always holds at least a
            // scheme by this point.
            if (baseUrlStrBuilder.charAt(baseUrlStrBuilder.length() - 1) != '/') {
                baseUrlStrBuilder.append("/");
            }

            baseUrlStrBuilder.append(serviceMountPoint).append("?").append(ParamsType.CP_VERSION.getUrlField()).append("=").append("3.8").append("&");
            baseUrlStr = baseUrlStrBuilder.toString();
        }

        return baseUrlStr;
    }

    /**
     * Decodes the stream with the platform default charset in 1024-char chunks. On an IOException
     * the error is logged and the text read so far is returned. The stream is not closed here, so
     * the caller still owns it.
     */
    public static String inputStreamToString(InputStream stream) {
        char buff[] = new char[1024];
        StringBuilder answer = new StringBuilder();
        Reader reader = new InputStreamReader(stream);
        int length;
        try {
            while ((length = reader.read(buff)) >= 0) {
                answer.append(buff, 0, length);
            }
        } catch (IOException e) {
            AdClientLog.e(AD_CLIENT_LOG_TAG, "Error while reading response.", e);
        }
        return answer.toString();
    }

    /**
     * Returns null when there is no context, when INTERNET and ACCESS_NETWORK_STATE are not both
     * declared and granted, or when no network is connected or connecting. Otherwise it returns a
     * query fragment such as "net_access=wifi" with no leading separator.
     */
    public static String getConnectionParamsIfOnline(Context context) {
        if (context == null) {
            return null;
        }

        String params = null;
        if (!isPermissionsGranted(context, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)) {
            AdClientLog.e(AD_CLIENT_LOG_TAG, "Permission to access network state missing...", null);
            return null;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            // Mobile types get carrier details. Wi-Fi, Ethernet, Bluetooth and WiMAX are all
            // reported as "wifi", and any other type is reported as "na".
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    params = getCellularParams(context);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_WIMAX:
                    params = buildNetAccessParams("wifi").toString();
                    break;
                default:
                    params = buildNetAccessParams("na").toString();
            }
        }

        return params;
    }

    private static String getCellularParams(Context context) {
        StringBuilder builder = buildNetAccessParams("wwan");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String carrier_name = tm.getNetworkOperatorName();
            // An empty operator name is still appended, as "carrier_name=".
            if (carrier_name != null) {
                builder.append("&carrier_name=").append(urlEncode(carrier_name));
            }

            String mcc_mnc = tm.getNetworkOperator();
            // The operator string is split after three characters into a country part and a
            // network part, so "12345" gives carrier_cc=123 and carrier_nc=45. Strings shorter
            // than three characters add neither field.
            if (mcc_mnc != null && mcc_mnc.length() >= 3) {
                builder.append("&carrier_cc=").append(urlEncode(mcc_mnc.substring(0, 3)))
                        .append("&carrier_nc=").append(urlEncode(mcc_mnc.substring(3)));
            }
        }

        return builder.toString();
    }

    private static StringBuilder buildNetAccessParams(String kind) {
        return new StringBuilder("net_access=").append(kind);
    }

    /**
     * Returns the parsed object, or null when the text is null or not a valid JSON object. Every
     * Throwable is swallowed.
     */
    public static JSONObject testJSON(String text) {
        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (Throwable t) {

        }
        return json;
    }

    public static String boilerplateHtmlData(String data, boolean fullscreen, int screenSize, float density, String align) {
        String alignment = align != null ? align : "center";
        final String tag = "<html>";

        // Markup that already contains the lower-case "<html>" tag is returned unchanged, because
        // the check is case-sensitive. data must not be null.
        if (!data.contains(tag)) {
            // Non-fullscreen ads get a viewport meta tag, a table-cell div of height screenSize
            // that centres content vertically, and a page zoom of 1/density, e.g. density 2.0
            // gives zoom 0.5. Fullscreen ads get only the margin reset and the horizontal
            // alignment.
            if (!fullscreen) {
                data = String.format(
                        "<html>" +
                            "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/></head>" +
                            "<body style='margin:0;padding:0;text-align:%s;'>" +
                            "<div style=\"display:table-cell;height:%s;vertical-align:middle;\">%s</div></table>" +
                                "<script>document.body.style.zoom = %s;</script>" +
                            "</body>" +
                        "</html>",
                        alignment, String.valueOf(screenSize), data, String.valueOf(1.0/density));
            } else
            data = String.format(
                    "<html>" +
                        "<head></head>" +
                        "<body style='margin:0;padding:0;text-align:%s'>%s</body>" +
                    "</html>",
                    alignment, data
            );
        }
        return data;
    }

    public static void evalJsCode(String code, AbstractAdClientView view) {
        // Null code, a null view or a destroyed view makes the call a no-op, so calls made after
        // teardown are ignored.
        if (code == null || view == null || view.isDestroyed()) {
            return;
        }

        view.loadUrl("javascript:" + code);
    }

    public static boolean isDpiOptimized(JSONObject jsonSettings) {
        boolean isDpiOptimized = false;
        try {
            // Any failure, including a null settings object, a missing key or a non-boolean value,
            // is caught and yields false.
            Boolean value = jsonSettings.getBoolean("DPI_OPTIMIZED");
            if (value != null && value == true) {
                isDpiOptimized = true;
            }
        } catch (Exception ignored) {
        }
        return isDpiOptimized;
    }

    public static boolean isPermissionsGranted(Context context, String... permissions) {
        // A null context, or no permissions to check, counts as not granted.
        if (context == null || permissions == null || permissions.length <= 0) {
            return false;
        }

        List<String> requiredPermissions = Arrays.asList(permissions);
        List<String> declaredPermissions = getOwnPermissions(context);

        // The first step requires every permission to be requested in the app's manifest. An app
        // with no requested permissions fails here.
        if (declaredPermissions.isEmpty() || !declaredPermissions.containsAll(requiredPermissions)) {
            return false;
        }

        // From API 23 on, each permission must also be granted at runtime. Contexts that are not
        // ContextWrappers skip this step and pass on the manifest check alone.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context instanceof ContextWrapper) {
                for (String permission : requiredPermissions) {
                    if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Lists the permissions requested in this app's manifest, or an empty list on any lookup
     * failure. Both possible lists are fixed-size, so callers must not add or remove entries.
     */
    public static List<String> getOwnPermissions(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                AdClientLog.e(AD_CLIENT_LOG_TAG, "Cannot obtain package manager.", null);
                return Collections.emptyList();
            }

            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] perms = packageInfo.requestedPermissions;
            if (perms == null) {
                AdClientLog.e(AD_CLIENT_LOG_TAG, "Application has been given no permissions.", null);
                return Collections.emptyList();
            }

            return Arrays.asList(perms);

        } catch (PackageManager.NameNotFoundException e) {
            AdClientLog.e(AD_CLIENT_LOG_TAG, e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * The URL is parsed as an intent URI, so both "intent:" and plain http URLs work. Returns
     * false when no activity resolves it or anything throws. setSelector(null) and setComponent(null)
     * drop any explicit target named in the URI, and EXTRA_APPLICATION_ID lets the browser reuse one
     * window for this app.
     */
    public static boolean openBrowsableIfPossible(Context context, String url) {
        try {
            Intent callIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            callIntent.setSelector(null);
            // Resolution is checked on the parsed intent before the flags and the browsable
            // category are added below.
            boolean activityAvailableForIntent = isActivityAvailableForIntent(context, callIntent);
            if (!activityAvailableForIntent) return false;
            if (callIntent != null) {
                context.startActivity(
                        callIntent
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setComponent(null)
                                .putExtra(Browser.EXTRA_APPLICATION_ID,
                                        context.getPackageName())
                );
            }
        } catch (Exception e) {
            AdClientLog.e(AD_CLIENT_LOG_TAG, "Cannot open browsable", e);
            return false;
        }
        return true;
    }

    /**
     * MATCH_ALL tells the package manager not to filter the results, so any matching activity
     * counts. A null or empty result means nothing can handle the intent.
     */
    public static boolean isActivityAvailableForIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm
                .queryIntentActivities(intent, PackageManager.MATCH_ALL);
        return list != null && list.size() > 0;
    }

    public static Map<Long, String> toSubIdMap(JSONObject mapObj) throws JSONException {

        Map<Long, String> map = new LinkedHashMap<Long, String>();

        Iterator<?> iterator = mapObj.keys();
        while (iterator.hasNext()) {
            // Keys must be decimal strings; a non-numeric key throws NumberFormatException. The
            // LinkedHashMap keeps the order in which the JSONObject iterator returns keys.
            String downloadId = (String) iterator.next();
            Long id = Long.parseLong(downloadId);
            String subId = mapObj.getString(downloadId);

            map.put(id, subId);
        }

        return map;
    }

    @SuppressWarnings("rawtypes")
    public static Object mapToJSON(Map map) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (map != null) {
            @SuppressWarnings("unchecked")
            final Iterator iterator = map.keySet().iterator();

            while (iterator.hasNext()) {
                final Object key = iterator.next();
                // Keys become their toString() text, so two keys with the same text collapse, and
                // the later one in iteration order wins. A null map yields an empty object.
                jsonObject.put(key.toString(), map.get(key));
            }
        }

        return jsonObject;
    }

    /**
     * Form-encodes the value as UTF-8, so a space becomes '+'. UTF-8 is always available, so the
     * checked exception is only rethrown unchecked.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. The masks stop sign extension,
     * so byte -1 (0xFF) gives "ff".
     */
    public static String hexEncode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b & 0xF0) >> 4, 16))
                    .append(Character.forDigit((b & 0x0F), 16));
        }
        return sb.toString();
    }

    public static String getSha1Hex(String input) {
        return computeDigestHex("SHA-1", input);
    }

    public static String getMd5Hex(String input) {
        return computeDigestHex("MD5", input);
    }

    /**
     * Hashes input.getBytes(), which uses the platform default charset, unlike sha1, which always
     * uses UTF-8. An unknown algorithm yields an empty string.
     */
    private static String computeDigestHex(String algorithm, String input) {
        String hex;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = digest.digest(input.getBytes());
            hex = hexEncode(bytes);
        } catch (NoSuchAlgorithmException e) {
            AdClientLog.e(AD_CLIENT_LOG_TAG, "No such algorithm: " + algorithm, e);
            hex = "";
        }

        return hex;
    }

    public static void appendUrlParam(StringBuilder url, String param, String value) {
        // Adds '?' before the first parameter and '&' before later ones, depending on whether the
        // URL already contains '?'. For example, "path" with k=v becomes "path?k=v", then
        // "path?k=v&k2=v2". Only the value is encoded.
        url.append(url.indexOf("?") < 0 ? '?' : '&').append(param).append('=').append(urlEncode(value));
    }

    public static String emptyToNull(String value) {
        // Only null or zero-length strings map to null; whitespace-only strings are kept.
        if (value == null || value.length() == 0) {
            return null;
        }
        return value;
    }

    public static boolean isPackageInstalled(Context context, String appPackage, int versionCode) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo pi = packageManager.getPackageInfo(appPackage, 0);

            // Returns true only if the package is installed with a versionCode at least equal to
            // the given one. A package that is not installed gives false.
            return pi.versionCode >= versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // don't care
        }

        return false;
    }

    public static boolean isHoneycombPlus(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isIceCreamSandwichPlus(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static <T> T checkNotNull(T reference, String errorMessageTemplate, Object... errorMessageArgs) {
        // The message is formatted only when the check fails.
        if (reference == null) {
            throw new NullPointerException(String.format(errorMessageTemplate, errorMessageArgs));
        }
        return reference;
    }

    public static void hideKeyboard(AbstractAdClientView adClientView) {
        // Only fullscreen views are handled, and their context must be an Activity, or the cast
        // throws. Focus is cleared before the soft keyboard is hidden for that view's window.
        if (adClientView.isFullscreen()) {
            Activity activity = (Activity) adClientView.getContext();
            View view = activity.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
                InputMethodManager inputManager = (InputMethodManager) adClientView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes and returns lowercase hex. Any exception, including a null password,
     * yields an empty string.
     */
    public static String sha1(String password)  {
        String hash = "";
        StringBuilder sb = new StringBuilder();
        try {
            // Create MessageDigest instance for SHA-1
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            //Add password bytes to digest
            md.update(password.getBytes("UTF-8"));
            //Get the hash's bytes
            byte[] bytes = md.digest();
            //Convert it to hexadecimal format

            for (byte b : bytes) {
                // %02X pads each byte to two uppercase digits, and the lowercasing below makes the
                // output match hexEncode's form.
                sb.append(String.format("%02X", b));
            }
            //Get complete hashed password in hex format
            hash = sb.toString().toLowerCase(Locale.US);
        }
        catch (Exception e) {}

        return hash;

    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi / 160, e.g. 320 dpi gives a factor of 2, so 10 dp becomes 20 px.
        return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel, e.g. 20 px at 320 dpi gives 10 dp.
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Returns the counter's current value and advances it by compare-and-set, retrying with a
     * freshly read value when another thread changed the counter first. Starting from a guess of
     * 1, the first call returns 1 and the next returns 2. When the next value would be
     * Long.MAX_VALUE it wraps to 1, so returned ids stay within 1 to Long.MAX_VALUE - 1.
     */
    public static long generateUniqueId() {
        long current = 1;
        while (true) {
            long newValue = current + 1;
            if (newValue > Long.MAX_VALUE - 1) {
                newValue = 1;
            }
            if (uniqueIdCounter.compareAndSet(current, newValue)) {
                break;
            }
            current = uniqueIdCounter.get();
        }
        return current;
    }

    public static boolean bitMaskContainsFlag(int bitMask, int flag) {
        // Returns true when the mask and the flag share any bit. For a multi-bit flag this means
        // any bit, not all, e.g. mask 0b010 with flag 0b110 gives true.
        return (bitMask & flag) != 0;
    }
}
