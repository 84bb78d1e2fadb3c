/*
 * Drives the licence screens end to end under Robolectric: a licence is added from the list with a
 * picked expiry date and two photos, then read back from the request log, the app's database, the
 * uploaded and downloaded photo files, the list, the detail and photo screens, and the edit form.
 * Each save waits for the next started activity and follows it to RepassingActivity, so the hop
 * the form triggers is complete before anything is checked. A second test checks that a form
 * missing its owner or number is refused before anything is sent or stored.
 */
package com.fenrino.fleetmentapp;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: the form shows picked photos with ImageView.setImageURI, which legacy graphics cannot decode on SDK 35. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenseTest extends AppTestBase {

    /**
     * Starts a fresh MainActivity at drawer section 5 on each call, so the list shows what is
     * stored now rather than an earlier adapter's rows.
     */
    private ListView licenceList() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        section(main, 5);
        return main.findViewById(R.id.licenseList);
    }

    /**
     * Opens DAL only around the single query, so no database connection stays open between checks.
     */
    private ArrayList<HashMap<String, String>> licences() {
        DAL dal = new DAL(app);
        dal.openDB();
        ArrayList<HashMap<String, String>> list = dal.getAllLicenses();
        dal.closeDB();
        return list;
    }

    /**
     * Sending runs off the main thread; a started activity is what marks the save as done, and
     * RepassingActivity is the screen that save leads to.
     */
    private void save(LicenseActivity form) throws Exception {
        form.findViewById(R.id.submitDetails).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        follow(RepassingActivity.class);
    }

    /** A licence with two photos is sent, kept with its photos, listed, viewed with them, and edited in place. */
    @Test
    public void addedLicenceIsSentStoredListedViewedAndEditedInPlace() throws Exception {
        String userId = signedInUser();
        // Two images of different colours, so each stored photo can be matched byte for byte to
        // the one picked at the same index.
        byte[][] picked = {png(0xff0000), png(0x00ff00)};
        picture("licence-a.png", picked[0]);
        picture("licence-b.png", picked[1]);
        ListView list = licenceList();
        ((View) list.getParent()).findViewById(R.id.addButton).performClick();
        LicenseActivity form = follow(LicenseActivity.class);
        ((EditText) form.findViewById(R.id.licenseOwnerEt)).setText("Ramesh Patil");
        ((EditText) form.findViewById(R.id.licenseNumberEt)).setText("MH1220110012345");
        // The day is fixed to 9 and the year moved two ahead, so the expiry is always in the
        // future and valid in every month.
        form.findViewById(R.id.expiryDateTv).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, 2);
        date.set(Calendar.DAY_OF_MONTH, 9);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Day, short month and two-digit year, as the form shows it; the same string is sent
        // URL-encoded, stored and shown later, so later checks compare with this value.
        String expiry = new SimpleDateFormat("dd MMM, yy").format(date.getTime());
        assertEquals(expiry, text(form, R.id.expiryDateTv));
        pickPhotos(form, "licence-a.png", "licence-b.png");
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.thumbnail_image)).getChildCount());
        save(form);

        List<String> log = requests("add_license.php");
        // A logged request reads as method, address, then form body; the body ends with size and
        // then image0 and image1 in the order the photos were picked.
        assertTrue(log.get(log.size() - 1).startsWith("POST https://api.example /fleetment/api/add_license.php "));
        assertTrue(log.get(log.size() - 1).endsWith("user_id=" + userId + "&license_owner_name=Ramesh+Patil"
                + "&license_no=MH1220110012345&license_exp_date=" + URLEncoder.encode(expiry, "UTF-8")
                + "&size=2&image0=licence-a.png&image1=licence-b.png"));
        HashMap<String, String> stored = licences().get(0);
        assertEquals("MH1220110012345", stored.get("license_number"));
        assertEquals("Ramesh Patil", stored.get("license_owner_name"));
        assertEquals(expiry, stored.get("license_exp_date"));
        String id = stored.get("license_id");
        List<HashMap<String, String>> photos = photos(Integer.parseInt(id));
        assertEquals(2, photos.size());
        for (int i = 0; i < 2; i++) {
            // Uploads are named from the licence id and photo index, for example id 4 gives
            // 4-image0.png and 4-image1.png; the server's copy and the app's downloaded copy must
            // both hold the picked bytes.
            assertTrue(photos.get(i).get("document_url").endsWith("/fleetment/uploads/" + id + "-image" + i + ".png"));
            assertArrayEquals(picked[i], Files.readAllBytes(new File(DATA, "uploads/" + id + "-image" + i + ".png").toPath()));
            assertArrayEquals(picked[i], Files.readAllBytes(new File(photos.get(i).get("downloaded_url")).toPath()));
        }

        list = licenceList();
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ramesh Patil", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("MH1220110012345", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // Tapping the only row opens the read-only view, whose submit button leads to the photos
        // rather than saving.
        list.performItemClick(row, 0, 0);
        ViewLicenseActivity view = follow(ViewLicenseActivity.class);
        assertEquals("Ramesh Patil", text(view, R.id.licenseOwnerTv));
        assertEquals("MH1220110012345", text(view, R.id.licenseNumberTv));
        assertEquals(expiry, text(view, R.id.expiryDateTv));
        view.findViewById(R.id.submitDetails).performClick();
        ViewPhotos shown = follow(ViewPhotos.class);
        ViewGroup thumbnails = shown.findViewById(R.id.photosLayout);
        assertEquals(2, thumbnails.getChildCount());
        thumbnails.getChildAt(1).performClick();
        ViewPager pager = follow(FullScreenViewActivity.class).findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // The view's skip button reopens the form prefilled from the stored licence.
        view.findViewById(R.id.skipDetails).performClick();
        form = follow(LicenseActivity.class);
        assertEquals("Ramesh Patil", text(form, R.id.licenseOwnerEt));
        assertEquals("MH1220110012345", text(form, R.id.licenseNumberEt));
        assertEquals(expiry, text(form, R.id.expiryDateTv));
        ((EditText) form.findViewById(R.id.licenseNumberEt)).setText("MH1220110099999");
        save(form);

        log = requests("add_license.php");
        // An edit sends size=0 and names the record with document_id, so the licence is updated in
        // place: still one licence, the same id, its two photos kept, only the number changed.
        assertTrue(log.get(log.size() - 1).endsWith("&license_no=MH1220110099999&license_exp_date="
                + URLEncoder.encode(expiry, "UTF-8") + "&size=0&document_id=" + id));
        assertEquals(1, licences().size());
        assertEquals(id, licences().get(0).get("license_id"));
        assertEquals(2, photos(Integer.parseInt(id)).size());
        assertEquals("MH1220110099999", licences().get(0).get("license_number"));
        assertEquals(expiry, licences().get(0).get("license_exp_date"));
    }

    @Test
    public void licenceWithoutOwnerOrNumberIsNeitherSentNorStored() throws Exception {
        signedInUser();
        LicenseActivity form = start(LicenseActivity.class, new Intent(app, LicenseActivity.class));
        // Baseline count, so requests logged by earlier tests are not mistaken for this one.
        int sent = requests("add_license.php").size();
        ((EditText) form.findViewById(R.id.licenseNumberEt)).setText("MH1220110012345");
        form.findViewById(R.id.submitDetails).performClick();
        // Owner is checked before number, so with only the number filled the owner message shows.
        assertEquals("Must Enter License Owner Name", snackbar(form));

        ((EditText) form.findViewById(R.id.licenseOwnerEt)).setText("Ramesh Patil");
        ((EditText) form.findViewById(R.id.licenseNumberEt)).setText("");
        form.findViewById(R.id.submitDetails).performClick();
        assertEquals("Must Enter License Number", snackbar(form));

        // The pause and idle give any background request time to reach the log before the counts
        // are compared.
        Thread.sleep(300);
        idle();
        assertEquals(sent, requests("add_license.php").size());
        assertEquals(0, licences().size());
        assertNull(next());
    }
}
