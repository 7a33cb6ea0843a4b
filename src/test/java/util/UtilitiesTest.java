/*
 * Checks that getCsvList trims each field, skips empty and whitespace-only lines and keeps a
 * repeated row once in first-seen order, so five lines give two rows.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

    @Test
    void csvRowsAreTrimmedDistinctAndSkipBlankLines(@TempDir Path dir) throws IOException {
        Path csv = dir.resolve("ptvl.csv");
        Files.writeString(csv, " CAR , P702\n\n   \nTRK,P558\nCAR,P702\n");

        assertEquals(List.of(List.of("CAR", "P702"), List.of("TRK", "P558")),
                List.copyOf(Utilities.getCsvList(csv.toString())));
    }

}
