package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.onegravity.rteditor.RTEditText;

/**
 * Stand-in for Android-RTEditor's toolbar (not served): bold, italic and underline buttons that switch the
 * format on or off for the selection of the registered RTEditText.
 */
public class RichTextToolbar extends LinearLayout implements View.OnClickListener {

    RTEditText editor;

    public RichTextToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (String label : new String[]{"B", "I", "U"}) {
            Button button = new Button(context);
            button.setText(label);
            button.setTag(label);
            button.setOnClickListener(this);
            addView(button);
        }
    }

    @Override
    public void onClick(View view) {
        if (editor == null || !editor.isEnabled()) {
            return;
        }
        int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
        int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
        if (start < 0 || start == end) {
            return;
        }
        Editable text = editor.getText();
        boolean removed = false;
        for (CharacterStyle span : text.getSpans(start, end, CharacterStyle.class)) {
            if (isFormat(span, view.getTag())) {
                text.removeSpan(span);
                removed = true;
            }
        }
        if (!removed) {
            text.setSpan("U".equals(view.getTag()) ? new UnderlineSpan()
                    : new StyleSpan("B".equals(view.getTag()) ? Typeface.BOLD : Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    private static boolean isFormat(CharacterStyle span, Object format) {
        if (span instanceof UnderlineSpan) {
            return "U".equals(format);
        }
        return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == ("B".equals(format) ? Typeface.BOLD : Typeface.ITALIC);
    }
}
