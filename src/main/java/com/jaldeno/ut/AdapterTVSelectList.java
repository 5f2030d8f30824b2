/*
 * Supplies the languages that have a voice entry in Config, each with an icon showing whether its
 * voice is already present or must be downloaded. The list lives in a static field that the first
 * adapter builds and every later adapter reuses, so the languages and icons reflect the state at
 * that first build.
 */
package com.jaldeno.ut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

public class AdapterTVSelectList extends BaseAdapter {
    public static final int TV_EXIST = R.drawable.img_yes, TV_DOWNLOAD = R.drawable.btn_download;
    private Context m_context;
    /**
     * Shared by all instances. Once it is set, even an empty list is kept, so a config missing at
     * the first build leaves the list empty for later adapters too.
     */
    private static Vector<TVLang> m_langs = null;

    public static class TVLang{
        public final String m_name;
        public final int m_code;
        public int m_rId;
        public TVLang(int _code, String _name, boolean _downloaded){
            m_name = _name;
            m_code = _code;
            // The icon is a drawable id. m_rId is not final, so it can be changed after
            // construction.
            m_rId = _downloaded ? TV_EXIST : TV_DOWNLOAD;
        }
        @Override
        public String toString(){
            return m_name;
        }
    }

    public AdapterTVSelectList(Context context){
        m_context = context;
        if (m_langs == null){
            m_langs = new Vector<TVLang>();
            Config tvconfs = Config.get(m_context.getAssets());
            if (tvconfs != null) {
                Settings.SLang[] langs = Settings.FillLangList(m_context, Dictionary.get());

                // Rows follow the order of FillLangList, and languages without a config entry are
                // dropped.
                for(final Settings.SLang lang : langs){
                    Config.TVConf conf;
                    if ((conf = tvconfs.getEntry(lang.m_code)) != null) {
                        m_langs.add(new TVLang(lang.m_code, lang.m_name, Utility.VoiceExists(m_context, conf)));
                    }
                }
            }
        }
    }

    public int getSelection(){
        // Always 0, whatever the list holds.
        return 0;
    }

    @Override
    public int getCount() {
        return m_langs.size();
    }

    @Override
    public Object getItem(int position) {
        return m_langs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_tv_select, null, false);
        ListItemTV lbl = (ListItemTV)rowView;
        lbl.setLabel((TVLang)getItem(position));
        return rowView;
    }
}
