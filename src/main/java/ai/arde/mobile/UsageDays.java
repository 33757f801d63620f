/*
 * Parses a usage snapshot JSON into per-day token totals and adds each row to the overall scope
 * and to one scope per account, model and, when present, task. Every scope holds a Bucket per day,
 * week and month, with totals and breakdowns by the other dimensions. finish runs once after all
 * rows to sort those breakdowns and derive colour thresholds. Static helpers map epoch days to
 * weekdays, week and month bounds and labels.
 */
package ai.arde.mobile;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Spans: 0 = day, 1 = week, 2 = month. Period keys are start day * 3 + span.
final class UsageDays {
	static final String OTHER = "";
	final String state;
	final int today;
	final int first;
	final Scope all = new Scope();
	private final Map<String, Scope> accounts = new HashMap<>();
	private final Map<String, Scope> models = new HashMap<>();
	private final Map<String, Scope> tasks = new HashMap<>();
	private final Map<String, String> labels = new HashMap<>();
	/**
	 * Earliest usage day per task and thread id, used by title when no label exists.
	 */
	private final Map<String, Integer> starts = new HashMap<>();

	UsageDays(JSONObject source) throws JSONException {
		state = source.getString("state");
		today = source.getInt("today");
		first = source.optInt("firstDay", today);
		// Accepts only version 1, first not after today, a range of at most 371 days and one of
		// three states; the long cast keeps the subtraction from overflowing.
		if (source.getInt("version") != 1 || first > today || (long) today - first > 371
				|| !List.of("ready", "partial", "building").contains(state)) throw new JSONException("usage days");
		var accountNames = source.getJSONArray("accounts");
		var modelNames = source.getJSONArray("models");
		var taskEntries = source.getJSONArray("tasks");
		var rows = source.getJSONArray("rows");
		var taskIds = new String[taskEntries.length()];
		var threadIds = new String[taskEntries.length()];
		for (var cursor = 0; cursor < taskEntries.length(); cursor++) {
			var value = taskEntries.getJSONObject(cursor);
			var threadId = field(value, "threadId");
			var root = field(value, "rootId");
			threadIds[cursor] = threadId;
			// A task is grouped under its root when one is given, else under its own thread.
			taskIds[cursor] = root.isEmpty() ? threadId : root;
			if (!threadId.isEmpty() && !field(value, "title").isEmpty())
				labels.put(threadId, field(value, "title"));
			// Thread titles use put and root titles putIfAbsent, so a thread's own title wins for
			// a shared id.
			if (!root.isEmpty() && !field(value, "rootTitle").isEmpty())
				labels.putIfAbsent(root, field(value, "rootTitle"));
		}
		for (var row = 0; row < rows.length(); row++) {
			var values = rows.getJSONArray(row);
			// A row holds day, account index, model index, task index (−1 for none), then input,
			// cache, output and calls from index 4.
			var at = values.getInt(0);
			var taskIndex = values.getInt(3);
			// Rows outside first to today or with a task index out of range are dropped; a bad
			// account or model index makes getString throw.
			if (at < first || at > today || taskIndex < -1 || taskIndex >= taskEntries.length()) continue;
			var taskId = taskIndex < 0 ? OTHER : taskIds[taskIndex];
			var threadId = taskIndex < 0 ? OTHER : threadIds[taskIndex];
			var identity = new String[] {
					accountNames.getString(values.getInt(1)),
					modelNames.getString(values.getInt(2)),
					taskId,
					threadId
			};
			var usage = new TokenUsage.Sum();
			usage.input = TokenUsage.amount(values, 4);
			usage.cache = TokenUsage.amount(values, 5);
			usage.output = TokenUsage.amount(values, 6);
			usage.calls = TokenUsage.amount(values, 7);
			// All-zero rows create no buckets and set no starts.
			if (usage.input == 0 && usage.cache == 0 && usage.output == 0 && usage.calls == 0) continue;
			if (!taskId.isEmpty()) {
				starts.merge(taskId, at, Math::min);
				starts.merge(threadId, at, Math::min);
			}
			// Day 10 is a Sunday in a month starting on day 0, so its keys are 30 for the day, 31
			// for the week and 2 for the month.
			var periods = new int[] {at * 3, sunday(at) * 3 + 1, start(2, at) * 3 + 2};
			all.collect(-1, periods, identity, usage);
			for (var kind = 0; kind <= 2; kind++)
				if (kind != 2 || !taskId.isEmpty())
					index(kind).computeIfAbsent(identity[kind], key -> new Scope())
							.collect(kind, periods, identity, usage);
		}
		all.finish(null);
		for (var kind = 0; kind <= 2; kind++)
			index(kind).forEach((key, scope) -> scope.finish(key));
	}

