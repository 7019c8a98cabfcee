package com.mivorio.dev137436.app223581;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts what a link names: another app for an outside link, or a screen of this app for an
 * internal mivorio://&lt;Screen&gt; link.
 */
public final class ExternalLinks {
    private ExternalLinks() {
    }

    /**
     * An intent for uri: ACTION_SENDTO for sms and smsto, which messaging apps take as a
     * recipient, else ACTION_VIEW.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String action = Intent.ACTION_VIEW;
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            action = Intent.ACTION_SENDTO;
        }
        return new Intent(action, uri);
    }

    /**
     * Opens the screen that an internal link mivorio://&lt;Screen&gt; names: an activity of this app's
     * package whose simple class name is the link's host (case ignored). An open screen is
     * brought to the front. False when the app declares no such activity or it cannot start.
     */
    public static boolean openLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0 || screen.indexOf('.') >= 0) {
            return false;
        }
        String className = activity.getPackageName() + "." + screen;
        ActivityInfo[] activities;
        try {
            activities = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (activities == null) {
            return false;
        }
        for (ActivityInfo info : activities) {
            if (info.name.equalsIgnoreCase(className)) {
                Intent intent = new Intent().setClassName(activity, info.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Views url with whatever app handles it; outside an activity in a new task. Throws
     * ActivityNotFoundException when no app does.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
