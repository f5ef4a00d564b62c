package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

/**
 * Plays a GIF, given as bytes, in a loop; the view takes the GIF's size.
 */
public class GifToastView extends View {

    private Movie movie;
    private long start;

    public GifToastView(Context context) {
        super(context);
        // Movie draws only on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setBytes(byte[] bytes) {
        movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        requestLayout();
    }

    public void play() {
        start = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(movie == null ? 0 : movie.width(), movie == null ? 0 : movie.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            movie.setTime((int) ((SystemClock.uptimeMillis() - start) % Math.max(1, movie.duration())));
            movie.draw(canvas, 0, 0);
            invalidate();
        }
    }
}
