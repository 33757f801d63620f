/*
 * Each test builds plain JSON or Item inputs and passes them straight to one list rule. It then
 * checks only the resulting order or grouping, with no activity or network involved.
 */
package ai.arde.mobile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The list rules the session screen rests on: lanes, account order and briefing sections. */
public class SessionRulesTest {
    /**
     * Builds one thread shaped like a sync entry. A null parent is stored as JSONObject.NULL, so
     * the key stays present. Every thread shares the same binding, so only the title, status and
     * pending approvals vary.
     */
    private static JSONObject thread(String id, String title, String parent, String status, int approvals) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("parentThreadId", parent == null ? JSONObject.NULL : parent)
                .put("status", status).put("binding", new JSONObject().put("accountId", "codex-mimi").put("modelId", "gpt-5.5"))
                .put("summary", new JSONObject().put("pendingApprovals", approvals));
    }

    @Test
    public void lanesGroupTwoOrMoreRootsAndKeepTheSelectedMemberWhenCollapsed() throws Exception {
        // a and c are the two numbered parts of one lane, and c has one approval. d carries the
        // lane prefix but has no partner, and b has no prefix.
        List<JSONObject> sessions = Arrays.asList(thread("a", "YUNA · Mina · 1/2", null, "idle", 0), thread("b", "plain", null, "idle", 0),
                thread("c", "YUNA · Mina · 2/2", null, "idle", 1), thread("d", "YUNA · Solo", null, "idle", 0));
        List<String> rows = new ArrayList<>();
        // The set of expanded lanes is empty, so the lane is collapsed, but c is passed as the
        // selected session.
        YunaLanes.render(sessions, new HashSet<>(), "c", new YunaLanes.Rows() {
            @Override public void header(YunaLanes.Group group, boolean expanded) { rows.add(group.name + "|" + group.status()); }
            @Override public void session(JSONObject session, boolean lane) { rows.add(session.optString("id") + (lane ? "+" : "")); }
        });
        // The expected output is a header whose status comes from c's single approval, then c
        // alone marked as a lane row, then b and d as ordinary rows. d forms no lane on its own.
        assertEquals(Arrays.asList("Mina|승인 대기 1", "c+", "b", "d"), rows);
    }

    @Test
    public void accountsFollowTheirLatestSessionAndTheRelayOneIsLeftOut() throws Exception {
        JSONArray accounts = new JSONArray().put(new JSONObject().put("id", "codex-cypher")).put(new JSONObject().put("id", "deeprelay"))
                .put(new JSONObject().put("id", "claude-current"));
        JSONArray bindings = new JSONArray()
                .put(new JSONObject().put("binding", new JSONObject().put("accountId", "codex-cypher")).put("updatedAt", "2026-12-01T00:00:00Z"))
                .put(new JSONObject().put("binding", new JSONObject().put("accountId", "claude-current"))
                        .put("summary", new JSONObject().put("lastMessageAt", "2026-12-17T00:00:00Z")));
        List<String> order = new ArrayList<>();
        // The account with the later timestamp comes first, whether that timestamp comes from
        // updatedAt or from summary.lastMessageAt. deeprelay does not appear in the result.
        for (JSONObject account : SessionOrder.recent(accounts, bindings)) order.add(account.getString("id"));
        assertEquals(Arrays.asList("claude-current", "codex-cypher"), order);
    }

    @Test
    public void briefingPutsAFamilyInOneSectionByItsMostUrgentMember() throws Exception {
        BriefingModel.Item root = new BriefingModel.Item("r", "", "idle");
        BriefingModel.Item worker = new BriefingModel.Item("w", "r", "running");
        worker.approvals = 1;
        BriefingModel.Item busy = new BriefingModel.Item("b", "", "running");
        BriefingModel.Item gone = new BriefingModel.Item("g", "", "archived");
        gone.approvals = 3;
        // The worker's approval puts the r and w family into attention, with the worker itself as
        // the action. The archived thread's three approvals produce no attention item, and the
        // lone running root goes to the running section.
        BriefingModel model = new BriefingModel(Arrays.asList(root, worker, busy, gone), new HashMap<>(), 0, 0);
        assertEquals(1, model.attention.size());
        assertEquals("w", model.attention.get(0).action.id);
        assertEquals("b", model.running.get(0).root.id);
        assertEquals(1, model.count);
    }
}
