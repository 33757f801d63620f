/*
 * Builds a read-only dialog that shows a text body with right-aligned line numbers, optional
 * per-line diff colouring, in-body search and a wrap toggle. Both show overloads and showSummary
 * funnel into showWindow, which varies only in whether it lays out as a bottom sheet or a
 * full-screen window. The body is split into lines once and rendered into a single spannable, with
 * each line's start offset recorded so that search can skip hits inside the number gutter. Search
 * state lives in captured arrays and a list shared by the text watcher, the next-match action and
 * the wrap toggle.
 */
package ai.arde.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 산출물을 읽는 전용 화면. 줄 번호, 본문 찾기, 줄 바꿈 토글.
 */
final class ArtifactViewer {
    /**
     * Static entry points only; no instances are created.
     */
    private ArtifactViewer() {}

    static void show(Activity activity, String title, String subtitle, String body,
                     boolean diff, Runnable saveAll) {
        // Shortcut with no status tag; tone is read only when a tag is present, so the 0 here is
        // never used.
        show(activity, title, subtitle, body, diff, saveAll, null, 0);
    }

    /**
     * {@code tag}/{@code tone}: 제목 옆에 붙는 상태 표지와 그 색조.
     */
    static void show(Activity activity, String title, String subtitle, String body,
                     boolean diff, Runnable saveAll, String tag, int tone) {
        showWindow(activity, title, subtitle, body, diff, saveAll, tag, tone, false);
    }

    /**
     * 작업 요약: 어두운 테마에서는 시트로, 밝은 테마에서는 전체 화면 창으로 연다.
     */
    static void showSummary(Activity activity, String title, String body) {
        // The caller's title becomes the subtitle under a fixed heading, and the sheet layout is
        // used exactly when Ui.DARK is true; no diff colouring, save button or tag is shown.
        showWindow(activity, "작업 요약", title, body, false, null, null, 0, Ui.DARK);
    }

