/*
 * Wires the options screen. Web pages for reservations, finances, admin and extras are opened on
 * the first stored access's server. Native screens open for occurrences, parking, votes,
 * notifications and equipment, and the settings button opens a menu dialog. refreshOptions does
 * all the wiring; onViewCreated calls it, and it stops early when the fragment is detached, no
 * access is stored, or the layout has no reservations button. Web pages go to WebActivity or
 * WebAdminActivity, with the URL under "url" and the access uuid under "autorizador_id". The click
 * handlers look up the first access again when clicked instead of keeping the one read during
 * setup.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.model.AccessDataSource;
import app.model.Condomino;

import br.com.briverio.activities.AtivarContaActivity;
import br.com.briverio.activities.AutorizadoresListActivity;
import br.com.briverio.activities.EquipamentosCondominoActivity;
import br.com.briverio.activities.NotificacoesCondominoActivity;
import br.com.briverio.activities.OcorrenciasActivity;
import br.com.briverio.activities.ParkingStatusActivity;
import br.com.briverio.activities.SettingsActivity;
import br.com.briverio.activities.VotacoesCondominoActivity;
import br.com.briverio.activities.WebActivity;
import br.com.briverio.activities.WebAdminActivity;
import br.com.briverio.aicore.activity.SobreActivity;
import br.com.briverio.condomino.R;

import app.model.DataSourceHolder;

public class OptionsFragment extends Fragment {
    /**
     * Each lookup in this class goes through findFirstAccess, so only the first stored access
     * drives this screen.
     */
    private AccessDataSource getRepository() {
        return DataSourceHolder.getInstance(this.getContext());
    }

    /**
     * The labels map by position to the switch below: 0 registered units, 1 activate unit, 2 app
     * settings, 3 extras web page, and index 4 (or any other) the about screen. A new dialog is
     * built on each click of the settings button.
     */
    private void showOptionsDialog() {
        CharSequence[] options = new CharSequence[]{
                getString(R.string.opcoes_unidade_cadastradas),
                getString(R.string.opcoes_ativar_unidade),
                getString(R.string.opcoes_app),
                getString(R.string.opcoes_extras),
                getString(R.string.opcoes_sobre)
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.opcoes_titulo)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        Intent intent = null;
                        // Each branch assigns intent, so startActivity always receives a non-null
                        // intent.
                        switch (which) {
                            case 0:
                                intent = new Intent(OptionsFragment.this.getActivity(), AutorizadoresListActivity.class);
                                break;
                            case 1:
                                intent = new Intent(OptionsFragment.this.getActivity(), AtivarContaActivity.class);
                                break;
                            case 2:
                                intent = new Intent(OptionsFragment.this.getActivity(), SettingsActivity.class);
                                break;
                            case 3:
                                intent = new Intent(OptionsFragment.this.getActivity(), WebActivity.class);
                                Condomino authorizer = getRepository().findFirstAccess();
                                // Extras page URL: the access's server URL plus
                                // "/api/v1/settings", opened with the menu label as its title.
                                intent.putExtra("url", authorizer.getServidorUrl(OptionsFragment.this.getActivity()) + "/api/v1/settings");
                                intent.putExtra("title", getString(R.string.opcoes_extras));
                                intent.putExtra("autorizador_id", authorizer.getUuid());
                                break;
                            default:
                                intent = new Intent(OptionsFragment.this.getActivity(), SobreActivity.class);
                                break;
                        }
                        startActivity(intent);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_options, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs once the layout is inflated, since every handler is attached to views looked up by
        // id.
        refreshOptions();

    }

    /**
     * Views are found through the activity, so they must be reachable from the activity's window.
     * The early return on a missing reservations button skips every handler below it.
     */
    public void refreshOptions() {

        if (this.getActivity() == null) return;

        // The only null check on the access; later lookups in this method and in the handlers use
        // the result directly.
        Condomino authorizer = getRepository().findFirstAccess();

        if (authorizer == null) return;


        View btnReservas = this.getActivity().findViewById(R.id.appointments_btn);
        if (btnReservas == null) return;

        btnReservas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, so the URL follows whichever access is first when the button
                // is pressed.
                Condomino authorizer = getRepository().findFirstAccess();

                Intent intent = new Intent(OptionsFragment.this.getActivity(), WebActivity.class);
                intent.putExtra("url", authorizer.getServidorUrl(OptionsFragment.this.getActivity()) + "/api/v1/client/condomino/reservas");
                intent.putExtra("autorizador_id", authorizer.getUuid());
                startActivity(intent);
            }
        });
        // Returning true consumes the long press, so the normal click does not also open the
        // reservations page.
        btnReservas.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Intent intent = new Intent(OptionsFragment.this.getActivity(), EquipamentosCondominoActivity.class);
                startActivity(intent);

                return true;
            }
        });

        // These native screens are started with no extras.
        this.getActivity().findViewById(R.id.occurrences_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OptionsFragment.this.getActivity(), OcorrenciasActivity.class);
                startActivity(intent);
            }
        });
        this.getActivity().findViewById(R.id.finances_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Condomino authorizer = getRepository().findFirstAccess();

                Intent intent = new Intent(OptionsFragment.this.getActivity(), WebActivity.class);
                // Same pattern as reservations, using the "/api/v1/client/condomino/financeiro"
                // path.
                intent.putExtra("url", authorizer.getServidorUrl(OptionsFragment.this.getActivity()) + "/api/v1/client/condomino/financeiro");
                intent.putExtra("autorizador_id", authorizer.getUuid());
                startActivity(intent);
            }
        });
        this.getActivity().findViewById(R.id.parking_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OptionsFragment.this.getActivity(), ParkingStatusActivity.class);
                startActivity(intent);
            }
        });
        this.getActivity().findViewById(R.id.pools_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OptionsFragment.this.getActivity(), VotacoesCondominoActivity.class);
                startActivity(intent);
            }
        });
        this.getActivity().findViewById(R.id.alerts_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OptionsFragment.this.getActivity(), NotificacoesCondominoActivity.class);
                startActivity(intent);
            }
        });

        View adminBtn = this.getActivity().findViewById(R.id.admin_btn);
        // The admin check runs once, during setup. The button stays hidden for non-admins until
        // refreshOptions runs again.
        if (getRepository().findFirstAccess().isAdmin()) {
            adminBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(OptionsFragment.this.getActivity(), WebAdminActivity.class);
                    // The admin pages start at the login page of the access's own server.
                    intent.putExtra("url", getRepository().findFirstAccess().getServidorUrl(OptionsFragment.this.getActivity()) + "/auth/mobile-login");
                    intent.putExtra("autorizador_id", getRepository().findFirstAccess().getUuid());
                    // CLEAR_TOP: if a WebAdminActivity is already in the task, the activities
                    // above it are finished and that instance handles the new intent instead of a
                    // second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            adminBtn.setVisibility(View.VISIBLE);
        } else {
            adminBtn.setVisibility(View.GONE);
        }

        // Unlike the admin button, this handler is set on every refresh.
        this.getActivity().findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

}
