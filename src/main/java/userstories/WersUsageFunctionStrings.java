package userstories;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.LoadingCache;

import config.Consts;
import io.PropertiesManager;
import io.WersJsonAttrLocationMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.JsonNodeCache;
import util.Utilities;

/**
 * Builds a csv file with WERS usage and function data
 *
 */
public class WersUsageFunctionStrings {

    private static final Logger logger = LogManager.getLogger(WersUsageFunctionStrings.class.getName());

    /**
     * These read properties when the instance is built, so properties must already be loaded.
     */
    private final String wersFunctionFile = PropertiesManager.getProperty(Consts.SRC_FUNCTION_FILE);
    private final String outputFile = PropertiesManager.getProperty(Consts.RESULTS_NAME_FILE);
    /**
     * Maps a byte offset in the function file to that function object's bytes; offsets come from
     * mapper.
     */
    private final LoadingCache<Long, byte[]> cache = JsonNodeCache.getLoadingCache();

    private WersJsonAttrLocationMapper mapper = new WersJsonAttrLocationMapper();
    private List<String> wersRequiredUsageAttributes = new ArrayList<>();
    private List<String> wersRequiredFunctionAttributes = new ArrayList<>();
    private List<String> columnHeaders = new ArrayList<>();
    /**
     * Indices into the comma-split row, in BOM key order; filled by buildWersKeyLocations.
     */
    private int[] wersKeyLocations;

    ObjectMapper objMapper = new ObjectMapper();

    int max = 0;

    public WersUsageFunctionStrings() {
        JsonNodeCache.setWersFunctionFile(wersFunctionFile);
        requiredUsageAttributes();
    }

    /**
     *
     * @param usageFile WERS usage file
     * @param ptvlMap PTVL list to find in usage file
     * @return true if at least one usage object was read
     * @throws IOException if the files cannot be read or written
     */
    public boolean processWersUsages(String usageFile, Map<String, String> ptvlMap) throws IOException {

        JsonFactory factory = new JsonFactory();
        // registers the mapper as codec of the factory so parsers can read trees
        new ObjectMapper(factory);
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);

        long start = System.currentTimeMillis();
        // Function offsets must be loaded before any usage is read, since each row looks up its
        // function by offset.
        mapper.getAttrLocations(wersFunctionFile);
        long end = System.currentTimeMillis();

        logger.info("Function References (" + nf.format(mapper.getDataSize()) + ") "
                + Consts.LBL_TOTAL_RUNTIME + ": " + Utilities.formatRuntime(end - start));

        start = System.currentTimeMillis();

        int objCounter = 0;
        double processedCounter = 0;

