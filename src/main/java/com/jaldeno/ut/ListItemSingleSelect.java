/*
 * Fills a language row: it sets the name, sets the image when one is given, and checks the radio
 * button as select says.
 */
package com.jaldeno.ut;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListItemSingleSelect extends RelativeLayout {

	public ListItemSingleSelect(Context context) {
		super(context);
	}

	public ListItemSingleSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setLabel(Settings.SLang item, boolean select ) 
	{
		TextView tv = (TextView)findViewById(R.id.lblLabel);
		tv.setText(item.m_name);
		// When m_snd_id is 0 the image view is left as it is.
		if( item.m_snd_id != 0 )
		{
			final ImageView iv = (ImageView)findViewById(R.id.ivPict);
			iv.setImageResource(item.m_snd_id);
		}
		// The checked state is set on every call, so a reused row shows the current selection.
		final RadioButton rb = (RadioButton)findViewById(R.id.radioSelect);
		rb.setChecked(select);		
	}
}
