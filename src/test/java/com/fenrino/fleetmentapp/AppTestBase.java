/*
 * Shared harness for Robolectric tests of the app. Before each test it starts StubServer on the
 * stub.port system property with the stub.data directory, grants the install-time permissions and
 * exposes the Application. Helpers then drive the app as a user would: start launches an activity,
 * follow checks and launches the one the app asked for, home goes through the launcher as a
 * verified user, and section taps the drawer. pickPhotos runs the image-picker round trip. Other
 * helpers read the screen back, wait on the main looper, and reach the stub's request log, the
 * registration endpoint and the push path.
 */
package com.fenrino.fleetmentapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.design.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gun0912.tedpicker.ImagePickerActivity;

import fleetstub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with the server stand-in as its proxy, as the README's start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * stub.data must be set; new File(null) throws NullPointerException when the class loads.
     */
    static final File DATA = new File(System.getProperty("stub.data"));
    Application app;

    @Before
    public void startServer() throws Exception {
        // Runs before every test, with the port and the data directory both taken from system
        // properties.
        StubServer.start(Integer.getInteger("stub.port"), DATA);
        app = RuntimeEnvironment.getApplication();
        // Install-time permissions of a targetSdkVersion 22 app.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create, resume and visible; idle() then runs the tasks
        // those posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the app last started, with the app's own intent. */
    <T extends Activity> T follow(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be followed once; it gives null when nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        // Compares class names, so an intent aimed at another screen fails here instead of being
        // launched as the wrong type.
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        return start(type, intent);
    }

    /**
     * Also consumes the intent, so a later follow() sees the one after it.
     */
    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    static void idle() {
        // Runs only the tasks already due on the paused main looper; the looper clock does not
        // move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going on, until the condition holds, as background tasks and network replies finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20 s wall-clock limit. Each round sleeps 20 ms so background threads can progress, then
        // advances the looper clock 10 ms so delayed main-thread tasks run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Every text and hint the screen shows, with the snackbar's. */
    static String screen(Activity activity) {
        idle();
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // Views that are invisible or gone are skipped with their whole subtree, so only text on
        // screen counts.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Each TextView, buttons and edit fields included, adds one line as text|hint; a view
            // without a hint gives "null" after the bar, e.g. "Save|null".
            out.append(((TextView) v).getText()).append('|').append(((TextView) v).getHint()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static String snackbar(Activity activity) {
        idle();
        // R here is the design library's, imported above, so this finds the snackbar's message
        // view; null when none is in the window.
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A date this many days from today, as the documents store it. */
    static String inDays(int days) {
        // Uses the same pattern as MainActivity, so inDays(15) equals the date the 15-day reminder
        // counts against.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("dd MMM, yy").format(c.getTime());
    }

    /** The main screen of a verified user, as the launcher opens it. */
    MainActivity home() {
        // SplashActivity checks this flag, so setting it first makes the launcher forward to
        // MainActivity instead of OTPActivity.
        Config.saveSharedPreferences(app, "isVerified", "1");
        // With no intent extras, SplashActivity forwards position 0, so MainActivity opens Home.
        start(SplashActivity.class, null);
        return follow(MainActivity.class);
    }

    /** Taps the drawer item at this position and returns the section it shows. */
    static Fragment section(MainActivity main, int position) {
        ListView drawer = main.findViewById(com.fenrino.fleetmentapp.R.id.drawerList);
        // The null view still reaches MainActivity's listener with this position; the id passed is
        // the position too.
        drawer.performItemClick(null, position, position);
        idle();
        // Returns whatever is now in container_body; for position 10 that is still the previous
        // section, since Profile starts an activity.
        return main.getSupportFragmentManager().findFragmentById(com.fenrino.fleetmentapp.R.id.container_body);
    }

    /** The photo rows DAL keeps for a document. */
    List<HashMap<String, String>> photos(int documentId) {
        DAL dal = new DAL(app);
        dal.openDB();
        List<HashMap<String, String>> list = dal.getDocumentPhotos(documentId);
        dal.closeDB();
        return list;
    }

    static byte[] png(int rgb) throws Exception {
        // A 4×4 RGB image whose top-left pixel has the given colour and whose other pixels stay
        // black, so different colours give different bytes.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void picture(String name, byte[] bytes) throws Exception {
        // Under Robolectric this is a directory on the host file system; mkdirs creates it on
        // first use and just returns false when it exists.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first with the parent before its children, so the first match in layout order
        // wins; null when there is none.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the picker from the screen, ticks the named files and hands the picker's result back. */
    void pickPhotos(Activity screen, String... names) {
        // The screen must have an uploadDocuments view whose click starts ImagePickerActivity, or
        // follow fails.
        screen.findViewById(com.fenrino.fleetmentapp.R.id.uploadDocuments).performClick();
        ImagePickerActivity picker = follow(ImagePickerActivity.class);
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        for (String name : names) {
            for (int i = 0; i < list.getCount(); i++) {
                // Items are compared to the name with equals; a name that matches no item ticks
                // nothing.
                if (list.getItemAtPosition(i).equals(name)) {
                    // Passing getChildAt(i) relies on the list being at its top, where child index
                    // and item position agree.
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
        }
        // The first Button in the picker's view tree confirms the choice, after which the picker
        // must be finishing.
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and intent to the screen's onActivityResult, since
        // Robolectric does not carry results between activities on its own.
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        idle();
    }

    static String randomNumber() {
        // 98 followed by a value from 10000000 to 99999998, so every number has ten digits and
        // repeats within a run are unlikely.
        return "98" + (10000000 + new Random().nextInt(89999999));
    }

    /** Registers a user with the server as the sign-in does and keeps its id, as OTPActivity does. */
    String signedInUser() throws Exception {
        // Goes to the server over HTTP directly instead of through OTPActivity's screens.
        String reply = post("http://backend.example/fleetment/api/otp.php",
                "user_name=Ravi&device_id=1&device_type=0&user_push_id=t&contact_no=" + randomNumber());
        // Keeps the digits after "user_id":, quoted or not, e.g. {"user_id":"42"} gives 42; a
        // reply without that key comes back unchanged.
        String userId = reply.replaceAll(".*\"user_id\":\"?([0-9]+).*", "$1");
        Config.saveSharedPreferences(app, "user_id", userId);
        Config.saveSharedPreferences(app, "isVerified", "1");
        return userId;
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an error status, so a failed registration fails
        // the test.
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The requests the server stand-in received for this script, oldest first. */
    static List<String> requests(String script) throws Exception {
        List<String> out = new ArrayList<>();
        // Rereads the whole log on each call. A line matches only when "/" plus the script name is
        // followed by a space or ends the line, so names that merely contain it are not picked up.
        for (String line : Files.readAllLines(new File(DATA, "requests.log").toPath())) {
            if (line.contains("/" + script + " ") || line.endsWith("/" + script)) {
                out.add(line);
            }
        }
        return out;
    }

    /** The push data of the server stand-in, delivered to the app as a push of this type. */
    void push(String type, String extra) throws Exception {
        // The path is relative, so it resolves against the working directory of the test run.
        String json = new String(Files.readAllBytes(new File("stubs/server/data/modellist.json").toPath()),
                StandardCharsets.UTF_8);
        // extra is spliced in raw after the message, so it must begin with a comma, e.g.
        // ,"key":"value"; the file content is quoted into a JSON string.
        String details = "{\"details\":{\"type\":\"" + type + "\",\"notification_title\":\"Fleet\","
                + "\"notification_message\":\"Push " + type + "\"" + extra + ",\"json\":"
                + org.json.JSONObject.quote(json) + "}}";
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtra("from", "sender")
                .putExtra("Message", details);
        // Builds the listener service, runs onCreate, then onStartCommand with this intent, flags
        // 0 and start id 1.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }
}
