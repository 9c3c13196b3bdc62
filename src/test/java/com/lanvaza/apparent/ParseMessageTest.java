package com.lanvaza.apparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The message model's rules that the list and the detail rest on. */
public class ParseMessageTest extends AppTest {

    static ParseMessage titled(String title) {
        ParseMessage message = new ParseMessage();
        message.setTitle(title);
        return message;
    }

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
        ParseMessage header = titled("Monday, March 2");
        header.setDayPlaceHolder(true);
        assertNull(header.getDrawable(RuntimeEnvironment.getApplication()));
    }
}
