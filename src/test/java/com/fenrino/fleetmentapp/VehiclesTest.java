package com.fenrino.fleetmentapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehiclesTest extends AppTestBase {

    private MainActivity section(int position) {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        section(main, position);
        return main;
    }

    private View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private ArrayList<HashMap<String, String>> vehicles() {
        DAL dal = new DAL(app);
        dal.openDB();
        ArrayList<HashMap<String, String>> list = dal.getAllVehicles();
        dal.closeDB();
        return list;
    }

    private void store(int id, String variant, String number) {
        DAL dal = new DAL(app);
        dal.openDB();
        dal.insertIntoVehicle(id, variant, number, "2018", 1);
        dal.closeDB();
    }

    /** Picks the row with this label on the list screen the form opened, and returns the form it reopens. */
    private AddVehicle pick(View field, String label) {
        field.performClick();
        FragmentModelList list = follow(FragmentModelList.class);
        RecyclerView rows = list.findViewById(R.id.cityList);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = row(rows, i);
            if (((TextView) row.findViewById(R.id.cityNameTV)).getText().toString().equals(label)) {
                row.performClick();
                return follow(AddVehicle.class);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private AddVehicle addVehicleScreen() {
        section(1).findViewById(R.id.addButton).performClick();
        return follow(AddVehicle.class);
    }

    private static void type(AddVehicle form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void storedVehiclesShowNewestFirstAndOpenTheirDetails() {
        store(3, "Ace Gold Petrol", "MH12AB1111");
        store(8, "Ultra 1518", "MH12CD2222");
        RecyclerView list = section(1).findViewById(R.id.vehicleList);

        View first = row(list, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ultra 1518", ((TextView) first.findViewById(R.id.variantNameTv)).getText().toString());
        assertEquals("MH12CD2222", ((TextView) first.findViewById(R.id.registrationNumberTv)).getText().toString());
        assertEquals("MH12AB1111", ((TextView) row(list, 1).findViewById(R.id.registrationNumberTv)).getText().toString());

        row(list, 1).performClick();
        Intent details = follow(VehicleDetails.class).getIntent();
        assertEquals(3, details.getIntExtra("vehicleId", 0));
        assertEquals("Ace Gold Petrol", details.getStringExtra("variantName"));
        assertEquals("MH12AB1111", details.getStringExtra("registrationNumber"));
    }

    @Test
    public void vehiclePickedFromTheListsIsSentStoredUnderTheServerIdAndGoesOnToInsurance() throws Exception {
        push("102", "");
        String userId = signedInUser();
        AddVehicle form = addVehicleScreen();
        type(form, R.id.registrationNumberEt, "MH14XY4321");
        type(form, R.id.purchaseYearEt, "2019");
        form = pick(form.findViewById(R.id.brandView), "Ashok Leyland");
        assertEquals("MH14XY4321", ((EditText) form.findViewById(R.id.registrationNumberEt)).getText().toString());
        form = pick(form.findViewById(R.id.modelView), "Partner");
        form = pick(form.findViewById(R.id.variantView), "Partner 6 Tyre");
        assertEquals("2019", ((EditText) form.findViewById(R.id.purchaseYearEt)).getText().toString());
        form.findViewById(R.id.submitDetails).performClick();

        final AddVehicle sent = form;
        waitFor(() -> shadowOf(sent).peekNextStartedActivity() != null);
        List<String> log = requests("add_vehicle.php");
        String request = log.get(log.size() - 1);
        assertTrue(request, request.contains("company_id=2&model_id=22&varient_id=222&registration_number=MH14XY4321&user_id="
                + userId + "&purchase_year=2019&brandName=Ashok+Leyland&modelName=Partner&varientName=Partner+6+Tyre"));
        int serverId = 0;
        for (String line : Files.readAllLines(new File(DATA, "vehicles.jsonl").toPath())) {
            if (line.contains("\"registration_number\":\"MH14XY4321\"")) {
                serverId = Integer.parseInt(line.replaceAll(".*\"vehicle_id\":\"([0-9]+)\".*", "$1"));
            }
        }
        HashMap<String, String> stored = vehicles().get(0);
        assertEquals("" + serverId, stored.get("vehicle_id"));
        assertEquals("Partner 6 Tyre", stored.get("variant_name"));
        assertEquals("MH14XY4321", stored.get("registration_number"));
        Intent insurance = follow(InsuranceActivity.class).getIntent();
        assertEquals(serverId, insurance.getIntExtra("vehicleId", -1));
    }

    @Test
    public void offlineVehicleOfATypedBrandIsStoredUnderTheNextIdAndHandedOn() throws Exception {
        push("102", "");
        signedInUser();
        store(7, "Dost Plus", "KA01AA0007");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int sent = requests("add_vehicle.php").size();
        AddVehicle form = pick(addVehicleScreen().findViewById(R.id.brandView), "Other");
        type(form, R.id.otherBrandEt, "Eicher");
        type(form, R.id.otherModelEt, "Pro 2049");
        type(form, R.id.otherVariantEt, "Pro 2049 CBC");
        type(form, R.id.registrationNumberEt, "KA05ZZ9090");
        type(form, R.id.purchaseYearEt, "2021");
        form.findViewById(R.id.submitDetails).performClick();

        assertEquals(sent, requests("add_vehicle.php").size());
        HashMap<String, String> stored = vehicles().get(0);
        assertEquals("8", stored.get("vehicle_id"));
        assertEquals("Pro 2049 CBC", stored.get("variant_name"));
        assertEquals("KA05ZZ9090", stored.get("registration_number"));
        assertEquals(8, follow(InsuranceActivity.class).getIntent().getIntExtra("vehicleId", -1));
    }

    @Test
    public void missingBrandNameRegistrationOrYearStoresAndSendsNothing() throws Exception {
        push("102", "");
        signedInUser();
        int sent = requests("add_vehicle.php").size();
        AddVehicle form = pick(addVehicleScreen().findViewById(R.id.brandView), "Other");
        type(form, R.id.otherModelEt, "Pro 2049");
        type(form, R.id.otherVariantEt, "Pro 2049 CBC");
        type(form, R.id.registrationNumberEt, "KA05ZZ9090");
        type(form, R.id.purchaseYearEt, "2021");
        form.findViewById(R.id.submitDetails).performClick();
        assertEquals("Must Select Brand", snackbar(form));

        type(form, R.id.otherBrandEt, "Eicher");
        type(form, R.id.registrationNumberEt, "");
        form.findViewById(R.id.submitDetails).performClick();
        assertEquals("Must Enter Registration Number", snackbar(form));

        type(form, R.id.registrationNumberEt, "KA05ZZ9090");
        type(form, R.id.purchaseYearEt, "");
        form.findViewById(R.id.submitDetails).performClick();
        assertEquals("Must Enter Purchase Year", snackbar(form));

        Thread.sleep(300);
        idle();
        assertEquals(sent, requests("add_vehicle.php").size());
        assertEquals(0, vehicles().size());
        assertNull(next());
    }
}
