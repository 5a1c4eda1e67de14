/*
 * Realm transaction that patches the stored entry after the server accepted an edit. Only the
 * fields whose flags are set in EditExpenseCallback are written, and updatedAt is always stamped.
 */
package com.alnovel.android.Expense.PersonalExpense;

import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpdateExpenseTransaction implements Realm.Transaction {
    final EditExpenseCallback callback;

    UpdateExpenseTransaction(EditExpenseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute(Realm realm) {
        PersExpenseModel updateObj = realm.where(PersExpenseModel.class).equalTo("uid", callback.uid).findFirst();
        // If no entry has this uid, the transaction writes nothing.
        if (updateObj != null) {
            if (callback.categoryChanged) {
                updateObj.setCat(callback.cat);
                updateObj.setCatName(callback.catName);
                updateObj.setCatUrl(callback.catUrl);
            }
            if (callback.descChanged) {
                updateObj.setDesc(callback.desc);
            }

            if (callback.currencyChanged) {
                updateObj.setCurrencyCode(callback.currencyCode);
            }
            // The amount string already carries its sign prefix and is converted back to cents. It
            // is rewritten on a category change too, because the sign can flip.
            if (callback.amountChanged || callback.categoryChanged) {
                updateObj.setAmount(callback.activity.utils6.amountToCents(callback.amount));
            }

            // A date that fails to parse is printed and leaves the stored date untouched, while
            // the other changes still commit.
            if (callback.dateChanged && callback.dateAt != null && !callback.dateAt.isEmpty()) {
                try {
                    updateObj.setDateAt(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(callback.dateAt));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


            // updatedAt is set on every successful lookup, even when no flag is set.
            updateObj.setUpdatedAt(new Date());
        }
    }
}
