/*
 * Turns a list of DataObjects into memory_node rows, filling in name, size and type from
 * ObjectTypes. ObjectTypes must already have a context set, because getView reads its strings.
 * Composite root objects get their type icon drawn through a gray filter.
 */
package com.lanroro.droid48reader;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanroro.droid48reader.datatypes.DataObject;

class MemoryAdapter extends ArrayAdapter<DataObject> {
    private final Context context;
    private final LayoutInflater inflater;

    // Gray Filter Stuff
    private static final float[] grayMatrix =  {
            0.2f, 0.2f, 0.2f, 0, 0,
            0.2f, 0.2f, 0.2f, 0, 0,
            0.2f, 0.2f, 0.2f, 0, 0,
            0,    0,    0,    1, 0 };
    /**
     * Each output channel becomes 0.2 times the sum of red, green and blue, so a white pixel (255,
     * 255, 255) turns into gray 153 and every color loses its hue; alpha passes through unchanged.
     */
    private static final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);

    MemoryAdapter(Context context) {
        super(context, R.layout.memory_node);

        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // For simplicity:  all the same for now.
        return 0;
    }

    @Override
    public void addAll(DataObject... items) {
        for(DataObject item : items) {
            add(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.memory_node, null);
        }

        DataObject o = getItem(position);

        TextView name = (TextView)(convertView.findViewById(R.id.textName));
        name.setText(o.getName());

        TextView size = (TextView)(convertView.findViewById(R.id.textSize));
        // The length is halved as a float so an odd value keeps its half; for example, 11 becomes
        // 5.5 before it is formatted with the SizeInBytes pattern.
        size.setText(ObjectTypes.getFormattedString(R.string.SizeInBytes, (float)o.getLength() / 2));

        ObjectTypes.TypeInfo typeInfo = ObjectTypes.typeOf(o);

        TextView typeName = (TextView)(convertView.findViewById(R.id.textType));
        String typeString = ObjectTypes.getString(typeInfo.nameResId);
        typeName.setText(typeString);

        ImageView icon = (ImageView)(convertView.findViewById(R.id.imageType));

        @SuppressWarnings("deprecation")
		BitmapDrawable drawable = (BitmapDrawable)context.getResources().getDrawable(typeInfo.iconResId);
        // The icon is replaced on every call, so a recycled row never keeps the gray filter from
        // an earlier item.
        icon.setImageDrawable(drawable);
        icon.setContentDescription(typeString);

        if (o.isComposite() && o.isRoot() && (drawable != null)) {
            // mutate() gives this drawable its own state, so the filter does not reach other
            // drawables loaded from the same resource.
            Drawable mutable = drawable.mutate();
            mutable.setColorFilter(grayFilter);
        }

        return convertView;
    }
}
