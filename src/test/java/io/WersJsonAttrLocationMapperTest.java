/*
 * Checks that WersJsonAttrLocationMapper keeps the export's parsed locations in a GZIP cache named
 * after the export in java.io.tmpdir, stamped with the export's modification time, and reuses it
 * only while the two dates match. Each lookup builds a fresh mapper, so any reuse comes from the
 * cache file.
 */
package io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WersJsonAttrLocationMapperTest {

    private static final String FUNCTIONS = "stubs/wers/function.json";
    /**
     * Read when the test instance is built, before the test changes it, so the after-each hook can
     * put it back.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");

    @AfterEach
    void restoreTmpdir() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private static long location(String id) throws IOException {
        WersJsonAttrLocationMapper mapper = new WersJsonAttrLocationMapper();
        mapper.getAttrLocations(FUNCTIONS);
        return mapper.getNodeLocation(id);
    }

    @Test
    void cacheFileIsReusedWhileTheExportIsUnchangedAndRebuiltOtherwise(@TempDir Path dir) throws Exception {
        // no trailing separator, as java.io.tmpdir is on Linux
        System.setProperty("java.io.tmpdir", dir.toString());
        String cache = dir.resolve("function.gz").toString();
        long sourceDate = new File(FUNCTIONS).lastModified();

        long parsed = location("FN-1002");
        assertTrue(new File(cache).isFile());
        assertEquals(sourceDate, new File(cache).lastModified());
        // the offset of the function's opening brace
        String json = Files.readString(Path.of(FUNCTIONS));
        assertEquals(json.indexOf('{', json.indexOf("\"FN-1001\"")), location("FN-1001"));

        Map<String, Long> cached = new LinkedHashMap<>(Map.of("FN-1002", 7L));
        ReadWriteObjects.writeCompressedObject(cached, cache, true);
        ReadWriteObjects.setLastModDate(sourceDate, cache);
        // A planted cache dated like the export is believed over parsing, so the made-up offset 7
        // comes back.
        assertEquals(7L, location("FN-1002"));

        // With the cache two seconds newer than the export, the mapper reparses, returns the
        // parsed offset and rewrites the cache with the export's date.
        ReadWriteObjects.setLastModDate(sourceDate + 2_000, cache);
        assertEquals(parsed, location("FN-1002"));
        assertEquals(sourceDate, new File(cache).lastModified());

        // an unreadable cache with the right date is rebuilt too
        Files.writeString(Path.of(cache), "not a cache");
        ReadWriteObjects.setLastModDate(sourceDate, cache);
        assertEquals(parsed, location("FN-1002"));
    }

}
