/*
 * Groups top-level sessions whose title has the form "YUNA · name" (optionally followed by " ·
 * n/m") into lanes keyed by name, account and model, then emits rows through Rows in the original
 * session order. A lane with two or more members appears once, as a header at its first member's
 * position followed by its members sorted by title. A single-member lane, and every other session,
 * appears as a plain row. A collapsed lane still shows its selected member.
 */
package ai.arde.mobile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class YunaLanes {
    static final class Group {
        final String key, name, model;
        final List<JSONObject> members = new ArrayList<>();
        /**
         * approvals sums pendingApprovals; running counts members with none pending that are
         * running or have active jobs, excluding status "unknown".
         */
        int approvals, running;
        boolean failed;
        Group(String key, String name, String model) {
            this.key = key;
            // Names starting with "yuna-shared." are shown under a fixed label instead.
            this.name = name.startsWith("yuna-shared.") ? "공용 칸" : name;
            this.model = model;
        }
        void add(JSONObject session) {
            members.add(session);
            JSONObject summary = session.optJSONObject("summary");
            int pending = summary == null ? 0 : summary.optInt("pendingApprovals");
            approvals += pending;
            String status = session.optString("status");
            failed |= status.equals("failed") || status.equals("error");
            if (pending == 0 && !status.equals("unknown") && (status.equals("running")
                    || summary != null && summary.optInt("activeJobs") > 0)) running++;
        }
        String status() {
            // Pending approvals take precedence over running work in the label.
            if (approvals > 0) return "승인 대기 " + approvals;
            if (running > 0) return "작업 중 " + running;
            return "입력 대기";
        }
    }

    interface Rows {
        void header(Group group, boolean expanded);
        void session(JSONObject session, boolean lane);
    }

    private static final Pattern TITLE = Pattern.compile("^YUNA · (.+?)(?: · \\d+/\\d+)?$");

    static void render(List<JSONObject> sessions, Set<String> expanded,
            String selectedId, Rows rows) {
        Map<String, Group> groups = new HashMap<>();
        // Keyed by object instance, because the second pass looks up the same session objects.
        Map<JSONObject, Group> assigned = new IdentityHashMap<>();
        for (JSONObject session : sessions) {
            // isNull is true for a missing or JSON-null field, so only sessions with a non-blank
            // parentThreadId are skipped as children.
            if (!session.isNull("parentThreadId")
                    && !session.optString("parentThreadId").trim().isEmpty()) continue;
            // Runs of whitespace collapse to one space before matching, so "YUNA  ·  Draft · 2/3"
            // yields the name "Draft".
            String title = session.optString("title").trim().replaceAll("\\s+", " ");
            Matcher match = TITLE.matcher(title);
            if (!match.matches()) continue;
            String name = match.group(1).trim();
            JSONObject binding = session.optJSONObject("binding");
            String model = binding == null ? "" : binding.optString("modelId");
            // Without a binding the key is just "Draft|"; with one it becomes, for example,
            // "Draft|acct/m1".
            String key = name + "|" + (binding == null ? "" :
                    binding.optString("accountId") + "/" + model);
            Group group = groups.computeIfAbsent(key, value -> new Group(value, name, model));
            group.add(session);
            assigned.put(session, group);
        }

        Set<String> emitted = new HashSet<>();
        for (JSONObject session : sessions) {
            Group group = assigned.get(session);
            if (group == null || group.members.size() < 2) {
                rows.session(session, false);
                continue;
            }
            // The first member reached emits the whole lane; later members of the same lane are
            // skipped here because they were already handled.
            if (!emitted.add(group.key)) continue;
            boolean open = expanded.contains(group.key);
            rows.header(group, open);
            group.members.sort(Comparator.comparing(item -> item.optString("title")));
            for (JSONObject member : group.members) {
                // When collapsed, the member whose id equals selectedId is still shown, so the
                // selection stays visible.
                if (open || member.optString("id").equals(selectedId)) rows.session(member, true);
            }
        }
    }
}
