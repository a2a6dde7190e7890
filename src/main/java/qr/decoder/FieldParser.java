package qr.decoder;

import java.util.HashMap;
import java.util.Map;

import com.google.zxing.NotFoundException;

/**
 * Splits a run of GS1 element strings into "(AI)data" fields. Each application identifier has a
 * fixed data length ("=") or a maximum one ("~"). Identifiers are looked up by their first 2, 3,
 * 3 (followed by one more digit of the identifier) and 4 digits, in that order.
 */
final class FieldParser {

    private static final String[] LENGTHS = {
        "00=18,01=14,02=14,10~20,11=6,12=6,13=6,15=6,16=6,17=6,20=2,21~20,22~29,30~8,37~8,90~30,"
            + "91~30,92~30,93~30,94~30,95~30,96~30,97~30,98~30,99~30",
        "235~28,240~30,241~30,242~6,243~20,250~30,251~30,253~30,254~20,255~25,400~30,401~30,"
            + "402=17,403~30,410=13,411=13,412=13,413=13,414=13,415=13,416=13,417=13,420~20,421~15,"
            + "422=3,423~15,424=3,425~15,426=3,427~3,710~20,711~20,712~20,713~20,714~20,715~20",
        "310=6,311=6,312=6,313=6,314=6,315=6,316=6,320=6,321=6,322=6,323=6,324=6,325=6,326=6,327=6,"
            + "328=6,329=6,330=6,331=6,332=6,333=6,334=6,335=6,336=6,337=6,340=6,341=6,342=6,343=6,"
            + "344=6,345=6,346=6,347=6,348=6,349=6,350=6,351=6,352=6,353=6,354=6,355=6,356=6,357=6,"
            + "360=6,361=6,362=6,363=6,364=6,365=6,366=6,367=6,368=6,369=6,390~15,391~18,392~15,"
            + "393~18,394=4,395=6,703~30,723~30",
        "4300~35,4301~35,4302~70,4303~70,4304~70,4305~70,4306~70,4307=2,4308~30,4309=20,4310~35,"
            + "4311~35,4312~70,4313~70,4314~70,4315~70,4316~70,4317=2,4318~20,4319~30,4320~35,4321=1,"
            + "4322=1,4323=1,4324=10,4325=10,4326=6,7001=13,7002~30,7003=10,7004~4,7005~12,7006=6,"
            + "7007~12,7008~3,7009~10,7010~2,7011~10,7020~20,7021~20,7022~20,7023~30,7040=4,7240~20,"
            + "8001=14,8002~20,8003~30,8004~30,8005=6,8006=18,8007~34,8008~12,8009~50,8010~30,8011~12,"
            + "8012~20,8013~25,8017=18,8018=18,8019~10,8020~25,8026=18,8100=6,8101=10,8102=2,8110~70,"
            + "8111=4,8112~70,8200~70"};
    private static final int[] PREFIX_SIZES = {2, 3, 3, 4};
    private static final int[] AI_SIZES = {2, 3, 4, 4};

    /** Data length per identifier prefix; negative for a maximum length. */
    private static final Map<String, Integer>[] TABLES = new Map[LENGTHS.length];

    static {
        for (int i = 0; i < LENGTHS.length; i++) {
            TABLES[i] = new HashMap<>();
            for (String entry : LENGTHS[i].split(",")) {
                int sign = entry.indexOf('=') >= 0 ? 1 : -1;
                String[] parts = entry.split("[=~]");
                TABLES[i].put(parts[0], sign * Integer.parseInt(parts[1]));
            }
        }
    }

    private FieldParser() {
    }

    /**
     * Returns null for empty text. Text that starts with no known identifier, or whose fixed-length
     * field is cut short, throws NotFoundException.
     */
    static String parseFields(String rawInformation) throws NotFoundException {
        if (rawInformation.isEmpty()) {
            return null;
        }
        for (int i = 0; i < TABLES.length; i++) {
            int aiSize = AI_SIZES[i];
            if (rawInformation.length() < aiSize) {
                throw NotFoundException.getNotFoundInstance();
            }
            Integer length = TABLES[i].get(rawInformation.substring(0, PREFIX_SIZES[i]));
            if (length == null) {
                continue;
            }
            int end = aiSize + Math.abs(length);
            if (length > 0 && rawInformation.length() < end) {
                throw NotFoundException.getNotFoundInstance();
            }
            end = Math.min(end, rawInformation.length());
            String field = '(' + rawInformation.substring(0, aiSize) + ')' + rawInformation.substring(aiSize, end);
            String remaining = parseFields(rawInformation.substring(end));
            return remaining == null ? field : field + remaining;
        }
        throw NotFoundException.getNotFoundInstance();
    }
}
