/*
 * Caches JSON values read from one file, keyed by their byte offset in it. On a miss, the loader
 * opens the file named by setWersFunctionFile, seeks to the offset, parses one JSON value with the
 * shared mapper and caches it as serialized bytes. The file name must be set before the first
 * load.
 */
package util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Caching loader that fetches a Json Node
 *
 */
public class JsonNodeCache {

    private static final Logger LOGGER = Logger.getLogger(JsonNodeCache.class.getName());
    private static String wersFunctionFile = null;
    private static ObjectMapper mapper = new ObjectMapper();
    private static final ObjectWriter writer = mapper.writer();
    /**
     * Counts successful file reads; it grows only after parsing succeeds and is read through
     * getNotInCache.
     */
    private static final AtomicInteger notInCache = new AtomicInteger();

    public static int getNotInCache() {
        return notInCache.get();
    }

    public static void setWersFunctionFile(String fname) {
        wersFunctionFile = fname;
    }

    private JsonNodeCache() {
    }

    private static LoadingCache<Long, byte[]> nodeCache;

    static {
        LOGGER.log(Level.FINE, "Initializing JsonNodeCache");
        // Holds at most 50,000 entries and drops any entry unread for 30 minutes, so a later get
        // for that offset reads the file again.
        nodeCache
                = CacheBuilder.newBuilder().maximumSize(50_000)
                        .expireAfterAccess(30, TimeUnit.MINUTES)
                        .build(new CacheLoader<Long, byte[]>() {
                            @Override
                            public byte[] load(Long loc) throws Exception {
                                return RandomJsonNode.getRandomJsonNode(loc);
                            }
                        });
    }

    public static LoadingCache<Long, byte[]> getLoadingCache() {
        return nodeCache;
    }

    static class RandomJsonNode {

        private RandomJsonNode() {
        }

        public static byte[] getRandomJsonNode(long location) throws IOException {

            JsonNode node = null;

            // Each load opens and closes its own channel, so concurrent loads never share a file
            // position.
            try (FileChannel ch = FileChannel.open(Paths.get(wersFunctionFile),
                    StandardOpenOption.READ);
                    InputStream is = Channels.newInputStream(ch.position(location));) {
                node = mapper.readTree(is);
            }

            notInCache.incrementAndGet();
            // Re-serializes the parsed node, so the cached bytes hold only that one value, without
            // the file content after it.
            return writer.writeValueAsBytes(node);
        }

    }

}
