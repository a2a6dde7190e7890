/*
 * Shows a modal alert while a task runs on a background thread, and closes the alert when the task
 * ends. If an ignore button is requested, a CountDownTimer started on show ticks every 100 ms and
 * labels the button with the seconds left. The timer running out or the button being pressed
 * dismisses the dialog and posts onTimeout. The shared flag finished and the timer field cdt
 * coordinate the worker thread with these UI paths, so onTimeout is posted at most once.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import br.com.briverio.condomino.R;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.DialogUtils;

public class CountdownDialog {

    /**
     * This is set only when the dialog is shown with the ignore button, and onFinish clears it, so
     * the worker and the button cancel it only while it may still be running.
     */
    private CountDownTimer cdt;
    /**
     * The flag is never reset, so a second call to showCountdownDialog on the same object can
     * never post onTimeout.
     */
    private AtomicBoolean finished = new AtomicBoolean(false);
    private final Context context;

    public CountdownDialog(Context ctx) {
        this.context = ctx;
    }

    /**
     * Runs runnable on its own thread; onComplete is posted after it, and onTimeout at most once,
     * only when the countdown ends or the ignore button is pressed before the runnable returns.
     */
    public void showCountdownDialog(
            final Runnable runnable,
            final int countdownInMillis,
            final Runnable onComplete,
            final Runnable onTimeout,
            final String title,
            final String message,
            final boolean showIgnoreButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        if (showIgnoreButton) {
            builder.setNegativeButton(R.string.ignore_and_close, null);
        }
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(final DialogInterface dialogInterface) {
                if (showIgnoreButton) {
                    // The button exists only after the dialog is shown, which is why the timer and
                    // the click handling are set up here.
                    Button button = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                    final CharSequence negativeButtonText = button.getText();
                    cdt = new CountDownTimer(countdownInMillis, 100) {
                        @Override public void onTick(long millisUntilFinished) {
                            // Adding 1 rounds up: with 2,350 ms left, toSeconds gives 2 and the
                            // label shows "(3)"; with 400 ms left it shows "(1)".
                            button.setText(String.format(
                                    Locale.getDefault(), "%s (%d)",
                                    negativeButtonText,
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                        }

                        @Override
                        public void onFinish() {
                            DialogUtils.dismiss(dialogInterface);
                            if (finished.compareAndSet(false, true)) {
                                if (onTimeout != null) {
                                    new Handler(Looper.getMainLooper()).post(onTimeout);
                                }
                            }
                            cdt = null;
                        }
                    };
                    cdt.start();
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (cdt != null) {
                                cdt.cancel();
                            }
                            DialogUtils.dismiss(dialogInterface);
                            if (finished.compareAndSet(false, true)) {
                                if (onTimeout != null) {
                                    new Handler(Looper.getMainLooper()).post(onTimeout);
                                }
                            }
                        }
                    });
                }
            }
        });
        dialog.show();

        // Each call makes a fresh single-thread executor, so the task runs off the main thread
        // while the dialog is up.
        Executor executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override public void run() {
                runnable.run();

                // Cancelling the countdown stops the label updates and keeps onFinish from firing
                // for a task that has already returned.
                if (cdt != null) {
                    cdt.cancel();
                }
                // Dismiss dialog
                DialogUtils.dismiss(dialog);
                // Execute onComplete callback asynchronously
                if (onComplete != null) {
                    // onComplete is posted to the main looper, so it runs on the UI thread rather
                    // than inline on this worker.
                    mainHandler.post(onComplete);
                }
                // Completion claims the flag, so a timer or button firing after it posts no
                // onTimeout; onTimeout runs only when one of them came first.
                finished.set(true);
            }
        });
    }
}
