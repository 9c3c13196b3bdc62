/*
 * Subclasses inherit the Robolectric runner and an after-test hook; the hook reaches Parse's
 * non-public static destroy method by reflection, making it accessible before invoking it with a
 * null receiver.
 */
package com.lanvaza.apparent;

import com.parse.Parse;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Robolectric makes a new ApParent for each test in the same class loader, and ApParent.onCreate
 * initialises Parse, which holds its set-up in statics: each test closes it as the process's
 * death would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void closeParse() throws Exception {
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }
}
