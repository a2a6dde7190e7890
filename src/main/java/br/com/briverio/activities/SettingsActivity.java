/*
 * Shows the app's preference screen and keeps the summaries of the panic-mode preferences in step
 * with their chosen values. The change listener is registered only between onResume and onPause.
 * Leaving the screen also starts EKeyClientService with a "settings_updated" flag so it can pick
 * up the new values. Summaries change only when a value changes, not when the screen first opens.
 */
package br.com.briverio.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import br.com.briverio.condomino.R;
import br.com.briverio.ekeyclient.EKeyClientService;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private AccessDataSource getAppStore() {
        return DataSourceHolder.getInstance(this);
    }

    /**
     * Maps the stored value to its label by position, so the values and labels arrays must share
     * length and order. For example, values [a, b, c] with stored "b" give k = 1 and labels[1]. A
     * missing or unmatched value gives the nothing-selected text, and the chosen label is then
     * inserted into the warning format string.
     */
    private void applyPanicSummary(SharedPreferences sharedPreferences, String preferenceKey, int valuesArrayId, int labelsArrayId) {
        String value = sharedPreferences.getString(preferenceKey, null);
        String[] values = getResources().getStringArray(valuesArrayId);
        String[] labels = getResources().getStringArray(labelsArrayId);
        int i=0;
        int k = -1;
        for (i=0;i < values.length;i++) {
            if (values[i].equals(value)) {
                k = i;
                break;
            }
        }
        String label = k >= 0 ? labels[k] : getString(R.string.modo_panico_nada_selecionado);
        Preference alwaysActive = findPreference(preferenceKey);
        alwaysActive.setSummary(getString(R.string.modo_panico_aviso_nao_exibicao, label));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onPause() {
        // Runs on every pause, whether or not anything changed.
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        Intent service = new Intent(this, EKeyClientService.class);
        service.putExtra("settings_updated", true);
        startService(service);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Only turning panic on is handled, and only when the first stored access has no panic key
        // yet; the summary then says activation is being requested. Turning panic off leaves the
        // summary as it is.
        if (s.equals("pref_panico_ativo")) {
            boolean panicOn = sharedPreferences.getBoolean("pref_panico_ativo", false);
            if (panicOn) {
                // Se for entrar no modo Panico, verifica antes se já tem a chave, ou se tem que gerar
                Condomino condomino = getAppStore().findFirstAccess();
                if (!condomino.hasPanicoChave()) {
                    Preference panicoAtivo = findPreference(s);
                    panicoAtivo.setSummary(R.string.modo_panico_solicitando_ativacao);
                }
            }
        } else if (s.equals("pref_panico_modo_inicial")) {
            applyPanicSummary(sharedPreferences, s, R.array.pref_panico_modo_inicial_opcoes_values, R.array.pref_panico_modo_inicial_opcoes_labels);
        } else if (s.equals("pref_panico_gesto_panico") || s.equals("pref_panico_gesto_normal")) {
            // The panic gesture and the normal gesture share one pair of arrays, as do the two
            // colors below.
            applyPanicSummary(sharedPreferences, s, R.array.pref_panico_gestos_values, R.array.pref_panico_gestos_labels);
        } else if (s.equals("pref_panico_cor_panico") || s.equals("pref_panico_cor_normal")) {
            applyPanicSummary(sharedPreferences, s, R.array.pref_panico_cores_values, R.array.pref_panico_cores_labels);
        }
    }
}
