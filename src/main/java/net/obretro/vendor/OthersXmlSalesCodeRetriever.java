/*
 * Reads a sales code from a fixed system XML file by plain text scanning, without an XML parser.
 * getSalesCode calls retrieveFromFile, which opens the file only if it exists and passes the
 * stream to readStream. readStream keeps only the first line holding both the opening and closing
 * tag. An absent file, or one with no such line, yields an empty string.
 */
package net.obretro.vendor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OthersXmlSalesCodeRetriever implements SalesCodeRetriever {

    private static final String FILE_PATH = "/system/csc/others.xml";

    private static final String START_TAG = "<SalesCode>";
    private static final String END_TAG = "</SalesCode>";

    @Override
    public String getSalesCode() throws Exception {
        String result = retrieveFromFile().trim();
        String salesCode = "";
        if (!result.isEmpty()) {
            // For the trimmed line "<SalesCode>ABC</SalesCode>", startIndex is 0 + 11 = 11 and
            // endIndex is 14, giving "ABC"; only the whole line is trimmed, so spaces inside the
            // tags are kept.
            int startIndex = result.indexOf(START_TAG) + START_TAG.length();
            int endIndex = result.indexOf(END_TAG);
            salesCode = result.substring(startIndex, endIndex);
        }
        return salesCode;
    }

    private String retrieveFromFile() throws Exception {
        String salesCodeString = "";

        File file = new File(FILE_PATH);
        if (file.exists()) {
            InputStream stream = new FileInputStream(file);
            String fileContent = readStream(stream);
            if (!fileContent.trim().isEmpty()) {
                salesCodeString = fileContent;
            }
        }

        return salesCodeString;
    }

    private String readStream(InputStream is) throws Exception {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // A tag pair split across lines never matches, and reading stops at the first
                // match, so the rest of the file is never read.
                if (line.contains(START_TAG) && line.contains(END_TAG)) {
                    sb.append(line);
                    break;
                }
            }
            reader.close();
            return sb.toString();
        } finally {
            // Closing in finally releases the file even if readLine throws.
            is.close();
        }
    }

}
