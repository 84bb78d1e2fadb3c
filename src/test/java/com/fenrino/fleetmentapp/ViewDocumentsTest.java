package com.fenrino.fleetmentapp;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ViewDocumentsTest extends AppTestBase {

    final int vehicleId = 100000 + new Random().nextInt(800000);

    void store(int documentId, int type, String date, String company, String loanProvider, int amount) {
        DAL dal = new DAL(app);
        dal.openDB();
        dal.insertIntoVehicle(vehicleId, "407 Pickup", "MH12AB1234", "2015", 1);
        dal.insertIntoDocument(documentId, "", type, date, company, loanProvider, 1, "", vehicleId, amount);
        dal.closeDB();
    }

    VehicleDetails vehicleDetails() {
        return start(VehicleDetails.class, new Intent(app, VehicleDetails.class).putExtra("vehicleId", vehicleId)
                .putExtra("variantName", "407 Pickup").putExtra("registrationNumber", "MH12AB1234"));
    }

    /** Photos without a local copy are downloaded on the first tap, even if memory is collected meanwhile; the second opens them, and a tap pages full screen. */
    @Test
    public void insurancePhotosAreDownloadedThenShownAndPagedFullScreen() throws Exception {
        store(vehicleId, 1, "05 Jan, 27", "National Insurance", "", 0);
        DAL dal = new DAL(app);
        dal.openDB();
        for (int i = 0; i < 2; i++) {
            BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
            ImageIO.write(image, "png", new File(DATA, "uploads/view-" + vehicleId + "-" + i + ".png"));
            dal.insertIntoPhotos(vehicleId, "http://api.example/fleetment/uploads/view-" + vehicleId + "-" + i + ".png", "", 1);
        }
        dal.closeDB();

        vehicleDetails().findViewById(R.id.insuranceDetails).performClick();
        ViewInsuranceActivity view = follow(ViewInsuranceActivity.class);
        assertEquals("National Insurance", text(view, R.id.insuranceProvider));
        assertEquals("05 Jan, 27", text(view, R.id.expiryDateTv));
        view.findViewById(R.id.submitDetails).performClick();
        for (int i = 0; i < 3; i++) System.gc(); // the loads' callbacks must survive a collection
        waitFor(() -> photos(vehicleId).stream().allMatch(p -> new File(p.get("downloaded_url")).isFile()));
        assertNull(next());
        assertTrue(requests("view-" + vehicleId + "-1.png").get(0).startsWith("GET http://api.example /fleetment/uploads/"));

        view.findViewById(R.id.submitDetails).performClick();
        ViewPhotos photos = follow(ViewPhotos.class);
        ViewGroup list = photos.findViewById(R.id.photosLayout);
        assertEquals(2, list.getChildCount());
        assertEquals(8, ((ImageView) list.getChildAt(1)).getDrawable().getIntrinsicWidth());

        list.getChildAt(1).performClick();
        FullScreenViewActivity full = follow(FullScreenViewActivity.class);
        ViewPager pager = full.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    /** The PUC view shows the PUC's date, not the permit's, when the vehicle has both. */
    @Test
    public void pucViewShowsThePucDateBesideAPermit() throws Exception {
        store(vehicleId, 9, "01 Feb, 27", "", "", 0);
        store(vehicleId + 1, 8, "15 Aug, 26", "", "", 0);
        vehicleDetails().findViewById(R.id.pucDetails).performClick();
        ViewPucBookActivity view = follow(ViewPucBookActivity.class);
        assertEquals("15 Aug, 26", text(view, R.id.expiryDateTv));
        assertFalse(view.isFinishing());
    }

    /** With no certificate the fitness view hands over to the form and leaves the back stack. */
    @Test
    public void fitnessViewWithoutCertificateOpensTheFormAndFinishes() throws Exception {
        vehicleDetails().findViewById(R.id.fitnessDetails).performClick();
        ViewFitnessActivity view = follow(ViewFitnessActivity.class);
        assertTrue(view.isFinishing());
        FitnessCertActivity form = follow(FitnessCertActivity.class);
        assertEquals(vehicleId, form.getIntent().getIntExtra("vehicleId", 0));
        assertEquals("", text(form, R.id.skipDetails));
    }

    /** The edit button of a view opens the form filled in, a provider outside the list as "Other" with its name. */
    @Test
    public void loanViewEditOpensThePrefilledForm() throws Exception {
        push("102", "");
        store(vehicleId, 3, "10 Mar, 28", "", "Tata Capital", 150000);
        vehicleDetails().findViewById(R.id.loanDetails).performClick();
        ViewLoanActivity view = follow(ViewLoanActivity.class);
        assertEquals("Tata Capital", text(view, R.id.loanProvider));
        assertEquals("150000", text(view, R.id.loanAmountTv));
        view.findViewById(R.id.skipDetails).performClick();

        LoanDocumentActivity form = follow(LoanDocumentActivity.class);
        assertEquals("Other", ((Spinner) form.findViewById(R.id.loanProvider)).getSelectedItem());
        assertEquals(View.VISIBLE, form.findViewById(R.id.loanProviderEt).getVisibility());
        assertEquals("Tata Capital", text(form, R.id.loanProviderEt));
        assertEquals("150000", text(form, R.id.loanAmountEt));
        assertEquals("10 Mar, 28", text(form, R.id.expiryDateTv));
        assertEquals("", text(form, R.id.skipDetails));
    }
}
