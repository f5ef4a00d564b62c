/*
 * Shows an about screen whose description is the app tag line followed by one percentage line per
 * account, then a page of contact links and four built items. Each percentage comes from that
 * account's message and contact counts through the DAOs, and the browser links share flags picked
 * by API level.
 */
package com.brasarex.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.text.DecimalFormat;
import java.util.Calendar;

import unnamed.AppConfig;
import unnamed.MadeInCanadaClickListener;
import unnamed.ContactDao;
import unnamed.MessageDao;
import unnamed.Account2;
import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = getString(R.string.app_tag_line);
        final DecimalFormat format = new DecimalFormat("##.#");
        for (Account2 account : MMApp.instance.getAccountList()) {
            // Held as a double so the division below is floating point rather than integer.
            double messages = MMApp.instance.getService(MessageDao.class).countByAccount(account.getTypedId());
            // Accounts without messages are skipped, which also keeps the division from dividing
            // by zero.
            if (messages == 0) {
                continue;
            }
            // E.g. 200 messages and 50 contacts give 100 - 100 * 0.25 = 75; more contacts than
            // messages yields a negative figure.
            double pct = 100 - 100 * (MMApp.instance.getService(ContactDao.class).countContacts(account.getTypedId()) / messages);
            // The "##.#" format keeps at most one decimal, so 66.666 prints as "66.7" and 75.0 as
            // "75".
            tag += "\n" + account.getEmail() + " : " + format.format(pct) + "%";
        }
        setContentView(
                    new AboutPage (this)
                            .isRTL(false)
                            .setImage(R.drawable.ic_launcher_web)
                            .setDescription(tag)
                            .addGroup("Connect with us")
                            .addFacebook("Brasarex")
                            .addPlayStore("com.brasarex")
                            .addGroup("Help & Feedback")
                            .addItem(buildFaqItem())
                            .addItem(buildFeedbackItem())
                            .addItem(buildAdvertiseItem())
                            .addItem(buildVersionItem())
                            .create()
        );
    }

    private Element buildVersionItem() {
        String versionItemText = "";

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            versionItemText = getString(R.string.app_version,
                    versionName,
                    AppConfig.debug ? "-DEBUG" : "",
                    versionCode);
        } catch (Exception e){}

        Element versionItem = new Element();
        String copyright = String.format(getString(R.string.copy_right), Calendar.getInstance().get(Calendar.YEAR));
        versionItem.setTitle(versionItemText + "\n" + copyright);
        versionItem.setIconTint(R.color.about_item_icon_color);
        versionItem.setGravity(Gravity.CENTER);
        versionItem.setOnClickListener(new MadeInCanadaClickListener( this));
        return versionItem;
    }

    private Element buildAdvertiseItem() {
        Element item = new Element();
        item.setTitle("Advertise with us");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://app.example/advertise"));
        intent.addFlags(getIntentFlags());
        item.setIntent(intent);
        return item;
    }

    private Element buildFaqItem() {
        Element item = new Element();
        item.setTitle("FAQs");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://app.example/faqs"));
        intent.addFlags(getIntentFlags());
        item.setIntent(intent);
        return item;
    }

    private Element buildFeedbackItem() {
        Element item = new Element();
        item.setTitle("Send feedback");
        // An explicit intent with no extra flags, so the compose screen opens in this task; the
        // extra marks the message as feedback.
        Intent intent = new Intent(AboutActivity.this, MessageComposeActivity.class);
        intent.putExtra("messagethread.sendFeedback", true);
        item.setIntent(intent);
        return item;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int getIntentFlags() {
        if (Build.VERSION.SDK_INT >= 21) {
            return Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            return Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
    }
}
