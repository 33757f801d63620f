package ai.arde.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Token usage from MainActivity against the Core stand-in: the briefing's token summary, the usage screen and its drill-down; the feed's rules. */
@RunWith(RobolectricTestRunner.class)
public class TokenUsageTest {
    private static CoreStandIn core;

    @BeforeClass public static void start() throws Exception { core = new CoreStandIn(); }
    @AfterClass public static void stop() throws Exception { core.close(); }

    /** Whether a shown view is described exactly as text, e.g. a usage row's "name, 신규 입력 …". */
    private static boolean described(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.stream().anyMatch(view -> view.isShown() && text.contentEquals(view.getContentDescription()));
    }

    /** input, cache, output and calls summed over the rows the stand-in reports, of one account or (null) all. */
    private static long[] recorded(MobileConnection connection, String account) {
        try {
            JSONObject report = connection.client().get("/v1/token-usage").body;
            JSONArray rows = report.getJSONArray("rows");
            long[] sum = new long[4];
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                if (account != null && !account.equals(report.getJSONArray("accounts").getString(row.getInt(1)))) continue;
                for (int c = 0; c < 4; c++) sum[c] += row.getLong(4 + c);
            }
            return sum;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String amounts(long[] sum) {
        return "신규 입력 " + TokenUsage.full(sum[0]) + ", 캐시 " + TokenUsage.full(sum[1]) + ", 출력 " + TokenUsage.full(sum[2]);
    }

    private static UsageCells cells(MainActivity activity) {
        return Host.find(activity.getWindow().getDecorView(), UsageCells.class, null);
    }

    @Test
    public void afterAFewMessagesTheScreenShowsTodaysRecordedTotalsAndDrillsToTheAccountAndTheTask() throws Exception {
        MainActivity activity = Host.paired(core);
        MobileConnection stored = new MobileConnection(activity);
        Host.tap(activity, "전체*");
        Host.until(activity, 20_000, () -> Host.shows(activity, "README 정리"));
        Host.tap(activity, "README 정리");
        long before = recorded(stored, null)[3];
        List<String> messages = List.of("토큰이 얼마나 쓰이는지 보려고 보냅니다", "두 번째 메시지는 조금 더 길게 써 봅니다, 같은 세션에서", "셋");
        for (int i = 0; i < messages.size(); i++) {
            Host.type(activity, messages.get(i));
            Host.find(activity.getWindow().getDecorView(), SendButton.class, null).performClick();
            long answered = before + i + 1;
            Host.until(activity, 20_000, () -> recorded(stored, null)[3] == answered);
        }
        long[] all = recorded(stored, null), cypher = recorded(stored, "codex-cypher");
        stored.destroy();
        activity.onBackPressed();
        Host.tap(activity, "브리핑*");
        // The briefing's token row: today's new input.
        Host.until(activity, 20_000, () -> described(activity, "토큰 사용량, 오늘 신규 입력 " + TokenUsage.full(all[0])));
        Host.screenshot(activity, new File("/tmp/token-briefing.png"));

        assertTrue(Host.tap(activity, "오늘"));
        Host.until(activity, 20_000, () -> described(activity, "신규 입력 " + TokenUsage.full(all[0])));
        assertTrue(described(activity, "캐시 " + TokenUsage.full(all[1])));
        assertTrue(described(activity, "출력 " + TokenUsage.full(all[2])));
        assertTrue(described(activity, "사이퍼, " + amounts(cypher) + ", 상세"));
        // The date cells run to the screen's edges, today's column whole.
        Rect seen = new Rect();
        cells(activity).getGlobalVisibleRect(seen);
        assertEquals(cells(activity).getWidth(), seen.width());
        // Cells dragged to older weeks stay there through the list's refreshes (every 3 s).
        Host.swipe(activity, cells(activity), 300);
        float dragged = cells(activity).position();
        assertTrue(dragged > 0);
        Host.run(activity, 3500);
        assertEquals(dragged, cells(activity).position(), 0);
        Host.screenshot(activity, new File("/tmp/token-screen.png"));

        // The week holds today's usage too; the account's detail splits it by model and task.
        Host.tap(activity, "주");
        assertTrue(described(activity, "신규 입력 " + TokenUsage.full(all[0])));
        assertTrue(Host.tap(activity, "사이퍼"));
        assertTrue(described(activity, "5.5, " + amounts(cypher)));
        assertTrue(described(activity, "README 정리, " + amounts(cypher) + ", 대화로 이동"));
        Host.screenshot(activity, new File("/tmp/token-account.png"));
        // Back returns to the overview; on its task tab the row drills into the task (its title links to the session).
        activity.onBackPressed();
        assertTrue(Host.tap(activity, "작업"));
        ((View) Host.find(activity.getWindow().getDecorView(), TextView.class, "README 정리").getParent()).performClick();
        Host.run(activity, 300);
        assertTrue(described(activity, "사이퍼, " + amounts(cypher)));
        Host.screenshot(activity, new File("/tmp/token-task.png"));
        assertTrue(Host.tap(activity, "README 정리"));
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("composer"));
    }

    @Test
    public void aReportThat404sHidesTheFeatureAndIsNotAskedAgain() throws Exception {
        MainActivity activity = Host.paired(core);
        MobileConnection stored = new MobileConnection(activity);
        AtomicInteger reads = new AtomicInteger();
        // A Core without the endpoint: the read goes to a path the stand-in does not serve.
        TokenUsageScreen screen = new TokenUsageScreen(activity, stored, () -> {}, id -> true, id -> {}, (scope, path) -> {
            reads.incrementAndGet();
            return new TokenUsage(scope.get("/v1/absent" + path).body, System.currentTimeMillis());
        });
        screen.bind(true, false);
        screen.resume();
        Host.until(activity, 20_000, () -> screen.feed.missing);
        assertNull(screen.feed.report);
        assertFalse(screen.feed.failed);
        screen.open(null);
        assertFalse(screen.isOpen());
        // The one-minute poll does not ask again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Host.run(activity, 1000);
        assertEquals(1, reads.get());
        screen.destroy();
        stored.destroy();
    }

    @Test
    public void aReportFromAnEarlierConnectionIsDropped() throws Exception {
        MainActivity activity = Host.paired(core);
        MobileConnection stored = new MobileConnection(activity);
        CountDownLatch read = new CountDownLatch(1), release = new CountDownLatch(1);
        AtomicInteger changes = new AtomicInteger();
        TokenUsageFeed feed = new TokenUsageFeed(stored, changes::incrementAndGet, (scope, path) -> {
            TokenUsage report = new TokenUsage(scope.get(path).body, System.currentTimeMillis());
            read.countDown();
            release.await(20, TimeUnit.SECONDS);
            return report;
        }, null);
        feed.resetIfNeeded(false);
        feed.show(1);
        assertTrue(read.await(20, TimeUnit.SECONDS));
        // The report is read, then the phone starts pairing anew before it is applied.
        long pairing = stored.beginPairing();
        release.countDown();
        Host.run(activity, 1000);
        assertNull(feed.report);
        assertEquals(0, changes.get());
        // Back on a connection, the feed starts over and takes that connection's report.
        stored.restorePrevious(pairing);
        assertTrue(feed.resetIfNeeded(false));
        feed.show(1);
        Host.until(activity, 20_000, () -> feed.report != null);
        feed.destroy();
        stored.destroy();
    }
}
