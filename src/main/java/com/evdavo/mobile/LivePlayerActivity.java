package com.evdavo.mobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Variante ao vivo do PlayerActivity: roda o player no modo live (configuração live, início na
 * borda ao vivo, sem painel de informações VOD) e mostra na top bar o canal, o selo ao vivo e o
 * programa no ar.
 */
public class LivePlayerActivity extends PlayerActivity {

    private static final int LIVE_BADGE_COLOR = 0xFFE53935;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // playLive não envia isLive: esta activity é sempre ao vivo
        getIntent().putExtra("isLive", true);
        // The isLive extra is put on the intent before super.onCreate, so the base class's setup
        // can already see it.
        super.onCreate(savedInstanceState);

        String title       = getIntent().getStringExtra("title");
        String channelName = getIntent().getStringExtra("channelName");
        String badgeLabel  = getIntent().getStringExtra("liveBadgeLabel");
        String epgTitle    = getIntent().getStringExtra("epgTitle");
        String epgTime     = getIntent().getStringExtra("epgTime");

        LinearLayout topBar = findViewById(R.id.top_bar);
        TextView titleView  = findViewById(R.id.top_title);

        // Sem título, o nome do canal ocupa o lugar
        if ((title == null || title.isEmpty()) && channelName != null) {
            titleView.setText(channelName);
        }
        // Views are inserted right after the title: the badge at this index, then the programme at
        // the next one. If the title is not a child of the bar, indexOfChild gives -1 and both
        // views go at the start.
        int index = topBar.indexOfChild(titleView) + 1;

        // Selo ao vivo logo após o título
        TextView badge = new TextView(this);
        // The label comes only from the intent. Without a liveBadgeLabel extra, the badge shows no
        // text but is still added.
        badge.setText(badgeLabel);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(LIVE_BADGE_COLOR);
        bg.setCornerRadius(dpToPx(4));
        badge.setBackground(bg);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        badgeLp.leftMargin = dpToPx(8);
        badgeLp.rightMargin = dpToPx(8);
        topBar.addView(badge, index++, badgeLp);

        // Programa no ar (EPG), quando informado
        StringBuilder programme = new StringBuilder(epgTitle != null ? epgTitle : "");
        if (epgTime != null && !epgTime.isEmpty()) {
            if (programme.length() > 0) programme.append(" · ");
            programme.append(epgTime);
        }
        if (programme.length() > 0) {
            TextView epgView = new TextView(this);
            epgView.setText(programme);
            epgView.setTextColor(0xCCFFFFFF);
            epgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            epgView.setMaxLines(1);
            LinearLayout.LayoutParams epgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            epgLp.rightMargin = dpToPx(8);
            topBar.addView(epgView, index, epgLp);
        }
    }
}
