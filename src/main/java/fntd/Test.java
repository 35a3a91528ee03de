/*
 * Manual entry point that hands one prepared argument array to Standalone.main and brackets the
 * run with start and finish banners. Each String[] spells out one command-line form: process,
 * view, --help, an empty argument list, unpack and adaptImage. Only the adaptImage set is passed
 * on, so switching the test case means changing the argument of the Standalone.main call.
 */
package fntd;

import fntd.interfaces.Standalone;

public class Test {

    /**
     * Returns a fixed confirmation text; nothing is actually checked before it is returned.
     */
    public static String message() {
        return "Connection to FNTD java package established.";
    }

    public static void main(String[] args) throws Exception {
        System.out.println("###################\nStarting test run...\n###################\n");
        
        // Process sets follow one layout: the subcommand, -s with a sample name, -i with the input
        // image or zip, -o with the XML output path, then a trailing flag (-x or -U).
        String[] argsProcess = new String[]{"process", "-s", "lf01",
            "-i",
            "D:\\00 - Einstellungen\\E0409-NB7\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01_small_2x2.tif",
            "-o",
            "D:\\00 - Einstellungen\\E0409-NB7\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01.xml",
            "-x"};
                String[] args1 = new String[]{"process", "-s", "TestImage4b",
            "-i",
            "./src/main/resources/Tests/TestImage4.zip",
            "-o",
            "./src/main/resources/Tests/TestImage4b.xml",
            "-U"};
        
        String[] args2 = new String[]{"process", "-s", "fo1103f",
            "-i",
            "D:\\00 - Einstellungen\\E0408-NB01\\Dropbox\\Beruf\\Workspace\\fo1103f_S_mid-small.tif",
            "-o",
            "D:\\00 - Einstellungen\\E0408-NB01\\Dropbox\\Beruf\\Workspace\\fo1103f_S_midFO.xml",
            "-U"};
                
                        String[] argsProcess2 = new String[]{"process", "-s", "lf01",
            "-i",
            "D:\\00 - Einstellungen\\E0408-NB01\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01_small_2x2.tif",
            "-o",
            "D:\\00 - Einstellungen\\E0408-NB01\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01.xml",
            "-x"};
        
        // The view subcommand appears in two forms: a single packed .fntd file given with -f, or
        // the -s/-i/-o set plus -r for a result path prefix.
        String[] args3 = new String[]{"view", "-f", 
                                            "D:\\00 - Einstellungen\\E0409-NB7\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01_small_2x2tif.fntd"
                                            };
                String[] args4 = new String[]{"view", "-s", "TestImage4b",
        "-i",
        "./TestImage4b_processedImage.tif",
        "-o",
        "./src/main/resources/Tests/TestImage4b.xml",
        "-r",
        "./TestImage4b",
    };
        String[] argsh = new String[]{"--help"};
        
        // Zero-length array, which exercises the no-argument path of Standalone.main.
        String[] argsn = new String[0];
        
        String[] argsu = new String[]{"unpack", "-f", "D:/temp/lf01.fntd"};
        String[] adapt =new String[]{"adaptImage", "-f", "D:\\00 - Einstellungen\\E0409-NB7\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01_small_2x2tif.fntd"};
        // Exceptions from Standalone.main are not caught here; main declares throws Exception, so
        // a failure ends the run without the finish banner.
        Standalone.main(adapt);
        System.out.println("###################\n...test run finished.\n###################\n");
    }
}
