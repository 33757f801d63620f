/*
 * Groups requests into briefing families by their topmost ancestor and puts each family into
 * exactly one list. A family goes to attention when a member needs action, to running when a
 * member is active, or to fresh when an inactive member answered after it was last read. Item
 * holds per-request counters, Family accumulates members through accept, and the constructor does
 * the grouping once. Static helpers restore a saved segment, strip Markdown for a one-line preview
 * and format elapsed time.
 */
package ai.arde.mobile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 브리핑의 순수 분류/표시 데이터 모델. Android View나 Context에 묶지 않고
 * 주의 → 실행 → 새 답변으로 묶음을 나눈다.
 */
final class BriefingModel {
    static final int BRIEF = 4;
    /**
     * Segments that restore accepts, with BRIEF first.
     */
    static final int[] ORDER = {BRIEF, 0, 1, 3};

    /**
     * 미리보기에서 지울 Markdown 표식. 줄 앞의 제목·목록·인용 표식, 링크, 코드,
     * 강조를 걷어낸다. `_`와 `__`는 단어 내부일 때 제외해 `test_file.py` 같은
     * 식별자를 파괴하지 않고, 단일 `*`도 단어에 붙어 있으면 남긴다.
     */
    private static final Pattern PREFIX = Pattern.compile(
        "(?m)^[\\t ]*(?:(?:#{1,6}|[-+*>]|\\d+[.)])[\\t ]+)+");
    /**
     * Keeps the link or image text; the target may contain one level of parentheses.
     */
    private static final Pattern LINK = Pattern.compile(
        "!?\\[([^\\]\\n]*)\\]\\((?:[^()\\n]|\\([^()\\n]*\\))*\\)");
    private static final Pattern EMPHASIS = Pattern.compile(
        "(?<![\\p{L}\\p{N}_/\\\\])(_{1,2})(?=\\S)(.+?)(?<!\\s)\\1"
            + "(?![\\p{L}\\p{N}_]|\\.[\\p{L}\\p{N}])"
    );
    /**
     * Double or triple stars capture into group 2 and a lone star into group 3.
     */
    private static final Pattern STARS = Pattern.compile(
        "(\\*{2,3})(?=\\S)(.+?)(?<!\\s)\\1"
            + "|(?<![\\p{L}\\p{N}*])\\*(?=\\S)([^*\\n]+?)(?<!\\s)\\*(?![\\p{L}\\p{N}*])"
    );
    private static final Pattern CODE = Pattern.compile("(`+)(.+?)\\1");

    final List<Family> attention = new ArrayList<>();
    final List<Family> running = new ArrayList<>();
    final List<Family> fresh = new ArrayList<>();
    final int count;

    /** 저장된 세그먼트가 알 수 없는 값이면 브리핑 화면으로 복원한다. */
    static int restore(int stored) {
        // An unlisted value such as 2 falls back to BRIEF.
        for (int segment : ORDER) if (stored == segment) return segment;
        return BRIEF;
    }

    static final class Item {
        final String id;
        final String parent;
        final String status;
        int jobs;
        int approvals;
        boolean pending;
        int questions;
        boolean answer;
        long messageAt;
        long started;

        Item(String id, String parent, String status) {
            this.id = id;
            this.parent = parent;
            this.status = status;
        }

        /**
         * Queued and cancel_requested count as active in addition to what UiFormat.isActive
         * decides.
         */
        boolean active() {
            return UiFormat.isActive(status, jobs)
                || "queued".equals(status) || "cancel_requested".equals(status);
        }

        /** 답변 등장과 실행 시작보다 우선하는 주의 이벤트의 순위. */
        int priority() {
            if (questions > 0) return 5;
            if (approvals > 0) return 4;
            if ("failed".equals(status) || "error".equals(status)) return 3;
            if (UiFormat.needsAttention(status, pending, approvals)) return 2;
            return 0;
        }

        /**
         * The default covers priority 2; the label is meaningful only for items with a positive
         * priority.
         */
        String label() {
            switch (priority()) {
                case 5: return "질문";
                case 4: return "승인 대기";
                case 3: return "실패";
                default: return "확인 필요";
            }
        }
    }

