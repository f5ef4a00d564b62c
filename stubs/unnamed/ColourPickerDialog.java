// Stand-in for the colour-picker library's dialog (petrov.kristiyan colorpicker, not served here): a dialog of colour
// buttons, one per entry of the given colour array, in the given number of columns.
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

public class ColourPickerDialog {

    private final Context context;
    private ColourPickerListener listener;
    private boolean round;
    private int columns = 5;
    /**
     * Without a setColours call the array stays empty and the dialog shows no buttons, while the
     * library's picker falls back to its own default palette.
     */
    private int[] colours = new int[0];
    private String title;
    private boolean cancelable = true;

    public ColourPickerDialog(Context context) {
        this.context = context;
    }

    public ColourPickerDialog setListener(ColourPickerListener listener) {
        this.listener = listener;
        return this;
    }

    public ColourPickerDialog setRoundButtons(boolean round) {
        this.round = round;
        return this;
    }

    public ColourPickerDialog setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public ColourPickerDialog setColours(int arrayRes) {
        colours = context.getResources().getIntArray(arrayRes);
        return this;
    }

    public ColourPickerDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ColourPickerDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public void show() {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(grid).setCancelable(cancelable)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface d) { listener.onCancelled(); }
                }).create();
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < colours.length; i++) {
            final int index = i;
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            shape.setColor(colours[i]);
            Button button = new Button(context);
            button.setBackground(shape);
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dialog.dismiss();
                    listener.onColourSelected(index, colours[index]);
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = params.height = size;
            params.setMargins(size / 6, size / 6, size / 6, size / 6);
            grid.addView(button, params);
        }
        dialog.show();
    }
}
