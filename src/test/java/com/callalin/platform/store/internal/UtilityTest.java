/*
 * Robolectric tests of Utility's install id, license key, Base64, JSON, error-code and emptiness
 * helpers, as seen from outside. The id and the license key depend on the context that NexonStore
 * keeps, so each test that needs a context calls NexonStore.init itself after forgetStoreContext
 * has cleared it. Each test gets a fresh application, so its preferences start empty.
 */
package com.callalin.platform.store.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.Constants;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Before
    public void forgetStoreContext() throws Exception {
        // NexonStore keeps its context in a static field, which outlives each test's application.
        Field field = NexonStore.class.getDeclaredField("applicationContext");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void installIdIsCreatedOnceAfterInitAndStored() {
        // With no context yet, getUUID returns null instead of creating an id.
        assertNull(Utility.getUUID());

        Context context = RuntimeEnvironment.getApplication();
        NexonStore.init(context);
        String uuid = Utility.getUUID();
        // Parsing with UUID.fromString and comparing the result checks that the id is a canonical
        // UUID string. The second call and the stored preference must match it, so the id is
        // created once and then kept.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, Utility.getUUID());
        assertEquals(uuid, context.getSharedPreferences(
                "com.callalin.platform.store.internal.preferences.APP_SETTINGS", Context.MODE_PRIVATE)
                .getString("com.callalin.platform.store.internal.uuid", null));
    }

    @Test
    public void concurrentFirstCallersGetTheStoredId() throws Exception {
        NexonStore.init(RuntimeEnvironment.getApplication());
        String[] ids = new String[2];
        Thread[] threads = new Thread[2];
        // Holding Utility's class lock while both threads start makes them reach the first-call
        // path together. The test then expects both threads to end up with the same id.
        synchronized (Utility.class) {
            for (int i = 0; i < 2; i++) {
                int index = i;
                threads[i] = new Thread(() -> ids[index] = Utility.getUUID());
                threads[i].start();
            }
            // Both have found no id and wait for the lock.
            for (Thread thread : threads) {
                // The loop ends only when a thread is BLOCKED on a monitor, so it would spin
                // forever if getUUID took no lock that this thread holds.
                while (thread.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(1);
                }
            }
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(ids[0], ids[1]);
        assertEquals(ids[0], Utility.getUUID());
    }

    @Test
    public void licenseKeyIsKeptOnlyWithContext() {
        // A key set without a context is dropped and does not come back after init. It is kept
        // only when it is set once a context exists.
        Utility.setOneStoreLicenseKey("lost");
        assertNull(Utility.getOneStoreLicenseKey());

        NexonStore.init(RuntimeEnvironment.getApplication());
        assertNull(Utility.getOneStoreLicenseKey());
        Utility.setOneStoreLicenseKey("KEY-123");
        assertEquals("KEY-123", Utility.getOneStoreLicenseKey());
    }

    @Test
    public void base64RoundTripNullAndMalformed() {
        // "ab" is the bytes 0x61 0x62, 16 bits, which encode to three Base64 characters plus one
        // '=' for padding.
        assertEquals("YWI=", Utility.base64EncodeStr("ab"));
        assertEquals("ab", Utility.base64DecodeStr("YWI="));
        assertNull(Utility.base64EncodeStr(null));
        assertNull(Utility.base64DecodeStr(null));
        // A single character cannot form a complete Base64 group, so decoding it throws instead of
        // returning null.
        assertThrows(IllegalArgumentException.class, () -> Utility.base64DecodeStr("Y"));
    }

    @Test
    public void toJSONObjectParsesOnlyObjects() throws Exception {
        assertEquals(1, Utility.toJSONObject("{\"a\":1}").getInt("a"));
        // A JSON array is valid JSON but not an object, so it gives null, just as null input does.
        assertNull(Utility.toJSONObject("[1]"));
        assertNull(Utility.toJSONObject(null));
    }

    @Test
    public void toyErrorCodesMapToStoreCodes() {
        int network = Constants.ErrorCode.NetworkError.getValue();
        int parse = Constants.ErrorCode.InternalParseError.getValue();
        for (NXToyErrorCode code : NXToyErrorCode.values()) {
            // Relies on the enum names: each NETWORK_ code must map to NetworkError, and every
            // other toy code to InternalParseError.
            int expected = code.name().startsWith("NETWORK") ? network : parse;
            assertEquals(code.name(), expected, Utility.wrappingToyErrorToStoreErrorCode(code.getCode()));
        }
        // A code outside NXToyErrorCode comes back unchanged.
        assertEquals(404, Utility.wrappingToyErrorToStoreErrorCode(404));
    }

    @Test
    public void emptinessAndListHelpers() {
        assertTrue(Utility.isNullOrEmpty((String) null));
        assertTrue(Utility.isNullOrEmpty(""));
        assertFalse(Utility.isNullOrEmpty("a"));
        assertTrue(Utility.isNullOrEmpty((java.util.List<String>) null));
        assertTrue(Utility.isNullOrEmpty(Collections.emptyList()));
        assertFalse(Utility.isNullOrEmpty(Collections.singleton(1)));
        assertTrue(Utility.isNotEmpty("a"));
        assertFalse(Utility.isNotEmpty(""));
        // asListNoNulls keeps the non-null arguments in their order and drops each null.
        assertEquals(Arrays.asList("a", "b"), Utility.asListNoNulls("a", null, "b", null));
    }
}
