// Stand-in for the rate-the-app prompt view of the Amplify library (com.github.stkent:amplify), which no
// registry here serves. The prompt rules of the stand-in are never met, so the view stays hidden.
package com.github.pellafen.amplify.prompt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DefaultLayoutPromptView extends FrameLayout {

    public DefaultLayoutPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }
}
