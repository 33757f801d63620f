/*
 * Builds and refreshes a scrolling briefing list from raw thread JSON, token usage and account
 * balances. model() turns the thread array into BriefingModel items and caches each thread object
 * by id. show() then walks the model's sections and emits every row through put(), which keeps a
 * row's view while its data signature is unchanged. Because session() reads thread objects from
 * that cache, show() must use a model built by the latest model() call. Scroll position survives
 * refreshes through an anchor row or a saved offset that onLayout applies once. Touch handling
 * adds a pull-down refresh of the token feed, defer() holds changes until the finger lifts, and
 * leave() resets all of this state.
 */
package ai.arde.mobile;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class BriefingScreen extends ScrollView {
  /**
   * Indexed in step with BriefingModel.ORDER; index 0 is the briefing entry, which shows a dot
   * instead of a count.
   */
  static final String[] LABELS = {"브리핑", "전체", "현재", "대기"};
  /**
   * Expiry times are always shown in the Seoul zone, whatever the device's zone is.
   */
  private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("MM/dd HH:mm", Locale.KOREA).withZone(ZoneId.of("Asia/Seoul"));

  private final MainActivity activity;
  /**
   * Raw thread objects by id, cleared and refilled by every model() call and read by session();
   * every item id in the shown model must be present here.
   */
  private final Map<String, JSONObject> threads = new HashMap<>();
  /**
   * Built rows by stable key. show() drops entries whose view is no longer in the content layout.
   */
  private final Map<String, Row> rows = new LinkedHashMap<>();
  private TokenUsageScreen tokens;
  private LinearLayout list;
  /**
   * Next child position that put() fills; show() resets it to 0 and it ends as the number of rows
   * emitted.
   */
  private int index;
  /**
   * Key of the row that straddled the top edge when show() ran, with offset holding that row's top
   * relative to the scroll position; onLayout consumes both.
   */
  private String anchor;
  private int offset;
  /**
   * Scroll Y to restore on the next layout, or -1 for none.
   */
  private int restore = -1;
  /**
   * True from the first show() until leave(); touch, scroll and layout hooks do nothing extra
   * while it is false.
   */
  private boolean showing;
  private boolean touch;
  /**
   * Stays true only while the current gesture can still count as a pull-to-refresh.
   */
  private boolean pull;
  private float x;
  private float y;
  /**
   * The latest change held by defer() until the current touch ends.
   */
  private Runnable pending;

  BriefingScreen(MainActivity activity) {
    super(activity);
    this.activity = activity;
  }

  private int dp(int value) {
    return Ui.dp(activity, value);
  }

  /**
   * Styles one filter button. The count comes from an Integer tag on the button (0 otherwise), and
   * the button is active when ORDER[index] equals the given order.
   */
  static void styleFilter(
      MainActivity activity,
      Button button,
      int index,
      int order
  ) {
    boolean active = BriefingModel.ORDER[index] == order;
    int count = button.getTag() instanceof Integer ? (Integer) button.getTag() : 0;
    String label = LABELS[index];
    button.setSelected(active);
    // The nested ternary gives active buttons white in dark mode or INK otherwise, and
    // inactive buttons MUTED.
    button.setTextColor(active ? Ui.DARK ? Color.WHITE : Ui.INK : Ui.MUTED);
    Ui.typography(button, 15, active ? 600 : 400, 1.3f);
    Ui.background(button, new RippleDrawable(ColorStateList.valueOf(Ui.tint(Ui.INK, 24)), null, new ColorDrawable(Color.WHITE)));
    button.setMinHeight(Ui.dp(activity, 48));
    button.setMinimumHeight(Ui.dp(activity, 48));
    if (index == 0 && count > 0) {
      // Two spaces are appended and the ImageSpan replaces only the last one, so the first space
      // acts as the gap before the dot.
      android.text.SpannableString span = new android.text.SpannableString(label + "  ");
      GradientDrawable dot = new GradientDrawable(
          GradientDrawable.Orientation.LEFT_RIGHT,
          new int[] {Ui.WARN, Ui.WARN, 0xffac7b39, 0xffac7b39}
      );
      int size = Ui.dp(activity, 7);
      dot.setBounds(0, 0, size, size);
      dot.setCornerRadius(Ui.dp(activity, 1));
      span.setSpan(new android.text.style.ImageSpan(dot, android.text.style.DynamicDrawableSpan.ALIGN_BASELINE), span.length() - 1, span.length(), 0);
      button.setText(span);
    } else if (index == 0) {
      button.setText(label);
    } else {
      // The count moves to its own line with large font scaling or four-digit counts. For example,
      // "전체" with 1200 renders as two lines, while 12 stays as "전체 12".
      boolean big = activity.getResources().getConfiguration().fontScale > 1.35f || count >= 1000;
      android.text.SpannableString span = new android.text.SpannableString(label + (big ? "\n" : " ") + count);
      // The span starts at label.length() + 1, so it covers the separator and the count and
      // shrinks them to 13sp in SUBTLE.
      span.setSpan(
          new android.text.style.AbsoluteSizeSpan(13, true) {
            @Override
            public void updateDrawState(android.text.TextPaint paint) {
              super.updateDrawState(paint);
              paint.setColor(Ui.SUBTLE);
            }
          },
          label.length() + 1,
          span.length(),
          0
      );
      button.setText(span);
    }
    // The accessibility text reuses the same count, so screen readers hear the number even when
    // index 0 shows only a dot.
    String name = index == 0 ? "브리핑, 확인할 것 " : UiFormat.FILTER_LABELS[BriefingModel.ORDER[index]] + " 필터, 세션 ";
    String description = name + count + "개";
    button.setContentDescription(active ? description + ", 선택됨" : description);
    button.setTooltipText(description);
  }

  /**
   * Numbers are taken as epoch millis as they are, and strings are parsed as ISO-8601 instants.
   * Unparseable strings, other types and missing keys all give 0, which callers treat as
   * "unknown".
   */
  private static long time(JSONObject item, String key) {
    Object value = item.opt(key);
    if (value instanceof Number) return ((Number) value).longValue();
    if (value instanceof String) {
      try {
        return Instant.parse((String) value).toEpochMilli();
      } catch (DateTimeException ignored) {
        return 0;
      }
    }
    return 0;
  }

  /**
   * Rebuilds the thread cache and converts each JSON thread into a BriefingModel.Item. Summary
   * counts, timing and whether the last assistant message counts as a fresh answer are filled in.
   * Null array entries are skipped.
   */
  BriefingModel model(JSONArray source, Set<String> pending, BriefingReads reads, int report) {
    threads.clear();
    List<BriefingModel.Item> items = new ArrayList<>(source.length());
    for (int i = 0; i < source.length(); i++) {
      JSONObject thread = source.optJSONObject(i);
      if (thread == null) continue;
      // optString returns the text "null" for a JSON null value, so that text is mapped to an
      // empty parent id.
      String parent = thread.optString("parentThreadId", "");
      BriefingModel.Item item = new BriefingModel.Item(
          thread.optString("id"),
          "null".equals(parent) ? "" : parent,
          thread.optString("status")
      );
      // The thread is cached before the summary check, so threads without a summary can still be
      // looked up by session().
      threads.put(item.id, thread);
      items.add(item);
      item.pending = pending.contains(item.id);
      JSONObject summary = thread.optJSONObject("summary");
      if (summary == null) continue;
      item.questions = summary.optInt("pendingQuestions");
      item.approvals = summary.optInt("pendingApprovals");
      item.jobs = summary.optInt("activeJobs");
      if (item.active()) {
        // When activeJobStartedAt is missing or unparseable (0), the start time falls back to
        // startedAt.
        item.started = time(summary, "activeJobStartedAt");
        if (item.started == 0) item.started = time(summary, "startedAt");
      } else if ("assistant".equals(summary.optString("lastMessageRole"))) {
        String preview = summary.optString("lastMessagePreview", "");
        // && binds tighter than ||. So this is true when there is no lastResultPreview key, or
        // when the preview is non-empty and the result preview starts with it. Preview "Done" with
        // result "Done. All passed" gives true; an empty preview with a result present gives
        // false.
        item.answer = !summary.has("lastResultPreview")
            || !preview.isEmpty()
            && summary.optString("lastResultPreview", "").startsWith(preview);
        if (item.answer) item.messageAt = time(summary, "lastMessageAt");
      }
    }
    return new BriefingModel(items, reads.opened, reads.cutoff, report);
  }

  /**
   * Returns false when nothing is shown or no finger is down, and the caller should then apply the
   * change itself. Otherwise it replaces any earlier held change, so only the latest one runs
   * after the touch ends.
   */
  boolean defer(Runnable change) {
    if (!showing || !touch) return false;
    pending = change;
    return true;
  }

  void leave() {
    if (!showing) return;
    // showing is cleared before scrollTo(0, 0), so onScrollChanged does not overwrite the saved
    // briefingPosition with 0.
    showing = false;
    touch = false;
    pending = null;
    anchor = null;
    restore = -1;
    tokens = null;
    setVerticalScrollBarEnabled(true);
    rows.clear();
    scrollTo(0, 0);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Held changes are dropped on detach, so a deferred change never runs after the view leaves
    // the window.
    if (showing && tokens != null && !activity.briefingVisible()) tokens.bind(false, false);
    pending = null;
    super.onDetachedFromWindow();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (!showing) return super.dispatchTouchEvent(event);
    int action = event.getActionMasked();
    // A pull is armed only at the start of a gesture, only when the token feed exists, and only
    // when the list is already at the top.
    if (action == MotionEvent.ACTION_DOWN) {
      touch = true;
      x = event.getX();
      y = event.getY();
      pull = tokens != null && !tokens.feed.missing && !canScrollVertically(-1);
    } else if (
        action == MotionEvent.ACTION_POINTER_DOWN
            || action == MotionEvent.ACTION_MOVE
            && (event.getY() < y - dp(8) || canScrollVertically(-1))
    ) pull = false;
    boolean consumed;
    // A pull fires when the finger travels at least 72dp down and the vertical travel is more than
    // twice the horizontal. For example, 100dp down and 40dp sideways fires (100 > 80), but 100dp
    // down and 60dp sideways does not (100 < 120).
    if (
        action == MotionEvent.ACTION_UP
            && pull
            && event.getY() - y >= dp(72)
            && event.getY() - y > Math.abs(event.getX() - x) * 2
    ) {
      // Children get a synthesized cancel instead of the up event, so the release is not also
      // taken as a tap on a row.
      MotionEvent cancel = MotionEvent.obtain(event);
      cancel.setAction(MotionEvent.ACTION_CANCEL);
      super.dispatchTouchEvent(cancel);
      cancel.recycle();
      tokens.feed.refresh();
      consumed = true;
    } else {
      consumed = super.dispatchTouchEvent(event);
    }
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      pull = false;
      touch = false;
      if (pending != null) {
        // The held change is posted rather than run here, so it applies after this dispatch has
        // finished.
        new Handler(activity.getMainLooper()).post(pending);
        pending = null;
      }
    }
    return consumed;
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldX, int oldY) {
    super.onScrollChanged(x, y, oldX, oldY);
    // Saves the scroll offset on the activity so a later first show() can restore it.
    if (showing) activity.briefingPosition = y;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (!showing) return;
    // An anchor row wins over the saved restore offset, and both are cleared after one pass, so
    // only the first layout after show() moves the scroll. If the anchor row was removed, the
    // restore value (usually -1) applies instead.
    Row row = rows.get(anchor);
    if (row != null) scrollTo(0, row.view.getTop() - offset);
    else if (restore >= 0) scrollTo(0, restore);
    anchor = null;
    restore = -1;
  }

  /**
   * Places one keyed row at the current index. The factory runs only when the key is new or its
   * data signature fails equals(); the old view is then removed first.
   */
  private void put(String key, Object data, Supplier<View> factory) {
    Row row = rows.get(key);
    if (row == null || !data.equals(row.data)) {
      if (row != null) list.removeView(row.view);
      row = new Row(data, factory.get());
      rows.put(key, row);
      // A tag set by the factory is kept; only untagged views get the row key as their tag.
      if (row.view.getTag() == null) row.view.setTag(key);
    }
    if (list.getChildAt(index) != row.view) {
      // The view is detached from its old position first, because addView on a view that still has
      // a parent throws.
      if (row.view.getParent() == list) list.removeView(row.view);
      list.addView(row.view, index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    index++;
  }

  /**
   * Rebuilds the briefing in place. The sections come in this order: notices, items that need
   * attention, running work, new answers, token usage and balances. The first call after leave()
   * clears the content and schedules the saved scroll restore. Later calls keep existing rows and
   * record an anchor.
   */
  void show(
      LinearLayout content,
      BriefingModel model,
      JSONObject usage,
      TokenUsageScreen tokenScreen,
      int unsettledCount,
      Runnable settleAction,
      Consumer<String> openThread,
      Runnable openLimits,
      String notice,
      Consumer<LinearLayout> noticeAction
  ) {
    tokens = tokenScreen;
    list = content;
    index = 0;
    if (!showing) {
      showing = true;
      setVerticalScrollBarEnabled(false);
      content.removeAllViews();
      restore = activity.briefingPosition;
    } else if (restore < 0 && getScrollY() > 0 && anchor == null) {
      for (Map.Entry<String, Row> item : rows.entrySet()) {
        View view = item.getValue().view;
        // Finds the row that straddles the top edge. If its top is at 900 and the scroll is 950,
        // offset is -50, and onLayout later scrolls to its new top + 50.
        if (view.getTop() <= getScrollY() && view.getBottom() > getScrollY()) {
          anchor = item.getKey();
          offset = view.getTop() - getScrollY();
          break;
        }
      }
    }
    if (!notice.isEmpty()) {
      put("notices", notice, () -> {
        LinearLayout line = line(true);
        noticeAction.accept(line);
        return line;
      });
    }
    long now = System.currentTimeMillis();
    if (model.count > 0) {
      // The header count is model.count, the total number of attention items, and the section
      // appears only when that count is positive.
      header("확인할 것", model.count, null);
      if (unsettledCount > 0) {
        // unsettledCount is the row's data, so the button is rebuilt with a new label whenever the
        // count changes.
        put("recovery", unsettledCount, () -> {
          Button button = Ui.textButton(activity, "요청 확인 · " + unsettledCount, settleAction);
          button.setTag("pending-filter-action");
          button.setMinimumHeight(dp(48));
          button.setContentDescription("저장된 미확인 요청 " + unsettledCount + "개, 확인 또는 재시도");
          return button;
        });
      }
      for (BriefingModel.Family family : model.attention) {
        session(family, family.action, family.action.label(), openThread);
      }
    }
    if (!model.running.isEmpty()) {
      header("진행 중", model.running.size(), null);
      for (BriefingModel.Family family : model.running) {
        session(family, family.root, BriefingModel.elapsed(family.start, now), openThread);
      }
    }
    if (!model.fresh.isEmpty()) {
      header("새 답", model.fresh.size(), null);
      for (BriefingModel.Family family : model.fresh) {
        session(family, family.reply, BriefingModel.elapsed(family.reply.messageAt, now), openThread);
      }
    }
    if (tokens != null && !tokens.feed.missing) usage(tokens);
    if (usage != null) balances(usage.optJSONArray("accounts"), now, openLimits);
    // The placeholder appears only when no other row was emitted; its constant data means it is
    // built once and then reused.
    if (index == 0) put("brief-empty", "", () -> {
      TextView empty = text("항목 없음", 14, Ui.MUTED, false);
      empty.setPadding(0, dp(24), 0, 0);
      return empty;
    });
    // Children past the last emitted index belong to rows that were not emitted this time, so they
    // are removed.
    if (content.getChildCount() > index) content.removeViews(index, content.getChildCount() - index);
    // Drops rows whose view was just removed, so the map never holds views that are no longer
    // shown.
    rows.values().removeIf(row -> row.view.getParent() != content);
  }

  private LinearLayout line(boolean vertical) {
    LinearLayout line = new LinearLayout(activity);
    line.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    line.setBaselineAligned(false);
    if (!vertical) line.setGravity(Gravity.CENTER_VERTICAL);
    return line;
  }

  /**
   * Builds a tappable list row at least 48dp high; in light mode it gets a ripple over a one-pixel
   * underline.
   */
  private LinearLayout row(Runnable action) {
    LinearLayout line = Ui.listRow(activity);
    line.setMinimumHeight(dp(48));
    line.setGravity(Gravity.CENTER_VERTICAL);
    line.setBaselineAligned(false);
    line.setPadding(0, dp(8), 0, dp(8));
    Ui.onTap(line, action);
    if (!Ui.DARK) {
      line.setBackground(new RippleDrawable(
          ColorStateList.valueOf(Ui.tint(Ui.INK, 20)),
          Ui.underline(activity, Ui.LINE, 1),
          null
      ));
    }
    return line;
  }

  private TextView text(String value, float size, int color, boolean bold) {
    return Ui.single(Ui.text(activity, value, size, color, bold ? 600 : 400));
  }

  private LinearLayout.LayoutParams weight() {
    return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
  }

  private LinearLayout.LayoutParams logoSize(int size, int margin) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(size), dp(size));
    params.rightMargin = dp(margin);
    return params;
  }

  /**
   * Header rows are keyed by title. The data pairs the count with whether the header comes first,
   * because only a non-first header gets top padding. A count of 0 hides the counter, and a
   * non-null action adds a tappable "전체" link.
   */
  private void header(String title, int count, Runnable action) {
    boolean first = index == 0;
    put("section-" + title, count + "-" + first, () -> {
      LinearLayout header = line(true);
      LinearLayout row = line(false);
      if (!first) header.setPadding(0, dp(8), 0, 0);
      row.setMinimumHeight(dp(48));
      row.addView(text(title, 16, Ui.INK, true));
      if (count > 0) {
        TextView counter = text(String.valueOf(count), 14, Ui.MUTED, false);
        counter.setPadding(dp(8), 0, 0, 0);
        row.addView(counter);
      }
      if (action != null) {
        TextView all = text("전체", 13, Ui.MUTED, false);
        all.setGravity(Gravity.END);
        row.addView(all, weight());
        row.setFocusable(true);
        Ui.onTap(row, action);
        row.setContentDescription(title + " 전체");
      }
      header.addView(row);
      header.addView(Ui.divider(activity));
      return header;
    });
  }

  /**
   * One fixed account id always maps to a fixed label. Without a token screen, SessionIdentity
   * supplies the label. When the token screen just echoes the id back, no name is known and the
   * fallback is used.
   */
  private String accountName(String accountId, String fallback) {
    if ("cursor-current".equals(accountId)) return "Cursor";
    if (tokens == null) return SessionIdentity.accountLabel(accountId, fallback);
    String name = tokens.name(0, accountId);
    return name.equals(accountId) ? fallback : name;
  }

  /**
   * Returns null only when there is no binding; a binding without accountId gives an empty string.
   */
  private String accountId(JSONObject thread) {
    JSONObject binding = thread.optJSONObject("binding");
    return binding == null ? null : binding.optString("accountId");
  }

  /**
   * Renders one family row. family.root supplies the title, binding and provider, while item (the
   * action, root or reply) supplies the preview and is what a tap opens. A family with no action
   * but working members is shown as orchestrated, with a roster of worker logos.
   */
  private void session(
      BriefingModel.Family family,
      BriefingModel.Item item,
      String meta,
      Consumer<String> openThread
  ) {
    JSONObject thread = threads.get(family.root.id);
    JSONObject selected = threads.get(item.id);
    final boolean orchestrated = family.action == null && !family.working.isEmpty();
    final boolean failure = family.action != null && item.priority() == 3;
    JSONObject summary = selected.optJSONObject("summary");
    String title = activity.displayName(thread);
    String preview = BriefingModel.preview(summary == null ? "" : summary.optString("lastMessagePreview", ""));
    String identity = "";
    JSONObject binding = thread.optJSONObject("binding");
    if (orchestrated) {
      identity = binding == null
          ? activity.sessionIdentity(thread)
          : accountName(binding.optString("accountId"), binding.optString("accountId"))
              + " · " + SessionIdentity.modelLabel(binding.optString("modelId"));
    }
    final String rootIdentity = identity;
    // Holds flattened (provider, accountId) pairs, skipping the root, so the worker count is
    // always size / 2.
    final List<String> workers = new ArrayList<>();
    if (orchestrated) {
      for (BriefingModel.Item worker : family.working) {
        if (worker == family.root) continue;
        JSONObject value = threads.get(worker.id);
        workers.add(activity.providerOf(value));
        workers.add(accountId(value));
      }
    }
    // Tint precedence is failure first, then any action, then orchestrated, then muted.
    int tint = failure ? Ui.ERROR : family.action != null ? Ui.WARN : orchestrated ? Ui.ACCENT : Ui.MUTED;
    put(
        "brief-session:" + family.root.id,
        Arrays.asList(title, item.id, preview, meta, rootIdentity, workers, tint, activity.providerOf(thread)),
        () -> {
          LinearLayout line = row(() -> openThread.accept(item.id));
          line.setGravity(Gravity.TOP);
          line.setPadding(0, dp(12), 0, dp(14));
          if (orchestrated) {
            android.widget.FrameLayout mark = new android.widget.FrameLayout(activity) {
              @Override
              protected void dispatchDraw(android.graphics.Canvas canvas) {
                // The child's alpha is recomputed from Ui.brightness on every draw instead of once
                // at build time.
                getChildAt(0).setAlpha(Ui.brightness(this, true));
                super.dispatchDraw(canvas);
              }
            };
            mark.addView(
                activity.sessionMark(false, true, false),
                new android.widget.FrameLayout.LayoutParams(dp(20), dp(20))
            );
            line.addView(mark, logoSize(20, 10));
          } else {
            line.addView(
                activity.sessionMark(family.action != null && !failure, family.action == null, failure),
                new LinearLayout.LayoutParams(dp(30), dp(20))
            );
          }
          LinearLayout body = line(true);
          LinearLayout top = line(false);
          top.addView(text(title, 15.5f, Ui.INK, true), weight());
          if (!meta.isEmpty()) {
            TextView time = text(meta, 12.5f, tint, false);
            time.setPadding(dp(8), 0, 0, 0);
            top.addView(time);
          }
          body.addView(top);
          if (!preview.isEmpty()) {
            TextView text = text(preview, 14, Ui.MUTED, false);
            text.setPadding(0, dp(4), 0, 0);
            body.addView(text);
          }
          if (orchestrated) {
            LinearLayout roster = line(false);
            roster.setPadding(0, dp(6), 0, 0);
            roster.addView(
                activity.providerLogo(activity.providerOf(thread), accountId(thread)),
                logoSize(15, 5)
            );
            roster.addView(text(rootIdentity, 12.5f, Ui.MUTED, false), weight());
            // At most three worker logos are drawn. Five workers, for example, show three logos
            // followed by "+2".
            int visible = Math.min(workers.size() / 2, 3);
            for (int i = 0; i < visible; i++) {
              roster.addView(activity.providerLogo(workers.get(i * 2), workers.get(i * 2 + 1)), logoSize(14, 4));
            }
            if (workers.size() / 2 > visible) {
              roster.addView(text("+" + (workers.size() / 2 - visible), 12, Ui.MUTED, false));
            }
            body.addView(roster);
          }
          line.addView(body, weight());
          line.setContentDescription(
              title
                  + ", "
                  + (orchestrated ? "진행 중, " : family.action == null ? "새 답, " : "")
                  + meta
                  + ", "
                  + preview
                  + (orchestrated ? ", " + rootIdentity + ", 워커 " + workers.size() / 2 + "개" : "")
          );
          return line;
        }
    );
  }

  /**
   * Adds the token usage section. A failed feed is treated as having no report. The header passes
   * count 0, so it shows only the "전체" link that opens the token screen.
   */
  private void usage(TokenUsageScreen screen) {
    TokenUsageFeed feed = screen.feed;
    TokenUsage data = feed.failed ? null : feed.report;
    Runnable open = () -> screen.open(null);
    header("토큰 사용량", 0, open);
    // total is -1 without data. The "집계 중" text replaces the number only when a report exists, has
    // no total and is in the building state.
    long total = data == null ? -1 : data.periods[0].total.input;
    String value = total < 0 && data != null && "building".equals(data.state) ? "집계 중" : TokenUsage.num(total);
    List<Object> signature = new ArrayList<>();
    signature.add(value);
    signature.add(total);
    if (data != null) {
      // The seven daily inputs are part of the signature, so the bar chart is rebuilt when any day
      // changes.
      for (TokenUsage.Sum day : data.week.bars) signature.add(day.input);
    }
    put("brief-tokens", signature, () -> {
      LinearLayout row = row(open);
      LinearLayout left = line(true);
      row.setPadding(0, dp(12), 0, dp(12));
      left.addView(text("오늘", 13, Ui.MUTED, false));
      TextView amount = text(value, 28, Ui.INK, true);
      amount.setTag("brief-total");
      amount.setAutoSizeTextTypeUniformWithConfiguration(16, 28, 1, TypedValue.COMPLEX_UNIT_SP);
      left.addView(amount);
      row.addView(left, weight());
      if (data != null) {
        row.addView(new View(activity) {
          final Paint paint = new Paint();

          @Override
          protected void onDraw(android.graphics.Canvas canvas) {
            // Seven equal slots with the last one in INK. Heights scale against the week's peak
            // with a 2dp minimum; with a peak of 1000, a day of 250 fills a quarter of the view
            // height. Days with no input draw nothing.
            float width = getWidth() / 7f;
            for (int i = 0; i < 7; i++) {
              long used = data.week.bars[i].input;
              if (used <= 0) continue;
              paint.setColor(i == 6 ? Ui.INK : Ui.MUTED);
              float height = Math.max(dp(2), (float) getHeight() * used / data.week.peak);
              canvas.drawRect(i * width + dp(3), getHeight() - height, (i + 1) * width, getHeight(), paint);
            }
          }
        }, dp(130), dp(48));
      }
      row.setContentDescription("토큰 사용량, 오늘 신규 입력 " + (total >= 0 ? TokenUsage.full(total) : value));
      return row;
    });
    if (data != null) {
      for (TokenUsage.Group used : data.top) {
        // One row per top account, rebuilt only when that account's input changes.
        put("brief-account:" + used.id, used.input, () -> {
          LinearLayout row = row(() -> screen.open(used.id));
          screen.logo(row, 0, used.id);
          row.addView(text(screen.name(0, used.id), 15, Ui.INK, true), weight());
          row.addView(text(TokenUsage.num(used.input), 15, Ui.INK, true));
          return row;
        });
      }
    }
  }

  /**
   * Splits accounts into percentage limits and reset credits. Accounts without usage, accounts
   * with an identity_mismatch usage state and one provider value are skipped.
   */
  private void balances(JSONArray source, long now, Runnable open) {
    if (source == null) return;
    List<Balance> limits = new ArrayList<>();
    List<Balance> resets = new ArrayList<>();
    for (int i = 0; i < source.length(); i++) {
      JSONObject account = source.optJSONObject(i);
      if (account == null || "mac-local".equals(account.optString("provider"))) continue;
      JSONObject usage = account.optJSONObject("usage");
      if (usage == null || "identity_mismatch".equals(usage.optString("state"))) continue;
      Balance balance = new Balance(account, usage, now);
      if (Double.isFinite(balance.left)) limits.add(balance);
      if (balance.count > 0) resets.add(balance);
    }
    // Ascending order puts the lowest remaining percentage first, and only the first four are
    // shown.
    limits.sort(Comparator.comparingDouble(balance -> balance.left));
    if (!limits.isEmpty()) header("남은 사용량", 0, open);
    for (Balance balance : limits.subList(0, Math.min(4, limits.size()))) {
      put(
          "brief-limit:" + balance.id,
          Arrays.asList(balance.provider, balance.name, balance.left, balance.window, balance.stale),
          () -> {
            LinearLayout row = row(open);
            LinearLayout body = line(true);
            LinearLayout top = line(false);
            row.addView(activity.providerLogo(balance.provider, balance.id), logoSize(18, 10));
            // Stale values are always muted; otherwise 15% or less remaining is drawn as a
            // warning.
            int tint = balance.stale ? Ui.MUTED : balance.left <= 15 ? Ui.WARN : Ui.INK;
            String percent = String.format(Locale.KOREA, "%.0f%%", balance.left) + (balance.stale ? " ◷" : "");
            TextView name = text(balance.name, 15, Ui.INK, true);
            name.setMaxWidth(dp(110));
            top.addView(name);
            TextView window = text(balance.window, 12, Ui.MUTED, false);
            window.setPadding(dp(10), 0, dp(4), 0);
            top.addView(window, weight());
            top.addView(text(percent, 15, tint, true));
            body.addView(top);
            View bar = new View(activity) {
              final Paint paint = new Paint();

              @Override
              protected void onDraw(android.graphics.Canvas canvas) {
                canvas.drawColor(Ui.LINE);
                paint.setColor(balance.stale || balance.left > 15 ? Ui.MUTED : Ui.WARN);
                // The fill width is proportional to the remaining percentage: 40% of a 300px bar
                // fills 120px.
                canvas.drawRect(0, 0, getWidth() * (float) balance.left / 100, getHeight(), paint);
              }
            };
            LinearLayout.LayoutParams gauge = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4));
            gauge.topMargin = dp(6);
            body.addView(bar, gauge);
            row.addView(body, weight());
            row.setContentDescription(
                balance.name + ", " + balance.window + ", " + percent + (balance.stale ? ", 이전 값" : "")
            );
            return row;
          }
      );
    }
    if (!resets.isEmpty()) header("리셋권", resets.size(), null);
    for (Balance reset : resets) {
      String expiry = reset.expiry > 0 ? EXPIRY.format(Instant.ofEpochMilli(reset.expiry)) : "";
      // Days left are rounded up. An expiry 1.5 days away shows 2일, and exactly one day away shows
      // 1일. Without a known expiry, the credit count is shown instead.
      String amount = reset.expiry > 0
          ? (reset.expiry - now + TokenUsage.DAY - 1) / TokenUsage.DAY + "일"
          : reset.count + "개";
      put(
          "brief-credit:" + reset.id,
          Arrays.asList(reset.provider, reset.name, expiry, amount, reset.count),
          () -> {
            LinearLayout row = row(open);
            row.addView(activity.providerLogo(reset.provider, reset.id), logoSize(18, 10));
            // The count joins the name only when the amount column shows days, because otherwise
            // that column already shows the count.
            TextView name = text(reset.name + (reset.count > 1 && reset.expiry > 0 ? " " + reset.count + "개" : ""), 15, Ui.INK, true);
            name.setMaxWidth(dp(114));
            row.addView(name);
            TextView time = text(expiry, 12, Ui.MUTED, false);
            time.setPadding(dp(10), 0, 0, 0);
            row.addView(time, weight());
            row.addView(text(amount, 15, Ui.INK, true));
            row.setContentDescription(
                reset.name
                    + ", 리셋권 "
                    + reset.count
                    + "개"
                    + (expiry.isEmpty() ? "" : ", " + expiry + " 만료, " + amount)
            );
            return row;
          }
      );
    }
  }

  /**
   * The data signature a view was built from, compared by put() to decide whether to rebuild.
   */
  private static final class Row {
    final Object data;
    final View view;

    Row(Object data, View view) {
      this.data = data;
      this.view = view;
    }
  }

  /**
   * Non-static so the constructor can use accountName(). left stays infinite until some window
   * reports a finite percentage, and limits keeps only finite values.
   */
  private final class Balance {
    final String id;
    final String provider;
    final String name;
    String window = "";
    double left = Double.POSITIVE_INFINITY;
    boolean stale;
    int count;
    long expiry;

    Balance(JSONObject account, JSONObject usage, long now) {
      id = account.optString("id");
      provider = account.optString("provider");
      name = accountName(id, MainActivity.compactAccountLabel(account));
      stale = usage.optBoolean("stale") || account.optBoolean("stale");
      JSONArray windows = usage.optJSONArray("windows");
      if (windows != null) {
        for (int i = 0; i < windows.length(); i++) {
          JSONObject window = windows.optJSONObject(i);
          // isNull is true for both a missing key and a JSON null, so such windows are skipped.
          if (window == null || window.isNull("remainingPercent")) continue;
          double percent = window.optDouble("remainingPercent", Double.NaN);
          // Keeps the smallest remaining percentage, clamped to 0–100, together with that window's
          // label.
          if (Double.isFinite(percent) && percent < left) {
            left = Math.max(0, Math.min(100, percent));
            this.window = MainActivity.compactLimit(window.optString("label", "Limit"));
          }
        }
      }
      count = usage.optInt("resetCredits");
      JSONArray details = usage.optJSONArray("resetCreditDetails");
      if (details == null) details = usage.optJSONArray("credits");
      // The bound is taken before the loop because count is decremented inside it; only the first
      // resetCredits detail entries are examined.
      int visible = count;
      if (details != null) {
        for (int i = 0; i < Math.min(visible, details.length()); i++) {
          JSONObject credit = details.optJSONObject(i);
          if (credit == null) continue;
          // Expired credits reduce the count, and the earliest future expiry is kept. For example,
          // with 3 credits, one expired and two expiring in 2 and 5 days, count becomes 2 and
          // expiry is the 2-day one. Entries without a usable expiresAt are ignored.
          long at = time(credit, "expiresAt");
          if (at <= 0) continue;
          if (at <= now) count--;
          else if (expiry == 0 || expiry > at) expiry = at;
        }
      }
    }
  }
}
