/*
 * Robolectric tests drive the personal-expense screens as a user would, through the AppHarness
 * helpers for sign-up, login, waiting and reading visible texts. openList logs an account in and
 * opens the list. create fills the add form through the category sheet, an amount, the date picker
 * and a comment. Each test then checks three places: the screen, the server (read with the app's
 * own API client in serverEntries) and the local Realm store (stored). Every tap goes through the
 * local tap, which shares lastTap so that each tap comes more than a second after the one before.
 */
package com.alnovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Expense.PersonalExpense.AddPersonalExpenseActivity;
import com.alnovel.android.Expense.PersonalExpense.PersonalExpenseMainActivity;
import com.alnovel.android.Fragment.DatePickerFragment;
import com.alnovel.android.Networking.models.AddPersExpenseReq;
import com.alnovel.android.Networking.models.Pers_Expenses;
import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;
import com.bumptech.glide.request.Request;

import io.realm.Realm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** Personal expenses and income, from the main screen's header. */
public class PersonalExpensesTest extends AppHarness {

    /** Logs in (a member when paid: the server's memVal, which login hands the app) and opens the list from the main screen's header. */
    private PersonalExpenseMainActivity openList(String mobile, boolean paid) {
        // The membership has to be on the server before logIn, since the login answer carries
        // memVal to the app; a paid account gets one day of validity.
        signUp(mobile, "secret1");
        if (paid) {
            backend.setMembership(mobile, System.currentTimeMillis() + 86_400_000L);
        }
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ExpenseMainActivity main = logIn(mobile, "secret1");
        // The header view can be null until the main screen inflates it, and isShown also needs
        // every ancestor visible, so the tap lands on a view that is laid out.
        waitFor("the personal-expenses header", () -> main.findViewById(R.id.pers_expense_layout) != null
                && main.findViewById(R.id.pers_expense_layout).isShown());
        tap(main.findViewById(R.id.pers_expense_layout));
        return waitForScreen(PersonalExpenseMainActivity.class);
    }

    /**
     * Elapsed-realtime millis of the last tap, shared by every tap in one test; it is zero before
     * the first tap.
     */
    private long lastTap;

    /** Taps as a user does, a second after the last tap (the screens drop taps that come sooner). */
    private void tap(View view) {
        // The gap has to exceed 1000 ms: after a tap at 5000 the next one may go at 5001 or later,
        // but not at 5000.
        waitFor("a pause between taps", () -> SystemClock.elapsedRealtime() - lastTap > 1000);
        // The time is recorded before the click, so any wait the click starts counts from this
        // tap.
        lastTap = SystemClock.elapsedRealtime();
        view.performClick();
    }

