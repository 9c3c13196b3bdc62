/*
 * Seeds messages for one planner user, two of its children and one unrelated child, logs in
 * through the real screens and inspects the RecyclerView rows. The static helpers are shared with
 * the other tests: building dates, waiting for rows, reading titles, icons and detail text, and
 * taking the next started intent. The tests cover grouping by day and ordering, pull-to-refresh,
 * an offline start answered from pinned copies, drawer navigation, opening a detail and a load for
 * a user with no Parent record.
 */
package com.lanvaza.apparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The message list and the drawer of a linked parent (plannerUserId 105, children 1051 and 1052). */
@Config(qualifiers = "h1200dp")
public class ListTest extends AppTest {

    @Before
    public void messages() throws Exception {
        Backend.linkedParent("list@example.com", "list-pass");
        // An $or over the parent's id and all three child ids, the unrelated one included, clears
        // every message an earlier run left.
        JSONArray ours = new JSONArray().put(new JSONObject().put("plannerUserId", 105));
        for (int id : new int[]{1051, 1052, 9999}) {
            ours.put(new JSONObject().put("childId", id));
        }
        Backend.deleteAll("Message", new JSONObject().put("$or", ours));
        // Created oldest first, as the planner posts them.
        message("Lunch", "Pasta", dateOnly("2026-03-02"), "childId", 1051);
        message("Today's Schedule", "Bring lunch", at("2026-03-03T09:30"), "plannerUserId", 105);
        message("Field trip", "<p>To the <b>zoo</b></p>", dateOnly("2026-03-03"), "childId", 1052);
        // Belongs to a child that is not this parent's, so it must never appear in the list.
        message("Not yours", "Someone else's", dateOnly("2026-03-03"), "childId", 9999);
    }

    static String message(String title, String body, Date when, String key, int id) throws Exception {
        // Parse's Date type takes an ISO-8601 UTC instant string.
        JSONObject date = new JSONObject().put("__type", "Date").put("iso", when.toInstant().toString());
        return Backend.create("Message", new JSONObject().put("title", title).put("body", body).put("when", date).put(key, id));
    }

    static Date dateOnly(String day) {
        // Midnight UTC of that day, unlike at, which uses the JVM's default zone.
        return Date.from(java.time.LocalDate.parse(day).atStartOfDay(ZoneId.of("UTC")).toInstant());
    }

