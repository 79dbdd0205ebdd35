/*
 * Shows the user's profile settings and lets the user edit them, change the profile picture, log
 * out, or go through a two-step delete confirmation. onCreate starts an asynchronous profile
 * fetch, then wires up the focus and click listeners. When the fetch succeeds, the response is
 * stored in profile and the fields are filled by setData. Leaving any of the three text fields,
 * and every gender tap, calls save, which sends the whole current form as a list of name/value
 * settings in a single PUT. genderSelection is the state shared by setData, setGenderSelection and
 * save. A picked image is previewed at once and then uploaded by uploadImage, whose success sets
 * flags on the shared dataSingleton.
 */
package com.eldevex.envy.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.data.JsonHandler;
import com.eldevex.envy.models.UserEntity;
import com.eldevex.envy.singleton.dataSingleton;
import com.eldevex.envy.utils.AppPrefs;
import com.eldevex.envy.utils.GlideHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettings extends CustomFontActivity implements IPickResult, View.OnClickListener, IPickCancel {

    /**
     * Holds the last successful GET response and stays null until it arrives. setData reads from
     * it.
     */
    JSONObject profile;
    /**
     * 0 highlights gender1 and saves "Male", 1 highlights gender2 and saves "Female", 2 highlights
     * gender3 and saves an empty gender value.
     */
    int genderSelection = 0;

    @Override
    protected String customNavbarText()
    {
        return "SETTINGS";
    }

    @Override
    protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour()
    {
        return TOP_NAVBAR_BEHAVIOUR.BACK;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_settings);

        // The response comes back later through a callback. setData looks up its views by id
        // itself, so it does not depend on the field assignments below.
        getProfile(true);

        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);


        // When the name field loses focus, the whole form is saved and its label returns to
        // "EDIT". setData sets text without changing focus, so loading does not trigger a save.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                TextView t = (TextView) findViewById(R.id.edit1);
                if (!hasFocus)
                {
                    save();
                    t.setText("EDIT");
                }
                else
                {
                    t.setText("DONE");
                }

            }
        });

        //EMAIL
        email.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                TextView t = (TextView) findViewById(R.id.edit2);
                if (!hasFocus)
                {
                    save();
                    t.setText("EDIT");
                }
                else
                {
                    t.setText("DONE");
                }

            }
        });

        //PASSWORD
        password.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                TextView t = (TextView) findViewById(R.id.edit3);
                if (!hasFocus)
                {
                    save();
                    t.setText("EDIT");
                }
                else
                {
                    t.setText("DONE");
                }

            }
        });

        // All three labels go to onClick(View) below, which maps each label to its field.
        findViewById(R.id.edit1).setOnClickListener(this);
        findViewById(R.id.edit2).setOnClickListener(this);
        findViewById(R.id.edit3).setOnClickListener(this);

        // Shows the app's versionName. If the package lookup fails, the stack trace is printed and
        // the version text keeps its layout value.
        PackageInfo pInfo = null;
        try
        {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            String version = pInfo.versionName;

            TextView versionText = (TextView) findViewById(R.id.version);
            versionText.setText("Version: " + version);

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }


        // Every gender tap updates the selection and saves right away through
        // setGenderSelection(true).
        findViewById(R.id.gender1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                genderSelection = 0;

                setGenderSelection(true);

            }
        });

        findViewById(R.id.gender2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                genderSelection = 1;
                setGenderSelection(true);

            }
        });

        // Opens the image picker with default setup. Cancelling reaches onCancelClick, and a
        // picked image is handled by onPickResult, which this activity implements.
        findViewById(R.id.imagechange).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                PickImageDialog d = PickImageDialog.build(new PickSetup());
                d.setOnPickCancel(ProfileSettings.this).show(ProfileSettings.this);

            }
        });

        findViewById(R.id.gender3).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                genderSelection = 2;

                setGenderSelection(true);

            }
        });


        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                logoutUser();
            }
        });

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                deleteUser();
            }
        });

	}

    /**
     * Assigned in onCreate, then used by onClick and the focus listeners.
     */
    EditText name;
    EditText email;
    EditText password;

    /**
     * For a label that is already focused, only hideKeyboard is called here. Saving is left to the
     * focus listener, which runs when the field loses focus. For an unfocused field, the keyboard
     * is shown and the field takes focus.
     */
    @Override
    public void onClick(View view) {

        EditText t = null;

        switch (view.getId())
        {
            case R.id.edit1: {
                t = name;
            }
            break;

            case R.id.edit2: {
                t = email;
            }
            break;

            case R.id.edit3: {
                t = password;
            }
            break;

        }

        // t stays null for any other view id, and then nothing happens.
        if (t != null)
        {
            if (t.hasFocus())
            {
                hideKeyboard();
            }
            else
            {
                showKeyboard();
                t.requestFocus();
            }
        }



    }



    /**
     * First of two confirmations. setCancelable(false) keeps back and outside taps from dismissing
     * it, and Cancel just closes the dialog.
     */
    private void deleteUser ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettings.this);
        builder.setMessage("Are you sure you want to delete your account?")
                .setCancelable(false)
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}

                })
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteUserConfirm();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Second confirmation. Its positive button runs the same AppPrefs.logout and goHome as the
     * logout dialog.
     */
    private void deleteUserConfirm ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettings.this);
        builder.setMessage("Your account and all posts will be permanently deleted.  Are you sure?")
                .setCancelable(false)
                .setNeutralButton("No, Go Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }

                })
                .setPositiveButton("Delete Account", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //logout
                        AppPrefs.logout(ProfileSettings.this);
                        goHome ();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * CLEAR_TASK together with NEW_TASK replaces the whole back stack with MainActivity, so
     * pressing back cannot return to this screen.
     */
    void goHome()
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }




    private void logoutUser ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettings.this);
        builder.setMessage("Are you sure you want to log out?")
                .setCancelable(false)
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }

                })
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //logout
                        AppPrefs.logout(ProfileSettings.this);
                        goHome ();
                    }
                });

        // The button colors are set after show(), because AlertDialog.getButton returns its
        // buttons only once the dialog has been shown.
        final AlertDialog alert = builder.create();
        alert.show();

        alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.blue));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));

    }

    /**
     * On failure nothing is shown, and the fields keep their layout values.
     */
    private void getProfile(boolean showSpinner)
    {

        RequestParams params;

        params = new RequestParams();

        HTTPClient.get(ProfileSettings.this, HTTPClient.API_SAVE_PROFILE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                profile = response;
                setData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });

    }

    /**
     * Fills the form from profile. The password is only given a masked hint, and the photo comes
     * from the locally stored UserEntity, with the pizza drawable as the placeholder. A missing
     * key throws a JSONException and skips the remaining steps.
     */
    void setData()
    {

        try
        {


            ImageView image = (ImageView)findViewById(R.id.image);

            ((TextView)findViewById(R.id.email)).setText(profile.getString("email"));
            ((TextView)findViewById(R.id.name)).setText(profile.getString("displayName"));
            ((TextView)findViewById(R.id.password)).setHint("******");

            UserEntity user = AppPrefs.getUserProfile(this);

            if (user != null)
            {
                GlideHelper.loadProfileImage(user.getProfileImageUrl(), image, R.drawable.pizza);
            }

            JSONObject setting = profile.getJSONObject("preferences");

            // For example, "Female" or "female" gives 1, "Male" gives 0, and "" or any other value
            // gives 2.
            String g = setting.getString("gender");

            // "female" contains "male", so it has to be checked first
            if (g.toLowerCase().contains("female"))
            {
                genderSelection = 1;

            }
            else if (g.toLowerCase().contains("male"))
            {
                genderSelection = 0;
            }
            else
            {
                genderSelection = 2;
            }

            // Passing false highlights the loaded value without sending it back to the server.
            setGenderSelection(false);


        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }




    /**
     * Shows a message with a single OK button. Its color is set after show() for the same reason
     * as in logoutUser.
     */
    @Override
    public void simpleDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettings.this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }

                });

        final AlertDialog alert = builder.create();
        alert.show();

        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.blue));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));

    }

    /**
     * Sends the form as {"settings": [{"name": ..., "value": ...}, ...]}. Empty name, email or
     * password fields are left out, while gender and radius are always sent. For example, name
     * "abc" with empty email and password and selection 1 sends name "abc", gender "Female" and
     * radius "50".
     */
    void save ()
    {
        String e = ((TextView)findViewById(R.id.email)).getText().toString();
        String p = ((TextView)findViewById(R.id.password)).getText().toString();
        String n = ((TextView)findViewById(R.id.name)).getText().toString();
        String g = "";


        // Selection 2, or any other value, leaves g as "", so the gender entry is sent with an
        // empty value.
        if (genderSelection == 1)
            g = "Female";
        else if (genderSelection == 0)
            g = "Male";


        JSONObject settings = new JSONObject();
        JSONArray arrSettings = new JSONArray();

        if (!n.isEmpty())
        {
            JSONObject jsonNew = new JSONObject( );
            try {
                jsonNew.put("name", "name");
                jsonNew.put("value", n);

                arrSettings.put(jsonNew);

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (!e.isEmpty())
        {
            JSONObject jsonNewEmail = new JSONObject( );
            try {
                jsonNewEmail.put("name", "email");
                jsonNewEmail.put("value", e);

                arrSettings.put(jsonNewEmail);

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (!p.isEmpty())
        {
            JSONObject jsonNewP = new JSONObject( );
            try {
                jsonNewP.put("name", "password");
                jsonNewP.put("value", p);

                arrSettings.put(jsonNewP);

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }


        JSONObject jsonNewG = new JSONObject( );
        try {
            jsonNewG.put("name", "gender");
            jsonNewG.put("value", g);

            arrSettings.put(jsonNewG);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        JSONObject jsonNewRadius = new JSONObject( );
        try {
            jsonNewRadius.put("name", "radius");
            // The radius is always sent as the string "50", whatever the user has entered.
            jsonNewRadius.put("value", "50");

            arrSettings.put(jsonNewRadius);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }




        try {
            settings.put("settings", arrSettings);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }



        // The PUT goes to the same API_SAVE_PROFILE endpoint that getProfile reads from.
        HTTPClient.put(ProfileSettings.this, HTTPClient.API_SAVE_PROFILE, settings, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Marks the shared cached profile data as stale after a successful save.
                dataSingleton.getInstance().bustProfileData = true;

                Toast.makeText(ProfileSettings.this ,"Setting updated successfully", Toast.LENGTH_SHORT).show();
                Log.w("rsp", response.toString());
            }

            // This overload handles failures that come with a plain-text body, and logs the raw
            // text. The JSON overload below logs the JSON body. Both show the same toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);

                Toast.makeText(ProfileSettings.this ,"Setting update error", Toast.LENGTH_SHORT).show();
                Log.w("rsp", String.valueOf(responseString));

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.w("rsp", String.valueOf(errorResponse));
                Toast.makeText(ProfileSettings.this ,"Setting update error", Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Sets all three gender labels to normal, then bolds the one for genderSelection. A value
     * outside 0 to 2 leaves all three normal. Passing true also saves the whole form.
     */
    private void setGenderSelection(boolean save)
    {

        ((TextView) findViewById(R.id.gender1)).setTypeface(null, Typeface.NORMAL);
        ((TextView) findViewById(R.id.gender2)).setTypeface(null, Typeface.NORMAL);
        ((TextView) findViewById(R.id.gender3)).setTypeface(null, Typeface.NORMAL);

        switch(genderSelection)
        {

            case 0:
            {
                ((TextView) findViewById(R.id.gender1)).setTypeface(null, Typeface.BOLD);
            }
            break;

            case 1:
            {
                ((TextView) findViewById(R.id.gender2)).setTypeface(null, Typeface.BOLD);
            }
            break;

            case 2:
            {
                ((TextView) findViewById(R.id.gender3)).setTypeface(null, Typeface.BOLD);
            }
            break;


        }

        if (save)
            save ();


    }

    @Override
    public void onCancelClick()
    {

    }

    @Override
    public void onPickResult(PickResult r)
    {

        // The preview is shown before the upload finishes, so it stays even if the upload fails;
        // the failure is told in a toast.
        if (r.getError() == null)
        {
            ImageView image = (ImageView)findViewById(R.id.image);
            image.setImageBitmap(r.getBitmap());

            uploadImage(r.getPath());

        }
        else
        {
            Toast.makeText(this, r.getError().getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the image file as multipart field "file" with type image/jpeg to
     * API_UPLOAD_ORIGINAL.
     */
    private void uploadImage(String path)
    {

        showIndicator();

        RequestParams params = new RequestParams();

        try
        {
            params.put("file", new File(path), "image/jpeg");
        }
        catch (FileNotFoundException e) {
            // If the file is missing, the stack trace is printed and the POST is still sent
            // without the file part.
            e.printStackTrace();
        }

        HTTPClient.post(ProfileSettings.this, HTTPClient.API_UPLOAD_ORIGINAL, params, new JsonHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideIndicator();

                // Records when the image changed and sets the profile image cache-bust flag on the
                // shared dataSingleton.
                dataSingleton.getInstance().lastTimeImageChanged = System.currentTimeMillis();
                dataSingleton.getInstance().bustProfileImageCache = true;
                Log.w("rsp", response.toString());
            }

            // Any failure, with an error body or none, says the upload failed.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
                Toast.makeText(ProfileSettings.this ,"Image upload error", Toast.LENGTH_SHORT).show();
            }

        });

    }


}
