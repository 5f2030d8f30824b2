/*
 * Plain row data: an id, an image resource where 0 means none, a label, a description where null
 * means none, and an enabled flag, all read by ListItemDrawer.
 */
package com.jaldeno.ut;

public class ListItem {
	final long m_id;
	int m_rid = 0;
	final String m_label;
	String m_descr = null;
	boolean m_enabled = true;
	
	ListItem(long id, String label)
	{
		m_id = id;
		m_label = label;
	}
	ListItem(long id, String label, String descr)
	{
		m_id = id;
		m_rid = 0;
		m_label = label;
		m_descr = descr;
	}
	ListItem(long id, int rid, String label)
	{
		m_id = id;
		m_rid = rid;
		m_label = label;
	}
	ListItem(long id, int rid, String label, String descr)
	{
		m_id = id;
		m_rid = rid;
		m_label = label;
		m_descr = descr;
	}
}
