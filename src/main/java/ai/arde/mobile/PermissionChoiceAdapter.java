/*
 * Feeds an Android spinner with execution-permission choices, one label per Choice, optionally
 * behind a leading prompt row. The offset field converts display positions to list indexes for
 * both mode and index. isEnabled blocks the prompt and disabled choices from selection. It also
 * drives the styling applied to both the closed and the dropdown views.
 */
package ai.arde.mobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class PermissionChoiceAdapter extends ArrayAdapter<String> {
    final List<ExecutionPermission.Choice> choices;
    final int offset;

    PermissionChoiceAdapter(Context context, List<ExecutionPermission.Choice> choices, boolean prefix) {
        super(context, android.R.layout.simple_spinner_item);
        this.choices = choices;
        // offset is 1 with the prompt row and 0 without, so display position p maps to choices
        // index p - offset.
        offset = prefix ? 1 : 0;
        if (prefix) add("실행 권한을 선택하세요");
        for (ExecutionPermission.Choice mode : choices) add(mode.label);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    String mode(int displayPosition) {
        // The prompt row and out-of-range positions give an empty id; e.g. with a prefix, position
        // 2 returns choices.get(1).id.
        return displayPosition < offset || displayPosition >= getCount() ? "" : choices.get(displayPosition - offset).id;
    }

    int index(String id) {
        // Returns a display position, not a list index, and -1 when no choice has that id.
        for (int i = 0; i < choices.size(); i++) if (choices.get(i).id.equals(id)) return i + offset;
        return -1;
    }

    /**
     * Reporting not-all-enabled makes the list ask isEnabled row by row, so disabled choices
     * cannot be picked.
     */
    @Override public boolean areAllItemsEnabled() { return false; }
    @Override public boolean isEnabled(int position) {
        return position >= offset && position < getCount() && choices.get(position - offset).enabled;
    }
    private View style(View view, int position) {
        // Rows are at least 48dp tall, disabled rows use the SUBTLE color, and single-line mode is
        // off so long labels wrap.
        view.setMinimumHeight(Ui.dp(getContext(), 48));
        view.setEnabled(isEnabled(position));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTypeface(Ui.Fonts.get(400));
            text.setTextSize(14);
            text.setSingleLine(false);
            text.setTextColor(isEnabled(position) ? Ui.INK : Ui.SUBTLE);
        }
        return view;
    }
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        return style(super.getView(position, convertView, parent), position);
    }
    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return style(super.getDropDownView(position, convertView, parent), position);
    }
}
