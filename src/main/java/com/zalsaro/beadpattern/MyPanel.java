/*
 * Builds the bottom-right "我的" button, a menu card above it and a full-screen dim layer, and adds
 * all three to a root FrameLayout supplied by the caller. Tapping the button, the dim layer, the
 * root or the "收起" row toggles or closes the menu. Each time the menu opens, its header text is
 * rebuilt from Status.lines(). Every menu row first closes the menu and then calls one Action
 * method, so the menu holds no logic of its own beyond showing and hiding views. attach() must run
 * before toggle() or show() can do anything, because it creates the views those methods change.
 */
package com.zalsaro.beadpattern;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 「我的」悬浮按钮和展开菜单。
 *
 * <p>按钮固定在右下角，点它展开菜单卡并铺上蒙层，再点或点蒙层收起。
 * 所有动作都通过 {@link Action} 回调交给调用方，自己不实现任何业务。
 */
public class MyPanel {

    /** 动作回调，由调用方实现。 */
    public interface Action {
        void onSync();          // 同步图纸到云端
        void onCheckUpdate();   // 检查更新
        void onManualInstall(); // 手动安装更新包
        void onSelfCheck();     // 自检结果
        void onLog();           // 故障日志
        void onAbout();         // 关于
    }

    /** 菜单头部显示的状态行，每次展开时读取。 */
    public interface Status {
        String[] lines();
    }

    /**
     * The host Activity inflates nothing here; it serves as the Context for every view and for the
     * dp conversion.
     */
    private final Activity act;
    private final Action cb;
    private final Status st;

    /**
     * These views stay null until attach() succeeds, and close() checks each one for null so it
     * can run before that.
     */
    private View fab, scrim, sheet;
    private TextView head;
    /**
     * Only show() sets this to true and only close() sets it to false, so toggle() trusts it
     * rather than checking the views.
     */
    private boolean open = false;

    // —— 配色 ——
    private static final int C_BG    = 0xFFFBF9F6;   // 菜单项底色
    private static final int C_CARD  = 0xFFFFFFFF;
    private static final int C_BOT   = 0xFF1A2A44;   // 主字色 / 按钮渐变下端
    private static final int C_TOP   = 0xFF2E4468;   // 按钮渐变上端
    private static final int C_LINE  = 0x1A2E4468;

    public MyPanel(Activity act, Action cb, Status st) {
        this.act = act; this.cb = cb; this.st = st;
    }

    /** 挂到根 FrameLayout 上，建按钮 + 菜单卡 + 蒙层。 */
    public void attach(ViewGroup root) {
        // A failure part-way through is reported through Diag.err rather than thrown, so the host
        // screen still loads without the menu.
        try {
            buildFab(root);
            buildSheet(root);
            buildScrim(root);
            // 点根布局收起
            root.setOnClickListener(v -> close());
        } catch (Throwable t) {
            Diag.err("我的菜单挂载失败：" + t);
        }
    }

    /** 展开 / 收起。 */
    public void toggle() { if (open) close(); else show(); }

    /**
     * Hides the card and the dim layer and sets the button text back to "我的". Calling it when the
     * menu is already closed changes nothing.
     */
    public void close() {
        try {
            if (sheet != null) sheet.setVisibility(View.GONE);
            if (scrim != null) scrim.setVisibility(View.GONE);
            if (fab != null) ((TextView) fab).setText("我的");
            open = false;
        } catch (Throwable ignored) {}
    }

    // ============== UI ==============

    private void buildFab(ViewGroup root) {
        TextView b = new TextView(act);
        fab = b;
        b.setText("我的");
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(12);
        b.setGravity(Gravity.CENTER);
        // Because a non-zero third colour is passed, round() draws a top-to-bottom gradient from
        // C_TOP to C_BOT.
        b.setBackground(round(20, C_TOP, C_BOT, 0));
        b.setElevation(dp(8));
        b.setContentDescription("我的");
        b.setOnClickListener(v -> toggle());
        // The button is 62 × 34 dp, sitting 16 dp from the right and 26 dp from the bottom. The
        // card's 70 dp bottom margin places it just above the button.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(62), dp(34));
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        lp.rightMargin = dp(16);
        lp.bottomMargin = dp(26);
        root.addView(b, lp);
    }

