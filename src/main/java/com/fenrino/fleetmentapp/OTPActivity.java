/*
 * Registers a phone user in two steps on one screen. The submit button checks the name and number,
 * then GCMToken fetches a push token and chains into OTPTask, which posts the details to the
 * backend and stores the returned code and profile fields. The tasks share the activity's fields:
 * GCMToken opens the progress dialog pd and OTPTask dismisses it, and name, mobileNumber and
 * device_id must be set before the chain starts. Verifying compares the typed code with the otp
 * field and routes to the profile or main screen depending on is_registered.
 */
package com.fenrino.fleetmentapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OTPActivity extends AppCompatActivity {

    /**
     * Only one panel is meant to be visible at a time; the entry panel is swapped for the OTP
     * panel only after a fully parsed server reply.
     */
    LinearLayout otpLayout,registerLayout;

    EditText nameET,mobileNumberET,otpET;
    Button submitOtp,verifyOtp;
    /**
     * Code from the server as text; it stays null until OTPTask parses a reply, so verifying
     * before then always reports an invalid OTP, because equalsIgnoreCase(null) returns false.
     */
    String otp;
    TextView resendOtp;
    boolean isValid;
    String name,mobileNumber,otpEntered;
    /**
     * Set from the reply: 1 makes OTPTask read and store four extra profile fields, 0 sends the
     * user to ProfileActivity after verification, and any other value goes to MainActivity.
     */
    int is_registered;
    TextView editDetails;

    /**
     * Created in GCMToken.onPreExecute and dismissed in OTPTask.onPostExecute, so one
     * non-cancelable dialog spans both network steps.
     */
    ProgressDialog pd;

    /**
     * device_type is always sent as "0"; device_id is read again from TelephonyManager on every
     * submit or resend, just before the chain starts.
     */
    String push_id,device_type="0",device_id="";
    String user_email,user_business_type,user_address,user_cono2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        otpLayout = (LinearLayout)findViewById(R.id.otpLayout);
        registerLayout = (LinearLayout)findViewById(R.id.registerLayout);

        nameET = (EditText)findViewById(R.id.nameET);
        editDetails = (TextView)findViewById(R.id.editDetails);
        resendOtp = (TextView)findViewById(R.id.resendOtp);
        mobileNumberET = (EditText)findViewById(R.id.mobileNumberET);
        otpET = (EditText)findViewById(R.id.otpET);

        submitOtp = (Button)findViewById(R.id.submitOtp);
        verifyOtp = (Button)findViewById(R.id.verifyOtp);

        // Reruns the whole token-and-request chain with the name and number captured by the last
        // submit, since the text fields are not read again here.
        resendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                device_id = telephonyManager.getDeviceId();

                // Both checks must pass; if either fails, only the connectivity alert is shown,
                // even when Play Services was the cause.
                if (Config.isConnectingToInternet(OTPActivity.this) && Config.checkPlayServices(OTPActivity.this)){
                    new GCMToken().execute();
                }else{
                    Config.showAlertForInternet(OTPActivity.this);
                }
            }
        });

        // Returns to the entry form without clearing otp, so the earlier code still verifies until
        // a new reply replaces it.
        editDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otpLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.VISIBLE);
            }
        });

        submitOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isValid = true;
                name = nameET.getText().toString();
                mobileNumber = mobileNumberET.getText().toString();

                // Each check runs on its own, so one tap can post several snackbars, and any
                // failure leaves isValid false.
                if(name.equalsIgnoreCase("")){
                    isValid = false;
                    Config.showSnackBar(OTPActivity.this,"Name cannot be Empty");
                }
                if(mobileNumber.equalsIgnoreCase("")){
                    isValid = false;
                    Config.showSnackBar(OTPActivity.this,"Number cannot be empty");
                }else{
                    // Accepts only 9 to 15 characters made of digits, '-' or '+'; "+91-98765" (9
                    // chars) passes, while "12345678" (8 chars) and "98 7654 3210" (has spaces)
                    // fail.
                    Pattern p = Pattern.compile("^[0-9\\-\\+]{9,15}$");
                    Matcher m = p.matcher(mobileNumber);
                    if (!m.matches()){
                        isValid = false;
                        Config.showSnackBar(OTPActivity.this, "Invalid Phone Number");
                    }
                }
                if(isValid == true){
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    device_id = telephonyManager.getDeviceId();

                    if (Config.isConnectingToInternet(OTPActivity.this) && Config.checkPlayServices(OTPActivity.this)){
                        // GCMToken runs asynchronously, so the push_id assignment below happens
                        // first; its onPostExecute later sets push_id again from preferences
                        // before sending.
                        new GCMToken().execute();
                        push_id = "";
                    }else{
                        Config.showAlertForInternet(OTPActivity.this);
                    }
                }
            }
        });

        verifyOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isValid = true;
                otpEntered = otpET.getText().toString();

                // An empty entry also fails the comparison below, so both messages are posted.
                if(otpEntered.equalsIgnoreCase("")){
                    isValid = false;
                    Config.showSnackBar(OTPActivity.this,"OTP cannot be Empty");
                }
                if(!otpEntered.equalsIgnoreCase(otp)){
                    isValid = false;
                    Config.showSnackBar(OTPActivity.this,"Invalid OTP");
                }

                if(isValid == true){
                    Config.showSnackBar(OTPActivity.this,"Successfully Verified");
                    // Persists isVerified and is_registered for other screens; is_registered
                    // repeats the value OTPTask already saved.
                    Config.saveSharedPreferences(OTPActivity.this,"isVerified","1");
                    Config.saveSharedPreferences(OTPActivity.this,"is_registered",""+is_registered);

                    // finish() only marks this activity to close, so the following startActivity
                    // still runs, and Back will not return here.
                    if(is_registered == 0){
                        finish();
                        Intent profileIntent = new Intent(OTPActivity.this,ProfileActivity.class);
                        profileIntent.putExtra("name",name);
                        startActivity(profileIntent);
                    }else{
                        finish();
                        Intent mainIntent = new Intent(OTPActivity.this,MainActivity.class);
                        startActivity(mainIntent);
                    }
                }
            }
        });
    }

    /**
     * Sends the registration details and reads the reply; arguments must come in the order name,
     * contact number, device id, device type, push id, matching params[0] to params[4].
     */
    class OTPTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Stays empty when the status is not 200 or an exception is thrown; the JSON parse in
            // onPostExecute then fails and shows the retry message.
            String response = "";
            try {
                String link = "https://backend.example/fleetment/api/otp.php";
                URL url = new URL(link);
                Log.e("URL", "URL is : "+url);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();


                // appendQueryParameter percent-encodes each value, so a '+' in the number travels
                // as %2B, and getEncodedQuery gives "user_name=...&contact_no=..." with no leading
                // '?', ready to write as the POST body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("user_name", params[0])
                        .appendQueryParameter("contact_no", params[1])
                        .appendQueryParameter("device_id", params[2])
                        .appendQueryParameter("device_type", params[3])
                        .appendQueryParameter("user_push_id", params[4]);
                String query = builder.build().getEncodedQuery();
                Log.e("Query", "Value is : "+query);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();


                // Only an HTTP 200 body is read, and its lines are joined with no separators.
                int responseCode=conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line;
                    while ((line=br.readLine()) != null) {
                        response+=line;
                    }
                    br.close();
                }
                else {
                    response="";

                }
                conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception ","Message is : "+e.getMessage());
            }

            // The response carries the OTP, so only its length is logged
            Log.e("Response", "Length is : "+response.length());
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // Dismissed before parsing, so the dialog closes even when the reply cannot be
                // parsed.
                pd.dismiss();

                JSONObject jsonObject = new JSONObject(result);
                // A numeric otp such as 4821 becomes "4821". otp and is_registered are set and
                // saved before "code" and "user_id" are read, so if either is missing they keep
                // their new values, but the OTP panel is not shown.
                otp = jsonObject.getInt("otp")+"";
                is_registered = jsonObject.getInt("is_registered");

                Config.saveSharedPreferences(OTPActivity.this,"is_registered",is_registered+"");
                Config.saveSharedPreferences(OTPActivity.this,"name",name+"");
                Config.saveSharedPreferences(OTPActivity.this,"mobileNumber",mobileNumber+"");

                // Fails the parse when "code" is missing
                jsonObject.getInt("code");
                String user_id = jsonObject.getString("user_id");

                // Only when the value is 1 are the four profile fields required; if any is
                // missing, the exception skips saving user_id and the panel switch.
                if(is_registered == 1){
                    user_email = jsonObject.getString("user_email");
                    user_business_type = jsonObject.getString("user_business_type");
                    user_address = jsonObject.getString("user_address");
                    user_cono2 = jsonObject.getString("user_cono2");

                    Config.saveSharedPreferences(OTPActivity.this,"user_name",name+"");
                    Config.saveSharedPreferences(OTPActivity.this,"user_mobile",mobileNumber+"");
                    Config.saveSharedPreferences(OTPActivity.this,"user_email",user_email+"");
                    Config.saveSharedPreferences(OTPActivity.this,"user_business_type",user_business_type+"");
                    Config.saveSharedPreferences(OTPActivity.this,"user_address",user_address+"");
                    Config.saveSharedPreferences(OTPActivity.this,"user_cono2",user_cono2+"");
                }
                // Saved for every fully parsed reply, whatever the is_registered value.
                Config.saveSharedPreferences(OTPActivity.this,"user_id",user_id+"");

                otpLayout.setVisibility(View.VISIBLE);
                registerLayout.setVisibility(View.GONE);
            }catch (Exception e){
                Log.e("Exception","Exception: "+e.getMessage());
                Config.showSnackBar(OTPActivity.this,"Something went wrong, please try again");
            }
        }
    }

    /**
     * Fetches a push token, stores it under "gcmId", then starts OTPTask; this is the only place
     * OTPTask is started, so every submit or resend fetches a token first.
     */
    class GCMToken extends AsyncTask<Void,Void,String>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd = new ProgressDialog(OTPActivity.this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String token = "";
            try
            {
                InstanceID instanceID = InstanceID.getInstance(OTPActivity.this);
                // Blocks on the background thread; on IOException the token stays "", and that
                // empty string is what gets stored and sent.
                token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE,
                        null);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return token;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            //Check and store GCM Id in SharedPreferences
            if(Config.getSharedPreferences(OTPActivity.this, "gcmId") == null){
                Config.saveSharedPreferences(OTPActivity.this, "gcmId", s);
            }else{
                if(!Config.getSharedPreferences(OTPActivity.this, "gcmId").equalsIgnoreCase(s)){
                    Config.saveSharedPreferences(OTPActivity.this, "gcmId", s);
                }
            }

            Log.e("GCM Id in Login","GCM Id is: "+s);

            // Reads the token back from preferences instead of using s, then starts the request
            // with the fields captured at submit time.
            push_id = Config.getSharedPreferences(OTPActivity.this, "gcmId");
            new OTPTask().execute(name,mobileNumber,device_id,device_type,push_id);
        }
    }
}
