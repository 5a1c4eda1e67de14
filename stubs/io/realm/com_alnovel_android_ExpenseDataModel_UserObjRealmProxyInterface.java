// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

/** The accessors Realm's code generator gives UserObj (com.alnovel.android.ExpenseDataModel). */
public interface com_alnovel_android_ExpenseDataModel_UserObjRealmProxyInterface {
    int realmGet$invited();

    void realmSet$invited(int value);

    String realmGet$userN();

    void realmSet$userN(String value);

    String realmGet$nickN();

    void realmSet$nickN(String value);

    String realmGet$user_id();

    void realmSet$user_id(String value);
}
