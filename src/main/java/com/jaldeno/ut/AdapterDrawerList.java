/*
 * Builds the navigation drawer menu once, in the constructor, from the dictionary's languages, the
 * voice config and the protection flags, and serves it to a list view. Each row carries one of the
 * OPT_ ids, which getItemId returns, so handlers can tell rows apart even though optional rows
 * shift the positions. Each row can be disabled on its own, and getView draws it through
 * ListItemDrawer.
 */
package com.jaldeno.ut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterDrawerList extends BaseAdapter{
	/**
	 * These are item ids, not positions. For example, without an inited dictionary the voice row
	 * sits at position 0 but still has id 2.
	 */
	public static final long OPT_SRC_LNG = 0;
	public static final long OPT_DST_LNG = 1;
	public static final long OPT_TV = 2;
	public static final long OPT_IN_APP = 3;
	public static final long OPT_PREFS = 4;
	public static final long OPT_ABOUT = 5;
	
	private Context m_context;
	private List<ListItem> m_items = new ArrayList<ListItem>();
	
	public AdapterDrawerList(Context context){
        m_context = context;
        Dictionary dict = Dictionary.get();
        // The language rows appear only when the dictionary is inited, and they are then the first
        // two rows, which is why indexes 0 and 1 are used below.
        if (dict.isInited()){
            eLang lang = eLang.fromInt(dict.NgetLanguageCode(false));
            m_items.add(new ListItem(OPT_SRC_LNG, m_context.getResources().getString(R.string.srcLangCaption), m_context.getString(Utility.getRId(lang.toString()))));
            // In lite mode, a language row whose language id value is 9 is shown but disabled.
            if(Defines.m_lite_protection && dict.getLang(false).id.value == 9) m_items.get(0).m_enabled = false;
            lang = eLang.fromInt(dict.NgetLanguageCode(true));
            m_items.add(new ListItem(OPT_DST_LNG, m_context.getResources().getString(R.string.trgLangCaption), m_context.getString(Utility.getRId(lang.toString()))));
            if(Defines.m_lite_protection && dict.getLang(true).id.value == 9) m_items.get(1).m_enabled = false;
        }
        // The voice row needs lux_data to be false and a parsed voice config. In lite mode it gets
        // the muted icon and is disabled.
        if (!Utility.lux_data() && Config.get(m_context.getAssets()) != null){
            m_items.add(new ListItem(OPT_TV, Defines.m_lite_protection ? R.drawable.btn_soundoff : R.drawable.btn_play_tv, m_context.getResources().getString(R.string.TrueVoice)));
            if(Defines.m_lite_protection) m_items.get(m_items.size() - 1).m_enabled = false;
        }
        if(Defines.m_lite_protection) m_items.add(new ListItem(OPT_IN_APP, m_context.getResources().getString(R.string.premium_version), m_context.getResources().getString(R.string.GetFullVersion)));
        m_items.add(new ListItem(OPT_PREFS, R.drawable.btn_preferences, m_context.getResources().getString(R.string.settings)));
        m_items.add(new ListItem(OPT_ABOUT, m_context.getResources().getString(R.string.about)));
	}
	
	@Override
	public int getCount() {
		return m_items.size();
	}

	@Override
	public Object getItem(int position) {
		return m_items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return m_items.get(position).m_id;
	}
	
	@Override
	public boolean areAllItemsEnabled(){
		// Returning false makes the list ask isEnabled for every row.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position){
	    return m_items.get(position).m_enabled ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is never reused.
		View rowView = inflater.inflate(R.layout.list_item_drawer, null, false);
		ListItemDrawer lbl = (ListItemDrawer)rowView;
		lbl.setLabel(m_items.get(position));
		return rowView;
	}
}
