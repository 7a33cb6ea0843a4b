/*
 * Runs F174726 end to end from a properties file written into a temporary directory, naming the
 * story, the usage, function and PTVL exports and the results path, then reads the results CSV
 * back. The tests check the header and one row per usage, filtering to listed PTVL pairs, no file
 * for an unknown story, and how an odd PBS or an unmapped function fills the row.
 */
package userstories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class F174726Test {

    /**
     * Column order the assertions index into, e.g. 0 PTVL, 1 BOMKey, 3 to 5 Prefix, Base and
     * Suffix.
     */
    private static final String HEADER = "PTVL,BOMKey,FeatureList,Prefix,Base,Suffix,version,wersAssemblyControl,"
            + "wersAuthority,wersEffectiveIn,wersEffectiveOut,wersMinorFeatures,wersPrimaryFeatures,wersProductType,"
            + "wersQuantity,wersQuantityUoM,wersVehicleLine,wersCFFlag,wersCpsc,wersCpscSequence,"
            + "wersFuncOwningActivity,wersOwnerCDS,wersPartClass";

    @TempDir
    Path dir;

    /** Runs a user story as main does, on the sample exports unless another usage file is given. */
    private Path run(String us, String usageFile) throws IOException {
        Path results = dir.resolve("results.csv");
        Path props = dir.resolve("run.properties");
        // Backslashes become forward slashes because Properties.load treats a backslash as an
        // escape, which would mangle a Windows path.
        Files.writeString(props, "userstory=" + us + "\nusageFile=" + usageFile
                + "\nfunctionFile=stubs/wers/function.json\nptvlListFile=stubs/wers/ptvl.csv\nptvlResultsFilename="
                + results.toString().replace("\\", "/") + "\n");
        F174726 story = new F174726();
        story.loadProperties(props.toString());
        // The story name comes back even for an unknown story, so every test passes through this
        // check.
        assertEquals(us, story.executeUserStory());
        return results;
    }

    @Test
    void everyUsageGetsARowWithItsBomKeyAndFunction() throws IOException {
        List<String> lines = Files.readAllLines(run("US1039753", "stubs/wers/usage.json"));

        // The header plus one row per usage, four in the sample file.
        assertEquals(5, lines.size());
        assertEquals(HEADER, lines.get(0));
        // BOMKey joins Prefix, Base, Suffix, CPSC, CPSC sequence, owning activity, effective-in
        // date, minor features, quantity, unit and authority with '|', and FeatureList is the
        // primary features then the minor ones, space-separated.
        assertEquals("CARP702,AB12|345678|CA|10.01.01|0010|BODY|2024-01-15|CLR05|2|EA|AUTH001,ENG01 TRN02 CLR05,"
                + "AB12,345678,CA,1,AC1,AUTH001,2024-01-15,9999-12-31,CLR05,ENG01 TRN02,CAR,2,EA,P702,"
                + "N,10.01.01,0010,BODY,CDS100,P", lines.get(1));
        // A two-part PBS leaves Prefix empty
        assertEquals("TRKP558,|445566|BC|10.01.01|0010|BODY|2024-04-05|CAB02|0.5|L|AUTH004,ENG05 CAB02,"
                + ",445566,BC,1,AC1,AUTH004,2024-04-05,9999-12-31,CAB02,ENG05,TRK,0.5,L,P558,"
                + "N,10.01.01,0010,BODY,CDS100,P", lines.get(4));
    }

    @Test
    void onlyListedPtvlPairsAreWritten() throws IOException {
        List<String> lines = Files.readAllLines(run("US1057060", "stubs/wers/usage.json"));

        assertEquals(HEADER, lines.get(0));
        // The first column is product type plus vehicle line, CAR and P702 giving CARP702, and
        // only pairs listed in ptvl.csv reach the output.
        assertEquals(List.of("CARP702", "CARP702", "TRKP558"),
                lines.stream().skip(1).map(l -> l.split(",")[0]).toList());
    }

    @Test
    void unknownUserStoryWritesNoResults() throws IOException {
        // An unrecognised story still returns its name but never creates the results file.
        assertFalse(Files.exists(run("US0000000", "stubs/wers/usage.json")));
    }

    @Test
    void pbsOfOneOrMoreThanThreePartsFillsNull() throws IOException {
        String usage = "{\"wersFunctionRef\":\"FN-1002\",\"wersProductType\":\"CAR\",\"wersVehicleLine\":\"P702\","
                + "\"wersPrimaryFeatures\":\"ENG02\"}";
        Path usageFile = dir.resolve("usage.json");
        // SOLO has one hyphen-separated part and A-B-C-D has four, so neither splits into prefix,
        // base and suffix.
        Files.writeString(usageFile, "{\"componentsMap\":{\"SOLO20240101000000.1\":" + usage
                + ",\"A-B-C-D20240101000000.1\":" + usage + "}}");

        List<String> lines = Files.readAllLines(run("US1039753", usageFile.toString()));

        // A single part goes to Prefix and Base and Suffix get the string null, while the CPSC
        // 20.05.03 still comes from function FN-1002.
        assertTrue(lines.get(1).split(",")[1].startsWith("SOLO|null|null|20.05.03|"));
        assertEquals(List.of("SOLO", "null", "null"), List.of(lines.get(1).split(",")).subList(3, 6));
        assertEquals(List.of("null", "null", "null"), List.of(lines.get(2).split(",")).subList(3, 6));
    }

    @Test
    void usageWithUnmappedFunctionGetsEmptyFunctionFields() throws IOException {
        Path usageFile = dir.resolve("usage.json");
        Files.writeString(usageFile, "{\"componentsMap\":{\"AB12-345678-CA20240101000000.1\":{\"wersFunctionRef\":"
                + "\"FN-9999\",\"wersProductType\":\"CAR\",\"wersVehicleLine\":\"P702\",\"wersPrimaryFeatures\":\"ENG02\"}}}");

        List<String> lines = Files.readAllLines(run("US1039753", usageFile.toString()));

        // An unknown function reference still writes the row, with the six columns after the
        // vehicle line, CFFlag through PartClass, left empty.
        assertTrue(lines.get(1).endsWith(",P702,,,,,,"), lines.get(1));
    }

}
