/*
 * Lets the user turn closed captions on or off and choose caption attributes: language, text size,
 * style, font, colors, edge and background opacity. onCreate builds the option arrays, three fixed
 * and three from the server configuration, and fills each attribute view from its cached value.
 * Each click handler opens a list or grid dialog with an option array and the view that shows that
 * attribute. The views' text is the state: on back, cacheCcAttrs writes that text and the on/off
 * flag to preferences. showCcScreen keeps the panels in step with the flag and the chosen style.
 */
package com.symerex.client.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.symerex.client.tv.ui.views.ButtonCustom;
import com.symerex.client.tv.ui.views.DialogCcGrid;
import com.symerex.client.tv.ui.views.DialogCcList;
import com.symerex.client.tv.utils.CcGridCell;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoCCColors;
import com.symerex.common.bo.BoCCFontFamily;
import com.symerex.common.bo.BoCCLanguage;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.Statics;

public class CcActivity extends Activity {

    /**
     * Sizes of the three fixed option arrays below; each init method fills exactly this many
     * slots, so adding an option means raising its count too.
     */
    final static int COUNT_CC_STYLES = 5;
    final static int COUNT_CC_EDGES = 4;
    final static int COUNT_CC_OPACITY = 4;
    /**
     * Labels for the text size list; "Normal" matches the default used when no size is cached.
     */
    final static String[] textSizes = {
            "Very small",
            "Small",
            "Normal",
            "Large",
            "Very large"
    };
    /**
     * Built from the server configuration in onCreate. These and the fixed arrays below are
     * static, so every instance shares them, and each create rebuilds them.
     */
    static CcGridCell[] ccColors;
    static String[] ccLanguages;
    static String[] ccFonts;
    final static CcGridCell[] capStyles = new CcGridCell[COUNT_CC_STYLES];
    final static CcGridCell[] edgeTypes = new CcGridCell[COUNT_CC_EDGES];
    final static CcGridCell[] bkOpacities = new CcGridCell[COUNT_CC_OPACITY];
    /**
     * These views hold each attribute's current choice as text; cacheCcAttrs reads that text back,
     * so the view content is what gets saved.
     */
    TextView tvLanguage;
    TextView tvTextSize;
    TextView tvCapStyle;
    TextView tvFontFamily;
    TextView tvTextColor;
    TextView tvEdgeType;
    TextView tvEdgeColor;
    TextView tvBkColor;
    TextView tvBkOpacity;
    Button btn;
    View standardView;
    View customView;
    /**
     * Caption on/off flag: loaded from preferences in onCreate, flipped by the switch and written
     * back only in cacheCcAttrs.
     */
    boolean ccEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_options);

        // The fixed grids are filled before any dialog can open. The server lists follow, read
        // from the configuration held by the DataServerCommunication singleton.
        initCapStyles();
        initCcEdges();
        initBkOpacities();

        ccColors = adaptBoCCColors(DataServerCommunication.getInstance().getConfiguration().close_caption.colors);
        ccLanguages = adaptBoCCLanguage(DataServerCommunication.getInstance().getConfiguration().close_caption.language);
        ccFonts = adaptBoCCFontFamily(DataServerCommunication.getInstance().getConfiguration().close_caption.fontFamily);

        ButtonCustom back = (ButtonCustom) findViewById(R.id.button_back);
        View main_button_search =  findViewById(R.id.main_button_search);
        main_button_search.setVisibility(View.GONE);
        back.setText(Statics.getText(this, R.raw.dictionary, "button_back"));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btn = (Button) findViewById(R.id.cc_switch);
        standardView = findViewById(R.id.cc_standard);
        customView = findViewById(R.id.cc_custom);
        tvLanguage = (TextView) findViewById(R.id.cc_language);
        tvTextSize = (TextView) findViewById(R.id.cc_textsize);
        tvCapStyle = (TextView) findViewById(R.id.cc_capstyle);
        tvFontFamily = (TextView) findViewById(R.id.cc_fontname);
        tvTextColor = (TextView) findViewById(R.id.cc_textcolor);
        tvEdgeType = (TextView) findViewById(R.id.cc_edgetype);
        tvEdgeColor = (TextView) findViewById(R.id.cc_edgecolor);
        tvBkColor = (TextView) findViewById(R.id.cc_bkcolor);
        tvBkOpacity = (TextView) findViewById(R.id.cc_bkopacity);

        // Each view starts from its cached value or the default given here. The keys must match
        // those written in cacheCcAttrs; for example, tvBkOpacity uses "cc_opacity" in both
        // places.
        tvLanguage.setText(SharedPreferencesHandler.getCachedCcAttr(this, "cc_language", "Default"));
        tvTextSize.setText(SharedPreferencesHandler.getCachedCcAttr(this, "cc_textsize", "Normal"));
        tvCapStyle.setText(SharedPreferencesHandler.getCachedCcAttr(this, "cc_capstyle", "White on black"));
        tvFontFamily.setText(SharedPreferencesHandler.getCachedCcAttr(this, "cc_fontname", "Default"));
        tvTextColor.setText(SharedPreferencesHandler.getCachedCcAttr(this, "cc_textcolor", "Green"));
        tvEdgeType.setText(SharedPreferencesHandler.getCachedCcAttr(this, "cc_edgetype", "None"));
        tvEdgeColor.setText(SharedPreferencesHandler.getCachedCcAttr(this, "cc_edgecolor", "White"));
        tvBkColor.setText(SharedPreferencesHandler.getCachedCcAttr(this, "cc_bkcolor", "Black"));
        tvBkOpacity.setText(SharedPreferencesHandler.getCachedCcAttr(this, "cc_opacity", "100%"));

        // Runs last, after all views are bound, because showCcScreen reads tvCapStyle and both
        // panels.
        ccEnabled = SharedPreferencesHandler.getCloseCaptioningEnabled(this);
        showCcScreen(btn);

    }

    /**
     * Each cell pairs a drawable resource id, passed as a string, with its label. The label is the
     * text the caption style view holds, and "Custom" must stay spelled as showCcScreen compares
     * it.
     */
    private void initCapStyles() {

        capStyles[0] = new CcGridCell(String.valueOf(R.drawable.ccstyle_white_black), "White on black", "image");
        capStyles[1] = new CcGridCell(String.valueOf(R.drawable.ccstyle_black_white), "Black on white", "image");
        capStyles[2] = new CcGridCell(String.valueOf(R.drawable.ccstyle_yellow_black), "Yellow on black", "image");
        capStyles[3] = new CcGridCell(String.valueOf(R.drawable.ccstyle_yellow_blue), "Yellow on blue", "image");
        capStyles[4] = new CcGridCell(String.valueOf(R.drawable.ccstyle_custom), "Custom", "image");

    }

    private void initCcEdges() {

        edgeTypes[0] = new CcGridCell(String.valueOf(R.drawable.ccedge_none), "None", "image");
        edgeTypes[1] = new CcGridCell(String.valueOf(R.drawable.ccedge_outline), "Outline", "image");
        edgeTypes[2] = new CcGridCell(String.valueOf(R.drawable.ccedge_shadow_left), "Shadow left", "image");
        edgeTypes[3] = new CcGridCell(String.valueOf(R.drawable.ccedge_shadow_right), "Shadow right", "image");

    }

    private void initBkOpacities() {

        bkOpacities[0] = new CcGridCell(String.valueOf(R.drawable.ccopacity_100), "100%", "image");
        bkOpacities[1] = new CcGridCell(String.valueOf(R.drawable.ccopacity_75), "75%", "image");
        bkOpacities[2] = new CcGridCell(String.valueOf(R.drawable.ccopacity_50), "50%", "image");
        bkOpacities[3] = new CcGridCell(String.valueOf(R.drawable.ccopacity_25), "25%", "image");

    }

    /**
     * Copies each language name, in order, into an array of the same length; an empty input gives
     * an empty list.
     */
    private String[] adaptBoCCLanguage(BoCCLanguage[] objs) {
        String[] gridData = new String[objs.length];
        for (int i = 0; i < objs.length; i++) {
            gridData[i] = objs[i].name;
        }

        return gridData;
    }

    private String[] adaptBoCCFontFamily(BoCCFontFamily[] objs) {
        String[] gridData = new String[objs.length];
        for (int i = 0; i < objs.length; i++) {
            gridData[i] = objs[i].name;
        }

        return gridData;
    }

    /**
     * Unlike the fixed grids, color cells carry the server's hashCode field as their first value
     * and are tagged "color" rather than "image".
     */
    private CcGridCell[] adaptBoCCColors(BoCCColors[] objs) {
        CcGridCell[] gridData = new CcGridCell[objs.length];
        for (int i = 0; i < objs.length; i++) {
            gridData[i] = new CcGridCell(objs[i].hashCode,objs[i].name, "color");
        }

        return gridData;
    }

    @Override
    public void onBackPressed() {
        // Saves before calling super, which finishes the activity; leaving the screen any other
        // way skips the save.
        cacheCcAttrs();
        super.onBackPressed();
    }

    private void cacheCcAttrs() {

        SharedPreferencesHandler.setCloseCaptioningEnabled(this, ccEnabled);
        SharedPreferencesHandler.setCachedCcAttr(this, "cc_language", tvLanguage.getText().toString());
        SharedPreferencesHandler.setCachedCcAttr(this, "cc_textsize", tvTextSize.getText().toString());
        SharedPreferencesHandler.setCachedCcAttr(this, "cc_capstyle", tvCapStyle.getText().toString());
        SharedPreferencesHandler.setCachedCcAttr(this, "cc_fontname", tvFontFamily.getText().toString());
        SharedPreferencesHandler.setCachedCcAttr(this, "cc_textcolor", tvTextColor.getText().toString());
        SharedPreferencesHandler.setCachedCcAttr(this, "cc_edgetype", tvEdgeType.getText().toString());
        SharedPreferencesHandler.setCachedCcAttr(this, "cc_edgecolor", tvEdgeColor.getText().toString());
        SharedPreferencesHandler.setCachedCcAttr(this, "cc_bkcolor", tvBkColor.getText().toString());
        SharedPreferencesHandler.setCachedCcAttr(this, "cc_opacity", tvBkOpacity.getText().toString());

    }
    
    /**
     * Has the View-argument signature that layout onClick handlers use. It toggles the flag, then
     * redraws with the clicked view as the switch.
     */
    public void onClickCcSwitch(View v) {
        ccEnabled = !ccEnabled;
        showCcScreen(v);
    }

    /**
     * v is the switch, and its background shows the state. When on, the standard panel shows, and
     * the custom panel appears only if the style text equals "Custom", ignoring case. When off,
     * the standard panel is INVISIBLE, so it keeps its space, and the custom panel is GONE.
     */
    public void showCcScreen(View v) {
        v.setBackgroundResource(ccEnabled ? R.drawable.button_switch_on : R.drawable.button_switch_off);
        if (ccEnabled) {
            standardView.setVisibility(View.VISIBLE);
            customView.setVisibility("Custom".equalsIgnoreCase(tvCapStyle.getText().toString()) ? View.VISIBLE : View.GONE);
        } else {
            standardView.setVisibility(View.INVISIBLE);
            customView.setVisibility(View.GONE);
        }
    }

    public void onClickLanguage(View v) {
        DialogCcList.showDialog(this, ccLanguages, "Language", tvLanguage);
    }

    public void onClickTextSize(View v) {
        DialogCcList.showDialog(this, textSizes, "Text Size", tvTextSize);
    }

    /**
     * Only the caption style dialog receives customView, the panel tied to the "Custom" style; the
     * other grid dialogs pass null.
     */
    public void onClickCapStyle(View v) {
        DialogCcGrid.showDialog(this, capStyles, "Caption Style", tvCapStyle, customView);
    }
    
    public void onClickFontFamily(View v) {
        DialogCcList.showDialog(this, ccFonts, "Font Family", tvFontFamily);
    }

    public void onClickEdgeType(View v) {
        DialogCcGrid.showDialog(this, edgeTypes, "Edge Type", tvEdgeType, null);
    }

    /**
     * The edge, text and background color dialogs all share the one ccColors array.
     */
    public void onClickEdgeColor(View v) {
        DialogCcGrid.showDialog(this, ccColors, "Edge Color", tvEdgeColor, null);
    }

    public void onClickTextColor(View v) {
        DialogCcGrid.showDialog(this, ccColors, "Text Color", tvTextColor, null);
    }

    public void onClickBkColor(View v) {
        DialogCcGrid.showDialog(this, ccColors, "Background Color", tvBkColor, null);
    }

    public void onClickBkOpacity(View v) {
        DialogCcGrid.showDialog(this, bkOpacities, "Backround Opacity", tvBkOpacity, null);
    }

}
