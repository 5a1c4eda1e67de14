// Stand-in for the desugar runtime's j$.util.DesugarTimeZone (its served jar holds it only under java.util).
package j$.util;

import java.util.TimeZone;

public final class DesugarTimeZone {

    private DesugarTimeZone() {
    }

    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
