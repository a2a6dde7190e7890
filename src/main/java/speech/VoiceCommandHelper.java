package speech;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Classe utilitária que trata o input de voz para comandos
 */
public abstract class VoiceCommandHelper {

	private Context context;


    public VoiceCommandHelper(Context context) {
        setContext(context);
    }

	/**
	 * Sobrescreva esta função para executar determinado comando. Por exemplo:
	 * 
	 * if (comando.equals("feche")) {
	 *	// código para fechar a aplicação
	 *	return true;
	 * } 
	 * return false;
	 * 
	 * 
	 * @param keyword Palavra-chave encontrada
	 * @param commandWord Palavra do comando encontrada
	 * @param confidence Pontuação de proximidade entre as duas palavras. Valores altos indicam mais confiança
	 *
	 * @return Se o comando foi tratado
	 */
	protected abstract boolean executeCommand(String keyword, String commandWord, int confidence);	
	
	/**
	 * Sobrescreva aqui a lista de comandos que deve ser lida.
	 *
	 * @return Lista de comandos
	 */
	protected abstract List getCommands(); 
	
	/**
	 * Sobrescreva aqui a lista de palavras-chave usadas pela aplicação.
	 *
	 * @return Lista de palavras-chave
	 */
	protected abstract List getKeywords();
	
	/**
	 * Retorna as palavras de comando relativas à palavra-chave dada
	 *
	 * @param keyword Palavra-chave encontrada
	 * @return Lista das palavras que contém o comando
	 */
	protected abstract List getCommandWords(String keyword);
	
	/**
	 * Scores how close the keyword and the command word are in the spoken text; closer pairs score
	 * higher. If either word never appears as a whole word, minDistance stays at words.length.
	 */
	private int scoreWordDistance(String[] words, String word1, String word2) {
		// Descobre a menor distância entre as duas palavras na lista
		int minDistance = words.length;
		// The two start values differ, so two words not yet seen never give a distance of 0.
		int i1 = 1024, i2 = 2048;
		for(int i = 0; i < words.length; i++) {
			if(words[i].equals(word1)) i1 = i;
			if(words[i].equals(word2)) i2 = i;
			// The gap is measured between the latest positions of both words at each step, so
			// repeated words still yield their nearest pair.
			minDistance = Math.min(Math.abs(i1 - i2), minDistance);
		}
		// Gera a pontuação de acordo com a quantidade de palavras entre os dois termos
		switch(minDistance) {
		// Adjacent words score 100, and each extra word between them lowers the score. Gaps of 4
		// to 6 words score 40, while a gap of 0 or more than 6 scores 0.
		case 1: return 100;
		case 2: return 90;
		case 3: return 80;
		case 4:
		case 5:
		case 6: return 40;
		default: return 0;
		}
	}
	
	/**
	 * Procura, na lista de palavras, alguma igual a algum elemento da lista dada.
	 * 
	 * @return A primeira palavra encontrada ou nulo caso não encontre nada
	 */
	private String findFirstInList(String[] wordList, List commandList) {
		// The order of the spoken words decides which match is returned, not the order of the
		// command list.
		for (String word : wordList) {
			// indexOf compares with equals, so the match is exact and case sensitive. Since
			// callers lowercase the text, only lowercase list entries can match.
			if (commandList.indexOf(word) >= 0) {
				return word;
			}
		}
		return null;
	}
	
