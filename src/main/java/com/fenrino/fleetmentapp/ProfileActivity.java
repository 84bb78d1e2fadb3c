/*
 * Lets the user edit their profile and send it to the server. onCreate fills the form from the
 * intent's name and from shared preferences. The submit click checks the name and email and, when
 * online, starts UpdateProfileTask with seven strings in a fixed order. doInBackground posts them
 * as a form-encoded body and returns the raw reply, or an empty string on failure. onPostExecute
 * parses that reply as JSON and, on code 100, writes the submitted field values back to shared
 * preferences and opens MainActivity, so those fields must still hold what was sent.
 */
package com.fenrino.fleetmentapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Set from the form on each submit click and read again in onPostExecute, which saves them
     * after the server accepts the update.
     */
    String name, mobileNumber, alternateMobileNumber, emailAddress, businessType, address;
    /**
     * Reset to true on every click; each failed check clears it, and all checks run, so more than
     * one snackbar can be requested in a single click.
     */
    boolean isValid;
    EditText nameET, mobileNumberET, alternateMobileNumberET, emailAddressET, businessTypeET, addressET;
    Button submitDetails;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of UpdateProfileTask.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Intent intent = getIntent();
        if (intent != null) {
            name = intent.getStringExtra("name");
            // The mobile number comes from shared preferences rather than the intent, and is only
            // read when an intent is present.
            mobileNumber = Config.getSharedPreferences(this, "mobileNumber");
        }
        nameET = (EditText) findViewById(R.id.nameET);
        mobileNumberET = (EditText) findViewById(R.id.mobileNumberET);
        alternateMobileNumberET = (EditText) findViewById(R.id.alternateMobileNumberET);
        emailAddressET = (EditText) findViewById(R.id.emailAddressET);
        businessTypeET = (EditText) findViewById(R.id.businessTypeET);
        addressET = (EditText) findViewById(R.id.addressET);

        nameET.setText(name);
        mobileNumberET.setText(mobileNumber);
        emailAddressET.setText(Config.getSharedPreferences(ProfileActivity.this, "user_email"));
        businessTypeET.setText(Config.getSharedPreferences(ProfileActivity.this, "user_business_type"));
        addressET.setText(Config.getSharedPreferences(ProfileActivity.this, "user_address"));
        // Read from the same "user_cono2" key that a successful update writes to.
        alternateMobileNumberET.setText(Config.getSharedPreferences(ProfileActivity.this, "user_cono2"));

        submitDetails = (Button) findViewById(R.id.submitDetails);
        submitDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isValid = true;
                name = nameET.getText().toString();
                mobileNumber = mobileNumberET.getText().toString();
                alternateMobileNumber = alternateMobileNumberET.getText().toString();
                emailAddress = emailAddressET.getText().toString();
                businessType = businessTypeET.getText().toString();
                address = addressET.getText().toString();
                if (name.equalsIgnoreCase("")) {
                    isValid = false;
                    Config.showSnackBar(ProfileActivity.this, "Name cannot be Empty");
                }
                if (emailAddress.equalsIgnoreCase("")) {
                    isValid = false;
                    Config.showSnackBar(ProfileActivity.this, "Email Address cannot be Empty");
                }
                if (!emailAddress.equalsIgnoreCase("")) {
                    Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
                    Matcher matcher = pattern.matcher(emailAddress);
                    if (!matcher.matches()) {
                        isValid = false;
                        Config.showSnackBar(ProfileActivity.this, "Invalid Email Id");
                    }
                }
                if (isValid) {
                    if (Config.isConnectingToInternet(ProfileActivity.this)) {
                        // The order of these arguments is fixed: doInBackground sends params[0] to
                        // params[6] as user_name, contact_no2, email, business_type, address,
                        // user_id and is_registered.
                        new UpdateProfileTask().execute(name, alternateMobileNumber, emailAddress, businessType, address,
                                Config.getSharedPreferences(ProfileActivity.this, "user_id"),
                                Config.getSharedPreferences(ProfileActivity.this, "is_registered"));
                    } else {
                        // As the Actions in this Activity need internet connection thus if, device not connected to internet they are alerted that internet connection is required
                        Config.showAlertForInternet(ProfileActivity.this);
                    }
                }
            }
        });
    }

    class UpdateProfileTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(ProfileActivity.this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty if the request fails or returns a non-200 status; onPostExecute then
            // fails to parse it and shows the generic error.
            String result = "";
            try {
                String link = "https://api.example/fleetment/api/update_profile.php";
                URL url = new URL(link);
                Log.e("URL", "URL is : " + url);
                // Opening Connection
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // Output must be enabled before connect so that the request body can be written
                // afterwards.
                conn.setDoOutput(true);
                conn.connect();

                // The builder is used only to encode the form body; getEncodedQuery yields text
                // like "user_name=...&contact_no2=..." with each value percent-encoded.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("user_name", params[0])
                        .appendQueryParameter("contact_no2", params[1])
                        .appendQueryParameter("email", params[2])
                        .appendQueryParameter("business_type", params[3])
                        .appendQueryParameter("address", params[4])
                        .appendQueryParameter("user_id", params[5])
                        .appendQueryParameter("is_registered", params[6]);
                String query = builder.build().getEncodedQuery();
                Log.e("Query", "Value is : " + query);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                // The body must be completely written and closed before getResponseCode, which
                // sends the request and waits for the reply.
                writer.close();
                os.close();
                // Only a 200 reply has its body read, joined line by line without separators.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Reading response of server in a buffer reader
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    String line;
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                } else {
                    result = "";
                }
                // Runs only when no exception was thrown, because it is inside the try block.
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception ", "Message is : " + e.getMessage());
            }

            Log.e("Response", "Value is : " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Closing the progress dialog box from the screen
                pd.dismiss();
                // Creating a new JSONOBject with the result data
                JSONObject jsonObject = new JSONObject(s);
                // Getting the code from the result JSONobject using the respective Key
                int code = jsonObject.getInt("code");
                // Code 100 is treated as success; it needs no "message" key, while any other code
                // reads "message" to show it.
                if (code == 100) {
                    // Keeping the sent details, so that the profile opens with them next time
                    Config.saveSharedPreferences(ProfileActivity.this, "name", name);
                    Config.saveSharedPreferences(ProfileActivity.this, "user_email", emailAddress);
                    Config.saveSharedPreferences(ProfileActivity.this, "user_business_type", businessType);
                    Config.saveSharedPreferences(ProfileActivity.this, "user_address", address);
                    Config.saveSharedPreferences(ProfileActivity.this, "user_cono2", alternateMobileNumber);
                    // Navigating the user to next page
                    Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    // If the Code is not Success then the server message is shown to the user
                    String message = jsonObject.getString("message");
                    Config.showSnackBar(ProfileActivity.this, message);
                }
            } catch (Exception e) {
                // Exceptions are logged so that onPostExecute does not crash
                Log.e("Exception", "Exception: " + e.getMessage());
                // Also reached when the reply is empty or not valid JSON, or when "message" is
                // missing on a non-success code.
                Config.showSnackBar(ProfileActivity.this, "Something went wrong, please try again");
            }
        }
    }
}
