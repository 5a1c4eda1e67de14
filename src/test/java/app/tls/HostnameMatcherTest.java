/*
 * Pins HostnameMatcher.matchesPattern(host, pattern): names compare without case and a host's
 * trailing dot is ignored, a leading * stands for exactly one label, and empty, null or badly
 * dotted names never match.
 */
package app.tls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostnameMatcherTest {

    private final HostnameMatcher matcher = HostnameMatcher.INSTANCE;

    @Test
    public void exactNamesMatchIgnoringCaseAndTrailingDot() {
        assertTrue(matcher.matchesPattern("api.example.com", "API.Example.com"));
        assertTrue(matcher.matchesPattern("api.example.com.", "api.example.com"));
        assertFalse(matcher.matchesPattern("api.example.com", "example.com"));
    }

    @Test
    public void wildcardCoversExactlyOneLeadingLabel() {
        assertTrue(matcher.matchesPattern("a.example.com", "*.example.com"));
        assertFalse(matcher.matchesPattern("a.b.example.com", "*.example.com"));
        assertFalse(matcher.matchesPattern("example.com", "*.example.com"));
        // A wildcard inside a label, such as a*, is refused.
        assertFalse(matcher.matchesPattern("a.example.com", "a*.example.com"));
        // A wildcard with nothing after it matches no host.
        assertFalse(matcher.matchesPattern("a.b", "*."));
    }

    @Test
    public void malformedNamesNeverMatch() {
        assertFalse(matcher.matchesPattern("", "example.com"));
        assertFalse(matcher.matchesPattern(".example.com", ".example.com"));
        // Two trailing dots leave an empty label, unlike one.
        assertFalse(matcher.matchesPattern("example.com..", "example.com.."));
        assertFalse(matcher.matchesPattern("example.com", null));
    }
}
