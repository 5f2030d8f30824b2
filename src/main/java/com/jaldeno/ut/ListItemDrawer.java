/*
 * Fills a row layout's image, label and description views from a ListItem, and applies the item's
 * enabled flag to each view it fills and to the row itself.
 */
package com.jaldeno.ut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListItemDrawer extends RelativeLayout {

	public ListItemDrawer(Context context) {
		super(context);
	}

	public ListItemDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setLabel(ListItem item)
	{
		ImageView iv = (ImageView)findViewById(R.id.ivPict);
		// When the resource id is 0 the image view is left as it is.
		if( item.m_rid != 0 )
		{
			iv.setImageResource(item.m_rid);
			iv.setEnabled(item.m_enabled);
		}
		TextView tv1 = (TextView)findViewById(R.id.lblLabel);
		if( item.m_label != null )
		{
			tv1.setText(item.m_label);
			tv1.setEnabled(item.m_enabled);
		}
		TextView tv2 = (TextView)findViewById(R.id.lblDescr);
		// A null description hides its view with GONE, so it takes no space in the row.
		if( item.m_descr != null )
		{
			tv2.setText(item.m_descr);
			tv2.setEnabled(item.m_enabled);
		}
		else
			tv2.setVisibility(View.GONE);
		setEnabled(item.m_enabled);
	}
}