    /**
     * body must not be null because it is split immediately; a null or empty subtitle or tag just
     * leaves that view out, and a null saveAll leaves out the save button.
     */
    private static void showWindow(Activity activity, String title, String subtitle, String body,
                                   boolean diff, Runnable saveAll, String tag, int tone,
                                   boolean sheet) {
        // The theme follows Ui.DARK on its own, independently of whether a sheet is used.
        Dialog dialog = new Dialog(activity, Ui.DARK
                ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Only the full-screen window paints Ui.PAGE here; the sheet leaves the root background
        // unset.
        if (!sheet) root.setBackgroundColor(Ui.PAGE);
        // Horizontal padding is kept in pad so that the inset listener can rebuild it instead of
        // losing it.
        int pad = Ui.dp(activity, sheet ? 20 : 12);
        root.setPadding(pad, Ui.dp(activity, 8), pad, Ui.dp(activity, 8));
        if (sheet) {
            // 시트 상단의 손잡이 표시.
            View handle = new View(activity);
            handle.setBackground(Ui.shape(activity, 0xFF494C49, 0, 2));
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                    Ui.dp(activity, 36), Ui.dp(activity, 4));
            handleParams.gravity = Gravity.CENTER_HORIZONTAL;
            handleParams.bottomMargin = Ui.dp(activity, 10);
            root.addView(handle, handleParams);
        }
        // 가장자리-투-가장자리에서는 이 루트가 시스템 바와 키보드 영역을 스스로 비켜준다.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                // The navigation bar and the keyboard overlap at the bottom, so the larger value
                // is used rather than the sum; for example, a 48px bar and an 800px keyboard give
                // 800.
                bottom = Math.max(bars.bottom, ime.bottom);
            } else {
                // Before API 30 the combined system-window insets are read instead, and there is
                // no separate keyboard value.
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // 시트에서는 위쪽 인셋을 더하지 않는다.
            v.setPadding(left + pad, Ui.dp(activity, 8) + (sheet ? 0 : top),
                    pad + right, Ui.dp(activity, 8) + bottom);
            return insets;
        });

        // 헤더: 닫기 | 제목+부제 | 전체 저장. 시트에서는 닫기가 오른쪽 끝에 온다.
        // 아이콘은 앱에 들어 있는 ic_close를 쓴다.
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(Ui.dp(activity, 56));
        // The label is empty because the button shows only the icon set below, so the content
        // description carries its accessible name.
        Button close = Ui.textButton(activity, "", dialog::dismiss);
        close.setContentDescription("뷰어 닫기");
        close.setTooltipText("닫기");
        int closeRes = activity.getResources().getIdentifier("ic_close", "drawable", activity.getPackageName());
        // mutate() keeps the tint from changing other users of the same drawable resource.
        Drawable closeIcon = activity.getDrawable(closeRes).mutate();
        closeIcon.setTint(Ui.INK);
        // setCompoundDrawables draws using the drawable's own bounds, so the bounds must be set
        // first or the icon has no size.
        closeIcon.setBounds(0, 0, Ui.dp(activity, 24), Ui.dp(activity, 24));
        close.setCompoundDrawables(closeIcon, null, null, null);
        close.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), 0);
        // The same close button is added exactly once, either here at the start or after the save
        // button when the dialog is a sheet.
        if (!sheet) {
            header.addView(close, new LinearLayout.LayoutParams(
                    Ui.dp(activity, 48), Ui.dp(activity, 48)));
        }
        LinearLayout titleBox = new LinearLayout(activity);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.setPadding(sheet ? 0 : Ui.dp(activity, 4), 0, 0, 0);
        TextView titleText = Ui.text(activity, title, 18, Ui.INK, 600);
        titleText.setMaxLines(2);
        Ui.heading(titleText);
        if (tag != null && !tag.isEmpty()) {
            // 상태 표지는 제목 옆에 붙이고, 읽기 라벨에는 제목과 표지를 함께 싣는다.
            LinearLayout labelRow = new LinearLayout(activity);
            labelRow.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 lets the title take the remaining space while the chip
            // keeps its natural width.
            labelRow.addView(titleText, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView tagChip = Ui.text(activity, tag, 13, Ui.toneColor(tone), 500);
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            chipParams.leftMargin = Ui.dp(activity, 8);
            labelRow.addView(tagChip, chipParams);
            titleText.setContentDescription(title + ", " + tag);
            titleBox.addView(labelRow);
        } else {
            titleBox.addView(titleText);
        }
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = Ui.text(activity, subtitle, 12, Ui.MUTED, 400);
            sub.setPadding(0, Ui.dp(activity, 2), 0, 0);
            titleBox.addView(sub);
        }
        // Giving titleBox weight 1 pushes the save and close buttons to the right edge.
        header.addView(titleBox, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (saveAll != null) header.addView(Ui.textButton(activity, "전체 저장", saveAll));
        if (sheet) {
            header.addView(close, new LinearLayout.LayoutParams(
                    Ui.dp(activity, 48), Ui.dp(activity, 48)));
        }
        root.addView(header);

        // 본문: 줄 번호 + 가로/세로 스크롤.
        String[] lines = body.split("\n", -1);
        EditText find = new EditText(activity);
        find.setSingleLine(true);
        find.setHint("본문에서 찾기");
        find.setTextSize(14);
        find.setTypeface(Ui.Fonts.get(400));
        find.setIncludeFontPadding(false);
        find.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        Ui.field(activity, find);
        // 자리표시자와 별도로 읽기 라벨을 건다.
        find.setContentDescription("본문에서 찾기");
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 48));
        barParams.topMargin = Ui.dp(activity, 12);
        root.addView(find, barParams);

        // 찾기 막대: 줄 수/일치 집계, 다음, 줄바꿈 토글.
        LinearLayout findBar = new LinearLayout(activity);
        findBar.setGravity(Gravity.CENTER_VERTICAL);
        // This label is reused later for the match total and for the "n / m" position.
        TextView countLabel = Ui.text(activity, lines.length + "줄", 12, Ui.MUTED, 400);
        countLabel.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 4), 0);
        findBar.addView(countLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The real action is attached with Ui.onTap further down, once findNextAction exists.
        Button findNext = Ui.textButton(activity, "다음", () -> { });
        findNext.setContentDescription("다음 검색 결과");
        findBar.addView(findNext);
        Button wrapToggle = Ui.chip(activity, "줄바꿈", () -> { });
        wrapToggle.setContentDescription("줄바꿈 꺼짐");
        findBar.addView(wrapToggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 48)));
        LinearLayout.LayoutParams findBarParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findBarParams.topMargin = Ui.dp(activity, 8);
        root.addView(findBar, findBarParams);

        TextView code = new TextView(activity);
        code.setTypeface(Ui.mono());
        code.setTextSize(13);
        code.setTextColor(Ui.INK);
        code.setTextIsSelectable(true);
        code.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 24));
        // The gutter width is the digit count of the last line number: 9 lines give 1, and 120
        // lines give 3.
        int gutterWidth = String.valueOf(lines.length).length();
        SpannableStringBuilder rendered = new SpannableStringBuilder();
        // 각 줄이 rendered 안에서 시작하는 위치. 찾기에서 거터 안의 일치를 거르는 데 쓴다.
        int[] starts = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            starts[i] = rendered.length();
            rendered.append(String.format(Locale.ROOT, "%" + gutterWidth + "d  ", i + 1));
            // Exclusive-exclusive bounds stop the gutter colour from spreading onto the line text
            // appended right after it.
            rendered.setSpan(new ForegroundColorSpan(Ui.GUTTER), starts[i], rendered.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int textStart = rendered.length();
            rendered.append(lines[i]);
            // Diff spans start at textStart, so they never colour the line number, and a kind
            // outside 1–4 leaves the line plain.
            if (diff) {
                // diffKind 값에 따라 줄 본문에 색을 입힌다.
                int kind = UiFormat.diffKind(lines[i]);
                if (kind == 1) {
                    rendered.setSpan(new BackgroundColorSpan(Ui.DIFF_ADD_BG),
                            textStart, rendered.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (kind == 2) {
                    rendered.setSpan(new BackgroundColorSpan(Ui.DIFF_DEL_BG),
                            textStart, rendered.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (kind == 3) {
                    rendered.setSpan(new ForegroundColorSpan(Ui.ACCENT),
                            textStart, rendered.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (kind == 4) {
                    rendered.setSpan(new ForegroundColorSpan(Ui.MUTED),
                            textStart, rendered.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // A newline goes only between lines, so there is no trailing blank line and each
            // starts entry matches its real offset.
            if (i < lines.length - 1) rendered.append('\n');
        }
        code.setText(rendered);
        ScrollView vScroll = Ui.scroll(new ScrollView(activity));
        vScroll.setFillViewport(true);
        HorizontalScrollView hScroll = Ui.scroll(new HorizontalScrollView(activity));
        // 줄 바꿈 상태. 처음에는 꺼져 있다.
        final boolean[] wrap = {false};
        hScroll.addView(code);
        vScroll.addView(hScroll);
        LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        vParams.topMargin = Ui.dp(activity, 6);
        root.addView(vScroll, vParams);

        // Shared by updateMatches and findNextAction; an index of -1 means no match has been
        // visited, so the first "next" goes to index 0.
        final List<Integer> matchPositions = new ArrayList<>();
        final int[] matchIndex = {-1};
        Runnable updateMatches = () -> {
            String query = find.getText().toString();
            // 강조 스팬은 매번 rendered의 새 복사본에 씌운다.
            SpannableStringBuilder spanned = new SpannableStringBuilder(rendered);
            matchPositions.clear();
            // Every edit resets the cursor, so the next press starts again at the first match.
            matchIndex[0] = -1;
            if (!query.isEmpty()) {
                for (int at : UiFormat.findAll(spanned.toString(), query, 2000)) {
                    // 거터(줄 번호와 뒤의 두 칸) 안의 일치는 건너뛴다.
                    int slot = Arrays.binarySearch(starts, at);
                    // A miss converts to the line that starts before the hit: -(-3) - 2 = 1. The
                    // hit at 8 is below 7 + 2 + 2 = 11, so it is skipped as a gutter hit.
                    if (slot < 0) slot = -slot - 2;
                    if (slot >= 0 && at < starts[slot] + gutterWidth + 2) continue;
                    matchPositions.add(at);
                    spanned.setSpan(new BackgroundColorSpan(Ui.FIND_BG), at, at + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanned.setSpan(new ForegroundColorSpan(Ui.FIND_FG), at, at + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // Each keystroke replaces the whole text, so the full body is laid out again.
            code.setText(spanned);
            // Gutter hits are already excluded, so the count covers only matches in line text.
            countLabel.setText(query.isEmpty()
                    ? lines.length + "줄" : matchPositions.size() + "건");
        };
        // 다음 일치로 가서 그 줄이 화면 위쪽 가까이 오도록 스크롤한다.
        Runnable findNextAction = () -> {
            if (matchPositions.isEmpty()) return;
            // Wraps around: with 3 matches, index 2 moves to 0.
            matchIndex[0] = (matchIndex[0] + 1) % matchPositions.size();
            int at = matchPositions.get(matchIndex[0]);
            // Posting waits for layout; before the first layout getLayout() is null and the scroll
            // is skipped.
            code.post(() -> {
                Layout layout = code.getLayout();
                if (layout == null) return;
                // Leaves 48dp above the matched line, clamped at 0 for lines near the top.
                int y = Math.max(0, layout.getLineTop(layout.getLineForOffset(at)) - Ui.dp(activity, 48));
                vScroll.smoothScrollTo(0, y);
                // Horizontal scrolling applies only when unwrapped, because only then does code
                // sit inside hScroll.
                if (!wrap[0]) {
                    int x = (int) layout.getPrimaryHorizontal(at);
                    hScroll.smoothScrollTo(Math.max(0, x - Ui.dp(activity, 48)), 0);
                }
            });
            // Shown 1-based, e.g. "2 / 5"; it updates at once while the scroll runs later.
            countLabel.setText((matchIndex[0] + 1) + " / " + matchPositions.size());
        };
        find.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { updateMatches.run(); }
        });
        // Any editor action, including the search key, moves to the next match; returning true
        // consumes it.
        find.setOnEditorActionListener((v, action, event) -> {
            findNextAction.run();
            return true;
        });
        Ui.onTap(findNext, findNextAction);
        Ui.onTap(wrapToggle, () -> {
            wrap[0] = !wrap[0];
            ((ViewGroup) code.getParent()).removeView(code);
            if (wrap[0]) {
                // 줄 바꿈: 가로 스크롤 없이 세로 스크롤에 바로 얹는다.
                vScroll.removeAllViews();
                vScroll.addView(code);
            } else {
                // Restores the original nesting of code inside hScroll inside vScroll.
                vScroll.removeAllViews();
                hScroll.removeAllViews();
                hScroll.addView(code);
                vScroll.addView(hScroll);
            }
            Ui.styleChip(activity, wrapToggle, wrap[0]);
            wrapToggle.setContentDescription(wrap[0] ? "줄바꿈 켜짐" : "줄바꿈 꺼짐");
        });

        dialog.setContentView(root);
        // 키보드가 뜨면 창 크기를 줄이고, 처음에는 키보드를 숨긴다.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // 처음 열 때 찾기란에 포커스가 가지 않게 루트가 포커스를 가져간다.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        dialog.show();
        Ui.track(dialog);
        if (sheet) {
            // The sheet is 84% of the display height; for example, 2400px gives 2016.
            Ui.sheet(dialog, Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.84f));
        } else {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            Ui.styleWindow(dialog.getWindow());
        }
    }
}
