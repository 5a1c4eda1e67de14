/*
 * Checks whether a TLS peer's leaf certificate covers the host a connection asked for. verify
 * takes the first peer certificate and passes it to verifyHost. An IP-literal host is then
 * compared, ignoring case, with the IP SubjectAltNames. Any other host is lowercased and tested
 * against each DNS SubjectAltName through matchesPattern. Only SubjectAltNames are consulted, and
 * malformed entries are skipped rather than failing; the single shared instance holds no state.
 */
package app.tls;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

final public class HostnameMatcher implements HostnameVerifier {
    /**
     * Stateless, so one instance serves all callers; the private constructor leaves this as the
     * only one.
     */
    public final static HostnameMatcher INSTANCE = new HostnameMatcher();

    /**
     * Returns all SubjectAltNames of the given certificate.
     */
    public static List<String> getSubjectAltNames(X509Certificate certificate) {
        int subjectAltNameTypeDNS = 2;
        int subjectAltNameTypeIP = 7;

        List<String> altNames = new ArrayList<String>();
        // IP addresses come first in the returned list, then DNS names; the certificate's names
        // are read once per type.
        altNames.addAll(getSubjectAltNamesOfType(certificate, subjectAltNameTypeIP));
        altNames.addAll(getSubjectAltNamesOfType(certificate, subjectAltNameTypeDNS));

        return altNames;
    }

    /**
     * Each entry is a list whose first element is the integer name type and second the value;
     * entries that are null, shorter than two, untyped or of another type are skipped, and a parse
     * error or absent extension yields an empty list instead of an exception.
     */
    private static List<String> getSubjectAltNamesOfType(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<String>();

        final Collection<List<?>> subjectAltNames;
        try {
            subjectAltNames = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
        if (subjectAltNames == null) {
            return Collections.emptyList();
        }
        for (List<?> subjectAltName : subjectAltNames) {
            if (subjectAltName == null || subjectAltName.size() < 2) {
                // Invalid SubjectAltName, ignore.
                continue;
            }
            Integer altNameType = (Integer) subjectAltName.get(0);
            if (altNameType == null) {
                // Null value type, this is invalid.
                continue;
            }
            if (altNameType == type) {
                Object altNameObject = subjectAltName.get(1);
                if (altNameObject != null) {
                    result.add((String) altNameObject);
                }
            }
        }
        return result;
    }

    private HostnameMatcher() {
        // Use INSTANCE.
    }

    private boolean verifyDnsNames(String host, X509Certificate certificate) {
        // matchesPattern lowercases only the pattern, so the host is lowercased here before any
        // comparison.
        host = host.toLowerCase(Locale.US);

        int subjectAltNameTypeDNS = 2;

        List<String> altNames = getSubjectAltNamesOfType(certificate, subjectAltNameTypeDNS);
        for (String name : altNames) {
            if (matchesPattern(host, name)) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyIpAddresses(String host, X509Certificate certificate) {
        int subjectAltNameTypeIP = 7;
        List<String> altNames = getSubjectAltNamesOfType(certificate, subjectAltNameTypeIP);

        for (int i = 0, size = altNames.size(); i < size; ++i) {
            // Addresses are compared as text, ignoring case, with no normalization of their
            // written form.
            if (host.equalsIgnoreCase(altNames.get(i))) {
                return true;
            }
        }

        return false;
    }

    public boolean verifyHost(String host, X509Certificate certificate) {
        if (okhttp3.internal.Util.verifyAsIpAddress(host)) {
            return verifyIpAddresses(host, certificate);
        } else {
            return verifyDnsNames(host, certificate);
        }
    }

    public boolean matchesPattern(String host, String pattern) {
        // An empty name, a leading dot or a trailing double dot on either side means no match.
        if (host == null || host.length() == 0 || host.startsWith(".") || host.endsWith("..") ||
                pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }

        // Add trailing periods to make a host name absolute.
        host += host.endsWith(".") ? "" : ".";
        // Both sides now end with a dot, so "a.c" and "a.c." compare as equal.
        pattern += pattern.endsWith(".") ? "" : ".";

        pattern = pattern.toLowerCase(Locale.US);
        // No wildcard: exact match only.
        if (!pattern.contains("*")) {
            return host.equals(pattern);
        }
        // Only a single leading wildcard label is allowed.
        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
            // Patterns such as "a*.c" or "*.*.c" are rejected here.
            return false;
        }
        // Host too short to match the pattern.
        if (host.length() < pattern.length()) {
            return false;
        }
        // Not valid wildcard.
        if ("*.".equals(pattern)) {
            return false;
        }

        // The suffix keeps the dot after the star. Pattern "*.c" becomes "*.c." with suffix ".c.";
        // host "b.c." has the suffix starting at 1 with no dot before it, so it matches. Host
        // "a.b.c." has the suffix at 3 and a dot at 1, so the star would cover two labels and it
        // fails.
        final String suffix = pattern.substring(1);
        if (!host.endsWith(suffix)) {
            return false;
        }

        final int suffixStartIndexInHost = host.length() - suffix.length();

        if (suffixStartIndexInHost <= 0) {
            return true;
        }

        // The wildcard must not span more than one label.
        return host.lastIndexOf('.', suffixStartIndexInHost - 1) == -1;
    }

    @Override public boolean verify(String host, SSLSession sslSession) {
        try {
            final Certificate[] certificates = sslSession.getPeerCertificates();
            // The first array element is the peer's own certificate, ahead of its issuers.
            return verifyHost(host, (X509Certificate) certificates[0]);
        } catch (SSLException e) {
            // SSLPeerUnverifiedException is an SSLException, so a session without a verified peer
            // yields false instead of throwing.
            return false;
        }
    }
}
