/*
 * Tests that drive the main expense screen under Robolectric through its views, at a fixed screen
 * size, and check the results on screen, in Realm and on the backend. Each test signs up its own
 * numbers, clicks views, then polls with waitFor, because loads and saves finish asynchronously.
 * The helpers at the end build the shared starting points: mainScreen logs a new account in with
 * permissions granted, and mainScreenWithFriends adds two friends through the API first.
 * newContactSheet fills the add-contact sheet, sheet finds the dialog in front, and texts gathers
 * the strings on display. DeviceContacts answers contact queries with a single row.
 */
package com.alnovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnovel.android.Expense.AddExpenseActivity;
import com.alnovel.android.Expense.AddFriendActivity;
import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Expense.ExpenseUserChatActivity;
import com.alnovel.android.Expense.PersonalExpense.PersonalExpenseMainActivity;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.UserObj;
import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.Networking.models.AddExpenseReq;
import com.alnovel.android.Networking.models.AddSettlement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import io.realm.Realm;
import models.Login;

/** The main screen: friends with their balances, refresh, search, adding a friend, the header. */
@Config(qualifiers = "w360dp-h800dp")
public class FriendsTest extends AppHarness {

    /**
     * Shared password for every account signed up here; its seven characters clear the app's
     * minimum of four.
     */
    static final String PW = "secret1";

    @Test
    public void aFriendAddedByNumberShowsInTheList() throws Exception {
        // Later steps read the friend with findFirst, which holds only while this account starts
        // with no friends.
        ExpenseMainActivity main = mainScreen("+91-9876512101");
        // First start: the currency table is seeded.
        waitFor("the currency table", () -> app().prefs.getInt("currenciesDataVers", 0) == app().sessionCount);
        // Seeding counts as finished once the stored currency version equals app().sessionCount;
        // the row count then shows the table was filled.
        assertTrue(Realm.getDefaultInstance().where(Currency2.class).count() > 100);

        // The number and nickname are typed first; the dial code chosen next replaces the sheet's
        // starting one, so the saved id becomes +44-7700900109.
        View sheet = newContactSheet(main, "7700900109", "Dora Friend");
        // The dial code from the picker, found by its search.
        sheet.findViewById(R.id.countryCodeCont).performClick();
        // The full country list must have loaded before the search icon is tapped.
        waitFor("the countries", () -> visibleTexts().contains("Afghanistan"));
        sheet.findViewById(R.id.searchIcon).performClick();
        ((EditText) sheet.findViewById(R.id.enter_country_code)).setText("King");
        RecyclerView found = sheet.findViewById(R.id.searchrecyclerview);
        // Typing "King" narrows the list to United Kingdom, so child 0 is that row.
        waitFor("the match", () -> texts(found).contains("United Kingdom"));
        found.getChildAt(0).performClick();
        // Waiting for the picker to close, with Afghanistan gone, makes sure the next proceed tap
        // reaches the sheet and not the picker.
        waitFor("the code", () -> visibleTexts().contains("+44") && !visibleTexts().contains("Afghanistan"));
        sheet.findViewById(R.id.proceed_button).performClick();
        // The number has no account, so the success text calls the friend by the first word of the
        // nickname and marks them as not on the app.
        waitFor("the success sheet", () -> visibleTexts().contains("Added Successfully")
                && visibleTexts().contains("Dora Not on Pondly"));
        UserObj saved = Realm.getDefaultInstance().where(UserObj.class).findFirst();
        assertEquals("+44-7700900109", saved.getUser_id());
        assertEquals("Dora Friend", saved.getNickN());
        // Invited is 1 for a friend added by a number that has no account.
        assertEquals(1, saved.getInvited());
        // A new API client reads the server's own friend list, which shows the add reached the
        // backend and not only Realm.
        assertEquals("+44-7700900109", ApiClient.createApi(app(), "").post_Get_Expenses_Friends().execute().body()
                .getFriends().get(0).getUser_id());

        // The lookup goes through success_proceed_view so that it taps the success view's own
        // button.
        sheet().findViewById(R.id.success_proceed_view).findViewById(R.id.proceed_button).performClick();
        ExpenseUserChatActivity chat = waitForScreen(ExpenseUserChatActivity.class);
        // The chat is keyed by the friend's full id in dial-code-dash-number form.
        assertEquals("+44-7700900109", chat.getIntent().getStringExtra("other_user_id"));
        chat.onBackPressed();
        // Back from the chat returns to main, which now lists the friend with no entries yet.
        waitFor("the friend on the list", () -> current() == main && visibleTexts().contains("Dora")
                && visibleTexts().contains("No Payment Entries Created"));
    }

