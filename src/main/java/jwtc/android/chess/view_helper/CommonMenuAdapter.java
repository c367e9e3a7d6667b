/*
 * List adapter for the common menu dialog. Each row shows a pair: first is a drawable resource id
 * for the image, second is the label text. Rows are recycled through a view holder. Clicks report
 * the row's position to the single listener set with setListener, and a click does nothing until a
 * listener is set.
 */
package jwtc.android.chess.view_helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jwtc.android.chess.R;

public class CommonMenuAdapter extends ArrayAdapter<Pair<Integer, String>> {

    public interface OnCallBackListener{
        public void onClick(int position);
    }

    private ArrayList<Pair<Integer, String>> dataSet;

    private OnCallBackListener mListener;

    public CommonMenuAdapter(ArrayList<Pair<Integer, String>>data, Context context) {
        super(context, R.layout.jnew_common_menu_dialog_itemview, data);
        this.dataSet = data;
    }

    public void setListener(OnCallBackListener mListener){
        this.mListener = mListener;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position

        MViewHolder viewHolder;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            viewHolder = new MViewHolder();

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.jnew_common_menu_dialog_itemview, parent, false);
            viewHolder.clickLayout = convertView.findViewById(R.id.itemview_click_layout);
            viewHolder.text = convertView.findViewById(R.id.itemview_text);
            viewHolder.image = convertView.findViewById(R.id.itemview_image);

            // Attached once, when the row is inflated; it reads the position from the tag at click
            // time, so a recycled row reports the item it currently shows.
            viewHolder.clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null){
                        mListener.onClick((Integer)v.getTag());
                    }
                }
            });

            // The holder saves findViewById calls whenever this row is reused.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MViewHolder) convertView.getTag();
        }
        // Set on every bind, not only on inflation, because the click handler depends on this tag
        // matching the current position.
        viewHolder.clickLayout.setTag(position);
        viewHolder.text.setText(dataSet.get(position).second);
        ImageUtil.loadImage(viewHolder.image, dataSet.get(position).first);

        // Return the completed view to render on screen
        return convertView;

    }

    private static class MViewHolder{
        TextView text;
        ImageView image;
        ViewGroup clickLayout;
    }
}
