/*
 * Imports a user-chosen content URI into the compose draft on a background thread. doInBackground
 * reads the display name and size from the provider, fills in a missing name and MIME type, sets
 * the draft flag for the attachment's kind, copies the content into the attachment cache file, and
 * updates the attachment record. onPostExecute then adds the attachment view when the import
 * worked, or removes the attachment when any step threw.
 */
package unnamed;

import org.apache.commons.io.IOUtils;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

class AttachmentSaveTask extends AsyncTask {

    AttachmentSaveTask(ComposeFragment fragment, Uri uri, Attachment attachment) {
        this.fragment = fragment;
        this.uri = uri;
        this.attachment = attachment;
    }
    @Override
    protected Object doInBackground(Object[] params) {
        // The parameters are only cast and passed on; saveAttachment does not read them.
        return saveAttachment((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onAttachmentSaved((Attachment) result);
    }

    final ComposeFragment fragment;
    private final Uri uri;
    private final Attachment attachment;


    protected Attachment saveAttachment(Void... params) {
        try {
            ContentResolver contentResolver = fragment.getActivity().getContentResolver();

            // Only the first row is read; column 0 is the display name and column 1 the size, in
            // the projection's order.
            Cursor nameCursor = contentResolver.query(uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE }, null, null, null);

            try {
                if (nameCursor != null && nameCursor.moveToFirst()) {
                    attachment.setName(nameCursor.getString(0));
                    attachment.setSize(nameCursor.getInt(1));
                }

            } finally {
                if (nameCursor != null) {
                    nameCursor.close();
                }
            }
            // A missing name, or a name equal to the message_attachment_loading string, is
            // replaced by the URI's last path segment, e.g. "1234" for a URI ending in
            // "/document/1234".
            if (attachment.getName() == null || fragment.getString(R.string.message_attachment_loading).equals(attachment.getName())) {
                attachment.setName(uri.getLastPathSegment());
            }
            if (attachment.getContentType() == null || attachment.getContentType().indexOf('*') != -1) {
                attachment.setContentType(contentResolver.getType(uri));
            }
            if (attachment.getContentType() == null) {
                attachment.setContentType(MimeTypes.getMimeTypeForFileName(attachment.getName()));
            }

            // Lower-cased so that "Image/PNG" matches the "image" prefix. Only the first matching
            // category sets a flag, and unknown types set none.
            String mimeType = attachment.getContentType().toLowerCase(Locale.getDefault());
            if (mimeType.startsWith("audio")) {
                fragment.draft.setAttachmentAudio(true);
            } else if (mimeType.startsWith("video")) {
                fragment.draft.setAttachmentVideo(true);
            } else if (mimeType.startsWith("image")) {
                fragment.draft.setAttachmentImages(true);
            } else if (MimeTypeSets.PDF.contains(mimeType)) {
                fragment.draft.setAttachmentPdf(true);
            } else if (MimeTypeSets.WORD.contains(mimeType)) {
                fragment.draft.setAttachmentWord(true);
            } else if (MimeTypeSets.EXCEL.contains(mimeType)) {
                fragment.draft.setAttachmentExcel(true);
            } else if (MimeTypeSets.POWERPOINT.contains(mimeType)) {
                fragment.draft.setAttachmentPowerpoint(true);
            } else if (MimeTypeSets.ARCHIVE.contains(mimeType)) {
                fragment.draft.setAttachmentArchive(true);
            }

            // The cache file is named by typed id, the same key AttachmentOpenListener and
            // AttachmentOpenRunnable use to find it.
            File outputFile = MMApp.getAttachmentCacheFile(attachment.getTypedId());
            if (AppConfig.DEBUG) {
                Log.v("Brasarex", "Saving attachment to " + outputFile.getAbsolutePath());
            }

            InputStream input = null;
            try {
                input = fragment.getActivity().getContentResolver().openInputStream(uri);
                FileOutputStream output = new FileOutputStream(outputFile);
                try {
                    // IOUtils.copy returns the number of bytes copied, or -1 past
                    // Integer.MAX_VALUE. The size from the provider is kept when it is positive;
                    // the copied count is used only when that size was 0 or less.
                    int attachmentSize = IOUtils.copy(input, output);
                    if (attachment.getSize() <= 0) {
                        attachment.setSize(attachmentSize);
                        if (AppConfig.DEBUG) {
                            Log.v("Brasarex", "new attachment.size: " + attachment.getSize());
                        }
                    }
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }
            } finally {
                // The input is closed in the outer finally, so it is closed even when creating the
                // output file throws.
                if (input != null) {
                    input.close();
                }
            }
            // The record is updated only after a full copy; any exception before this returns null
            // instead.
            fragment.getComponent(AttachmentDao.class).update(attachment);
            return attachment;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * A null result means the import failed, so the placeholder attachment is removed by typed id.
     */
    protected void onAttachmentSaved(Attachment result) {
        if (result != null) {
            fragment.addAttachmentView(attachment);
        } else {
            fragment.removeAttachment(attachment.getTypedId());
        }
    }

}
