package com.brasarex.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasarex.R;
import com.tokenautocomplete.TokenCompleteTextView;

import unnamed.Recipient;

/**
 * Recipient field: each address becomes a token showing the name, or the address when there is none.
 */
public class RecipientTokenView extends TokenCompleteTextView<Recipient> {

    public RecipientTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Recipient recipient) {
        TextView token = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.recipient_token, (ViewGroup) getParent(), false);
        token.setText(recipient.toString());
        return token;
    }

    /** Typed text that matched no suggestion is taken as the address itself. */
    @Override
    protected Recipient defaultObject(String completionText) {
        return new Recipient(null, completionText.trim());
    }
}
