/*
 * Implements InnerIdSupplier with every method declared native, so identifier lookup, support
 * checks, listener registration and shutdown all run outside Java. The Java code only stores the
 * Context passed to the constructor; the remaining fields start empty or false and are read or
 * written only by the native side.
 */
package com.bun.miitmdid.c.d;

import android.content.Context;

import com.bun.supplier.InnerIdSupplier;
import com.bun.supplier.SupplierListener;

// Field and method names are bound by the native library and must not change.
public class a implements InnerIdSupplier {
    /**
     * The only field the Java code assigns, set once by the constructor.
     */
    private Context a;
    private boolean e = false;
    private SupplierListener f;
    private String b = "";
    private String c = "";
    private String d = "";

    public a(Context context) {
        this.a = context;
    }

    static native Context access$20700(a p0);

    static native String access$20800(a p0, String p1);

    static native void access$20900(a p0);

    private native void b();
    @Override
    public native String getAAID();

    @Override
    public native String getVAID();

    @Override
    public native String getOAID();

    @Override
    public native boolean isSupported();

    @Override
    public native boolean a();

    @Override
    public native void shutDown() ;

    @Override
    public native void a(SupplierListener p0);

    @Override
    public native String getUDID();
}
