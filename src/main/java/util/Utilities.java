package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import config.Consts;

/**
 * File checks, CSV reading and runtime formatting shared by the user stories
 *
 */
public class Utilities {

    private static final Logger LOGGER = Logger.getLogger(Utilities.class.getName());

    private Utilities() {
    }

    /**
     * @param fileName CSV file
     * @return one list of trimmed fields per non-blank line, each distinct row once
     * @throws IOException if the file cannot be read
     */
    public static Set<List<String>> getCsvList(String fileName) throws IOException {
        Set<List<String>> rows = new LinkedHashSet<>();

        for (String line : Files.readAllLines(Paths.get(fileName))) {
            if (line.isBlank()) {
                continue;
            }
            List<String> fields = new ArrayList<>();
            for (String field : line.split(Consts.CHAR_COMMA, -1)) {
                fields.add(field.trim());
            }
            rows.add(fields);
        }
        return rows;
    }

    public static boolean checkForDir(String dirName, boolean exitOnError) {
        return check(new File(dirName).isDirectory(), "Directory not found: " + dirName, exitOnError);
    }

    public static boolean checkForFile(String fileName, boolean exitOnError) {
        File file = new File(fileName);
        return check(file.isFile() && file.canRead(), "File not found or not readable: " + fileName, exitOnError);
    }

    private static boolean check(boolean found, String message, boolean exitOnError) {
        if (!found) {
            LOGGER.log(Level.SEVERE, message);
            if (exitOnError) {
                System.exit(1);
            }
        }
        return found;
    }

    /**
     * @param millis elapsed time
     * @return hours:minutes:seconds.millis, e.g. 00:01:02.345
     */
    public static String formatRuntime(long millis) {
        return String.format("%02d:%02d:%02d.%03d", millis / 3_600_000, (millis / 60_000) % 60,
                (millis / 1_000) % 60, millis % 1_000);
    }

}