	static int dow(int day) {
		// Epoch day 0 was a Thursday, so adding 4 gives 0 for Sunday to 6 for Saturday; floorMod
		// keeps days before the epoch in range.
		return Math.floorMod(day + DayOfWeek.THURSDAY.getValue(), 7);
	}

	static int sunday(int day) {
		return day - dow(day);
	}

	static int start(int span, int day) {
		return span == 0 ? day : span == 1 ? sunday(day) : day - LocalDate.ofEpochDay(day).getDayOfMonth() + 1;
	}

	static int end(int span, int day) {
		return span == 0 ? day : span == 1 ? sunday(day) + 6
				: day + LocalDate.ofEpochDay(day).lengthOfMonth() - LocalDate.ofEpochDay(day).getDayOfMonth();
	}

	int clamp(int day) {
		return Math.max(first, Math.min(today, day));
	}

	int step(int span, int day, int direction) {
		// Month steps go to the previous month's last day or the next month's first; the clamp
		// returns the nearest end when stepping past first or today.
		var next = span == 2 ? direction < 0 ? start(span, day) - 1 : end(span, day) + 1
				: day + direction * (span == 1 ? 7 : 1);
		return clamp(next);
	}

	String label(int span, int day) {
		var date = LocalDate.ofEpochDay(day);
		var currentYear = date.getYear() == LocalDate.ofEpochDay(today).getYear();
		var yearPrefix = currentYear ? "" : date.getYear() + "년 ";
		// Weeks run from Sunday to the earlier of Saturday and today; a year is added only when it
		// differs from today's year, or for the end from the start's year.
		if (span == 1) {
			var beginningRaw = LocalDate.ofEpochDay(sunday(day));
			var endRaw = LocalDate.ofEpochDay(Math.min(today, sunday(day) + 6));
			var beginningPrefix = beginningRaw.getYear() == LocalDate.ofEpochDay(today).getYear()
					? "" : beginningRaw.getYear() + "년 ";
			var endingPrefix = endRaw.getYear() == beginningRaw.getYear()
					? "" : endRaw.getYear() + "년 ";
			return beginningPrefix + beginningRaw.getMonthValue() + "/" + beginningRaw.getDayOfMonth()
					+ " – " + endingPrefix + endRaw.getMonthValue() + "/"
					+ endRaw.getDayOfMonth();
		}
		var monthLabel = yearPrefix + date.getMonthValue() + "월";
		return span == 0 ? monthLabel + " " + date.getDayOfMonth() + "일 "
				+ "일월화수목금토".charAt(dow(day)) : monthLabel;
	}

	private Map<String, Scope> index(int kind) {
		return kind == 0 ? accounts : kind == 1 ? models : tasks;
	}

	Scope scope(int kind, String key) {
		// A null key picks the overall scope; an unknown key gets the shared empty scope, where
		// every day is level 0.
		return key == null ? all : index(kind).getOrDefault(key, EMPTY);
	}