    /** The sheet showing over the screen. */
    private static Dialog sheet(FragmentActivity screen) {
        // The first DialogFragment whose dialog is showing wins; with none the method throws, so
        // callers wait for a sheet before calling it.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog();
            }
        }
        throw new AssertionError("No sheet");
    }

    private RecyclerView categoryGrid(AddPersonalExpenseActivity add, boolean income) {
        // This is the same check sheet makes, so the sheet calls below cannot throw once the wait
        // passes.
        waitFor("the category sheet", () -> add.getSupportFragmentManager().getFragments().stream().anyMatch(f ->
                f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()));
        // rb_2 picks income and rb_1 picks expense; the click switches the grid to that kind of
        // category.
        sheet(add).findViewById(income ? R.id.rb_2 : R.id.rb_1).performClick();
        RecyclerView grid = sheet(add).findViewById(R.id.mrecyclerview);
        // The grid fills after the sheet shows, so the wait is for at least one laid-out row.
        waitFor("the categories", () -> grid.getChildCount() > 0);
        return grid;
    }

    private void pickCategory(AddPersonalExpenseActivity add, boolean income, String name) {
        RecyclerView grid = categoryGrid(add, income);
        // Only laid-out children are scanned. A name that matches no row taps nothing, and the
        // test then fails in the wait below.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.cat)).getText().toString())) {
                tap(grid.getChildAt(i));
            }
        }
        // The sheet counts as closed once its "Expenses" heading is no longer visible.
        waitFor("the sheet closed", () -> !visibleTexts().contains("Expenses"));
    }

    private void pickDate(AddPersonalExpenseActivity add, int year, int month, int day) {
        tap(add.findViewById(R.id.validitylayout2));
        waitFor("the date picker", () -> add.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DatePickerFragment) add.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // The month is zero-based, so (2024, 2, 5) is 5 March 2024, which the form shows as
        // "05-03-2024" and sends as "2024-03-05".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog has to be gone before the next step touches the form.
        waitFor("the date set", () -> !picker.isShowing());
    }

    /** Fills the form of a new entry and creates it; returns on the list. */
    private void create(PersonalExpenseMainActivity list, boolean income, String category, String amount, String comment) {
        tap(list.findViewById(R.id.fab));
        AddPersonalExpenseActivity add = waitForScreen(AddPersonalExpenseActivity.class);
        pickCategory(add, income, category);
        ((EditText) add.findViewById(R.id.et1)).setText(amount);
        // Every entry made by create is dated 5 March 2024.
        pickDate(add, 2024, 2, 5);
        ((EditText) add.findViewById(R.id.et2)).setText(comment);
        tap(add.findViewById(R.id.proceed_button));
        waitFor("Entry Created", () -> visibleTexts().contains("Entry Created"));
        // The proceed button of the "Entry Created" sheet returns to the list.
        tap(sheet(add).findViewById(R.id.proceed_button));
        waitForScreen(PersonalExpenseMainActivity.class);
        // A row is recognised by its comment text.
        waitFor("the new row", () -> visibleTexts().contains(comment));
    }

    private AddPersonalExpenseActivity openRow(PersonalExpenseMainActivity list, int position) {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // The position is a child index among laid-out rows. The list is newest first, so 0 is the
        // most recent entry.
        tap(rows.getChildAt(position).findViewById(R.id.linear_layout));
        return waitForScreen(AddPersonalExpenseActivity.class);
    }

    /** What the server holds for the logged-in account, through the app's own client. */
    private List<Pers_Expenses> serverEntries() {
        try {
            // The request goes out as the logged-in account. Any failure, including a null body,
            // becomes an AssertionError.
            return ApiClient.createApi(app(), "").post_Get_Pers_Expense().execute().body().getPers_expenses();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static PersExpenseModel stored(String desc) {
        // Returns null when no stored entry has this description; the last test relies on that.
        return Realm.getDefaultInstance().where(PersExpenseModel.class).equalTo("desc", desc).findFirst();
    }

    private static String text(FragmentActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theListFetchesTheServersEntriesNewestFirstWithTotalsPerCurrency() {
        String mobile = "+91-9876514101";
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        logIn(mobile, "secret1");
        // Each row is category, signed amount, currency code and description. Expenses are
        // negative and income positive, and "salarly" is the category code the server holds.
        String[][] entries = {{"food", "-120.50", "INR", "Lunch"}, {"salarly", "1000", "INR", "Pay"},
                {"transport", "-15", "USD", "Taxi"}, {"food", "-30", "USD", "Snack"}};
        try {
            for (String[] e : entries) {
                AddPersExpenseReq req = new AddPersExpenseReq();
                // The description doubles as the uid, so each seeded entry has a distinct id.
                req.setUid(e[3]);
                req.setCat(e[0]);
                req.setAmount(e[1]);
                req.setCurrencyCode(e[2]);
                req.setDesc(e[3]);
                req.setDateAt("2024-03-05");
                assertEquals(1, (int) ApiClient.createApi(app(), "").post_Add_Pers_Expense(req).execute().body().getSuccess());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Another install: the entries come from the server.
        app().logOut();
        closeScreens();
        PersonalExpenseMainActivity list = openList(mobile, false);

        waitFor("the rows", () -> visibleTexts().contains("Pay"));
        List<String> texts = visibleTexts();
        // All four entries share one date, so newest first is the reverse of creation order:
        // Snack, Taxi, then Pay.
        assertTrue(texts.indexOf("Snack") < texts.indexOf("Taxi") && texts.indexOf("Taxi") < texts.indexOf("Pay"));
        assertTrue(texts.contains("$ 30") && texts.contains("₹ 1000"));
        // The expense totals are per currency: USD 15 + 30 = 45 and INR 120.50. They are joined by
        // " + " in no fixed order, hence the set comparison.
        assertEquals(new HashSet<>(Arrays.asList("$ 45", "₹ 120.50")), new HashSet<>(Arrays.asList(text(list, R.id.expense_amt).split(" \\+ "))));
        assertEquals("₹ 1000", text(list, R.id.income_amt));
        assertEquals(4, Realm.getDefaultInstance().where(PersExpenseModel.class).count());
        // Amounts are stored in hundredths: -15 becomes -1500.
        assertEquals(-1500, stored("Taxi").getAmount());
        // Opening the list also fetched the server's icon list, which is version 1.
        assertEquals(1, app().prefs.getInt("persExpIconsVers", -1));
    }

    @Test
    public void anExpenseInACurrencyFoundBySearchIsCreatedOnTheServerAndListed() {
        PersonalExpenseMainActivity list = openList("+91-9876514102", true);
        tap(list.findViewById(R.id.fab));
        AddPersonalExpenseActivity add = waitForScreen(AddPersonalExpenseActivity.class);
        pickCategory(add, false, "Food");
        tap(add.findViewById(R.id.rs));
        waitFor("the currencies", () -> visibleTexts().containsAll(Arrays.asList("Indian Rupee (₹) ", "<Search>")));
        tap(add.findViewById(R.id.searchIcon));
        ((EditText) add.findViewById(R.id.entercurr)).setText("eur");
        RecyclerView found = add.findViewById(R.id.searchrecyclerview);
        waitFor("the search", () -> found.getChildCount() > 0);
        tap(found.getChildAt(0));
        // The first match for "eur" sets the form's currency symbol to €.
        waitFor("the currency", () -> text(add, R.id.rs).equals("€"));
        ((EditText) add.findViewById(R.id.et1)).setText("120.50");
        pickDate(add, 2024, 2, 5);
        assertEquals("05-03-2024", text(add, R.id.validity2));
        ((EditText) add.findViewById(R.id.et2)).setText("Lunch out");
        tap(add.findViewById(R.id.proceed_button));

        waitFor("Entry Created", () -> visibleTexts().containsAll(Arrays.asList("Entry Created", "Expense - for Food", "€ 120.50", "05 Mar 2024")));
        Pers_Expenses sent = serverEntries().get(0);
        // The expense goes out negative, with the lowercase category code "food", the ISO currency
        // code and an ISO date.
        assertEquals(Arrays.asList("-120.50", "food", "EUR", "2024-03-05", "Lunch out"),
                Arrays.asList(sent.getAmount(), sent.getCat(), sent.getCurrencyCode(), sent.getDateAt(), sent.getDesc()));
        // The local copy keeps the uid the server holds, which is how later edits refer to it.
        assertEquals(sent.getUid(), stored("Lunch out").getUid());
        assertEquals(-12050, stored("Lunch out").getAmount());
        tap(sheet(add).findViewById(R.id.proceed_button));
        waitForScreen(PersonalExpenseMainActivity.class);
        // The only entry is in euros, so both totals show euros and the income total is € 0.
        waitFor("the row and the totals", () -> visibleTexts().containsAll(Arrays.asList("Lunch out", "€ 120.50"))
                && text(list, R.id.expense_amt).equals("€ 120.50") && text(list, R.id.income_amt).equals("€ 0"));
    }

    @Test
    public void anEditSendsTheChangesAndTurnsTheExpenseIntoAnIncome() {
        PersonalExpenseMainActivity list = openList("+91-9876514103", true);
        create(list, false, "Food", "120.50", "Lunch out");
        AddPersonalExpenseActivity edit = openRow(list, 0);
        assertTrue(visibleTexts().containsAll(Arrays.asList("Edit Entry", "Food", "120.50", "Go Back")));
        ((EditText) edit.findViewById(R.id.et1)).setText("99");
        // Picking a category closed the sheet, so categoryLayout reopens it.
        tap(edit.findViewById(R.id.categoryLayout));
        pickCategory(edit, true, "Salary");
        // A month index of 3 is April, so the entry is sent as "2024-04-01".
        pickDate(edit, 2024, 3, 1);
        assertEquals("Save Changes", text(edit, R.id.proceed_tv));
        tap(edit.findViewById(R.id.proceed_button));

        waitFor("Successfully Edited...", () -> visibleTexts().contains("Successfully Edited..."));
        waitForScreen(PersonalExpenseMainActivity.class);
        waitFor("the edited row", () -> visibleTexts().containsAll(Arrays.asList("₹ 99", "Edited"))
                && text(list, R.id.income_amt).equals("₹ 99") && text(list, R.id.expense_amt).equals("₹ 0"));
        Pers_Expenses sent = serverEntries().get(0);
        // Income is sent positive and padded to two decimals: "99" becomes "99.00". The category
        // becomes "salarly".
        assertEquals(Arrays.asList("99.00", "salarly", "INR", "2024-04-01", "Lunch out"),
                Arrays.asList(sent.getAmount(), sent.getCat(), sent.getCurrencyCode(), sent.getDateAt(), sent.getDesc()));
        assertEquals(9900, stored("Lunch out").getAmount());
        assertEquals("salarly", stored("Lunch out").getCat());
    }

    @Test
    public void aDeletedEntryStaysMarkedAndLeavesTheTotals() {
        PersonalExpenseMainActivity list = openList("+91-9876514104", true);
        create(list, false, "Food", "120.50", "Lunch out");
        create(list, true, "Salary", "1000", "Pay");
        // Pay was created after Lunch out and the list is newest first, so Lunch out is the second
        // row, as the "120.50" check confirms.
        AddPersonalExpenseActivity edit = openRow(list, 1);
        assertTrue(visibleTexts().containsAll(Arrays.asList("120.50", "<Delete>")));
        tap(edit.findViewById(R.id.delete));
        waitFor("the question", () -> visibleTexts().contains("Are you sure you want to Delete?"));
        tap(sheet(edit).findViewById(R.id.proceed_button));

        waitForScreen(PersonalExpenseMainActivity.class);
        // A deleted entry stays in the list marked "Deleted" but drops out of the totals: expenses
        // go to ₹ 0 while the ₹ 1000 income remains.
        waitFor("the deleted row", () -> visibleTexts().containsAll(Arrays.asList("Entry Deleted.", "Deleted", "Lunch out"))
                && text(list, R.id.expense_amt).equals("₹ 0") && text(list, R.id.income_amt).equals("₹ 1000"));
        assertEquals(1, stored("Lunch out").getDeleted());
        assertEquals(1, serverEntries().stream().filter(e -> e.getDesc().equals("Lunch out")).findFirst().get().getDeleted());
    }

    @Test
    public void categoryIconsLoadAsSvgAndOneThatCannotBeFetchedShowsItsPlaceholder() {
        PersonalExpenseMainActivity list = openList("+91-9876514105", true);
        // An install whose icon list has not arrived yet: the screen offers the lists it ships, whose icons aren't reachable here.
        app().prefs.edit().remove("persExpIconsVers").apply();
        tap(list.findViewById(R.id.fab));
        AddPersonalExpenseActivity add = waitForScreen(AddPersonalExpenseActivity.class);
        ImageView shipped = categoryGrid(add, false).getChildAt(0).findViewById(R.id.catImg);
        // Glide keeps its request in this view tag; the test reads it to see when the load ends.
        Request load = (Request) shipped.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        waitFor("the shipped icon's load", () -> !load.isRunning());
        // A load that is no longer running but not complete has failed, so the view should show
        // the default category drawable, compared here by its fill colour.
        assertFalse(load.isComplete());
        assertEquals(((GradientDrawable) app().getDrawable(R.drawable.kj_pers_cat_default)).getColor(),
                ((GradientDrawable) shipped.getDrawable()).getColor());

        // The app fetches the icon list again and stores version 1.
        waitFor("the server's icon list", () -> app().prefs.getInt("persExpIconsVers", -1) == 1);
        // The sheet is closed and reopened so that the grid is rebuilt from the server's list.
        tap(sheet(add).findViewById(R.id.close));
        waitFor("the sheet closed", () -> !visibleTexts().contains("Expenses"));
        tap(add.findViewById(R.id.categoryLayout));
        ImageView served = categoryGrid(add, false).getChildAt(0).findViewById(R.id.catImg);
        // A served SVG icon ends up as a PictureDrawable.
        waitFor("the served SVG", () -> served.getDrawable() instanceof PictureDrawable);
    }

    @Test
    public void theFormRefusesAThirdDecimalNoAmountAndNoCategoryAndAnUnpaidAccountSendsNothing() {
        PersonalExpenseMainActivity list = openList("+91-9876514106", false);
        tap(list.findViewById(R.id.fab));
        AddPersonalExpenseActivity add = waitForScreen(AddPersonalExpenseActivity.class);
        // The sheet opens on its own for a new entry; it is closed without a pick to reach the
        // missing-category error.
        categoryGrid(add, false);
        tap(sheet(add).findViewById(R.id.close));
        waitFor("the sheet closed", () -> !visibleTexts().contains("Expenses"));
        tap(add.findViewById(R.id.proceed_button));
        waitFor("the category error", () -> visibleTexts().contains("Select a Category"));

        tap(add.findViewById(R.id.categoryLayout));
        pickCategory(add, false, "Food");
        EditText amount = add.findViewById(R.id.et1);
        // The characters are appended one at a time so the field sees each keystroke; the third
        // decimal is refused, leaving "12.34".
        for (char c : "12.345".toCharArray()) {
            amount.append(String.valueOf(c));
        }
        assertEquals("12.34", amount.getText().toString());
        amount.setText("");
        tap(add.findViewById(R.id.proceed_button));
        waitFor("the amount error", () -> visibleTexts().contains("Enter a valid Amount"));

        amount.setText("1000");
        pickDate(add, 2024, 2, 5);
        ((EditText) add.findViewById(R.id.et2)).setText("Rent");
        tap(add.findViewById(R.id.proceed_button));
        // An unpaid account gets the membership sheet instead of the entry, and neither the server
        // nor Realm receives anything.
        waitFor("the membership sheet", () -> visibleTexts().containsAll(Arrays.asList("Free Trial Ended", "Buy Membership")));
        assertTrue(serverEntries().isEmpty());
        assertTrue(stored("Rent") == null);
    }
}
