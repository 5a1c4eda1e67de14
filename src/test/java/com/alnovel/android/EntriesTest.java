/*
 * Robolectric tests that work the friend chat and the entry form as a user would: they click
 * views, wait for visible texts, then check the entries saved in Realm and, through the server's
 * API as the other user, what that side holds. Each test signs up the friend, makes the acting
 * user a member when its requests must go through, logs in, and opens the chat by intent. The
 * helpers at the end create expenses and payments on the server, walk view trees for ids and
 * texts, and find the bottom sheet in front. rows() reads the local entries newest first, so index
 * 0 is the latest entry. switchTo closes the screens and logs out before the other user signs in,
 * so both users use one install in turn.
 */
package com.alnovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnovel.android.Expense.AddExpenseActivity;
import com.alnovel.android.Expense.AddFriendActivity;
import com.alnovel.android.Expense.ExpenseUserChatActivity;
import com.alnovel.android.ExpenseDataModel.ClosedCurrencyAmount;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.UserPaidSplitObj;
import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.Networking.models.AddExpenseReq;
import com.alnovel.android.Networking.models.AddSettlement;
import com.alnovel.android.Util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;
import io.realm.Sort;
import models.Login;

/** Entries with a friend: payments, expenses, the history, edits, deletes and the clear-up. */
@Config(qualifiers = "h1600dp")
public class EntriesTest extends AppHarness {

    /**
     * The password used by every sign-up, log-in and API call in these tests.
     */
    static final String PW = "secret1";

    @Test
    public void aPaymentFromTheChatIsSavedAndBothSidesSeeIt() {
        // Only the acting user goes through member(); the friend just needs an account to be paid.
        String a = member("+91-9876513011"), b = "+91-9876513012";
        signUp(b, PW);
        signIn(a);
        ExpenseUserChatActivity chat = openChat(b);
        // split is false, so the form creates a payment rather than a split expense.
        AddExpenseActivity form = entryForm(chat, "250", "Cinema tickets", false);
        form.findViewById(R.id.proceed_button).performClick();
        waitFor("the success sheet", () -> visibleTexts().contains("Payment Entry Created")
                && visibleTexts().contains("You paid ₹ 250"));
        // Amounts are stored in hundredths, so 250 is saved as 25000; type 1 marks a payment,
        // where the split expense below is saved with type 0.
        ExpenseSettlementObj saved = rows().get(0);
        assertEquals(1, saved.getType());
        assertEquals(25000, saved.getAmount());
        assertEquals(a, saved.getBy());
        assertEquals(b, saved.getTo());

        // The success sheet's button leads back to the same chat, whose header now shows the 250
        // the friend owes.
        inSheet(R.id.proceed_button).performClick();
        waitFor("back in the chat", () -> current() == chat && visibleTexts().contains("To take:  ₹ 250"));
        assertTrue(visibleTexts().contains("Cinema tickets"));

        // The friend reads the same entry as -25000, so the stored sign follows whoever is logged
        // in.
        switchTo(b);
        openChat(a);
        waitFor("the other side's balance", () -> visibleTexts().contains("To pay:  ₹ 250"));
        assertEquals(-25000, rows().get(0).getAmount());
    }

