/*
 * Builds and shows a full-height picker dialog that lists `Item`s, filtered live by a search
 * field, and runs the chosen item's callback. `open` assembles the chrome: insets, the heading
 * with a close or back button, the search field and a scroll area. It then installs a
 * self-referencing render runnable that rebuilds the list on every keystroke. Plain lists are
 * split into current, selectable and blocked sections. Model lists go through `renderModelGroups`,
 * which groups rows by family and keeps expand/collapse and "show more" state in per-dialog sets
 * and maps, so a fresh `ResourcePicker` always starts with default state.
 */
package ai.arde.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ResourcePicker {
    /**
     * One selectable row. `current` takes precedence over `available` when the plain list sorts
     * items into sections. `select` is run only for available items, after the dialog is
     * dismissed.
     */
    static final class Item {
        final String title, subtitle, detail, badge, search;
        final boolean available, current;
        final Runnable select;
        /**
         * `family` and `modelId` stay null unless `asModel` is called. Null `modelId` marks a row
         * as non-model, which changes its padding, tag, fast marker and trailing chevron.
         */
        String family;
        String modelId;
        Item(String title, String subtitle, String detail, String badge, String search, boolean available, Runnable select) {
            this(title, subtitle, detail, badge, search, available, false, select);
        }
        Item(String title, String subtitle, String detail, String badge, String search,
             boolean available, boolean current, Runnable select) {
            this.title=title; this.subtitle=subtitle; this.detail=detail; this.badge=badge;
            this.search=search; this.available=available; this.current=current; this.select=select;
        }
        /**
         * Marks the item as a model and returns it for chaining. An empty `name` derives the
         * family from the id through `ModelFamily.group`; any other name is used verbatim as the
         * group key.
         */
        Item asModel(String id, String name) {
            modelId = id;
            family = name.isEmpty() ? ModelFamily.group(id) : name;
            return this;
        }
    }
    static void show(Activity activity, String title, String description, String searchHint,
                     List<Item> items) {
        show(activity, title, description, searchHint, items, null);
    }

    static void show(Activity activity, String title, String description, String searchHint,
                     List<Item> items, Runnable back) {
        new ResourcePicker(activity).open(title, description, searchHint, items, back, false);
    }

    /**
     * Same as `show` with a back action, but switches on grouped rendering and forces the search
     * field visible with a model-specific hint.
     */
    static void showModels(Activity activity, String title, String description,
                           List<Item> items, Runnable back) {
        new ResourcePicker(activity).open(title, description,
                "모델 이름·정확한 ID 검색", items, back, true);
    }

    private final Activity activity;
    private final Dialog dialog;
    /**
     * Families the user opened while no query is typed; all families start collapsed in that mode.
     */
    private final HashSet<String> expandedFamilies = new HashSet<>();
    /**
     * Families the user closed while a query is typed; cleared on every text change, so each new
     * query starts with every matching family expanded.
     */
    private final HashSet<String> collapsedSearchFamilies = new HashSet<>();
    /**
     * Per-family row limit raised by "show more"; it survives query changes and re-renders for the
     * life of this dialog.
     */
    private final HashMap<String, Integer> shownPerFamily = new HashMap<>();

    private ResourcePicker(Activity activity) {
        this.activity = activity;
        // The dark style is looked up by name at runtime from the app's resources, while light
        // mode uses a platform theme.
        dialog = new Dialog(activity, Ui.DARK
                ? activity.getResources().getIdentifier("ArdeDialogDark", "style", activity.getPackageName())
                : android.R.style.Theme_Material_Light_NoActionBar);
        if (Ui.DARK) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private int dp(int value) { return Ui.dp(activity, value); }

    private Drawable icon(String name) {
        int id = activity.getResources().getIdentifier("ic_" + name, "drawable", activity.getPackageName());
        return activity.getDrawable(id).mutate();
    }

    private ImageView iconView(String name, int color, int size) {
        ImageView view = new ImageView(activity);
        Drawable drawable = icon(name);
        drawable.setTint(color);
        view.setImageDrawable(drawable);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        // Icons here sit next to text that is already described, so they are hidden from
        // accessibility services.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Builds the view tree once and renders the list through `render[0]`. It then shows the dialog
     * and sizes it: a bottom sheet at 84% of screen height in dark mode, otherwise a window that
     * is either full height or, for models, capped by the screen height minus 32dp and by 760dp.
     */
    private void open(String title, String description, String hint, List<Item> items,
                      Runnable back, boolean model) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 라이트 테마에서만 배경색을 직접 지정한다.
        if (!Ui.DARK) root.setBackgroundColor(Ui.PAGE);
        // The base padding values are reused inside the insets listener, so both places must stay
        // in sync; the listener replaces the padding rather than adding to it.
        int side = Ui.DARK ? 20 : 8;
        root.setPadding(dp(side), dp(4), dp(Ui.DARK ? 20 : 16), dp(8));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left; int top; int right; int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                left = bars.left; top = bars.top; right = bars.right;
                // On API 30 and above the bottom padding is the larger of the navigation bar and
                // the keyboard, so the list shrinks above an open IME. Older APIs rely on the
                // system window inset alone.
                bottom = Math.max(bars.bottom, ime.bottom);
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // 상단 시스템 바 인셋은 라이트 테마에서만 더한다.
            view.setPadding(dp(side) + left, dp(4) + (Ui.DARK ? 0 : top), dp(Ui.DARK ? 20 : 16) + right,
                    dp(8) + bottom);
            return insets;
        });

        if (Ui.DARK) {
            View handle = new View(activity);
            handle.setBackground(Ui.shape(activity, 0xff494c49, 0, 2));
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                    dp(36), dp(4));
            handleParams.gravity = Gravity.CENTER_HORIZONTAL;
            handleParams.topMargin = dp(8);
            root.addView(handle, handleParams);
        }
        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setMinimumHeight(dp(56));
        // The close button dismisses first and then runs `back`, so a back callback can open the
        // previous picker without two dialogs stacking.
        Button close = Ui.textButton(activity, "", () -> {
            dialog.dismiss();
            if (back != null) back.run();
        });
        // 돌아갈 단계가 있으면 뒤로 화살표, 없으면 닫기 아이콘을 쓴다.
        Drawable closeIcon = icon(back == null ? "close" : "arrow_left");
        closeIcon.setTint(Ui.INK);
        closeIcon.setBounds(0, 0, dp(20), dp(20));
        close.setCompoundDrawables(closeIcon, null, null, null);
        close.setPadding(dp(14), 0, dp(14), 0);
        close.setContentDescription(back == null ? "닫기" : "이전 단계");
        close.setTooltipText(close.getContentDescription());

        // In light mode the close button precedes the title; the dark branch below adds the same
        // view after it, so exactly one branch must add it.
        if (!Ui.DARK) heading.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView titleView = Ui.text(activity, title, 20, Ui.INK, 600);
        Ui.heading(titleView);
        titleView.setPadding(Ui.DARK ? 0 : dp(4), 0, 0, 0);
        heading.addView(titleView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // 다크 테마에서는 닫기 버튼을 제목 뒤(끝쪽)에 둔다.
        if (Ui.DARK) heading.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(heading);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.DARK ? 0 : dp(8), 0, 0, 0);
        root.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Null or empty descriptions add nothing; long ones are clipped to two lines, with the
        // full text kept in the tooltip.
        if (description != null && !description.isEmpty()) {
            TextView detail = Ui.supporting(activity, description);
            detail.setMaxLines(2);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            detail.setTooltipText(description);
            body.addView(detail);
        }
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(hint);
        Ui.field(activity, search);
        search.setContentDescription(hint);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchParams.topMargin = dp(14);
        body.addView(search, searchParams);
        // 검색 입력은 모델 목록이거나 다크 테마일 때만 보인다.
        search.setVisibility(model || Ui.DARK ? View.VISIBLE : View.GONE);

        ScrollView scroller = Ui.scroll(new ScrollView(activity));
        // 남은 세로 공간을 채운다.
        scroller.setFillViewport(true);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(16));
        scroller.addView(content);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.topMargin = dp(4);
        body.addView(scroller, scrollParams);
        // A one-element array lets the lambda refer to itself, so it can be handed to
        // `renderModelGroups` and re-run from header and "show more" taps.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            // The query is trimmed and lower-cased with ROOT locale. An empty query matches every
            // item, because every string contains the empty string.
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            content.removeAllViews();
            // Model lists take the grouped path and skip the three-section layout entirely.
            if (model) { renderModelGroups(content, items, query, render[0]); return; }
            ArrayList<Item> current = new ArrayList<>(), ready = new ArrayList<>(), blocked = new ArrayList<>();
            for (Item item : items) {
                String text = (item.title + " " + item.subtitle + " " + item.detail + " " + item.search)
                        .toLowerCase(Locale.ROOT);
                // Matching is a plain substring test over title, subtitle, detail and the extra
                // search text joined with spaces, so a query can span two adjacent fields.
                if (!text.contains(query)) continue;
                (item.current ? current : item.available ? ready : blocked).add(item);
            }
            // Sections are added in fixed order: current, selectable, then unavailable. `section`
            // skips empty lists, so only the non-empty ones get headers.
            section(content, "현재", current); section(content, "선택 가능", ready);
            section(content, "선택할 수 없음", blocked);
            if (current.size() + ready.size() + blocked.size() == 0)
                content.addView(Ui.emptyState(activity, "검색 결과 없음", "", null));
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Clearing collapses before re-rendering makes a fresh query re-expand families
                // the user had closed for the previous query.
                collapsedSearchFamilies.clear();
                render[0].run();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // The first render happens before the dialog is shown, so the list is populated when the
        // window first appears.
        render[0].run();
        dialog.setContentView(root);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // 검색창 대신 루트가 먼저 포커스를 갖는다.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        dialog.show();
        Ui.track(dialog);
        // `Ui.track` runs after `show()`, and window sizing must also come after `show()`, where
        // the window layout is applied.
        if (Ui.DARK) {
            Ui.sheet(dialog, Math.round(activity.getResources().getDisplayMetrics().heightPixels * .84f));
        } else {
            int height = model
                    ? Math.min(activity.getResources().getDisplayMetrics().heightPixels - dp(32), dp(760))
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
            Ui.styleWindow(dialog.getWindow());
        }
    }

    /**
     * Renders model items grouped by family in first-seen order, with current items pulled into
     * their own section at the top. With a query, a shared budget of 48 rows caps output across
     * all families. For example, with a per-family limit of 50 and 60 matches in the first family,
     * 48 rows show, the budget hits 0, and a "narrow your search" hint replaces the more button
     * for that family and every later one.
     */
    private void renderModelGroups(LinearLayout content, List<Item> items, String query,
                                   Runnable render) {
        LinkedHashMap<String, ArrayList<Item>> families = new LinkedHashMap<>();
        ArrayList<Item> current = new ArrayList<>();
        for (Item item : items) {
            // Items without a family are grouped under a fixed catch-all label.
            String family = item.family == null ? "기타 모델" : item.family;
            // Filtering goes through `ModelFamily.matches` with title, id, family, and detail
            // joined to the search text, rather than the plain substring test used for non-model
            // lists.
            if (!ModelFamily.matches(query, item.title, item.modelId, family,
                    item.detail + " " + item.search)) continue;
            if (item.current) current.add(item);
            else families.computeIfAbsent(family, ignored -> new ArrayList<>()).add(item);
        }
        if (!current.isEmpty()) section(content, "현재", current);
        // 검색 중에는 모든 계열을 합쳐 최대 48행까지만 보인다.
        int budget = query.isEmpty() ? Integer.MAX_VALUE : 48;
        for (Map.Entry<String, ArrayList<Item>> entry : families.entrySet()) {
            String family = entry.getKey();
            ArrayList<Item> values = entry.getValue();
            // Expanded state has inverted defaults: without a query a family is open only if
            // tapped open; with a query it is open unless tapped closed.
            boolean expanded = query.isEmpty() ? expandedFamilies.contains(family)
                    : !collapsedSearchFamilies.contains(family);
            LinearLayout header = new LinearLayout(activity);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            header.setMinimumHeight(dp(48));
            header.setPadding(dp(14), dp(8), dp(14), dp(8));
            header.setBackground(Ui.ripple(activity,
                    Ui.DARK ? Ui.SHEET : Ui.PAGE, 0, 4));
            TextView label = Ui.text(activity, family + " · " + values.size(), 14, Ui.INK, 500);
            label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            header.addView(label, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView chevron = iconView("chevron_right", Ui.MUTED, 20);
            chevron.setRotation(expanded ? 90 : 0);
            header.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(20)));
            header.setContentDescription(family + " 계열 " + values.size() + "개, "
                    + (expanded ? "펼침" : "접힘"));
            // The tags give each family header and model row a stable string handle independent of
            // display text.
            header.setTag("model-family:" + family);
            // A tap toggles membership in whichever set applies to the current mode (`add` returns
            // false if already present, so the entry is removed instead) and then re-renders the
            // whole list.
            Ui.onTap(header, () -> {
                if (query.isEmpty()) {
                    if (!expandedFamilies.add(family)) expandedFamilies.remove(family);
                } else if (!collapsedSearchFamilies.add(family)) {
                    collapsedSearchFamilies.remove(family);
                }
                render.run();
            });
            content.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Collapsed families still show their header, but their rows take nothing from the
            // budget.
            if (!expanded) continue;
            // 계열마다 initialRows() 단위로 더 보여준다.
            int limit = shownPerFamily.getOrDefault(family, ModelFamily.initialRows());
            // The visible count is the smallest of the family limit, the family size and the
            // remaining budget; without a query the budget is `Integer.MAX_VALUE`, so only the
            // limit applies.
            int visible = Math.min(Math.min(limit, values.size()), budget);
            for (int i = 0; i < visible; i++) {
                content.addView(row(values.get(i)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // `visible` never exceeds `budget`, so the budget never goes below zero.
            budget -= visible;
            if (visible < values.size()) {
                // A zero budget means the search-wide cap stopped this family, so paging would not
                // help and a hint is shown instead of a button.
                if (budget == 0) {
                    TextView hint = Ui.supporting(activity,
                            "검색 범위를 좁혀 주세요");
                    hint.setPadding(dp(14), dp(8), dp(14), dp(8));
                    content.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                } else {
                    // "Show more" raises this family's limit by one `initialRows()` step from the
                    // limit captured in this render and re-renders; the label counts the rows
                    // still hidden.
                    Button more = Ui.textButton(activity,
                            "더 보기 · " + (values.size() - visible),
                            () -> { shownPerFamily.put(family, limit + ModelFamily.initialRows()); render.run(); });
                    more.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    more.setPadding(dp(14), dp(8), dp(14), dp(8));
                    more.setEnabled(budget > 0);
                    content.addView(more, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        // The empty state appears only when no current item and no family survived the filter.
        if (families.isEmpty() && current.isEmpty())
            content.addView(Ui.emptyState(activity, "검색 결과 없음", "", null));
    }

    /**
     * Adds a "title · count" header and the rows with dividers between them; empty lists add
     * nothing, not even the header.
     */
    private void section(LinearLayout content, String title, List<Item> values) {
        if (values.isEmpty()) return;
        content.addView(Ui.section(activity, title + " · " + values.size()));
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) content.addView(Ui.divider(activity));
            content.addView(row(values.get(i)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Builds one tappable row: a weighted text column of title, optional subtitle and optional
     * detail, followed by optional fast and trailing markers.
     */
    private View row(Item item) {
        LinearLayout row = Ui.listRow(activity);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Model rows get their own padding and a tag keyed by model id; other rows keep the
        // `Ui.listRow` defaults.
        if (item.modelId != null) {
            row.setPadding(dp(14), dp(11), dp(14), dp(11));
            row.setTag("model:" + item.modelId);
        }
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = 0;
        textParams.rightMargin = dp(8);
        row.addView(text, textParams);

        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = Ui.text(activity, item.title, 16,
                item.current ? Ui.ON_ACCENT_CONTAINER : item.available ? Ui.INK : Ui.MUTED,
                item.current ? 500 : 400);
        title.addView(label, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The current row is marked selected and gets a tinted ripple background in place of the
        // default.
        if (item.current) {
            row.setSelected(true);
            // 현재 선택은 틴트 배경으로 표시한다.
            row.setBackground(Ui.ripple(activity,
                    Ui.DARK ? Ui.SELECTED : Ui.ACCENT_CONTAINER, 0, 4));
        }
        text.addView(title);
        // The subtitle is skipped when empty or when, trimmed and case-insensitive, it only
        // repeats the title or the detail.
        if (item.subtitle != null && !item.subtitle.isEmpty()
                && !item.subtitle.trim().equalsIgnoreCase(item.title.trim())
                && !item.subtitle.trim().equalsIgnoreCase(
                        item.detail == null ? "" : item.detail.trim())) {
            TextView subtitle = Ui.supporting(activity, item.subtitle);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subtitleParams.topMargin = dp(2);
            text.addView(subtitle, subtitleParams);
        }
        if (item.detail != null && !item.detail.isEmpty()) {
            // Unavailable items show a fixed label in warning colour instead of their detail; the
            // real detail appears in the dialog opened on tap.
            TextView detail = Ui.supporting(activity,
                    item.available ? item.detail : "선택 불가 · 상세");
            if (!item.available) detail.setTextColor(Ui.WARN);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            detailParams.topMargin = dp(2);
            text.addView(detail, detailParams);
        }
        // 빠른 모델은 장식용 번개 글리프로 표시하고, 접근성 설명에는 글로 적는다.
        if (ModelFamily.fast(item.modelId)) {
            TextView fast = Ui.text(activity, "\u26a1\ufe0e", 16, Ui.ACCENT, 400);
            fast.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(fast);
        }
        // Current rows end with a check. Available non-model rows end with a chevron; model rows
        // and unavailable rows get no trailing icon.
        if (item.current) {
            row.addView(iconView("check", Ui.ACCENT, 22));
        } else if (item.available && item.modelId == null) {
            row.addView(iconView("chevron_right", Ui.SUBTLE, 22));
        }
        // The spoken description adds fast, current and unavailable state as words, since the
        // visual markers are hidden from accessibility.
        row.setContentDescription(item.title
                + (ModelFamily.fast(item.modelId) ? ", Fast 모델" : "")
                + (item.current ? ", 현재 선택" : "")
                + (item.subtitle == null || item.subtitle.isEmpty() ? "" : ", " + item.subtitle)
                + (item.detail == null || item.detail.isEmpty() ? "" : ", " + item.detail)
                + (item.available ? "" : ", 선택할 수 없음"));
        // Available items dismiss the picker before running `select`. Unavailable ones keep the
        // picker open and explain why in a separate dialog that shows the item's detail.
        Ui.onTap(row, () -> {
            if (item.available) { dialog.dismiss(); item.select.run(); }
            else new Ui.DialogBuilder(activity).setTitle("선택할 수 없음").setMessage(item.detail)
                    .setPositiveButton("확인", null).show();
        });
        return row;
    }

}
