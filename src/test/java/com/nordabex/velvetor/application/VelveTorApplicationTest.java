/*
 * Robolectric builds the Application class named in the manifest, and this test checks that the
 * app's static context accessor returns that same instance and that its static metadata reader
 * exposes the manifest's meta-data entries as a Bundle.
 */
package com.nordabex.velvetor.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VelveTorApplicationTest {

    @Test
    public void startsFromTheManifestAndReadsItsMetadata() {
        assertSame(VelveTorApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertSame(RuntimeEnvironment.getApplication(), VelveTorApplication.getAppContext());
        Bundle metadata = VelveTorApplication.getApplicationMetadata();
        assertEquals("http://127.0.0.1:8089/v1/", metadata.getString("BASE_URL"));
        assertEquals(5222, metadata.getInt("OPENFIRE_PORT"));
    }
}
