/*
 * Holds two click handlers for attachment views. AttachmentClickListener removes an attachment
 * from the compose screen and flags the draft as changed. AttachmentOpenListener opens an
 * attachment whose cache file exists. A text/calendar file is parsed with biweekly and offered as
 * a new calendar event. Any other file goes to a viewer by its content type, with a second try
 * using a type guessed from the file name. When the file is missing, the listener swaps in a
 * loading animation and asks MessagingService to fetch the attachment.
 */
package unnamed;

import org.apache.commons.io.FileUtils;
import java.nio.charset.StandardCharsets;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import biweekly.Biweekly;
import biweekly.component.VEvent;
import biweekly.property.Attendee;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.service.MessagingService;

import java.io.File;
import java.util.Locale;

import pl.tajchert.sample.DotsTextView;

/**
 * Click handler for the remove control of one attachment in the compose fragment.
 */
class AttachmentClickListener implements View.OnClickListener {
    private final Attachment attachment;

    AttachmentClickListener(ComposeFragment fragment, Attachment attachment) {
        this.fragment = fragment;
        this.attachment = attachment;
    }

    final ComposeFragment fragment;

    @Override
    public void onClick(View v) {
        fragment.removeAttachment(attachment.getTypedId());
        // Flags the compose fragment as having unsaved changes once the attachment is gone.
        fragment.hasChanges = true;

    }
}

/**
 * Opens one attachment from a message view; layout is the attachment's normal frame and view is
 * the animated dots shown while it downloads.
 */
class AttachmentOpenListener implements View.OnClickListener {
        private final Attachment attachment;
        private final Activity activity;
        private final FrameLayout layout;
        private final DotsTextView view;

