/*
 * Each test starts from six messages for one planner user id, four of them carrying files uploaded
 * first to the Parse file endpoint, then logs in through the real login screen and waits for the
 * list. open finds a row by its title and follows the recorded intent into the detail activity.
 * The tests then check which of the plain text, web view, zoomable image and file button is
 * visible, what the web view was given and which intents taps start. A synthetic two-finger
 * gesture exercises TouchImageView, and the menu tests check that a reply is saved and the help
 * screen shows.
 */
package com.lanvaza.apparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** A linked parent (plannerUserId 106) opens messages from the list: bodies, attachments, reply, help. */
@Config(qualifiers = "h1200dp")
public class DetailTest extends AppTest {
    /**
     * Maps each uploaded file's name to the URL the server returned, so intents and web view loads
     * can be compared with it.
     */
    private final Map<String, String> fileUrls = new HashMap<>();
    private MainActivity list;

    @Before
    public void messagesAndFiles() throws Exception {
        Backend.linkedParent("detail@example.com", "detail-pass");
        // Clears earlier runs' messages for this planner user so the row count waited for below is
        // exact.
        Backend.deleteAll("Message", new JSONObject().put("plannerUserId", 106));
        message("Lunch", "Pasta", ListTest.dateOnly("2026-03-02"), null);
        message("Field trip", "<p style=\"color:#c00\">To the <b>zoo</b>, 100% sure</p>", ListTest.at("2026-03-02T09:30"), null);
        // The app's own meal icon is uploaded as real PNG bytes, so the detail screen has a
        // decodable image to show.
        message("Photo", "", ListTest.dateOnly("2026-03-02"), attach("photo.png", "image/png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_meals.png"))));
        message("Song", "", ListTest.dateOnly("2026-03-02"), attach("song.mp3", "audio/mpeg", new byte[]{1, 2, 3}));
        message("Notes", "", ListTest.dateOnly("2026-03-02"), attach("notes.pdf", "application/pdf", "%PDF-1.4".getBytes()));
        message("Forms", "", ListTest.dateOnly("2026-03-02"), attach("forms.xyz", "application/octet-stream", new byte[]{4, 5}));
        list = (MainActivity) LoginTest.logInToList("detail@example.com", "detail-pass");
        // Seven rows: the six messages plus the one day header they share.
        ListTest.waitForRows(list, 7);
    }

    private JSONObject attach(String name, String type, byte[] content) throws Exception {
        // Uploads the bytes under the given content type; the answer holds the stored file's name
        // and its URL.
        JSONObject file = Backend.call("POST", Backend.CONFIG.getString("serverURL") + "/files/" + name, content, type);
        fileUrls.put(name, file.getString("url"));
        // The message's File field carries the name the server returned, not the local one passed
        // in.
        return new JSONObject().put("__type", "File").put("name", file.getString("name"));
    }

    private static void message(String title, String body, java.util.Date when, JSONObject attachment) throws Exception {
        JSONObject fields = new JSONObject().put("title", title).put("body", body).put("plannerUserId", 106)
                .put("when", new JSONObject().put("__type", "Date").put("iso", when.toInstant().toString()));
        Backend.create("Message", attachment == null ? fields : fields.put("attachment", attachment));
    }

    /** Taps the list row of that title and follows it to the detail screen. */
    private SingleItemView open(String title) {
        // Titles are read from the laid-out children in order, so index i is also the child to
        // click.
        for (int i = 0; i < ListTest.titles(list).size(); i++) {
            if (ListTest.titles(list).get(i).equals(title)) {
                ListTest.row(list, i).performClick();
                // Under Robolectric the click only records the started intent; the detail screen
                // is then built from that intent.
                return (SingleItemView) Start.open(ListTest.nextStarted());
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aPlainBodyShowsAsTextAndAnHtmlBodyInTheWebView() {
        SingleItemView plain = open("Lunch");
        assertEquals("Lunch", text(plain, R.id.textTitle));
        // The day-only message shows the weekday and date with no time in its when text.
        assertEquals("Mon Mar 2", text(plain, R.id.textWhen));
        assertEquals("Pasta", text(plain, R.id.textBody));
        assertEquals(View.GONE, visibility(plain, R.id.webBody));
        assertEquals(View.GONE, visibility(plain, R.id.imageView));
        assertEquals(View.GONE, visibility(plain, R.id.fileButton));

        SingleItemView html = open("Field trip");
        // The HTML body reaches the web view through loadDataWithBaseURL exactly as stored, quotes
        // and percent sign included.
        assertEquals("<p style=\"color:#c00\">To the <b>zoo</b>, 100% sure</p>",
                shadowOf((WebView) html.findViewById(R.id.webBody)).getLastLoadDataWithBaseURL().data);
        // With an HTML body the title and when text are hidden as well, not only the plain body.
        assertEquals(View.GONE, visibility(html, R.id.textBody));
        assertEquals(View.GONE, visibility(html, R.id.textTitle));
        assertEquals(View.GONE, visibility(html, R.id.textWhen));
    }

    @Test
    public void anImageLoadsIntoTheZoomableViewAndATapOpensIt() {
        SingleItemView detail = open("Photo");
        // The dialog is captured right after opening so the wait below can watch it close.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading Image...", shadowOf(loading).getMessage());
        Start.waitFor(() -> !loading.isShowing());
        TouchImageView image = (TouchImageView) detail.findViewById(R.id.imageView);
        // The drawable's width matches the uploaded PNG, showing the fetched image, not an empty
        // view, was set.
        assertEquals(48, image.getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, visibility(detail, R.id.fileButton));

        // MSCALE_X of the image matrix holds the combined fit and zoom scale.
        float before = scaleOf(image.getImageMatrix());
        pinch(image, 200, 500);
        // The span grows from 200 to 500 pixels, a 2.5x pinch, so the scale must more than double
        // while staying under the 5x clamp.
        assertTrue(scaleOf(image.getImageMatrix()) > before * 2);
        Start.idle();
        // The view was handed cancels during the pinch, so it registered no tap and nothing was
        // started.
        assertEquals(null, ListTest.nextStarted());

        // A tap on the zoomable view opens the image's URL with ACTION_VIEW.
        image.performClick();
        Intent view = ListTest.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(fileUrls.get("photo.png"), view.getDataString());
    }

    private static float scaleOf(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** A pinch: one finger stays, the other moves away from it. */
    private static void pinch(View view, int fromSpan, int toSpan) {
        // The still finger starts a quarter of the way down, leaving room below for the second
        // finger to move away.
        int x = view.getWidth() / 2;
        int y = view.getHeight() / 4;
        long t = SystemClock.uptimeMillis();
        // ACTION_POINTER_DOWN with pointer index 1 in the index bits: the event's second pointer
        // is the finger that lands.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(fingers(t, secondDown, x, y, y + fromSpan));
        // Moves in 20-pixel steps 10 ms apart, 200, 220, … 500: sixteen moves, each reporting both
        // fingers.
        for (int span = fromSpan; span <= toSpan; span += 20) {
            view.dispatchTouchEvent(fingers(t += 10, MotionEvent.ACTION_MOVE, x, y, y + span));
        }
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The second finger lifts before the first, undoing the gesture in the reverse order of
        // how it began.
        view.dispatchTouchEvent(fingers(t += 10, secondUp, x, y, y + toSpan));
        view.dispatchTouchEvent(fingers(t + 10, MotionEvent.ACTION_UP, x, y));
    }

    /** An event of fingers on one vertical line, at these heights. */
    private static MotionEvent fingers(long time, int action, int x, int... ys) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, so the index packed into the pointer down and up
            // actions names the same finger.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = ys[i];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(time, time, action, ys.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void audioAndDocumentsLoadInTheWebView() {
        WebView song = (WebView) open("Song").findViewById(R.id.webBody);
        assertEquals(View.VISIBLE, song.getVisibility());
        // An audio attachment is loaded into the web view as its own file URL.
        assertEquals(fileUrls.get("song.mp3"), shadowOf(song).getLastLoadedUrl());

        SingleItemView notes = open("Notes");
        // A PDF goes to the web view through an online document viewer, with the file URL appended
        // to its query as is.
        assertEquals("https://docs.google.com/viewer?url=" + fileUrls.get("notes.pdf") + "&embedded=true",
                shadowOf((WebView) notes.findViewById(R.id.webBody)).getLastLoadedUrl());
        assertEquals(View.GONE, visibility(notes, R.id.fileButton));
        assertEquals(View.GONE, visibility(notes, R.id.imageView));
    }

    @Test
    public void anotherFileShowsTheButtonThatOpensIt() {
        SingleItemView forms = open("Forms");
        // A file of any other type gets neither web view nor image, only the button.
        assertEquals(View.VISIBLE, visibility(forms, R.id.fileButton));
        assertEquals(View.GONE, visibility(forms, R.id.imageView));
        forms.findViewById(R.id.fileButton).performClick();
        // The button's intent carries the file URL as its data.
        assertEquals(fileUrls.get("forms.xyz"), ListTest.nextStarted().getDataString());
    }

    @Test
    public void theDetailMenusReplySavesAReplyAndCloses() throws Exception {
        SingleItemView detail = open("Lunch");
        // The message travels to the detail screen as a Parcelable extra; its objectId is what
        // replies point at.
        String messageId = ((ParseMessage) detail.getIntent().getParcelableExtra("com.lanvaza.apparent.parseMessage")).getObjectId();
        // Replies left by earlier runs are removed so exactly one can be counted below.
        Backend.deleteAll("Reply", new JSONObject().put("message", Backend.pointer("Message", messageId)));
        detail.findViewById(R.id.action_reply).performClick();
        Activity reply = Start.open(ListTest.nextStarted());
        assertEquals("Lunch", text(reply, R.id.textTitle));
        // The reply screen repeats the message's title and when text.
        assertEquals("Mon Mar 2", text(reply, R.id.textWhen));
        ((EditText) reply.findViewById(R.id.replyText)).setText("Thank you!");
        reply.findViewById(R.id.action_send).performClick();
        // Sending finishes the screen at once, before the save is confirmed, so the server is
        // polled below.
        assertTrue(reply.isFinishing());
        JSONObject where = new JSONObject().put("message", Backend.pointer("Message", messageId));
        Start.waitFor(() -> Backend.find("Reply", where).length() == 1);
        JSONObject saved = Backend.find("Reply", where).getJSONObject(0);
        assertEquals("Thank you!", saved.getString("body"));
        // A newly sent reply is saved with status 0.
        assertEquals(0, saved.getInt("status"));
    }

    @Test
    public void helpShowsTheSetupHelpUnderTheGradientBar() {
        ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        Help help = (Help) Start.open(ListTest.nextStarted());
        // The help text is loaded as data, not from a URL.
        assertTrue(shadowOf((WebView) help.findViewById(R.id.web_help)).getLastLoadData().data.contains("<h3>How to setup your account</h3>"));
        assertTrue(help.getSupportActionBar().isShowing());
        View bar = help.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // The action bar container's private background field is read by reflection to confirm a
        // gradient drawable was set.
        assertTrue(ReflectionHelpers.getField(bar, "mBackground") instanceof GradientDrawable);
        assertFalse(help.isFinishing());
    }
}
