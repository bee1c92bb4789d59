/*
 * Starts activities from links: a plain view intent for any URL, a send-to intent built from an
 * sms-style URI, and an explicit intent to one of the app's own screens named by a URI's host.
 */
package com.mivorio.dev546104.app989479;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the web screen: other apps, and the app's own screens. */
public final class ExternalLinks {

    private ExternalLinks() {
    }

    /** Opens a URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when context is not an Activity, e.g. an Application or Service context, which
        // cannot start an activity without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A message to the number of an sms: or smsto: URI; a "body" query parameter becomes the
     * message text. The part is split while still encoded, so an encoded '&' or '+' stays text.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // For "sms:12345?body=a%26b" this is "12345?body=a%26b". The body read below is "a&b", and
        // the number is "12345".
        String number = uri.getEncodedSchemeSpecificPart();
        String body = null;
        int query = number.indexOf('?');
        if (query >= 0) {
            // Parsing the text from '?' onward gives a URI whose query holds everything after it,
            // so getQueryParameter can find and decode body.
            body = Uri.parse(number.substring(query)).getQueryParameter("body");
            number = number.substring(0, query);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(number), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /**
     * Opens the app's screen that an app URI names, {@code mivorio://ScreenClass/page}: the page,
     * if any, goes to the screen as its NAVIGATION_PAGE.
     * @return false when the app has no such screen
     */
    public static boolean openAppUri(Context context, Uri uri) {
        Intent intent = new Intent();
        // The host is used as a class name inside the app's package, e.g. host PlayerScreen gives
        // the package name plus ".PlayerScreen".
        intent.setClassName(context, context.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        // getPath keeps its leading slash, so "/" alone passes no page while "/intro" is passed on
        // as "/intro".
        if (page != null && page.length() > 1) {
            intent.putExtra("com.mivorio.dev546104.app989479.NAVIGATION_PAGE", page);
        }
        // An unregistered class does not resolve; false is returned before startActivity is
        // reached.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
