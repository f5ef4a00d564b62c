// Stand-in for a slide of the app-tour library (com.vlonjatg.android:app-tour, MaterialSlide), which no registry here
// serves: an image above a title and a description, in the given colours.
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntroSlide extends Fragment {

    public static IntroSlide createSlide(int image, String title, String description, int titleColour, int descriptionColour) {
        Bundle args = new Bundle();
        args.putInt("image", image);
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("titleColour", titleColour);
        args.putInt("descriptionColour", descriptionColour);
        IntroSlide slide = new IntroSlide();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(getActivity());
        image.setImageResource(args.getInt("image"));
        layout.addView(image);
        addText(layout, args.getString("title"), args.getInt("titleColour"), 24);
        addText(layout, args.getString("description"), args.getInt("descriptionColour"), 16);
        return layout;
    }

    private void addText(LinearLayout layout, String text, int colour, float size) {
        TextView view = new TextView(getActivity());
        view.setText(text);
        view.setTextColor(colour);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        layout.addView(view);
    }
}
