/*
 * Parses one token-usage JSON snapshot into per-period totals and breakdowns for display. The
 * constructor checks the header and builds three Periods: today by hour, the last seven days by
 * day, and the month so far by day. It feeds every valid row into each Period and into a seven-day
 * group of daily bars. It then picks up to three top accounts for today and calls finish on the
 * week group and on each Period, which fills empty buckets and fixes sorted views. Negative counts
 * mean unknown, and unknown absorbs every sum it joins.
 */
package ai.arde.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TokenUsage {
    /**
     * Marks a count that could not be read or summed; Sum.plus treats every negative value as
     * unknown.
     */
    static final long UNKNOWN = -1;
    /**
     * Indexes into periods.
     */
    static final int TODAY = 0, WEEK = 1, MONTH = 2;
    /**
     * Levels used as indexes into keys, Period.index and Group.children; MEMBER appears only as a
     * child level under a task.
     */
    static final int ACCOUNT = 0, MODEL = 1, TASK = 2, MEMBER = 3;
    /**
     * Day boundaries use a fixed offset nine hours ahead of UTC, the same offset DATE uses.
     */
    static final long KST = 9L * 60 * 60 * 1000;
    static final long HOUR = 60 * 60 * 1000;
    static final long DAY = 24 * HOUR;
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("MM/dd", Locale.US).withZone(ZoneOffset.ofHours(9));
    // Preferred display order for known accounts; others follow in feed order.
    private static final String[] ORDER = {
            "codex-cypher", "codex-mimi", "codex-plasma", "claude-current", "opencode-go", "deeprelay",
    };
    /**
     * NumberFormat is not thread-safe, so each thread gets its own grouping formatter.
     */
    private static final ThreadLocal<NumberFormat> INTEGER =
            ThreadLocal.withInitial(() -> NumberFormat.getIntegerInstance(Locale.US));

    final String state;
    final Period[] periods;
    final List<Group> top = new ArrayList<>(3);
    /**
     * Seven daily bars covering periods[WEEK], filled directly from rows rather than through
     * Period.collect.
     */
    final Group week = new Group("", 7);
    /**
     * titles maps a thread or root id to its display title; first holds the earliest bucket time
     * per root id and also shows whether any row was accepted; sources maps a source id to its
     * reported state.
     */
    private final Map<String, String> titles = new HashMap<>();
    private final Map<String, Long> first = new HashMap<>();
    private final Map<String, String> sources = new HashMap<>();

    TokenUsage(final JSONObject v, final long now) throws JSONException {
        state = v.getString("state");
        // Only version 1 with half-hour buckets and one of the three listed states is accepted;
        // anything else throws before any period is built.
        if (v.getInt("version") != 1 || v.getLong("bucketMs") != 1_800_000
                || !Arrays.asList("ready", "partial", "building").contains(state))
            throw new JSONException("usage");
        final var coveredFrom = v.getLong("coveredFrom");
        // Floors now to the start of the local day. For example, with now at 20:00 UTC, adding the
        // offset gives 05:00 on the next local day; flooring gives that local midnight, and
        // subtracting the offset leaves 15:00 UTC.
        final var today = (now + KST) / DAY * DAY - KST;
        final var dayOfMonth = Instant.ofEpochMilli(now)
                .atOffset(ZoneOffset.ofHours(9)).getDayOfMonth();
        // Today gets 24 hourly bars; the week starts six days back so that it includes today; the
        // month starts on day 1 of the local month.
        periods = new Period[]{
                new Period(today, today, HOUR),
                new Period(today - 6 * DAY, today, DAY),
                new Period(today - (dayOfMonth - 1L) * DAY, today, DAY),
        };
        final var accounts = v.getJSONArray("accounts");
        final var models = v.getJSONArray("models");
        final var tasks = v.getJSONArray("tasks");
        final var rows = v.getJSONArray("rows");
        final var statuses = v.getJSONArray("sources");
        for (int i = 0; i < statuses.length(); i++) {
            final var source = statuses.getJSONObject(i);
            sources.put(source.getString("id"), source.getString("state"));
        }
        for (int i = 0; i < rows.length(); i++) {
            final var row = rows.getJSONArray(i);
            // bucket counts half-hour slots since the epoch; an unreadable cell comes back as
            // UNKNOWN and is dropped by the negative test below.
            final var bucket = amount(row, 0);
            // Skip rows outside the covered range or in the future.
            if (bucket < 0 || bucket > now / 1_800_000 || bucket * 1_800_000 < coveredFrom) continue;
            final var time = bucket * 1_800_000;
            // Columns 1 to 3 index the dictionary arrays; a missing or out-of-range index yields
            // empty text or null, and such rows are skipped.
            final var account = accounts.optString(row.optInt(1, -1), "");
            final var model = models.optString(row.optInt(2, -1), "");
            final var task = tasks.optJSONObject(row.optInt(3, -1));
            if (account.isEmpty() || model.isEmpty() || task == null) continue;
            final var id = text(task, "threadId");
            var rootId = text(task, "rootId");
            // A task without a thread id gets a tilde-prefixed key from its own id; Group.finish
            // checks that prefix before placing the task's own thread first.
            final var knownId = id.isEmpty() ? "~" + task.getString("id") : id;
            if (!id.isEmpty() && !text(task, "title").isEmpty())
                titles.put(knownId, text(task, "title"));
            // A task with no root becomes its own root. Otherwise the root title is stored only
            // when none is set, so a thread's own title for that id always wins, whatever the row
            // order.
            if (rootId.isEmpty()) rootId = knownId;
            else if (!text(task, "rootTitle").isEmpty())
                titles.putIfAbsent(rootId, text(task, "rootTitle"));
            // Keeps the earliest bucket time per root; title() shows it when no title exists.
            first.merge(rootId, time, Math::min);
            final var sum = new Sum();
            // Unreadable amounts become UNKNOWN, which then makes every total they join unknown.
            sum.input = amount(row, 4);
            sum.cache = amount(row, 5);
            sum.output = amount(row, 6);
            sum.calls = amount(row, 7);
            // The order matches ACCOUNT, MODEL, TASK, MEMBER: tasks are grouped by root, and
            // members are the single threads under that root.
            final String[] keys = {account, model, rootId, knownId};
            // Each Period ignores rows before its own start, so one row can count toward today,
            // the week and the month.
            for (final var period : periods) period.collect(time, keys, sum);
            if (time < periods[WEEK].start) continue;
            // Day index within the week; time is never later than now, so the index stays between
            // 0 and 6.
            final var day = (int) ((time - periods[WEEK].start) / DAY);
            if (week.bars[day] == null) week.bars[day] = new Sum();
            week.bars[day].add(sum);
        }
        final var known = new LinkedHashSet<String>();
        // Accounts are listed only when at least one row was accepted. ORDER entries come first,
        // then the rest in feed order, and the set drops duplicates.
        if (!first.isEmpty()) {
            final var present = new LinkedHashSet<String>();
            for (int i = 0; i < accounts.length(); i++)
                present.add(accounts.getString(i));
            for (final var candidate : ORDER)
                if (present.contains(candidate)) known.add(candidate);
            known.addAll(present);
        }
        // The sort puts unknown (negative) inputs last, so the loop stops at the first unknown
        // account or after three accounts.
        for (final var group : sorted(periods[TODAY].index.get(ACCOUNT))) {
            if (group.input < 0 || top.size() == 3) break;
            top.add(group);
        }
        // Empty week bars count as known zeros only when rows exist and the snapshot is ready;
        // otherwise the gaps stay unknown.
        week.finish(periods[WEEK], now, coveredFrom,
                !first.isEmpty() && "ready".equals(state));
        for (final var period : periods)
            period.finish(known, sources, now, coveredFrom, "ready".equals(state));
    }

    static String full(final long value) {
        return value < 0 ? "—" : INTEGER.get().format(value);
    }

    /**
     * Shortens large counts. For example, 123,456,789 becomes 1.23 with the larger suffix, and
     * 45,678 rounds to 5 with the smaller one. Values below 10,000, and unknown values, fall back
     * to full().
     */
    static String num(final long value) {
        if (value >= 100_000_000L)
            return new BigDecimal(value / 100_000_000D)
                    .setScale(2, RoundingMode.HALF_UP).toPlainString() + "억";
        if (value >= 10_000L)
            return full(Math.round(value / 10_000.0)) + "만";
        return full(value);
    }

    static String date(final long time) {
        return DATE.format(Instant.ofEpochMilli(time));
    }

    /**
     * Returns the saved title, else a fixed label with the root's first-seen date, else a dash for
     * ids never seen.
     */
    String title(final String id) {
        final var saved = titles.get(id);
        if (saved != null) return saved;
        if (first.containsKey(id)) return "이전 작업 " + date(first.get(id));
        return "—";
    }

    static long amount(final JSONArray row, final int index) {
        final var value = row.opt(index);
        // Non-numeric or absent cells read as UNKNOWN.
        if (!(value instanceof Number)) return UNKNOWN;
        final var whole = ((Number) value).longValue();
        // Only exact non-negative integers within JavaScript's safe range count.
        if (whole < 0 || whole > 9_007_199_254_740_991L
                || ((Number) value).doubleValue() != whole) return UNKNOWN;
        return whole;
    }

    private static String text(final JSONObject value, final String key) {
        // Treats an explicit JSON null like an absent key and returns empty text.
        return value.isNull(key) ? "" : value.optString(key);
    }

    /**
     * Four counters in which any negative value means unknown.
     */
    static class Sum {
        long input, cache, output, calls;

        void unknown() {
            input = cache = output = calls = UNKNOWN;
        }

        private static long plus(final long left, final long right) {
            // Unknown on either side, or a sum past Long.MAX_VALUE, yields UNKNOWN; for example,
            // plus(5, -1) is -1, and a counter never returns from unknown.
            if (left < 0 || right < 0 || Long.MAX_VALUE - left < right) return UNKNOWN;
            return left + right;
        }

        void add(final Sum source) {
            input = plus(input, source.input);
            cache = plus(cache, source.cache);
            output = plus(output, source.output);
            calls = plus(calls, source.calls);
        }
    }

    /**
     * One time window made of bars of width unit from start, plus one index of Groups per level
     * keyed by id. collect must run for every row before finish, and view works only after finish
     * has built one view per level.
     */
    static final class Period {
        final Sum total = new Sum();
        final long start, unit;
        final int count;
        private final List<Map<String, Group>> index = new ArrayList<>();
        private final List<List<Group>> views = new ArrayList<>();

        Period(final long start, final long end, final long unit) {
            this.start = start;
            this.unit = unit;
            // end is the start of the last day, so adding DAY covers that day; for the week, (6
            // DAY + DAY) / DAY gives 7 bars.
            count = (int) ((end + DAY - start) / unit);
            for (int i = ACCOUNT; i <= TASK; i++)
                index.add(new LinkedHashMap<>());
        }

        List<Group> view(final int level) { return views.get(level); }
        Group get(final int level, final String id) { return index.get(level).get(id); }

        void collect(final long time, final String[] keys, final Sum sum) {
            if (time < start) return;
            total.add(sum);
            // Bar index of the row within this period; time never exceeds now, so the index stays
            // below count.
            final var bar = (int) ((time - start) / unit);
            for (int level = ACCOUNT; level <= TASK; level++)
                index.get(level).computeIfAbsent(keys[level], id -> new Group(id, count))
                        .collect(level, keys, sum, bar);
        }

        void finish(
                final LinkedHashSet<String> known, final Map<String, String> sources,
                final long now, final long coveredFrom, final boolean fresh) {
            // With no rows at all, the period total shows as unknown rather than zero.
            if (index.get(ACCOUNT).isEmpty()) total.unknown();
            // Listed accounts without rows get an empty group, unknown unless their source is ok.
            final var accountRows = new ArrayList<Group>();
            for (final var id : known) {
                var group = get(ACCOUNT, id);
                if (group == null) {
                    group = new Group(id, count);
                    if (!"ok".equals(sources.get(id))) group.unknown();
                    index.get(ACCOUNT).put(id, group);
                }
                accountRows.add(group);
            }
            // view(level) relies on this append order: the account view keeps the known order,
            // while the model and task views are sorted by input.
            views.add(accountRows);
            views.add(sorted(index.get(MODEL)));
            views.add(sorted(index.get(TASK)));
            for (final var level : views)
                for (final var group : level) group.finish(this, now, coveredFrom, fresh);
        }
    }

    /**
     * A Sum with per-bar sums for sparklines and, for each other level, child Groups that split
     * its totals; child groups have no bars. After finish, parts(level) returns those children
     * sorted by input.
     */
    static final class Group extends Sum {
        final String id;
        final Sum[] bars;
        /**
         * Stays UNKNOWN only when no bar ends up known.
         */
        long peak = UNKNOWN;
        private final Map<Integer, Map<String, Group>> children = new HashMap<>();
        private final Map<Integer, List<Group>> details = new HashMap<>();

        Group(final String id, final int count) {
            this.id = id;
            bars = new Sum[count];
        }

        List<Group> parts(final int level) {
            return details.getOrDefault(level, Collections.emptyList());
        }

        void collect(final int level, final String[] keys, final Sum sum, final int bar) {
            add(sum);
            if (bars[bar] == null) bars[bar] = new Sum();
            bars[bar].add(sum);
            // A TASK-level group also splits by MEMBER, its single threads; other levels split by
            // the remaining levels among ACCOUNT, MODEL and TASK, never by their own.
            for (int child = ACCOUNT; child <= (level == TASK ? MEMBER : TASK); child++)
                if (child != level) children.computeIfAbsent(child, ignored -> new LinkedHashMap<>())
                        .computeIfAbsent(keys[child], value -> new Group(value, 0)).add(sum);
        }

        void finish(final Period period, final long now, final long coveredFrom, final boolean fresh) {
            // Sparkline scaling ignores only null bars, not known zero bars.
            for (int i = 0; i < bars.length; i++) {
                if (bars[i] != null) peak = Math.max(peak, bars[i].input);
                else {
                    bars[i] = new Sum();
                    final var bucketStart = period.start + i * period.unit;
                    // An empty bucket counts as a known zero only when the snapshot is fresh and
                    // the bucket lies between coveredFrom and now; future or uncovered buckets
                    // become unknown.
                    if (fresh && bucketStart <= now && bucketStart >= coveredFrom)
                        peak = Math.max(peak, 0);
                    else bars[i].unknown();
                }
            }
            for (final var pair : children.entrySet()) {
                final var sorted = sorted(pair.getValue());
                // The task's own thread leads its member list.
                if (pair.getKey() == MEMBER && !id.startsWith("~")) {
                    var self = pair.getValue().get(id);
                    // A task whose own thread has no rows still leads the list, as an unknown
                    // entry.
                    if (self == null) {
                        self = new Group(id, 0);
                        self.unknown();
                    } else sorted.remove(self);
                    sorted.add(0, self);
                }
                details.put(pair.getKey(), sorted);
            }
            // Raw children are dropped once the sorted details are built.
            children.clear();
        }
    }

    private static List<Group> sorted(final Map<String, Group> groups) {
        final var out = new ArrayList<>(groups.values());
        // Equal/null totals keep their inserted canonical position.
        out.sort((a, b) -> Long.compare(b.input, a.input));
        return out;
    }
}
