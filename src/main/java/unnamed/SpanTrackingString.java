/*
 * A SpannableString that keeps its own span records in two parallel arrays and answers every span
 * query from them. The span object sits at spans[i], with its start, end and flags at
 * spanData[3i], [3i+1] and [3i+2]. The constructor copies only CharacterStyle and ParagraphStyle
 * spans from the source. setSpan appends and removeSpan shifts later entries down, and lookups
 * match by object identity, scanning from the newest entry. getSpans filters by type and overlap
 * and orders prioritised spans, and nextSpanTransition finds the next boundary.
 */
package unnamed;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;

import java.lang.reflect.Array;

public class SpanTrackingString extends SpannableString {
    // Three ints per span: start, end, flags.
    private int[] spanData;
    /**
     * Only the first spanCount entries of spans and spanData are live.
     */
    private Object[] spans;
    private int spanCount;

    public SpanTrackingString(CharSequence text) {
        // A plain String carries no spans, so every span enters through copySpans and the
        // overridden setSpan.
        super(text.toString());
        this.copySpans(text, 0, text.length());
    }

    private void copySpans(CharSequence text, int start, int end) {
        // Starts with room for 20 spans at three ints each; these arrays must exist before setSpan
        // runs.
        this.spans = new Object[20];
        this.spanData = new int[60];
        if(text instanceof Spanned) {
            Spanned spanned = (Spanned)text;
            Object[] spans = spanned.getSpans(start, end, Object.class);
            Object[] range = spans;
            int i = 0;
            while(i < range.length) {
                Object span = range[i];
                // Spans of any other kind in the source are dropped.
                if(span instanceof CharacterStyle || span instanceof ParagraphStyle) {
                    int spanStart = spanned.getSpanStart(span);
                    int spanEnd = spanned.getSpanEnd(span);
                    int spanFlags = spanned.getSpanFlags(span);
                    // Spans are clipped to the range and shifted so its start becomes 0: for range
                    // 2..8, a span at 0..5 is stored as 0..3. The constructor passes the whole
                    // text, so nothing is shifted there.
                    if(spanStart < start) {
                        spanStart = start;
                    }

                    if(spanEnd > end) {
                        spanEnd = end;
                    }

                    this.setSpan(span, spanStart - start, spanEnd - start, spanFlags);
                }

                ++i;
            }

        }
    }

    public void setSpan(Object what, int start, int end, int flags) {
        // Grows while one slot is still free, to spanCount plus 10: at 19 spans in 20 slots the
        // arrays become 29 spans and 87 ints. No duplicate or bounds check is made, so setting the
        // same object twice adds a second entry.
        if(this.spanCount + 1 >= this.spans.length) {
            int size = this.spanCount + 10;
            Object[] newspans = new Object[size];
            int[] newdata = new int[size * 3];
            System.arraycopy(this.spans, 0, newspans, 0, this.spanCount);
            System.arraycopy(this.spanData, 0, newdata, 0, this.spanCount * 3);
            this.spans = newspans;
            this.spanData = newdata;
        }

        this.spans[this.spanCount] = what;
        this.spanData[this.spanCount * 3 + 0] = start;
        this.spanData[this.spanCount * 3 + 1] = end;
        this.spanData[this.spanCount * 3 + 2] = flags;
        ++this.spanCount;
    }

    public void removeSpan(Object what) {
        int count = this.spanCount;
        Object[] spans = this.spans;
        int[] data = this.spanData;
        // Removes only the newest entry for the object by shifting the records after it down one
        // slot; an unknown object changes nothing.
        int i = count - 1;
        while(i >= 0) {
            if(spans[i] == what) {
                int j = this.spanCount - (i + 1);
                System.arraycopy(spans, i + 1, spans, i, j);
                System.arraycopy(data, (i + 1) * 3, data, i * 3, j * 3);
                --this.spanCount;
                break;
            }

            --i;
        }

    }

    public int getSpanStart(Object tag) {
        int count = this.spanCount;
        Object[] spans = this.spans;
        int[] data = this.spanData;

        // The newest entry wins when an object was set more than once; -1 means the span is not
        // present.
        int i = count - 1;
        while(i >= 0) {
            if(spans[i] == tag) {
                return data[i * 3 + 0];
            }

            --i;
        }

        return -1;
    }

