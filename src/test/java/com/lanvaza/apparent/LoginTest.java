package com.lanvaza.apparent;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void anEmptyFieldAsksForBoth() {
        Activity login = Start.launch();
        ((EditText) login.findViewById(R.id.username)).setText("parent@example.com");
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals("Please add both a username and password", ShadowToast.getTextOfLatestToast());
    }
}
