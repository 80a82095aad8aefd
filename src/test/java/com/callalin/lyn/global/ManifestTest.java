/*
 * Checks under Robolectric that the permission named by Manifest.permission.C2D_MESSAGE is
 * declared by com.callalin.lyn.global itself and has signature protection, so only apps signed
 * with the same key can be granted it.
 */
package com.callalin.lyn.global;

import static org.junit.Assert.assertEquals;

import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void c2dMessageIsAPermissionTheAppDeclares() throws Exception {
        PermissionInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals("com.callalin.lyn.global", info.packageName);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
    }
}
