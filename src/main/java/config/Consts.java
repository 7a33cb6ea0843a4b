package config;

/**
 * Constant values offer the following advantages:
 * <p>
 * You cannot accidentally reassign a constant value.
 * You can check the code for all values to see if they change.
 * You can change all values in one place. Some values like pi
 * don't need any documentation. More complex constants should
 * always be documented if only to disclose their origin or context.
 */
public final class Consts {

    /**
     * Throwing here also stops instances made through reflection; the class only holds constants.
     */
    private Consts() {
        throw new AssertionError("No instances for you!");
    }

    /**
     * The keys from here to RESULTS_NAME_FILE are property names passed to
     * PropertiesManager.getProperty, not JSON attribute names.
     */
    public static final String USER_STORY = "userstory";
    public static final String SRC_BOM_FILE_LIST = "programFileList";
    public static final String SRC_PTVL_FILE_LIST = "ptvlListFile";
    public static final String SRC_USAGE_FILE = "usageFile";
    public static final String SRC_FUNCTION_FILE = "functionFile";
    public static final String RESULTS_NAME_FILE = "ptvlResultsFilename";
    public static final String WERS_FUNCTION_REF = "wersFunctionRef";
    /**
     * Usage attribute names read from each usage node; their sorted order becomes the usage column
     * order of the output.
     */
    public static final String WERS_ATTR_VERSION = "version";
    public static final String WERS_ATTR_QUANTITY = "wersQuantity";
    public static final String WERS_ATTR_UOM = "wersQuantityUoM";
    public static final String WERS_ATTR_AUTHORITY = "wersAuthority";
    public static final String WERS_ATTR_EFFECT_IN = "wersEffectiveIn";
    public static final String WERS_ATTR_EFFECT_OUT = "wersEffectiveOut";
    public static final String WERS_ATTR_PRODUCT_TYPE = "wersProductType";
    public static final String WERS_ATTR_VEHICLE_LINE = "wersVehicleLine";
    public static final String WERS_ATTR_PRIMARY_FEATURES = "wersPrimaryFeatures";
    public static final String WERS_ATTR_MINOR_FEATURES = "wersMinorFeatures";
    public static final String WERS_ATTR_ASSBLY_CNTR = "wersAssemblyControl";

    // WERS Function Attributes
    public static final String WERS_ATTR_CPSC = "wersCpsc";
    public static final String WERS_ATTR_CPSC_SEQ = "wersCpscSequence";
    public static final String WERS_ATTR_OWNING_ACTIVITY = "wersFuncOwningActivity";
    public static final String WERS_ATTR_CC_FLAG = "wersCFFlag";
    public static final String WERS_ATTR_OWNER_CDS = "wersOwnerCDS";
    public static final String WERS_ATTR_PART_CLASS = "wersPartClass";

    // BOM Keys
    public static final String WERS_ATTR_BOM_KEY = "BOMKey";
    /**
     * With BOMKey above, these are output column headers rather than JSON keys; Prefix, Base and
     * Suffix are also looked up by name to place the BOM key fields.
     */
    public static final String WERS_ATTR_PRIMARY_MINOR_FEATURES = "FeatureList";
    public static final String WERS_ATTR_PREFIX = "Prefix";
    public static final String WERS_ATTR_BASE = "Base";
    public static final String WERS_ATTR_SUFFIX = "Suffix";

    // PTVL Column Header
    public static final String WERS_ATTR_PTVL = "PTVL";

    public static final String LBL_TOTAL_RUNTIME = "Total Runtime";

    /**
     * CHAR_COMMA is used as a regex by split and replaceAll, so it must stay free of regex
     * metacharacters; CHAR_PIPE is only appended or used as a replacement.
     */
    public static final String CHAR_COMMA = ",";
    public static final String CHAR_PIPE = "|";

}
