package com.alnovel.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * What the device provides beside the app (AppHarness's host part): a trust store that holds the
 * backend stand-in's certificate (res/raw/cert), as a device trusts the real server's, so that
 * Glide's images from it load; and Play services' part of Firebase Dynamic Links, which the library
 * hands each short-link request to: {@link ShortLinks} shortens a long link and keeps it,
 * {@link #openLink(Context, Uri)} is the intent Play services starts the app with when a short
 * link is opened.
 */
final class HostServices {

    /** Short link to long link, as the link service keeps them. */
    private static final Map<Uri, Uri> links = new HashMap<>();

    private HostServices() {
    }

    static void trustBackendCertificate(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.cert)) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setCertificateEntry("backend", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The launch intent of an opened short link: the app's launcher, with the link's data as Play services puts it. */
    static Intent openLink(Context context, Uri shortLink) {
        Uri longLink = links.get(shortLink);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(longLink.getQueryParameter("apn"));
        intent.setData(shortLink);
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(shortLink.toString(),
                longLink.getQueryParameter("link"), Integer.parseInt(longLink.getQueryParameter("amv")),
                System.currentTimeMillis(), null, null), intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }

    /** The long link a short link stands for, or null. */
    static Uri longLink(Uri shortLink) {
        return links.get(shortLink);
    }

    /**
     * The short-link service: a long link on an https domain prefix gets that prefix and a new
     * suffix (the same link, the same short link); offline, or with no https prefix, the request fails.
     */
    @Implements(DynamicLink.Builder.class)
    public static class ShortLinks {

        @RealObject
        private DynamicLink.Builder builder;

        @Implementation
        protected Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri longLink = builder.buildDynamicLink().getUri();
            NetworkInfo network = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                return Tasks.forException(new IOException("No network"));
            }
            if (!"https".equals(longLink.getScheme()) || longLink.getAuthority() == null) {
                return Tasks.forException(new IllegalArgumentException("Not a dynamic link: " + longLink));
            }
            Uri shortLink = null;
            for (Map.Entry<Uri, Uri> link : links.entrySet()) {
                shortLink = link.getValue().equals(longLink) ? link.getKey() : shortLink;
            }
            if (shortLink == null) {
                shortLink = new Uri.Builder().scheme("https").authority(longLink.getAuthority())
                        .path(Integer.toString(36 * 36 + links.size(), 36)).build();
                links.put(shortLink, longLink);
            }
            Uri result = shortLink;
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return result;
                }

                @Override
                public Uri getPreviewLink() {
                    return result.buildUpon().appendQueryParameter("d", "1").build();
                }

                @Override
                public List<? extends Warning> getWarnings() {
                    return Collections.emptyList();
                }
            });
        }
    }
}
