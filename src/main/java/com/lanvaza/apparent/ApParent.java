/*
 * Application subclass that sets up the Parse client once per process and holds state shared by
 * the activities. That state is a static handle to itself, an ordered list of message labels
 * paired with drawable icons, the last username that logged in, and one lazily created Volley
 * request queue. Activities reach all of these through getInstance(), which returns null until
 * onCreate has run. Every request added through either addToRequestQueue overload carries a tag,
 * so cancelPendingRequests can drop them as a group.
 */
package com.lanvaza.apparent;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ApParent extends Application {
    public static final String TAG = ApParent.class
        .getSimpleName();

    private RequestQueue mRequestQueue;
    /**
     * Filled once in onCreate, in order. Several labels share one drawable: Meals, Breakfast,
     * Snack and Lunch all use the meals icon, and Default is added last.
     */
    public List<MessageIcon> messageIcons = new ArrayList<MessageIcon>();
    private static ApParent sInstance;
    /**
     * Stays empty until a direct login succeeds. LoginSignupActivity writes it there and uses it
     * to prefill its username field.
     */
    public String username = "";
    public ApParent() {
        Log.i("main", "Constructor fired");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so getInstance() returns this object from here on.
        sInstance = this;
        Log.i("main", "onCreate fired");
        Parse.Configuration config = new Parse.Configuration.Builder(this)
                .applicationId(getResources().getString(R.string.parseApplicationId))
                .server(getResources().getString(R.string.parseServer))
                .clientKey("")
                .enableLocalDataStore()
                .build();

        // Must run before the installation, push and user calls below, because they all use this
        // configuration.
        Parse.initialize(config);

            ParseInstallation.getCurrentInstallation().saveInBackground();

            //Listen globally
            ParsePush.subscribeInBackground("parent");

            //set default acl
            ParseUser.enableAutomaticUser();
            // The second argument makes the default ACL also grant access to the current user on
            // each new object.
            ParseACL.setDefaultACL(new ParseACL(), true);

        //for parent
        messageIcons.add(new MessageIcon("Meals",R.drawable.ic_meals));
        messageIcons.add(new MessageIcon("Breakfast",R.drawable.ic_meals));
        messageIcons.add(new MessageIcon("Snack",R.drawable.ic_meals));
        messageIcons.add(new MessageIcon("Lunch",R.drawable.ic_meals));
        messageIcons.add(new MessageIcon("Diapering",R.drawable.ic_diapering));
        messageIcons.add(new MessageIcon("Sleep",R.drawable.ic_sleep));
        messageIcons.add(new MessageIcon("Naps",R.drawable.ic_sleep));
        messageIcons.add(new MessageIcon("Today's Schedule",R.drawable.ic_schedule));
        messageIcons.add(new MessageIcon("Schedule",R.drawable.ic_schedule));

        messageIcons.add(new MessageIcon("Summary",R.drawable.ic_summary));
        messageIcons.add(new MessageIcon("Reminder",R.drawable.ic_reminder));
        messageIcons.add(new MessageIcon("Attendance",R.drawable.ic_attendance));
        messageIcons.add(new MessageIcon("Bring",R.drawable.ic_bring));
        messageIcons.add(new MessageIcon("Default",R.drawable.activity));

    }

    public static synchronized ApParent getInstance() {
        return sInstance;
    }




    /**
     * Created on first use from the application context, so the queue does not hold on to an
     * activity. Later calls return the same instance.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * An empty or null tag falls back to TAG, the same tag the one-argument overload uses, so
     * cancelPendingRequests(TAG) covers requests from both.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request was ever queued, because the queue is only created on first use.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }



}