    @Test
    public void aDeviceContactIsAddedWithItsDialCodeDetected() {
        // Registered before the main screen starts, so every contacts query the app makes is
        // answered by DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        ExpenseMainActivity main = mainScreen("+91-9876512161");
        main.findViewById(R.id.l1).performClick();
        AddFriendActivity add = waitForScreen(AddFriendActivity.class);
        waitFor("the contacts", () -> visibleTexts().contains("Hari Contact"));
        RecyclerView contacts = add.findViewById(R.id.contacts_rv);
        // The rows are scanned because the contact's position in the list isn't fixed.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            if (texts(contacts.getChildAt(i)).contains("Hari Contact")) {
                contacts.getChildAt(i).performClick();
            }
        }
        // From the contact's number the sheet splits out dial code +44 and local part 7700900123.
        waitFor("the sheet", () -> visibleTexts().containsAll(List.of("Add Friend to your List?", "+44", "7700900123")));
        sheet().findViewById(R.id.proceed_button).performClick();
        waitFor("the success sheet", () -> visibleTexts().contains("Added Successfully"));
        assertEquals("+44-7700900123", Realm.getDefaultInstance().where(UserObj.class).findFirst().getUser_id());
        // Closing the success sheet and then AddFriendActivity returns to main.
        sheet().findViewById(R.id.close).performClick();
        add.findViewById(R.id.close).performClick();
        // The row takes the name the device's contacts give the number.
        waitFor("the friend on the list", () -> current() == main && visibleTexts().contains("Hari"));
    }

    /** The device's contacts, as its contacts provider answers the app's query. */
    public static class DeviceContacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query gets the same single row, whatever the selection or order. MatrixCursor puts
         * the three values into the caller's columns by position and throws if the projection
         * doesn't have exactly three columns.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Hari Contact", "+44 7700 900123", "+447700900123"});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void entriesTheFriendMadeShowAsTheBalanceAfterARefreshOnBothSides() throws Exception {
        // b signs up first so that asUser can act as b and record entries that name a.
        String a = "+91-9876512111", b = "+91-9876512112";
        signUp(b, PW);
        ExpenseMainActivity main = mainScreen(a);
        // Traced for a: a's share is 150, a pays back 100, so a owes 50 and is owed nothing; b
        // sees the mirror image.
        asUser(b, PW, api -> {
            // b paid 300 shared evenly (a owes 150), then noted a paying back 100.
            AddExpenseReq expense = new AddExpenseReq();
            GetExpensesSettl g = new GetExpensesSettl();
            GetExpensesSettl.UserPaidSplitObjRes own = g.new UserPaidSplitObjRes(), other = g.new UserPaidSplitObjRes();
            own.setPaidAm("300.00");
            own.setSplitAm("150.00");
            other.setUser_id(a);
            other.setPaidAm("0.00");
            other.setSplitAm("150.00");
            // nanoTime gives each entry an id that no other run repeats.
            expense.setUid("e12-" + System.nanoTime());
            expense.setCurrencyCode("INR");
            expense.setDesc("Dinner");
            expense.setUserSplit(own);
            expense.getPaidSplits().add(other);
            // A success of 1 means the server accepted the expense.
            assertEquals(1, (int) api.post_Add_Expense(expense).execute().body().getSuccess());
            AddSettlement payment = new AddSettlement();
            payment.setUid("p12-" + System.nanoTime());
            payment.setTo("");
            // The settlement is recorded as made by a, which lowers what a owes.
            payment.setBy(a);
            payment.setCurrencyCode("INR");
            payment.setAmount("100");
            payment.setLastUpdatedTs("");
            assertEquals(1, (int) api.post_Add_Settlement(payment).execute().body().getSuccess());
        });

        // The entries were made on the server, so a refresh is needed before a's list shows them.
        swipeToRefresh(main);
        waitFor("a's balance", () -> visibleTexts().contains("- To pay") && visibleTexts().contains("Test"));
        assertTrue(visibleTexts().containsAll(List.of("You've to Pay:", "₹ 50", "You've to Take:", "₹ 0")));
        // The spinner stops once the refresh has finished.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeToRefresh)).isRefreshing());
        List<ExpenseSettlementObj> rows = Realm.getDefaultInstance().where(ExpenseSettlementObj.class).sort("type").findAll();
        // Realm keeps amounts in hundredths: a's 150.00 share is -15000 and the 100 paid back is
        // 10000. Sorting by type puts the expense row first.
        assertEquals(-15000, rows.get(0).getAmount());
        assertEquals(10000, rows.get(1).getAmount());
        // A later start draws the list from what Realm holds.
        closeScreens();
        // A new launch with no refresh has to draw the same balance from Realm.
        launch(new Intent(app(), ExpenseMainActivity.class));
        waitFor("a's balance again", () -> visibleTexts().contains("- To pay")
                && visibleTexts().containsAll(List.of("You've to Pay:", "₹ 50", "You've to Take:", "₹ 0")));

        closeScreens();
        // Logging out and in as b shows the other side: 50 to take, nothing to pay.
        app().logOut();
        logIn(b, PW);
        waitFor("b's balance", () -> visibleTexts().contains("- To take")
                && visibleTexts().containsAll(List.of("You've to Pay:", "₹ 0", "You've to Take:", "₹ 50")));
    }

    @Test
    public void aFailedFirstLoadShowsTheErrorCardAndItsRetryLoadsTheList() throws Exception {
        mainScreen("+91-9876512171");
        // The first load never finished (the process ended before its answer); now the server is down.
        closeScreens();
        // Clearing expenseSettl_fetched marks the first load as never done, so the next launch
        // loads again, and that load fails while the server is stopped.
        app().prefs.edit().putBoolean("expenseSettl_fetched", false).commit();
        backend.stop();
        // Tracks whether the server is running again, so that finally restarts it only if the try
        // didn't, even after a failed assertion.
        boolean up = false;
        try {
            ExpenseMainActivity main = (ExpenseMainActivity) launch(new Intent(app(), ExpenseMainActivity.class));
            waitFor("the error card", () -> visibleTexts().containsAll(List.of("No internet connection", "Retry")));
            // A swipe while the server is down fails as well; the test waits only for the spinner
            // to stop.
            swipeToRefresh(main);
            SwipeRefreshLayout swipe = main.findViewById(R.id.swipeToRefresh);
            waitFor("the refresh to give up", () -> !swipe.isRefreshing());
            backend.start();
            up = true;
            // The Retry button sits inside the error card in the recycler view; with the server
            // back it loads the still empty list.
            main.findViewById(R.id.recycler_view).findViewById(R.id.error_layout).findViewById(R.id.proceed_button).performClick();
            waitFor("the empty list", () -> visibleTexts().contains("Track Expense with Friends"));
        } finally {
            if (!up) {
                backend.start();
            }
        }
    }

    @Test
    public void searchFindsAFriendByName() throws Exception {
        ExpenseMainActivity main = mainScreenWithFriends("+91-9876512121", "+91-9876512122");
        main.findViewById(R.id.search).performClick();
        View search = main.findViewById(R.id.framelayout);
        waitFor("the search", () -> search.findViewById(R.id.edittext) != null);
        EditText query = search.findViewById(R.id.edittext);
        // The lowercase query "bea" matches "Beatrice", so matching ignores case; Carl must not
        // show.
        query.setText("bea");
        waitFor("the match", () -> texts(search).contains("Beatrice"));
        assertFalse(texts(search).contains("Carl"));
        query.setText("zzz");
        // With no match the search shows the query in parentheses.
        waitFor("no match", () -> texts(search).contains("(zzz)") && !texts(search).contains("Beatrice"));
        query.setText("Beat");
        RecyclerView found = search.findViewById(R.id.searchrecyclerview);
        waitFor("the match", () -> texts(found).contains("Beatrice"));
        // Lets pending UI work finish before child 0 is tapped, so the match row is bound.
        settle();
        found.getChildAt(0).performClick();
        assertEquals("+91-9876512122", waitForScreen(ExpenseUserChatActivity.class).getIntent().getStringExtra("other_user_id"));
    }

    @Test
    public void aSecondAddOfTheSameNumberSaysItIsAlreadyAdded() throws Exception {
        ExpenseMainActivity main = mainScreenWithFriends("+91-9876512131", "+91-9876512132");
        main.findViewById(R.id.search).performClick();
        View search = main.findViewById(R.id.framelayout);
        waitFor("the search", () -> search.findViewById(R.id.edittext) != null);
        ((EditText) search.findViewById(R.id.edittext)).setText("Bea again");
        waitFor("the add row", () -> texts(search).contains("Add"));
        search.findViewById(R.id.proceed_button).performClick();
        AddFriendActivity add = waitForScreen(AddFriendActivity.class);
        settle();
        add.findViewById(R.id.add_new_contact_layout).performClick();
        waitFor("the sheet", () -> visibleTexts().contains("Add Friend to your List?"));
        ((EditText) sheet().findViewById(R.id.number)).setText("9876512132");
        ((EditText) sheet().findViewById(R.id.nick_name)).setText("Bea Again");
        sheet().findViewById(R.id.proceed_button).performClick();
        waitFor("already added", () -> visibleTexts().contains("Already Added") && visibleTexts().contains("Add Entry"));
        // Still two friends, Beatrice and Carl: the refused add saved nothing.
        assertEquals(2, Realm.getDefaultInstance().where(UserObj.class).count());
        // On the already-added sheet the proceed button opens the expense form for that friend.
        sheet().findViewById(R.id.proceed_button).performClick();
        AddExpenseActivity form = waitForScreen(AddExpenseActivity.class);
        assertEquals("+91-9876512132", form.getIntent().getStringExtra("number"));
        form.finish();
        waitFor("the main screen", () -> current() == main);

        // A friend added by number who is not on the app goes by the nickname alone.
        newContactSheet(main, "9123453042", "Anil Kumar").findViewById(R.id.proceed_button).performClick();
        waitFor("the success sheet", () -> visibleTexts().contains("Added Successfully"));
        sheet().findViewById(R.id.close).performClick();
        // current() is AddFriendActivity here; its close returns to main.
        current().findViewById(R.id.close).performClick();
        waitFor("the main screen", () -> current() == main);
        View again = newContactSheet(main, "9123453042", "Anil Kumar");
        waitFor("already added", () -> visibleTexts().contains("Already Added") && visibleTexts().contains("Add Entry"));
        again.findViewById(R.id.proceed_button).performClick();
        form = waitForScreen(AddExpenseActivity.class);
        assertEquals("+91-9123453042", form.getIntent().getStringExtra("number"));
        // The form gets the nickname as its name, since the friend has no account.
        assertEquals("Anil Kumar", form.getIntent().getStringExtra("name"));
    }

    @Test
    public void anInvalidNumberAndTheOwnNumberAreRefused() throws Exception {
        ExpenseMainActivity main = mainScreen("+91-9876512141");
        // Five digits are rejected as invalid before anything is sent.
        View sheet = newContactSheet(main, "98765", "Eve Friend");
        sheet.findViewById(R.id.proceed_button).performClick();
        waitFor("the error", () -> visibleTexts().contains("Enter a valid Number"));
        ((EditText) sheet.findViewById(R.id.number)).setText("9876512141");
        sheet.findViewById(R.id.proceed_button).performClick();
        waitFor("the error", () -> visibleTexts().contains("You cannot add your number"));
        settle();
        // After settle, neither Realm nor the server has gained a friend from either refused add.
        assertEquals(0, Realm.getDefaultInstance().where(UserObj.class).count());
        assertEquals(0, ApiClient.createApi(app(), "").post_Get_Expenses_Friends().execute().body().getFriends().size());
    }

    @Test
    public void theHeaderActionsOpenTheirScreens() {
        // Only contacts are granted, not notifications as in mainScreen, so the allow bar takes
        // the list's place.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        signUp("+91-9876512151", PW);
        ExpenseMainActivity main = logIn("+91-9876512151", PW);
        // SDK 35 without the notification permission: the allow bar stands in for the list.
        waitFor("the allow bar", () -> visibleTexts().contains("Allow Notifications"));
        assertFalse(visibleTexts().contains("You've to Pay:"));
        settle();
        main.findViewById(R.id.allow_notif_container).findViewById(R.id.proceed_button).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric doesn't deliver the result itself, so the test grants the permission and
        // calls back with request code 1 and result 0, PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        waitFor("the list", () -> visibleTexts().contains("You've to Pay:") && visibleTexts().contains("Add Friend"));

        main.findViewById(R.id.pers_expense_layout).performClick();
        waitForScreen(PersonalExpenseMainActivity.class).onBackPressed();
        waitFor("main again", () -> current() == main);
        settle();
        main.findViewById(R.id.profile).performClick();
        // The profile is a fragment tagged profileFragment; back removes it.
        waitFor("the profile", () -> main.getSupportFragmentManager().findFragmentByTag("profileFragment") != null);
        main.onBackPressed();
        waitFor("main again", () -> main.getSupportFragmentManager().findFragmentByTag("profileFragment") == null);
        // Play's purchase query answers (no purchase): the banner replaces its shimmer.
        app().setPurchase(null);
        waitFor("the banner", () -> visibleTexts().contains("Purchase"));
        settle();
        // After the banner loads, the recycler's proceed_button is its button, and it opens the
        // promo-code screen.
        main.findViewById(R.id.recycler_view).findViewById(R.id.proceed_button).performClick();
        waitForScreen(ApplyPromoCodeActivity.class).onBackPressed();
        waitFor("main again", () -> current() == main);
        // The first back only shows the exit hint; the second finishes the activity.
        main.onBackPressed();
        waitFor("the exit hint", () -> visibleTexts().contains("Press again to Exit"));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---- helpers ----

    /** The main screen of a new account, its list loaded (notifications and contacts allowed). */
    ExpenseMainActivity mainScreen(String mobile) {
        // With both permissions granted up front, no allow bar appears and the list is drawn.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS);
        signUp(mobile, PW);
        ExpenseMainActivity main = logIn(mobile, PW);
        // "Add Friend" on screen marks the list as loaded.
        waitFor("the list", () -> visibleTexts().contains("Add Friend"));
        settle();
        return main;
    }

    /** The main screen of an account that added friend (on the app, as "Beatrice") and Carl (not on it) from another phone. */
    ExpenseMainActivity mainScreenWithFriends(String mobile, String friend) throws Exception {
        // The friend signs up so that "Beatrice" is on the app; Carl's number is never signed up
        // here.
        signUp(friend, PW);
        signUp(mobile, PW);
        asUser(mobile, PW, api -> {
            api.post_Add_Expenses_Friend(friend, "Beatrice").execute();
            api.post_Add_Expenses_Friend("+91-9876512199", "Carl").execute();
        });
        ExpenseMainActivity main = mainScreen(mobile);
        // The logged-in screen must pull both friends from the server before the test goes on.
        waitFor("the friends", () -> visibleTexts().containsAll(List.of("Beatrice", "Carl")));
        return main;
    }

    /** Header "Add Friend", then "Add a New Contact", filled in. */
    View newContactSheet(ExpenseMainActivity main, String number, String name) {
        main.findViewById(R.id.l1).performClick();
        AddFriendActivity add = waitForScreen(AddFriendActivity.class);
        settle();
        add.findViewById(R.id.add_new_contact_layout).performClick();
        waitFor("the sheet", () -> visibleTexts().contains("Add Friend to your List?"));
        View sheet = sheet();
        ((EditText) sheet.findViewById(R.id.number)).setText(number);
        ((EditText) sheet.findViewById(R.id.nick_name)).setText(name);
        return sheet;
    }

    void swipeToRefresh(ExpenseMainActivity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeToRefresh);
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh, the
        // callback a swipe gesture ends in, without driving the gesture. If the field is missing,
        // getDeclaredField throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    View sheet() {
        // Only the current activity's top-level fragments are searched; the first DialogFragment
        // whose dialog is showing wins.
        for (Fragment f : ((FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        // describe() adds what is on screen to the failure message.
        throw new AssertionError("No sheet in front: " + describe());
    }

    /** The shown texts under one view. */
    static List<String> texts(View root) {
        List<String> texts = new java.util.ArrayList<>();
        // A view that isn't shown contributes nothing, and neither does anything under it.
        if (root.isShown()) {
            // Empty texts are skipped. A parent's text comes before its children's, depth first.
            if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
                texts.add(((TextView) root).getText().toString());
            }
            if (root instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                    texts.addAll(texts(((android.view.ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return texts;
    }


}
