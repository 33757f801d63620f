/*
 * Saves one server attachment to a document the user picks, in steps that survive process death.
 * save checks the item and starts fetch on the WORK thread, which downloads it into a private
 * cache file; launch then opens the create-document picker, result takes the chosen Uri, and
 * download copies the cache into it and verifies it. Each phase change is written by persist as
 * one JSON record, which restore reads on the first construction in a process to re-verify,
 * relaunch or abandon the operation. The static active operation, progress text and weak current
 * saver are shared by all instances. finish is the single exit: it releases grants, stores a
 * notice, deletes the cache and clears active.
 */
package ai.arde.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AttachmentSaver {
    /**
     * Background work is posted back to the main looper through this handler so static state and
     * host calls happen there.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs fetch, verification and writing one after another; it is a daemon so it
     * never keeps the process alive.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "arde-attachment-save");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Static so an operation outlives activity recreation; null means idle, and save refuses new
     * work while it is set.
     */
    private static Operation active;
    /**
     * Guards restore so it runs once per process, on the first saver constructed.
     */
    private static boolean initialized;
    /**
     * Background callbacks reach the UI through this rather than a captured instance, so they talk
     * to the newest saver; being weak, it does not hold a destroyed activity.
     */
    private static WeakReference<AttachmentSaver> current = new WeakReference<>(null);
    /**
     * Empty means nothing to show; show passes its emptiness as the visibility flag.
     */
    private static String progress = "";

    private final Activity activity;
    private final Context app;
    private final Attachments.Host host;
    private final Runnable changed;
    private final SharedPreferences state;
    /**
     * The picker is launched only from a resumed saver.
     */
    private boolean resumed;

    AttachmentSaver(Activity activity, Attachments.Host host, Runnable changed) {
        this.activity = activity;
        app = activity.getApplicationContext();
        this.host = host;
        this.changed = changed;
        // Holds the pending operation record under "pending" and a message waiting for show under
        // "notice" and "noticePopup".
        state = app.getSharedPreferences("attachment_save_v2", Context.MODE_PRIVATE);
        current = new WeakReference<>(this);
        if (!initialized) {
            initialized = true;
            restore();
        }
    }

    /**
     * Created on demand inside the app's private files directory; an IOException stops the caller
     * if it cannot be made.
     */
    private File directory() throws IOException {
        File directory = new File(app.getFilesDir(), "attachment-downloads");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("다운로드 임시 저장 공간을 만들 수 없습니다.");
        }
        return directory;
    }

    /**
     * Only names of 36 hex digits or dashes plus ".cache" pass, e.g. UUID.randomUUID() + ".cache";
     * the canonical parent check also rejects a name that resolves outside the directory, which
     * matters because restore takes the name from stored preferences.
     */
    private File cache(String name) throws IOException {
        if (!name.matches("[0-9a-f-]{36}\\.cache")) throw new IOException("잘못된 다운로드 임시파일입니다.");
        File directory = directory();
        File file = new File(directory, name);
        if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) {
            throw new IOException("잘못된 다운로드 경로입니다.");
        }
        return file;
    }

    /**
     * destination and grants are stored only once the picker has returned. commit writes
     * synchronously, and a failure throws so the caller does not move on with an unrecorded phase.
     */
    private void persist(Operation op) throws Exception {
        JSONObject value = new JSONObject().put("item", op.item).put("cache", op.cache.getName())
                .put("phase", op.flow.phase.name());
        if (op.destination != null) {
            value.put("destination", op.destination.toString()).put("grants", op.grants);
        }
        if (!state.edit().putString("pending", value.toString()).commit()) {
            throw new IOException("첨부 저장 상태를 기록하지 못했습니다.");
        }
    }

    /**
     * Chooses recovery by the stored phase; any exception while parsing or rebuilding drops the
     * record in the catch below and leaves a popup notice instead.
     */
    private void restore() {
        try {
            String value = state.getString("pending", null);
            if (value != null) {
                JSONObject data = new JSONObject(value);
                Operation op = new Operation(data.getJSONObject("item"), cache(data.getString("cache")),
                        AttachmentSaveState.Phase.valueOf(data.getString("phase")));
                // The stored size and digest are checked again through
                // AttachmentTransfer.metadata; a failure here falls into the outer catch.
                AttachmentTransfer.metadata(op.item.getLong("size"), op.item.getString("sha256"));
                active = op;
                // A write may already have reached the destination, so it is only read back and
                // verified, never rewritten; a read or hash failure goes to failedWrite, which
                // tries to delete the document.
                if (op.flow.recoverReadOnly()) {
                    op.destination = Uri.parse(data.getString("destination"));
                    op.grants = data.optInt("grants");
                    progress = "이전 저장 결과 확인 중…";
                    WORK.execute(() -> {
                        try {
                            try (InputStream input = app.getContentResolver().openInputStream(op.destination)) {
                                AttachmentTransfer.verify(input, op.item.getLong("size"), op.item.getString("sha256"));
                            }
                            finish(op, "첨부 파일 저장을 확인했습니다.");
                        } catch (Exception ignored) {
                            failedWrite(op, "이전 저장이 완료되지 않았습니다.");
                        }
                    });
                } else if (op.flow.phase == AttachmentSaveState.Phase.CANCELLED) {
                    finish(op, "첨부 저장을 취소했습니다.", false);
                } else if (op.flow.mayFetch()) {
                    finish(op, "첨부 다운로드가 중단되었습니다. 다시 저장하세요.");
                } else if (op.flow.phase == AttachmentSaveState.Phase.READY) {
                    op.checking = true;
                    progress = "다운로드 임시파일 확인 중…";
                    WORK.execute(() -> {
                        try {
                            try (InputStream input = new FileInputStream(op.cache)) {
                                AttachmentTransfer.verify(input, op.item.getLong("size"), op.item.getString("sha256"));
                            }
                            MAIN.post(() -> {
                                op.checking = false;
                                AttachmentSaver saver = current.get();
                                // Launch only if this operation is still active and some saver is
                                // in the foreground; otherwise resume launches it later.
                                if (active == op && saver != null && saver.resumed) saver.launch(op);
                            });
                        } catch (Exception ignored) {
                            finish(op, "다운로드 임시파일을 복구하지 못했습니다. 다시 저장하세요.");
                        }
                    });
                } else progress = "저장 위치 선택 중…";
            }
            // Removes stray cache files, e.g. one left when finish could not delete it, while
            // sparing the active operation's cache.
            File[] files = directory().listFiles();
            if (files != null) for (File file : files) {
                if (file.getName().matches("[0-9a-f-]{36}\\.cache") && (active == null || !file.equals(active.cache))) {
                    file.delete();
                }
            }
        } catch (Exception ignored) {
            active = null;
            state.edit().remove("pending").putString("notice", "이전 첨부 저장 상태를 복구하지 못했습니다. 다시 저장하세요.")
                    .putBoolean("noticePopup", true).commit();
        }
    }

    /**
     * Re-registers as current so background callbacks reach this instance, and relaunches the
     * picker for a READY operation that is not being verified.
     */
    void resume() {
        resumed = true;
        current = new WeakReference<>(this);
        show();
        if (active != null && !active.checking && active.flow.phase == AttachmentSaveState.Phase.READY) launch(active);
    }

    /**
     * Only hides the progress view; the text stays in progress and show displays it again.
     */
    void pause() {
        resumed = false;
        host.saveProgress("", false);
    }

    void destroy() {
        resumed = false;
        host.saveProgress("", false);
        // Cleared only if still this saver, so destroying an old activity after a new one has
        // resumed does not detach the new one.
        if (current.get() == this) current.clear();
    }

    String progress() {
        return progress;
    }

    /**
     * Only the current, resumed saver displays anything. A pending notice is removed before it is
     * displayed, so it appears once; noticePopup picks saveResult over notice.
     */
    private void show() {
        if (current.get() != this || !resumed) return;
        String notice = state.getString("notice", null);
        if (notice != null) {
            boolean popup = state.getBoolean("noticePopup", false);
            state.edit().remove("notice").remove("noticePopup").commit();
            if (popup) host.saveResult(notice); else host.notice(notice);
        }
        host.saveProgress(progress, !progress.isEmpty());
        changed.run();
        host.changed();
    }

    private static void refresh() {
        AttachmentSaver saver = current.get();
        if (saver != null) saver.show();
    }

    /**
     * One save at a time; while one is active the user just sees its progress. The item is
     * deep-copied through its JSON text so later changes to source do not reach the operation.
     */
    void save(JSONObject source) {
        if (active != null) {
            host.notice(progress.isEmpty() ? "첨부 저장이 진행 중입니다." : progress);
            return;
        }
        CoreClient client = host.client();
        if (client == null) {
            host.notice("연결되어 있지 않습니다. 연결 후 다시 저장하세요.");
            return;
        }
        try {
            JSONObject item = new JSONObject(source.toString());
            AttachmentTransfer.metadata(item.getLong("size"), item.getString("sha256"));
            // Both identifiers are checked as 36 hex digits or dashes before they go into the
            // request path.
            if (!item.getString("threadId").matches("[0-9a-fA-F-]{36}")
                    || !item.getString("id").matches("[0-9a-fA-F-]{36}")) {
                throw new IOException("첨부 식별자가 올바르지 않습니다.");
            }
            // The record is persisted before active is set and work starts, so a crash during
            // download leaves a FETCHING record that restore can close.
            Operation op = new Operation(item, cache(UUID.randomUUID() + ".cache"), AttachmentSaveState.Phase.FETCHING);
            persist(op);
            active = op;
            progress = "첨부 다운로드 중…";
            show();
            WORK.execute(() -> fetch(op, client));
        } catch (Exception error) {
            host.notice("첨부 다운로드 실패: " + error.getMessage());
        }
    }

    /**
     * Runs on WORK and reads the content in ranges by offset and length; AttachmentTransfer.fetch
     * writes them into the cache and checks them against the expected size and digest.
     */
    private void fetch(Operation op, CoreClient client) {
        try (CoreClient.ReadScope read = client.readScope()) {
            String path = "/v1/threads/" + op.item.getString("threadId") + "/attachments/"
                    + op.item.getString("id") + "/content";
            AttachmentTransfer.fetch((offset, length) -> {
                JSONObject body = read.get(path + "?offset=" + offset + "&length=" + length).body;
                JSONObject metadata = body.getJSONObject("attachment");
                // Each response must name the same attachment and thread that was requested, or
                // the download fails.
                if (!op.item.getString("id").equals(metadata.getString("id"))
                        || !op.item.getString("threadId").equals(metadata.getString("threadId"))) {
                    throw new IOException("첨부 응답 대상이 다릅니다.");
                }
                return new AttachmentTransfer.Chunk(body.getLong("offset"), body.getLong("nextOffset"),
                        metadata.getLong("size"), metadata.getString("sha256"),
                        Base64.getDecoder().decode(body.getString("dataBase64")));
            }, op.cache, op.item.getLong("size"), op.item.getString("sha256"), downloaded -> MAIN.post(() -> {
                if (active == op) {
                    progress = "첨부 다운로드 중 · " + Attachments.sizeLabel(downloaded);
                    refresh();
                }
            }));
            // Completion is handled on the main thread; the new phase is persisted before the
            // picker opens, and without a resumed saver the picker waits for resume.
            MAIN.post(() -> {
                if (active != op) return;
                try {
                    op.flow.fetched();
                    persist(op);
                    progress = "첨부 다운로드 준비 완료";
                    AttachmentSaver saver = current.get();
                    if (saver != null && saver.resumed) saver.launch(op);
                } catch (Exception error) {
                    finish(op, "첨부 다운로드 실패: " + error.getMessage());
                }
            });
        } catch (Exception error) {
            finish(op, "첨부 다운로드 실패: " + error.getMessage());
        }
    }

    /**
     * The picker phase is persisted before the activity starts, so a crash while the picker is
     * open is recorded.
     */
    private void launch(Operation op) {
        try {
            op.flow.picker();
            persist(op);
            progress = "저장 위치 선택 중…";
            show();
            String name = op.item.optString("name", "attachment");
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(SaveMime.forName(name, op.item.optString("mimeType", "")))
                    .putExtra(Intent.EXTRA_TITLE, name);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(intent, Attachments.SAVE);
        } catch (Exception error) {
            finish(op, "저장창을 열지 못했습니다: " + error.getMessage());
        }
    }

    /**
     * Always reports the result as handled. A missing operation, or one whose flow does not accept
     * a result, only gets a notice.
     */
    boolean result(int resultCode, Intent data) {
        Operation op = active;
        if (op == null || !op.flow.acceptsResult()) {
            host.notice(op == null ? "첨부 저장 상태가 없습니다. 저장 결과를 확인하세요." : "첨부 저장 결과를 처리 중입니다.");
            return true;
        }
        // A cancelled picker or one that returned no Uri is persisted as cancelled on a
        // best-effort basis and closed with an inline notice.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            op.flow.cancel();
            try { persist(op); } catch (Exception ignored) { }
            finish(op, "첨부 저장을 취소했습니다.", false);
            return true;
        }
        op.destination = data.getData();
        try {
            // The writing phase is entered before the Uri is checked, so from here a failure is
            // treated as a possibly created document.
            op.flow.writing();
            if (!"content".equals(op.destination.getScheme())
                    || !DocumentsContract.isDocumentUri(app, op.destination)) {
                throw new IOException("문서 선택기가 올바른 저장 위치를 반환하지 않았습니다.");
            }
            // Only the read and write bits are kept, because those are the modes passed to take
            // and later release the persistable permission.
            op.grants = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            persist(op);
            if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                app.getContentResolver().takePersistableUriPermission(op.destination, op.grants);
            }
            progress = "첨부 저장 및 검증 중…";
            show();
            WORK.execute(() -> download(op));
        } catch (Exception error) {
            // failedWrite runs on WORK because deleting the document goes through the content
            // provider.
            WORK.execute(() -> failedWrite(op, "첨부 저장 실패: " + error.getMessage()));
        }
        return true;
    }

    /**
     * store copies the cache into the destination through these callbacks: open truncates with
     * "wt", read serves verification, and deleteCreated removes the document.
     */
    private void download(Operation op) {
        try {
            AttachmentTransfer.store(op.cache, op.item.getLong("size"), op.item.getString("sha256"),
                    new AttachmentTransfer.Destination() {
                        @Override public OutputStream open() throws Exception {
                            return app.getContentResolver().openOutputStream(op.destination, "wt");
                        }

                        @Override public InputStream read() throws Exception {
                            return app.getContentResolver().openInputStream(op.destination);
                        }

                        @Override public boolean deleteCreated() throws Exception {
                            return DocumentsContract.deleteDocument(app.getContentResolver(), op.destination);
                        }
                    });
            finish(op, "첨부 파일을 저장했습니다.\n\n"
                    + op.item.optString("name", "attachment") + " · " + Attachments.sizeLabel(op.item.getLong("size"))
                    + "\n저장 위치 · " + savedLocation(op.destination));
        } catch (AttachmentTransfer.SaveFailure error) {
            finish(op, cleanupMessage("첨부 저장 실패: " + error.getMessage(), error.removed));
        } catch (Exception error) {
            failedWrite(op, "첨부 저장 실패: " + error.getMessage());
        }
    }

    /**
     * Deletion is tried only for document Uris; an error leaves removed false, so the message
     * tells the user to check the location.
     */
    private void failedWrite(Operation op, String message) {
        boolean removed = false;
        try {
            if (op.destination != null && DocumentsContract.isDocumentUri(app, op.destination)) {
                removed = DocumentsContract.deleteDocument(app.getContentResolver(), op.destination);
            }
        } catch (Exception ignored) { }
        finish(op, cleanupMessage(message, removed));
    }

    /**
     * Builds a folder label from the document id. "primary:Download/a.pdf" gives the internal
     * storage label plus "/Download"; "raw:/storage/emulated/0/Download/a.pdf" gives the folder
     * with that prefix replaced; another volume id such as "1234-ABCD" is shown as is. Otherwise
     * the authority picks a generic label.
     */
    private String savedLocation(Uri destination) {
        try {
            String documentId = DocumentsContract.getDocumentId(destination);
            String storage = "내부 저장소";
            if (documentId != null && documentId.startsWith("raw:")) {
                String path = documentId.substring(4);
                int slash = path.lastIndexOf('/');
                if (slash > 0) path = path.substring(0, slash);
                return path.replace("/storage/emulated/0", storage);
            }
            if (documentId != null && documentId.indexOf(':') > 0) {
                String volume = documentId.substring(0, documentId.indexOf(':'));
                String documentPath = documentId.substring(documentId.indexOf(':') + 1);
                int slash = documentPath.lastIndexOf('/');
                String directory = slash < 0 ? "" : documentPath.substring(0, slash);
                if (!"primary".equals(volume)) storage = volume;
                return directory.isEmpty() ? storage : storage + "/" + directory;
            }
        } catch (Exception ignored) { }
        String authority = destination.getAuthority() == null ? "" : destination.getAuthority();
        if (authority.contains("downloads")) return "다운로드 폴더";
        return "저장 창에서 고른 위치";
    }

    /**
     * Adds to the message whether the unfinished document was deleted or may still exist.
     */
    private static String cleanupMessage(String message, boolean removedTarget) {
        return message + (removedTarget
                ? " · 생성된 미완성 문서를 삭제했습니다."
                : " · 생성된 문서가 남아 있을 수 있습니다. 저장 위치를 확인하세요. 자동으로 다시 저장하지 않습니다.");
    }

    private void finish(Operation op, String message) {
        finish(op, message, true);
    }

    /**
     * Runs on the main thread and returns at once for an operation that is no longer active, so a
     * second finish does nothing. The pending record is removed and the notice stored in one
     * commit before the cache is deleted and active cleared.
     */
    private void finish(Operation op, String message, boolean popup) {
        MAIN.post(() -> {
            if (active != op) return;
            if (op.destination != null && op.grants != 0) {
                try { app.getContentResolver().releasePersistableUriPermission(op.destination, op.grants); }
                catch (Exception ignored) { }
            }
            boolean noticeCommitted = state.edit().remove("pending").putString("notice", message)
                    .putBoolean("noticePopup", popup).commit();
            boolean cleaned = !op.cache.exists() || op.cache.delete();
            progress = "";
            active = null;
            // If the state commit or the cache deletion failed, a marked message is stored
            // instead, and if even that commit fails it is shown directly by a resumed saver.
            if (!noticeCommitted || !cleaned) {
                String failedMessage = message + " · 임시 저장 상태 정리에 실패했습니다.";
                noticeCommitted = state.edit().putString("notice", failedMessage).putBoolean("noticePopup", true).commit();
                AttachmentSaver saver = current.get();
                if (!noticeCommitted && saver != null && saver.resumed) saver.host.saveResult(failedMessage);
            }
            refresh();
        });
    }

    /**
     * Item, cache and flow are fixed at creation; destination and grants are set once the picker
     * returns, and checking is true while restore hashes the cache.
     */
    private static final class Operation {
        final JSONObject item;
        final File cache;
        final AttachmentSaveState flow;
        Uri destination;
        int grants;
        boolean checking;

        Operation(JSONObject item, File cache, AttachmentSaveState.Phase phase) {
            this.item = item;
            this.cache = cache;
            flow = new AttachmentSaveState(phase);
        }
    }
}
