// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

import com.alnovel.android.ExpenseDataModel.SplitObj;

import java.util.Date;

/** The accessors Realm's code generator gives ExpenseSettlementObj (com.alnovel.android.ExpenseDataModel). */
public interface com_alnovel_android_ExpenseDataModel_ExpenseSettlementObjRealmProxyInterface {
    int realmGet$closed();

    void realmSet$closed(int value);

    RealmList realmGet$closedCurrencyAmount();

    void realmSet$closedCurrencyAmount(RealmList value);

    int realmGet$amount();

    void realmSet$amount(int value);

    String realmGet$by();

    void realmSet$by(String value);

    String realmGet$to();

    void realmSet$to(String value);

    String realmGet$desc();

    void realmSet$desc(String value);

    String realmGet$uid();

    void realmSet$uid(String value);

    Date realmGet$timeAt();

    void realmSet$timeAt(Date value);

    Date realmGet$updatedAt();

    void realmSet$updatedAt(Date value);

    int realmGet$type();

    void realmSet$type(int value);

    String realmGet$currencyCode();

    void realmSet$currencyCode(String value);

    String realmGet$settlCreatedBy();

    void realmSet$settlCreatedBy(String value);

    String realmGet$settlUpdBy();

    void realmSet$settlUpdBy(String value);

    String realmGet$delBy();

    void realmSet$delBy(String value);

    SplitObj realmGet$splitObj();

    void realmSet$splitObj(SplitObj value);
}
