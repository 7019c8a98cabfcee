package com.mivorio.dev137436.app223581;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.List;

/**
 * Opens store pages for Market79858. Which store the device has is worked out from the device: an
 * Amazon device by its manufacturer, an alternate market by the apps that answer market:// links.
 */
public final class MarketLauncher {

    /** The package of the Google Play Store app. */
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /** The application, handed over by the first screen, for isAlternateMarket. */
    private static Context appContext;

    private MarketLauncher() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True on a device made by Amazon, whose store answers amzn:// links.
     */
    public static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The value of the id parameter of a sublink such as "details?id=x&hl=en" ("x"), or "" when
     * the sublink has none.
     */
    public static String extractAppId(String sublink) {
        if (sublink == null) {
            return "";
        }
        int query = sublink.indexOf('?');
        for (String param : sublink.substring(query + 1).split("&")) {
            if (param.startsWith("id=")) {
                return param.substring(3).trim();
            }
        }
        return "";
    }

    /**
     * Views appUrl when an installed app handles it, else linkUrl. Outside an activity the view
     * starts a new task. When no app can open either link, a toast says so.
     */
    public static void openMarketLink(Context context, String appUrl, String linkUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
        boolean answered = !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        try {
            ExternalLinks.openUrl(context, answered ? appUrl : linkUrl);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the device has a store other than Google Play: some app answers market:// links
     * and none of them is the Play Store.
     */
    public static boolean isAlternateMarket() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        Intent probe = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        List<ResolveInfo> stores = context.getPackageManager().queryIntentActivities(probe, 0);
        for (ResolveInfo store : stores) {
            if (PLAY_STORE_PACKAGE.equals(store.activityInfo.packageName)) {
                return false;
            }
        }
        return !stores.isEmpty();
    }

    /**
     * The market:// link of sublink when an installed store answers it, else "" (nothing to
     * open).
     */
    public static String getAlternateMarketUrl(Context context, String sublink) {
        String url = "market://" + sublink;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            return "";
        }
        return url;
    }
}
