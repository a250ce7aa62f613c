/*
 * Shows each list element as text in a TextView with id text_view, inflated from the layout passed
 * in. The list handed to the superclass is also kept for getView.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.codecheck.android.R;

import java.util.List;

public class TextItemAdapter extends ArrayAdapter {

    Activity activity;
    List items;
    int layoutId;

    public TextItemAdapter(Activity activity, int viewLayoutId, List items) {
        super(activity, viewLayoutId, items);
        this.activity = activity;
        this.items = items;
        this.layoutId = viewLayoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        // A new view is inflated on every call and convertView is not reused. The null parent
        // means the layout's root layout params are not applied.
        View view = layoutInflater.inflate(layoutId, null);

        TextView textView = (TextView) view.findViewById(R.id.text_view);
        // Elements must be CharSequence; any other type fails this cast.
        CharSequence text = (CharSequence) items.get(position);
        textView.setText(text);

        return view;
    }
}
