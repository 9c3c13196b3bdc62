package com.lanvaza.apparent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstLaunchWithNoAccountLandsOnLogin() {
        assertEquals(LoginSignupActivity.class, Start.launch().getClass());
    }
}
