// Stand-in for the app-tour library (com.vlonjatg.android:app-tour, AppTour), which no registry here serves: a pager of
// slides, each on its own background colour, with Skip and Next buttons and a Done button on the last slide.
package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class IntroActivity extends FragmentActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private final List<Integer> colours = new ArrayList<>();
    private LinearLayout root;
    private ViewPager pager;
    private Button skip, next, done;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        root.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        skip = addButton(bar, "Skip", 1);
        next = addButton(bar, "Next", 0);
        done = addButton(bar, "Done", 0);
        root.addView(bar);
        setContentView(root);
        setupSlides(savedInstanceState);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override public Fragment getItem(int position) { return slides.get(position); }
            @Override public int getCount() { return slides.size(); }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) { showPosition(position); }
        });
        showPosition(0);
    }

    private Button addButton(LinearLayout bar, String text, float weight) {
        final Button button = new Button(this);
        button.setText(text);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (v == skip) skipToLastSlide();
                else if (v == next) goToSlide(getCurrentPosition() + 1);
                else finishTour();
            }
        });
        bar.addView(button, new LinearLayout.LayoutParams(weight > 0 ? 0 : -2, -2, weight));
        return button;
    }

    private void showPosition(int position) {
        boolean last = position == slides.size() - 1;
        // The background changes to the new slide's colour only once the page is selected, while
        // the library blends the two colours as the user swipes.
        root.setBackgroundColor(colours.get(position));
        skip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    public abstract void setupSlides(Bundle savedInstanceState);

    public abstract void skipToLastSlide();

    public abstract void finishTour();

    public void addSlide(Fragment slide, int backgroundColour) {
        slides.add(slide);
        colours.add(backgroundColour);
    }

    public void setPrimaryColor(int colour) {
        skip.setTextColor(colour);
    }

    public void showSlides() {
        next.setTextColor(Color.WHITE);
    }

    public void setSecondaryColor(int colour) {
        done.setTextColor(colour);
    }

    public void setDoneText(String text) {
        done.setText(text);
    }

    public void goToSlide(int position) {
        pager.setCurrentItem(position, false);
    }

    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    public List<Fragment> getSlides() {
        return slides;
    }
}
