/*
 * Login screen for a parent account. It checks the typed credentials against Parse, then chooses a
 * path based on whether a Parent record links that user to children. A successful Parse login
 * whose first Parent row has a childIds list ties the push installation to the user and goes
 * straight to MainActivity. In every other case, the credentials are posted to the planner's
 * validate endpoint through the shared Volley queue. If the planner accepts them, an existing
 * Parse user is connected to the planner; otherwise a new Parse user is signed up, logged in and
 * then connected. Each successful path ends in MainActivity, with blocking Parse queries run on
 * worker threads and UI work posted back to the main thread.
 */
package com.lanvaza.apparent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LoginSignupActivity extends Activity {
    Button loginbutton;
    /**
     * Captured at each click and read later by the nested callbacks and requests. A second click
     * before those finish overwrites the values they send.
     */
    String usernametxt;
    String passwordtxt;
    EditText password, username;
    WebView loginHelp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_signup);

        // Find your EditTexts
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        loginHelp = (WebView) findViewById(R.id.login_help);
        // Static setup instructions shown under the form. The string has no '#' or '%' characters,
        // so loadData needs no percent-encoding.
        String html = "<html><body>" +
                "<h3>How to setup your account</h3>" +
                "<ul>" +
                "<li>Our Busy Day is designed to keep you connected with your child during " +
                "their day. " +
                "</li>" +
                "<li>This app will only provide information if a teacher has connected you with their " +
                      "classroom.</li>" +
                "<li>You will then receive an email asking you to login and setup your account on the ProFile Planner." +
                " The ProFile Planner is the tool that your teacher uses to plan their day, document" +
                " your child's progress, and communicate with you." +
                "</li>" +
                "<li>Once you have setup an account with the ProFile Planner that same email address and password are " +
                "what you will use to login to this app." +
                "</li>" +
                "</ul>" +
                "</body></html>";
        loginHelp.loadData(html, "text/html", null);
        // Prefills the username from the last direct login in this process. The test length > 1
        // skips an empty value and also a one-character one.
        if (ApParent.getInstance().username.length() > 1) {
            username.setText(ApParent.getInstance().username);
        }

        // Handle button click for Login
        loginbutton = (Button) findViewById(R.id.buttonLogin);
        loginbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Read at click time, so edits made after the screen opened are used.
                usernametxt = username.getText().toString();
                passwordtxt = password.getText().toString();

                // Force user to fill up the form
                if (usernametxt.equals("") || passwordtxt.equals("")) {
                    Toast.makeText(getApplicationContext(),
                            "Please add both a username and password", Toast.LENGTH_LONG)
                            .show();

                } else {
                    // Send data to Parse for verification
                    ParseUser.logInInBackground(usernametxt, passwordtxt,
                            new LogInCallback() {
                                // Called on the main thread when Parse finishes. user is null when
                                // the login failed. In that case the worker skips the Parent
                                // lookup, hasChild stays false, and the planner validation path
                                // below runs with the same credentials.
                                public void done(final ParseUser user, ParseException e) {
                                    // The Parent lookup blocks, so it runs on a worker thread, and
                                    // its toasts and all that follows run on the main thread.
                                    new Thread(new Runnable() { public void run() {
                                    boolean hasChild = false;
                                    if (user != null) {

                                        //check if we are online or offline
                                        ConnectivityManager conManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                                        NetworkInfo netInfo = conManager.getActiveNetworkInfo();

                                        // A null network info counts as offline. This flag decides
                                        // whether the Parent query goes to the server or to the
                                        // local datastore.
                                        boolean isConnected = ((netInfo != null) && netInfo.isConnected());

                                        ParseQuery<ParseObject> parents = new ParseQuery<>("Parent");
                                        // Parent rows point at a user, and this matches rows whose
                                        // user pointer is the one just logged in.
                                        parents.whereEqualTo("user", user);

                                        try {
                                            List<ParseObject> objects;
                                            if (isConnected) {
                                                // An online result is pinned so the same query can
                                                // be answered locally later. Offline logins depend
                                                // on that local copy.
                                                objects = parents.find();

                                                // pin the objects
                                                ParseObject.pinAllInBackground(objects);
                                            } else {
                                                // Offline, only Parent rows pinned by an earlier
                                                // online lookup can be found here.
                                                parents.fromLocalDatastore();
                                                objects = parents.find();
                                            }
                                            // No Parent row for this user: the toast is shown, but
                                            // hasChild stays false and the planner path still runs
                                            // afterwards.
                                            if (objects.size() < 1) {
                                                runOnUiThread(new Runnable() { public void run() {
                                                    Toast.makeText(getApplicationContext(), "Not able to connect to the classroom.", Toast.LENGTH_LONG).show();
                                                }});
                                            } else {
                                                // When several Parent rows match, only the first one
                                                // is examined.
                                                ParseObject parseRef = objects.get(0);


                                                List<String> list = new ArrayList<>();

                                                if (parseRef != null) {
                                                    list = parseRef.getList("childIds");
                                                    // Any non-null childIds list counts as linked, even
                                                    // an empty one. A missing field makes getList return
                                                    // null and leaves hasChild false.
                                                    if (list != null) {

                                                        hasChild = true;
                                                    }
                                                }
                                            }
                                        } catch (ParseException parseException) {
                                            // Query errors are shown as a toast but do not stop
                                            // the flow. hasChild stays false, so the planner path
                                            // follows.
                                            runOnUiThread(new Runnable() { public void run() {
                                                Toast.makeText(getApplicationContext(), parseException.getMessage(), Toast.LENGTH_LONG).show();
                                            }});
                                        } catch (Exception exception) {
                                            runOnUiThread(new Runnable() { public void run() {
                                                Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                                            }});
                                        }
                                    }
                                    // Copied into a final local so the main-thread Runnable can
                                    // capture it.
                                    final boolean linked = hasChild;
                                    runOnUiThread(new Runnable() { public void run() {
                                    // If user exist and has a child, send user to MainActivity
                                    if (user != null && linked) {

                                        ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                                        // Points the push installation at this user by a pointer
                                        // built from the object id alone. The installation is
                                        // saved before MainActivity starts.
                                        currentInstallation.put("user", ParseObject.createWithoutData("_User", user.getObjectId()));

                                        currentInstallation.saveInBackground();

                                        Intent intent = new Intent(
                                                getApplicationContext(),
                                                MainActivity.class);
                                        startActivity(intent);
                                        Toast.makeText(getApplicationContext(),
                                                "Successfully Logged in",
                                                Toast.LENGTH_LONG).show();
                                        // Remembered only on this direct path, for prefilling the
                                        // form later. The planner paths below do not set it.
                                        ApParent.getInstance().username = usernametxt;

                                        // Removes the login screen so Back from MainActivity does
                                        // not return to it.
                                        finish();
                                    } else {
                                        // Not linked to a child yet: validate the credentials against the planner

                                        Resources res = getResources();
                                        // The URL is the planner server, then the parent endpoint,
                                        // then the validate path, all taken from string resources.
                                        String url = res.getString(R.string.plannerServer)
                                                + res.getString(R.string.plannerParentEndpoint)
                                                + res.getString(R.string.plannerParentValidate);
                                        // The credentials go as a JSON body. With a non-null body,
                                        // JsonObjectRequest sends a POST.
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        params.put("username", usernametxt);
                                        params.put("password", passwordtxt);
//        Setup the request for validating against planner
                                        JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(params),
                                                new Response.Listener<JSONObject>() {
                                                    // Any successful reply means the planner accepted
                                                    // the credentials; the response body is not read.
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        // queryCredentials blocks, so it and what follows run on a
                                                        // worker thread. The Volley and Parse callbacks below still
                                                        // arrive on the main thread.
                                                        new Thread(new Runnable() { public void run() {
                                                        String parseUserOid = "";
                                                        // Blocking lookup in Parse's user table. It yields
                                                        // the matching user's object id, or an empty string
                                                        // when there is none or the query threw.
                                                        parseUserOid = queryCredentials(usernametxt);
//    Check if username exists in Parse already
                                                        if ("" != parseUserOid) {
// success and connect in parse
                                                            Resources res = getResources();
                                                            // Existing Parse user: the connect endpoint gets the
                                                            // credentials, that user's object id and force set
                                                            // to 1. The new-user path below sends no force
                                                            // value.
                                                            String url = res.getString(R.string.plannerServer)
                                                                    + res.getString(R.string.plannerParentEndpoint)
                                                                    + res.getString(R.string.plannerParentConnect);
                                                            HashMap<String, String> params = new HashMap<String, String>();
                                                            params.put("username", usernametxt);
                                                            params.put("password", passwordtxt);
                                                            params.put("parseUserId", parseUserOid);
                                                            params.put("force", "1");

//        Setup the request for connecting the account with the planner
                                                            JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(params),
                                                                    new Response.Listener<JSONObject>() {
                                                                        @Override
                                                                        public void onResponse(JSONObject response) {
                                                                            // Once the planner has connected the account,
                                                                            // logging in again with the same credentials gives
                                                                            // MainActivity a current user.
                                                                            ParseUser.logInInBackground(usernametxt, passwordtxt,
                                                                                    new LogInCallback() {
                                                                                        // Runs on the main thread. parseUser is null when
                                                                                        // this fresh login fails, even though the connect
                                                                                        // step succeeded.
                                                                                        public void done(ParseUser parseUser, ParseException e) {
//Try Login now
                                                                                            if (parseUser != null) {
                                                                                                ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                                                                                                // Same installation link as the direct path, set
                                                                                                // before MainActivity starts.
                                                                                                currentInstallation.put("user", ParseObject.createWithoutData("_User", parseUser.getObjectId()));

                                                                                                currentInstallation.saveInBackground();
// Start an intent for the logged in activity
                                                                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                                                                startActivity(intent);
                                                                                                Toast.makeText(getApplicationContext(), "Account synchronized with planner.", Toast.LENGTH_LONG).show();
                                                                                                // Ends the login screen after MainActivity is
                                                                                                // started.
                                                                                                finish();
                                                                                            } else {
                                                                                                // The login failed.
                                                                                                alertView(getApplicationContext(), "Login Error", "Sign up with updated parse Login Error");

                                                                                            }

                                                                                        }
                                                                                    }); //Try login as we just connected them
                                                                        }
                                                                    },
                                                                    new Response.ErrorListener() {
                                                                        @Override
                                                                        public void onErrorResponse(VolleyError error) {
                                                                            // A failed connect only shows a toast. The user
                                                                            // stays on this screen and can press login again.
                                                                            alertView(getApplicationContext(), "Synchronization Error", "Error synchronizing account with planner.");

// Report error
                                                                        }
                                                                    });

                                                            // Queued from the worker thread. Volley delivers
                                                            // both listeners on the main thread.
                                                            ApParent.getInstance().addToRequestQueue(req);

                                                        }//Connect account with planner
                                                        else {
                                                            //create user as it doesn't exist
                                                            ParseUser user = new ParseUser();
                                                            // No Parse user has this name, so one is created
                                                            // with the same credentials the planner just
                                                            // accepted.
                                                            user.setUsername(usernametxt);
                                                            user.setPassword(passwordtxt);
                                                            user.signUpInBackground(new SignUpCallback() {
                                                                public void done(ParseException e) {
                                                                    // e is null when sign-up succeeded. Any exception
                                                                    // goes to the error toast instead.
                                                                    if (e == null) {
                                                                        // Hooray! Let them use the app now.
                                                                        Toast.makeText(getApplicationContext(), "Successfully Signed up, connecting your account.", Toast.LENGTH_LONG).show();
                                                                        // Logs in with the new account so its object id can
                                                                        // be sent to the planner's connect endpoint.
                                                                        ParseUser.logInInBackground(usernametxt, passwordtxt,
                                                                                new LogInCallback() {
                                                                                    public void done(ParseUser parseUser, ParseException e) {
//Try Login now
                                                                                        if (parseUser != null) {
                                                                                            ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                                                                                            currentInstallation.put("user", ParseObject.createWithoutData("_User", parseUser.getObjectId()));

                                                                                            currentInstallation.saveInBackground();
                                                                                            //Connect Account now
                                                                                            Resources res = getResources();
                                                                                            String url = res.getString(R.string.plannerServer)
                                                                                                    + res.getString(R.string.plannerParentEndpoint)
                                                                                                    + res.getString(R.string.plannerParentConnect);
                                                                                            HashMap<String, String> params = new HashMap<String, String>();
                                                                                            params.put("username", usernametxt);
                                                                                            params.put("password", passwordtxt);
                                                                                            // The object id of the account just created and
                                                                                            // logged in, so the planner links to this new user.
                                                                                            params.put("parseUserId", parseUser.getObjectId());
                                                                                            JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(params),
                                                                                                    new Response.Listener<JSONObject>() {
                                                                                                        @Override
                                                                                                        public void onResponse(JSONObject response) {
// Start an intent for the logged in activity
                                                                                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                                                                            startActivity(intent);
                                                                                                            Toast.makeText(getApplicationContext(), "Account connected to planner.", Toast.LENGTH_LONG).show();
                                                                                                            finish();
                                                                                                        }
                                                                                                    },
                                                                                                    new Response.ErrorListener() {
                                                                                                        @Override
                                                                                                        public void onErrorResponse(VolleyError error) {
                                                                                                            // Sign-up and login have already happened here, so
                                                                                                            // the Parse account exists even though the planner
                                                                                                            // link failed.
                                                                                                            alertView(getApplicationContext(), "Connection Error", "Error connecting account to planner.");

// Report error
                                                                                                        }
                                                                                                    });

                                                                                            // Queued from the main thread inside the login
                                                                                            // callback, through the same shared queue.
                                                                                            ApParent.getInstance().addToRequestQueue(req);
                                                                                            //end Connect Account now

                                                                                        } else {
                                                                                            // The login failed.
                                                                                            alertView(getApplicationContext(), "Login Error", "Error logging in to planner.");

                                                                                        }
                                                                                    }
                                                                                }); //Try login as we just created and connected them

                                                                    } else {
                                                                        // Sign up didn't succeed.
                                                                        alertView(getApplicationContext(), "Sign up Error", "Error signing up with planner.");
                                                                    }
                                                                }
                                                            });


                                                        }
                                                        }}).start();
                                                    }//end on response
                                                },
                                                new Response.ErrorListener() {
                                                    // Called on the main thread when validation fails,
                                                    // either because the planner rejected the
                                                    // credentials or because no reply arrived.
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
// Report error
                                                        VolleyLog.e("Error: ", error.getMessage());
                                                        // A 403 status is treated as a wrong password.
                                                        // Anything else, including a missing network
                                                        // response, is reported as an unknown username.
                                                        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                                                            alertView(getApplicationContext(), "Login Error", "While this account exists, the password does not match, please try again.");

                                                        } else {
                                                            alertView(getApplicationContext(), "Login Error", "The supplied username is not in our system, please talk with your teacher.");

                                                        }
                                                    }
                                                }) {

                                            /**
                                             * No extra request headers
                                             */
                                            @Override
                                            public Map<String, String> getHeaders()
                                                    throws AuthFailureError {
                                                HashMap<String, String> headers = new HashMap<String, String>();
                                                return headers;
                                            }

                                        };
                                        // The only request sent when the direct login found no
                                        // linked child. Everything after it depends on its reply.
                                        ApParent.getInstance().addToRequestQueue(req);
                                    }
                                    }});
                                    }}).start();
                                }
                            });
                }
            }
        });

    }


    /**
     * Blocking and uses two round trips: count, then getFirst. It returns the first matching
     * user's object id, or an empty string when nothing matches or either call throws. For
     * example, a name with no Parse account gives count 0 and an immediate return of the empty
     * string.
     */
    public static String queryCredentials(String username) {
        String parseUserOid = "";

        ParseQuery<ParseUser> queryuserlist = ParseUser.getQuery();
        queryuserlist.whereEqualTo("username", username);
        try {
            // Checking the count first means getFirst only runs when at least one match exists.
            if (queryuserlist.count() == 0) {
                return parseUserOid;
            } else {
                ParseUser parseUser = queryuserlist.getFirst();
                parseUserOid = parseUser.getObjectId();
            }
        } catch (ParseException e) {
            //ignore error
        }
        return parseUserOid;
    }


    /**
     * Same Parent and childIds check as the login callback, but for the stored current user and on
     * the calling thread. It returns true only when the first Parent row has a non-null childIds
     * list, and false on no user, no rows, or any exception.
     */
    public boolean connectedToChildAsParent() {

        ConnectivityManager conManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conManager.getActiveNetworkInfo();

        // As in the login path, a null network info counts as offline and switches the query to
        // the local datastore.
        boolean isConnected = ((netInfo != null) && netInfo.isConnected());

        boolean hasChild = false;
        ParseUser user = ParseUser.getCurrentUser();

        // Without a current user, it returns false at once without querying.
        if (user != null) {
            ParseQuery<ParseObject> parents = new ParseQuery<>("Parent");
            parents.whereEqualTo("user", ParseUser.getCurrentUser());

            try {
                List<ParseObject> objects;
                if (isConnected) {
                    objects = parents.find();

                    // pin the objects
                    ParseObject.pinAllInBackground(objects);
                } else {
                    parents.fromLocalDatastore();

                    objects = parents.find();
                }
                // An empty result shows a toast and returns false.
                if (objects.size() < 1) {
                    Toast.makeText(getApplicationContext(), "Not able to connect to the classroom.", Toast.LENGTH_LONG).show();
                    return hasChild;
                }

                ParseObject parseRef = objects.get(0);


                List<String> list = new ArrayList<String>();

                if (parseRef != null) {
                    list = parseRef.getList("childIds");
                    if (list != null) {
                        hasChild = true;
                    }


                    // hasChild is true here only when getList found a childIds list. The returned
                    // value is exactly that flag.
                    return hasChild;
                } else {
                    return hasChild;
                }
            } catch (ParseException parseException) {
                // Errors are reported as a toast and treated as not linked.
                Toast.makeText(getApplicationContext(), parseException.getMessage(),Toast.LENGTH_LONG).show();
                return hasChild;
            } catch (Exception exception) {
                Toast.makeText(getApplicationContext(), exception.getMessage(),Toast.LENGTH_LONG).show();
                return hasChild;
            }
        } else {
            return hasChild;
        }
    }
    /**
     * Shows only the message as a long toast. The title argument is not displayed.
     */
    public static void alertView(Context mContext,String title, String message){
        Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();
    }

}
