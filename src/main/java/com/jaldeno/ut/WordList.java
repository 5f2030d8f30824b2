/*
 * Shows the dictionary's words as plain text rows in a list screen, and opens a word's card when
 * its row is tapped. hookUI builds both the adapter and the click handler from the shared
 * Dictionary.get() instance. onCreate calls it once, and onConfigurationChanged calls it again so
 * the list is rebuilt after a configuration change. If the dictionary reports it is not
 * initialised, hookUI returns early and the screen gets no adapter or click listener.
 */
package com.jaldeno.ut;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class WordList extends ListActivity
{
	@Override	
	public void	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		
		hookUI();
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		hookUI();
	}
	
	private void hookUI()
	{
		final Dictionary dict = Dictionary.get();
		
		if(!dict.isInited())
			return;
		
		setListAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView view;
				// A recycled row is reused only when it is a TextView; otherwise a new TextView is
				// built for this activity.
				if(convertView != null && convertView instanceof TextView)
					view = (TextView)convertView;
				else
					view = new TextView(WordList.this);
				
				view.setText(dict.getEntry(position, false));
				
				return view;
			}
			
			@Override
			public long getItemId(int position)
			{
				return 0;
			}
			
			@Override
			public Object getItem(int position)
			{
				return null;
			}
			
			@Override
			public int getCount()
			{
				return (int)dict.getCount(false);
			}
		});
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped row's position goes straight to openCard as the entry index, matching
				// the index getView used to fetch that row's text.
				Utility.openCard(WordList.this, position, dict.getLanguageCode(false).value);
			}
		});
	}
}