    @Test
    public void anExpenseSplitWithAFriendPickedOnTheFormOpensTheChat() throws Exception {
        // The friend's number is signed up but never made a member; only the user who adds the
        // expense needs membership.
        String a = member("+91-9876513021"), b = "+91-9876513022";
        signUp(b, PW);
        // The friend is added on the server before logging in, so the picker lists them; it shows
        // the account name "Test User", not the "Bea" given here.
        asUser(a, PW, api -> api.post_Add_Expenses_Friend(b, "Bea").execute());
        signIn(a);
        current().findViewById(R.id.fab).performClick();
        AddExpenseActivity form = waitForScreen(AddExpenseActivity.class);
        form.findViewById(R.id.editUserLayout).performClick();
        waitForScreen(AddFriendActivity.class);
        waitFor("the added friend", () -> visibleTexts().contains("Test User"));
        tap("Test User");
        waitFor("the friend on the form", () -> current() == form && visibleTexts().contains("Test User"));
        ((EditText) form.findViewById(R.id.et1)).setText("100");
        ((EditText) form.findViewById(R.id.et2)).setText("Taxi home");
        // Ticking the split box shares the 100 evenly, and the split rows read You ₹ 50 and Test ₹
        // 50.
        form.findViewById(R.id.splitting_cb).performClick();
        waitFor("the even split", () -> texts(form.findViewById(R.id.split_container)).equals(List.of("You", "₹ 50", "Test", "₹ 50")));
        form.findViewById(R.id.proceed_button).performClick();
        waitFor("the success sheet", () -> visibleTexts().contains("You've to take: ₹ 50"));
        ExpenseSettlementObj saved = rows().get(0);
        assertEquals(0, saved.getType());
        // 5000 is 50 in hundredths: the user paid 100 and owes a 50 share, so 100 - 50 = 50 is due
        // back.
        assertEquals(5000, saved.getAmount());
        assertEquals(b, saved.getBy());
        // In the paid splits, index 0 is the user and index 1 the friend, and these amounts are
        // rupees as doubles, not hundredths.
        UserPaidSplitObj mine = (UserPaidSplitObj) saved.getSplitObj().getPaidSplits().get(0), theirs = (UserPaidSplitObj) saved.getSplitObj().getPaidSplits().get(1);
        assertEquals(List.of(a, 100.0, 50.0, b, 0.0, 50.0), List.of(mine.getUser_id(), mine.getPaidAm(), mine.getSplitAm(), theirs.getUser_id(), theirs.getPaidAm(), theirs.getSplitAm()));

        inSheet(R.id.proceed_button).performClick();
        ExpenseUserChatActivity chat = waitForScreen(ExpenseUserChatActivity.class);
        waitFor("the expense card", () -> visibleTexts().containsAll(List.of("To take:  ₹ 50", "Taxi home", "(To take)", "See Details")));
        // See Details expands the card and its label turns into Hide Details.
        tap("See Details");
        waitFor("the details", () -> visibleTexts().contains("Hide Details"));
        switchTo(b);
        openChat(a);
        // The friend's view of the same expense shows the 50 as owed.
        waitFor("the other side's balance", () -> visibleTexts().containsAll(List.of("To pay:  ₹ 50", "(To pay)")));
    }

    @Test
    public void changingTheFriendAfterOnlyTheFriendPaidLeavesYouAsThePayer() throws Exception {
        String a = member("+91-9876513091"), b = "+91-9876513092";
        signUp(b, PW);
        asUser(a, PW, api -> api.post_Add_Expenses_Friend(b, "Bea").execute());
        // The number given for Cid is never signed up in this test, yet the picker is still
        // expected to list it under that name.
        asUser(a, PW, api -> api.post_Add_Expenses_Friend("+91-9876513093", "Cid").execute());
        signIn(a);
        current().findViewById(R.id.fab).performClick();
        AddExpenseActivity form = waitForScreen(AddExpenseActivity.class);
        form.findViewById(R.id.editUserLayout).performClick();
        waitForScreen(AddFriendActivity.class);
        waitFor("the added friends", () -> visibleTexts().containsAll(List.of("Test User", "Cid")));
        tap("Test User");
        waitFor("the friend on the form", () -> current() == form && visibleTexts().contains("Test User"));
        ((EditText) form.findViewById(R.id.et1)).setText("100");
        ViewGroup paid = form.findViewById(R.id.paid_container);
        // Clicking the friend's paid box and then the user's own moves the whole 100 onto the
        // friend, which the wait below checks.
        paid.getChildAt(1).findViewById(R.id.cb).performClick();
        paid.getChildAt(0).findViewById(R.id.cb).performClick();
        waitFor("the friend alone paying", () -> texts(paid).equals(List.of("You", "₹ 0", "Test", "₹ 100")));

        form.findViewById(R.id.editUserLayout).performClick();
        waitForScreen(AddFriendActivity.class);
        waitFor("the added friends", () -> visibleTexts().contains("Cid"));
        tap("Cid");
        // Picking a different friend resets the paid rows, so the user again pays the full 100 and
        // the new friend 0.
        waitFor("you paying for the new friend", () -> current() == form && texts(paid).equals(List.of("You", "₹ 100", "Cid", "₹ 0")));
    }

