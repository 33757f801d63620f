/*
 * Downloads one attachment chunk by chunk into a local file, and copies a local file to a storage
 * destination, accepting either only when the byte count and lowercase-hex SHA-256 match the
 * expected metadata. fetch checks the metadata, queues range requests on an executor, and appends
 * each returned byte array in submission order. It then syncs the file and rereads it through
 * verify, deleting it on any failure. range validates every Chunk against the requested offset and
 * the whole-file size and hash before assembling one request's bytes. store verifies the source,
 * writes it through a Destination, rereads the stored copy, and on any failure asks the
 * Destination to delete what it created.
 */
package ai.arde.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 첨부파일 다운로드/저장의 전송·검증 계약.
 * <ul>
 *   <li>한 번에 한 요청만 둔다.</li>
 *   <li>청크는 파일 offset 연속성과 전체 SHA-256을 증명해야 저장할 수 있다.</li>
 *   <li>손상·불완전·크기 불일치는 받은 파일 삭제로 이어진다.</li>
 * </ul>
 * {@link #fetch}는 완료될 때까지 막히므로 UI 스레드에서 직접 호출하면 안 된다.
 */
final class AttachmentTransfer {
    /** 다운로드 요청 하나와 파일 읽기 버퍼의 크기(256KiB). */
    static final int CHUNK = 262144;
    /** 첨부 하나의 최대 크기(100MiB). */
    static final long LIMIT = 100L * 1024 * 1024;
    /** 동시에 진행하는 청크 요청 수. */
    private static final int MAX_READS = 1;

    /** 청크 다운로드 원본. */
    interface Source {
        /**
         * {@code offset}에서 {@code requested}바이트 이하를 반환한다. 연결 끊김,
         * 취소, 프로토콜 위반으로 청크를 받지 못하면 예외를 던진다.
         */
        Chunk get(long offset, int requested) throws Exception;
    }

    /**
     * Receives the cumulative byte count after each request's bytes are written, so the last call
     * reports the full size.
     */
    interface Progress {
        void received(long received);
    }

    /**
     * One Source response: offset and next must bracket bytes exactly, and size and sha256 must
     * repeat the whole-file metadata, which range checks for every chunk.
     */
    static final class Chunk {
        final long offset;
        final long next;
        final long size;
        final String sha256;
        final byte[] bytes;

        Chunk(long offset, long next, long size, String sha256, byte[] bytes) {
            this.offset = offset;
            this.next = next;
            this.size = size;
            this.sha256 = sha256;
            this.bytes = bytes;
        }
    }

    /** 파일 하나의 크기와 SHA-256이 허용 범위와 소문자 16진 형식인지 확인한다. */
    static void metadata(long size, String sha256) throws IOException {
        // Size must be 1 to LIMIT inclusive, so empty files are rejected, and the hash must be
        // exactly 64 lowercase hex characters, the form hex produces, so a plain string comparison
        // decides equality.
        if (size < 1 || size > LIMIT || sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
            throw new IOException("첨부 크기 또는 SHA-256이 올바르지 않습니다.");
        }
    }

    /** 검증된 파일을 쓰고 다시 열어 크기와 SHA-256을 확인하는 저장 위치. */
    interface Destination {
        OutputStream open() throws Exception;
        InputStream read() throws Exception;
        /** 실패한 저장에서 만든 항목을 지우고, 지웠는지 여부를 반환한다. */
        boolean deleteCreated() throws Exception;
    }

    /**
     * 저장 실패. 원인 예외를 감추지 않고, {@link #removed}로 만든 항목이
     * 정리되었는지를 알린다.
     */
    static final class SaveFailure extends IOException {
        final boolean removed;

        SaveFailure(Exception cause, boolean removed) {
            super(cause.getMessage(), cause);
            this.removed = removed;
        }
    }

    /**
     * 원본을 먼저 검증하고 목적지에 쓴 뒤 다시 열어 재검증한다. 실패하면 목적지에
     * 만든 항목을 지우고 {@link SaveFailure}를 던진다.
     */
    static void store(File file, long size, String sha256, Destination destination)
            throws Exception {
        try {
            writeAndVerify(file, size, sha256, destination);
        } catch (Exception failure) {
            // Stays false when deleteCreated throws; that exception is dropped so the original
            // failure is the one reported as the cause.
            boolean removed = false;
            try {
                removed = destination.deleteCreated();
            } catch (Exception ignored) {
            }
            throw new SaveFailure(failure, removed);
        }
    }

    private static void writeAndVerify(
        File file, long size, String sha256, Destination destination
    ) throws Exception {
        // The source is verified before the destination is opened, so a corrupt or wrong-size file
        // never creates anything at the destination.
        try (InputStream input = new FileInputStream(file)) {
            verify(input, size, sha256);
        }
        try (
            InputStream input = new FileInputStream(file);
            OutputStream output = destination.open()
        ) {
            // A Destination may return null instead of throwing; this becomes a failure that store
            // turns into cleanup.
            if (output == null) {
                throw new IOException("저장 위치를 열 수 없습니다.");
            }
            byte[] buffer = new byte[CHUNK];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
        // Reading back through the Destination checks what was actually stored, not just what was
        // written.
        try (InputStream input = destination.read()) {
            verify(input, size, sha256);
        }
    }

    /**
     * 허용 크기보다 길지 않은 스트림을 고정 버퍼로 소비해 크기/SHA-256을 끝에서
     * 증명한다.
     */
    static void verify(InputStream input, long size, String sha256) throws Exception {
        metadata(size, sha256);
        if (input == null) throw new IOException("저장된 파일을 다시 읽을 수 없습니다.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[CHUNK];
        long total = 0;
        for (;;) {
            int read = input.read(buffer);
            if (read == -1) break;
            // A zero-length read is treated as a stall and fails rather than looping forever.
            if (read == 0) {
                throw new IOException("파일 읽기가 진행되지 않습니다.");
            }
            total += read;
            // Stops as soon as the stream passes the expected size, so an overlong stream is never
            // read beyond size plus one buffer.
            if (total > size) {
                throw new IOException("저장된 파일 크기가 다릅니다.");
            }
            digest.update(buffer, 0, read);
        }
        // A short stream fails here because total stays below size.
        if (total != size || !sha256.equals(hex(digest.digest()))) {
            throw new IOException("저장된 파일 크기 또는 SHA-256 검증에 실패했습니다.");
        }
    }

    /**
     * 청크를 {@code destination}에 차례로 기록한 뒤 파일 전체의 크기와 SHA-256을
     * 검증한다. 실패하거나 중단되면 받은 파일을 지운다.
     */
    static void fetch(
        Source source, File destination, long size, String sha256, Progress progress
    ) throws Exception {
        // Metadata is checked before the output file is created, so bad metadata leaves nothing to
        // delete.
        metadata(size, sha256);
        if (source == null) throw new IOException("연결 후 다시 저장하세요.");
        // Ceiling division: a 600000-byte file needs 3 requests of 262144, 262144 and 75712 bytes;
        // since size is at least 1, the pool always gets at least one thread.
        long requests = (size + CHUNK - 1) / CHUNK;
        ExecutorService executor = Executors.newFixedThreadPool(
            (int) Math.min(MAX_READS, requests)
        );
        ArrayDeque<Future<byte[]>> active = new ArrayDeque<>();
        try {
            try (FileOutputStream output = new FileOutputStream(destination)) {
                long offset = 0;
                long received = 0;
                while (received < size) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("다운로드가 중단되었습니다.");
                    }
                    // Keeps at most MAX_READS requests outstanding; the deque preserves submission
                    // order, so bytes are written at increasing offsets even if several requests
                    // run at once.
                    while (offset < size && active.size() < MAX_READS) {
                        int requested = (int) Math.min(CHUNK, size - offset);
                        long start = offset;
                        active.addLast(executor.submit(
                            () -> range(source, start, requested, size, sha256)));
                        offset += requested;
                    }
                    byte[] bytes;
                    try {
                        bytes = active.removeFirst().get();
                    } catch (ExecutionException failure) {
                        // The worker's own exception is rethrown unwrapped, so callers see the
                        // IOException or interruption raised by range or the Source.
                        if (failure.getCause() instanceof Exception) {
                            throw (Exception) failure.getCause();
                        }
                        throw new IOException(
                            "첨부 다운로드 실패", failure.getCause()
                        );
                    } catch (InterruptedException interruption) {
                        // Restores the interrupt flag before reporting the interruption.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("다운로드가 중단되었습니다.");
                    }
                    output.write(bytes);
                    received += bytes.length;
                    if (progress != null) progress.received(received);
                }
                // Forces the bytes to storage before the rereading verification.
                output.getFD().sync();
            }
            try (InputStream input = new FileInputStream(destination)) {
                verify(input, size, sha256);
            }
        } catch (Throwable failure) {
            // Any failure, including errors, cancels outstanding requests and removes the partly
            // written file before rethrowing.
            executor.shutdownNow();
            destination.delete();
            throw failure;
        }
        executor.shutdownNow();
    }

    private static byte[] range(
        Source source, long start, int requested, long size, String sha256
    ) throws Exception {
        byte[] assembled = null;
        for (int copied = 0; copied < requested; ) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("다운로드가 중단되었습니다.");
            }
            long offset = start + copied;
            int remaining = requested - copied;
            // Asks only for what is still missing, so a Source may return less than requested and
            // the loop continues at the next offset.
            Chunk chunk = source.get(offset, remaining);
            // Every chunk must be non-empty, fit in the remaining count, start exactly at the
            // asked offset, report next as its end, and carry the whole-file size and hash; the
            // non-empty rule also keeps the loop advancing.
            if (chunk == null || chunk.bytes == null || chunk.bytes.length < 1
                || chunk.bytes.length > remaining
                || chunk.offset != offset || chunk.next != offset + chunk.bytes.length
                || chunk.size != size || !sha256.equals(chunk.sha256)) {
                throw new IOException("첨부 다운로드 응답 검증에 실패했습니다.");
            }
            // A single full response is returned without copying; otherwise pieces such as 100000
            // then 162144 bytes are copied into one 262144-byte array.
            if (copied == 0 && chunk.bytes.length == requested) return chunk.bytes;
            if (assembled == null) assembled = new byte[requested];
            System.arraycopy(chunk.bytes, 0, assembled, copied, chunk.bytes.length);
            copied += chunk.bytes.length;
        }
        return assembled;
    }

    /**
     * Two lowercase digits per byte, masking with 0xff so negative bytes do not sign-extend; a
     * 32-byte SHA-256 digest gives the 64 characters that metadata expects.
     */
    static String hex(byte[] digest) {
        StringBuilder output = new StringBuilder();
        for (byte b : digest) {
            output.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return output.toString();
    }
}
