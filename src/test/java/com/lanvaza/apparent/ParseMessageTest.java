/*
 * Checks the message rules that the list and detail screens rely on: which icon a title picks, how
 * a message comes back from a Parcel, how its date and time are formatted, how messages sort, how
 * a file URL's extension sets its type, and how HTML bodies are told from plain text. Small
 * builders (titled, at, file) make a message with only the field under test set. The parcelled
 * helper writes a message out and reads it back, so each assertion sees just what the parcel
 * keeps.
 */
package com.lanvaza.apparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The message model's rules that the list and the detail rest on. */
public class ParseMessageTest extends AppTest {

    static ParseMessage titled(String title) {
        ParseMessage message = new ParseMessage();
        message.setTitle(title);
        return message;
    }

    /**
     * Resolves the title's drawable against the application and reads, through Robolectric's
     * shadow, the resource id it was created from, so icons compare as R.drawable ids rather than
     * as Drawable objects.
     */
    static int icon(String title) {
        return shadowOf(titled(title).getDrawable(RuntimeEnvironment.getApplication())).getCreatedFromResId();
    }

    @Test
    public void theIconIsTheFirstInTheTableWhoseNameTheTitleHoldsAndHeadersHaveNone() {
        assertEquals(R.drawable.ic_meals, icon("Snack and Lunch"));
        assertEquals(R.drawable.ic_sleep, icon("Naps"));
        assertEquals(R.drawable.ic_summary, icon("Attendance Summary"));
        assertEquals(R.drawable.ic_bring, icon("Bring a hat"));
        assertEquals(R.drawable.activity, icon("Field trip"));
        // This header's title is a real date, yet once it is flagged as a day placeholder it must
        // get no drawable at all, so the flag decides this rather than the title.
        ParseMessage header = titled("Monday, March 2");
        header.setDayPlaceHolder(true);
        assertNull(header.getDrawable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aMessageSurvivesTheParcelToTheMinute() {
        ParseMessage message = titled("Lunch");
        message.setObjectId("m1");
        message.setBody("Pasta");
        message.setFileUrl("http://localhost/files/menu.pdf");
        // The seconds are set on purpose: 9:30:45 must read back as 9:30 and 18:05:10 as 18:05,
        // because the parcel keeps times only to the minute.
        message.setWhen(ListTest.at("2026-03-02T09:30:45"));
        message.setCreatedAt(ListTest.at("2026-03-01T18:05:10"));
        ParseMessage copy = parcelled(message);
        assertEquals("m1", copy.getObjectId());
        assertEquals("Lunch", copy.getTitle());
        assertEquals("Pasta", copy.getBody());
        assertEquals("http://localhost/files/menu.pdf", copy.getFileUrl());
        assertEquals(ListTest.at("2026-03-02T09:30"), copy.getWhen());
        assertEquals(ListTest.at("2026-03-01T18:05"), copy.getCreatedAt());
        // A message with no when date must come back with null rather than some default date.
        assertNull(parcelled(titled("No date")).getWhen());
    }

    static ParseMessage parcelled(ParseMessage message) {
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        // After writing, the read position sits at the end of the data, so it must be rewound
        // before createFromParcel can read the message back.
        parcel.setDataPosition(0);
        return (ParseMessage) ParseMessage.CREATOR.createFromParcel(parcel);
    }

    static ParseMessage at(Date when) {
        ParseMessage message = titled("Lunch");
        message.setWhen(when);
        return message;
    }

    @Test
    public void aDateOnlyValueShowsNoTimeAndATimedOneShowsItsTime() {
        ParseMessage dateOnly = at(ListTest.dateOnly("2026-03-02"));
        // A date-only value gives an empty getTime, while a timed one shows the two formats
        // differ: "9:05 PM" with a space in getDateOrDateTime, "9:05PM" without one in getTime.
        assertEquals("Mon Mar 2", dateOnly.getDateOrDateTime());
        assertEquals("", dateOnly.getTime());
        assertEquals("Monday, March 2", dateOnly.getDate());
        ParseMessage timed = at(ListTest.at("2026-03-02T21:05"));
        assertEquals("Mon Mar 2 9:05 PM", timed.getDateOrDateTime());
        assertEquals("9:05PM", timed.getTime());
        assertEquals("Monday, March 2", timed.getDate());
        ParseMessage none = at(null);
        // Joining all three results checks in one assertion that each is empty for a null date and
        // that none of them throws.
        assertEquals("", none.getDateOrDateTime() + none.getTime() + none.getDate());
    }

    @Test
    public void sortingPutsTheNewestFirstAndUndatedMessagesLast() {
        ParseMessage older = titled("Older");
        older.setCreatedAt(ListTest.at("2026-03-01T08:00"));
        ParseMessage undated = titled("Undated");
        ParseMessage newer = titled("Newer");
        newer.setCreatedAt(ListTest.at("2026-03-02T08:00"));
        // The list is copied into an ArrayList because List.of is immutable and Collections.sort
        // sorts in place; the sort relies on ParseMessage being Comparable.
        List<ParseMessage> messages = new ArrayList<>(List.of(older, undated, newer));
        Collections.sort(messages);
        // Newer (created later) comes first, then older, and the message with no createdAt goes
        // last, wherever it started.
        assertEquals(List.of(newer, older, undated), messages);
    }

    static ParseMessage file(String url) {
        ParseMessage message = titled("File");
        message.setFileUrl(url);
        return message;
    }

    @Test
    public void fileTypesGoByTheWholeExtensionAfterTheLastDot() {
        // The "a.b" directory puts a dot before the last one, so only the text after the last dot
        // counts; upper-case JPG still counts as an image.
        assertTrue(file("http://localhost/files/a.b/photo.JPG").isImage());
        // "pn" is only the start of an image extension, so it matches neither images nor
        // documents.
        assertFalse(file("http://localhost/files/photo.pn").isImage());
        assertFalse(file("http://localhost/files/photo.pn").isGoogleDriveDoc());
        assertTrue(file("http://localhost/files/song.mp3").isMovie());
        assertFalse(file("http://localhost/files/song.mp3").isImage());
        assertTrue(file("http://localhost/files/notes.pdf").isGoogleDriveDoc());
        assertFalse(file("http://localhost/files/notes.pdf").isMovie());
        assertFalse(file("http://localhost/files/forms.xyz").isGoogleDriveDoc());
        // A one-character URL counts as no file and a two-character one as a file, whatever its
        // form.
        assertFalse(file("x").hasFile());
        assertTrue(file("ab").hasFile());
    }

    @Test
    public void htmlBodiesAreToldFromPlainText() {
        // Tags, self-closing break tags and character entities each mark a body as HTML.
        assertTrue(DetectHtml.isHtml("<p>To the <b>zoo</b></p>"));
        assertTrue(DetectHtml.isHtml("Line one<br/>line two"));
        assertTrue(DetectHtml.isHtml("Fish &amp; chips"));
        assertFalse(DetectHtml.isHtml("Bring lunch"));
        // Bare < and > with spaces around them, and an & that forms no entity, leave the body as
        // plain text.
        assertFalse(DetectHtml.isHtml("3 < 4 and 5 > 2, Q&A today"));
    }
}