    @Test
    public void anUnpaidAccountGetsTheMembershipSheetAndNothingIsSent() throws Exception {
        // Neither number is passed through member(), so the server holds no membership for the
        // user making the entry.
        String a = "+91-9876513031", b = "+91-9876513032";
        signUp(b, PW);
        signIn(a);
        AddExpenseActivity form = entryForm(openChat(b), "40", "Snacks", false);
        form.findViewById(R.id.proceed_button).performClick();
        waitFor("the membership sheet", () -> visibleTexts().containsAll(List.of(
                app().getString(R.string.memship_status_trialend), "Buy Membership")));
        // The membership sheet stops the entry before anything is saved locally.
        assertTrue(rows().isEmpty());
        // As the friend, a refresh returning -1 is what the test takes as proof that no entry
        // reached the server.
        asUser(b, PW, api -> assertEquals(-1, (int) api.post_Refresh_Expenses_Settl("").execute().body().getSuccess()));
    }

    @Test
    public void amountsAndSplitsThatDoNotAddUpAreRefusedBeforeAnyRequest() throws Exception {
        String a = member("+91-9876513041"), b = "+91-9876513042";
        signUp(b, PW);
        signIn(a);
        AddExpenseActivity form = entryForm(openChat(b), "12.34", "Lunch", true);
        EditText amount = form.findViewById(R.id.et1);
        // The amount field holds at most two decimals, so a third digit after 12.34 is refused.
        amount.getText().append("5");
        assertEquals("12.34", amount.getText().toString());

        amount.setText("100");
        ((ViewGroup) form.findViewById(R.id.split_container)).getChildAt(0).performClick();
        waitFor("the split sheet", () -> visibleTexts().contains("Split Details:"));
        // The shares come in sheet order: index 0 is the user and index 1 the friend.
        List<View> shares = all(inSheet(R.id.proceed_button).getRootView(), R.id.split_amount);
        ((EditText) shares.get(0)).setText("70");
        // A lone 70 does not add up to the total of 100, so the sheet refuses and keeps itself
        // open.
        inSheet(R.id.proceed_button).performClick();
        waitFor("the sheet's error", () -> visibleTexts().contains("Sum of the Entered Amounts should be equal to Total Amount: ₹ 100"));
        // A share emptied and typed again counts as typed.
        ((EditText) shares.get(1)).setText("30");
        ((EditText) shares.get(1)).setText("");
        ((EditText) shares.get(1)).setText("30");
        inSheet(R.id.proceed_button).performClick();
        waitFor("the split typed again", () -> texts(form.findViewById(R.id.split_container)).equals(List.of("You", "₹ 70", "+91-9876513042", "₹ 30")));
        ((ViewGroup) form.findViewById(R.id.split_container)).getChildAt(0).performClick();
        waitFor("the split sheet", () -> visibleTexts().contains("Split Details:"));
        shares = all(inSheet(R.id.proceed_button).getRootView(), R.id.split_amount);
        ((EditText) shares.get(0)).setText("100");
        ((EditText) shares.get(1)).setText("");
        inSheet(R.id.proceed_button).performClick();
        waitFor("the custom split", () -> texts(form.findViewById(R.id.split_container)).equals(List.of("You", "₹ 100", "+91-9876513042", "₹ 0")));

        // The total becomes 120 while the split still adds up to 100, so the form itself refuses
        // on proceed.
        amount.setText("120");
        form.findViewById(R.id.proceed_button).performClick();
        waitFor("the form's error", () -> texts(form.findViewById(R.id.split_main_layout)).contains("Split Amount must be equal to the Total Amount"));

        ((ViewGroup) form.findViewById(R.id.split_container)).getChildAt(0).performClick();
        waitFor("the split sheet", () -> visibleTexts().contains("Split Details:"));
        // Clicking the friend's box in the sheet drops their share, and the whole 120 moves onto
        // the one share left.
        all(inSheet(R.id.proceed_button).getRootView(), R.id.cb).get(1).performClick();
        waitFor("the whole total on the one left", () -> ((EditText) all(inSheet(R.id.proceed_button).getRootView(), R.id.split_amount).get(0)).getText().toString().equals("120"));
        inSheet(R.id.proceed_button).performClick();
        waitFor("the new split", () -> texts(form.findViewById(R.id.split_container)).equals(List.of("You", "₹ 120", "+91-9876513042", "₹ 0")));
        // None of the refusals saved anything, and the friend's refresh confirms the server got
        // nothing either.
        assertTrue(rows().isEmpty());
        asUser(b, PW, api -> assertEquals(-1, (int) api.post_Refresh_Expenses_Settl("").execute().body().getSuccess()));
    }

