/*
 * Loads an attachment thumbnail on a worker thread and then fills an attachment tile on the UI
 * thread. doInBackground delegates to loadImage, which calls MessageDetailFragment.loadThumbnail
 * with the attachment and its file, and onPostExecute hands the resulting bitmap to showImage. A
 * loaded bitmap replaces the tile's text, while a null result shows a tinted download icon with
 * the title and subtitle visible.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;

class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final Activity activity;
        /**
         * Tint applied to the fallback icon and to both text views.
         */
        private final int color;
        private final Attachment attachment;
        private final File file;
        private final ImageView imageView;
        private final TextView titleView;
        private final TextView subtitleView;

        ThumbnailTask(Attachment attachment, File file, ImageView imageView, TextView titleView, TextView subtitleView, Activity activity, int color) {
            this.attachment = attachment;
            this.file = file;
            this.imageView = imageView;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.activity = activity;
            this.color = color;
        }

        @Override
        protected Bitmap doInBackground(Void... parameter) {
            return loadImage(parameter);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showImage(result);
        }

        protected Bitmap loadImage(Void... parameter) {
            Thread.currentThread().setName("ITTask");
            return MessageDetailFragment.loadThumbnail(attachment, file, true);
        }

        protected void showImage(Bitmap result) {
            if (result != null) {
                imageView.setImageBitmap(result);
                // Clearing the background and hiding both labels leaves only the thumbnail
                // visible.
                ViewUtils.setBackgroundCompat(imageView, null);
                titleView.setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
            } else {
                // The earlier bitmap is cleared before the 60 dp download icon is set, so only the
                // icon remains.
                imageView.setImageBitmap(null);
                imageView.setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_file_download)
                        .color(color)
                        .sizeDp(60));
                titleView.setTextColor(color);
                subtitleView.setTextColor(color);
                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.VISIBLE);
            }
        }
    }
