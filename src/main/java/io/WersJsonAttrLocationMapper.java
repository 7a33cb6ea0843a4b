package io;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import config.Consts;
import fede.FeatureConversionUtility;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads large WERS files and maps the location to nodes (objects) and returns
 * the location (offset) of all the WERS objects (top level only not attributes)
 * within the file. This map allows for independent reading of objects from the
 * WERS file later in the applications lifecycle
 *
 */
public class WersJsonAttrLocationMapper {

    private static final Logger LOGGER = Logger.getLogger(WersJsonAttrLocationMapper.class.getName());
    /**
     * Static, so one setting applies to every instance; it is read only when a location cache file
     * is written.
     */
    private static boolean deleteOnExit = true;

    private Map<String, Long> map = null;
    private JsonFactory factory = new JsonFactory();

    public WersJsonAttrLocationMapper() {
    }

    public static boolean isDeleteOnExit() {
        return deleteOnExit;
    }

    public static void setDeleteOnExit(boolean deleteOnExit) {
        WersJsonAttrLocationMapper.deleteOnExit = deleteOnExit;
    }

    public int getDataSize() {
        return map.size();
    }

    /**
     * Returns the stored offset, or null for an id that was never mapped; a call before
     * getAttrLocations fails on the null map.
     */
    public Long getNodeLocation(String id) {
        return map.get(id);
    }

    /**
     * Load Function or Usage Attribute Locations, use object file if it exists
     * and has the same modification date as the source file, otherwise read
     * them from the source file and save them to a new/updated object file
     *
     * @param srcFile Usage or Function Attribute file
     * @throws IOException if cannot read or write files
     */
    public void getAttrLocations(String srcFile) throws IOException {
        int objCounter = 0;

        // A matching cache file replaces the whole parse; null from getObjFile means the source
        // must be read again.
        String objFileName = getObjectName(srcFile);
        map = getObjFile(objFileName, srcFile);

        if (map != null) {
            return;
        }

        LOGGER.log(Level.INFO, "Loading Attribute Locations: {0} ", srcFile);

        // registers the mapper as codec of the factory so parsers can read trees
        new ObjectMapper(factory);
        // Must stay a LinkedHashMap: the cache file is cast back to that type on load, and a
        // ClassCastException there is not caught.
        map = new LinkedHashMap<>();

        try (JsonParser parser = factory.createParser(new File(srcFile))) {

            JsonToken token = parser.nextToken();
            if (token != JsonToken.START_OBJECT) {
                throw new JsonParseException(parser, "Invalid Json file - root should be object!");
            }

            // Skips tokens until the root field componentsMap and steps onto its opening brace;
            // tokens without a name, such as array elements, are skipped too. Without that field the
            // scan reaches end of file and the map stays empty.
            while (parser.nextToken() != null) {
                if ("componentsMap".equals(parser.getCurrentName())) {
                    parser.nextToken();
                    break;
                }
            }

            NumberFormat nf = NumberFormat.getInstance();
            int modValue = 500_000;

            while ((token = parser.nextToken()) != null) {

                // readValueAsTree consumes each whole object, so objects nested inside an entry
                // are never counted or mapped separately.
                if (JsonToken.START_OBJECT.equals(token)) {
                    objCounter++;

                    // Progress output: a count line every 500,000 objects and a dot every 10,000.
                    if (objCounter % modValue == 0) {
                        System.out.println(" " + nf.format(objCounter));
                    } else if (objCounter % 10000 == 0) {
                        System.out.print(".");
                    }

                    // The offset must be taken before readValueAsTree, which advances the parser
                    // past the object; it points at the object's opening brace.
                    long byteOffset = parser.getTokenLocation().getByteOffset();

                    JsonNode node = parser.readValueAsTree();
                    // toString keeps the JSON quotes, which are stripped here. An object without
                    // UniqueId throws NullPointerException; a repeated UniqueId keeps the last
                    // offset.
                    String key = node.get("UniqueId").toString().replaceAll("\"", "").trim();

                    map.put(key, byteOffset);
                }
            }

            System.out.println("");
        }

        createObjFile(objFileName);

        // Runs after the cache file is written so its modification time is set last and equals the
        // source's, which getObjFile compares on the next run.
        long date = new File(srcFile).lastModified();
        ReadWriteObjects.setLastModDate(date, objFileName);
    }

    /**
     * Based on the source file name, returns the location of the object file
     *
     * @param srcFile source file
     * @return object file path in the temporary directory
     */
    private String getObjectName(String srcFile) {
        StringBuilder sb = new StringBuilder(128);

        // Cuts only the last extension: usage.v2.json gives usage.v2; a name without a dot is kept
        // whole.
        String fName = new File(srcFile).getName().split("\\.(?=[^\\.]+$)")[0];

        // The file lands inside tmpdir, with or without a trailing separator; e.g. /tmp + usage
        // + .gz gives /tmp/usage.gz.
        sb.append(new File(System.getProperty("java.io.tmpdir"), fName).getPath());
        sb.append(".gz");

        return sb.toString();
    }

    /**
     * get the current tmp file if it exists, is readable, and has the same
     * modification date as the source file
     *
     * @param objFileName object file
     * @param srcFile source file
     * @return the stored locations, or null if not available
     * @throws IOException if the files cannot be accessed
     */
    private Map<String, Long> getObjFile(String objFileName, String srcFile) throws IOException {

        LinkedHashMap<String, Long> objMap = null;
        File objFile = new File(objFileName);

        if (objFile.exists()) {
            LOGGER.log(Level.INFO, "Loading Attribute Locations: {0} ", objFileName);

            long d1 = objFile.lastModified();
            long d2 = new File(srcFile).lastModified();
            // Exact match only; any difference in modification time forces a reparse.
            if (d1 == d2) {
                try {
                    // An unreadable cache yields null, so the caller rebuilds from the source.
                    objMap = (LinkedHashMap) ReadWriteObjects.readCompressedObject(objFileName);
                } catch (ClassNotFoundException | IOException ex) {
                }
            }
        }
        return objMap;
    }

    private void createObjFile(String destFile) {
        LOGGER.log(Level.INFO, "Saving processed funtion list");
        try {
            ReadWriteObjects.writeCompressedObject(map, destFile, deleteOnExit);
        } catch (IOException ex) {
        }
    }

    /**
     * Converts the primary and minor features of a usage node to feature codes
     *
     * @param node Jackson JSON Node
     *
     * @return feature codes
     */
    public String parsePrimaryMinorFeatures(JsonNode node) {
        // wersProductType and wersPrimaryFeatures must exist, or get returns null and toString
        // throws; wersMinorFeatures may be missing and then counts as empty.
        String productType = node.get(Consts.WERS_ATTR_PRODUCT_TYPE).toString().replaceAll("\"", "").trim();
        String primaryFeatures = node.get(Consts.WERS_ATTR_PRIMARY_FEATURES).toString().replaceAll("\"", "").trim();
        String minorFeatures = "";

        JsonNode mf = node.get(Consts.WERS_ATTR_MINOR_FEATURES);
        if (mf != null) {
            minorFeatures = mf.toString().replaceAll("\"", "").trim();
        }

        return FeatureConversionUtility.convertPrimaryAndMinorFeatureToFeatureCodes(primaryFeatures, productType, minorFeatures);
    }

}