    @Test
    public void theHistoryShowsEachCardAndTheBalancePerCurrencySinceTheLastClearUp() throws Exception {
        String a = member("+91-9876513051"), b = "+91-9876513052";
        signUp(b, PW);
        // As the friend: a 300 grocery bill they paid with 150 each, then a 40 payment from them
        // to the user.
        asUser(b, PW, api -> {
            expense(api, a, "Groceries", "300", "150");
            pay(api, a, "40", "INR", "Coffee");
        });
        signIn(a);
        ExpenseUserChatActivity chat = openChat(b);
        // 190 = the user's 150 share of the groceries + the 40 the friend paid them.
        waitFor("both cards", () -> visibleTexts().containsAll(List.of("To pay:  ₹ 190", "Groceries", "(To pay)", "₹ 150",
                "Coffee", "You received", "₹ 40")));
        tap("See Details");
        waitFor("the payment's details", () -> visibleTexts().containsAll(List.of("Hide Details", "Sent By", "Received By")));

        AddExpenseActivity form = entryForm(chat, "20", "Museum", false);
        // Tapping the currency symbol opens the list; each name, with its trailing space, is
        // followed by its code.
        form.findViewById(R.id.rs).performClick();
        waitFor("the currency list", () -> visibleTexts().containsAll(List.of("US Dollar ($) ", "EURO (€) ", "Indian Rupee (₹) ")));
        assertEquals(List.of("US Dollar ($) ", "USD", "EURO (€) ", "EUR", "Indian Rupee (₹) ", "INR"),
                texts(form.findViewById(R.id.rclView)).subList(0, 6));
        // Searching "yen" fills a separate result list, where JPY is tapped.
        form.findViewById(R.id.searchIcon).performClick();
        ((EditText) form.findViewById(R.id.entercurr)).setText("yen");
        waitFor("the search's match", () -> texts(form.findViewById(R.id.searchrecyclerview)).contains("JPY"));
        tap("JPY");
        waitFor("the yen on the form", () -> current() == form && visibleTexts().contains("¥"));
        form.findViewById(R.id.proceed_button).performClick();
        waitFor("the success sheet", () -> visibleTexts().contains("Payment Entry Created"));
        assertEquals("JPY", rows().get(0).getCurrencyCode());
        inSheet(R.id.proceed_button).performClick();
        // Balances are kept per currency, so ¥ 20 to take stands beside ₹ 190 to pay without being
        // netted.
        waitFor("a balance per currency", () -> current() == chat && visibleTexts().containsAll(List.of("To take:  ¥ 20", "To pay:  ₹ 190")));

        // A payment made on the server is not shown until the list is pulled to refresh.
        asUser(b, PW, api -> pay(api, a, "10", "INR", "Parking"));
        pullToRefresh(chat.findViewById(R.id.swipeToRefresh));
        // 190 + the new 10 = 200 to pay.
        waitFor("the refreshed entries", () -> visibleTexts().containsAll(List.of("Parking", "To pay:  ₹ 200")));

        tap("Clear Up");
        waitFor("the clear-up sheet", () -> visibleTexts().contains("Clear up the Entries"));
        inSheet(R.id.proceed_button).performClick();
        waitFor("the cleared-up card", () -> visibleTexts().containsAll(List.of("You Cleared Up", "All Payment Entries are Clear")));
        // The cleared-up card lists every open currency, the rupees owed with a minus sign and the
        // yen to take without one.
        assertTrue(visibleTexts().stream().anyMatch(t -> t.startsWith("With ") && t.contains("- ₹ 200") && t.contains("¥ 20")));
        // The form keeps yen from the last entry, and the header counts only entries made after
        // the clear-up, so it shows ¥ 5.
        entryForm(chat, "5", "Tea", false).findViewById(R.id.proceed_button).performClick();
        waitFor("the success sheet", () -> visibleTexts().contains("Payment Entry Created"));
        inSheet(R.id.proceed_button).performClick();
        waitFor("the balance since the clear-up", () -> current() == chat && visibleTexts().contains("To take:  ¥ 5"));
    }

