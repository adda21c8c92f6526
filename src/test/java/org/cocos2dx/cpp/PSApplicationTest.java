/*
 * Checks that Robolectric starts the application as PSApplication, the class it takes from the
 * manifest.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSApplicationTest {

    @Test
    public void theManifestsApplicationStarts() {
        assertEquals(PSApplication.class, RuntimeEnvironment.getApplication().getClass());
    }
}
