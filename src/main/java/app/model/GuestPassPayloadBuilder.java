/*
 * Turns a GuestPass into a map of server field names to values, sorted by key. A pass without a
 * sync id goes out as a full record. A pass with one goes out as "id" plus a shorter set of
 * fields. Both shapes carry the validity times, guest details, local uuid under "lid" and status.
 */
package app.model;

import app.util.DateTimeUtils;

import java.util.Map;
import java.util.TreeMap;

public abstract class GuestPassPayloadBuilder {

	public static Map buildPayload(GuestPass guestPass) {
		
		Map fields = new TreeMap();
		// Without a sync id every record field is included. The password is the unmasked value,
		// extraInfo travels under "payload", and the generation date is never null because
		// getGeneratedAt stamps it.
		if (guestPass.getSyncId() == null) {
			fields.put("dh_geracao", DateTimeUtils.formatDateTime(guestPass.getGeneratedAt()));
			fields.put("dt_validade", DateTimeUtils.formatDateTime(guestPass.getValidUntil()));
			fields.put("dh_acesso", DateTimeUtils.formatDateTime(guestPass.getAccessAt()));
			fields.put("dh_saida", DateTimeUtils.formatDateTime(guestPass.getExitAt()));
			// The counter goes out as text, so 0 becomes "0".
			fields.put("contador", String.valueOf(guestPass.getCounter()));
			fields.put("unidade_pessoa_id", guestPass.getUnitPersonId());
			fields.put("senha", guestPass.getDisplayPassword(false));
			fields.put("evento_id", guestPass.getEventId());
			fields.put("dh_atualizacao", DateTimeUtils.formatDateTime(guestPass.getUpdatedAt()));
			fields.put("forma_envio", guestPass.getSendMethod());
			fields.put("equipamento_id", guestPass.getEquipmentId());
			fields.put("pessoa_id_operador", guestPass.getOperatorPersonId());
			fields.put("modo_verificacao", guestPass.getVerificationMode());
			fields.put("anotacoes", guestPass.getNotes());
			fields.put("unidade_id", guestPass.getUnitId());
			fields.put("diretorio_id", guestPass.getDirectoryId());
			fields.put("motivo_liberacao_manual", guestPass.getMotivoLiberacaoManual());
			fields.put("payload", guestPass.getExtraInfo());
	
		}
		else fields.put("id", guestPass.getSyncId());
		fields.put("hr_validade_inicio", guestPass.getValidFromTime());
		fields.put("hr_validade_fim", guestPass.getValidToTime());
		fields.put("convidado_nome", guestPass.getGuestName());
		fields.put("convidado_documento", guestPass.getGuestDocument());
		fields.put("convidado_telefone", guestPass.getGuestPhone());
		fields.put("convidado_email", guestPass.getGuestEmail());
		fields.put("convidado_veiculo_placa", guestPass.getGuestVehiclePlate());
		fields.put("convite_motivo", guestPass.getInviteReason());

		fields.put("lid", guestPass.getUuid());
		fields.put("situacao", guestPass.getStatus());

		return fields;
	}
}
