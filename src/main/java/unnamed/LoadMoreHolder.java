package unnamed;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.brasarex.R;

/**
 * View Holder for the button in the message list to trigger loading of more messages
 */
class LoadMoreHolder extends RecyclerView.ViewHolder
{
    /**
     * The adapter is kept so the click listener can reach its actions.
     */
    final MessagesAdapter adapter;
    Button loadMoreButton;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadMoreHolder(MessagesAdapter adapter, View view)
    {
        super(view);
        this.adapter = adapter;
        loadMoreButton = (Button) view.findViewById(R.id.btn_load_more);
        TypedValue typedval = new TypedValue();
        // Resolves colorPrimaryDark from the activity theme; its resourceId is then turned into
        // the button's tint list.
        adapter.activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedval, true);
        ColorStateList list = ContextCompat.getColorStateList(adapter.activity, typedval.resourceId);

        // Only on API 21 exactly, with an AppCompatButton, is the support tint used; every other
        // case goes through ViewCompat.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && loadMoreButton instanceof AppCompatButton)
        {
            ((AppCompatButton) loadMoreButton).setSupportBackgroundTintList(list);
        }
        else
        {
            ViewCompat.setBackgroundTintList(loadMoreButton, list);
        }

        loadMoreButton.setOnClickListener(new LoadMoreClickListener(this));
    }
}
