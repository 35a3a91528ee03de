/*
 * Checks the options' XML round trips and the two options jobs of Standalone. defaultOptions must
 * write a file that reads back equal to new defaults, and a partial file sets only the keys it
 * holds. editOptions must store the values fed to its dialog through an ImageJ macro string.
 */
package fntd;

import static org.junit.Assert.assertEquals;

import fntd.core.options.FNTDoptions;
import fntd.interfaces.Standalone;

import ij.Macro;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void defaultOptionsJobWritesFileThatReadsBackEqual() throws Exception {
        String path = new File(tmp.getRoot(), "my.xml").getPath();
        Standalone.main("defaultOptions", "-o", path);
        FNTDoptions read = new FNTDoptions(path);
        assertEquals(new FNTDoptions().asXML(), read.asXML());
        // The unbounded default of maxM2 must survive writing and reading as infinity.
        assertEquals(Double.POSITIVE_INFINITY, read.trackerOptions.maxM2, 0);
    }

    @Test
    public void missingOptionKeepsDefaultAndOthersAreRead() throws Exception {
        File file = tmp.newFile("partial.xml");
        Files.write(file.toPath(), ("<FNTDoptions><trackerOptions rad=\"5\" absoluteThreshold=\"true\"/>"
                + "<correctionOptions correctionFluctuation=\"Frame-wise tracks\"/></FNTDoptions>").getBytes());
        FNTDoptions options = new FNTDoptions(file.getPath());
        assertEquals(5, options.trackerOptions.rad);
        assertEquals(true, options.trackerOptions.absoluteThreshold);
        assertEquals("Frame-wise tracks", options.correctionOptions.correctionFluctuation);
        // Keys absent from the file keep their defaults: threshold 1, rolling-ball radius 10 and
        // short description FNTD.
        assertEquals(1, options.trackerOptions.threshold, 0);
        assertEquals(10, options.backgroundOptions.rollingBallRadius, 0);
        assertEquals("FNTD", options.sampleOptions.shortDescription);
    }

    @Test
    public void editOptionsJobStoresDialogValues() throws Exception {
        final String path = new File(tmp.getRoot(), "edit.xml").getPath();
        // The job starts from a saved default file, so keys missing from the macro string keep
        // their default values, as the last two asserts check.
        new FNTDoptions().saveAsXML(path);
        Thread macro = new Thread(() -> {
            // ImageJ reads macro options only on the thread that set them and only when its name
            // starts with Run$_, hence the dedicated thread; square brackets hold a value that
            // contains spaces.
            Macro.setOptions("shortdescription=Sample2 rad=4 absolutethreshold maxm2=20 "
                    + "correctionfovuniform=Bartz2014 ncyclesfovuniform=2 correctionfluctuation=[Frame-wise tracks]");
            Standalone.main("editOptions", "-o", path);
        }, "Run$_editOptions");
        macro.start();
        // Waits at most 60 seconds for the job before reading the file.
        macro.join(60000);
        FNTDoptions options = new FNTDoptions(path);
        assertEquals("Sample2", options.sampleOptions.shortDescription);
        assertEquals(4, options.trackerOptions.rad);
        assertEquals(true, options.trackerOptions.absoluteThreshold);
        assertEquals(20, options.trackerOptions.maxM2, 0);
        assertEquals("Bartz2014", options.correctionOptions.correctionFOVuniform);
        assertEquals(2, options.correctionOptions.nCyclesFOVuniform);
        assertEquals("Frame-wise tracks", options.correctionOptions.correctionFluctuation);
        assertEquals("None", options.correctionOptions.correctionSpherAbb);
        assertEquals(3, options.linkerOptions.maxDisplacement, 0);
    }
}
