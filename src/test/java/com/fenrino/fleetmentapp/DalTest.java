/*
 * Checks DAL's queries against dates fixed relative to one reference day: ids assigned on insert,
 * which documents count as expired or expiring, the exact-day reminder counts, and the per-type
 * counts. Each test opens a new DAL on the test application before it runs and closes it
 * afterwards. day() shifts the reference day by an offset and formats it as the documents store
 * dates, so results do not depend on today.
 */
package com.fenrino.fleetmentapp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Extends AppTestBase for the Robolectric application, though these tests only use the database.
 */
public class DalTest extends AppTestBase {

    DAL dal;

    @Before
    public void open() {
        dal = new DAL(app);
        dal.openDB();
    }

    @After
    public void close() {
        dal.closeDB();
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        // A fixed day keeps the assertions independent of when the test runs; day(-1) is the day
        // before it, in dd MMM, yy form.
        c.set(2024, Calendar.JULY, 15, 0, 0, 0);
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd MMM, yy").format(c.getTime());
    }

    long doc(int type, String date, int vehicleId) {
        // Varies only document type, expiry date and vehicle id; the rest are fixed values, with
        // notify 0 so DAL assigns the id.
        return dal.insertIntoDocument(0, "N", type, date, "", "", 0, "", vehicleId, 0);
    }

    static List<String> ids(ArrayList<HashMap<String, String>> rows) {
        List<String> out = new ArrayList<>();
        for (HashMap<String, String> row : rows) {
            out.add(row.get("vehicle_id"));
        }
        return out;
    }

    /** Vehicle id 0 takes max+1 (1 when empty), a given id is kept; documents keep the caller's id only when notify is 1. */
    @Test
    public void vehicleAndDocumentIds() {
        // On an empty table, id 0 becomes max + 1 = 1.
        assertEquals(1, dal.insertIntoVehicle(0, "Tata Ace", "MH01", "2019", 0));
        dal.insertIntoVehicle(7, "Eicher Pro", "MH07", "2020", 1);
        dal.insertIntoVehicle(3, "Ashok Dost", "MH03", "2018", 1);
        // After ids 1, 7 and 3, the next automatic id is 7 + 1 = 8, not 4: it follows the highest
        // id, not the row count.
        assertEquals(8, dal.insertIntoVehicle(0, "Tata 407", "MH08", "2021", 0));
        // getAllVehicles lists vehicles highest id first.
        assertEquals(List.of("8", "7", "3", "1"), ids(dal.getAllVehicles()));

        assertEquals(40, dal.insertIntoDocument(40, "A", 1, day(0), "", "", 1, "", 7, 0));
        // Reusing 40 with notify 1 collides and returns -1.
        assertEquals(-1, dal.insertIntoDocument(40, "B", 1, day(0), "", "", 1, "", 3, 0));
        // With notify 0, the given 5 is ignored and max + 1 = 41 is used.
        assertEquals(41, dal.insertIntoDocument(5, "C", 1, day(0), "", "", 0, "", 3, 0));
        // notify 2 behaves like 0, since only 1 keeps the given id, so the result is 42.
        assertEquals(42, dal.insertIntoDocument(5, "D", 1, day(0), "", "", 2, "", 3, 0));
        assertEquals("1", dal.getAllCounts(7).get("Count1"));
        // getInsuranceDetails for vehicle 7 finds document A, type 1, with the id 40 it was given.
        assertEquals("40", dal.getInsuranceDetails(7).get("documentId"));
    }

    /** Expired: strictly before the reference; expiring: 1 to 29 days ahead; one row per stored vehicle. */
    @Test
    public void expiredAndExpiringWindows() {
        for (int id = 1; id <= 5; id++) {
            dal.insertIntoVehicle(id, "V" + id, "MH0" + id, "2020", 1);
        }
        doc(1, day(-1), 1);
        doc(2, day(-20), 1);
        doc(1, day(0), 2);
        doc(2, day(30), 2);
        doc(1, day(1), 3);
        doc(2, day(29), 4);
        // Vehicle 9 is never inserted, so its documents appear in neither list: rows come from
        // stored vehicles.
        doc(3, day(-3), 9);
        doc(3, day(3), 9);
        doc(4, day(-2), 5);

        // Vehicle 1 has two expired documents but appears once; vehicle 2's day-0 document is not
        // expired because the boundary is strict. The list is ordered highest id first.
        assertEquals(List.of("5", "1"), ids(dal.getListOfExpireDocs(day(0))));
        // Day 1 (vehicle 3) and day 29 (vehicle 4) fall inside the window; day 30 (vehicle 2)
        // falls outside it.
        assertEquals(List.of("4", "3"), ids(dal.getListOfExpiringDocs(day(0))));
        assertEquals("MH05", dal.getListOfExpireDocs(day(0)).get(0).get("registration_number"));
    }

    /** The 15- and 2-day counts match the exact date and count document rows, not vehicles. */
    @Test
    public void exactDateCountsCountRows() {
        doc(1, day(15), 1);
        doc(2, day(15), 1);
        doc(3, day(16), 1);
        doc(4, day(2), 1);
        // Two rows on day 15 for the same vehicle count as 2; the day-16 row is not counted.
        assertEquals(2, dal.getCountOfExpireDocsBefore15Days(day(15)));
        assertEquals(1, dal.getCountOfExpireDocsBefore2Days(day(2)));
        // Exact match only: no document expires on day 3.
        assertEquals(0, dal.getCountOfExpireDocsBefore2Days(day(3)));
    }

    /** Count1..Count4 are types 1..4, Count5..Count8 types 6..9; licences (type 10) are not counted; per vehicle too. */
    @Test
    public void countsPerDocumentType() {
        int[] types = {1, 2, 3, 4, 6, 7, 8, 9};
        for (int i = 0; i < types.length; i++) {
            // The type at index i gets i + 1 documents on vehicle 1 and one on vehicle 2, so its
            // overall count is i + 2, e.g. type 6 (i = 4) has 5 + 1 = 6.
            for (int n = 0; n <= i; n++) {
                doc(types[i], day(0), 1);
            }
            doc(types[i], day(0), 2);
        }
        doc(10, day(0), 1);
        // Type 10 and type 5 documents must not show up under any count key.
        doc(5, day(0), 1);
        HashMap<String, String> all = dal.getAllCounts();
        HashMap<String, String> first = dal.getAllCounts(1);
        HashMap<String, String> second = dal.getAllCounts(2);
        for (int i = 0; i < types.length; i++) {
            String key = "Count" + (i + 1);
            assertEquals(key, String.valueOf(i + 2), all.get(key));
            assertEquals(key, String.valueOf(i + 1), first.get(key));
            assertEquals(key, "1", second.get(key));
        }
        // Exactly eight keys, so there is no count for types 5 or 10.
        assertEquals(8, all.size());
    }
}