    @Test
    public void editsSendOnlyWhatChangedAndADeletedRecordCannotBeEdited() throws Exception {
        String a = member("+91-9876513061"), b = "+91-9876513062";
        signUp(b, PW);
        asUser(a, PW, api -> {
            // The user paid 100 for Taxi with 50 each, then paid the friend 30, so the friend owes
            // 50 + 30 = 80.
            expense(api, b, "Taxi", "100", "50");
            pay(api, b, "30", "INR", "Books");
        });
        signIn(a);
        ExpenseUserChatActivity chat = openChat(b);
        waitFor("both cards", () -> visibleTexts().containsAll(List.of("To take:  ₹ 80", "Taxi", "Books")));

        card(chat, "Taxi").findViewById(R.id.edit).performClick();
        AddExpenseActivity form = waitForScreen(AddExpenseActivity.class);
        waitFor("the entry on the form", () -> visibleTexts().containsAll(List.of("Update Payment Entry", "100", "Taxi")));
        ((EditText) form.findViewById(R.id.et1)).setText("120");
        form.findViewById(R.id.proceed_button).performClick();
        // The new total of 120 is split evenly again, making the friend's share 60.
        waitFor("the update's sheet", () -> visibleTexts().containsAll(List.of("Payment Entry Updated", "You've to take: ₹ 60")));
        inSheet(R.id.proceed_button).performClick();
        // 60 + the 30 payment = 90, and the card is marked as edited by the user.
        waitFor("the edited card", () -> current() == chat && visibleTexts().containsAll(List.of("To take:  ₹ 90", "₹ 60", "Edited by You")));

        // The friend changes the payment's amount meanwhile; an edit of its description alone keeps it.
        String books = uid("Books");
        // As the friend, only the amount of the payment is changed to 35; the other arguments are
        // left empty.
        asUser(b, PW, api -> api.post_Update_Settlement(books, "", "", "", "35", "").execute());
        card(chat, "Books").findViewById(R.id.edit).performClick();
        form = waitForScreen(AddExpenseActivity.class);
        ((EditText) form.findViewById(R.id.et2)).setText("Old books");
        form.findViewById(R.id.proceed_button).performClick();
        // The user changed only the description, so the sheet shows the friend's 35 and not the 30
        // from before the change.
        waitFor("the update's sheet", () -> visibleTexts().containsAll(List.of("Payment Entry Updated", "You paid ₹ 35")));
        inSheet(R.id.proceed_button).performClick();
        // 60 + 35 = 95 to take.
        waitFor("the edited payment", () -> current() == chat && visibleTexts().containsAll(List.of("Old books", "To take:  ₹ 95")));

        card(chat, "Taxi").findViewById(R.id.edit).performClick();
        AddExpenseActivity stale = waitForScreen(AddExpenseActivity.class);
        String taxi = uid("Taxi");
        // The friend deletes Taxi while the user's edit form for it is still open.
        asUser(b, PW, api -> api.post_Del_Expenses_Settl(taxi).execute());
        ((EditText) stale.findViewById(R.id.et2)).setText("Taxi to the airport");
        stale.findViewById(R.id.proceed_button).performClick();
        waitFor("the refusal", () -> visibleTexts().contains("Deleted record can't be edited."));
        stale.onBackPressed();
        // The deleted expense stops counting: 95 - 60 = 35.
        waitFor("the deleted card", () -> current() == chat && visibleTexts().containsAll(List.of("Taxi", "Deleted by Test", "To take:  ₹ 35")));
    }