    private void buildSheet(ViewGroup root) {
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        // The third argument is 0, so the card gets a flat fill. Because the last argument is
        // positive, it also gets a C_LINE outline.
        card.setBackground(round(16, C_CARD, 0, 1));
        card.setElevation(dp(16));

        // 标题
        TextView title = new TextView(act);
        title.setText("我的");
        title.setTextColor(C_BOT);
        title.setTextSize(15);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(18), dp(15), dp(18), dp(8));
        card.addView(title, lp(W_ALL, H_WRAP, 0, 0, 0, 0));

        // 状态头（setText 由 show() 动态填）
        head = new TextView(act);
        head.setTextColor(0xFF8C8579);
        head.setTextSize(11);
        head.setLineSpacing(dp(3), 1f);
        head.setPadding(dp(18), 0, dp(18), dp(10));
        card.addView(head, lp(W_ALL, H_WRAP, 0, 0, 0, 0));

        card.addView(divider());

        // ① 同步图纸到云端
        card.addView(item("同步图纸到云端",
                "把本机的图纸存一份到云端，换手机也带得走",
                C_BG, v -> cb.onSync()));
        // ② 检查更新
        card.addView(item("检查更新",
                "有新版本会提示，不想再手动装 APK",
                C_BG, v -> cb.onCheckUpdate()));
        // ③ 手动安装更新包（自动更新装不上时用）
        card.addView(item("手动安装更新包",
                "自动更新装不上时走这条：把安装包存到「下载」目录",
                C_BG, v -> cb.onManualInstall()));
        // ④ 自检
        card.addView(item("自检结果",
                "看看算法、存储、网络有没有异常",
                C_BG, v -> cb.onSelfCheck()));
        // ⑤ 日志
        card.addView(item("故障日志",
                "出问题时复制这一段给我",
                C_BG, v -> cb.onLog()));
        // ⑥ 关于
        card.addView(item("关于",
                "版本与隐私说明",
                C_BG, v -> cb.onAbout()));

        card.addView(divider());