        try (JsonParser parser = factory.createParser(new File(usageFile))) {

            JsonToken token = parser.nextToken();
            if (token != JsonToken.START_OBJECT) {
                throw new JsonParseException(parser, "Invalid Json file - root should be object!");
            }

            // Same skip as the location mapper: stop on the componentsMap field and step onto its
            // opening brace.
            while (parser.nextToken() != null) {
                if ("componentsMap".equals(parser.getCurrentName())) {
                    parser.nextToken();
                    break;
                }
            }

            long st = System.nanoTime();
            int modValue = 500_000;

            // Sized for 500,000 lines, though it is flushed every 2,000 processed usages.
            List<String> wersInfo = new ArrayList<>(modValue);

            Path path = Paths.get(outputFile);

            try (BufferedWriter writer = Files.newBufferedWriter(path)) {

                writer.write(getColumnHeaders());
                writer.newLine();

                while ((token = parser.nextToken()) != null) {

                    if (JsonToken.START_OBJECT.equals(token)) {
                        objCounter++;

                        if (objCounter % modValue == 0) {
                            long et = System.nanoTime();

                            // Before any usage matched, the average is taken per object read,
                            // avoiding a division by zero that would print Infinity.
                            double art = (processedCounter == 0)
                                    ? (double) (et - st) / objCounter / 1_000_000.0
                                    : (et - st) / processedCounter / 1_000_000.0;

                            System.out.println(" " + nf.format(processedCounter) + " - runtime: "
                                    + nf.format((et - st) / 1_000_000.0) + " msec - avg time: " + nf.format(art) + " msec");

                            st = System.nanoTime();
                        } else if (objCounter % (modValue * .02) == 0) {
                            System.out.print(".");
                        }

                        // The field name must be read before readValueAsTree moves the parser; it
                        // carries the PBS parts parsed in getWersInfo.
                        String currentName = parser.currentName();
                        JsonNode node = parser.readValueAsTree();

                        //only process tree if pt/vl is in list to find
                        String pt = node.path(Consts.WERS_ATTR_PRODUCT_TYPE).asText().trim();
                        String vl = node.path(Consts.WERS_ATTR_VEHICLE_LINE).asText().trim();
                        String strPtvl = pt + vl;

                        //no list to find means every usage is processed
                        if (ptvlMap == null) {
                            processedCounter++;
                            wersInfo.add(strPtvl + Consts.CHAR_COMMA + getWersInfo(currentName, node));
                        } else if (ptvlMap.containsKey(strPtvl)) {
                            processedCounter++;
                            wersInfo.add(strPtvl + Consts.CHAR_COMMA + getWersInfo(currentName, node));
                        }

                        // Checked after every object, so a skipped usage right after a flush sees
                        // the same multiple of 2,000 and writes an empty list.
                        if (processedCounter > 0 && processedCounter % 2_000 == 0) {
                            wersInfo.forEach(line -> {
                                try {
                                    writer.write(line);
                                    writer.newLine();
                                } catch (IOException ex) {
                                    throw new UncheckedIOException("Error writing to output file", ex);
                                }
                            });
                            writer.flush();
                            wersInfo.clear();
                        }

                    }
                }

                // Writes the remainder, fewer than 2,000 lines, left after the last batch.
                wersInfo.forEach(line -> {
                    try {
                        writer.write(line);
                        writer.newLine();
                    } catch (IOException ex) {
                        throw new UncheckedIOException("Error writing to output file", ex);
                    }
                });
                writer.flush();

                System.out.println("");
            }
        }

        end = System.currentTimeMillis();

        File file = new File(outputFile);
        String fn = file.getName();
        String parentPath = file.getAbsoluteFile().getParent();

        logger.info("\nResults stored in " + parentPath + File.separator + fn);

        logger.info("Processed (" + nf.format(processedCounter)
                + " of " + nf.format(objCounter) + ") Wers Usages "
                + Consts.LBL_TOTAL_RUNTIME + ": "
                + Utilities.formatRuntime(end - start)
                + " - Not in Cache: " + nf.format(JsonNodeCache.getNotInCache())
        );

