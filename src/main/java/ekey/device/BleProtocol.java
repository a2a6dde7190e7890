/*
 * Holds the BLE protocol constants as public static fields: a set of service and characteristic
 * UUIDs, and pairs of tag names with one-byte codes. All values are assigned once in the static
 * initializer, which also fills a private map from tag name to code. lookupCode reads only that
 * map, so just the tags put there can be resolved; the other code fields are read directly. The
 * fields are not final, but the map keeps the values copied at class load, so a later reassignment
 * of a field does not change what lookupCode returns.
 */
package ekey.device;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public abstract class BleProtocol {
    /**
     * Each UUID is parsed once in the static block; all share the same first four groups and
     * differ only in the last one.
     */
    public static UUID ROOT_UUID;
    public static UUID BASE_UUID;
    public static UUID CONDOMINIO_ID_UUID;
    public static UUID CONDOMINIO_NAME_UUID;
    public static UUID DEVICE_INFO_UUID;
    public static UUID CMD_UUID;
    public static UUID EQUIPMENT_ID_UUID;
    public static UUID SESSION_SID_UUID;
    public static UUID DEVICE_NAME_UUID;
    public static UUID CMD_ACK_UUID;
    public static UUID LOCK_UUID;
    public static UUID PRIORITY_UUID;
    public static UUID OPEN_UUID;
    public static UUID CLOSE_UUID;
    public static UUID STATUS_READ_UUID;
    public static UUID EVENT_UUID;
    public static UUID LOG_UUID;
    public static UUID ACTION_LIST_UUID;
    public static UUID ACTION_UUID;
    public static UUID ACTION_RESPONSE_UUID;
    /**
     * Each tag name pairs with the _CODE byte that follows it; names are case-sensitive, so "ad"
     * and "uc" are lowercase and would not match "AD" or "UC" in lookupCode.
     */
    public static String TAG_AD;
    public static byte TAG_AD_CODE;
    public static String TAG_SS;
    public static byte TAG_SS_CODE;
    public static String TAG_DS;
    public static byte TAG_DS_CODE;
    public static String TAG_SI;
    public static byte TAG_SI_CODE;
    public static String TAG_EI;
    public static byte TAG_EI_CODE;
    public static String TAG_DI;
    public static byte TAG_DI_CODE;
    public static String TAG_AX;
    public static String TAG_AU;
    public static byte TAG_AU_CODE;
    public static String TAG_RT;
    public static byte TAG_RT_CODE;
    public static String TAG_NT;
    public static byte TAG_NT_CODE;
    public static String TAG_SN;
    public static byte TAG_SN_CODE;
    public static String TAG_SE;
    public static byte TAG_SE_CODE;
    public static String TAG_PN;
    public static byte TAG_PN_CODE;
    public static String TAG_PA;
    public static byte TAG_PA_CODE;
    /**
     * The TAG_CODE_n fields have no name and no map entry, so they can only be used directly,
     * never found through lookupCode.
     */
    public static byte TAG_CODE_12;
    public static byte TAG_CODE_13;
    public static String TAG_D1;
    public static byte TAG_D1_CODE;
    public static byte TAG_CODE_22;
    public static byte TAG_CODE_23;
    public static byte TAG_CODE_24;
    public static String TAG_T1;
    public static byte TAG_T1_CODE;
    public static String TAG_T2;
    public static byte TAG_T2_CODE;
    public static byte TAG_CODE_41;
    public static byte TAG_CODE_42;
    public static String TAG_UC;
    public static byte TAG_UC_CODE;
    public static String TAG_BI;
    public static byte TAG_BI_CODE;
    public static String TAG_PC;
    public static byte TAG_PC_CODE;
    public static String TAG_FP;
    public static byte TAG_FP_CODE;
    public static String TAG_PI;
    public static byte TAG_PI_CODE;
    public static String TAG_CP;
    public static byte TAG_CP_CODE;
    public static String TAG_CM;
    public static byte TAG_CM_CODE;
    public static String TAG_CC;
    public static byte TAG_CC_CODE;
    public static byte TAG_CODE_NEG66;
    /**
     * Raw map from tag String to boxed Byte; a TreeMap orders keys by String natural order, so
     * lookups compare case-sensitively and a null key throws NullPointerException.
     */
    private static Map codeByTag;

    static {
        ROOT_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de590");
        BASE_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de000");
        CONDOMINIO_ID_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de101");
        CONDOMINIO_NAME_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de110");
        DEVICE_INFO_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de199");
        CMD_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de200");
        EQUIPMENT_ID_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de201");
        SESSION_SID_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de202");
        DEVICE_NAME_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de210");
        CMD_ACK_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de220");
        LOCK_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de500");
        PRIORITY_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de501");
        OPEN_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de511");
        CLOSE_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de512");
        STATUS_READ_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de513");
        EVENT_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de514");
        LOG_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de515");
        ACTION_LIST_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de541");
        ACTION_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de551");
        ACTION_RESPONSE_UUID = UUID.fromString("352824fa-b974-40cc-becf-af72166de552");
        TAG_AD = "ad";
        TAG_AD_CODE = 7;
        TAG_SS = "SS";
        TAG_SS_CODE = 4;
        TAG_DS = "DS";
        TAG_DS_CODE = 5;
        TAG_SI = "SI";
        TAG_SI_CODE = 55;
        TAG_EI = "EI";
        TAG_EI_CODE = 56;
        TAG_DI = "DI";
        TAG_DI_CODE = 6;
        TAG_AX = "AX";
        TAG_AU = "AU";
        TAG_AU_CODE = 15;
        TAG_RT = "RT";
        TAG_RT_CODE = 16;
        TAG_NT = "NT";
        // This has the same value as TAG_AD_CODE; only AD is put in the map, so lookupCode("NT")
        // returns 0.
        TAG_NT_CODE = 7;
        TAG_SN = "SN";
        TAG_SN_CODE = 8;
        TAG_SE = "SE";
        TAG_SE_CODE = 9;
        TAG_PN = "PN";
        TAG_PN_CODE = 10;
        TAG_PA = "PA";
        TAG_PA_CODE = 11;
        TAG_CODE_12 = 12;
        TAG_CODE_13 = 13;
        TAG_D1 = "D1";
        TAG_D1_CODE = 21;
        TAG_CODE_22 = 22;
        TAG_CODE_23 = 23;
        TAG_CODE_24 = 24;
        TAG_T1 = "T1";
        TAG_T1_CODE = 31;
        TAG_T2 = "T2";
        TAG_T2_CODE = 36;
        TAG_CODE_41 = 41;
        TAG_CODE_42 = 42;
        TAG_UC = "uc";
        TAG_UC_CODE = 115;
        TAG_BI = "BI";
        TAG_BI_CODE = 90;
        TAG_PC = "PC";
        TAG_PC_CODE = 91;
        TAG_FP = "FP";
        TAG_FP_CODE = 96;
        TAG_PI = "PI";
        TAG_PI_CODE = 99;
        TAG_CP = "CP";
        TAG_CP_CODE = 110;
        TAG_CM = "CM";
        TAG_CM_CODE = 111;
        TAG_CC = "CC";
        TAG_CC_CODE = 112;
        // -66 lies within the byte range of -128 to 127, so no cast is needed for this constant.
        TAG_CODE_NEG66 = -66;
        // Each put autoboxes the byte field's current value into a Byte, so the map keeps the
        // load-time values.
        codeByTag = new TreeMap();
        codeByTag.put(TAG_AU, TAG_AU_CODE);
        codeByTag.put(TAG_SN, TAG_SN_CODE);
        codeByTag.put(TAG_SE, TAG_SE_CODE);
        codeByTag.put(TAG_PN, TAG_PN_CODE);
        codeByTag.put(TAG_PA, TAG_PA_CODE);
        codeByTag.put(TAG_D1, TAG_D1_CODE);
        codeByTag.put(TAG_T1, TAG_T1_CODE);
        codeByTag.put(TAG_T2, TAG_T2_CODE);
        codeByTag.put(TAG_CP, TAG_CP_CODE);
        codeByTag.put(TAG_CC, TAG_CC_CODE);
        codeByTag.put(TAG_CM, TAG_CM_CODE);
        codeByTag.put(TAG_AD, TAG_AD_CODE);
        codeByTag.put(TAG_DI, TAG_DI_CODE);
        // AC maps to 1 but has no public field, so it is reachable only through lookupCode.
        codeByTag.put("AC", (byte) 1);
        codeByTag.put(TAG_DS, TAG_DS_CODE);
        codeByTag.put(TAG_SI, TAG_SI_CODE);
        codeByTag.put(TAG_EI, TAG_EI_CODE);
        codeByTag.put(TAG_SS, TAG_SS_CODE);
    }

    /**
     * Returns the code for an exact tag match and 0 otherwise; no mapped code is 0, so 0 means the
     * tag is not in the map. Example: lookupCode("SI") gives 55, lookupCode("si") gives 0.
     */
    public static byte lookupCode(String tag) {
        // The cast holds because every value put in the static block is a boxed byte.
        Byte code = (Byte) codeByTag.get(tag);
        if (code != null)
            return code.byteValue();
        else
            return 0;
    }
}
