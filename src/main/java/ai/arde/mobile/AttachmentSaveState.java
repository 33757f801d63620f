/*
 * Tracks one attachment save through fetching, ready, file picker, and then writing or
 * cancellation, allowing each step only from its single predecessor phase.
 */
package ai.arde.mobile;

/**
 * 첨부 저장의 단계와 그 사이의 허용된 전이.
 */
final class AttachmentSaveState {
    enum Phase { FETCHING, READY, PICKER, WRITING, CANCELLED }

    Phase phase;

    AttachmentSaveState(Phase phase) {
        this.phase = phase;
    }

    void fetched() {
        move(Phase.FETCHING, Phase.READY);
    }

    void picker() {
        move(Phase.READY, Phase.PICKER);
    }

    void writing() {
        move(Phase.PICKER, Phase.WRITING);
    }

    void cancel() {
        move(Phase.PICKER, Phase.CANCELLED);
    }

    boolean acceptsResult() {
        return phase == Phase.PICKER;
    }

    boolean mayFetch() {
        return phase == Phase.FETCHING;
    }

    /** 쓰기 단계에서만 참이다. */
    boolean recoverReadOnly() {
        return phase == Phase.WRITING;
    }

    /**
     * Throws without changing phase when the current phase is not the expected one, so a stale or
     * repeated call, such as cancel after writing, fails loudly.
     */
    private void move(Phase expected, Phase next) {
        if (phase != expected)
            throw new IllegalStateException("첨부 저장 상태가 변경되었습니다.");
        phase = next;
    }
}
