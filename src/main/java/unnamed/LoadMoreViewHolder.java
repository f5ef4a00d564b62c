/*
 * Holds the load-more button row. bind wires the button to the adapter's load-more listener, shows
 * it only while more can load and no filter is active, and tints its background with the primary
 * color.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.brasarex.R;

class LoadMoreViewHolder extends RecyclerView.ViewHolder {

    final ContactListAdapter adapter;

    private Button loadMoreButton;

    public LoadMoreViewHolder(ContactListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;

        loadMoreButton = (Button) view.findViewById(R.id.btn_load_more);
    }

    public void bind(){
        loadMoreButton.setText(loadMoreButton.getResources().getString(R.string.load_earlier_messages));
        loadMoreButton.setOnClickListener(adapter.loadMoreListener);

        // INVISIBLE rather than GONE keeps the row's height while hiding the button. Any filter
        // other than NON_FILTERED also hides it.
        if (adapter.endReached || !MailboxFilter.NON_FILTERED.equals(adapter.activity.getCurrentFilter())) {
            loadMoreButton.setVisibility(View.INVISIBLE);
        } else {
            loadMoreButton.setVisibility(View.VISIBLE);
        }

        ColorStateList tintList = ContextCompat.getColorStateList(adapter.activity, R.color.primary);
        // On API 21 an AppCompatButton is tinted through its support setter. Every other case goes
        // through ViewCompat.
        if (Build.VERSION.SDK_INT == 21 && loadMoreButton instanceof AppCompatButton) {
            ((AppCompatButton) loadMoreButton).setSupportBackgroundTintList(tintList);
        } else {
            ViewCompat.setBackgroundTintList(loadMoreButton, tintList);
        }
    }
}
