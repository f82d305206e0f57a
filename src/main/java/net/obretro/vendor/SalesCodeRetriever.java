/*
 * Common contract for any source yielding a device sales code string.
 */
package net.obretro.vendor;

public interface SalesCodeRetriever {

    String getSalesCode() throws Exception;

}
