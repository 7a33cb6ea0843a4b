package fede;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the fede feature-conversion library, which can't be had here. It does not look up
 * real feature codes: each primary, then minor feature token (split on whitespace, commas and
 * brackets) is its own code, listed once.
 */
public class FeatureConversionUtility {

    private FeatureConversionUtility() {
    }

    /**
     * @return the feature codes joined by single spaces; never a comma, since output rows are
     * split on commas
     */
    public static String convertPrimaryAndMinorFeatureToFeatureCodes(String primaryFeatures, String productType, String minorFeatures) {
        Set<String> codes = new LinkedHashSet<>();

        for (String features : new String[]{primaryFeatures, minorFeatures}) {
            for (String token : features.split("[\\s,\\[\\]()]+")) {
                if (!token.isEmpty()) {
                    codes.add(token);
                }
            }
        }
        return String.join(" ", codes);
    }

}
