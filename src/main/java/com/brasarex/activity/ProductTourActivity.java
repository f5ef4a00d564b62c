/*
 * Runs a four-slide intro tour. When it is launched with an account id extra, the done button
 * shows the start text and finishing opens ContactsActivity with that id; otherwise finishing only
 * closes the tour. Back jumps to the last slide, and a back press on the last slide finishes the
 * tour.
 */
package com.brasarex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.brasarex.R;

import unnamed.ActivityLauncher;
import unnamed.IntroActivity;
import unnamed.IntroSlide;

public class ProductTourActivity extends IntroActivity {

    /**
     * Any value above zero counts as an account; 0 (unset) and -1 both mean none.
     */
    private long accountId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The id is read only when the extra is present; otherwise it stays 0, which the rest of
        // the class treats as no account.
        // It is read first, because super.onCreate calls setupSlides, which chooses the done text by it.
        if (getIntent() != null && getIntent().hasExtra("com.appsropos.mailmeld.HomeActivity.account.id")) {
            // The -1 default applies only when the extra exists but holds no long, and it is
            // treated the same as no account.
            accountId = getIntent().getLongExtra("com.appsropos.mailmeld.HomeActivity.account.id", -1);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setupSlides(Bundle savedInstanceState) {
        int tour1TextResId, tour2TextResId, tour3TextResId, tour4TextResId;
        // Every slide gets -1 for its text resource id and foreground colour; the titles and texts
        // are passed as strings instead.
        tour1TextResId = tour2TextResId = tour3TextResId = tour4TextResId = -1;

        int tour1FgColor, tour2FgColor, tour3FgColor, tour4FgColor;
        tour1FgColor = tour2FgColor = tour3FgColor = tour4FgColor = -1;

        int tour1BgColor, tour2BgColor, tour3BgColor, tour4BgColor;
        tour1BgColor = Color.parseColor("#73c2eb");
        tour2BgColor = Color.parseColor("#59c2be");
        tour3BgColor = Color.parseColor("#1e9ff2");
        tour4BgColor = Color.parseColor("#283593");

        int tour1ImgResId, tour2ImgResId, tour3ImgResId, tour4ImgResId;
        tour1ImgResId = R.drawable.product_tour_1;
        tour2ImgResId = R.drawable.product_tour_2;
        tour3ImgResId = R.drawable.product_tour_3;
        // The last slide uses the launcher artwork rather than a tour image.
        tour4ImgResId = R.drawable.ic_launcher_trans;

        String tour1Title, tour1Text;
        tour1Title = getString(R.string.product_tour_1_title);
        tour1Text = getString(R.string.product_tour_1);

        String tour2Title, tour2Text;
        tour2Title = getString(R.string.product_tour_2_title);
        tour2Text = getString(R.string.product_tour_2);

        String tour3Title, tour3Text;
        tour3Title = getString(R.string.product_tour_3_title);
        tour3Text = getString(R.string.product_tour_3);

        String tour4Title, tour4Text;
        tour4Title = getString(R.string.product_tour_4_title);
        tour4Text = getString(R.string.product_tour_4);

        IntroSlide slide1 = IntroSlide.createSlide(tour1ImgResId, tour1Title, tour1Text, tour1TextResId, tour1FgColor);
        IntroSlide slide2 = IntroSlide.createSlide(tour2ImgResId, tour2Title, tour2Text, tour2TextResId, tour2FgColor);
        IntroSlide slide3 = IntroSlide.createSlide(tour3ImgResId, tour3Title, tour3Text, tour3TextResId, tour3FgColor);
        IntroSlide slide4 = IntroSlide.createSlide(tour4ImgResId, tour4Title, tour4Text, tour4TextResId, tour4FgColor);

        addSlide(slide1, tour1BgColor);
        addSlide(slide2, tour2BgColor);
        addSlide(slide3, tour3BgColor);
        addSlide(slide4, tour4BgColor);

        // -1 is the ARGB int of Color.WHITE.
        setPrimaryColor(-1);
        showSlides();
        setSecondaryColor(-1);
        // Example: an account id of 42 shows the start text, while 0 or -1 shows the done text.
        setDoneText(accountId > 0 ? getString(R.string.product_tour_start) : getString(R.string.product_tour_done));
    }

    @Override
    public void skipToLastSlide() {
        // Index 3 is the fourth and final slide; it must change if slides are added or removed in
        // setupSlides.
        goToSlide(3);
    }

    @Override
    public void finishTour() {
        if (accountId > 0) {
            Intent data = new Intent();
            data.putExtra("com.appsropos.mailmeld.HomeActivity.account.id", accountId);
            // The id is passed on under the same key it arrived with.
            ActivityLauncher.startActivityWithIntent(this, ContactsActivity.class, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // With four slides, position 3 finishes the tour, and positions 0 to 2 jump to 3.
        if (getCurrentPosition() == getSlides().size() - 1) {
            finishTour();
        } else {
            skipToLastSlide();
        }
    }
}
