/*
 * Stand-in for play-services-auth's hidden log-session id generator, which lives in a package whose
 * name has a hyphen (com.google.android.gms.internal.auth-api) and so can't be named from Java
 * source: a fresh random id for each sign-in client.
 */
package c4;

import java.util.UUID;

public final class c_2 {
    public static String a() {
        return UUID.randomUUID().toString();
    }
}
