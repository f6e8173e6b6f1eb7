// Stand-in of the native library behind com.bun.miitmdid.c.d.a and of the phone's ID service that it
// reaches: a Robolectric shadow of a's natives. The phone's IDs are set only by a caller's own call;
// by default this machine has no ID service.
package com.bun.supplier;

import com.bun.miitmdid.c.d.a;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(a.class)
public class NativeIdLibrary {
    private static String[] phoneIds;
    private String[] connectedIds;

    public static void setPhoneIds(String oaid, String vaid, String aaid, String udid) {
        phoneIds = new String[]{oaid, vaid, aaid, udid};
    }

    @Resetter
    public static void reset() {
        phoneIds = null;
    }

    @Implementation
    protected void a(SupplierListener listener) {
        connectedIds = phoneIds;
    }

    @Implementation
    protected boolean isSupported() {
        return connectedIds != null;
    }

    @Implementation
    protected String getOAID() {
        return id(0);
    }

    @Implementation
    protected String getVAID() {
        return id(1);
    }

    @Implementation
    protected String getAAID() {
        return id(2);
    }

    @Implementation
    protected String getUDID() {
        return id(3);
    }

    @Implementation
    protected void shutDown() {
        connectedIds = null;
    }

    private String id(int index) {
        return connectedIds == null ? "" : connectedIds[index];
    }
}
