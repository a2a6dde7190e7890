/*
 * Models one item of a vote: its title, text and priority, the proposing person and unit, the
 * topic it belongs to, and the resident's answer together with the allowed options. fillFrom
 * copies a backend JSON object into these fields and reports success as a boolean. The allowed
 * answers travel as one newline-separated string: setResponseOptions splits it into a list, and
 * getResponseOptionsText joins the list back. Identity and equality come from BaseEntity's uuid,
 * which fillFrom overwrites with the item's id.
 */
package app.model;

import app.util.JsonWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Esta classe representa um item de uma votação
 **/
public class VotingItem extends BaseEntity {
	//Atributos principais
	private String title;
	private String content;
	private int priority;

	//Atributos de convenience
	private String condominioId;
	private String unitName;
	private String unitId;
	private String proponentId;
	private String proponentName;
	private String voteId;
	private String topicId;
	private String topicTitle;
	private String resultText;

	//Atributos para respostas
	private String response;
	private Date responseDate;
	private String section;
	/**
	 * Holds the option texts in server order; the getter hands out this same list.
	 */
	private List responseOptions = new ArrayList();

	//----------------------------------
	//Construtores
	//----------------------------------

	public VotingItem(CoreDataSource context, String uuid) {
		super();

		// The uuid given here is the item's identity until fillFrom replaces it with the JSON id.
		setUuid(uuid);
	}

	//----------------------------------
	//Setters
	//----------------------------------

	public void setContent(String string) {
		content = string;
	}

	public void setProponentId(String string) {
		proponentId = string;
	}

	public void setPriority(int i) {
		priority = i;
	}

	public void setProponentName(String string) {
		proponentName = string;
	}

	public void setResponse(String string) {
		response = string;
	}

	public void setResponseDate(Date date) {
		responseDate = date;
	}

	public void setResponseOptions(String string) {
		// Clearing first makes each call replace the options instead of appending to them.
		responseOptions.clear();

		//Enumera todas as respostas possiveis
		String[] split = string.split("\n");
		for (String item : split) {
			responseOptions.add(item);
		}
	}

	public void setSection(String string) {
		section = string;
	}

	public void setTitle(String string) {
		title = string;
	}

	public void setUnitName(String string) {
		unitName = string;
	}

	public void setUnitId(String string) {
		unitId = string;
	}

	public void setTopicId(String string) {
		topicId = string;
	}

	public void setTopicTitle(String string) {
		topicTitle = string;
	}

	public void setVoteId(String string) {
		voteId = string;
	}

	//----------------------------------
	//Getters
	//----------------------------------

	public String getCondominioId() {
		return condominioId;
	}

	public String getContent() {
		return content;
	}

	public String getResultText() {
		return resultText;
	}

	public void setResultText(String resultText) {
		this.resultText = resultText;
	}

	public String getProponentId() {
		return proponentId;
	}

	public int getPriority() {
		return priority;
	}

	public String getProponentName() {
		return proponentName;
	}

	public String getResponse() {
		return response;
	}

	public Date getResponseDate() {
		return responseDate;
	}

	public List getResponseOptions() {
		return responseOptions;
	}

	public String getResponseOptionsText() {
		StringBuffer sb = new StringBuffer();
		for (String item : (List<String>) responseOptions) {
			// The separator depends on the builder's length, so empty leading options vanish:
			// options "", "a" join to "a" rather than "\na".
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(item);
		}
		return sb.toString();
	}

	public String getTitle() {
		return title;
	}

	public String getUnitName() {
		return unitName;
	}

	public String getTopicId() {
		return topicId;
	}

	public String getTopicTitle() {
		return topicTitle;
	}

	public String getVoteId() {
		return voteId;
	}

	//----------------------------------
	//Metodos principais
	//----------------------------------

	public boolean fillFrom(JsonWrapper jsonItem) {
		boolean success = false;
		try {
			// The fields are set in order, and an exception stops the fill with success false
			// while the fields already set are kept.
			setUuid(jsonItem.getString("id"));
			setVoteId(jsonItem.getString("votacao_id"));
			setCondominioId(jsonItem.getString("condominio_id"));
			setTitle(jsonItem.getString("titulo"));
			setSection(jsonItem.getString("secao"));
			setContent(jsonItem.getString("conteudo_texto"));
			setUnitId(jsonItem.getString("unidade_id"));
			setProponentName(jsonItem.getString("proponente_nome"));
			setTopicId(jsonItem.getString("votacao_topico_id"));
			setTopicTitle(jsonItem.getString("votacao_topico_titulo"));
			setPriority(jsonItem.getInteger("prioridade"));
			setProponentId(jsonItem.getString("pessoa_id_proponente"));
			setResponseOptions(jsonItem.getString("respostas_possiveis"));
			// The answer date and the answer are only read when their keys exist, so an unanswered
			// item keeps its earlier values.
			if (jsonItem.has("resposta_dh_envio")) {
				setResponseDate(jsonItem.getDate("resposta_dh_envio"));
			}
			if (jsonItem.has("resposta")) {
				setResponse(jsonItem.getString("resposta"));
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public void setCondominioId(String s) {
		this.condominioId = s;
	}
}
