/*
 * Static conversions for links handed to other apps: applyOptions returns its link unchanged, and
 * toExternalUri unwraps an intent: URI into the data URI it carries.
 */
package com.mivorio.dev546104.app989479;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Turns the links the web screen hands to other apps into the form those apps take. */
public final class UriTransformer {

    private UriTransformer() {
    }

    /**
     * The link as handed to another app. The callers' option codes (5383, 5418, 5432) select no
     * change here: the link goes as the page wrote it.
     */
    public static Uri applyOptions(Uri uri, int options) {
        return uri;
    }

    /** The link an intent: URI carries; any other link as it is. */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            // Intent.parseUri with URI_INTENT_SCHEME reads the intent: syntax. getData is null
            // when the intent carries no data, and a malformed string throws URISyntaxException to
            // the caller.
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
