package com.example.fjsplugin.testmodule;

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
    private static String ids(a supplier) {
        return supplier.isSupported() + " " + supplier.getOAID() + " " + supplier.getVAID() + " " + supplier.getAAID() + " " + supplier.getUDID();
    }

    @Test
    public void readsPhoneIdsUntilShutDown() {
        a supplier = new a(Robolectric.buildActivity(Activity.class).get());
        supplier.a(null);
        assertFalse(supplier.isSupported());
        NativeIdLibrary.setPhoneIds("oaid", "vaid", "aaid", "udid");
        supplier.a(null);
        assertEquals("true oaid vaid aaid udid", ids(supplier));
        supplier.shutDown();
        assertEquals("false    ", ids(supplier));
    }
}
