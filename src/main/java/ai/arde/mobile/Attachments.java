/*
 * Copies files chosen in the system document picker into app-private storage, keeps each thread's
 * draft list as JSON in SharedPreferences, shows the drafts as removable rows, uploads them in
 * resumable chunks, and deletes local copies once they are no longer referenced. Control starts at
 * pick(), which records the thread and launches the picker; result() passes the reply to stage(),
 * which copies on the io executor and persists each draft. The staging flag, checked together with
 * host.busy(), lets only one stage or remove run at a time, and both clear it and re-render on the
 * UI thread. upload() records server ids through a Checkpoint, and sent() and releasePending()
 * delete files no longer listed.
 */
package ai.arde.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns staged attachment lifecycle from SAF copy through removal/upload/send handoff. */
final class Attachments {
    /**
     * Supplies the current thread, a client, busy state and callbacks; changed() is called
     * whenever staging flips so the host can refresh controls that depend on it.
     */
    interface Host {
        String thread();
        CoreClient client();
        boolean busy();
        void notice(String value);
        default void saveResult(String value) { notice(value); }
        default void saveProgress(String value, boolean active) {}
        void changed();
    }
    /**
     * LIMIT is 104,857,600 bytes and is checked against both the reported size and the bytes
     * actually copied; CHUNK sizes both the copy buffer and each upload chunk.
     */
    static final int PICK = 7441; static final int SAVE = 7442; static final long LIMIT = 100L * 1024 * 1024; static final int CHUNK = 256 * 1024;
    final Activity activity; final SharedPreferences prefs; final ExecutorService io, downloadIo; final Host host;
    String pickerThread, progress = ""; boolean staging; LinearLayout rows;
    final AttachmentSaver saver;
    Attachments(Activity activity, SharedPreferences prefs, ExecutorService io, Host host) { this(activity, prefs, io, io, host); }
    /**
     * The saver gets render as its callback, so its progress text is redrawn in this list.
     */
    Attachments(Activity activity, SharedPreferences prefs, ExecutorService io, ExecutorService downloadIo, Host host) { this.activity = activity; this.prefs = prefs; this.io = io; this.downloadIo = downloadIo; this.host = host; saver = new AttachmentSaver(activity, host, this::render); }
    /**
     * A missing key yields an empty list, while malformed JSON raises IllegalStateException
     * instead of silently dropping drafts.
     */
    JSONArray drafts(String thread) { try { return new JSONArray(prefs.getString("files_" + thread, "[]")); } catch (Exception e) { throw new IllegalStateException("첨부 상태를 읽지 못했습니다.", e); } }
    /**
     * commit() is synchronous, and a false result becomes an exception so no caller assumes the
     * list was saved when it was not.
     */
    void persist(String thread, JSONArray drafts) { if (!prefs.edit().putString("files_" + thread, drafts.toString()).commit()) throw new IllegalStateException("첨부 상태를 저장하지 못했습니다."); }
    File folder() { var root = new File(activity.getFilesDir(), "attachments"); if (!root.isDirectory() && !root.mkdirs()) throw new IllegalStateException("첨부 저장 공간을 만들 수 없습니다."); return root; }
    /**
     * Rejects any stored local name whose canonical parent is not the attachments folder, so a
     * value such as "../x" throws IOException instead of reaching outside it.
     */
    File file(JSONObject d) throws Exception { var f = new File(folder(), d.getString("local")); if (!f.getCanonicalFile().getParentFile().equals(folder().getCanonicalFile())) throw new IOException("Invalid attachment path"); return f; }
    void pick() { pick(false); }
    void pick(boolean mediaOnly) {
        if (host.busy() || staging) return; pickerThread = host.thread(); if (pickerThread == null) return;
        // result() reads the thread back from prefs rather than from pickerThread, so the target
        // thread survives the activity being recreated while the picker is open.
        prefs.edit().putString("file_picker_thread", pickerThread).commit();
        var picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Restrict the picker to images and videos.
        if (mediaOnly) picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
        activity.startActivityForResult(picker, PICK);
    }
    boolean result(int request, int result, Intent data) {
        // A multi-select reply arrives as ClipData and a single pick only through getData(), which
        // is wrapped as a one-item ClipData so stage handles both alike. PICK always returns true,
        // even when cancelled.
        if (request == PICK) { if (result == Activity.RESULT_OK && data != null) { var t = prefs.getString("file_picker_thread", null); if (t != null) { var clip = data.getClipData() != null ? data.getClipData() : data.getData() == null ? null : ClipData.newRawUri("첨부", data.getData()); if (clip != null) stage(t, clip); } } return true; }
        return request == SAVE && saver.result(result, data);
    }
    void save(JSONObject attachment) { saver.save(attachment); }
    void stage(String thread, ClipData clip) {
        // Setting staging before the job starts blocks another pick, stage or remove until the
        // finally block clears it.
        if (host.busy() || staging) return; staging = true; host.changed();
        io.execute(() -> {
            try {
                var drafts = drafts(thread);
                for (int i = 0; i < clip.getItemCount(); i++) {
                    var uri = clip.getItemAt(i).getUri(); if (uri == null) continue;
                    if (!"content".equals(uri.getScheme())) throw new IOException("문서 선택기로 파일을 선택하세요.");
                    // The count covers persisted drafts plus items added earlier in this loop,
                    // because drafts grows with each put.
                    if (drafts.length() >= 16) throw new IOException("첨부는 최대 16개입니다.");
                    // size stays -1 when the provider reports none; -1 passes the check below, and
                    // the copy loop then enforces the limit.
                    String name = "attachment"; long size = -1;
                    try (var c = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
                        if (c != null && c.moveToFirst()) { int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME), s = c.getColumnIndex(OpenableColumns.SIZE); if (n >= 0) name = c.getString(n); if (s >= 0 && !c.isNull(s)) size = c.getLong(s); }
                    }
                    if (size > LIMIT) throw new IOException("파일당 최대 100 MB까지 첨부할 수 있습니다.");
                    // Replaces backslash, slash, colon and control characters, caps the name at
                    // 170 characters, then strips trailing dots and spaces: "a/b. . " becomes
                    // "a_b", and "..." falls back to "attachment". The file on disk always uses a
                    // random UUID instead.
                    name = name == null ? "attachment" : name.replaceAll("[\\\\/:\\p{Cntrl}]", "_"); if (name.length() > 170) name = name.substring(0, 170); name = name.replaceAll("[. ]+$", ""); if (name.isEmpty()) name = "attachment";
                    var local = new File(folder(), UUID.randomUUID().toString()); var hash = MessageDigest.getInstance("SHA-256"); long copied = 0;
                    try (var in = activity.getContentResolver().openInputStream(uri); var out = new FileOutputStream(local)) {
                        if (in == null) throw new IOException("파일을 읽을 수 없습니다.");
                        // The limit is tested before writing, so the chunk that crosses it is
                        // never written, and the catch below deletes the partial copy; the hash
                        // covers exactly the bytes written.
                        var buffer = new byte[CHUNK]; for (int r; (r = in.read(buffer)) != -1; ) { copied += r; if (copied > LIMIT) throw new IOException("파일당 최대 100 MB입니다."); out.write(buffer, 0, r); hash.update(buffer, 0, r); }
                    } catch (Throwable t) { local.delete(); throw t; }
                    if (copied == 0) { local.delete(); throw new IOException("빈 파일은 첨부할 수 없습니다."); }
                    // Records the copied byte count, not the provider's size. createKey identifies
                    // the draft for remove and sent and is the idempotency key for its creation in
                    // upload. Each persist commits everything so far, so earlier items stay staged
                    // if a later one fails, while a failed save deletes this copy.
                    try { drafts.put(new JSONObject().put("name", name).put("size", copied).put("local", local.getName()).put("sha256", hex(hash.digest())).put("createKey", CoreClient.actionKey()));
                        persist(thread, drafts); } catch (Throwable t) { local.delete(); throw t; }
                }
            } catch (Exception e) { activity.runOnUiThread(() -> host.notice(e.getMessage())); }
            finally { activity.runOnUiThread(() -> { staging = false; render(); host.changed(); }); }
        });
    }
    void mount(LinearLayout layout) { rows = layout; render(); }
    void render() {
        // Rows are rebuilt from prefs on every call; with no current thread the list is left
        // empty.
        if (rows == null) return; rows.removeAllViews(); String thread = host.thread(); if (thread == null) return;
        JSONArray drafts = drafts(thread);
        for (int i = 0; i < drafts.length(); i++) {
            JSONObject d = drafts.optJSONObject(i); if (d == null) continue;
            LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(Ui.dp(activity, 48));
            if (d.optString("name").matches("(?i).*\\.(png|jpg|jpeg|webp|gif)$")) {
                try { BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; BitmapFactory.decodeFile(file(d).getPath(), o);
                    // Samples by the largest side over 128, e.g. a 4000×3000 image gives 31;
                    // decode failures are swallowed so the row still appears without a thumbnail.
                    o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / 128); o.inJustDecodeBounds = false;
                    ImageView thumb = new ImageView(activity); thumb.setImageBitmap(BitmapFactory.decodeFile(file(d).getPath(), o)); thumb.setScaleType(ImageView.ScaleType.CENTER_CROP); row.addView(thumb, new LinearLayout.LayoutParams(Ui.dp(activity, 40), Ui.dp(activity, 40)));
                } catch (Exception ignored) {}
            }
            // Drafts from stage never carry mimeType, so for them only the extension list adds the
            // extra note.
            String name = d.optString("name"), detail = name + " · " + sizeLabel(d.optLong("size")) + (d.optString("mimeType").startsWith("video/") || name.matches("(?i).*\\.(mp4|mov|mkv|webm|avi|m4v|pdf|docx?|xlsx?|pptx?|odt|ods|odp)$") ? " · 원본 전달 · 분석은 모델의 도구 지원에 따릅니다" : "");
            row.setTooltipText(detail);
            TextView label = Ui.label(activity, displayLabel(name, d.optLong("size"))); label.setSingleLine(false); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); label.setMinimumHeight(Ui.dp(activity, 48)); label.setGravity(Gravity.CENTER_VERTICAL); label.setTooltipText(detail); label.setContentDescription(detail); row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            var remove = Ui.iconButton(activity, activity.getDrawable(activity.getResources().getIdentifier("ic_close", "drawable", activity.getPackageName())), name + " 첨부 제거", false, () -> remove(thread, d));
            // Disabled under the same busy-or-staging condition that remove itself checks.
            remove.setContentDescription(d.optString("name") + " 첨부 제거"); remove.setEnabled(!host.busy() && !staging); row.addView(remove, new LinearLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)));
            rows.addView(row);
        }
        // The saver's progress text takes precedence over this class's own.
        String message = !saver.progress().isEmpty() ? saver.progress() : progress;
        if (staging || !message.isEmpty()) rows.addView(Ui.label(activity, staging ? "첨부 파일 준비 중…" : message));
        if (rows.getParent() instanceof android.widget.ScrollView) {
            var scroll = (View) rows.getParent(); var lp = scroll.getLayoutParams();
            float fontScale = activity.getResources().getConfiguration().fontScale; int rowHeight = Math.max(48, (int) Math.ceil(36 * fontScale));
            // rowHeight is at least 48 and grows only above font scale 1.33; e.g. three drafts at
            // scale 1.0 plus a message give 3×48+28 = 172 dp, capped at 180.
            lp.height = Ui.dp(activity, Math.min(180, drafts.length() * rowHeight + ((staging || !message.isEmpty()) ? 28 : 0)));
            scroll.setLayoutParams(lp);
        }
    }
    void remove(String thread, JSONObject d) {
        // The client is taken on the UI thread before the background job starts.
        if (host.busy() || staging) return; staging = true; host.changed(); var client = host.client();
        // Drafts with a server id are deleted on the server first; if that fails, the local draft
        // and file are kept.
        io.execute(() -> { try { if (d.has("id")) { if (client == null) throw new IOException("연결 후 다시 제거하세요."); client.mutate("DELETE", "/v1/threads/" + thread + "/attachments/" + d.getString("id"), null, CoreClient.actionKey()); }
            // Matches by createKey, because d comes from an earlier render and the list is reread
            // from prefs here.
            var old = drafts(thread); var keep = new JSONArray(); for (int i = 0; i < old.length(); i++) { var draft = old.getJSONObject(i); if (!draft.optString("createKey").equals(d.optString("createKey"))) keep.put(draft); } persist(thread, keep); file(d).delete(); }
            catch (Exception e) { activity.runOnUiThread(() -> host.notice(e.getMessage())); } finally { activity.runOnUiThread(() -> { staging = false; render(); host.changed(); }); } });
    }
    /**
     * Lets the caller persist drafts as soon as a server id is assigned, so a retried upload
     * reuses that id instead of creating another attachment.
     */
    interface Checkpoint { void save(JSONArray drafts) throws Exception; }
    /**
     * Adds "id" to the passed drafts in place and returns the ids in draft order; every draft must
     * end up ready on the server or the call throws.
     */
    JSONArray upload(CoreClient client, String thread, JSONArray drafts, Checkpoint checkpoint) throws Exception {
        JSONArray ids = new JSONArray(); String base = "/v1/threads/" + thread + "/attachments";
        for (int i = 0; i < drafts.length(); i++) {
            JSONObject d = drafts.getJSONObject(i); String id = d.optString("id"); JSONObject server;
            if (id.isEmpty()) { var created = client.mutate("POST", base, new JSONObject().put("name", d.getString("name")).put("size", d.getLong("size")), d.getString("createKey")); server = created.body.getJSONObject("attachment"); id = server.getString("id"); d.put("id", id); checkpoint.save(drafts); }
            else server = client.get(base + "/" + id).body.getJSONObject("attachment");
            if (!"ready".equals(server.optString("status"))) {
                // A length different from the recorded size means the local file changed after
                // staging. Seeking to receivedBytes resumes a partial upload, e.g. 524,288
                // restarts at the third chunk.
                try (var file = new RandomAccessFile(file(d), "r")) { if (file.length() != d.getLong("size")) throw new IOException("첨부 파일이 변경되었습니다."); file.seek(server.getLong("receivedBytes"));
                    // offset is the pointer after the read minus r, i.e. where this chunk began;
                    // the key is made once per chunk and reused on every retry of it.
                    byte[] buffer = new byte[CHUNK]; for (int r; (r = file.read(buffer)) != -1; ) { long offset = file.getFilePointer() - r; String key = CoreClient.actionKey();
                        var chunk = new JSONObject().put("offset", offset).put("dataBase64", Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, r)));
                        // At most three attempts, sleeping 350 then 700 ms; authentication and
                        // deadline failures are rethrown at once.
                        for (int retry = 0;; retry++) { try { client.mutate("POST", base + "/" + id + "/chunks", chunk, key); break; } catch (Exception e) { if (e instanceof RequestFailure.Authenticated || e instanceof RequestFailure.Deadline || retry >= 2) throw e; Thread.sleep(350L * (retry + 1)); } } }
                }
                client.mutate("POST", base + "/" + id + "/complete", new JSONObject().put("sha256", d.getString("sha256")), CoreClient.actionKey());
            } else if (!d.getString("sha256").equals(server.getString("sha256"))) throw new IOException("첨부 파일 검증에 실패했습니다.");
            ids.put(id);
        }
        return ids;
    }
    /**
     * Deletes the files of drafts whose createKey appears among the given objects and keeps the
     * rest; since render rebuilds views, this belongs on the UI thread.
     */
    void sent(String thread, JSONArray ids) throws Exception {
        JSONArray old = drafts(thread), keep = new JSONArray();
        for (int i = 0; i < old.length(); i++) { JSONObject d = old.getJSONObject(i), match = null; for (int j = 0; j < ids.length(); j++) if (d.optString("createKey").equals(ids.getJSONObject(j).optString("createKey"))) { match = ids.getJSONObject(j); break; } if (match != null) file(d).delete(); else keep.put(d); }
        persist(thread, keep); progress = ""; render();
    }
    /**
     * Deletes a snapshot's local file only if no files_, pending_ or saved_message_ entry still
     * names it; an entry that fails to parse counts as owning it, so unreadable state never causes
     * a deletion.
     */
    void releasePending(JSONArray snapshot) {
        for (int i = 0; i < snapshot.length(); i++) {
            var draft = snapshot.optJSONObject(i); if (draft == null) continue; var local = draft.optString("local"); if (local.isEmpty()) continue;
            boolean own = false;
            for (var entry : prefs.getAll().entrySet()) {
                if (!entry.getKey().startsWith("files_") && !entry.getKey().startsWith("pending_") && !entry.getKey().startsWith("saved_message_")) continue;
                try { if (!(entry.getValue() instanceof String text)) continue;
                    // files_ values are arrays, the other prefixes hold objects with an
                    // "attachments" array.
                    var files = entry.getKey().startsWith("files_") ? new JSONArray(text) : new JSONObject(text).optJSONArray("attachments");
                    if (files != null) for (int j = 0; j < files.length(); j++) { var saved = files.optJSONObject(j); if (saved != null && local.equals(saved.optString("local"))) own = true; }
                } catch (Exception ignored) { own = true; }
            }
            if (!own) try { file(draft).delete(); } catch (Exception ignored) {}
        }
    }
    /**
     * x & 255 maps the signed byte to 0–255, so -1 prints as "ff".
     */
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }
    /**
     * Non-breaking spaces keep the number and unit from wrapping apart in the two-line label.
     */
    static String displayLabel(String name, long bytes) { return name + " ·\u00A0" + sizeLabel(bytes).replace(' ', '\u00A0'); }
    /**
     * Uses 1024-based units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB", 1048576
     * gives "1.0 MB".
     */
    static String sizeLabel(long bytes) { return bytes < 1024 ? bytes + " B" : bytes < 1024*1024 ? String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0) : String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0*1024)); }
}
