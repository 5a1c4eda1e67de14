package com.alnovel.android.Util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.alnovel.android.App;
import com.alnovel.android.Country;
import com.alnovel.android.ExpenseDataModel.ClosedCurrencyAmount;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.SplitObj;
import com.alnovel.android.ExpenseDataModel.UserPaidSplitObj;
import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.Networking.models.Pers_Expenses;
import com.alnovel.android.PersonalExpenseDataModel.PersExpIconUrls;
import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;
import com.alnovel.android.R;
import com.alnovel.android.widgets.CustomTypefaceSpan;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.realm.Realm;
import io.realm.RealmList;
import models.Login;

/**
 * Helpers shared by the screens: texts and dates, money in cents, input checks, backgrounds and
 * spans, device and network facts, the country list, settlements kept in Realm, and the
 * membership state read from the saved validity (pref memVal).
 */
public class Utils {

    private static final String TAG = "Utils";

    /** The bundled country list (name, ISO code, flag, dial code). */
    private static final String COUNTRY_LIST_ASSET = "countries.json";
    /** Stored in countryCodesListDataVers once the bundled list is saved in Realm. */
    private static final int COUNTRY_LIST_VERSION = 1;

    /** Timestamps the app sends and keeps as lastExpenseUpdatedTs, in UTC. */
    private static final String SERVER_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss";
    /** Server times are read in these forms; all but the plain date are UTC. */
    private static final String[] SERVER_DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS", SERVER_TIMESTAMP, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private static final Pattern OTP_PATTERN = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    // ---------------------------------------------------------------------------------------
    // Texts and dates

