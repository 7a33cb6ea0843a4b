/*
 * Runs one of two user stories that turn a WERS usage file into a CSV through
 * WersUsageFunctionStrings. main loads a properties file named by the first argument and checks
 * the configured paths, then executeUserStory picks the story from the userstory property and is
 * timed. loadProperties must run first, because WersUsageFunctionStrings reads the function and
 * results file properties as soon as it is built.
 */
package userstories;

import config.Consts;
import io.PropertiesManager;
import io.WersJsonAttrLocationMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.SystemMemory;
import util.Utilities;

public class F174726 {

    private static final Logger logger = LogManager.getLogger(F174726.class);
    private static final String VERSION = "1.2.0";

    public F174726() {
        // The flag is static, so it reaches the mapper that WersUsageFunctionStrings creates later
        // and is passed along when the function location file is saved.
        WersJsonAttrLocationMapper.setDeleteOnExit(false);
    }
    
    public String executeUserStory() throws IOException {
        
        logger.info("Code version: {}", VERSION);
        
        String us = PropertiesManager.getProperty(Consts.USER_STORY);
        logger.info("userstory: " + us);
        
        if (us == null) {
            // A missing property returns null, which main still logs with the runtime.
            logger.info("The user story number has not been defined");
            return us;
        }
        
        WersUsageFunctionStrings wufs = new WersUsageFunctionStrings();
        
        switch (us) {
            case "US1039753":
                // A null PTVL map makes every usage object in the file go to the output.
                wufs.processWersUsages(PropertiesManager.getProperty(Consts.SRC_USAGE_FILE), null);
                break;
            case "US1057060":
                // Only the keys of this map are used. Each CSV row's fields are joined with no
                // separator, so a row "AB","CD" gives "ABCD", which is matched against the trimmed
                // product type plus vehicle line of each usage. If the list is empty, the map
                // stays null and every usage is processed.
                Map<String, String> ptvl = null;

                Set<List<String>> set = Utilities.getCsvList(PropertiesManager.getProperty(Consts.SRC_PTVL_FILE_LIST));

                if (!set.isEmpty()) {
                    Iterator<List<String>> itr = set.iterator();
                    ptvl = new HashMap<>(set.size());

                    while (itr.hasNext()) {
                        List<String> list = itr.next();
                        StringBuilder sb = new StringBuilder();
                        list.forEach(sb::append);
                        ptvl.put(sb.toString(), null);
                    }
                }

                wufs.processWersUsages(PropertiesManager.getProperty(Consts.SRC_USAGE_FILE), ptvl);
                break;
            default:
                logger.error(us + " is not a valid User Story for this feature");
        }

        return us;
    }
    
   

    public void loadProperties(String fname) {

        PropertiesManager.loadProperties(fname);

        Path path = Paths.get(PropertiesManager.getProperty(Consts.RESULTS_NAME_FILE));
        // Checks the folder that will hold the results file, taken from the file's absolute path.
        Utilities.checkForDir(path.toAbsolutePath().getParent().toString(), true);

        Utilities.checkForFile(PropertiesManager.getProperty(Consts.SRC_USAGE_FILE), true);
        Utilities.checkForFile(PropertiesManager.getProperty(Consts.SRC_FUNCTION_FILE), true);
        Utilities.checkForFile(PropertiesManager.getProperty(Consts.SRC_PTVL_FILE_LIST), true);
    }

    public static void main(String[] args) throws IOException {

        F174726 feature = new F174726();
        feature.loadProperties(args[0]);

        long start = System.currentTimeMillis();
        String us = feature.executeUserStory();
        
        long end = System.currentTimeMillis();

        String rt = Utilities.formatRuntime(end - start);
        logger.info(us + " - " + Consts.LBL_TOTAL_RUNTIME + ": " + rt);

        SystemMemory memory = new SystemMemory();
        System.out.println("\n" + memory.getCurrentStats());
        
        System.out.println("Done ...");
    }

}