        AttachmentOpenListener(Attachment attachment, Activity activity, FrameLayout layout, DotsTextView view) {
            this.attachment = attachment;
            this.activity = activity;
            this.layout = layout;
            this.view = view;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onClick(View v) {
            // The cache file is keyed by the attachment's typed id; whether it exists decides
            // between opening the file and fetching it.
            File item = MMApp.getAttachmentCacheFile(attachment.getTypedId());
            if (item.exists()) {
                try {
                    // The comparison is exact and case-sensitive, so every other type, null
                    // included, takes the viewer path.
                    if (!"text/calendar".equals(attachment.getContentType())) {
                        // The file is made readable by everyone, so an external viewer given a
                        // file URI can read it.
                        item.setReadable(true, false);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(item), attachment.getContentType());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MessageDetailFragment.startActivitySafely(activity, intent);
                    } else {
                        // calendar attachments are offered as a new calendar event
                        try {
                            // Only the first event of the first calendar in the file is used. An
                            // empty file, or one with no calendar or no events, throws and lands
                            // in the catch below.
                            VEvent event = Biweekly.parse(FileUtils.readFileToString(item, StandardCharsets.UTF_8)).first().getEvents().get(0);
                            // ACTION_INSERT on the events URI opens a prefilled new-event editor;
                            // each extra below is added only when the event has that property.
                            Intent calendarEventIntent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
                            if (event.getSummary() != null) {
                                calendarEventIntent.putExtra(CalendarContract.Events.TITLE, event.getSummary().getValue());
                            }
                            if (event.getDescription() != null) {
                                calendarEventIntent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription().getValue());
                            }
                            if (event.getLocation() != null) {
                                calendarEventIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation().getValue());
                            }
                            if (event.getDateStart() != null) {
                                // Begin and end times are passed as epoch milliseconds taken from
                                // the parsed dates.
                                calendarEventIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getDateStart().getValue().getTime());
                            }
                            if (event.getDateEnd() != null) {
                                calendarEventIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getDateEnd().getValue().getTime());
                            }
                            if (event.getOrganizer() != null) {
                                if (event.getOrganizer().getEmail() != null) {
                                    calendarEventIntent.putExtra(CalendarContract.Events.ORGANIZER, event.getOrganizer().getEmail());
                                } else if (event.getOrganizer().getUri() != null) {
                                    calendarEventIntent.putExtra(CalendarContract.Events.ORGANIZER, event.getOrganizer().getUri().toLowerCase(Locale.getDefault()).replaceFirst("mailto:", ""));
                                }
                                // Set whenever the event names an organizer, even if neither an
                                // email nor a URI was found.
                                calendarEventIntent.putExtra(CalendarContract.Events.IS_ORGANIZER, false);
                            }
                            // A classification other than public, private or confidential adds no
                            // access level.
                            if (event.getClassification() != null) {
                                if (event.getClassification().isPublic()) {
                                    calendarEventIntent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PUBLIC);
                                } else if (event.getClassification().isPrivate()) {
                                    calendarEventIntent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
                                } else if (event.getClassification().isConfidential()) {
                                    calendarEventIntent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_CONFIDENTIAL);
                                }
                            }
                            // Event statuses are folded into three provider statuses: accepted or
                            // confirmed becomes confirmed, cancelled or declined becomes canceled,
                            // and tentative or needs-action becomes tentative; any other status
                            // adds nothing.
                            if (event.getStatus() != null) {
                                if (event.getStatus().isAccepted() || event.getStatus().isConfirmed()) {
                                    calendarEventIntent.putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
                                } else if (event.getStatus().isCancelled() || event.getStatus().isDeclined()) {
                                    calendarEventIntent.putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
                                } else if (event.getStatus().isTentative() || event.getStatus().isNeedsAction()) {
                                    calendarEventIntent.putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_TENTATIVE);
                                }
                            }
                            // Builds a comma-separated attendee list, preferring each attendee's
                            // email and falling back to the URI without "mailto:". Example:
                            // attendees [email a@x], [uri MAILTO:B@Y] and [neither] give
                            // "a@x,b@y".
                            if (event.getAttendees() != null && !event.getAttendees().isEmpty()) {
                                StringBuilder stringBuilder = new StringBuilder();
                                String separator = "";
                                for (Attendee attendee : event.getAttendees()) {
                                    if (!TextUtils.isEmpty(attendee.getEmail())) {
                                        stringBuilder.append(separator).append(attendee.getEmail());
                                    } else {
                                        if (!TextUtils.isEmpty(attendee.getUri())) {
                                            stringBuilder.append(separator).append(attendee.getUri().toLowerCase(Locale.getDefault()).replaceFirst("mailto:", ""));
                                            separator = ",";
                                            continue;
                                        }
                                        continue;
                                    }
                                    // The separator is set only after an address has been
                                    // appended, so the list never starts with a comma and skipped
                                    // attendees add nothing.
                                    separator = ",";
                                }
                                // The attendee extra and the not-organizer flag are set only when
                                // at least one address was collected.
                                if (stringBuilder.length() > 0) {
                                    calendarEventIntent.putExtra(Intent.EXTRA_EMAIL, stringBuilder.toString());
                                    calendarEventIntent.putExtra(CalendarContract.Events.IS_ORGANIZER, false);
                                }
                            }
                            // If no app handles the insert, the exception is caught by the catch
                            // just below, not by the outer name-based fallback.
                            activity.startActivity(calendarEventIntent);
                        } catch (Exception e) {
                            // Any parse or launch failure in the calendar path shows
                            // att_event_not_found with the file's path.
                            e.printStackTrace();
                            Toast.makeText(activity,
                                    activity.getString(R.string.att_event_not_found, item.getAbsoluteFile()),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    // no viewer for the content type, retry with a type guessed from the file name
                    try {
                        // Reached only from the viewer path, because calendar failures are handled
                        // inside their own catch; the retry uses the first type of a known MIME
                        // set chosen by the file name's ending.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);

                        // The endings are tested without a dot, after lower-casing; e.g.
                        // "Report.PDF" becomes "report.pdf" and is opened as PDF.
                        String lowercaseName = attachment.getName().toLowerCase(Locale.getDefault());
                        if (lowercaseName.endsWith("pdf")) {
                            intent.setDataAndType(Uri.fromFile(item), MimeTypeSets.PDF.get(0));
                        } else if (lowercaseName.endsWith("doc") || lowercaseName.endsWith("docx")) {
                            intent.setDataAndType(Uri.fromFile(item), MimeTypeSets.WORD.get(0));
                        } else if (lowercaseName.endsWith("xls") || lowercaseName.endsWith("xlsx")) {
                            intent.setDataAndType(Uri.fromFile(item), MimeTypeSets.EXCEL.get(0));
                        } else if (lowercaseName.endsWith("ppt") || lowercaseName.endsWith("pptx")) {
                            intent.setDataAndType(Uri.fromFile(item), MimeTypeSets.POWERPOINT.get(0));
                        } else {
                            // Any other ending gives up with att_activity_not_found and returns
                            // without a second launch.
                            Toast.makeText(activity,
                                    activity.getString(R.string.att_activity_not_found, item.getAbsoluteFile()),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // A failed second launch shows the same att_activity_not_found message.
                        Toast.makeText(activity,
                                activity.getString(R.string.att_activity_not_found, item.getAbsoluteFile()),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Hides the attachment frame and starts the dots animation, then asks for the
                // attachment by typed id.
                layout.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                view.showAndPlay();
                MessagingService.fetchAttachment(attachment.getTypedId());
            }
        }
    }