	/**
	 * Procura nas palavras de um comentário quais são referentes ao comando
	 * 
	 * @param keyword Palavra-chave encontrada
	 * @param words Lista de palavras do comentário
	 * @return Uma das palavras que possui o comando
	 */
	private String findMatchingWord(String keyword, String[] words) {
		return findFirstInList(words, getCommandWords(keyword));
	}

	
	/**
	 * Procura nos comentários lidos por algum que inicia uma comanda (como o nome do 
	 * aplicativo). Assim seleciona somente os comandos pertinentes do usuário
	 * 
	 * @param comment Texto lido
	 * @return O primeiro comando encontrado
	 */
	private String findCommand(String comment) {
		// Descobre a palavra-chave primeiramente, pois é ela que indicia o comando
		comment = comment.toLowerCase(Locale.US);
		// Keywords are checked as substrings before single command words, so a keyword wins when
		// both occur. getKeywords must hold only Strings, or this cast fails.
		for(String keyword : (List<String>) getKeywords()) {
			if(comment.indexOf(keyword.toLowerCase(Locale.US)) >= 0) {
				return keyword;
			}
		}
		String[] words = comment.split(" ");
		return findFirstInList(words, getCommands());
	}
	
	public boolean matchCommand(String comment, int score) {
		comment = comment.toLowerCase(Locale.US);
		String[] params = comment.split(" ");
		
		// Descobre a palavra-chave do comando
		String keyword = findCommand(comment);
		// Tem que ter a palavra-chave para uma possível ação
		if (keyword != null) {		    	  
			// Descobre a palavra crucial contida na lista
			String key = findMatchingWord(keyword, params);
			if (key != null) {
				int cost = scoreWordDistance(params, keyword, key);
				// Integer arithmetic, for example a gap of 2 scores 90. On the second recognition
				// result score is 90, so confidence is 90 * 90 / 100 = 81.
				return executeCommand(keyword, key, cost * score / 100);
			}
		}
		return false;
	}

	/**
	 * Recebe o contexto relativo à aplicação que está usando este helper
	 *
	 * @return contexto atual
	 */
	protected Context getContext() {
		return context;
	}

	/**
	 * Função que deve ser chamada em onActivityResult() da Activity que está usando este helper
	 * Esta função fica lendo a lista de comentários até que encontre um que inicie um comando ou então
	 * retorna falso caso o contrário
	 *
	 * @param data Intent devolvido em onActivityResult()
	 * 
	 * @return Se algum comando foi executado. Se falso, o activity deve mostrar uma mensagem de erro
	 *         para que o usuário possa repetir o comando
	 */
	public boolean onSpeechResults(Intent data) {
		ArrayList<String> matches = data.getStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS);		
		// Results come best first, so the first weighs 100, the second 90 and the third 80.
		int minscore = 100;
		// Stops at the first result whose command was handled, and later results are not tried.
		for (String check : matches) {
			Log.d("SpeechCommands", "Texto: " + check);
			if (matchCommand(check, minscore)) {
				return true;
			}
			// Cada resultado seguinte vale menos
			minscore -= 10;
		}
		return false;

	}
	protected void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * Chama o reconhecedor de voz
	 * 
	 * @param act
	 *            Activity que chamou o serviço
	 */
	public void startListening(Activity act) {
		// At most 3 results are requested, matching the three weights used in onSpeechResults.
		// With no recognizer installed, a dialog is shown instead of throwing.
		try {
			// onActivityResult must check request code 254 before passing the data to
			// onSpeechResults.
			Intent i = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// Configura os parâmetros para o reconhecedor
			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			i.putExtra(RecognizerIntent.EXTRA_PROMPT, "O que deseja fazer?");
			// Limita a quantidade de resultados
			i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
			// Se possuir a opção de reconhecimento de voz, chama a tela de
			// reconhecimento de voz
			act.startActivityForResult(i,	254);
		} catch (ActivityNotFoundException e) {
			// Mensagem no caso de não tiver nenhum aplicativo capaz de tratar
			// comandos de voz
			new AlertDialog.Builder(act)
					.setTitle("Sem suporte a reconhecimento de voz.")
					.setMessage(
							"Nenhum aplicativo de reconhecimento de voz instalado nesse aparelho.")
					.setNegativeButton(android.R.string.ok, null)
					.setCancelable(true).setIcon(android.R.drawable.ic_dialog_info)
					.show();

		}

	}
}
