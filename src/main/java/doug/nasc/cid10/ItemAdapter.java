/*
 * Turns the activity's ListItem list into rows, each showing the entry text and a favorite
 * checkbox. Checkbox taps go to MainActivity.updateFavoriteCheckBox and row taps go to
 * MainActivity.showDetails, both with the entry's text. The checked state is read from the
 * activity's cached favorites, so those are loaded before rows are drawn.
 */
package doug.nasc.cid10;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {
    Context context;
    /**
     * Shared with MainActivity, which clears and refills it and then notifies this adapter.
     */
    ArrayList<ListItem> items;

    MainActivity activity;

    public ItemAdapter(MainActivity activity, Context context, ArrayList<ListItem> items) {
        this.context = context;
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }


    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A new row view is inflated on every call; the view passed in is not reused.
        View itemView = inflater.inflate(R.layout.items, null);
        TextView textView = itemView.findViewById(R.id.name);
        // favorite checkbox
        final CheckBox favoriteCheckBox = itemView.findViewById(R.id.rm_btn);
        final ListItem item = items.get(pos);

        // set text
        textView.setText(item.getText());

        // toggle favorite
        favoriteCheckBox.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {activity.updateFavoriteCheckBox(item.text, favoriteCheckBox);} });

        // select as favorite
        if (activity.db.favorites.contains(item.text)) {
            // The match is on the full display text, such as "A00.0 - Cólera clássica", so the
            // favorites list must use the same format.
            favoriteCheckBox.setChecked(true);
        }

        // hide button if it's a main category
        String part = item.text.substring(0, 4).trim();
         // Category headers have a three-character code: "A00 - ..." gives "A00 ", trimmed to
         // "A00", while "A00.0 - ..." gives "A00.". Only headers therefore lose the checkbox, and
         // the text must be at least four characters long.
         if (part.length() == 3) {
            favoriteCheckBox.setVisibility(View.INVISIBLE);
        }

        // show details on click

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               activity.showDetails(item.text);
            }

        });

        return itemView;
    }
}
