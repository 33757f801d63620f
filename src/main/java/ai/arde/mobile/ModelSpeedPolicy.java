/*
 * Finds the index of the first option array whose second element equals the wanted id and whose
 * third element is empty, or -1 when there is none.
 */
package ai.arde.mobile;

import java.util.List;

/** Finds the option with the exact id and an empty qualifier field. */
final class ModelSpeedPolicy {
    private ModelSpeedPolicy() {}

    static int exactIndex(List<String[]> options, String desired) {
        if (desired == null) return -1;
        for (int index = 0; index < options.size(); index++) {
            String[] option = options.get(index);
            // Arrays shorter than three elements are skipped rather than failing.
            if (option.length >= 3 && desired.equals(option[1]) && option[2].isEmpty()) return index;
        }
        return -1;
    }
}