        // 收起
        TextView close = new TextView(act);
        close.setText("收起");
        close.setTextColor(0xFF9C948A);
        close.setTextSize(12);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, dp(14), 0, dp(15));
        close.setOnClickListener(v -> close());
        card.addView(close, lp(W_ALL, H_WRAP, 0, 0, 0, 0));

        // The card is wrapped in a ScrollView so that all six rows can still be reached when there
        // is not enough room to show the full card.
        ScrollView sv = new ScrollView(act);
        sv.setFillViewport(true);
        sv.addView(card, new FrameLayout.LayoutParams(dp(250), H_WRAP));
        sheet = sv;
        sheet.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(250), H_WRAP);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        lp.rightMargin = dp(16);
        lp.bottomMargin = dp(70);
        root.addView(sheet, lp);
    }

    /**
     * The scrim is added after the button and the card and would cover them. The two
     * bringChildToFront calls then move the card, and after it the button, above the scrim. For
     * this reason buildScrim must run last.
     */
    private void buildScrim(ViewGroup root) {
        scrim = new View(act);
        scrim.setBackgroundColor(0x66000000);
        scrim.setVisibility(View.GONE);
        scrim.setOnClickListener(v -> close());
        root.addView(scrim, new FrameLayout.LayoutParams(W_ALL, H_ALL));
        root.bringChildToFront(sheet);
        root.bringChildToFront(fab);
    }

    private void show() {
        try {
            // 每次展开刷一下状态头
            String[] lines = st.lines();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) sb.append('\n');
                sb.append(lines[i]);
            }
            // If attach() failed, head is null and this throws. The catch below reports it and the
            // menu stays closed.
            head.setText(sb.toString());
            sheet.setVisibility(View.VISIBLE);
            scrim.setVisibility(View.VISIBLE);
            ((TextView) fab).setText("收起");
            open = true;
        } catch (Throwable t) { Diag.err("打开我的菜单失败：" + t); }
    }

    private View item(final String title, final String desc, final int bg, final View.OnClickListener click) {
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(round(12, bg, 0, 0));
        row.setPadding(dp(18), dp(12), dp(18), dp(12));
        row.setClickable(true);
        // The menu is closed before the action runs, and any exception thrown by the action is
        // reported through Diag.err here so that a tap cannot crash the screen.
        row.setOnClickListener(v -> { close(); try { click.onClick(v); } catch (Throwable t) { Diag.err("菜单操作失败：" + t); } });

        TextView tv = new TextView(act);
        tv.setText(title);
        tv.setTextColor(C_BOT);
        tv.setTextSize(14);
        row.addView(tv, lp(W_ALL, H_WRAP, 0, 0, 0, 0));

        TextView dv = new TextView(act);
        dv.setText(desc);
        dv.setTextColor(0xFFA8A29A);
        dv.setTextSize(11);
        dv.setPadding(0, dp(3), 0, 0);
        row.addView(dv, lp(W_ALL, H_WRAP, 0, 0, 0, 0));

        // The row sets its own layout params, so the caller adds it with addView(row) and no
        // params. A 10 dp side inset sets the rows in from the card edges.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(W_ALL, H_WRAP);
        lp.leftMargin = dp(10); lp.rightMargin = dp(10); lp.topMargin = dp(3); lp.bottomMargin = dp(3);
        row.setLayoutParams(lp);
        return row;
    }

    private View divider() {
        View v = new View(act);
        v.setBackgroundColor(C_LINE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(W_ALL, dp(1));
        lp.leftMargin = dp(18); lp.rightMargin = dp(18);
        v.setLayoutParams(lp);
        return v;
    }

    // ============== 布局工具 ==============

    private LinearLayout.LayoutParams lp(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.leftMargin = dp(l); lp.topMargin = dp(t); lp.rightMargin = dp(r); lp.bottomMargin = dp(b);
        return lp;
    }

    /**
     * These are the plain MATCH_PARENT and WRAP_CONTENT constants. They are static finals, so
     * using them in field initialisers above them is allowed.
     */
    private static final int W_ALL = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int H_WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int H_ALL = ViewGroup.LayoutParams.MATCH_PARENT;

    // fillEnd 不为 0 时做上下渐变（fill → fillEnd），strokeDp > 0 时加 C_LINE 描边
    private GradientDrawable round(int cornerDp, int fill, int fillEnd, float strokeDp) {
        // round() gives a gradient when fillEnd is non-zero and a flat fill when it is zero. In
        // both cases the fill colour is the first value.
        GradientDrawable g = new GradientDrawable();
        if (fillEnd != 0) {
            g.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            g.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            g.setColors(new int[]{ fill, fillEnd });
        } else g.setColor(fill);
        g.setCornerRadius(dp(cornerDp));
        if (strokeDp > 0) g.setStroke(dp(strokeDp), C_LINE);
        return g;
    }

    /**
     * Converts dp to pixels with rounding. Example: at density 2.75, dp(62) = 62 × 2.75 + 0.5 =
     * 171.0, which gives 171 px.
     */
    private int dp(int v) { return (int) (v * act.getResources().getDisplayMetrics().density + 0.5f); }
    private int dp(float v) { return (int) (v * act.getResources().getDisplayMetrics().density + 0.5f); }

    /** 当前是否展开。 */
    public boolean isOpen() { return open; }
}
