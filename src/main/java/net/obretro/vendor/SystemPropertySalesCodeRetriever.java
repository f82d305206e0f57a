/*
 * Gets the sales code by running getprop for ro.csc.sales_code and keeping its first output line,
 * trimmed, or an empty string.
 */
package net.obretro.vendor;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SystemPropertySalesCodeRetriever implements SalesCodeRetriever {
    private static final String PROPERTY = "ro.csc.sales_code";

    @Override
    public String getSalesCode() throws Exception {
        String salesCode = "";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop " + PROPERTY);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            // A missing or empty first line leaves the empty-string result.
            if (line != null && !line.isEmpty()) {
                salesCode = line.trim();
            }
        } finally {
            if (process != null) {
                // Destroying the child process in finally ends it even when reading its output
                // throws.
                process.destroy();
            }
        }
        return salesCode;
    }

}
