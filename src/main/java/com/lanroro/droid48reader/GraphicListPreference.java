/*
 * A preference whose dialog lists GraphicTheme entries, each row showing the theme's label next to
 * its icon, and which stores the chosen theme through Settings. onPrepareDialogBuilder installs
 * ChoiceAdapter and preselects the stored theme; onClick saves the tapped row and closes the
 * dialog.
 */
package com.lanroro.droid48reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class GraphicListPreference extends ListPreference
{
    private Settings store;

    public GraphicListPreference(Context context)
    {
        super(context);
        // Only the attribute-set constructor is usable, because this one throws; the preference
        // has to be created from XML.
        throw new RuntimeException("GraphicListPreference(Context context) Not Implemented");
    }

    public GraphicListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        store = new Settings(context);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        GraphicTheme th = GraphicTheme.getInstance(this.getContext());

        // Negative values, such as the dialog's button codes, and indices past the theme count are
        // ignored. super.onClick is not called, so the choice is saved only through
        // Settings.setGraphicColors.
        if(which >= 0 && which < th.getCount())
        {
            Settings s = new Settings(this.getContext());
            s.setGraphicColors(th.getTheme(which).value.toString());

            dialog.dismiss();
        }
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        GraphicTheme th = GraphicTheme.getInstance(this.getContext());
        int index = th.indexOf(store.getGraphicColors());

        builder.setSingleChoiceItems(new ChoiceAdapter(),index, this);
        // With the positive button removed, tapping a row is the only way to commit a choice.
        builder.setPositiveButton(null, null);
    }

    private class ChoiceAdapter extends BaseAdapter {
        private final GraphicTheme graphicTheme;

        public ChoiceAdapter() {
            super();
            // Built inside onPrepareDialogBuilder, after that method has already called
            // GraphicTheme.getInstance with a real context.
            graphicTheme = GraphicTheme.getInstance(null);
        }

        public int getCount() {
            return graphicTheme.getCount();
        }

        public Object getItem(int position) {
            return graphicTheme.getTheme(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View retView = convertView;
            // Reuses a recycled row when one is given; otherwise it inflates the platform
            // single-choice row, which holds a CheckedTextView with id text1.
            if (retView == null) {
                LayoutInflater inflater = (LayoutInflater) GraphicListPreference.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                retView = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }

            if (retView != null) {
                CheckedTextView txt = (CheckedTextView)retView.findViewById(android.R.id.text1);
                GraphicTheme.Theme theme = graphicTheme.getTheme(position);

                txt.setText(theme.label);

                // The icon is bounded to the bitmap's own pixel size with filtering off, so it is
                // drawn at that size without smoothing.
                Drawable bd = new BitmapDrawable(GraphicListPreference.this.getContext().getResources(), theme.icon);
                bd.setBounds(0, 0, theme.icon.getWidth(), theme.icon.getHeight());
                bd.setFilterBitmap(false);

                txt.setCompoundDrawables(bd, null, null, null);
                txt.setCompoundDrawablePadding(6);
            }
            return retView;
        }
    }
}
