/*
 * Minimal instrumentation test case set up on the plain Application class.
 */
package com.talrilix.android;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}
