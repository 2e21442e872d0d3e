/*
 * Checks that each int field of every nested R class resolves to a packaged resource named
 * package:type/field, and pins the total.
 */
package com.valvilio.app;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyFieldOfRNamesItsPackagedResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int n = 0;
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field f : type.getDeclaredFields()) {
                assertEquals("com.valvilio.app:" + type.getSimpleName() + "/" + f.getName(), res.getResourceName(f.getInt(null)));
                n++;
            }
        // Adding or removing a resource changes this count of 161 and must be matched here.
        assertEquals(161, n);
    }
}
