/*
 * Main screen: a toolbar with a drawer toggle, a drawer list of section names, and a container
 * into which each section's fragment is swapped. Both drawer taps and the launch intent go through
 * displayView. displayView maps a position to a fragment, or for Profile starts ProfileActivity
 * instead. Each time the activity is created it also counts, through DAL, the documents expiring
 * in exactly 15 and exactly 2 days, and sets one-shot alarms that broadcast to AlarmReceiver.
 */
package com.fenrino.fleetmentapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Main screen: a drawer of sections and the container_body that shows the section named by the
 * "position" extra (0 when absent). Starting it schedules the expiry reminders.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Order must match the cases in displayView: the index is both the drawer position and the
     * section key, and the entry becomes the toolbar title.
     */
    String[] sections = {"Home", "My Vehicles", "Expiring Documents", "News", "Expired Documents",
            "Licenses", "RTO", "EMI Calculator", "Fuel Calculator", "Settings", "Profile"};
    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button; syncState sets its icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        ListView drawerList = (ListView) findViewById(R.id.drawerList);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sections));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                displayView(position);
            }
        });

        // Uses the position from the launching intent, and 0 (Home) when it is absent;
        // SplashActivity forwards the one it received.
        displayView(getIntent().getIntExtra("position", 0));
        setExpiryAlarms();
    }

    private void displayView(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new VehicleListFragment();
                break;
            case 2:
                fragment = new ExpiringDocsFragment();
                break;
            case 3:
                fragment = new NewsFragment();
                break;
            case 4:
                fragment = new ExpireDocsFragment();
                break;
            case 5:
                fragment = new VehicleListFragment();
                // The licenses flag makes VehicleListFragment load licences and its licence layout
                // instead of vehicles.
                Bundle args = new Bundle();
                args.putBoolean("licenses", true);
                fragment.setArguments(args);
                break;
            case 6:
                fragment = new RTOFragment();
                break;
            case 7:
                fragment = new EmiCalculatorFragment();
                break;
            case 8:
                fragment = new FuelCalculatorFragment();
                break;
            case 9:
                fragment = new SettingsFragment();
                break;
            case 10:
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("name", Config.getSharedPreferences(this, "name"));
                startActivity(intent);
                // Returns before the transaction: Profile is a separate activity, so the current
                // section and title stay as they were.
                return;
        }
        // replace drops whichever fragment is in container_body, so only one section is shown at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).commit();
        getSupportActionBar().setTitle(sections[position]);
    }

    /**
     * Counts the documents that expire 15 and 2 days from today and, for each count above 0, sets
     * an alarm 5 seconds ahead that makes AlarmService post the reminder.
     */
    private void setExpiryAlarms() {
        // Same pattern as the stored expiry dates, so the DAL counts can match dates as text.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM, yy");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 15);
        String after15Days = format.format(c.getTime());
        // Adding -13 to the +15 already applied leaves today plus 2, so one Calendar yields both
        // dates.
        c.add(Calendar.DATE, -13);
        String after2Days = format.format(c.getTime());

        DAL dal = new DAL(this);
        dal.openDB();
        int count15 = dal.getCountOfExpireDocsBefore15Days(after15Days);
        int count2 = dal.getCountOfExpireDocsBefore2Days(after2Days);
        dal.closeDB();

        // Request codes 15 and 2 keep the two PendingIntents apart. With FLAG_UPDATE_CURRENT, a
        // later start refreshes the extras and replaces the alarm for that code rather than adding
        // a second one.
        setAlarm(15, "15 Days", count15);
        setAlarm(2, "2 Days", count2);
    }

    private void setAlarm(int requestCode, String type, int count) {
        // A count of zero means there is nothing to remind about, so no alarm is set.
        if (count > 0) {
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.putExtra("type", type);
            intent.putExtra("count", count);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device; the broadcast is due 5000 ms, that is 5 seconds, after
            // now.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, pendingIntent);
        }
    }
}
