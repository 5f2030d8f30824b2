/*
 * Lists the languages from Settings.FillLangList as single-choice rows and marks the row whose
 * code was passed in.
 */
package com.jaldeno.ut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class AdapterLangSelectList extends BaseAdapter {
    private Context m_context;
    private Settings.SLang[] m_Langs = null;
    private int m_select;
    
    public AdapterLangSelectList(Context context, int lang_select){
        m_context = context;
        m_Langs = Settings.FillLangList(context, Dictionary.get());

        // m_select ends at the last match. With no match it stays 0, so the first row is marked.
        for(int i = 0; i < m_Langs.length; ++i){
        	if(lang_select == m_Langs[i].m_code) m_select = i;
        }
    }
    
    public int getSelection(){
        return m_select;
    }

	@Override
	public int getCount() {
		return m_Langs.length;
	}

	@Override
	public Object getItem(int position) {
		return m_Langs[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_single_select, null, false);
		ListItemSingleSelect lbl = (ListItemSingleSelect)rowView;
		lbl.setLabel(m_Langs[position], position == m_select);
		return rowView;
	}
}
