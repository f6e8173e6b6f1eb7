/*
 * Checks, through the NativeIdLibrary shadow, that the supplier reports IDs only after phone IDs
 * are set and a(null) runs again, and that shutDown clears them.
 */
package com.example.fjsplugin.testmodule;

import static com.example.fjsplugin.testmodule.HostExample.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.bun.miitmdid.c.d.a;
import com.bun.supplier.NativeIdLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdSupplierTest {
    @Test
    public void readsPhoneIdsUntilShutDown() {
        a supplier = new a(Robolectric.buildActivity(Activity.class).get());
        supplier.a(null);
        // The shadow's resetter clears the phone IDs between tests, so this first connect finds
        // none.
        assertFalse(supplier.isSupported());
        NativeIdLibrary.setPhoneIds("oaid", "vaid", "aaid", "udid");
        // Setting the IDs alone doesn't reach a supplier that has already connected; a(null) must
        // run again to pick them up.
        supplier.a(null);
        assertEquals("supported=true OAID=oaid VAID=vaid AAID=aaid UDID=udid", ids(supplier));
        supplier.shutDown();
        assertEquals("supported=false OAID= VAID= AAID= UDID=", ids(supplier));
    }
}
