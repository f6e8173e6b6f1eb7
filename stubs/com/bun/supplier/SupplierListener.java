// Stand-in of the device-ID SDK's listener type; nothing here calls a member of it.
package com.bun.supplier;

public interface SupplierListener {
}
