// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

/** The accessors Realm's code generator gives UserPaidSplitObj (com.alnovel.android.ExpenseDataModel). */
public interface com_alnovel_android_ExpenseDataModel_UserPaidSplitObjRealmProxyInterface {
    String realmGet$user_id();

    void realmSet$user_id(String value);

    double realmGet$splitAm();

    void realmSet$splitAm(double value);

    double realmGet$paidAm();

    void realmSet$paidAm(double value);
}