    @Test
    public void aDeletedEntryStaysDimmedAndASecondDeleteSaysItIsAlreadyDeleted() throws Exception {
        String a = member("+91-9876513071"), b = "+91-9876513072";
        signUp(b, PW);
        asUser(a, PW, api -> {
            pay(api, b, "70", "INR", "Lamp");
            pay(api, b, "20", "INR", "Chair");
        });
        signIn(a);
        ExpenseUserChatActivity chat = openChat(b);
        // 70 + 20 = 90 to take before any delete.
        waitFor("both cards", () -> visibleTexts().containsAll(List.of("To take:  ₹ 90", "Lamp", "Chair")));

        card(chat, "Lamp").findViewById(R.id.delete).performClick();
        waitFor("the delete sheet", () -> visibleTexts().contains("Are you sure you want to delete the Record?"));
        inSheet(R.id.proceed_button).performClick();
        // With Lamp deleted, only Chair's 20 is still counted.
        waitFor("the deleted card", () -> visibleTexts().containsAll(List.of("Record Deleted.", "Deleted by You", "To take:  ₹ 20")));
        // A deleted card stays in the list, dimmed to exactly half opacity.
        assertEquals(0.5f, card(chat, "Lamp").findViewById(R.id.first_layout).getAlpha(), 0f);
        // The deleting user is stored on the local entry.
        assertEquals(a, rows().stream().filter(r -> "Lamp".equals(r.getDesc())).findFirst().get().getDelBy());

        String chair = uid("Chair");
        // The friend deletes Chair first, so the user's later delete is answered as already
        // deleted and the balance drops to zero.
        asUser(b, PW, api -> api.post_Del_Expenses_Settl(chair).execute());
        card(chat, "Chair").findViewById(R.id.delete).performClick();
        waitFor("the delete sheet", () -> visibleTexts().contains("Are you sure you want to delete the Record?"));
        inSheet(R.id.proceed_button).performClick();
        waitFor("the other's deletion", () -> visibleTexts().containsAll(List.of("Record Already Deleted.", "Deleted by Test",
                "Nothing to Pay or Take")));
    }