    static final class Family {
        final Item root;
        final List<Item> working = new ArrayList<>();
        Item action;
        Item reply;
        long start;

        Family(Item root) {
            this.root = root;
        }

        void accept(Item candidate, long read) {
            int priority = candidate.priority();
            // Keeps the highest-priority member; on a tie the first one accepted stays.
            if (priority > 0 && (action == null || priority > action.priority())) action = candidate;
            // An item can be both the action and a working member; only inactive items can become
            // the reply.
            if (candidate.active()) {
                working.add(candidate);
                // Start is the earliest positive start time among active members.
                if (candidate.started > 0 && (start == 0 || candidate.started < start)) {
                    start = candidate.started;
                }
            } else if (candidate.answer && candidate.messageAt > read
                && (reply == null || candidate.messageAt > reply.messageAt)) {
                reply = candidate;
            }
        }
    }

    /**
     * 각 항목을 최상위 조상의 묶음으로 모은다. 조상 탐색은 항목 수만큼으로 제한해
     * 순환을 끊고, 루트에 닿지 못한 항목은 버린다. 읽음 기준은 항목과 루트의 열람
     * 시각 및 {@code since} 중 가장 늦은 값이다. 새 답변은 최신순 10개까지 남긴다.
     */
    BriefingModel(List<Item> items, Map<String, Long> open, long since, int report) {
        Map<String, Item> alive = new LinkedHashMap<>();
        Map<String, Family> families = new LinkedHashMap<>();
        for (Item item : items) {
            // Items with an empty id or archived status are excluded both as members and as
            // ancestors.
            if (item.id.isEmpty() || "archived".equals(item.status)) continue;
            alive.put(item.id, item);
            if (item.parent.isEmpty()) families.put(item.id, new Family(item));
        }
        for (Item item : alive.values()) {
            Item root = item;
            int depth = 0;
            // With at most alive.size() steps, a cycle stops on an item whose parent is non-empty,
            // and a missing parent stops early; in both cases families.get finds nothing and the
            // item is dropped.
            while (!root.parent.isEmpty() && depth++ < alive.size()) {
                Item parent = alive.get(root.parent);
                if (parent == null) break;
                root = parent;
            }
            Family family = families.get(root.id);
            if (family == null) continue;
            // E.g. since 100, item opened 150, root opened 200: read is 200, so only replies after
            // 200 count as fresh.
            long read = Math.max(since, Math.max(
                open.getOrDefault(item.id, 0L), open.getOrDefault(root.id, 0L)
            ));
            family.accept(item, read);
        }
        for (Family family : families.values()) {
            // The lists are exclusive and checked in this order.
            if (family.action != null) attention.add(family);
            else if (!family.working.isEmpty()) running.add(family);
            else if (family.reply != null) fresh.add(family);
        }
        fresh.sort((a, b) -> Long.compare(b.reply.messageAt, a.reply.messageAt));
        if (fresh.size() > 10) fresh.subList(10, fresh.size()).clear();
        // The count adds the report value to the number of attention families.
        count = attention.size() + report;
    }

    /** Markdown 표식을 걷어낸 한 줄 미리보기. */
    static String preview(String body) {
        if (body == null || body.isEmpty()) return "";
        // Order matters: line prefixes go first, and links and code are unwrapped before stars and
        // underscores are processed.
        String plain = PREFIX.matcher(body).replaceAll("");
        plain = LINK.matcher(plain).replaceAll("$1");
        plain = CODE.matcher(plain).replaceAll("$2");
        // A group that did not take part adds nothing, so one replacement serves both star forms.
        plain = STARS.matcher(plain).replaceAll("$2$3");
        plain = EMPHASIS.matcher(plain).replaceAll("$2");
        return UiFormat.oneLine(plain);
    }

    static String elapsed(long start, long now) {
        // Unknown or future start times give an empty string.
        if (start <= 0 || start > now) return "";
        long minutes = (now - start) / 60_000L;
        if (minutes == 0) return "방금";
        if (minutes < 60) return minutes + "분";
        // Units truncate: 125 minutes gives 2 hours and 1500 minutes gives 1 day.
        if (minutes < 24 * 60L) return minutes / 60L + "시간";
        return minutes / 1440L + "일";
    }
}
