// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

/** The accessors Realm's code generator gives ClosedCurrencyAmount (com.alnovel.android.ExpenseDataModel). */
public interface com_alnovel_android_ExpenseDataModel_ClosedCurrencyAmountRealmProxyInterface {
    int realmGet$amount();

    void realmSet$amount(int value);

    String realmGet$currencyCode();

    void realmSet$currencyCode(String value);
}