    @Test
    public void aClearUpClosesEachCurrencyForBothUnlessTheChatIsStale() throws Exception {
        String a = member("+91-9876513081"), b = "+91-9876513082";
        signUp(b, PW);
        asUser(a, PW, api -> {
            pay(api, b, "250", "INR", "Rent share");
            pay(api, b, "10", "USD", "Bus fares");
        });
        signIn(a);
        ExpenseUserChatActivity chat = openChat(b);
        // Both currencies share one "To take:" line.
        waitFor("the balances", () -> visibleTexts().stream().anyMatch(t -> t.startsWith("To take:") && t.contains("₹ 250") && t.contains("$ 10")));

        // The chat has not seen this payment when Clear Up is tapped, so its balance is out of
        // date.
        asUser(b, PW, api -> pay(api, a, "50", "INR", "Change"));
        tap("Clear Up");
        waitFor("the clear-up sheet", () -> visibleTexts().contains("Clear up the Entries"));
        inSheet(R.id.proceed_button).performClick();
        // Instead of clearing up, the app refreshes the entries, shows the missing payment and
        // closes the sheet.
        waitFor("the refreshed chat", () -> visibleTexts().containsAll(List.of("Entries Refreshed", "Change")) && !visibleTexts().contains("Clear up the Entries"));
        // No entry is marked closed after the refused clear-up.
        assertTrue(rows().stream().noneMatch(r -> r.getClosed() == 1));

        // 250 - the 50 received = ₹ 200, and the $ 10 is unchanged.
        waitFor("the new balances", () -> visibleTexts().stream().anyMatch(t -> t.startsWith("To take:") && t.contains("₹ 200") && t.contains("$ 10")));
        tap("Clear Up");
        waitFor("the clear-up sheet", () -> visibleTexts().contains("Clear up the Entries"));
        inSheet(R.id.proceed_button).performClick();
        waitFor("the cleared-up card", () -> visibleTexts().containsAll(List.of("You Cleared Up", "All Payment Entries are Clear")));
        // On the user's side nothing is owed, so no amount carries a minus sign.
        assertTrue(visibleTexts().stream().anyMatch(t -> t.startsWith("With ") && t.contains("$ 10") && t.contains("₹ 200") && !t.contains("-")));
        Map<String, Integer> closed = new HashMap<>();
        // The closed entry carries one amount per currency; they are collected into a map from
        // currency code to amount in hundredths.
        for (Object amount : rows().stream().filter(r -> r.getClosed() == 1).findFirst().get().getClosedCurrencyAmount()) {
            closed.put(((ClosedCurrencyAmount) amount).getCurrencyCode(), ((ClosedCurrencyAmount) amount).getAmount());
        }
        // ₹ 200 and $ 10 in hundredths.
        assertEquals(Map.of("INR", 20000, "USD", 1000), closed);

        switchTo(b);
        openChat(a);
        waitFor("the friend's side", () -> visibleTexts().containsAll(List.of("Test Cleared Up", "All Payment Entries are Clear")));
        // The friend sees the same clear-up with both amounts marked as owed.
        assertTrue(visibleTexts().stream().anyMatch(t -> t.startsWith("With ") && t.contains("- $ 10") && t.contains("- ₹ 200")));
    }

    // ---- helpers ----

    /** The user allows what the main screen asks for (notifications, contacts) before it shows the list. */
    @Before
    public void allowNotifications() {
        // Granted before every test so that neither permission stops the main screen before it
        // shows the list.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS);
    }

    /** A new account the server holds as a member for a day (test code only: setMembership). */
    String member(String mobile) {
        signUp(mobile, PW);
        // The membership ends 86,400,000 ms, one day, after now.
        backend.setMembership(mobile, System.currentTimeMillis() + 86_400_000L);
        return mobile;
    }

    /** Logs in and waits for the main screen's first fetch of the entries. */
    void signIn(String mobile) {
        logIn(mobile, PW);
        // The flag is read from the app's preferences; waiting on it keeps a test from acting
        // before the first fetch has filled Realm.
        waitFor("the entries fetched", () -> app().prefs.getBoolean("expenseSettl_fetched", false));
    }

    /** An expense in rupees the calling user paid in full, split evenly with the other. */
    static void expense(RetrofitInterface api, String other, String desc, String paid, String share) throws Exception {
        AddExpenseReq expense = new AddExpenseReq();
        // Each entry gets a new uid from the app's own generator, as entries made on the form do.
        expense.setUid(new Utils().generateUid());
        expense.setDesc(desc);
        expense.setCurrencyCode("INR");
        // The split objects are inner classes of GetExpensesSettl, so each one is created through
        // an instance of it.
        GetExpensesSettl.UserPaidSplitObjRes mine = new GetExpensesSettl().new UserPaidSplitObjRes();
        GetExpensesSettl.UserPaidSplitObjRes theirs = new GetExpensesSettl().new UserPaidSplitObjRes();
        mine.setPaidAm(paid);
        mine.setSplitAm(share);
        theirs.setUser_id(other);
        theirs.setPaidAm("0");
        theirs.setSplitAm(share);
        // The caller's split carries no user id, while the other's names them with 0 paid; for
        // example "300" and "150" make the Groceries entry above.
        expense.setUserSplit(mine);
        expense.getPaidSplits().add(theirs);
        // Asserting success 1 stops the test at once if the server refuses the entry, rather than
        // at a later wait.
        assertEquals(1, (int) api.post_Add_Expense(expense).execute().body().getSuccess());
    }

