// Stand-in of the device-ID SDK's supplier interface: the methods that com.bun.miitmdid.c.d.a overrides.
package com.bun.supplier;

public interface InnerIdSupplier {
    String getAAID();

    String getVAID();

    String getOAID();

    boolean isSupported();

    boolean a();

    void shutDown();

    void a(SupplierListener listener);

    String getUDID();
}
