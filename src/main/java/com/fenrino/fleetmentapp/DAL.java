/*
 * Keeps a local SQLite database of vehicles, their documents and document photos, and turns its
 * rows into HashMaps of strings, a JSON sync payload or counts. A caller builds the object with a
 * Context, calls openDB so that myDB is set, then calls the other methods, which all share that
 * one handle, and finally calls closeDB. Documents point at vehicles through document_vehicle_id
 * and photos point at documents through document_id; the insert methods can compute the next id
 * from the current highest one. Each get and update pair below works on one document_type number,
 * and the expiry queries compare stored "dd MMM, yy" date strings with a reference date and list
 * each affected vehicle once. A few further lookups read catalogue and cart tables by id through
 * the same handle.
 */
package com.fenrino.fleetmentapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DAL {
	/**
	 * Creates the three tables the first time the database file "myDB" is opened.
	 */
	private static class Dbhelper extends SQLiteOpenHelper {

		public Dbhelper(Context context) {
			// The version is 1 and onUpgrade is empty, so raising this number would leave existing
			// tables untouched; onCreate runs only when no database file exists yet.
			super(context, "myDB", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// vehicles has no primary key and no uniqueness constraint, so two rows can hold the
			// same vehicle_id; the ids come from insertIntoVehicle.
			String create = "create table vehicles (vehicle_id INTEGER, variant_name text,registration_number text,purchase_year text,is_sent INTEGER)";
			db.execSQL(create);
			// document_id is INTEGER PRIMARY KEY, so inserting an id that already exists fails.
			// The insert's row id equals document_id.
			create = "create table document (document_id INTEGER PRIMARY KEY, document_number text, document_type INTEGER,document_exp_date text,document_ins_com_name text,document_loan_provider text,document_is_notify INTEGER,document_other_name text,document_vehicle_id INTEGER,document_loan_amt INTEGER,is_sent INTEGER,other text)";
			db.execSQL(create);
			// Photos get their own AUTOINCREMENT photo_id. download_url stays empty until
			// updateDocumentDownloadPath sets it.
			create = "create table document_photos (photo_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id INTEGER, document_url text,is_sent int, download_url text)";
			db.execSQL(create);
		}

		/**
		 * Empty, so changing the version number never migrates data.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Kept from the constructor and used only when openDB builds the helper.
	 */
	Context context = null;
	/**
	 * Shared handle for every query. It stays null until openDB runs, so any call made before
	 * openDB throws a NullPointerException.
	 */
	SQLiteDatabase myDB = null;

	/**
	 * Each call builds a new helper and replaces myDB without closing the previous handle.
	 */
	public void openDB() {
		myDB = new Dbhelper(context).getWritableDatabase();
	}

	public void closeDB() {
		myDB.close();
	}

	/**
	 * Only stores the Context; no database work happens until openDB.
	 */
	DAL(Context context) {
		this.context = context;
	}

	/**
	 * Returns the vehicle id when vehicle_id is 0. For any other vehicle_id it returns the row id
	 * that SQLiteDatabase.insert gives, which is -1 on failure.
	 */
	public long insertIntoVehicle(int vehicle_id, String variant_name,
			String registration_number, String purchase_year, int is_sent) {
		long rowInserted = 0;
		int auto_increment_id = 0;
		// A vehicle_id of 0 asks this method to pick the id itself.
		if (vehicle_id == 0) {
			// The query sorts by vehicle_id descending and keeps one row, so the loop reads at
			// most the current highest id. With an empty table the loop never runs and the id
			// stays 0.
			String selectQuery = "select * from vehicles order by vehicle_id desc limit 1";
			Cursor cr = myDB.rawQuery(selectQuery, null);
			while (cr.moveToNext()) {
				auto_increment_id = cr.getInt(cr.getColumnIndex("vehicle_id"));
			}
			cr.close();
			// Next id is the highest plus one. If the highest stored vehicle_id is 7, the new row
			// gets 8; an empty table gives 1.
			auto_increment_id++;
			ContentValues cv = new ContentValues();
			cv.put("vehicle_id", auto_increment_id);
			cv.put("variant_name", variant_name);
			cv.put("registration_number", registration_number);
			cv.put("purchase_year", purchase_year);
			cv.put("is_sent", is_sent);
			rowInserted = myDB.insert("vehicles", null, cv);
			// The insert's own row id is overwritten, so the caller receives the computed
			// vehicle_id even if the insert failed.
			rowInserted = auto_increment_id;
		} else {
			ContentValues cv = new ContentValues();
			cv.put("vehicle_id", vehicle_id);
			cv.put("variant_name", variant_name);
			cv.put("registration_number", registration_number);
			cv.put("purchase_year", purchase_year);
			cv.put("is_sent", is_sent);
			rowInserted = myDB.insert("vehicles", null, cv);
		}

		return rowInserted;
	}

	/**
	 * photo_id is left to AUTOINCREMENT, so the returned row id is the new photo_id, or -1 if the
	 * insert fails.
	 */
	public long insertIntoPhotos(int document_id, String document_url,
			String download_url, int is_sent) {
		ContentValues cv = new ContentValues();
		cv.put("document_id", document_id);
		cv.put("document_url", document_url);
		cv.put("download_url", download_url);
		cv.put("is_sent", is_sent);
		long rowInserted = myDB.insert("document_photos", null, cv);
		return rowInserted;
	}

	/**
	 * Rewrites every field of one document except document_id, is_sent and other. Returns the
	 * number of rows changed: 0 when no document has that id, otherwise 1, since document_id is
	 * the primary key.
	 */
	public long updateDocument(int document_id, String document_number,
			int document_type, String document_exp_date,
			String document_ins_com_name, String document_loan_provider,
			int document_is_notify, String document_other_name,
			int document_vehicle_id, int document_loan_amt) {
		ContentValues cv = new ContentValues();
		cv.put("document_number", document_number);
		cv.put("document_type", document_type);
		cv.put("document_exp_date", document_exp_date);
		cv.put("document_ins_com_name", document_ins_com_name);
		cv.put("document_loan_provider", document_loan_provider);
		cv.put("document_is_notify", document_is_notify);
		cv.put("document_other_name", document_other_name);
		cv.put("document_vehicle_id", document_vehicle_id);
		cv.put("document_loan_amt", document_loan_amt);
		// The id is joined into the where clause as an int, so no argument array is needed.
		long rowInserted = myDB.update("document", cv, "document_id="
				+ document_id, null);

		return rowInserted;
	}

	/**
	 * Stores the local path of a downloaded photo on the row chosen by photo_id; the result of the
	 * update is not returned.
	 */
	public void updateDocumentDownloadPath(int photo_id, String downloaded_url) {
		ContentValues cv = new ContentValues();
		cv.put("download_url", downloaded_url);
		myDB.update("document_photos", cv, "photo_id=" + photo_id, null);
	}

	/**
	 * The document_is_notify flag decides where the id comes from. When it is 1 the caller's
	 * document_id is used; any other value ignores document_id and computes the next one. The
	 * return value is the new row id, which equals document_id, or -1 if the insert fails, for
	 * example because the id is already taken.
	 */
	public long insertIntoDocument(int document_id, String document_number,
			int document_type, String document_exp_date,
			String document_ins_com_name, String document_loan_provider,
			int document_is_notify, String document_other_name,
			int document_vehicle_id, int document_loan_amt) {
		long rowInserted = 0;
		// With the flag at 1, a document_id that already exists makes the insert fail and return
		// -1.
		if (document_is_notify == 1) {
			ContentValues cv = new ContentValues();
			cv.put("document_id", document_id);
			cv.put("document_number", document_number);
			cv.put("document_type", document_type);
			cv.put("document_exp_date", document_exp_date);
			cv.put("document_ins_com_name", document_ins_com_name);
			cv.put("document_loan_provider", document_loan_provider);
			cv.put("document_is_notify", document_is_notify);
			cv.put("document_other_name", document_other_name);
			cv.put("document_vehicle_id", document_vehicle_id);
			cv.put("document_loan_amt", document_loan_amt);
			rowInserted = myDB.insert("document", null, cv);
		} else {
			int auto_increment_id = 0;
			// Same highest-plus-one scheme as for vehicles. If the largest document_id is 41 the
			// new document gets 42; an empty table gives 1.
			String selectQuery = "select * from document order by document_id desc limit 1";
			Cursor cr = myDB.rawQuery(selectQuery, null);
			while (cr.moveToNext()) {
				auto_increment_id = cr
						.getInt(cr.getColumnIndex("document_id"));
			}
			cr.close();
			auto_increment_id++;
			ContentValues cv = new ContentValues();
			cv.put("document_id", auto_increment_id);
			cv.put("document_number", document_number);
			cv.put("document_type", document_type);
			cv.put("document_exp_date", document_exp_date);
			cv.put("document_ins_com_name", document_ins_com_name);
			cv.put("document_loan_provider", document_loan_provider);
			cv.put("document_is_notify", document_is_notify);
			cv.put("document_other_name", document_other_name);
			cv.put("document_vehicle_id", document_vehicle_id);
			cv.put("document_loan_amt", document_loan_amt);
			rowInserted = myDB.insert("document", null, cv);
		}
		return rowInserted;
	}

	/**
	 * Lists vehicles newest id first. Each map holds vehicle_id as a string, plus variant_name and
	 * registration_number; purchase_year and is_sent are not read.
	 */
	public ArrayList<HashMap<String, String>> getAllVehicles() {
		String selectQuery = "select * from vehicles order by vehicle_id DESC";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		while (cr.moveToNext()) {
			map = new HashMap<String, String>();
			// The "" + int turns the id into a string. getString on the next lines is not
			// prefixed, so a NULL column stays null in the map.
			map.put("vehicle_id",
					""
							+ cr.getInt(cr.getColumnIndex("vehicle_id")));
			map.put("variant_name",
					cr.getString(cr.getColumnIndex("variant_name")));
			map.put("registration_number",
					cr.getString(cr.getColumnIndex("registration_number")));
			data.add(map);
		}
		cr.close();
		return data;
	}

	/**
	 * Builds one JSON object with a "licenses" array of every type 10 document and a "vehicles"
	 * array where each vehicle carries a nested "documents" array of the documents whose
	 * document_vehicle_id equals its id. Any exception is logged and an empty string is returned
	 * in place of the payload, so callers need to treat "" as failure.
	 */
	public String getSyncData() {
		String outputString = "";
		try {
			JSONObject dataValues = new JSONObject();
			JSONArray dataArray = new JSONArray();
			JSONObject data;
			String selectQuery = "select * from vehicles";
			Cursor cr = myDB.rawQuery(selectQuery, null);
			while (cr.moveToNext()) {
				data = new JSONObject();
				// The JSON key names below form the output format, so renaming one changes what
				// the receiving side gets; note that "varient_name" is spelled this way as a key.
				data.put("vehicle_id", cr.getInt(cr.getColumnIndex("vehicle_id")));
				data.put("varient_name", cr.getString(cr.getColumnIndex("variant_name")));
				data.put("is_sent", cr.getInt(cr.getColumnIndex("is_sent")));
				data.put("registration_number", cr.getString(cr.getColumnIndex("registration_number")));
				data.put("purchase_year", cr.getString(cr.getColumnIndex("purchase_year")));
				// One extra query runs per vehicle. A vehicle with no documents still gets an
				// empty "documents" array.
				Cursor cr1 = myDB.rawQuery("select * from document where document_vehicle_id = "+cr.getInt(cr.getColumnIndex("vehicle_id")), null);
				
				// document JSONArray stored data of a vehicle
				JSONArray docsArray = new JSONArray();
				JSONObject dData;
				while(cr1.moveToNext()){			
					dData = new JSONObject();
					dData.put("document_id", 			cr1.getInt(cr1.getColumnIndex("document_id")));
					dData.put("document_number", 		cr1.getString(cr1.getColumnIndex("document_number")));
					dData.put("document_type", 			cr1.getInt(cr1.getColumnIndex("document_type")));
					dData.put("document_exp_date", 		cr1.getString(cr1.getColumnIndex("document_exp_date")));
					dData.put("document_ins_com_name", 	cr1.getString(cr1.getColumnIndex("document_ins_com_name")));
					dData.put("document_loan_provider", cr1.getString(cr1.getColumnIndex("document_loan_provider")));
					// The "is_sent" key is filled from document_is_notify, not from the document
					// table's is_sent column.
					dData.put("is_sent", 				cr1.getInt(cr1.getColumnIndex("document_is_notify")));
					dData.put("document_other_name", 	cr1.getString(cr1.getColumnIndex("document_other_name")));
					dData.put("document_loan_amt", 		cr1.getInt(cr1.getColumnIndex("document_loan_amt")));
					
					docsArray.put(dData);				
				}
				cr1.close();
				// accumulate on a key not yet present simply sets it, so each vehicle ends up with
				// exactly one "documents" array.
				data.accumulate("documents", docsArray);				
				// add single vehicle with documents as an array inside vehicle
				dataArray.put(data);
			}
			cr.close();
			
			// dataLicense is created but never used; the licences go straight into dataValues.
			JSONObject dataLicense= new JSONObject();
			// Licences are documents with document_type 10. They also show up under their vehicle
			// when document_vehicle_id matches a vehicle.
			String selectLicense = "select * from document where document_type = 10";
			Cursor crLicense = myDB.rawQuery(selectLicense, null);
			JSONArray licensesArray = new JSONArray();
			JSONObject lData;
			while( crLicense.moveToNext()){
				lData = new JSONObject();
				lData.put("document_id", 			crLicense.getInt(crLicense.getColumnIndex("document_id")));
				lData.put("document_number", 		crLicense.getString(crLicense.getColumnIndex("document_number")));
				lData.put("document_type", 			crLicense.getInt(crLicense.getColumnIndex("document_type")));
				lData.put("document_exp_date", 		crLicense.getString(crLicense.getColumnIndex("document_exp_date")));
				lData.put("document_ins_com_name", 	crLicense.getString(crLicense.getColumnIndex("document_ins_com_name")));
				lData.put("document_loan_provider", crLicense.getString(crLicense.getColumnIndex("document_loan_provider")));
				lData.put("is_sent", 				crLicense.getInt(crLicense.getColumnIndex("document_is_notify")));
				lData.put("document_other_name", 	crLicense.getString(crLicense.getColumnIndex("document_other_name")));
				lData.put("document_loan_amt", 		crLicense.getInt(crLicense.getColumnIndex("document_loan_amt")));				
				licensesArray.put(lData);
			}
			crLicense.close();
			// "licenses" is added before "vehicles". JSONObject key order in the string is not
			// guaranteed, so readers must look keys up by name.
			dataValues.accumulate("licenses", licensesArray);
			
			dataValues.accumulate("vehicles", dataArray);
			outputString = dataValues.toString();
		} catch (Exception e) {
			Log.e("Exception", "Exception: " + e.getMessage());
		}
		return outputString;
	}

	/**
	 * Lists type 10 documents newest first under licence-named keys.
	 */
	public ArrayList<HashMap<String, String>> getAllLicenses() {
		String selectQuery = "select * from document where document_type = 10 order by document_id DESC";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		while (cr.moveToNext()) {
			map = new HashMap<String, String>();
			map.put("license_id",
					""
							+ cr.getInt(cr.getColumnIndex("document_id")));
			map.put("license_number",
					cr.getString(cr.getColumnIndex("document_number")));
			map.put("license_exp_date",
					cr.getString(cr.getColumnIndex("document_exp_date")));
			// The owner name is read from document_ins_com_name, so licences must be written with
			// the owner in that column.
			map.put("license_owner_name",
					cr.getString(cr.getColumnIndex("document_ins_com_name")));
			data.add(map);
		}
		cr.close();
		return data;
	}

	/**
	 * Returns every document under the vehicle-list key names. "variant_name" holds
	 * document_ins_com_name and "registration_number" holds document_type as a string, so callers
	 * reading these maps get document columns, not vehicle ones.
	 */
	public ArrayList<HashMap<String, String>> getAllDocs() {
		String selectQuery = "select * from document";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		while (cr.moveToNext()) {
			map = new HashMap<String, String>();
			map.put("vehicle_id",
					""
							+ cr.getInt(cr
									.getColumnIndex("document_vehicle_id")));
			map.put("variant_name",
					cr.getString(cr.getColumnIndex("document_ins_com_name")));
			map.put("registration_number",
					cr.getString(cr.getColumnIndex("document_type")));
			data.add(map);
		}
		cr.close();
		return data;
	}

	/**
	 * Counts documents for each of eight document_type values by taking the row count of a SELECT
	 * *. The Count keys run 1 to 8 while the types are 1, 2, 3, 4, 6, 7, 8, 9, so from Count5 on
	 * the key number is lower than the type: Count5 is type 6, Count8 is type 9. Types 5 and 10
	 * are not counted.
	 */
	public HashMap<String, String> getAllCounts() {
		HashMap<String, String> count = new HashMap<String, String>();
		String selectQuery1 = "select * from document where document_type=1";
		Cursor cr1 = myDB.rawQuery(selectQuery1, null);
		int Insurance = cr1.getCount();
		cr1.close();
		String selectQuery2 = "select * from document where document_type=2";
		Cursor cr2 = myDB.rawQuery(selectQuery2, null);
		int RcBook = cr2.getCount();
		cr2.close();
		String selectQuery3 = "select * from document where document_type=3";
		Cursor cr3 = myDB.rawQuery(selectQuery3, null);
		int LoanDocs = cr3.getCount();
		cr3.close();
		String selectQuery4 = "select * from document where document_type=4";
		Cursor cr4 = myDB.rawQuery(selectQuery4, null);
		int FitnesCert = cr4.getCount();
		cr4.close();
		String selectQuery6 = "select * from document where document_type=6";
		Cursor cr6 = myDB.rawQuery(selectQuery6, null);
		int RepassingDocs = cr6.getCount();
		cr6.close();
		String selectQuery7 = "select * from document where document_type=7";
		Cursor cr7 = myDB.rawQuery(selectQuery7, null);
		int OtherDocs = cr7.getCount();
		cr7.close();
		String selectQuery8 = "select * from document where document_type=8";
		Cursor cr8 = myDB.rawQuery(selectQuery8, null);
		int PucBook = cr8.getCount();
		cr8.close();
		String selectQuery9 = "select * from document where document_type=9";
		Cursor cr9 = myDB.rawQuery(selectQuery9, null);
		int Permit = cr9.getCount();
		cr9.close();
		// Values are strings; with no type 1 documents Count1 is "0".
		count.put("Count1", "" + Insurance);
		count.put("Count2", "" + RcBook);
		count.put("Count3", "" + LoanDocs);
		count.put("Count4", "" + FitnesCert);
		count.put("Count5", "" + RepassingDocs);
		count.put("Count6", "" + OtherDocs);
		count.put("Count7", "" + PucBook);
		count.put("Count8", "" + Permit);
		return count;
	}
	
	/**
	 * Same mapping from types to Count keys as the overload above, but only for documents whose
	 * document_vehicle_id equals vehicle_id.
	 */
	public HashMap<String, String> getAllCounts(int vehicle_id) {
		HashMap<String, String> count = new HashMap<String, String>();
		String selectQuery1 = "select * from document where document_type=1 and document_vehicle_id = "+vehicle_id;
		Cursor cr1 = myDB.rawQuery(selectQuery1, null);
		int Insurance = cr1.getCount();
		cr1.close();
		String selectQuery2 = "select * from document where document_type=2 and document_vehicle_id = "+vehicle_id;
		Cursor cr2 = myDB.rawQuery(selectQuery2, null);
		int RcBook = cr2.getCount();
		cr2.close();
		String selectQuery3 = "select * from document where document_type=3 and document_vehicle_id = "+vehicle_id;
		Cursor cr3 = myDB.rawQuery(selectQuery3, null);
		int LoanDocs = cr3.getCount();
		cr3.close();
		String selectQuery4 = "select * from document where document_type=4 and document_vehicle_id = "+vehicle_id;
		Cursor cr4 = myDB.rawQuery(selectQuery4, null);
		int FitnesCert = cr4.getCount();
		cr4.close();
		String selectQuery6 = "select * from document where document_type=6 and document_vehicle_id = "+vehicle_id;
		Cursor cr6 = myDB.rawQuery(selectQuery6, null);
		int RepassingDocs = cr6.getCount();
		cr6.close();
		String selectQuery7 = "select * from document where document_type=7 and document_vehicle_id = "+vehicle_id;
		Cursor cr7 = myDB.rawQuery(selectQuery7, null);
		int OtherDocs = cr7.getCount();
		cr7.close();
		String selectQuery8 = "select * from document where document_type=8 and document_vehicle_id = "+vehicle_id;
		Cursor cr8 = myDB.rawQuery(selectQuery8, null);
		int PucBook = cr8.getCount();
		cr8.close();
		String selectQuery9 = "select * from document where document_type=9 and document_vehicle_id = "+vehicle_id;
		Cursor cr9 = myDB.rawQuery(selectQuery9, null);
		int Permit = cr9.getCount();
		cr9.close();
		count.put("Count1", "" + Insurance);
		count.put("Count2", "" + RcBook);
		count.put("Count3", "" + LoanDocs);
		count.put("Count4", "" + FitnesCert);
		count.put("Count5", "" + RepassingDocs);
		count.put("Count6", "" + OtherDocs);
		count.put("Count7", "" + PucBook);
		count.put("Count8", "" + Permit);
		return count;
	}

	/**
	 * Reads only the first type 1 document of the vehicle. The map is empty when there is none, so
	 * callers need to check for a missing "documentId" key.
	 */
	public HashMap<String, String> getInsuranceDetails(int vehicle_id) {
		String selectQuery = "select * from document where document_vehicle_id = "
				+ vehicle_id + " and document_type = 1";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		HashMap<String, String> map = new HashMap<String, String>();
		// rawQuery returns a cursor even when nothing matches, so moveToFirst is the test that
		// decides whether the map gets filled.
		if (cr != null && cr.moveToFirst()) {
			map.put("documentId",
					""
							+ cr.getInt(cr.getColumnIndex("document_id")));
			// "" + getString turns a NULL column into the text "null", not a Java null.
			map.put("insuranceProvider", ""
					+ cr.getString(cr.getColumnIndex("document_ins_com_name")));
			map.put("expDate", ""
					+ cr.getString(cr.getColumnIndex("document_exp_date")));
		}
		cr.close();
		return map;

	}

	/**
	 * Every photo of one document as string maps. Because of the "" + prefix, a photo not yet
	 * downloaded has "downloaded_url" equal to the text "null".
	 */
	public ArrayList<HashMap<String, String>> getDocumentPhotos(int documentId) {
		String selectQuery = "select * from document_photos where document_id = "
				+ documentId + "";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		if (cr != null) {
			while (cr.moveToNext()) {
				map = new HashMap<String, String>();
				map.put("photo_id",
						""
								+ cr.getInt(cr.getColumnIndex("photo_id")));
				map.put("documentId", ""
						+ cr.getInt(cr.getColumnIndex("document_id")));
				map.put("document_url", ""
						+ cr.getString(cr.getColumnIndex("document_url")));
				map.put("downloaded_url", ""
						+ cr.getString(cr.getColumnIndex("download_url")));
				data.add(map);
			}

		}
		cr.close();
		return data;
	}

	/**
	 * Changes provider and expiry of one document and sets document_is_notify to 2. The return
	 * value is the number of rows updated (0 or 1).
	 */
	public long updateInsuranceDetails(int documentId,
			String insuranceProvider, String expDate) {

		ContentValues cv = new ContentValues();
		cv.put("document_exp_date", expDate);
		cv.put("document_ins_com_name", insuranceProvider);
		// Every update*Details method writes 2 here, the value that marks a document as edited
		// after creation; insertIntoDocument uses 1 to keep a given id.
		cv.put("document_is_notify", 2);
		long rowInserted = myDB.update("document", cv,
				"document_id=" + documentId, null);

		return rowInserted;

	}

	/**
	 * First type 2 document of the vehicle; the map holds only the id and document_number.
	 */
	public HashMap<String, String> getRcBookDetails(int vehicle_id) {
		String selectQuery = "select * from document where document_vehicle_id = "
				+ vehicle_id + " and document_type = 2";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		HashMap<String, String> map = new HashMap<String, String>();
		if (cr != null && cr.moveToFirst()) {
			map.put("documentId",
					""
							+ cr.getInt(cr.getColumnIndex("document_id")));
			map.put("rcBookNumber", ""
					+ cr.getString(cr.getColumnIndex("document_number")));
		}
		cr.close();
		return map;

	}

	/**
	 * Changes only document_number, plus the notify flag set to 2.
	 */
	public long updateRcBookDetails(int documentId, String rcBookNumber) {

		ContentValues cv = new ContentValues();
		cv.put("document_number", rcBookNumber);					
		cv.put("document_is_notify", 2);
		long rowInserted = myDB.update("document", cv,
				"document_id=" + documentId, null);

		return rowInserted;

	}

	/**
	 * First type 3 document of the vehicle. loanAmount comes from getInt, so a NULL amount reads
	 * as "0".
	 */
	public HashMap<String, String> getLoanDocsDetails(int vehicle_id) {
		String selectQuery = "select * from document where document_vehicle_id = "
				+ vehicle_id + " and document_type = 3";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		HashMap<String, String> map = new HashMap<String, String>();
		if (cr != null && cr.moveToFirst()) {
			map.put("documentId",
					""
							+ cr.getInt(cr.getColumnIndex("document_id")));
			map.put("loanProvider", ""
					+ cr.getString(cr.getColumnIndex("document_loan_provider")));
			map.put("loanAmount", ""
					+ cr.getInt(cr.getColumnIndex("document_loan_amt")));
			map.put("expDate", ""
					+ cr.getString(cr.getColumnIndex("document_exp_date")));
		}
		cr.close();
		return map;

	}

	/**
	 * Writes loan provider, amount and expiry on one document and sets document_is_notify to 2.
	 */
	public long updateLoanDocsDetails(int documentId, String loanProvider,
			int loanAmount, String expDate) {

		ContentValues cv = new ContentValues();
		cv.put("document_loan_provider", loanProvider);
		cv.put("document_loan_amt", loanAmount);
		cv.put("document_exp_date", expDate);
		cv.put("document_is_notify", 2);
		long rowInserted = myDB.update("document", cv,
				"document_id=" + documentId, null);

		return rowInserted;

	}

	/**
	 * First type 4 document of the vehicle, with id and expiry only.
	 */
	public HashMap<String, String> getFitnessCertDetails(int vehicle_id) {
		String selectQuery = "select * from document where document_vehicle_id = "
				+ vehicle_id + " and document_type = 4";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		HashMap<String, String> map = new HashMap<String, String>();
		if (cr != null && cr.moveToFirst()) {
			map.put("documentId",
					""
							+ cr.getInt(cr.getColumnIndex("document_id")));
			map.put("expDate", ""
					+ cr.getString(cr.getColumnIndex("document_exp_date")));
		}
		cr.close();
		return map;

	}

	/**
	 * Only the expiry and the notify flag change.
	 */
	public long updateFitnessCertDetails(int documentId, String expDate) {

		ContentValues cv = new ContentValues();
		cv.put("document_exp_date", expDate);
		cv.put("document_is_notify", 2);
		long rowInserted = myDB.update("document", cv,
				"document_id=" + documentId, null);

		return rowInserted;

	}

	/**
	 * First type 6 document of the vehicle, with id and expiry only.
	 */
	public HashMap<String, String> getRepassingDetails(int vehicle_id) {
		String selectQuery = "select * from document where document_vehicle_id = "
				+ vehicle_id + " and document_type = 6";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		HashMap<String, String> map = new HashMap<String, String>();
		if (cr != null && cr.moveToFirst()) {
			map.put("documentId",
					""
							+ cr.getInt(cr.getColumnIndex("document_id")));
			map.put("expDate", ""
					+ cr.getString(cr.getColumnIndex("document_exp_date")));
		}
		cr.close();
		return map;

	}

	/**
	 * Only the expiry and the notify flag change.
	 */
	public long updateRepassingDetails(int documentId, String expDate) {

		ContentValues cv = new ContentValues();
		cv.put("document_exp_date", expDate);
		cv.put("document_is_notify", 2);
		long rowInserted = myDB.update("document", cv,
				"document_id=" + documentId, null);

		return rowInserted;

	}

	/**
	 * First type 7 document; its free-text type name is in document_other_name.
	 */
	public HashMap<String, String> getOtherDocsDetails(int vehicle_id) {
		String selectQuery = "select * from document where document_vehicle_id = "
				+ vehicle_id + " and document_type = 7";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		HashMap<String, String> map = new HashMap<String, String>();
		if (cr != null && cr.moveToFirst()) {
			map.put("documentId",
					""
							+ cr.getInt(cr.getColumnIndex("document_id")));
			map.put("expDate", ""
					+ cr.getString(cr.getColumnIndex("document_exp_date")));
			map.put("documentTypeName", ""
					+ cr.getString(cr.getColumnIndex("document_other_name")));
		}
		cr.close();
		return map;

	}

	/**
	 * Updates expiry and the free-text type name together, and sets the notify flag to 2.
	 */
	public long updateOtherDocsDetails(int documentId,
			String documentTypeName, String expDate) {

		ContentValues cv = new ContentValues();
		cv.put("document_exp_date", expDate);
		cv.put("document_other_name", documentTypeName);
		cv.put("document_is_notify", 2);
		long rowInserted = myDB.update("document", cv,
				"document_id=" + documentId, null);

		return rowInserted;

	}

	/**
	 * First type 8 document of the vehicle, with id and expiry only.
	 */
	public HashMap<String, String> getPucBookDetails(int vehicle_id) {
		String selectQuery = "select * from document where document_vehicle_id = "
				+ vehicle_id + " and document_type = 8";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		HashMap<String, String> map = new HashMap<String, String>();
		if (cr != null && cr.moveToFirst()) {
			map.put("documentId",
					""
							+ cr.getInt(cr.getColumnIndex("document_id")));
			map.put("expDate", ""
					+ cr.getString(cr.getColumnIndex("document_exp_date")));
		}
		cr.close();
		return map;
	}

	/**
	 * Only the expiry and the notify flag change.
	 */
	public long updatePucBookDetails(int documentId, String expDate) {

		ContentValues cv = new ContentValues();
		cv.put("document_exp_date", expDate);
		cv.put("document_is_notify", 2);
		long rowInserted = myDB.update("document", cv,
				"document_id=" + documentId, null);

		return rowInserted;

	}

	/**
	 * First type 9 document of the vehicle, with id and expiry only.
	 */
	public HashMap<String, String> getPermitDetails(int vehicle_id) {
		String selectQuery = "select * from document where document_vehicle_id = "
				+ vehicle_id + " and document_type = 9";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		HashMap<String, String> map = new HashMap<String, String>();
		if (cr != null && cr.moveToFirst()) {
			map.put("documentId",
					""
							+ cr.getInt(cr.getColumnIndex("document_id")));
			map.put("expDate", ""
					+ cr.getString(cr.getColumnIndex("document_exp_date")));
		}
		cr.close();
		return map;

	}

	/**
	 * Only the expiry and the notify flag change.
	 */
	public long updatePermitDetails(int documentId, String expDate) {

		ContentValues cv = new ContentValues();
		cv.put("document_exp_date", expDate);
		cv.put("document_is_notify", 2);
		long rowInserted = myDB.update("document", cv,
				"document_id=" + documentId, null);

		return rowInserted;

	}

	/**
	 * Lists each vehicle that has at least one document whose expiry date is before expireDocs.
	 * Rows are read newest document first, so vehicles appear in the order of their newest such
	 * document. The reference date must use the "dd MMM, yy" pattern; if it cannot be parsed,
	 * every row throws, and the list comes back empty.
	 */
	public ArrayList<HashMap<String, String>> getListOfExpireDocs(
			String expireDocs) {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		ArrayList<Integer> temp = new ArrayList<Integer>();

		int count = 0;
		String selectQuery = "select * from document order by document_id desc";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		if (cr.getCount() > 0) {
			while (cr.moveToNext()) {
				Date dbDate;
				Date expDate;
				try {
					// Parsing uses the device's default locale for month names, so a stored "05
					// Mar, 24" only parses where "Mar" is a valid short month name in that locale.
					// A row that fails to parse is logged and skipped.
					dbDate = new SimpleDateFormat("dd MMM, yy").parse(cr
							.getString(cr.getColumnIndex("document_exp_date")));
					expDate = new SimpleDateFormat("dd MMM, yy")
							.parse(expireDocs);
					long diff = dbDate.getTime() - expDate.getTime();
					// The millisecond difference divided by one day truncates toward zero. Stored
					// "01 Jan, 24" against reference "03 Jan, 24" gives -2, and any gap smaller
					// than one whole day gives 0.
					long diffDays = diff / (24 * 60 * 60 * 1000);

					Log.e("In Dal", "Db Date Value : " + dbDate.toString());
					Log.e("In Dal", "Expire Date Value : " + expDate.toString());
					Log.e("In Dal", "Difference bet dates in days: " + diffDays);

					// Only dates strictly earlier count. Equal dates give 0 and are left out.
					if (diffDays < 0) {
						HashMap<String, String> map;
						count++;
						Log.e("In Dal", "Get List of Expire Docs In If Count: "
								+ count);
						Cursor cr1 = myDB
								.rawQuery(
										"select * from vehicles where vehicle_id = "
												+ cr.getInt(cr
														.getColumnIndex("document_vehicle_id")),
										null);
						if (cr1.moveToFirst()) {
							// temp remembers the vehicle ids already added, so a vehicle with
							// three expired documents appears once. A document whose vehicle row
							// is missing is skipped and does not enter temp.
							if (!temp.contains(cr.getInt(cr
									.getColumnIndex("document_vehicle_id")))) {
								map = new HashMap<String, String>();
								map.put("vehicle_id", ""
										+ cr1.getInt(cr1
												.getColumnIndex("vehicle_id")));
								map.put("variant_name", cr1.getString(cr1
										.getColumnIndex("variant_name")));
								map.put("registration_number", cr1
										.getString(cr1
												.getColumnIndex("registration_number")));
								data.add(map);
								temp.add(cr.getInt(cr
										.getColumnIndex("document_vehicle_id")));
								Log.e("ArrayList Temp", "Value :" + temp);
							}

						}
						cr1.close();
					}
				} catch (ParseException e1) {
					Log.e("In Dal",
							"Get List of Expire Docs Msg : " + e1.getMessage());
				}
			}
		}
		cr.close();
		return data;
	}

	/**
	 * Lists each vehicle with a document expiring shortly after documentExpDate. Dates, locale,
	 * ordering and de-duplication work as in getListOfExpireDocs; only the day window differs.
	 */
	public ArrayList<HashMap<String, String>> getListOfExpiringDocs(
			String documentExpDate) {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		ArrayList<Integer> temp = new ArrayList<Integer>();

		int count = 0;
		String selectQuery = "select * from document order by document_id desc";
		Cursor cr = myDB.rawQuery(selectQuery, null);
		if (cr.getCount() > 0) {
			while (cr.moveToNext()) {
				Date dbDate;
				Date expDate;
				try {
					dbDate = new SimpleDateFormat("dd MMM, yy").parse(cr
							.getString(cr.getColumnIndex("document_exp_date")));
					expDate = new SimpleDateFormat("dd MMM, yy")
							.parse(documentExpDate);
					long diff = dbDate.getTime() - expDate.getTime();
					long diffDays = diff / (24 * 60 * 60 * 1000);

					Log.e("In Dal", "Db Date Value : " + dbDate.toString());
					Log.e("In Dal", "Expire Date Value : " + expDate.toString());
					Log.e("In Dal", "Difference bet dates in days: " + diffDays);

					// Window is 1 to 29 whole days later. Reference "01 Jan, 24" with stored "20
					// Jan, 24" gives 19 and is included; the same day (0) and 30 days or more are
					// not.
					if (diffDays > 0 && diffDays < 30) {
						HashMap<String, String> map;
						count++;
						Log.e("In Dal", "Get List of Expire Docs In If Count: "
								+ count);
						Cursor cr1 = myDB
								.rawQuery(
										"select * from vehicles where vehicle_id = "
												+ cr.getInt(cr
														.getColumnIndex("document_vehicle_id")),
										null);
						if (cr1.moveToFirst()) {
							if (!temp.contains(cr.getInt(cr
									.getColumnIndex("document_vehicle_id")))) {
								map = new HashMap<String, String>();
								map.put("vehicle_id", ""
										+ cr1.getInt(cr1
												.getColumnIndex("vehicle_id")));
								map.put("variant_name", cr1.getString(cr1
										.getColumnIndex("variant_name")));
								map.put("registration_number", cr1
										.getString(cr1
												.getColumnIndex("registration_number")));
								data.add(map);
								temp.add(cr.getInt(cr
										.getColumnIndex("document_vehicle_id")));
								Log.e("ArrayList Temp", "Value :" + temp);
							}

						}
						cr1.close();
					}
				} catch (ParseException e1) {
					Log.e("In Dal",
							"Get List of Expire Docs Msg : " + e1.getMessage());
					;
				}
			}
		}
		cr.close();
		return data;
	}

	/**
	 * Matches documents whose stored expiry string equals expireDocs exactly, so the caller has to
	 * pass the date already formatted as it is stored. No date arithmetic happens here, and each
	 * vehicle is listed once.
	 */
	public ArrayList<HashMap<String, String>> getListOfExpireDocsBefore15Days(
			String expireDocs) {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		ArrayList<Integer> temp = new ArrayList<Integer>();
		// The date is bound as a ? argument, so text such as "05 Mar, 24" with its comma and space
		// is passed as one value.
		String selectQuery = "select * from document where document_exp_date = ? order by document_id desc";
		Cursor cr = myDB.rawQuery(selectQuery, new String[] { String.valueOf(expireDocs) });
		if (cr.getCount() > 0) {
			while (cr.moveToNext()) {
				HashMap<String, String> map;
				Cursor cr1 = myDB
						.rawQuery(
								"select * from vehicles where vehicle_id = "
										+ cr.getInt(cr
												.getColumnIndex("document_vehicle_id")),
								null);
				if (cr1.moveToFirst()) {
					// Same once-per-vehicle check as in the expiry lists, using temp.
					if (!temp.contains(cr.getInt(cr
							.getColumnIndex("document_vehicle_id")))) {
						map = new HashMap<String, String>();
						map.put("vehicle_id", ""
								+ cr1.getInt(cr1.getColumnIndex("vehicle_id")));
						map.put("variant_name", cr1.getString(cr1
								.getColumnIndex("variant_name")));
						map.put("registration_number", cr1.getString(cr1
								.getColumnIndex("registration_number")));
						data.add(map);
						temp.add(cr.getInt(cr
								.getColumnIndex("document_vehicle_id")));
					}

				}
				cr1.close();
			}
		}
		cr.close();
		return data;
	}

	/**
	 * Same exact-string match and once-per-vehicle listing as getListOfExpireDocsBefore15Days; the
	 * two bodies are identical, and only the date the caller passes differs.
	 */
	public ArrayList<HashMap<String, String>> getListOfExpireDocsBefore2Days(
			String expireDocs) {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		ArrayList<Integer> temp = new ArrayList<Integer>();
		String selectQuery = "select * from document where document_exp_date = ? order by document_id desc";
		Cursor cr = myDB.rawQuery(selectQuery, new String[] { String.valueOf(expireDocs) });
		if (cr.getCount() > 0) {
			while (cr.moveToNext()) {
				HashMap<String, String> map;
				Cursor cr1 = myDB
						.rawQuery(
								"select * from vehicles where vehicle_id = "
										+ cr.getInt(cr
												.getColumnIndex("document_vehicle_id")),
								null);
				if (cr1.moveToFirst()) {
					if (!temp.contains(cr.getInt(cr
							.getColumnIndex("document_vehicle_id")))) {
						map = new HashMap<String, String>();
						map.put("vehicle_id", ""
								+ cr1.getInt(cr1.getColumnIndex("vehicle_id")));
						map.put("variant_name", cr1.getString(cr1
								.getColumnIndex("variant_name")));
						map.put("registration_number", cr1.getString(cr1
								.getColumnIndex("registration_number")));
						data.add(map);
						temp.add(cr.getInt(cr
								.getColumnIndex("document_vehicle_id")));
					}

				}
				cr1.close();
			}
		}
		cr.close();
		return data;
	}

	/**
	 * Counts matching documents, not vehicles. Two documents of one vehicle expiring that day give
	 * a count of 2, while the matching list holds one vehicle.
	 */
	public int getCountOfExpireDocsBefore15Days(String expireDocs) {
		String selectQuery = "select * from document where document_exp_date = ? order by document_id desc";
		Cursor cr = myDB.rawQuery(selectQuery, new String[] { String.valueOf(expireDocs) });
		int count = cr.getCount();
		cr.close();
		Log.e("In Dal", "Get Count of Expire Docs Before 15 days : " + count);
		return count;
	}

	/**
	 * Same count as getCountOfExpireDocsBefore15Days; only the log text differs.
	 */
	public int getCountOfExpireDocsBefore2Days(String expireDocs) {

		String selectQuery = "select * from document where document_exp_date = ? order by document_id desc";
		Cursor cr = myDB.rawQuery(selectQuery, new String[] { String.valueOf(expireDocs) });
		int count = cr.getCount();
		cr.close();
		Log.e("In Dal", "Get Count of Expire Docs Before 2 days : " + count);
		return count;
	}

	/**
	 * Reads one accessory row by id into a map. The map is empty when no row matches, and numeric
	 * fields are turned into strings with "" +.
	 */
	public HashMap<String, String> getAccessory(int accessory_id) {

		String selectQuery = "select * from accessories a where a.accessory_id = "
				+ accessory_id;
		Cursor cr = myDB.rawQuery(selectQuery, null);
		HashMap<String, String> map = new HashMap<String, String>();
		if (cr != null && cr.moveToFirst()) {
			map.put("accessory_id",
					""
							+ cr.getInt(cr.getColumnIndex("accessory_id")));
			map.put("accessory_name",
					cr.getString(cr.getColumnIndex("accessory_name")));
			map.put("units", cr.getString(cr.getColumnIndex("units")));
			map.put("accessory_code",
					cr.getString(cr.getColumnIndex("accessory_code")));
			map.put("accessory_image",
					""
							+ cr.getInt(cr.getColumnIndex("accessory_image")));
			map.put("mrp", "" + cr.getInt(cr.getColumnIndex("mrp")));
			map.put("gprice", "" + cr.getInt(cr.getColumnIndex("gprice")));
		}
		return map;
	}

	/**
	 * Reads one category row by id into a map, empty when nothing matches. The order by has no
	 * effect on a single-id match.
	 */
	public HashMap<String, String> selectRowFromCategory(int category_id) {

		HashMap<String, String> formData = new HashMap<String, String>();
		String selectCategoryList = "select * from category where category_id = "
				+ category_id + " order by " + "category_id";
		Cursor c = myDB.rawQuery(selectCategoryList, null);
		if (c != null && c.moveToFirst()) {
			formData.put("category_id",
					c.getString(c.getColumnIndex("category_id")));
			formData.put("category_name",
					c.getString(c.getColumnIndex("category_name")));
			formData.put("description",
					c.getString(c.getColumnIndex("description")));
		}
		return formData;
	}

	/**
	 * Reads one product row by id into a map of strings. image, mrp, gprice, category_id and
	 * pdct_flag go through getInt, so a NULL column becomes "0".
	 */
	public HashMap<String, String> selectRowFromProducts(int product_id) {

		HashMap<String, String> formData = new HashMap<String, String>();
		String selectProductList = "select * from products where product_id = "
				+ product_id;
		Cursor c = myDB.rawQuery(selectProductList, null);
		if (c != null && c.moveToFirst()) {
			formData.put("product_id",
					c.getString(c.getColumnIndex("product_id")));
			formData.put("product_name",
					c.getString(c.getColumnIndex("product_name")));
			formData.put("units", c.getString(c.getColumnIndex("units")));
			formData.put("desc1", c.getString(c.getColumnIndex("desc1")));
			formData.put("desc2", c.getString(c.getColumnIndex("desc2")));
			formData.put("image", "" + c.getInt(c.getColumnIndex("image")));
			formData.put("mrp", "" + c.getInt(c.getColumnIndex("mrp")));
			formData.put("gprice", "" + c.getInt(c.getColumnIndex("gprice")));
			formData.put("product_code",
					c.getString(c.getColumnIndex("product_code")));
			formData.put("category_id",
					"" + c.getInt(c.getColumnIndex("category_id")));
			formData.put("pdct_flag",
					"" + c.getInt(c.getColumnIndex("pdct_flag")));
		}
		return formData;
	}

	/**
	 * Returns every constraint_price row of a product. "price" is read as a string with "" +, so a
	 * NULL price becomes "null", while gprice is read as an int.
	 */
	public ArrayList<HashMap<String, String>> getConstraint(int product_id) {
		ArrayList<HashMap<String, String>> formList = new ArrayList<HashMap<String, String>>();
		String selectProductList = "select * from constraint_price where product_id = "
				+ product_id;
		Cursor c = myDB.rawQuery(selectProductList, null);
		while (c.moveToNext()) {
			HashMap<String, String> formData = new HashMap<String, String>();
			if (c != null) {
				formData.put("constraint_name", c.getString(c
						.getColumnIndex("constraint_name")));
				formData.put("price", ""
						+ c.getString(c.getColumnIndex("price")));
				formData.put("gprice",
						"" + c.getInt(c.getColumnIndex("gprice")));
				formData.put("product_id",
						"" + c.getInt(c.getColumnIndex("product_id")));
				formList.add(formData);
			}
		}
		return formList;
	}

	/**
	 * Lists id and name of the products in one category, in the order the query returns them.
	 */
	public ArrayList<HashMap<String, String>> getListOfProducts(int categoryId) {
		ArrayList<HashMap<String, String>> formList = new ArrayList<HashMap<String, String>>();
		String selectProductList = "select * from products where category_id = "
				+ categoryId + " order by " + "category_id";
		Cursor c = myDB.rawQuery(selectProductList, null);
		while (c.moveToNext()) {
			HashMap<String, String> formData = new HashMap<String, String>();
			if (c != null) {
				formData.put("product_id",
						c.getString(c.getColumnIndex("product_id")));
				formData.put("product_name",
						c.getString(c.getColumnIndex("product_name")));
				formList.add(formData);
			}
		}
		return formList;
	}

	/**
	 * Returns the image column of each products_images row for the product, ordered by _id.
	 */
	public ArrayList<Integer> getListOfProductsImages(int product_id) {

		ArrayList<Integer> formData = new ArrayList<Integer>();
		String selectProductList = "select * from products_images where product_id = "
				+ product_id + " order by " + "_id";
		Cursor c = myDB.rawQuery(selectProductList, null);
		while (c.moveToNext()) {
			formData.add(c.getInt(c.getColumnIndex("image")));
		}
		return formData;
	}

	/**
	 * Same as getListOfProductsImages but reads montag_images.
	 */
	public ArrayList<Integer> getListOfMontagImages(int product_id) {

		ArrayList<Integer> formData = new ArrayList<Integer>();
		String selectProductList = "select * from montag_images where product_id = "
				+ product_id + " order by " + "_id";
		Cursor c = myDB.rawQuery(selectProductList, null);
		while (c.moveToNext()) {
			formData.add(c.getInt(c.getColumnIndex("image")));
		}
		return formData;
	}

	/**
	 * Image values of every project_images row, ordered by _id, with no filter.
	 */
	public ArrayList<Integer> getListOfProjectImages() {

		ArrayList<Integer> formData = new ArrayList<Integer>();
		String selectProductList = "select * from project_images order by _id";
		Cursor c = myDB.rawQuery(selectProductList, null);
		while (c.moveToNext()) {
			formData.add(c.getInt(c.getColumnIndex("image")));
		}
		return formData;
	}

	/**
	 * Empties all three tables in the order vehicles, document, document_photos. Only the value
	 * returned by the last delete, on document_photos, reaches the caller.
	 */
	public long deleteData() {
		myDB.delete("vehicles", null, null);
		myDB.delete("document", null, null);
		return myDB.delete("document_photos", null, null);
	}

	/**
	 * Removes every row from cart.
	 */
	public long deleteCart() {
		return myDB.delete("cart", null, null);
	}
	/**
	 * Sets the quantity of one cart row. The return value is the number of rows updated, so 0
	 * means no row has that cart_id.
	 */
	public long updateCart(int cart_id, float newQuantity) {

		ContentValues cv = new ContentValues();
		cv.put("quantity", newQuantity);
		long rowInserted = myDB.update("cart", cv, "cart_id="
				+ cart_id, null);

		return rowInserted;

	}

}