    /** A payment from the calling user to another. */
    static void pay(RetrofitInterface api, String to, String amount, String currency, String desc) throws Exception {
        AddSettlement payment = new AddSettlement();
        payment.setTo(to);
        // The payer and the last-updated time are sent as empty strings.
        payment.setBy("");
        payment.setAmount(amount);
        payment.setCurrencyCode(currency);
        payment.setDesc(desc);
        payment.setUid(new Utils().generateUid());
        payment.setLastUpdatedTs("");
        // A success other than 1 fails the test here.
        assertEquals(1, (int) api.post_Add_Settlement(payment).execute().body().getSuccess());
    }

    /** The chat with one friend, opened as a row tap on the main screen opens it. */
    ExpenseUserChatActivity openChat(String other) {
        // The chat is launched straight from an intent carrying the friend's number under
        // "other_user_id".
        launch(new Intent(app(), ExpenseUserChatActivity.class).putExtra("other_user_id", other));
        ExpenseUserChatActivity chat = waitForScreen(ExpenseUserChatActivity.class);
        // The header is ready once either side of the balance is shown: text in the positive
        // amount or the negative amount view on screen.
        waitFor("the chat's header", () -> ((TextView) chat.findViewById(R.id.positiveAmount)).length() > 0 || chat.findViewById(R.id.negativeAmount).isShown());
        return chat;
    }

    /** The chat's "Add Entry" form, filled in. */
    AddExpenseActivity entryForm(Activity chat, String amount, String desc, boolean split) {
        chat.findViewById(R.id.fab).performClick();
        AddExpenseActivity form = waitForScreen(AddExpenseActivity.class);
        ((EditText) form.findViewById(R.id.et1)).setText(amount);
        ((EditText) form.findViewById(R.id.et2)).setText(desc);
        // Without the split box ticked the form saves a payment.
        if (split) {
            form.findViewById(R.id.splitting_cb).performClick();
        }
        return form;
    }



    /** The views with this id inside one view. */
    static List<View> all(View view, int id) {
        List<View> found = new ArrayList<>();
        // The view itself is included, and matches are collected depth first in tree order.
        if (view.getId() == id) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }

    /** The texts shown inside one view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown, non-empty TextViews count, EditTexts among them; tree order lets tests
        // compare exact lists.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * A finger pulling the list down. Robolectric runs the spinner's animation to its end but not the
     * view's onAnimationEnd, on which SwipeRefreshLayout calls its listener: the app's listener is called here.
     */
    static void pullToRefresh(View swipe) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /** The uid of this install's entry with that description. */
    String uid(String desc) {
        // Takes the first entry with that description; Optional.get throws NoSuchElementException
        // when there is none.
        return rows().stream().filter(r -> desc.equals(r.getDesc())).findFirst().get().getUid();
    }

    /** The chat's card that shows this text. */
    static View card(Activity chat, String text) {
        // Climbs from the matching view until its parent is the chat's list, so the card is the
        // list's direct child.
        View view = find(chat.findViewById(R.id.chatrecyclerview), text);
        while (view.getParent() != chat.findViewById(R.id.chatrecyclerview)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A view of the bottom sheet in front. */
    View inSheet(int id) {
        // Returns the view from the first fragment whose dialog is showing; without one the test
        // fails with a description of the screen.
        for (Fragment f : ((FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog().findViewById(id);
            }
        }
        throw new AssertionError("No sheet in front: " + describe());
    }

    /** This install's entries, newest first. */
    List<ExpenseSettlementObj> rows() {
        // Reads the default Realm, sorted by timeAt with the newest entry first.
        return Realm.getDefaultInstance().where(ExpenseSettlementObj.class).sort("timeAt", Sort.DESCENDING).findAll();
    }

    /** The other user's phone: this install logs out and the other logs in. */
    void switchTo(String mobile) {
        // The screens are closed before logging out, and signIn then waits for the other user's
        // first fetch.
        closeScreens();
        app().logOut();
        signIn(mobile);
    }


}
