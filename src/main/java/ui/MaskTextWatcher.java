package ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a field in the shape of a mask: each '#' takes one letter or digit, and any other mask
 * character is put in by the watcher. With "####-######", typing "1234ABC" gives "1234-ABC".
 * Input past the mask's length is dropped.
 */
public class MaskTextWatcher implements TextWatcher {
    private final String mask;
    private boolean updating;

    public MaskTextWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (updating) {
            return;
        }
        String masked = apply(editable.toString());
        if (!masked.equals(editable.toString())) {
            updating = true;
            editable.replace(0, editable.length(), masked);
            updating = false;
        }
    }

    String apply(String text) {
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                chars.append(text.charAt(i));
            }
        }
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < chars.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                out.append(chars.charAt(next++));
            } else {
                out.append(m);
            }
        }
        return out.toString();
    }
}