    static Date at(String localTime) {
        // A wall-clock time in the JVM's default zone, so the app shows the same hour back: 09:30
        // is shown as 9:30AM.
        return Date.from(LocalDateTime.parse(localTime).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Logs the parent in and waits until the list has loaded. */
    static MainActivity openList() {
        MainActivity list = (MainActivity) LoginTest.logInToList("list@example.com", "list-pass");
        // Five rows: two day headers and three messages, with the unrelated child's message left
        // out.
        waitForRows(list, 5);
        return list;
    }

    static void waitForRows(Activity list, int count) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Both the adapter and the laid-out children must reach the count, so titles and row read
        // real views; the tall h1200dp qualifier leaves room for every row.
        Start.waitFor(() -> recycler.getAdapter().getItemCount() == count && recycler.getChildCount() == count);
    }

    static List<String> titles(Activity list) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Headers and messages alike are read from the same text view, in display order.
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.text_list_view)).getText().toString());
        }
        return titles;
    }

    static View row(Activity list, int i) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(i);
    }

    static int iconOf(View row) {
        // Compares the resource id the drawable was created from, as Robolectric's shadow records
        // it.
        return shadowOf(((ImageView) row.findViewById(R.id.image_list_view)).getDrawable()).getCreatedFromResId();
    }

    static String detailOf(View row) {
        TextView detail = (TextView) row.findViewById(R.id.text_list_detail);
        // null means the detail line is hidden, as on header rows.
        return detail.getVisibility() == View.VISIBLE ? detail.getText().toString() : null;
    }

    @Test
    public void theListShowsTheParentsAndChildrensMessagesByDay() {
        MainActivity list = openList();
        // Newest day first, and within each day the expected order is the reverse of creation; the
        // schedule message is shown by the word Schedule.
        assertEquals(List.of("Tuesday, March 3", "Field trip", "Schedule", "Monday, March 2", "Lunch"), titles(list));
        View header = row(list, 0);
        assertEquals(Typeface.BOLD, ((TextView) header.findViewById(R.id.text_list_view)).getTypeface().getStyle());
        assertEquals(View.GONE, header.findViewById(R.id.image_list_view).getVisibility());
        assertNull(detailOf(header));
        // The HTML body of the first message leaves its detail line hidden, while plain bodies
        // show, prefixed by the time when the message has one.
        assertEquals(R.drawable.activity, iconOf(row(list, 1)));
        assertNull(detailOf(row(list, 1)));
        assertEquals(R.drawable.ic_schedule, iconOf(row(list, 2)));
        assertEquals("9:30AM Bring lunch", detailOf(row(list, 2)));
        assertEquals(R.drawable.ic_meals, iconOf(row(list, 4)));
        assertEquals("Pasta", detailOf(row(list, 4)));
        // Once rows are in, the loading dialog has closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Tapping a header row starts no activity.
        header.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aPullToRefreshShowsANewMessageOnce() throws Exception {
        MainActivity list = openList();
        // Created after the list loaded, so only a refresh can bring it in.
        message("Snack", "Apples", at("2026-03-04T10:00"), "childId", 1052);
        View swipe = list.findViewById(R.id.swipeRefreshLayout);
        long t = android.os.SystemClock.uptimeMillis();
        // A drag down from near the top, 20 pixels every 20 ms to 600, pulls the
        // SwipeRefreshLayout into a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        // Seven rows, not eight or more: the refresh replaces the old rows instead of adding to
        // them, so the new message shows once.
        Start.drawUntil(list, () -> ((RecyclerView) list.findViewById(R.id.recycler)).getChildCount() == 7);
        assertEquals(List.of("Wednesday, March 4", "Snack", "Tuesday, March 3", "Field trip", "Schedule", "Monday, March 2", "Lunch"), titles(list));
    }

    @Test
    public void offlineALaterStartAnswersFromThePinnedCopies() throws Exception {
        openList();
        // A message added after the first load, which an offline start must not show.
        message("Snack", "Apples", at("2026-03-04T10:00"), "childId", 1052);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the next start offline.
        shadowOf(network).setActiveNetworkInfo(null);
        Activity later = Start.launch();
        // A fresh launch goes straight to the list while the user is still logged in.
        assertEquals(MainActivity.class, later.getClass());
        waitForRows(later, 5);
        // The same five rows as before, without the new message: the list comes from the copies
        // pinned at the first load.
        assertEquals(List.of("Tuesday, March 3", "Field trip", "Schedule", "Monday, March 2", "Lunch"), titles(later));
    }

    @Test
    public void theDrawerLeadsToSettingsHelpAndSignOut() {
        MainActivity list = openList();
        DrawerLayout drawer = (DrawerLayout) list.findViewById(R.id.drawer_layout);
        NavigationView nav = (NavigationView) list.findViewById(R.id.nav_view);
        assertEquals("list@example.com", ((TextView) nav.getHeaderView(0).findViewById(R.id.textUser)).getText().toString());

        drawer.openDrawer(GravityCompat.START);
        // The drawer animates, so frames are drawn until it reports open.
        Start.drawUntil(list, () -> drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer instead of leaving the list.
        list.onBackPressed();
        Start.drawUntil(list, () -> !drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(list.isFinishing());

        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Settings leads to the login/sign-up activity while the list stays open.
        assertEquals(LoginSignupActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(list.isFinishing());
        nav.getMenu().performIdentifierAction(R.id.nav_help, 0);
        assertEquals(Help.class.getName(), nextStarted().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_signout, 0);
        assertEquals(LoginSignupActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Signing out also finishes the list.
        assertTrue(list.isFinishing());
        // Passes whether the current user was cleared or replaced, as long as it is no longer this
        // parent.
        assertTrue(ParseUser.getCurrentUser() == null || !"list@example.com".equals(ParseUser.getCurrentUser().getUsername()));
    }

    @Test
    public void tappingAMessageOpensItsDetail() {
        MainActivity list = openList();
        // Row 2 is the schedule message, under the first day header.
        row(list, 2).performClick();
        Intent detail = nextStarted();
        assertEquals(SingleItemView.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the whole message under this extra key.
        ParseMessage message = detail.getParcelableExtra("com.lanvaza.apparent.parseMessage");
        assertEquals("Today's Schedule", message.getTitle());
        assertEquals("Bring lunch", message.getBody());
    }

    @Test
    public void aLoadWithNoParentRecordSaysSoOnceAndGivesNoRows() throws Exception {
        // Signed up on Parse directly and never connected, so no Parent record points at this
        // user.
        Backend.signUp("alone@example.com", "alone-pass");
        ParseUser.logIn("alone@example.com", "alone-pass");
        List<List<ParseMessage>> loaded = new ArrayList<>();
        // Off the main thread, as MainActivity runs it.
        Thread load = new Thread(() -> loaded.add(new ParseExtendedClient(RuntimeEnvironment.getApplication()).getMessages()));
        load.start();
        load.join();
        // Lets the main looper run whatever the load posted, such as its toast, before counting.
        Start.idle();
        // One load that returned an empty list, not null and no exception.
        assertEquals(List.of(List.of()), loaded);
        // Exactly one toast, however many steps of the load failed.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Not able to connect to the classroom.", ShadowToast.getTextOfLatestToast());
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
