/*
 * Decides at start-up whether the signed-in user may see the message feed, and then builds the
 * feed. onCreate admits only a non-anonymous user whose Parent row carries a childIds list.
 * Online, connectedToChildAsParent reads that row from the server; offline, it reads the local
 * datastore. An admitted user gets the layout, a progress dialog, and a fetch through
 * ParseExtendedClient. The fetch runs the Parse work on an RxJava io thread and hands the result
 * to the RecyclerView on the main thread. Anyone else is sent to LoginSignupActivity, and this
 * activity finishes. Swipe refresh reruns the fetch, and onDestroy unsubscribes it.
 */
package com.lanvaza.apparent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created only once a signed-in user is confirmed, in onCreate or onResume; onResume uses its
     * being null to tell that the screen has not been built yet.
     */
    private ParseExtendedClient mRestClient;
    private RecyclerView mMessageListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ParseMessageAdapter mParseMessageAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Holds only the most recent fetch: each refresh replaces it, so onDestroy unsubscribes only
     * the last one started.
     */
    private Subscription mMessageSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any content view is set, so a failed check hands over to the login screen
        // without ever building the layout.
        boolean isConnectedAsParent = connectedToChildAsParent();
        // Anonymous users go to login even when linked to a child; a real user also needs a Parent
        // row with a childIds list.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()) && isConnectedAsParent) {
            ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser != null) {
                ApParent.getInstance().username = currentUser.getUsername();

                mRestClient = new ParseExtendedClient(getApplicationContext());
                configureLayout();
                showProgress();
                createObservable();
            } else {
                showLoginSignup();
            }
        } else {
            showLoginSignup();
        }
    }

    /**
     * Returns true only when a Parent row points at the current user and its first match has a
     * childIds list; an empty list still counts, since only null is rejected. Online, it asks the
     * server and pins what it finds; offline, it can only see rows pinned earlier. Any error
     * leaves the result false.
     */
    public boolean connectedToChildAsParent() {
        boolean isConnected = false;

        ConnectivityManager conManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            isConnected = true;
        }
        boolean hasChild = false;
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            List<ParseObject> objects;
            try {
                ParseQuery<ParseObject> parents = new ParseQuery<ParseObject>("Parent");
                parents.whereEqualTo("user", ParseUser.getCurrentUser());
                if (isConnected) {
                    // Pinning the server result lets a later offline start find the same Parent
                    // row in the local datastore.
                    objects = parents.find();
                    if (!objects.isEmpty()) {
                        ParseObject.pinAllInBackground(objects);
                    }
                } else {
                    parents.fromLocalDatastore();

                    objects = parents.find();
                }
                // With no Parent row, e.g. a user never linked to a classroom, or an offline first
                // launch with nothing pinned, a toast is shown and false is returned.
                if (objects.size() < 1) {
                    Toast.makeText(this.getApplicationContext(), "Not able to connect to the classroom.", Toast.LENGTH_LONG).show();
                    return hasChild;
                }
                // Only the first matching Parent row is consulted; any further rows are ignored.
                ParseObject object = objects.get(0);

                if(object != null){
                    // Find Children
                    List<Integer> children = object.<Integer>getList("childIds");
                    if(children != null){
                        hasChild = true;
                    }
                }
            } catch (ParseException pe){
                // Parse errors are shown as a toast; any other exception is caught without a
                // message, and both leave hasChild false.
                Toast.makeText(this.getApplicationContext(), pe.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e){
            }
        }
        return hasChild;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Builds the screen only if onCreate did not, and checks just for a current user; the
        // Parent and child test from onCreate is not repeated here.
        if(mRestClient == null) {
            ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser != null) {
                ApParent.getInstance().username = currentUser.getUsername();

                mRestClient = new ParseExtendedClient(getApplicationContext());
                configureLayout();
                showProgress();
                createObservable();
            }
        }

    }

    /**
     * A new dialog is made on each call; the fetch callbacks and onDestroy dismiss whichever one
     * the field holds at that moment.
     */
    private void showProgress() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("Our Busy Day");
        mProgressDialog.setMessage("Loading Messages...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.show();
    }

    /**
     * getMessages and its blocking Parse queries run on an io thread, while the callbacks run on
     * the main thread, where views may be touched. fromCallable emits the single list and then
     * completes, so a success runs onNext and then onCompleted. Every outcome stops the spinner
     * and closes the dialog. configureLayout and showProgress must run first, because the
     * callbacks use both fields.
     */
    private void createObservable() {
        Observable<List<ParseMessage>> messageObservable = Observable
                .fromCallable(new Callable<List<ParseMessage>>() {

                    @Override
                    public List<ParseMessage> call() {
                        return mRestClient.getMessages();
                    }
                });

        mMessageSubscription = messageObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<ParseMessage>>() {

                    @Override
                    public void onCompleted() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        mProgressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        mProgressDialog.dismiss();
                    }

                    @Override
                    public void onNext(List<ParseMessage> messages) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        mProgressDialog.dismiss();
                        // The list from getMessages already includes the day placeholder entries,
                        // and the adapter receives it as is.
                        displayMessages(messages);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unsubscribe any subscriptions
        if (mMessageSubscription != null && !mMessageSubscription.isUnsubscribed()) {
            mMessageSubscription.unsubscribe();
        }
        // An unsubscribed fetch never closes the dialog, so it is closed here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void displayMessages(List<ParseMessage> messages) {
        mParseMessageAdapter.setMessages(messages);
        mMessageListView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the content view and looks up every view the activity later uses, so it must run before
     * showProgress and createObservable touch mSwipeRefreshLayout.
     */
    private void configureLayout() {

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Makes the toolbar's own background fully transparent; the action bar background is then
        // replaced with a two-colour linear gradient.
        toolbar.getBackground().setAlpha(0);

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();

        // GradientDrawable shape
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{ Color.parseColor("#ee983e"), Color.parseColor("#e24238")});
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setShape(GradientDrawable.RECTANGLE);

        ab.setBackgroundDrawable(gradient);
        // End Shape

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Aligns the toggle's indicator with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        TextView userName = (TextView) headerView.findViewById(R.id.textUser);
        // The header shows the username stored on ApParent just before this method is called.
        userName.setText(ApParent.getInstance().username);

        mMessageListView = (RecyclerView) findViewById(R.id.recycler);
        mMessageListView.setLayoutManager(new LinearLayoutManager(this));
        mParseMessageAdapter = new ParseMessageAdapter(this);
        mMessageListView.setAdapter(mParseMessageAdapter);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // A pull-to-refresh starts a new fetch without a new progress dialog; the fetch callbacks
        // stop the spinner when it ends.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                createObservable();
            }
        });
    }

    /**
     * finish() removes this activity, so pressing back on the login screen does not return here.
     */
    private void showLoginSignup() {
        Intent intent = new Intent(this, LoginSignupActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Groups child ids, a parent user id that starts at 0, and a message query; setChildIds adopts
     * the caller's list, so addChildId then appends to that same list.
     */
    public class MessageContext {
        private List<Integer> childIds = new ArrayList<>();
        private Integer parentUserId = 0;

        private ParseQuery<ParseObject> messageQuery;

        public List<Integer> getChildIds() {
            return childIds;
        }

        public void setChildIds(List<Integer> childIds) {
            this.childIds = childIds;
        }

        public void addChildId(Integer id) {
            this.childIds.add(id);
        }

        public Integer getParentUserId() {
            return parentUserId;
        }

        public void setParentUserId(Integer parentUserId) {
            this.parentUserId = parentUserId;
        }

        public ParseQuery<ParseObject> getMessageQuery() {
            return messageQuery;
        }

        public void setMessageQuery(ParseQuery<ParseObject> messageQuery) {
            this.messageQuery = messageQuery;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press and closes; only when it is closed does the activity
        // handle back itself.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handle nav drawer item clicks.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Settings opens the login screen on top of this one without finishing it, whereas sign
        // out logs out and finishes this activity through showLoginSignup.
        if(id == R.id.nav_settings){
            Intent intent = new Intent(this, LoginSignupActivity.class);
            startActivity(intent);
        }else if(id == R.id.nav_help) {
            Intent intent = new Intent(this, Help.class);
            startActivity(intent);
        } else if(id == R.id.nav_signout) {
            ParseUser.logOut();
            showLoginSignup();
        }

        // Returning true marks the tapped item as selected in the NavigationView.
        return true;
    }
}