    public int getSpanEnd(Object tag) {
        int count = this.spanCount;
        Object[] spans = this.spans;
        int[] data = this.spanData;

        // Same backward scan as getSpanStart; -1 if absent.
        int i = count - 1;
        while(i >= 0) {
            if(spans[i] == tag) {
                return data[i * 3 + 1];
            }

            --i;
        }

        return -1;
    }

    public int getSpanFlags(Object tag) {
        int count = this.spanCount;
        Object[] spans = this.spans;
        int[] data = this.spanData;

        // Unknown spans report flags 0.
        int i = count - 1;
        while(i >= 0) {
            if(spans[i] == tag) {
                return data[i * 3 + 2];
            }

            --i;
        }

        return 0;
    }

    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
        int count = this.spanCount;
        Object[] spans = this.spans;
        int[] data = this.spanData;
        Object[] multiple = null;
        Object single = null;
        int found = 0;

        for(int i = 0; i < count; ++i) {
            // A null kind skips the type filter.
            if(kind != null && !kind.isInstance(spans[i])) {
                continue;
            }

            int spanStart = data[i * 3 + 0];
            int spanEnd = data[i * 3 + 1];
            // Spans lying wholly after or before the query range are skipped.
            if(spanStart > queryEnd) {
                continue;
            }

            if(spanEnd < queryStart) {
                continue;
            }

            // When both span and query are non-empty, touching at a boundary does not count. A
            // span at 3..5 is excluded for query 5..8, while an empty span at 5..5, or a point
            // query at 5..5, does match.
            if(spanStart != spanEnd && queryStart != queryEnd) {
                if(spanStart == queryEnd) {
                    continue;
                }

                if(spanEnd == queryStart) {
                    continue;
                }
            }

            // The first match is held in single, so no array is allocated unless a second match
            // appears.
            if(found == 0) {
                single = spans[i];
                ++found;
            } else {
                if(found == 1) {
                    // Sized for the earlier match plus every entry from i onward, the most that
                    // can still match: with count 10 and the second match at i 4, the length is 7.
                    multiple = (Object[]) Array.newInstance(kind, count - i + 1);
                    multiple[0] = single;
                }

                // Spans with a priority are kept sorted, highest priority first.
                int spanPriority = data[i * 3 + 2] & 16711680;
                // Inserted before the first collected span with lower priority, so equal
                // priorities keep their scan order; spans with no priority are appended at the
                // end.
                if(spanPriority != 0) {
                    int j;
                    int pos;
                    for(pos = 0; pos < found; ++pos) {
                        j = this.getSpanFlags(multiple[pos]) & 16711680;
                        if(spanPriority > j) {
                            break;
                        }
                    }

                    System.arraycopy(multiple, pos, multiple, pos + 1, found - pos);
                    multiple[pos] = spans[i];
                    ++found;
                } else {
                    multiple[found++] = spans[i];
                }
            }
        }

        Object[] result;
        // Returns an array of type kind sized to the matches: empty when nothing matched, the
        // working array itself when it filled exactly, otherwise a trimmed copy.
        if(found == 0) {
            result = (Object[])Array.newInstance(kind, 0);
        } else {
            if(found == 1) {
                result = (Object[])Array.newInstance(kind, 1);
                result[0] = single;
                return (T[]) result;
            }

            if(found == multiple.length) {
                result = multiple;
                return (T[]) result;
            }

            result = (Object[])Array.newInstance(kind, found);
            System.arraycopy(multiple, 0, result, 0, found);
        }

        return (T[]) result;
    }

    /**
     * Returns the smallest start or end of a matching span lying strictly between start and limit,
     * or limit itself if there is none. With start 0, limit 10 and spans at 2..6 and 4..12, the
     * result is 2. A null kind matches all spans.
     */
    public int nextSpanTransition(int start, int limit, Class kind) {
        int count = this.spanCount;
        Object[] spans = this.spans;
        int[] data = this.spanData;
        if(kind == null) {
            kind = Object.class;
        }

        for(int i = 0; i < count; ++i) {
            int st = data[i * 3 + 0];
            int en = data[i * 3 + 1];
            if(st > start && st < limit && kind.isInstance(spans[i])) {
                limit = st;
            }

            if(en > start && en < limit && kind.isInstance(spans[i])) {
                limit = en;
            }
        }

        return limit;
    }
}
