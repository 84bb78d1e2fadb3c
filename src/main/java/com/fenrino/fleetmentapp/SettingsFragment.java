/*
 * Shows eight on/off switches and two contact-number fields, sets each switch from the value
 * stored under its key ("switch1" to "switch8"), and on the update button saves the switch states
 * and sends the numbers to a server. Switch states are stored as the strings "1" and "0":
 * onCreateView parses them into the isChecked fields, and the click handler writes them back from
 * the current switch positions. The contact numbers are not stored locally; they go to UpdateTask
 * together with the stored "user_id", but only when the connectivity check passes. UpdateTask
 * posts them off the main thread and shows the server's message in a toast, creating the progress
 * dialog in onPreExecute and dismissing it in onPostExecute through the shared pd field.
 */
package com.fenrino.fleetmentapp;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SettingsFragment extends Fragment{

	Switch switch1,switch2,switch3,switch4,switch5,switch6,switch7,switch8;
	/**
	 * Each switch is mirrored here as 1 (on) or 0 (off), the form that is saved and read back, so
	 * switchN and isCheckedN stay paired by number.
	 */
	int isChecked1 = 0,isChecked2 = 0,isChecked3 = 0,isChecked4 = 0,isChecked5 = 0,
			isChecked6 = 0,isChecked7 = 0,isChecked8 = 0;
	EditText contactNumber1,contactNumber2;
	/**
	 * Text taken from the two fields at click time; these become the task's first two parameters.
	 */
	String number1 = "",number2 = "";
	/**
	 * Shared between UpdateTask's pre- and post-execute steps; each update creates a new dialog
	 * here.
	 */
	ProgressDialog pd;
	Button updateBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		// The switches are looked up before the stored values are applied, because the blocks
		// below call setChecked on them.
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		switch1 = (Switch)rootView.findViewById(R.id.switch1);
		switch2 = (Switch)rootView.findViewById(R.id.switch2);
		switch3 = (Switch)rootView.findViewById(R.id.switch3);
		switch4 = (Switch)rootView.findViewById(R.id.switch4);
		switch5 = (Switch)rootView.findViewById(R.id.switch5);
		switch6 = (Switch)rootView.findViewById(R.id.switch6);
		switch7 = (Switch)rootView.findViewById(R.id.switch7);
		switch8 = (Switch)rootView.findViewById(R.id.switch8);

		// A switch keeps its layout default when the lookup returns null. parseInt needs an
		// integer string, as the click handler writes; "1" turns the switch on and any other
		// number, such as "0", turns it off.
		if(Config.getSharedPreferences(getActivity(),"switch1") != null){
			isChecked1 = Integer.parseInt(Config.getSharedPreferences(getActivity(),"switch1"));
			if(isChecked1 == 1){
				switch1.setChecked(true);
			}else{
				switch1.setChecked(false);
			}
		}

		if(Config.getSharedPreferences(getActivity(),"switch2") != null){
			isChecked2 = Integer.parseInt(Config.getSharedPreferences(getActivity(),"switch2"));
			if(isChecked2 == 1){
				switch2.setChecked(true);
			}else{
				switch2.setChecked(false);
			}
		}

		if(Config.getSharedPreferences(getActivity(),"switch3") != null){
			isChecked3 = Integer.parseInt(Config.getSharedPreferences(getActivity(),"switch3"));
			if(isChecked3 == 1){
				switch3.setChecked(true);
			}else{
				switch3.setChecked(false);
			}
		}

		if(Config.getSharedPreferences(getActivity(),"switch4") != null){
			isChecked4 = Integer.parseInt(Config.getSharedPreferences(getActivity(),"switch4"));
			if(isChecked4 == 1){
				switch4.setChecked(true);
			}else{
				switch4.setChecked(false);
			}
		}

		if(Config.getSharedPreferences(getActivity(),"switch5") != null){
			isChecked5 = Integer.parseInt(Config.getSharedPreferences(getActivity(),"switch5"));
			if(isChecked5 == 1){
				switch5.setChecked(true);
			}else{
				switch5.setChecked(false);
			}
		}

		if(Config.getSharedPreferences(getActivity(),"switch6") != null){
			isChecked6 = Integer.parseInt(Config.getSharedPreferences(getActivity(),"switch6"));
			if(isChecked6 == 1){
				switch6.setChecked(true);
			}else{
				switch6.setChecked(false);
			}
		}

		if(Config.getSharedPreferences(getActivity(),"switch7") != null){
			isChecked7 = Integer.parseInt(Config.getSharedPreferences(getActivity(),"switch7"));
			if(isChecked7 == 1){
				switch7.setChecked(true);
			}else{
				switch7.setChecked(false);
			}
		}

		if(Config.getSharedPreferences(getActivity(),"switch8") != null){
			isChecked8 = Integer.parseInt(Config.getSharedPreferences(getActivity(),"switch8"));
			if(isChecked8 == 1){
				switch8.setChecked(true);
			}else{
				switch8.setChecked(false);
			}
		}

		contactNumber1 = (EditText)rootView.findViewById(R.id.contactNumber1);
		contactNumber2 = (EditText)rootView.findViewById(R.id.contactNumber2);

		updateBtn = (Button)rootView.findViewById(R.id.updateBtn);

		// Each tap reads all eight switches again, so the saved state matches the screen rather
		// than the values loaded at creation.
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				number1 = contactNumber1.getText().toString();
				number2 = contactNumber2.getText().toString();

				if(switch1.isChecked()){
					isChecked1 = 1;
				}else{
					isChecked1 = 0;
				}

				if(switch2.isChecked()){
					isChecked2 = 1;
				}else{
					isChecked2 = 0;
				}

				if(switch3.isChecked()){
					isChecked3 = 1;
				}else{
					isChecked3 = 0;
				}

				if(switch4.isChecked()){
					isChecked4 = 1;
				}else{
					isChecked4 = 0;
				}

				if(switch5.isChecked()){
					isChecked5 = 1;
				}else{
					isChecked5 = 0;
				}

				if(switch6.isChecked()){
					isChecked6 = 1;
				}else{
					isChecked6 = 0;
				}

				if(switch7.isChecked()){
					isChecked7 = 1;
				}else{
					isChecked7 = 0;
				}

				if(switch8.isChecked()){
					isChecked8 = 1;
				}else{
					isChecked8 = 0;
				}

				// Values are saved as strings because the read side parses them with
				// Integer.parseInt; for example, isChecked3 = 1 is stored as "1". Saving comes
				// before the network check, so switch changes are kept even when offline.
				Config.saveSharedPreferences(getActivity(),"switch1",""+isChecked1);
				Config.saveSharedPreferences(getActivity(),"switch2",""+isChecked2);
				Config.saveSharedPreferences(getActivity(),"switch3",""+isChecked3);
				Config.saveSharedPreferences(getActivity(),"switch4",""+isChecked4);
				Config.saveSharedPreferences(getActivity(),"switch5",""+isChecked5);
				Config.saveSharedPreferences(getActivity(),"switch6",""+isChecked6);
				Config.saveSharedPreferences(getActivity(),"switch7",""+isChecked7);
				Config.saveSharedPreferences(getActivity(),"switch8",""+isChecked8);

				if(Config.isConnectingToInternet(getActivity())){
					// Argument order matters: doInBackground reads params[0] and params[1] as the
					// numbers and params[2] as the user id.
					new UpdateTask().execute(number1,number2,Config.getSharedPreferences(getActivity(),"user_id"));
				}else{
					Config.showAlertForInternet(getActivity());
				}
			}
		});

		return rootView;
	}

	/**
	 * Runs one update request: the dialog on the UI thread, the HTTP POST in the background, and
	 * the reply handled back on the UI thread.
	 */
	class UpdateTask extends AsyncTask<String,Void,String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog can't be cancelled, so it blocks input until onPostExecute dismisses it.
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {

			String result = "";

			try {
				String link = "https://fleet-server.example/fleetment/api/additional.php";

				URL url = new URL(link);

				Log.e("URL","URL is : "+url);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.connect();

				// Form-encodes the fields; for example, user_id 7 with numbers 555 and 666 gives
				// user_id=7&number1=555&number2=666.
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("user_id",params[2])
						.appendQueryParameter("number1",params[0])
						.appendQueryParameter("number2",params[1]);

				String query = builder.build().getEncodedQuery();

				Log.e("Query","Value is : "+query);

				OutputStream os = conn.getOutputStream();
				// The body is written as UTF-8, and closing the writer ends the request body
				// before the response code is read.
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				int responseCode = conn.getResponseCode();

				// Only a 200 reply is read; its lines are joined without separators, so a JSON
				// body split over lines still parses as one string. Any other status leaves result
				// empty.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String line;
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					while ((line=br.readLine()) != null) {
						result+=line;
					}
					br.close();
				}
				else {
					result = "";
				}
				conn.disconnect();
			} catch (Exception e) {
				// A failure at any step is logged here, and whatever result holds at that point,
				// empty or partly read, is returned.
				e.printStackTrace();
				Log.e("Exception ","Message is : "+e.getMessage());
			}

			Log.e("Response","Value is : "+result);

			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			try{
				// The dialog is dismissed first, so it closes even when parsing below throws.
				pd.dismiss();
				// An empty or non-JSON reply throws here, and the catch shows the generic retry
				// toast instead.
				JSONObject jsonObject = new JSONObject(s);

				// The reply must contain "code" as an integer string and a "message"; a missing
				// key or a non-numeric code also ends in the catch.
				Integer.parseInt(jsonObject.getString("code"));
				String message = jsonObject.getString("message");

				Toast.makeText(getActivity(),""+message,Toast.LENGTH_SHORT).show();

			}catch(Exception ex){
				Log.e("Exception","Exception: "+ex.getMessage());
				Toast.makeText(getActivity(),"Something went wrong, please try again",Toast.LENGTH_SHORT).show();
			}
		}
	}
}
