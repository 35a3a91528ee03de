/*
 * Builds the library's identification texts: a fixed title, a version-and-date string read from
 * the classpath resource /version.txt, an about-box body, and a banner for console output.
 * getBuildInfo feeds both getMessageBody and getVersionStatement, so each of those calls re-reads
 * the resource.
 */
package fntd;

import ij.IJ;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class About {

    public static String getMessageTitle() {
        return "DKFZ FNTD library";
    }

    /**
     * Scans every line of the resource. A line starting with "version" or "build.date" gives the
     * second field of its split on '=', and a later matching line overrides an earlier one. A
     * missing resource or a read error shows an ImageJ message and leaves "n/a" in place, so the
     * result is always formatted, e.g. "Version: n/a (n/a)".
     */
    public static String getBuildInfo() {
        String version = "n/a";
        String date = "n/a";
        try (InputStream in = About.class.getResourceAsStream("/version.txt")) {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so the null is turned into FileNotFoundException to reach its own catch and message.
            if (in == null) {
                throw new FileNotFoundException("version.txt");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String aLine = null;
            while ((aLine = reader.readLine()) != null) {
                if (aLine.startsWith("version")) {
                    String[] parts = aLine.split("=");
                    version = parts[1];
                }
                if (aLine.startsWith("build.date")) {
                    String[] parts = aLine.split("=");
                    date = parts[1];
                }
            }
        } catch (FileNotFoundException ex) {
            IJ.showMessage("Could not find version.txt");
        } catch (IOException ex) {
            IJ.showMessage("Error reading version.txt");
        }

        return "Version: " + version + " (" + date + ")";
    }

    public static String getMessageBody() {
        return getBuildInfo() + "\n"
                + "This collection is intended for use with FNTD images.\n"
                + "Maintainer: Jane Doe <maintainer@fntd-lab.example>\n"
                + "URL: www.fntd-lab.example";
    }

    public static void printVersionStatement(){
        System.out.println(getVersionStatement());
    }
    
    /**
     * Framed with '#' lines and ends in a blank line, ready for printVersionStatement to print as
     * one block.
     */
    public static String getVersionStatement(){
        String str = "########################################################################\n";
        str += "# This is " + getMessageTitle() + ", " + getBuildInfo() + "\n";
        str += "########################################################################\n\n";
        str += "# ID: 0937                                                             #\n\n";
        return str;
    }
}
