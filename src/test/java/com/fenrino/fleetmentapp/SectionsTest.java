/*
 * Exercises drawer sections of the main screen: the news list and RTO lookup fed by a type 102
 * push, the EMI and fuel calculators, and the settings page that sends two contact numbers and
 * keeps eight switches. One MainActivity is started lazily and reused for every section opened
 * within a test, so view lookups always go to the current screen. Calculators are first checked
 * with each field left empty, then with worked inputs.
 */
package com.fenrino.fleetmentapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SectionsTest extends AppTestBase {

    /**
     * Null at the start of each test, since JUnit makes a new instance per test; set by the first
     * section call.
     */
    private MainActivity main;

    private void section(int position) {
        if (main == null) {
            main = start(MainActivity.class, new Intent(app, MainActivity.class));
        }
        section(main, position);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) main.findViewById(id)).setText(value);
    }

    /** Leaves each field empty in turn, the others filled, and checks its message and that nothing is computed. */
    private void eachEmptyFieldIsRefused(int[] fields, String[] messages, int result) {
        // Fields and messages must be in the same order; the filler 12 makes every other field
        // valid, so only the emptied one can raise the message, and the result must stay empty.
        for (int i = 0; i < fields.length; i++) {
            for (int field : fields) {
                type(field, field == fields[i] ? "" : "12");
            }
            main.findViewById(R.id.calculateBtn).performClick();
            assertEquals(messages[i], snackbar(main));
            assertEquals("", text(result));
        }
    }

    @Test
    public void newsFromThePushIsListed() throws Exception {
        push("102", "");
        section(3);
        RecyclerView list = main.findViewById(R.id.newsList);
        // A RecyclerView creates row views only after measure and layout; the 2000-pixel height
        // leaves room for all three rows, else findViewHolderForAdapterPosition returns null for
        // rows not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"Toll rates revised", "PUC drive this month", "Diesel price cut"};
        for (int i = 0; i < titles.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.newsTitleTv)).getText().toString());
        }
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("National highway toll rates go up by five percent from the first of April.",
                ((TextView) first.findViewById(R.id.newsDescriptionTv)).getText().toString());
        assertEquals("28 Mar, 24", ((TextView) first.findViewById(R.id.newsDateTv)).getText().toString());
    }

    @Test
    public void rtoOfTheChosenStateAndCityIsShown() throws Exception {
        // The type 102 push stores the state and city data; without it the state list holds only
        // its placeholder, as the next test shows.
        push("102", "");
        section(6);
        Spinner state = main.findViewById(R.id.stateSpinner);
        Spinner city = main.findViewById(R.id.citySpinner);
        // The city list stays hidden until a state is picked; state 2 fills it with three entries,
        // and city 2 shows its office address and code.
        assertEquals(View.GONE, city.getVisibility());
        state.setSelection(2);
        idle();
        assertEquals(View.VISIBLE, city.getVisibility());
        assertEquals(3, city.getCount());
        assertEquals("Bengaluru Central", city.getItemAtPosition(1));
        city.setSelection(2);
        idle();
        assertEquals("Chamundipuram, Mysuru 570004", text(R.id.cityAddressTV));
        assertEquals("KA-09", text(R.id.cityNumberTV));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cityNumberTV).getVisibility());
    }

    @Test
    public void rtoOpensBeforeAnyPush() {
        section(6);
        Spinner state = main.findViewById(R.id.stateSpinner);
        assertEquals(1, state.getCount());
        assertEquals("Select state", state.getItemAtPosition(0));
    }

    @Test
    public void emiIsComputedFromAmountAnnualRateAndMonths() {
        section(7);
        eachEmptyFieldIsRefused(new int[]{R.id.emiLoanAmount, R.id.emiIntRate, R.id.emiTimePeriod},
                new String[]{"Must Enter Loan Amount", "Must Enter Rate of Interest", "Must Enter Time in Months"}, R.id.loanEmiTV);
        type(R.id.emiLoanAmount, "250000");
        type(R.id.emiIntRate, "10.5");
        type(R.id.emiTimePeriod, "36");
        main.findViewById(R.id.calculateBtn).performClick();
        // Monthly rate 10.5 / 12 / 100 = 0.00875 over 36 months gives 8125.61; 36 × 8125.61 =
        // 292521.96, shown as 292521, and 292521 − 250000 = 42521 interest.
        assertEquals("EMI Per Month is: 8125.61", text(R.id.loanEmiTV));
        assertEquals("Total Interest is: 42521", text(R.id.totalIntTV));
        assertEquals("Amount to be paid is: 292521", text(R.id.totalPayTV));
    }

    @Test
    public void fuelAverageAndCostPerKmAreComputedInWholeNumbers() {
        section(8);
        eachEmptyFieldIsRefused(new int[]{R.id.fuelPrice, R.id.fuelLiter, R.id.startKm, R.id.endKm},
                new String[]{"Must Enter Price", "Must Enter Fuel Liters", "Must Enter Start KM", "Must Enter End KM"}, R.id.averageTv);
        type(R.id.fuelPrice, "102");
        type(R.id.startKm, "12000");
        // Zero litres over 430 km, then 35 litres over no distance, each give the zero message and
        // leave the average empty.
        for (String[] litresAndEnd : new String[][]{{"0", "12430"}, {"35", "12000"}}) {
            type(R.id.fuelLiter, litresAndEnd[0]);
            type(R.id.endKm, litresAndEnd[1]);
            main.findViewById(R.id.calculateBtn).performClick();
            assertEquals("Fuel Liters and Distance Must Not Be Zero", snackbar(main));
            assertEquals("", text(R.id.averageTv));
        }
        type(R.id.fuelLiter, "35");
        type(R.id.startKm, "12000");
        type(R.id.endKm, "12430");
        main.findViewById(R.id.calculateBtn).performClick();
        // 430 km / 35 L = 12.28, shown as 12; 35 × 102 = 3570 spent over 430 km = 8.30, shown as
        // 8.
        assertEquals("Vehicle Average is: 12", text(R.id.averageTv));
        assertEquals("Cost per KM is: 8", text(R.id.costKMTV));
    }

    @Test
    public void settingsSendTheNumbersInOrderAndKeepTheSwitches() throws Exception {
        String userId = signedInUser();
        section(9);
        // Baseline count, so exactly one new request must appear after the update.
        int sent = requests("additional.php").size();
        main.findViewById(R.id.switch2).performClick();
        main.findViewById(R.id.switch7).performClick();
        type(R.id.contactNumber1, "9811100001");
        type(R.id.contactNumber2, "9811100002");
        main.findViewById(R.id.updateBtn).performClick();

        // The success toast marks the end of the request.
        waitFor(() -> "Details Updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
        List<String> log = requests("additional.php");
        assertEquals(sent + 1, log.size());
        assertTrue(log.get(sent), log.get(sent).endsWith("user_id=" + userId + "&number1=9811100001&number2=9811100002"));
        assertTrue(log.get(sent).startsWith("POST https://fleet-server.example /fleetment/api/additional.php "));

        // Reopening the section redraws it, so the switches must come from what was saved: 2 and 7
        // checked and stored as 1, the rest off and stored as 0.
        section(9);
        for (int i = 1; i <= 8; i++) {
            boolean on = i == 2 || i == 7;
            Switch s = main.findViewById(main.getResources().getIdentifier("switch" + i, "id", main.getPackageName()));
            assertEquals("switch" + i, on, s.isChecked());
            assertEquals(on ? "1" : "0", Config.getSharedPreferences(app, "switch" + i));
        }
    }

    @Test
    public void settingsOfflineAlertAndSendNothing() throws Exception {
        signedInUser();
        section(9);
        int sent = requests("additional.php").size();
        // With no active network update shows the connection alert; the pause and idle let any
        // stray request reach the log before counting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(R.id.contactNumber1, "9811100001");
        main.findViewById(R.id.updateBtn).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("internet connection is needed"));
        Thread.sleep(300);
        idle();
        assertEquals(sent, requests("additional.php").size());
        assertFalse(ShadowToast.showedToast("Details Updated Successfully"));
    }
}
