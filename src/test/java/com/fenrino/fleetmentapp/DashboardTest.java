/*
 * Robolectric tests of the home dashboard in MainActivity. Each test seeds state through DAL or
 * the push helper, opens the main screen with home(), and reads its views: the vehicle counts, one
 * donut per document type and the news teaser. The tests also check that the ad slider's timer
 * thread dies once another section is shown, and that each panel and shortcut opens the right
 * section. body() reads which fragment fills the container, and every fragment check in the file
 * goes through it.
 */
package com.fenrino.fleetmentapp;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DashboardTest extends AppTestBase {

    /**
     * Idles the main looper first so that pending fragment transactions are committed. Otherwise
     * findFragmentById could still return the fragment that was shown before the click.
     */
    static Fragment body(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** Vehicle count, one donut per document type (licenseProgress counts permits) and the news teaser from the push. */
    @Test
    public void dashboardShowsCountsDonutsAndNewsTeaser() throws Exception {
        // Sets up the push that the news teaser is read from; it must exist before the screen
        // starts.
        push("102", "");
        DAL dal = new DAL(app);
        dal.openDB();
        // Eight document types in the same order as the donuts array below. Type i gets i + 1
        // documents, so donut i must show i + 1. For example, type 1 (insurance) gets one document
        // and type 9 (licenseProgress) gets eight.
        int[] types = {1, 2, 3, 4, 6, 7, 8, 9};
        for (int i = 0; i < types.length; i++) {
            dal.insertIntoVehicle(0, "Tata Ace", "MH0" + i, "2020", 1);
            // The inner loop runs n = 0..i, which gives i + 1 documents of types[i], all with
            // vehicle id 1.
            for (int n = 0; n <= i; n++) {
                dal.insertIntoDocument(0, "N", types[i], "01 Jan, 30", "", "", 0, "", 1, 0);
            }
        }
        // A ninth vehicle with its last flag 0 still counts, which makes both counters read 9.
        dal.insertIntoVehicle(0, "Eicher Pro", "MH09", "2021", 0);
        // Type 10 matches no donut, so this document must leave every donut value unchanged.
        dal.insertIntoDocument(0, "DL1", 10, "01 Jan, 30", "Ravi", "", 0, "", 0, 0);
        dal.closeDB();

        MainActivity main = home();
        assertTrue(body(main) instanceof HomeFragment);
        assertEquals("9", ((TextView) main.findViewById(R.id.vehicleCount)).getText().toString());
        assertEquals("9", ((TextView) main.findViewById(R.id.vehicleCountAgain)).getText().toString());
        int[] donuts = {R.id.insuranceProgress, R.id.rcBookProgress, R.id.loanDocProgress, R.id.fitnessCertProgress,
                R.id.repassingProgress, R.id.otherProgress, R.id.pucBookProgress, R.id.licenseProgress};
        for (int i = 0; i < donuts.length; i++) {
            DonutProgress donut = main.findViewById(donuts[i]);
            // Each donut's maximum is the vehicle count (9), not a document count.
            assertEquals(9, donut.getMax());
            assertEquals("", donut.getSuffixText());
            // The resource entry name is the failure message, so a mismatch names the donut that
            // failed.
            assertEquals(main.getResources().getResourceEntryName(donuts[i]), i + 1, donut.getProgress());
        }
        assertEquals("Toll rates revised", ((TextView) main.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("National highway toll rates go up by ...",
                ((TextView) main.findViewById(R.id.descriptionTv)).getText().toString());
    }

    /** Leaving the dashboard ends the ad slider's cycle timer. */
    @Test
    public void leavingTheDashboardStopsTheSlider() throws Exception {
        // Snapshots the live threads before the screen starts, so only timers created by this
        // screen are picked up.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity main = home();
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its thread "Timer-" plus a number by default.
            if (t.getName().startsWith("Timer-") && !before.contains(t)) {
                timers.add(t);
            }
        }
        assertEquals(1, timers.size());
        // Switching to section 8 leaves the dashboard. The slider's timer thread must then end,
        // which join(2000) waits for.
        section(main, 8);
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }

    /** The news panel opens News (position 3), donuts and vehicle panels My Vehicles (position 1), shortcuts the calculators. */
    @Test
    public void panelsOpenTheirSections() {
        MainActivity main = home();
        main.findViewById(R.id.newsSection).performClick();
        // follow builds the activity the click started, and its body must be the news section.
        assertTrue(body(follow(MainActivity.class)) instanceof NewsFragment);

        main.findViewById(R.id.licenseProgress).performClick();
        assertTrue(body(follow(MainActivity.class)) instanceof VehicleListFragment);
        int[] panels = {R.id.insuranceProgress, R.id.rcBookProgress, R.id.loanDocProgress, R.id.fitnessCertProgress,
                R.id.repassingProgress, R.id.otherProgress, R.id.pucBookProgress, R.id.allVehicles, R.id.allVehiclesAgain};
        // For these panels only the started intent is checked. Every one must target MainActivity
        // with position 1; the default of -1 makes a missing extra fail.
        for (int id : panels) {
            main.findViewById(id).performClick();
            Intent intent = next();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(main.getResources().getResourceEntryName(id), 1, intent.getIntExtra("position", -1));
        }

        // The EMI shortcut replaces the fragment in the same activity instead of starting a new
        // one.
        main.findViewById(R.id.emiCalLayout).performClick();
        assertTrue(body(main) instanceof EmiCalculatorFragment);
        // A fresh main screen is used for the fuel shortcut, because main's container now holds
        // the EMI calculator instead of the dashboard.
        MainActivity other = start(MainActivity.class, null);
        other.findViewById(R.id.fuelCalLayout).performClick();
        assertTrue(body(other) instanceof FuelCalculatorFragment);
    }
}