    /** A day, e.g. "05 Mar 2024"; an empty text for no date. */
    public String formatDate(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date);
    }

    /** A time of day, e.g. "05:30 PM"; an empty text for no date. */
    public String formatTime(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(date);
    }

    /**
     * The end of a server lock-out (the "time" of a -10 answer, a server timestamp) as the time
     * of day to retry at, with the day in front when it is not today. A time that is not a server
     * timestamp is returned as it came.
     */
    public String formatRetryTime(String time) {
        Date end = parseServerDate(time);
        if (end == null)
            return time == null ? "" : time;
        Calendar then = Calendar.getInstance();
        then.setTime(end);
        Calendar now = Calendar.getInstance();
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return today ? formatTime(end) : formatDate(end) + ", " + formatTime(end);
    }

    public String formatTime(String time) {
        return formatRetryTime(time);
    }

    public String formatWaitTime(String time) {
        return formatRetryTime(time);
    }

    /** The current time as the server timestamp kept in lastExpenseUpdatedTs (UTC). */
    public String getTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIMESTAMP, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public String getCurrentTimestamp() {
        return getTimestamp();
    }

    /**
     * A membership validity in days (e.g. "365", "90", "30") as a period: "1 Year", "3 Months",
     * "15 Days". Text that is not a number is returned as it came.
     */
    public String formatPeriod(String days) {
        int count;
        try {
            count = Integer.parseInt(days.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return days == null ? "" : days;
        }
        if (count > 0 && count % 365 == 0)
            return plural(count / 365, "Year");
        if (count > 0 && count % 30 == 0)
            return plural(count / 30, "Month");
        return plural(count, "Day");
    }

    public String getValidityText(String days) {
        return formatPeriod(days);
    }

    private String plural(int count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    /** Parses a server time; null when the text is none of SERVER_DATE_FORMATS. */
    private Date parseServerDate(String value) {
        if (value == null)
            return null;
        String text = value.trim();
        if (text.endsWith("Z"))
            text = text.substring(0, text.length() - 1);
        for (String pattern : SERVER_DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            if (pattern.length() > 10)
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length())
                return date;
        }
        return null;
    }

    /** A random id for a new entry; the server keeps the same uid. */
    public String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The 6-digit code in an OTP SMS, or an empty text when there is none. */
    public String extractOtp(String smsBody) {
        if (smsBody == null)
            return "";
        Matcher matcher = OTP_PATTERN.matcher(smsBody);
        return matcher.find() ? matcher.group() : "";
    }

    public boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public boolean isEmpty(CharSequence text) {
        return isBlank(text);
    }

    /** Whether text contains part, ignoring case; false when either is null. */
    public boolean containsIgnoreCase(String text, String part) {
        if (text == null || part == null)
            return false;
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    public boolean messageContains(String message, String part) {
        return containsIgnoreCase(message, part);
    }

    public boolean matchesQuery(String name, String query) {
        return containsIgnoreCase(name, query);
    }

    // Debug traces of the Realm change listeners; nothing else depends on them.

    public void logDebug() {
        Log.d(TAG, "Realm results delivered");
    }

    public void logDebug2() {
        logDebug();
    }

    public void logDataFetched() {
        logDebug();
    }

    public void logFetchDone() {
        logDebug();
    }

    public void hideLoader() {
        logDebug();
    }

    public void prepare() {
        logDebug();
    }

    /** Posts an analytics event through the track_events request. */
    public void logEvent(Context context, Map<String, Object> attributes) {
        ((App) context.getApplicationContext()).postEvent(attributes);
    }

    // ---------------------------------------------------------------------------------------
    // Money: amounts are kept as int cents, signed

    /**
     * A decimal amount ("12.5", "-250.00") in cents, rounded half up at the cent, so "5.0" and
     * "5.00" give the same value. Empty or unreadable text gives 0.
     */
    public int parseCents(String amount) {
        if (amount == null)
            return 0;
        try {
            return new BigDecimal(amount.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return 0;
        }
    }

    public int amountToCents(String amount) {
        return parseCents(amount);
    }

    public int parseAmount(String amount) {
        return parseCents(amount);
    }

    /**
     * A decimal amount for display and for requests: two decimals, or none for a whole amount
     * ("12.50", "12", "-3.46"), without grouping separators. Unreadable text is returned as it
     * came.
     */
    public String formatAmount(String amount) {
        if (amount == null)
            return "";
        BigDecimal value;
        try {
            value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return amount;
        }
        if (value.remainder(BigDecimal.ONE).signum() == 0)
            return value.setScale(0, RoundingMode.UNNECESSARY).toPlainString();
        return value.toPlainString();
    }

    public String formatMoney(String amount) {
        return formatAmount(amount);
    }

    public String formatPrice(String amount) {
        return formatAmount(amount);
    }

    /** The user's currency: pref locationCurrency, else USD (as AddPersonalExpenseActivity). */
    public String getDefaultCurrency(App app) {
        String currency = app.prefs.getString("locationCurrency", "");
        return currency == null || currency.isEmpty() ? "USD" : currency;
    }

    public String getCurrencyCode(App app) {
        return getDefaultCurrency(app);
    }

    // ---------------------------------------------------------------------------------------
    // Validation

    /** "+code-number": 1 to 4 digits of dial code, a dash, 4 to 12 digits. */
    public boolean isValidMobileNumber(String number) {
        if (number == null || number.startsWith("0"))
            return false;
        return number.matches("^\\+\\d{1,4}-\\d{4,12}$");
    }

    public boolean isValidPhoneNumber(String number) {
        return isValidMobileNumber(number);
    }

    public boolean isValidPhone(String number) {
        return isValidMobileNumber(number);
    }

    /** User ids are "+code-number" mobile numbers; list header keys are not. */
    public boolean isUserId(String id) {
        return isValidMobileNumber(id);
    }

    /** Typed text that is a bare phone number: digits, with an optional leading "+". */
    public boolean isPhoneNumber(String text) {
        return text != null && text.trim().matches("^\\+?\\d{4,15}$");
    }

    public boolean isNumeric(String text) {
        return text != null && text.matches("\\d+");
    }

    public boolean isValidOtp(String otp) {
        return isNumeric(otp);
    }

    /** A payment reference id: letters and digits only. */
    public boolean isValidReferenceId(String refId) {
        return refId != null && refId.matches("[A-Za-z0-9]+");
    }

    /** A context that views or image requests may still use: not null, not a dead activity. */
    public static boolean isValidContext(Context context) {
        if (context == null)
            return false;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Backgrounds, sizes, animations and spans

    /**
     * A rounded rectangle behind view: fill and stroke colours as "#rrggbb" or "#aarrggbb",
     * corner radius and stroke width in dp.
     */
    public void setRoundedBackground(Context context, View view, String fillColor, String strokeColor,
                                     int radius, int strokeWidth) {
        float density = getDensity(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor(fillColor));
        drawable.setCornerRadius(radius * density);
        drawable.setStroke(Math.round(strokeWidth * density), Color.parseColor(strokeColor));
        view.setBackground(drawable);
    }

    public void applyBackground(Context context, View view, String fillColor, String strokeColor,
                                int radius, int strokeWidth) {
        setRoundedBackground(context, view, fillColor, strokeColor, radius, strokeWidth);
    }

    public void applyRoundedBackground(Context context, View view, String fillColor, String strokeColor,
                                       int radius, int strokeWidth) {
        setRoundedBackground(context, view, fillColor, strokeColor, radius, strokeWidth);
    }

    public void setGradientBackground(Context context, View view, String fillColor, String strokeColor,
                                      int radius, int strokeWidth) {
        setRoundedBackground(context, view, fillColor, strokeColor, radius, strokeWidth);
    }

    /** Pixels per dp. */
    public float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public float dpToPx(Context context) {
        return getDensity(context);
    }

    public float getScaleFactor(Context context) {
        return getDensity(context);
    }

    public int dpToPx(Context context, int dp) {
        return Math.round(dp * getDensity(context));
    }

    /** The width of a membership plan card: the screen less the list's 20dp padding each side. */
    public float getItemWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels - 2 * dpToPx(context, 20);
    }

    /** Sizes imageView to px by px. */
    public void resizeImageView(Context context, int px, ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(px, px);
        } else {
            params.width = px;
            params.height = px;
        }
        imageView.setLayoutParams(params);
    }

    public void shakeView(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.shake));
    }

    /** Slides a top banner up by height px, then hides it. */
    public static void hideWithAnimation(Activity activity, final View view, float height) {
        view.animate().translationY(-height).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setTranslationY(0);
            }
        }).start();
    }

    /** Shows a top banner by sliding it down from height px above its place. */
    public static void showWithAnimation(Activity activity, View view, float height) {
        view.setVisibility(View.VISIBLE);
        view.setTranslationY(-height);
        view.animate().translationY(0).setDuration(300).start();
    }

    /**
     * text with [start, end) in color and typeface, and its size raised by extraSizeSp sp (0
     * keeps the size).
     */
    public CharSequence styleSubstring(String text, int start, int end, int color, Typeface typeface,
                                       int extraSizeSp) {
        SpannableStringBuilder styled = new SpannableStringBuilder(text);
        styled.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        styled.setSpan(new CustomTypefaceSpan("", typeface), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if (extraSizeSp != 0) {
            final float extraPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, extraSizeSp,
                    Resources.getSystem().getDisplayMetrics());
            styled.setSpan(new MetricAffectingSpan() {
                @Override
                public void updateMeasureState(TextPaint paint) {
                    paint.setTextSize(paint.getTextSize() + extraPx);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setTextSize(paint.getTextSize() + extraPx);
                }
            }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return styled;
    }

    public CharSequence getStyledText(String text, int start, int end, int color, Typeface typeface,
                                      int extraSizeSp) {
        return styleSubstring(text, start, end, color, typeface, extraSizeSp);
    }

    public CharSequence styleText(String text, int start, int end, int color, Typeface typeface,
                                  int extraSizeSp) {
        return styleSubstring(text, start, end, color, typeface, extraSizeSp);
    }

    public CharSequence showHighlightedMessage(String text, int start, int end, int color, Typeface typeface,
                                               int extraSizeSp) {
        return styleSubstring(text, start, end, color, typeface, extraSizeSp);
    }

    /**
     * Opens uri with intent (e.g. one bound to Chrome); when no app takes a bound intent, any
     * browser is asked. Throws ActivityNotFoundException when nothing can open it.
     */
    public void openUrl(Uri uri, Activity activity, Intent intent) {
        intent.setData(uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (intent.getPackage() == null)
                throw e;
            intent.setPackage(null);
            activity.startActivity(intent);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Device and network

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    /** versionName, sent as X-Ver; empty if the package cannot be read. */
    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** versionCode, the minimum version of a shared app link; 0 if the package cannot be read. */
    public int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The device facts sent with user_upd_device (deviceDetls). */
    public HashMap<String, String> getDeviceDetails(Context context, Activity activity) {
        HashMap<String, String> details = new HashMap<>();
        details.put("manufacturer", Build.MANUFACTURER);
        details.put("brand", Build.BRAND);
        details.put("model", Build.MODEL);
        details.put("device", Build.DEVICE);
        details.put("osVersion", Build.VERSION.RELEASE);
        details.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        details.put("appVersion", getAppVersion(context));
        DisplayMetrics metrics = new DisplayMetrics();
        if (activity != null)
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        else
            metrics = context.getResources().getDisplayMetrics();
        details.put("screenWidth", String.valueOf(metrics.widthPixels));
        details.put("screenHeight", String.valueOf(metrics.heightPixels));
        details.put("density", String.valueOf(metrics.density));
        return details;
    }

    /** The details as JSON with sorted keys, so equal details give equal text. */
    public String encodeDetails(HashMap<String, String> details) {
        return new Gson().toJson(new TreeMap<>(details));
    }

    /** Lowercase hex SHA-256 of text (UTF-8). */
    public String hashOf(String text) throws NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The X-Check header: lowercase hex HMAC-SHA256 of input (UTF-8) keyed by checkKey (UTF-8),
     * the key being the pref "check" from log-in. The backend verifies with the same rule.
     */
    public String generateChecksum(String input, String checkKey) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(checkKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return toHex(mac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
    }

    private String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    /** The user id claim ("user_id", else "sub") of a JWT session token. */
    public String getUserIdFromToken(String token) throws JSONException {
        String payload = token.split("\\.")[1];
        JSONObject claims = new JSONObject(new String(
                Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                StandardCharsets.UTF_8));
        return claims.has("user_id") ? claims.getString("user_id") : claims.getString("sub");
    }

    // ---------------------------------------------------------------------------------------
    // Countries

    /** The bundled country list, in name order. */
    public ArrayList<Country> loadCountryCodes(Context context) {
        ArrayList<Country> countries = new ArrayList<>();
        try (InputStream in = context.getAssets().open(COUNTRY_LIST_ASSET)) {
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < array.length(); i++) {
                JSONObject c = array.getJSONObject(i);
                countries.add(new Country(c.getString("name"), c.getString("code"), c.getString("flag"),
                        c.getString("dial_code")));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return countries;
    }

    public ArrayList<Country> loadCountryList(Context context) {
        return loadCountryCodes(context);
    }

    public ArrayList<Country> getCountryList(Context context) {
        return loadCountryCodes(context);
    }

    /** The dial code ("+91") of an ISO country code ("in" or "IN"); empty if unknown. */
    public String getDialCode(Context context, String isoCountry) {
        for (Country country : loadCountryCodes(context)) {
            if (country.getCode().equalsIgnoreCase(isoCountry))
                return country.getDialCode();
        }
        return "";
    }

    /**
     * Replaces the stored countries with the list, off the main thread, and then records the
     * list's data version so that screens read it from Realm from then on.
     */
    public void saveCountryCodes(final List countries, final App app, Realm realm) {
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm bgRealm) {
                bgRealm.where(Country.class).findAll().deleteAllFromRealm();
                bgRealm.insert(countries);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                app.prefs.edit().putInt("countryCodesListDataVers", COUNTRY_LIST_VERSION).apply();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    public void saveCountryList(List countries, App app, Realm realm) {
        saveCountryCodes(countries, app, realm);
    }

    // ---------------------------------------------------------------------------------------
    // Settlements and personal entries in Realm

    /**
     * The signed cents of an entry from this user's side: positive is to take, negative to pay.
     * An expense counts for the user named in "to" (the one owed); a settlement (payment) counts
     * against its receiver "to", so that it nets out the expense it settles.
     */
    private int signedAmount(int type, int cents, String ownMobile, String to) {
        boolean ownIsTo = ownMobile != null && ownMobile.equals(to);
        if (type == 0)
            return ownIsTo ? cents : -cents;
        return ownIsTo ? -cents : cents;
    }

    /** The settlement this user entered (add_settlement answered 1); amount is the typed decimal. */
    public ExpenseSettlementObj createSettlementObj(String uid, String currencyCode, String desc, String ownMobile,
                                                    String amount, String to, String by) {
        ExpenseSettlementObj settlement = new ExpenseSettlementObj();
        settlement.setUid(uid);
        settlement.setType(1);
        settlement.setClosed(0);
        settlement.setCurrencyCode(currencyCode);
        settlement.setDesc(desc);
        settlement.setTo(to);
        settlement.setBy(by);
        settlement.setAmount(signedAmount(1, parseCents(amount), ownMobile, to));
        settlement.setSettlCreatedBy(ownMobile);
        settlement.setTimeAt(new Date());
        return settlement;
    }

    /**
     * The clear-up this user entered: a closed settlement carrying, per currency code, the
     * balance (decimal, this user's side) that it closes.
     */
    public ExpenseSettlementObj createSettlementObj(String uid, String currencyCode, String ownMobile, String to,
                                                    String by, Map<String, String> closedCurrencyAmount) {
        ExpenseSettlementObj settlement = new ExpenseSettlementObj();
        settlement.setUid(uid);
        settlement.setType(1);
        settlement.setClosed(1);
        settlement.setCurrencyCode(currencyCode);
        settlement.setDesc("");
        settlement.setTo(to);
        settlement.setBy(by);
        settlement.setAmount(0);
        RealmList amounts = new RealmList();
        for (Map.Entry<String, String> entry : closedCurrencyAmount.entrySet()) {
            ClosedCurrencyAmount closed = new ClosedCurrencyAmount();
            closed.setCurrencyCode(entry.getKey());
            closed.setAmount(parseCents(entry.getValue()));
            amounts.add(closed);
        }
        settlement.setClosedCurrencyAmount(amounts);
        settlement.setSettlCreatedBy(ownMobile);
        settlement.setTimeAt(new Date());
        return settlement;
    }

    /** Saves server records (inside the caller's transaction); see saveSettlementRecord. */
    public void saveSettlements(Context context, Realm realm, List<GetExpensesSettl.Expenses_settl> settlements,
                                String mobileNo) {
        for (GetExpensesSettl.Expenses_settl settlement : settlements)
            saveSettlementRecord(realm, settlement, mobileNo);
    }

    /** Saves one server record for the logged-in user (inside the caller's transaction). */
    public void saveSettlement(Context context, Realm realm, GetExpensesSettl.Expenses_settl settlement) {
        String mobileNo = (String) ((App) context.getApplicationContext()).customPrefs.get("mobile_no", "");
        saveSettlementRecord(realm, settlement, mobileNo);
    }

    public void updateSettlement(Context context, Realm realm, GetExpensesSettl.Expenses_settl settlement) {
        saveSettlement(context, realm, settlement);
    }

    public void saveExpenseSettleObj(Context context, Realm realm, GetExpensesSettl.Expenses_settl settlement) {
        saveSettlement(context, realm, settlement);
    }

    public void saveExpenseSettl(Context context, Realm realm, GetExpensesSettl.Expenses_settl settlement) {
        saveSettlement(context, realm, settlement);
    }

    /**
     * Writes one server record as the ExpenseSettlementObj of its uid, updating a stored one in
     * place. Amounts (decimal text) become signed cents from ownMobile's side; an expense takes
     * its amount, by and to from its "expenses" row that names ownMobile, if it has one. Times
     * are server timestamps (UTC).
     */
    private void saveSettlementRecord(Realm realm, GetExpensesSettl.Expenses_settl record, String ownMobile) {
        ExpenseSettlementObj stored = realm.where(ExpenseSettlementObj.class).equalTo("uid", record.getUid()).findFirst();
        ExpenseSettlementObj settlement = stored != null ? stored : new ExpenseSettlementObj();
        String amount = record.getAmount();
        String by = record.getBy();
        String to = record.getTo();
        if (record.getType() == 0 && record.getExpenses() != null) {
            for (GetExpensesSettl.Expenses row : record.getExpenses()) {
                if (ownMobile.equals(row.getTo()) || ownMobile.equals(row.getBy())) {
                    amount = row.getAmount();
                    by = row.getBy();
                    to = row.getTo();
                    break;
                }
            }
        }
        settlement.setUid(record.getUid());
        settlement.setType(record.getType());
        settlement.setClosed(record.getClosed());
        settlement.setCurrencyCode(record.getCurrencyCode());
        settlement.setDesc(record.getDesc());
        settlement.setBy(by);
        settlement.setTo(to);
        settlement.setAmount(signedAmount(record.getType(), parseCents(amount), ownMobile, to));
        settlement.setDelBy(record.getDelBy());
        settlement.setTimeAt(parseServerDate(record.getTimeAt()));
        settlement.setUpdatedAt(parseServerDate(record.getUpdatedAt()));
        if (record.getType() == 1 || record.getClosed() == 1) {
            settlement.setSettlCreatedBy(record.getCreatedBy());
            settlement.setSettlUpdBy(record.getUpdBy());
        }
        if (record.getType() == 0) {
            SplitObj split = new SplitObj();
            split.setCreatedBy(record.getCreatedBy());
            split.setUpdBy(record.getUpdBy());
            RealmList paidSplits = new RealmList();
            // Gson leaves an absent list null here: these inner classes are built without their
            // field initializers.
            List<GetExpensesSettl.UserPaidSplitObjRes> rows = record.getPaidSplits() != null
                    ? record.getPaidSplits() : new ArrayList<GetExpensesSettl.UserPaidSplitObjRes>();
            for (GetExpensesSettl.UserPaidSplitObjRes row : rows) {
                UserPaidSplitObj paidSplit = new UserPaidSplitObj();
                paidSplit.setUser_id(row.getUser_id());
                paidSplit.setPaidAm(parseCents(row.getPaidAm()) / 100.0);
                paidSplit.setSplitAm(parseCents(row.getSplitAm()) / 100.0);
                paidSplits.add(paidSplit);
            }
            split.setPaidSplits(paidSplits);
            // A stored record links only to stored objects.
            settlement.setSplitObj(stored != null ? realm.copyToRealm(split) : split);
        }
        if (record.getClosedCurrencyAmount() != null) {
            RealmList amounts = new RealmList();
            for (GetExpensesSettl.ClosedCurrencyAmountRes row : record.getClosedCurrencyAmount()) {
                ClosedCurrencyAmount closed = new ClosedCurrencyAmount();
                closed.setCurrencyCode(row.getCurrencyCode());
                closed.setAmount(parseCents(row.getAmount()));
                amounts.add(stored != null ? realm.copyToRealm(closed) : closed);
            }
            settlement.setClosedCurrencyAmount(amounts);
        }
        if (stored == null)
            realm.copyToRealm(settlement);
    }

    /** The personal entry this user added (add_pers_expense answered 1); dateAt is yyyy-MM-dd. */
    public PersExpenseModel createPersExpenseModel(String uid, String currencyCode, String desc, String amount,
                                                   String cat, String catName, String catUrl, String dateAt) {
        PersExpenseModel expense = new PersExpenseModel();
        expense.setUid(uid);
        expense.setCurrencyCode(currencyCode);
        expense.setDesc(desc);
        expense.setAmount(parseCents(amount));
        expense.setCat(cat);
        expense.setCatName(catName);
        expense.setCatUrl(catUrl);
        expense.setDateAt(parseServerDate(dateAt));
        expense.setTimeAt(new Date());
        expense.setDeleted(0);
        return expense;
    }

    /**
     * A fetched personal entry as stored. A negative amount is an expense, a positive one an
     * income; the category's current icon (by category, from the matching map) gives its name
     * and url when the map has it.
     */
    public PersExpenseModel toPersExpense(Pers_Expenses entry, HashMap<String, PersExpIconUrls> incomeIcons,
                                          HashMap<String, PersExpIconUrls> expenseIcons) {
        PersExpenseModel expense = new PersExpenseModel();
        int cents = parseCents(entry.getAmount());
        PersExpIconUrls icon = (cents < 0 ? expenseIcons : incomeIcons).get(entry.getCat());
        expense.setUid(entry.getUid());
        expense.setCurrencyCode(entry.getCurrencyCode());
        expense.setDesc(entry.getDesc());
        expense.setAmount(cents);
        expense.setCat(entry.getCat());
        expense.setCatName(icon != null ? icon.getName() : entry.getCatName());
        expense.setCatUrl(icon != null ? icon.getUrl() : entry.getCatUrl());
        expense.setDateAt(parseServerDate(entry.getDateAt()));
        expense.setTimeAt(parseServerDate(entry.getTimeAt()));
        expense.setUpdatedAt(parseServerDate(entry.getUpdatedAt()));
        expense.setDeleted(entry.getDeleted());
        return expense;
    }

    // ---------------------------------------------------------------------------------------
    // Membership: the server's validity end (pref memVal) decides; nothing here makes it paid

    /**
     * 1 while the membership (trial or paid) is valid: pref memVal, a server time, lies ahead (a
     * plain date counts to the end of that day). -1 when it has passed, is missing or unreadable.
     */
    public int getMembershipState(App app) {
        if (app == null || app.prefs == null)
            return -1;
        String validity = app.prefs.getString("memVal", "");
        Date end = parseServerDate(validity);
        if (end == null)
            return -1;
        if (validity.trim().length() == 10)
            end = new Date(end.getTime() + 24L * 60 * 60 * 1000);
        return new Date().before(end) ? 1 : -1;
    }

    public int getMembershipStatus(App app) {
        return getMembershipState(app);
    }

    public int getMembershipActive(App app) {
        return getMembershipState(app);
    }

    /** -1 when new entries wait for a membership (see getMembershipState). */
    public int getPromoType(App app) {
        return getMembershipState(app);
    }

    /** The day the membership runs till (pref memVal), e.g. "05 Mar 2024". */
    public String getValidTillDate(SharedPreferences prefs) {
        String validity = prefs.getString("memVal", "");
        Date end = parseServerDate(validity);
        return end != null ? formatDate(end) : validity;
    }

    public String getExpiryDate(SharedPreferences prefs) {
        return getValidTillDate(prefs);
    }

    public String getMembershipEndDate(SharedPreferences prefs) {
        return getValidTillDate(prefs);
    }

    /** The id Play purchases are tied to (pref mappedUserId, from log-in). */
    public String getUserCredential(SharedPreferences prefs) {
        return prefs.getString("mappedUserId", "");
    }

    /**
     * Adds a billing token the server confirmed to pref googleBillingTokens (a JSON list),
     * replacing an entry with the same token. Nothing is saved for null.
     */
    public void saveGoogleBillingToken(SharedPreferences prefs, Login.googleBillingTokenDetls tokenDetails) {
        if (tokenDetails == null)
            return;
        Gson gson = new Gson();
        List<Login.googleBillingTokenDetls> tokens = gson.fromJson(prefs.getString("googleBillingTokens", "[]"),
                new TypeToken<ArrayList<Login.googleBillingTokenDetls>>() {
                }.getType());
        if (tokens == null)
            tokens = new ArrayList<>();
        for (int i = tokens.size() - 1; i >= 0; i--) {
            if (tokens.get(i).getToken() != null && tokens.get(i).getToken().equals(tokenDetails.getToken()))
                tokens.remove(i);
        }
        tokens.add(tokenDetails);
        prefs.edit().putString("googleBillingTokens", gson.toJson(tokens)).apply();
    }

    public void saveBillingTokenDetls(SharedPreferences prefs, Login.googleBillingTokenDetls tokenDetails) {
        saveGoogleBillingToken(prefs, tokenDetails);
    }
}
