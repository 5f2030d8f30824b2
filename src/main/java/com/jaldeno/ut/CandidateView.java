/*
 * Draws a row of suggestion words side by side and maps a tap back to the word under it.
 * setSuggestions copies the list and asks for a new layout and a redraw. onDraw colours each word
 * and records the slot it draws it in. onTouchEvent hit-tests those recorded slots, so a tap
 * always refers to the row as it was last drawn. The online position and the dictionary flag
 * change only colours, and setService must be called before taps reach ESpellCheck.
 */
package com.jaldeno.ut;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The suggestion bar under the search field: one row of words that ESpellCheck fills. The first
 * word is the recommended one; the online result, at its own position, is coloured apart, and
 * differently when it came from an online dictionary. A tap hands the word's index back to
 * ESpellCheck.
 */
public class CandidateView extends View {
	private ESpellCheck m_service;
	final List<String> m_suggestions = new ArrayList<String>();
	/**
	 * -1 marks no online word, and it never matches an index in onDraw.
	 */
	private int m_onlinePosition = -1;
	private boolean m_onLineDict = false;
	/** Left edge and width of each word as last drawn. */
	int[] m_wordX = new int[0];
	int[] m_wordWidth = new int[0];

	private final Paint m_paint = new Paint();
	private final int m_colorNormal, m_colorRecommended, m_colorOther, m_colorOnline;
	private final int m_padding;

	public CandidateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources r = context.getResources();
		setBackgroundColor(r.getColor(R.color.candidate_background));
		m_colorNormal = r.getColor(R.color.candidate_normal);
		m_colorRecommended = r.getColor(R.color.candidate_recommended);
		m_colorOther = r.getColor(R.color.candidate_other);
		m_colorOnline = r.getColor(R.color.candidate_online);
		m_padding = r.getDimensionPixelSize(R.dimen.candidate_vertical_padding);
		m_paint.setAntiAlias(true);
		m_paint.setTextSize(r.getDimensionPixelSize(R.dimen.candidate_font_height));
	}

	public void setService(ESpellCheck service) {
		m_service = service;
	}

	public void setSuggestions(List<String> suggestions, boolean completions, boolean typedWordValid) {
		m_suggestions.clear();
		if (suggestions != null)
			m_suggestions.addAll(suggestions);
		requestLayout();
		invalidate();
	}

	/**
	 * Takes effect at the next redraw, such as the one setSuggestions or hide asks for.
	 */
	public void setOnlinePosition(int position) {
		m_onlinePosition = position;
	}

	public void setOnLineDict(boolean onLineDict) {
		m_onLineDict = onLineDict;
		invalidate();
	}

	public void hide() {
		m_suggestions.clear();
		m_onlinePosition = -1;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height fits one line: ascent is negative, so descent - ascent is the text height,
		// plus one padding above and one below.
		Paint.FontMetricsInt fm = m_paint.getFontMetricsInt();
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				fm.descent - fm.ascent + 2 * m_padding);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = m_suggestions.size();
		m_wordX = new int[n];
		m_wordWidth = new int[n];
		int x = 0;
		// Subtracting the negative ascent puts the baseline low enough that glyphs start just
		// under the top padding.
		int y = m_padding - m_paint.getFontMetricsInt().ascent;
		for (int i = 0; i < n; ++i) {
			String word = m_suggestions.get(i);
			// When the online word is also at index 0, the online colour wins over the recommended
			// one.
			boolean online = i == m_onlinePosition;
			m_paint.setColor(online ? (m_onLineDict ? m_colorOnline : m_colorOther)
					: (i == 0 ? m_colorRecommended : m_colorNormal));
			m_paint.setTypeface(online || i == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			m_wordX[i] = x;
			// Each slot is the text width plus two paddings on each side. With padding 3 and a
			// 40-pixel word, the slot is 52 wide and the text starts 6 pixels in.
			m_wordWidth[i] = (int) m_paint.measureText(word) + 4 * m_padding;
			canvas.drawText(word, x + 2 * m_padding, y, m_paint);
			x += m_wordWidth[i];
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lift picks a word, and only once the service is set.
		if (event.getAction() == MotionEvent.ACTION_UP && m_service != null) {
			int x = (int) event.getX();
			for (int i = 0; i < m_wordX.length; ++i)
				if (x >= m_wordX[i] && x < m_wordX[i] + m_wordWidth[i]) {
					m_service.pickSuggestionManually(i);
					break;
				}
		}
		// Every event is consumed, so the view keeps receiving the gesture after its first event
		// and the later ACTION_UP arrives here.
		return true;
	}
}
