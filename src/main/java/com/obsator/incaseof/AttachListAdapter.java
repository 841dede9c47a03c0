/*
 * Builds list rows from three parallel lists: attachment title, event name and Base64 image. They
 * must hold matching entries at each position. attachNames is the list handed to ArrayAdapter, so
 * the row count comes from it and the other two must be at least as long.
 */
package com.obsator.incaseof;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsator.incaseofcrisis.R;

import java.util.ArrayList;

public class AttachListAdapter extends ArrayAdapter<String>{

    private final Activity context;
    private ArrayList attachNames;
    private ArrayList eventNames;
    private ArrayList eventImgs;
    private Typeface tf;

    public AttachListAdapter(Activity context, ArrayList attachNames, ArrayList eventNames, ArrayList eventImgs, Typeface tf) {
        super(context, R.layout.attach_list, attachNames);

        this.context = context;

        this.attachNames = attachNames;
        this.eventImgs = eventImgs;
        this.eventNames = eventNames;
        this.tf = tf;
    }

    @Override
    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater inflater=context.getLayoutInflater();
        View rowView=inflater.inflate(R.layout.attach_list, null,true);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.attachListIcon);
        TextView tV1 = (TextView) rowView.findViewById(R.id.attachListEvent);
        TextView tV2 = (TextView) rowView.findViewById(R.id.attachEventName);

        String txt1V = attachNames.get(position).toString();
        String txt2V = eventNames.get(position).toString();
        String imgV = eventImgs.get(position).toString();

        // The stored image text is decoded from Base64 into bytes. If BitmapFactory can't decode
        // those bytes it returns null and the row shows no icon.
        byte[] imgAsBytes = Base64.decode(imgV.getBytes(), Base64.NO_WRAP);
        Bitmap bImg = BitmapFactory.decodeByteArray(imgAsBytes, 0, imgAsBytes.length);

        tV1.setTypeface(tf);
        tV2.setTypeface(tf);
        imageView.setImageBitmap(bImg);
        tV1.setText(txt1V);
        tV2.setText(txt2V);

        return rowView;

    }
}