	String title(String id) {
		return id.isEmpty() ? "기타" : labels.getOrDefault(id, starts.containsKey(id)
				? "이전 작업 " + TokenUsage.date(starts.get(id) * TokenUsage.DAY - TokenUsage.KST) : "—");
	}

	private static String field(JSONObject source, String name) {
		return source.isNull(name) ? "" : source.optString(name).trim();
	}

	static final class Bucket extends TokenUsage.Sum {
		private static final Bucket ZERO = new Bucket();
		private final Map<Integer, List<Item>> rows = new HashMap<>();
		/**
		 * Breakdowns by dimension (0 account, 1 model, 2 task, 3 thread); finish turns them into
		 * rows and drops this map, so collect must not follow finish.
		 */
		private Map<Integer, Map<String, Item>> pending = new HashMap<>();

		private void collect(int kind, String[] identity, TokenUsage.Sum usage) {
			add(usage);
			// Every dimension but the scope's own is broken down; threads only inside task scopes,
			// and the overall scope (kind −1) gets accounts, models and tasks.
			for (var index = 0; index <= (kind == 2 ? 3 : 2); index++)
				if (index != kind)
					pending.computeIfAbsent(index, key -> new LinkedHashMap<>())
							.computeIfAbsent(identity[index], Item::new).add(usage);
		}

		private void finish(String selected) {
			for (var entry : pending.entrySet()) {
				var values = new ArrayList<>(entry.getValue().values());
				// Largest input first; ties keep first-seen order since the sort is stable over a
				// LinkedHashMap.
				values.sort((left, right) -> Long.compare(right.input, left.input));
				// The thread entry whose id equals the task id goes first, or an empty one marked
				// unknown when it had no rows.
				if (entry.getKey() == 3) {
					var own = entry.getValue().get(selected);
					if (own == null) (own = new Item(selected)).unknown();
					else values.remove(own);
					values.add(0, own);
				}
				rows.put(entry.getKey(), values);
			}
			pending = null;
		}

		List<Item> view(int kind) {
			return rows.getOrDefault(kind, Collections.emptyList());
		}

		boolean empty() {
			return rows.isEmpty();
		}
	}

	static final class Item extends TokenUsage.Sum {
		final String id;

		Item(String id) {
			this.id = id;
		}
	}

	static final class Scope {
		private final Map<Integer, Bucket> periods = new HashMap<>();
		private long low;
		private long mid;
		private long high;

		private void collect(int kind, int[] keys, String[] identity, TokenUsage.Sum usage) {
			for (var key : keys)
				periods.computeIfAbsent(key, value -> new Bucket()).collect(kind, identity, usage);
		}

		private void finish(String selected) {
			var values = new long[periods.size()];
			var count = 0;
			for (var entry : periods.entrySet()) {
				var bucket = entry.getValue();
				bucket.finish(selected);
				// Only day buckets (key divisible by 3) with input set the thresholds, so week and
				// month totals don't skew them.
				if (entry.getKey() % 3 == 0 && bucket.input > 0) values[count++] = bucket.input;
			}
			if (count > 0) {
				Arrays.sort(values, 0, count);
				// Values at the 40th, 70th and 90th percentile positions: with 10 active days, the
				// 5th, 8th and 10th smallest. With one active day all equal it, so that day is
				// level 1.
				low = values[(int) (count * .4d)];
				mid = values[(int) (count * .7d)];
				high = values[(int) (count * .9d)];
			}
		}

		Bucket at(int span, int day) {
			return periods.getOrDefault(start(span, day) * 3 + span, Bucket.ZERO);
		}

		long input(int day) {
			return at(0, day).input;
		}

		int level(int day) {
			var value = input(day);
			// Thresholds are per scope, so colours compare days within one account, model or task.
			return value <= 0 ? 0 : value <= low ? 1 : value <= mid ? 2 : value <= high ? 3 : 4;
		}
	}

	private static final Scope EMPTY = new Scope();
}
