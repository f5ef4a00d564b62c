/*
 * Builds each row of the purchase dialog from a SkuDetails. The label is the title with its
 * parenthesised part removed and the price appended, the description has its line breaks removed,
 * and the icon is chosen by product id.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasarex.R;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

class SkuAdapter extends ArrayAdapter<SkuDetails> {

   private final Activity activity;

   SkuAdapter(Context context, int resource, Activity activity) {
      super(context, resource);
      this.activity = activity;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      RelativeLayout view;
      if (convertView == null || !(convertView instanceof LinearLayout)) {
         final LayoutInflater li = (LayoutInflater)
               getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // The row is inflated with the parent supplying layout parameters but is not attached to
         // it; the list attaches it itself.
         view = (RelativeLayout) li.inflate(R.layout.list_item_sku, parent, false);
      } else {
         view = (RelativeLayout) convertView;
      }

      // Positions follow the order the dialog added items: store items first, license entry last.
      final SkuDetails skuDetails = getItem(position);
      String label = skuDetails.title;
      // Text from one character before the first '(' is cut off, which also drops the space in
      // front of it: in "Pro (MyApp)" the '(' is at index 4, so substring(0, 3) keeps "Pro".
      if (label.indexOf('(') != -1) {
         label = label.substring(0, label.indexOf('(') - 1);
      }

      // The license entry has no price, since its constructor sets none, so its label is the title
      // alone; a store item becomes, for example, "Pro ($2.99)".
      if (!TextUtils.isEmpty(skuDetails.price)) {
         label = label + " (" + skuDetails.price + ")";
      }

      ((TextView)view.findViewById(android.R.id.text1))
            .setText(label);
      ((TextView)view.findViewById(android.R.id.text2))
            .setText(skuDetails.description.replaceAll("\\n", ""));

      // The pro item gets a star and the subscription a renewal icon. Every other product,
      // including the license entry, gets a key icon, and all icons are 24 dp.
      if ("com.brasarex.pro".equals(skuDetails.productId)) {
         ((ImageView)view.findViewById(R.id.contact_picture))
               .setImageDrawable(
                     new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_star)
                           .color(Color.parseColor("#ffc107"))
                           .sizeDp(24));
      } else if ("com.brasarex.sub".equals(skuDetails.productId)) {
         ((ImageView)view.findViewById(R.id.contact_picture))
               .setImageDrawable(
                     new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_autorenew)
                           .color(Color.parseColor("#607d8b"))
                           .sizeDp(24));
      } else {
         ((ImageView)view.findViewById(R.id.contact_picture))
               .setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_vpn_key)
                     .color(Color.parseColor("#00bcd4"))
                     .sizeDp(24));
      }


      return view;
   }
}
