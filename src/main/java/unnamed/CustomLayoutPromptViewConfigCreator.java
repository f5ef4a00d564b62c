/*
 * Lets Android rebuild CustomLayoutPromptViewConfig objects from a Parcel through its Parcel
 * constructor, and makes empty typed arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.pellafen.amplify.prompt.CustomLayoutPromptViewConfig;

public final class CustomLayoutPromptViewConfigCreator implements Parcelable.Creator<CustomLayoutPromptViewConfig> {

   @Override
   public CustomLayoutPromptViewConfig createFromParcel(Parcel in) {
      return new CustomLayoutPromptViewConfig(in);
   }

   @Override
   public CustomLayoutPromptViewConfig[] newArray(int size) {
      return new CustomLayoutPromptViewConfig[size];
   }
}
