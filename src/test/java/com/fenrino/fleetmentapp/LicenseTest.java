package com.fenrino.fleetmentapp;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LicenseTest extends AppTestBase {

    private ListView licenceList() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        section(main, 5);
        return main.findViewById(R.id.licenseList);
    }

    private ArrayList<HashMap<String, String>> licences() {
        DAL dal = new DAL(app);
        dal.openDB();
        ArrayList<HashMap<String, String>> list = dal.getAllLicenses();
        dal.closeDB();
        return list;
    }

    private void save(LicenseActivity form) throws Exception {
        form.findViewById(R.id.submitDetails).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        follow(RepassingActivity.class);
    }

    @Test
    public void addedLicenceIsSentStoredListedViewedAndEditedInPlace() throws Exception {
        String userId = signedInUser();
        ListView list = licenceList();
        ((View) list.getParent()).findViewById(R.id.addButton).performClick();
        LicenseActivity form = follow(LicenseActivity.class);
        ((EditText) form.findViewById(R.id.licenseOwnerEt)).setText("Ramesh Patil");
        ((EditText) form.findViewById(R.id.licenseNumberEt)).setText("MH1220110012345");
        form.findViewById(R.id.expiryDateTv).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, 2);
        date.set(Calendar.DAY_OF_MONTH, 9);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String expiry = new SimpleDateFormat("dd MMM, yy").format(date.getTime());
        assertEquals(expiry, text(form, R.id.expiryDateTv));
        save(form);

        List<String> log = requests("add_license.php");
        assertTrue(log.get(log.size() - 1).endsWith("user_id=" + userId + "&license_owner_name=Ramesh+Patil"
                + "&license_no=MH1220110012345&license_exp_date=" + URLEncoder.encode(expiry, "UTF-8")));
        HashMap<String, String> stored = licences().get(0);
        assertEquals("MH1220110012345", stored.get("license_number"));
        assertEquals("Ramesh Patil", stored.get("license_owner_name"));
        assertEquals(expiry, stored.get("license_exp_date"));
        String documents = new String(Files.readAllBytes(new File(DATA, "documents.jsonl").toPath()));
        assertTrue(documents.contains("\"license_no\":\"MH1220110012345\",\"license_exp_date\":\"" + expiry
                + "\",\"document_id\":\"" + stored.get("license_id") + "\""));

        list = licenceList();
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ramesh Patil", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("MH1220110012345", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        list.performItemClick(row, 0, 0);
        ViewLicenseActivity view = follow(ViewLicenseActivity.class);
        assertEquals("Ramesh Patil", text(view, R.id.licenseOwnerTv));
        assertEquals("MH1220110012345", text(view, R.id.licenseNumberTv));
        assertEquals(expiry, text(view, R.id.expiryDateTv));

        view.findViewById(R.id.skipDetails).performClick();
        form = follow(LicenseActivity.class);
        assertEquals("Ramesh Patil", text(form, R.id.licenseOwnerEt));
        assertEquals("MH1220110012345", text(form, R.id.licenseNumberEt));
        assertEquals(expiry, text(form, R.id.expiryDateTv));
        ((EditText) form.findViewById(R.id.licenseNumberEt)).setText("MH1220110099999");
        save(form);

        assertEquals(1, licences().size());
        assertEquals(stored.get("license_id"), licences().get(0).get("license_id"));
        assertEquals("MH1220110099999", licences().get(0).get("license_number"));
        assertEquals(expiry, licences().get(0).get("license_exp_date"));
    }

    @Test
    public void licenceWithoutOwnerOrNumberIsNeitherSentNorStored() throws Exception {
        signedInUser();
        LicenseActivity form = start(LicenseActivity.class, new Intent(app, LicenseActivity.class));
        int sent = requests("add_license.php").size();
        ((EditText) form.findViewById(R.id.licenseNumberEt)).setText("MH1220110012345");
        form.findViewById(R.id.submitDetails).performClick();
        assertEquals("Must Enter License Owner Name", snackbar(form));

        ((EditText) form.findViewById(R.id.licenseOwnerEt)).setText("Ramesh Patil");
        ((EditText) form.findViewById(R.id.licenseNumberEt)).setText("");
        form.findViewById(R.id.submitDetails).performClick();
        assertEquals("Must Enter License Number", snackbar(form));

        Thread.sleep(300);
        idle();
        assertEquals(sent, requests("add_license.php").size());
        assertEquals(0, licences().size());
        assertNull(next());
    }
}
