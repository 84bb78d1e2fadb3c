/*
 * Robolectric tests of the per-vehicle document wizard: insurance, RC book, PUC, loan, fitness,
 * permit, repassing and other documents. Each test starts a screen with the extras the add-vehicle
 * flow passes, fills the form and submits. It then checks up to three results: the request line in
 * DATA/requests.log, the document table read by a raw query, and the next activity started. Online
 * submits send a request and store the record with its photos. Offline submits store a record
 * only. A failed or refused upload shows a toast and stores nothing. Helpers that take a document
 * type add it to vehicleId, so each screen's rows and log lines stay apart.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: the screens show picked photos with ImageView.setImageURI, which legacy graphics cannot decode on SDK 35. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest extends AppTestBase {

    /**
     * A random id between 100000 and 899999 per test instance, so log lines and rows from other
     * vehicle ids are not matched.
     */
    final int vehicleId = 100000 + new Random().nextInt(800000);

    /**
     * The extras a document screen is started with; screens that show the vehicle display the
     * registration number given here.
     */
    Intent fromAddVehicle(Class<? extends Activity> screen, int vehicle) {
        return new Intent(app, screen).putExtra("vehicleId", vehicle).putExtra("modelName", "Tata 407")
                .putExtra("variantName", "407 Pickup").putExtra("registrationNumber", "MH12AB1234");
    }

    /**
     * Form encoding turns spaces into "+", matching how fields appear in the request log; for
     * example "Tax token" becomes "Tax+token".
     */
    static String encoded(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Taps the expiry field to open the picker, sets the date to today plus days and presses the
     * positive button. It then returns inDays(days), the text the form is expected to show. It
     * relies on the picker being the latest dialog.
     */
    static String pickDate(Activity screen, int days) {
        screen.findViewById(R.id.expiryDateTv).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return inDays(days);
    }

    /**
     * With no active network info, the app's connectivity check sees the device as offline.
     */
    void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** The vehicle's local documents as id|type|is_notify|number|expiry|company|loan provider|other name|loan amount. */
    List<String> rows(int vehicle) {
        // Opens its own DAL connection and closes it again on each call, so it can be polled from
        // waitFor while the screen writes.
        DAL dal = new DAL(app);
        dal.openDB();
        List<String> out = new ArrayList<>();
        // Ordered by document_id so that get(0) is the first stored row. A NULL column would come
        // out as the text "null", because getString returns null and StringBuilder appends it that
        // way.
        Cursor c = dal.myDB.rawQuery("select document_id, document_type, document_is_notify, document_number,"
                + " document_exp_date, document_ins_com_name, document_loan_provider, document_other_name,"
                + " document_loan_amt from document where document_vehicle_id = ? order by document_id",
                new String[] {"" + vehicle});
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.append(i == 0 ? "" : "|").append(c.getString(i));
            }
            out.add(row.toString());
        }
        c.close();
        dal.closeDB();
        return out;
    }

    /**
     * Reads the whole log on each call and keeps the last matching line, or returns null if none
     * match. The trailing "&" stops id 100002 from matching a line for 1000021.
     */
    static String lastRequestFor(int vehicle) throws Exception {
        String found = null;
        for (String line : Files.readAllLines(new File(DATA, "requests.log").toPath())) {
            if (line.contains("vehicle_id=" + vehicle + "&")) {
                found = line;
            }
        }
        return found;
    }

    /** Insurance with two picked photos is uploaded, kept locally with copies of the photos, and the wizard goes on. */
    @Test
    public void insuranceWithTwoPhotosIsUploadedKeptLocallyAndTheWizardGoesOnToRcBook() throws Exception {
        // The returned id is the user_id the request must carry.
        String userId = signedInUser();
        push("102", "");
        // Distinct colours give distinct bytes, so each uploaded or copied file can be traced to
        // the picture it came from.
        byte[] front = png(0xff0000);
        byte[] back = png(0x00ff00);
        picture("front.png", front);
        picture("back.png", back);
        // A third picture exists but is never picked, so the request must still say size=2.
        picture("unused.png", png(0x0000ff));

        InsuranceActivity insurance = start(InsuranceActivity.class, fromAddVehicle(InsuranceActivity.class, vehicleId));
        ((Spinner) insurance.findViewById(R.id.insuranceProvider)).setSelection(2);
        String date = pickDate(insurance, 200);
        assertEquals(date, ((TextView) insurance.findViewById(R.id.expiryDateTv)).getText().toString());
        // Picks front then back. The request sends them in reverse, as image0=back and
        // image1=front.
        pickPhotos(insurance, "front.png", "back.png");
        assertEquals(2, ((ViewGroup) insurance.findViewById(R.id.thumbnail_image)).getChildCount());
        insurance.findViewById(R.id.submitDetails).performClick();
        // The upload runs in the background, and the row is only written once it completes.
        waitFor(() -> !rows(vehicleId).isEmpty());

        String sent = lastRequestFor(vehicleId);
        assertTrue(sent, sent.contains("/fleetment/api/add_insurance.php user_id=" + userId + "&doc_exp_date="
                + encoded(date) + "&insurance_provider=" + encoded("New India Assurance") + "&vehicle_id=" + vehicleId
                + "&size=2&image0=back.png&image1=front.png"));
        String[] row = rows(vehicleId).get(0).split("\\|");
        // Columns 1 to 5 hold type 1, is_notify 1, an empty number, the picked date and the
        // provider from spinner index 2.
        assertEquals(Arrays.asList("1", "1", "", date, "New India Assurance"), Arrays.asList(row).subList(1, 6));
        int documentId = Integer.parseInt(row[0]);
        List<HashMap<String, String>> photos = photos(documentId);
        assertEquals(2, photos.size());
        // In upload order: image i is compared both with the server copy under uploads/ and with
        // the local downloaded_url copy.
        byte[][] picked = {back, front};
        for (int i = 0; i < 2; i++) {
            String url = photos.get(i).get("document_url");
            assertTrue(url, url.endsWith("/fleetment/uploads/" + documentId + "-image" + i + ".png"));
            assertArrayEquals(picked[i], Files.readAllBytes(new File(DATA, "uploads/" + documentId + "-image" + i + ".png").toPath()));
            assertArrayEquals(picked[i], Files.readAllBytes(new File(photos.get(i).get("downloaded_url")).toPath()));
        }

        RcBookActivity rcBook = follow(RcBookActivity.class);
        // The next screen keeps the same vehicle, and its registration number is on screen.
        assertEquals(vehicleId, rcBook.getIntent().getIntExtra("vehicleId", 0));
        assertTrue(screen(rcBook).contains("MH12AB1234"));
    }

    /** The skip links lead through every document screen in order and end on the main screen. */
    @Test
    public void skipLinksWalkTheWizardInOrderToTheMainScreen() throws Exception {
        push("102", "");
        Activity screen = start(InsuranceActivity.class, fromAddVehicle(InsuranceActivity.class, vehicleId));
        List<Class<? extends Activity>> order = Arrays.asList(RcBookActivity.class, PucBookActivity.class,
                LoanDocumentActivity.class, FitnessCertActivity.class, PermitActivity.class, RepassingActivity.class,
                OtherDocsActivity.class);
        // Each skip must start the next screen with the same vehicleId. Nothing is submitted along
        // the way.
        for (Class<? extends Activity> nextScreen : order) {
            screen.findViewById(R.id.skipDetails).performClick();
            screen = follow(nextScreen);
            assertEquals(vehicleId, screen.getIntent().getIntExtra("vehicleId", 0));
        }
        // Skipping the last screen ends the wizard on MainActivity, and the table stays empty for
        // this vehicle.
        screen.findViewById(R.id.skipDetails).performClick();
        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(rows(vehicleId).isEmpty());
    }

    /**
     * Runs one screen through an online submit of a single photo. vehicle = vehicleId +
     * documentType, so the RC book (type 2) uses vehicleId + 2 and never sees another screen's
     * rows. sentField must appear in the request, and the stored row must carry documentType with
     * is_notify 1.
     */
    void submitOnline(Class<? extends Activity> type, int documentType, Class<? extends Activity> nextScreen,
                      String sentField, Consumer<Activity> fill) throws Exception {
        int vehicle = vehicleId + documentType;
        Activity screen = start(type, fromAddVehicle(type, vehicle));
        fill.accept(screen);
        pickPhotos(screen, "page.png");
        screen.findViewById(R.id.submitDetails).performClick();
        // Waits for the background upload to write the row before the log and table are read.
        waitFor(() -> !rows(vehicle).isEmpty());

        String sent = lastRequestFor(vehicle);
        assertTrue(type + " sent " + sent, sent.contains(sentField) && sent.contains("size=1&image0=page.png"));
        String[] row = rows(vehicle).get(0).split("\\|");
        assertEquals(type + " stored " + Arrays.toString(row), documentType + "|1", row[1] + "|" + row[2]);
        List<HashMap<String, String>> photos = photos(Integer.parseInt(row[0]));
        assertEquals(1, photos.size());
        // The photo URL ends with the id of the stored row, which is row[0].
        assertTrue(photos.get(0).get("document_url").endsWith("/uploads/" + row[0] + "-image0.png"));
        assertTrue(new File(photos.get(0).get("downloaded_url")).isFile());
        // next() is the screen the wizard moved on to, and it carries the same vehicle.
        Intent started = next();
        assertEquals(nextScreen.getName(), started.getComponent().getClassName());
        assertEquals(vehicle, started.getIntExtra("vehicleId", 0));
    }

    /** Every other document screen uploads its own fields and a photo, stores its own type and moves on. */
    @Test
    public void eachDocumentScreenUploadsStoresItsTypeAndMovesOn() throws Exception {
        signedInUser();
        push("102", "");
        picture("page.png", png(0x123456));
        // The expiry field as it appears in the request, shared by the screens that only send a
        // date.
        String date = "doc_exp_date=" + encoded(inDays(30));
        Consumer<Activity> pick = a -> pickDate(a, 30);

        submitOnline(RcBookActivity.class, 2, PucBookActivity.class, "rcbook_number=RC-77",
                a -> ((EditText) a.findViewById(R.id.rcBookNumberEt)).setText("RC-77"));
        assertEquals("RC-77", rows(vehicleId + 2).get(0).split("\\|")[3]);
        submitOnline(PucBookActivity.class, 8, LoanDocumentActivity.class, date, pick);
        // The loan screen sends its date as doc_expiry_date, not doc_exp_date. Choosing the last
        // spinner entry makes the typed provider name the one sent.
        submitOnline(LoanDocumentActivity.class, 3, FitnessCertActivity.class,
                "loan_provider=Shriram+Finance&doc_expiry_date=" + encoded(inDays(30)) + "&loan_amount=250000", a -> {
                    Spinner provider = a.findViewById(R.id.loanProvider);
                    provider.setSelection(provider.getCount() - 1);
                    ((EditText) a.findViewById(R.id.loanProviderEt)).setText("Shriram Finance");
                    ((EditText) a.findViewById(R.id.loanAmountEt)).setText("250000");
                    pick.accept(a);
                });
        // The row ends with the loan provider, an empty other name and the amount.
        assertTrue(rows(vehicleId + 3).get(0).endsWith("|Shriram Finance||250000"));
        submitOnline(FitnessCertActivity.class, 4, PermitActivity.class, date, pick);
        submitOnline(PermitActivity.class, 9, RepassingActivity.class, date, pick);
        // The permit screen posts to add_permit.php.
        assertTrue(lastRequestFor(vehicleId + 9).startsWith("POST https://api.example /fleetment/api/add_permit.php "));
        submitOnline(RepassingActivity.class, 6, OtherDocsActivity.class, date, pick);
        // Other documents is the last screen, so it returns to MainActivity. The typed type name
        // comes before the date in the request.
        submitOnline(OtherDocsActivity.class, 7, MainActivity.class, "doc_type=Tax+token&" + date, a -> {
            ((EditText) a.findViewById(R.id.documentTypeEt)).setText("Tax token");
            pick.accept(a);
        });
        // The typed name is stored as the other name, followed by a loan amount of 0.
        assertTrue(rows(vehicleId + 7).get(0).endsWith("|Tax token|0"));
    }

    /**
     * The first submit stores the record and starts nothing, so next() is null. The second submit
     * must update that same row, leaving the count at 1, and then return to VehicleDetails.
     */
    void submitOfflineTwice(Class<? extends Activity> type, int documentType, Consumer<Activity> fill) {
        int vehicle = vehicleId + documentType;
        Activity screen = start(type, fromAddVehicle(type, vehicle));
        fill.accept(screen);
        screen.findViewById(R.id.submitDetails).performClick();
        assertNull(next());
        screen.findViewById(R.id.submitDetails).performClick();
        assertEquals(type + " stored " + rows(vehicle), 1, rows(vehicle).size());
        assertEquals(VehicleDetails.class.getName(), next().getComponent().getClassName());
    }

    /** Offline, a second submit updates the record that the first one stored, and returns to the vehicle. */
    @Test
    public void offlineSecondSubmitUpdatesTheStoredRecord() throws Exception {
        push("102", "");
        offline();
        Consumer<Activity> pick = a -> pickDate(a, 30);
        // Each screen gets its own vehicle id through the type offset, just as online.
        submitOfflineTwice(InsuranceActivity.class, 1, a -> {
            ((Spinner) a.findViewById(R.id.insuranceProvider)).setSelection(1);
            pick.accept(a);
        });
        submitOfflineTwice(RcBookActivity.class, 2, a -> ((EditText) a.findViewById(R.id.rcBookNumberEt)).setText("RC-9"));
        submitOfflineTwice(PucBookActivity.class, 8, pick);
        submitOfflineTwice(LoanDocumentActivity.class, 3, a -> {
            ((Spinner) a.findViewById(R.id.loanProvider)).setSelection(1);
            ((EditText) a.findViewById(R.id.loanAmountEt)).setText("90000");
            pick.accept(a);
        });
        submitOfflineTwice(FitnessCertActivity.class, 4, pick);
        submitOfflineTwice(PermitActivity.class, 9, pick);
        submitOfflineTwice(RepassingActivity.class, 6, pick);
        submitOfflineTwice(OtherDocsActivity.class, 7, a -> {
            ((EditText) a.findViewById(R.id.documentTypeEt)).setText("Tax token");
            pick.accept(a);
        });
    }

    /** A picked photo that is gone by the time of the upload fails it: the user is told and nothing is stored. */
    @Test
    public void failedUploadIsShownAndStoresNothing() throws Exception {
        signedInUser();
        // RC book needs a number, the other two need a date, and other documents also needs a type
        // name.
        for (Class<? extends Activity> type : Arrays.asList(RcBookActivity.class, PermitActivity.class, OtherDocsActivity.class)) {
            Activity screen = start(type, fromAddVehicle(type, vehicleId));
            if (type == RcBookActivity.class) {
                ((EditText) screen.findViewById(R.id.rcBookNumberEt)).setText("RC-5");
            } else {
                pickDate(screen, 30);
            }
            if (type == OtherDocsActivity.class) {
                ((EditText) screen.findViewById(R.id.documentTypeEt)).setText("Tax token");
            }
            // Recreated on each pass because the previous pass deleted it.
            picture("gone.png", png(0x445566));
            pickPhotos(screen, "gone.png");
            // Deleted after the pick and before the submit, so the upload cannot read the file.
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gone.png").delete();
            // Clears earlier toasts so that only a toast from this submit can satisfy the wait.
            ShadowToast.reset();
            screen.findViewById(R.id.submitDetails).performClick();
            waitFor(() -> ShadowToast.showedToast("Something went wrong, please try again"));
            // The three screens all use vehicleId itself, so a row from any pass would show up
            // here.
            assertTrue(rows(vehicleId).isEmpty());
            assertNull(next());
        }
    }

    /**
     * Inserts the vehicle and a document whose row id is documentId. The tests pass vehicleId, so
     * the document id equals the vehicle id.
     */
    void storeDocument(int documentId, int type, String date, String company) {
        DAL dal = new DAL(app);
        dal.openDB();
        dal.insertIntoVehicle(vehicleId, "407 Pickup", "MH12AB1234", "2015", 1);
        dal.insertIntoDocument(documentId, "", type, date, company, "", 1, "", vehicleId, 0);
        dal.closeDB();
    }

    VehicleDetails vehicleDetails() {
        return start(VehicleDetails.class, new Intent(app, VehicleDetails.class).putExtra("vehicleId", vehicleId)
                .putExtra("variantName", "407 Pickup").putExtra("registrationNumber", "MH12AB1234"));
    }

    /**
     * Polls next() until the background submit has started an activity. The one-element array
     * carries the value out of the lambda.
     */
    Intent startedNext() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = next()) != null);
        return started[0];
    }

    /** Editing a stored insurance from VehicleDetails sends its document_id and code 103 updates the local row. */
    @Test
    public void editedInsuranceIsSentWithItsIdAndUpdatesTheLocalRow() throws Exception {
        String userId = signedInUser();
        push("102", "");
        storeDocument(vehicleId, 1, "05 Jan, 26", "National Insurance");
        vehicleDetails().findViewById(R.id.insuranceDetails).performClick();
        // On the view screen the skipDetails button opens the form in edit mode.
        follow(ViewInsuranceActivity.class).findViewById(R.id.skipDetails).performClick();
        InsuranceActivity form = follow(InsuranceActivity.class);
        Spinner provider = form.findViewById(R.id.insuranceProvider);
        // Edit mode fills the form from the stored row.
        assertEquals("National Insurance", provider.getSelectedItem());
        assertEquals("05 Jan, 26", ((TextView) form.findViewById(R.id.expiryDateTv)).getText().toString());
        // In edit mode the skip link's text is empty.
        assertEquals("", ((TextView) form.findViewById(R.id.skipDetails)).getText().toString());

        provider.setSelection(4);
        String date = pickDate(form, 400);
        form.findViewById(R.id.submitDetails).performClick();
        Intent back = startedNext();

        assertEquals(VehicleDetails.class.getName(), back.getComponent().getClassName());
        assertEquals(vehicleId, back.getIntExtra("vehicleId", 0));
        assertEquals("Document Updated Successfully", ShadowToast.getTextOfLatestToast());
        // No photos are picked, so size=0, and the stored id is appended as document_id.
        assertTrue(lastRequestFor(vehicleId).endsWith("user_id=" + userId + "&doc_exp_date=" + encoded(date)
                + "&insurance_provider=Oriental+Insurance&vehicle_id=" + vehicleId + "&size=0&document_id=" + vehicleId));
        // The whole row is replaced: the new provider and date, with is_notify now 2.
        assertEquals(Arrays.asList(vehicleId + "|1|2||" + date + "|Oriental Insurance|||0"), rows(vehicleId));
    }

    /** In edit mode the fitness form keeps the newly picked date (it used to keep the stored one). */
    @Test
    public void fitnessEditAppliesThePickedDate() throws Exception {
        storeDocument(vehicleId, 4, "05 Jan, 26", "");
        vehicleDetails().findViewById(R.id.fitnessDetails).performClick();
        follow(ViewFitnessActivity.class).findViewById(R.id.skipDetails).performClick();
        FitnessCertActivity form = follow(FitnessCertActivity.class);
        assertEquals("05 Jan, 26", ((TextView) form.findViewById(R.id.expiryDateTv)).getText().toString());

        // Offline, the edit is only written locally, so the check can follow the click directly.
        offline();
        String date = pickDate(form, 90);
        form.findViewById(R.id.submitDetails).performClick();

        assertEquals(date, ((TextView) form.findViewById(R.id.expiryDateTv)).getText().toString());
        // Column 4 is the expiry date.
        assertEquals(date, rows(vehicleId).get(0).split("\\|")[4]);
        assertEquals(VehicleDetails.class.getName(), next().getComponent().getClassName());
    }

    /** Offline a document is kept as a record only: photos cannot be picked and nothing is sent. */
    @Test
    public void offlineInsuranceIsStoredAsARecordOnly() throws Exception {
        signedInUser();
        push("102", "");
        offline();
        InsuranceActivity form = start(InsuranceActivity.class, fromAddVehicle(InsuranceActivity.class, vehicleId));
        // Offline, the photo button shows a toast and starts no picker.
        form.findViewById(R.id.uploadDocuments).performClick();
        assertEquals("Please turn on the internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(next());

        ((Spinner) form.findViewById(R.id.insuranceProvider)).setSelection(1);
        String date = pickDate(form, 10);
        form.findViewById(R.id.submitDetails).performClick();

        List<String> rows = rows(vehicleId);
        assertEquals(1, rows.size());
        // An offline record has is_notify 0, where an online one has 1, and its provider comes
        // from spinner index 1.
        assertTrue(rows.get(0), rows.get(0).endsWith("|1|0||" + date + "|National Insurance|||0"));
        assertTrue(photos(Integer.parseInt(rows.get(0).split("\\|")[0])).isEmpty());
        // null means no request line mentions this vehicle.
        assertNull(lastRequestFor(vehicleId));
    }

    /** An unknown user_id is refused by the server: its message is shown and nothing is stored. */
    @Test
    public void refusedUploadShowsTheServerMessageAndStoresNothing() throws Exception {
        // A stored user_id of "0" is sent as is, and the server refuses it.
        Config.saveSharedPreferences(app, "user_id", "0");
        RcBookActivity form = start(RcBookActivity.class, fromAddVehicle(RcBookActivity.class, vehicleId));
        ((EditText) form.findViewById(R.id.rcBookNumberEt)).setText("RC-1");
        form.findViewById(R.id.submitDetails).performClick();
        // The toast shows the server's own message text.
        waitFor(() -> "Unknown user_id".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(lastRequestFor(vehicleId).contains("user_id=0&rcbook_number=RC-1"));
        assertTrue(rows(vehicleId).isEmpty());
        assertNull(next());
    }

    /** The insurance form needs a date, a provider, and a typed name for "Other", which is then sent and stored. */
    @Test
    public void insuranceFormValidation() throws Exception {
        signedInUser();
        push("102", "");
        InsuranceActivity form = start(InsuranceActivity.class, fromAddVehicle(InsuranceActivity.class, vehicleId));
        Spinner provider = form.findViewById(R.id.insuranceProvider);
        EditText other = form.findViewById(R.id.insuranceProviderEt);
        // The checks run in order: the date first, then the provider (index 0 counts as none
        // chosen), then the typed name when the last entry is chosen.
        provider.setSelection(1);
        form.findViewById(R.id.submitDetails).performClick();
        assertEquals("Must Select Expiry Date", snackbar(form));

        pickDate(form, 10);
        provider.setSelection(0);
        form.findViewById(R.id.submitDetails).performClick();
        assertEquals("Must Select Insurance Provider", snackbar(form));

        provider.setSelection(provider.getCount() - 1);
        // Idles so the spinner's selection callback runs and shows the text field.
        idle();
        assertEquals(View.VISIBLE, other.getVisibility());
        form.findViewById(R.id.submitDetails).performClick();
        assertEquals("Must Enter Insurance Provider", snackbar(form));
        // None of the three failed checks sent a request or stored a row.
        assertNull(lastRequestFor(vehicleId));
        assertTrue(rows(vehicleId).isEmpty());

        other.setText("Bajaj Allianz");
        form.findViewById(R.id.submitDetails).performClick();
        waitFor(() -> !rows(vehicleId).isEmpty());
        // The typed name replaces the spinner value, URL-encoded in the request and plain in the
        // row.
        assertTrue(lastRequestFor(vehicleId).contains("&insurance_provider=Bajaj+Allianz&"));
        assertTrue(rows(vehicleId).get(0).contains("|Bajaj Allianz|"));
    }
}
