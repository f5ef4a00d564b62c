package com.onegravity.rteditor;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.EditText;

import unnamed.RichTextFormat;

/**
 * Stand-in for the rich text editor view of Android-RTEditor (com.1gravity:android-rteditor, not served
 * by the registry). An EditText whose styled text goes in and out as HTML through Html.fromHtml/toHtml;
 * RichTextToolbar applies the formats to its selection.
 */
public class RTEditText extends EditText {

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the content as HTML (rich text) or as plain text. */
    public void setRichTextEditing(boolean richText, String content) {
        setText(content == null ? "" : richText ? Html.fromHtml(content) : content);
    }

    /** The content as HTML or as plain text. */
    public String getText(RichTextFormat format) {
        return format == RichTextFormat.HTML ? Html.toHtml(getText()) : getText().toString();
    }
}
