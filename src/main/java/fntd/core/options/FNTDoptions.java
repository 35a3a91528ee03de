/*
 * Keeps the analysis settings in five public groups and moves them between XML files, strings,
 * copies and an ImageJ dialog, all by reflection over groupFields and the public fields of each
 * group. The XML has a root element FNTDoptions with one child element per group, named after its
 * field, and one attribute per option holding the value as text. Reading skips absent groups and
 * attributes, so defaults stay. A read failure ends the program through FNTDoutput.error. The
 * dialog adds a control for each option and then reads the entered values back in the same order.
 */
package fntd.core.options;

import fntd.core.output.FNTDoutput;

import ij.gui.GenericDialog;

import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Options of the FNTD analysis, in groups; stored as XML (one element per group, one attribute per option).
 */
public class FNTDoptions implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The dialog offers these lists for the three correction method options, matched by field name
     * in choicesFor.
     */
    public final static String[] SPHER_ABB_METHODS = {"None", "Bartz2014"};
    public final static String[] FOV_UNIFORM_METHODS = {"None", "Bartz2014"};
    public final static String[] FLUCTUATION_METHODS = {"None", "Bartz2014", "Frame-wise tracks"};

    /**
     * Every group is created here, before any constructor body runs, so the reading and copy
     * constructors can write straight into non-null groups.
     */
    public SampleOptions sampleOptions = new SampleOptions();
    public TrackerOptions trackerOptions = new TrackerOptions();
    public BackgroundOptions backgroundOptions = new BackgroundOptions();
    public LinkerOptions linkerOptions = new LinkerOptions();
    public CorrectionOptions correctionOptions = new CorrectionOptions();

    public static class SampleOptions implements Serializable {
        private static final long serialVersionUID = 1L;
        public String shortDescription = "FNTD";
    }

    public static class TrackerOptions implements Serializable {
        private static final long serialVersionUID = 1L;
        /** spot radius in pixels */
        public int rad = 3;
        /** non-particle discrimination cut-off, 0 = off */
        public double cut = 0;
        /** percent of brightest pixels, or grey value when absoluteThreshold */
        public double threshold = 1;
        public boolean absoluteThreshold = false;
        public double minM0 = 0;
        public double maxM2 = Double.POSITIVE_INFINITY;
    }

    public static class BackgroundOptions implements Serializable {
        private static final long serialVersionUID = 1L;
        public double rollingBallRadius = 10;
    }

    public static class LinkerOptions implements Serializable {
        private static final long serialVersionUID = 1L;
        /** pixels between linked trackspots */
        public double maxDisplacement = 3;
        /** slices a link may span */
        public int linkRange = 1;
        /** pixels */
        public double criticalDistance = 6;
    }

    public static class CorrectionOptions implements Serializable {
        private static final long serialVersionUID = 1L;
        public String correctionSpherAbb = "None";
        public String correctionFOVuniform = "None";
        public int nCyclesFOVuniform = 1;
        public String correctionFluctuation = "None";
        public int nCyclesFluctuation = 1;
        public double lowerPercentileFluctuation = 0.05;
        public double upperPercentileFluctuation = 0.95;
    }

    /**
     * Keeps the default value of every option.
     */
    public FNTDoptions() {
    }

    /** Reads the options from an XML file; an attribute that is absent keeps its default. */
    public FNTDoptions(String xmlPath) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(xmlPath)).getDocumentElement();
            for (Field groupField : groupFields()) {
                // getElementsByTagName searches the whole tree and the first match is used, so a
                // missing group keeps all its defaults.
                if (root.getElementsByTagName(groupField.getName()).getLength() == 0) continue;
                Element element = (Element) root.getElementsByTagName(groupField.getName()).item(0);
                Object group = groupField.get(this);
                // Only public fields are visited, so the private serialVersionUID of a group is
                // never read or written.
                for (Field field : group.getClass().getFields()) {
                    if (element.hasAttribute(field.getName())) {
                        setValue(group, field, element.getAttribute(field.getName()));
                    }
                }
            }
        } catch (Exception e) {
            // Catches a missing file, malformed XML and an unparsable number alike;
            // FNTDoutput.error exits with status 1, so no half-read options object is used.
            FNTDoutput.error("Cannot read options file " + xmlPath + ": " + e.getMessage());
        }
    }

    /** Copy of the given options. */
    public FNTDoptions(FNTDoptions source) {
        try {
            for (Field groupField : groupFields()) {
                for (Field field : groupField.getType().getFields()) {
                    // Writes each value into this object's own group instances, so the copy shares
                    // no group object with source; String values are immutable, so sharing them is
                    // harmless.
                    field.set(groupField.get(this), field.get(groupField.get(source)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the fields that hold the option groups */
    private static Field[] groupFields() {
        // The order here sets the order of the XML elements and of the dialog sections.
        return new Field[]{field("sampleOptions"), field("trackerOptions"), field("backgroundOptions"),
            field("linkerOptions"), field("correctionOptions")};
    }

    private static Field field(String name) {
        try {
            // getField finds only public fields, so renaming a group field without changing its
            // string here throws IllegalStateException on first use.
            return FNTDoptions.class.getField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setValue(Object group, Field field, String value) throws IllegalAccessException {
        Class<?> type = field.getType();
        // An int is parsed through double, so "3.0" is accepted and "3.7" truncates to 3. A
        // boolean is true only for "true" in any letter case. Any other text is stored as it is.
        if (type == int.class) field.setInt(group, (int) Double.parseDouble(value));
        else if (type == double.class) field.setDouble(group, Double.parseDouble(value));
        else if (type == boolean.class) field.setBoolean(group, Boolean.parseBoolean(value));
        else field.set(group, value);
    }

    private Document asDocument() throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("FNTDoptions");
        doc.appendChild(root);
        try {
            for (Field groupField : groupFields()) {
                Element element = doc.createElement(groupField.getName());
                Object group = groupField.get(this);
                for (Field field : group.getClass().getFields()) {
                    // String.valueOf writes 3 as "3", 3.0 as "3.0" and POSITIVE_INFINITY as
                    // "Infinity", and Double.parseDouble in setValue reads each of them back.
                    element.setAttribute(field.getName(), String.valueOf(field.get(group)));
                }
                root.appendChild(element);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return doc;
    }

    private void transform(Result result) throws ParserConfigurationException, TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Sets four-space indentation through an output property key that the JDK's built-in
        // transformer honours; the INDENT setting alone does not fix the amount.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(new DOMSource(asDocument()), result);
    }

    public String asXML() throws TransformerConfigurationException, ParserConfigurationException, TransformerException {
        StringWriter writer = new StringWriter();
        // The same document and transformer settings as saveAsXML, collected into a string.
        transform(new StreamResult(writer));
        return writer.toString();
    }

    public void saveAsXML(String path) throws ParserConfigurationException, TransformerException {
        // Writes to the file at path, replacing any existing file there.
        transform(new StreamResult(new File(path)));
    }

    /**
     * Choice fields are recognised by name; null means the option gets a plain control based on
     * its type.
     */
    private static String[] choicesFor(String name) {
        switch (name) {
            case "correctionSpherAbb": return SPHER_ABB_METHODS;
            case "correctionFOVuniform": return FOV_UNIFORM_METHODS;
            case "correctionFluctuation": return FLUCTUATION_METHODS;
            default: return null;
        }
    }

    /**
     * Shows every option in an ImageJ dialog and takes the values entered.
     * @return false when the dialog was cancelled (the options stay as they were)
     */
    public boolean getValuesViaDialog() {
        GenericDialog gd = new GenericDialog("FNTD options");
        Field[] groupFields = groupFields();
        try {
            for (Field groupField : groupFields) {
                gd.addMessage(groupField.getName());
                Object group = groupField.get(this);
                for (Field field : group.getClass().getFields()) {
                    Object value = field.get(group);
                    // Numeric fields show no decimals for int options and three for doubles, so
                    // linkRange 1 appears as 1 and maxDisplacement 3 appears as 3.000.
                    if (choicesFor(field.getName()) != null) gd.addChoice(field.getName(), choicesFor(field.getName()), (String) value);
                    else if (value instanceof String) gd.addStringField(field.getName(), (String) value, 20);
                    else if (value instanceof Boolean) gd.addCheckbox(field.getName(), (Boolean) value);
                    else gd.addNumericField(field.getName(), ((Number) value).doubleValue(), value instanceof Integer ? 0 : 3);
                }
            }
            gd.showDialog();
            // Returns before any field is written, so cancelling leaves every option unchanged.
            if (gd.wasCanceled()) return false;
            // GenericDialog hands out entered values in the order their controls were added, so
            // this pass tests choice, String, boolean and then number in the same order as the
            // adding pass. A change to one pass must be made in the other too.
            for (Field groupField : groupFields) {
                Object group = groupField.get(this);
                for (Field field : group.getClass().getFields()) {
                    Class<?> type = field.getType();
                    if (choicesFor(field.getName()) != null) field.set(group, gd.getNextChoice());
                    else if (type == String.class) field.set(group, gd.getNextString());
                    else if (type == boolean.class) field.setBoolean(group, gd.getNextBoolean());
                    else if (type == int.class) field.setInt(group, (int) gd.getNextNumber());
                    else field.setDouble(group, gd.getNextNumber());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
