package br.com.briverio.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text field of the app's forms, used in layouts in place of EditText.
 */
public class AIEditText extends AppCompatEditText {

    public AIEditText(Context context) {
        super(context);
    }

    public AIEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AIEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
