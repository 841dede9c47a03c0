/*
 * Supplies rows for the panic alert list, each showing a publication name in the given typeface
 * beside an image decoded from that publication's Base64 text. pubNames and pubImgs are parallel
 * lists, so the same index must describe the same publication.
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

public class PanicListAdapter extends ArrayAdapter<String>{

	private final Activity context;
	private ArrayList pubNames;
	private ArrayList pubImgs;
	private Typeface tf;

	public PanicListAdapter(Activity context, ArrayList pubNames, ArrayList pubImgs, Typeface tf) {
		super(context, R.layout.panic_list, pubNames);
		this.context = context;
		this.pubNames = pubNames;
		this.pubImgs = pubImgs;
		this.tf = tf;
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A fresh row is inflated on every call; the recycled view argument is not reused.
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.panic_list, null, true);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.panicListIcon);
		TextView textView = (TextView) rowView.findViewById(R.id.panicListItem);

		String txtV = pubNames.get(position).toString();
		String imgV = pubImgs.get(position).toString();

		byte[] imgAsBytes;

		Bitmap bImg;
		// Decodes the Base64 text, then the bytes into a bitmap; undecodable image bytes make
		// BitmapFactory return null, leaving the icon empty.
		imgAsBytes = Base64.decode(imgV.getBytes(), Base64.NO_WRAP);
		bImg = BitmapFactory.decodeByteArray(imgAsBytes, 0, imgAsBytes.length);

		textView.setTypeface(tf);
		imageView.setImageBitmap(bImg);
		textView.setText(txtV);

		return rowView;
	}

}
