// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

/** The accessors Realm's code generator gives SplitObj (com.alnovel.android.ExpenseDataModel). */
public interface com_alnovel_android_ExpenseDataModel_SplitObjRealmProxyInterface {
    RealmList realmGet$paidSplits();

    void realmSet$paidSplits(RealmList value);

    String realmGet$createdBy();

    void realmSet$createdBy(String value);

    String realmGet$updBy();

    void realmSet$updBy(String value);
}