        // True when componentsMap held any object, even if none matched the PTVL list.
        return objCounter > 0;
    }

     /**
      * Adds PTVL at the front on the first call only, so a second call on the same instance gives
      * the same header. It comes after the key locations were computed, matching rows that get
      * their PTVL prefix outside getWersInfo.
      */
     private String getColumnHeaders(){
        if (!columnHeaders.contains(Consts.WERS_ATTR_PTVL)) {
            columnHeaders.add(0, Consts.WERS_ATTR_PTVL);
        }
        return  columnHeaders.stream().collect(Collectors.joining(Consts.CHAR_COMMA));                                               
    }
    
    
    /**
     * Joins the fields at wersKeyLocations with pipes; eleven fields give ten pipes. A location of
     * -1 throws ArrayIndexOutOfBoundsException.
     */
    private String getWersKey(String[] wInfo) {

        int len = wersKeyLocations.length;
        
        StringBuilder sb = new StringBuilder();
        sb.append(wInfo[wersKeyLocations[0]]); //Prefix
        
        for ( int index = 1; index < len; index++ ){
            sb.append(Consts.CHAR_PIPE).append(wInfo[wersKeyLocations[index]]);
        }      
        return sb.toString();
    }
    
    /**
     * Extracts WERS requested info from WERS usage and function file. When
     * function information is not found in function file the string will be
     * empty but the individual comma delimiter will exist
     *
     * @param nodeName includes PBS info
     * @param node Wers Usage Node
     *
     * @return comma delimited string of WERS info
     *
     * @throws IOException returned from map function retrieval request
     */
    private String getWersInfo(String nodeName, JsonNode node) throws IOException {

        StringBuilder info = new StringBuilder(150);
        
        String functionRef = node.path(Consts.WERS_FUNCTION_REF).asText().trim();
        // The leading comma leaves an empty slot at index 0 of the split row, where the BOM key is
        // later inserted, so split indices match columnHeaders before PTVL is added.
        info.append(Consts.CHAR_COMMA).append(mapper.parsePrimaryMinorFeatures(node));

        String tmp = nodeName.split("\\.")[0];

        // The last 14 characters before the first dot are dropped; a shorter name throws
        // StringIndexOutOfBoundsException. E.g. A-B-C plus 14 characters gives [A, B, C].
        int len = tmp.length() - 14;
        String[] pbs = tmp.substring(0, len).split("-");

        // Three parts fill Prefix, Base and Suffix; two leave Prefix empty; one fills Prefix and
        // the text null for the rest. Zero or more than three parts give null in all three, so the
        // column count never changes.
        if (pbs.length == 3) {
            info.append(Consts.CHAR_COMMA).append(pbs[0]).append(Consts.CHAR_COMMA).append(pbs[1]).append(Consts.CHAR_COMMA).append(pbs[2]);
        } else if (pbs.length == 2) {
            info.append(Consts.CHAR_COMMA).append(Consts.CHAR_COMMA).append(pbs[0]).append(Consts.CHAR_COMMA).append(pbs[1]);
        } else if (pbs.length == 1) {
            logger.warn("Unable to parse PBS: {}", nodeName);
            info.append(Consts.CHAR_COMMA).append(pbs[0]).append(Consts.CHAR_COMMA).append("null").append(Consts.CHAR_COMMA).append("null");
        } else {
            logger.warn("Unable to parse PBS: {}", nodeName);
            info.append(Consts.CHAR_COMMA).append("null").append(Consts.CHAR_COMMA).append("null").append(Consts.CHAR_COMMA).append("null");
        }

        // Same sorted order as the header list, so values line up with their columns.
        for (String requiredAttribute : wersRequiredUsageAttributes) {
            info.append(Consts.CHAR_COMMA).append(node.path(requiredAttribute).asText().trim());
        }

        //get function info
        String functionInfo = getWersFunctionInfo(functionRef);
        info.append(Consts.CHAR_COMMA).append(functionInfo);

        // The -1 limit keeps trailing empty fields so indices stay valid when the last values are
        // empty. The indices hold only while no value contains a comma.
        String key = getWersKey(info.toString().split(Consts.CHAR_COMMA, -1));
        // info starts with a comma, so inserting the key at 0 makes it the first field.
        info.insert(0,  key.replaceAll(Consts.CHAR_COMMA, Consts.CHAR_PIPE));
         
        return info.toString();
    }

    /**
     * retrieves the JsonNode from cache or wers function file and returns data
     * as comma delimited string.
     *
     * @param id wers function id
     * @return comma delimited string of values
     * @throws IOException if unable to find node or parse node
     */
    private String getWersFunctionInfo(String id) throws IOException {
        
        StringBuilder functionInfo = new StringBuilder(1024);
        
        // An id not in the location map gives null, which leaves node null below.
        Long location = mapper.getNodeLocation(id);

        JsonNode node = null;
        
        // An unmapped id, or a cache load failure, which is logged, leaves node null, giving empty
        // fields with their commas so the row keeps its width.
        try {
            if (location != null) {
                node = objMapper.readTree(cache.get(location));
            }
        } catch (ExecutionException ex) {
            logger.warn("getWersFunctionInfo", ex);
        }

        for (String requiredAttribute : wersRequiredFunctionAttributes) {
            if (node != null) {
                functionInfo.append(node.path(requiredAttribute).asText().trim());
            } else {
                functionInfo.append("");
            }
            functionInfo.append(Consts.CHAR_COMMA);
        }

        // Drops the trailing comma; with six attributes this leaves five separators.
        return  functionInfo.substring(0, functionInfo.length() -1);
    }

    /**
     * Builds the sorted usage and function attribute lists, the column headers
     * and the BOM key locations
     *
     */
    private void requiredUsageAttributes() {

        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_VERSION);
        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_QUANTITY);
        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_UOM);
        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_AUTHORITY);
        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_EFFECT_IN);
        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_EFFECT_OUT);
        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_PRODUCT_TYPE);
        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_VEHICLE_LINE);
        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_PRIMARY_FEATURES);
        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_MINOR_FEATURES);
        wersRequiredUsageAttributes.add(Consts.WERS_ATTR_ASSBLY_CNTR);
        
        // Sorted before the headers are built, and getWersInfo walks the same lists, so header and
        // value order agree.
        Collections.sort(wersRequiredUsageAttributes);
        
        wersRequiredFunctionAttributes.add(Consts.WERS_ATTR_CPSC);
        wersRequiredFunctionAttributes.add(Consts.WERS_ATTR_CPSC_SEQ);
        wersRequiredFunctionAttributes.add(Consts.WERS_ATTR_OWNING_ACTIVITY);
        wersRequiredFunctionAttributes.add(Consts.WERS_ATTR_CC_FLAG);
        wersRequiredFunctionAttributes.add(Consts.WERS_ATTR_OWNER_CDS);
        wersRequiredFunctionAttributes.add(Consts.WERS_ATTR_PART_CLASS);
        
        Collections.sort(wersRequiredFunctionAttributes);  
        
        //BOM Key
        columnHeaders.add(Consts.WERS_ATTR_BOM_KEY);
        // BOMKey must stay first and FeatureList second to match index 0, the key, and index 1,
        // the features, of the split row in getWersInfo.
        columnHeaders.add(Consts.WERS_ATTR_PRIMARY_MINOR_FEATURES);
        columnHeaders.add(Consts.WERS_ATTR_PREFIX);
        columnHeaders.add(Consts.WERS_ATTR_BASE);
        columnHeaders.add(Consts.WERS_ATTR_SUFFIX);
        
        // Column Headers
        columnHeaders.addAll(wersRequiredUsageAttributes);
        columnHeaders.addAll(wersRequiredFunctionAttributes);
        
        buildWersKeyLocations();
    }
    
    
    private void buildWersKeyLocations(){
        // Locations value(s) allow adhoc ordering when generating BOM Key
        // Order of values in Array match BOM Key input
        wersKeyLocations = new int[11];
        // The order here is the BOM key order, Prefix first and Authority last. The array size
        // must equal the number of assignments. These indices ignore the PTVL column, which is
        // added later at index 0.
        wersKeyLocations[0] = columnHeaders.indexOf(Consts.WERS_ATTR_PREFIX);
        wersKeyLocations[1] = columnHeaders.indexOf(Consts.WERS_ATTR_BASE);
        wersKeyLocations[2] = columnHeaders.indexOf(Consts.WERS_ATTR_SUFFIX);
        wersKeyLocations[3] = columnHeaders.indexOf(Consts.WERS_ATTR_CPSC);
        wersKeyLocations[4] = columnHeaders.indexOf(Consts.WERS_ATTR_CPSC_SEQ);
        wersKeyLocations[5] = columnHeaders.indexOf(Consts.WERS_ATTR_OWNING_ACTIVITY);
        wersKeyLocations[6] = columnHeaders.indexOf(Consts.WERS_ATTR_EFFECT_IN);
        wersKeyLocations[7] = columnHeaders.indexOf(Consts.WERS_ATTR_MINOR_FEATURES);
        wersKeyLocations[8] = columnHeaders.indexOf(Consts.WERS_ATTR_QUANTITY);
        wersKeyLocations[9] = columnHeaders.indexOf(Consts.WERS_ATTR_UOM);
        wersKeyLocations[10] = columnHeaders.indexOf(Consts.WERS_ATTR_AUTHORITY);
    }

}
