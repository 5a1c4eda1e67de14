/*
 * Formats values for display. It compares dates, turns cents into unsigned two-decimal strings,
 * trims text to its first word, and resolves a person's display name from the app's cache and
 * pendingParams map, falling back to the raw id.
 */
package com.alnovel.android.Expense;

import com.alnovel.android.App;

import java.math.BigDecimal;
import java.util.Date;

import com.alnovel.android.Expense.CacheEntry;

public class NameFormatter {

    /**
     * If either date is null, compareTo throws, the trace is printed and 1 is returned.
     */
    public int compareDates(Date first, Date second) {
        int bigger = 1;
        try {
            bigger = first.compareTo(second);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bigger;
    }

    /**
     * The sign is dropped and the division is exact, so -1234 gives "12.34" and 5 gives "0.05".
     */
    public String formatCents(int cents) {
        return new BigDecimal(Math.abs(cents)).divide(new BigDecimal(100), 2, 0).toString();
    }

    public String formatCentsLong(long cents) {
        return new BigDecimal(Math.abs(cents)).divide(new BigDecimal(100), 2, 0).toString();
    }

    /**
     * Null and strings under five characters are returned as is. "Groceries run" gives
     * "Groceries", while no space or a leading space returns the whole input.
     */
    public String firstWord(String input) {
        if (input != null) {
            if (input.length() < 5) {
                return input;
            }
            int index = input.indexOf(' ');
            if (index > 0) {
                return input.substring(0, index);
            } else {
                return input;
            }
        } else {
            return input;
        }
    }


    /**
     * The order is display name, alias, the pendingParams value under the hyphen-free id ("ab-12"
     * becomes "ab12"), then contact name. With no cache entry only pendingParams is tried. The
     * cache is keyed by the unstripped id, and a null personId throws at replace.
     */
    public String resolveDisplayName(App app, String personId) {
        String strippedPersonId = personId.replace("-", "");
        if (app != null && app.cache != null) {
            CacheEntry cacheEntry = (CacheEntry) app.cache.get(personId);
            if (cacheEntry != null) {

                if (cacheEntry.getDisplayName() != null && !cacheEntry.getDisplayName().isEmpty()) {
                    return cacheEntry.getDisplayName();
                } else if (cacheEntry.getAlias() != null && !cacheEntry.getAlias().isEmpty()) {
                    return cacheEntry.getAlias();
                } else if (app.pendingParams.containsKey(strippedPersonId) && app.pendingParams.get(strippedPersonId) != null && !((String) app.pendingParams.get(strippedPersonId)).isEmpty()) {
                    return (String) app.pendingParams.get(strippedPersonId);
                } else if (cacheEntry.getContactName() != null && !cacheEntry.getContactName().isEmpty()) {
                    return cacheEntry.getContactName();
                }

            } else {
                if (app.pendingParams.containsKey(strippedPersonId) && app.pendingParams.get(strippedPersonId) != null && !((String) app.pendingParams.get(strippedPersonId)).isEmpty()) {
                    return (String) app.pendingParams.get(strippedPersonId);
                }
            }
        } else if (app != null) {
            if (app.pendingParams.containsKey(strippedPersonId) && app.pendingParams.get(strippedPersonId) != null && !((String) app.pendingParams.get(strippedPersonId)).isEmpty()) {
                return (String) app.pendingParams.get(strippedPersonId);
            }

        }
        return personId;

    }

}
