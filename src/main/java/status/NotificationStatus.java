package status;

import br.com.briverio.condomino.R;

/**
 * Icon and label of an access request by its status ("situacao"): yellow while it waits for the
 * resident, green once let in, red when refused or cancelled, blue otherwise (expired or unknown).
 */
public final class NotificationStatus {

    private NotificationStatus() {
    }

    public static int getStatusIcon(String syncStatus) {
        if ("AGUARDANDO".equals(syncStatus) || "NAO ENVIADA".equals(syncStatus)) {
            return R.drawable.circle_yellow;
        } else if ("AUTORIZADA".equals(syncStatus) || "LIBERADA".equals(syncStatus)) {
            return R.drawable.circle_green;
        } else if ("NEGADA".equals(syncStatus) || "CANCELADA".equals(syncStatus)) {
            return R.drawable.circle_red;
        }
        return R.drawable.circle_blue;
    }

    public static String getStatusLabel(String syncStatus) {
        if (syncStatus == null) {
            return "Sem situação";
        } else if ("AGUARDANDO".equals(syncStatus)) {
            return "Aguardando resposta";
        } else if ("NAO ENVIADA".equals(syncStatus)) {
            return "Resposta não enviada";
        } else if ("AUTORIZADA".equals(syncStatus)) {
            return "Autorizada";
        } else if ("LIBERADA".equals(syncStatus)) {
            return "Entrada liberada";
        } else if ("NEGADA".equals(syncStatus)) {
            return "Negada";
        } else if ("CANCELADA".equals(syncStatus)) {
            return "Cancelada";
        } else if ("EXPIRADA".equals(syncStatus)) {
            return "Expirada";
        }
        return syncStatus;
    }
}
