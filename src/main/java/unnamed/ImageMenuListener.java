/*
 * Handles the open, save and copy actions of an image's context menu in a message view, choosing
 * the action by menu item ID 1, 2 or 3. The constructor fixes how the image URL is treated. A
 * downloadable URL goes straight to a viewer intent or the system DownloadManager. A data URI is
 * Base64-decoded and saved. Any other URL is read as a file URI and matched against the cache
 * files of the current message's attachments. All work goes through the shared
 * MessageDetailFragment controller, which supplies the context, activity, message, attachment DAO
 * and clipboard helper.
 */
package unnamed;

import org.apache.commons.io.FilenameUtils;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.io.File;
import java.net.URI;

class ImageMenuListener implements MenuItem.OnMenuItemClickListener {

        /**
         * Image address; when it is neither a download nor a data URI it must be an absolute file
         * URI, because new File(URI) rejects other forms with an IllegalArgumentException.
         */
        private final String url;
        /**
         * When true, the URL is handed directly to the viewer or to DownloadManager instead of
         * being looked up among the attachment cache files.
         */
        private final boolean isDownload;
        /**
         * Only consulted when saving an image that is not a download.
         */
        private final boolean isDataUri;
        final MessageDetailFragment controller;

        ImageMenuListener(MessageDetailFragment controller, boolean download, String url, boolean dataUri) {
            this.controller = controller;
            this.isDownload = download;
            this.url = url;
            this.isDataUri = dataUri;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent;
            // An ID other than 1, 2 or 3 matches no case, and the click is still reported as
            // handled.
            switch (item.getItemId()) {
                case 1: // open image
                    if (isDownload) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        String fileExt = controller.getFileExtension(url);
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        // The first character of the extension string is dropped before the MIME
                        // lookup; an unknown extension yields a null type, so the intent carries
                        // no type.
                        String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExt.substring(1));
                        intent.setDataAndType(Uri.parse(url), mimeType);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Add flag to grant read permission on the content
                        if (!isDownload) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        MessageDetailFragment.startActivitySafely(controller.getContext(), intent);
                    } else {
                        // The cache file is shown only if one of the message's attachments maps to
                        // exactly this path; with no match nothing opens.
                        File cid = new File(URI.create(url));
                        AttachmentDao attDao = controller.getComponent(AttachmentDao.class);
                        for (Attachment att : attDao.getAttachmentsForMessage(controller.message.getTypedId())) {
                            File cidAtt = MMApp.getAttachmentCacheFile(att.getTypedId());
                            if (cidAtt.equals(cid)) {
                                // Making the file readable by all users lets the external viewer
                                // open the plain file URI.
                                cidAtt.setReadable(true, false);
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(cidAtt), att.getContentType());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MessageDetailFragment.startActivitySafely(controller.activity, intent);
                                break;
                            }
                        }
                    }
                    break;
                case 2: // save image
                    if (isDownload) {
                        DownloadManager downloadManager = (DownloadManager) controller.activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        // Strips every non-word character and plus sign from the base name, so
                        // 'my-photo(1).jpg' gives 'myphoto1', and the title then re-adds the URL's
                        // extension as 'myphoto1.jpg'.
                        String fileName = FilenameUtils.getBaseName(url).replaceAll("[\\W+]", "");
                        request.setTitle(fileName + FilenameUtils.EXTENSION_SEPARATOR_STR + FilenameUtils.getExtension(url));
                        request.setDescription(controller.getString(R.string.attachment_download_complete));
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                "Postbox" + File.separator + fileName);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        downloadManager.enqueue(request);
                    } else if (isDataUri) {
                        try {
                            // For 'data:image/jpeg;base64,AAAA' the header part contains 'jpeg',
                            // so the file is named saved_image.jpg; any other header, GIF
                            // included, gives saved_image.png. A URI without a comma throws on
                            // splitInfo[1] and lands in the catch below, which shows the failure
                            // toast.
                            String[] splitInfo = url.split(",");
                            String imageType = splitInfo[0].contains("jpg") || splitInfo[0].contains("jpeg") ? "saved_image.jpg" : "saved_image.png";
                            byte[] data = Base64.decode(splitInfo[1], Base64.DEFAULT);
                            MessageDetailFragment.saveAttachmentBytes(controller.activity, controller.message.getAccountId(), imageType, null, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(controller.activity, controller.activity.getString(R.string.attachment_save_failed), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Same cache lookup as opening; the matched attachment's own name becomes
                        // the saved file name, and the bytes are read from the cache file.
                        File cid = new File(URI.create(url));
                        AttachmentDao attDao = controller.getComponent(AttachmentDao.class);
                        for (Attachment att : attDao.getAttachmentsForMessage(controller.message.getTypedId())) {
                            File cidAtt = MMApp.getAttachmentCacheFile(att.getTypedId());
                            if (cidAtt.equals(cid)) {
                                MessageDetailFragment.saveAttachmentBytes(controller.activity, controller.message.getAccountId(), att.getName(), new File(URI.create(url)), null);
                                break;
                            }
                        }
                    }
                    break;
                case 3: // copy image url
                    // Before a cache-file URL is copied, the matching file is made world-readable
                    // so the copied file URI can be read outside this app.
                    if (!isDownload) {
                        File cid = new File(URI.create(url));
                        AttachmentDao attDao = controller.getComponent(AttachmentDao.class);
                        for (Attachment att : attDao.getAttachmentsForMessage(controller.message.getTypedId())) {
                            File cidAtt = MMApp.getAttachmentCacheFile(att.getTypedId());
                            if (cidAtt.equals(cid)) {
                                cidAtt.setReadable(true, false);
                                break;
                            }
                        }
                    }
                    String label = controller.getContext().getString(R.string.webview_contextmenu_image_clipboard_label);
                    controller.contactCache.copyToClipboard(label, url);
                    break;
            }

            // Always consumes the click so no further handler runs.
            return true;
        }
    }
