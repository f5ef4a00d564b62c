// Stand-in for the colour-picker library's listener (petrov.kristiyan colorpicker, not served here): told the index and
// colour of the picked button, or that the picker was cancelled.
package unnamed;

public interface ColourPickerListener {

    void onColourSelected(int index, int colour);

    void onCancelled();
}
