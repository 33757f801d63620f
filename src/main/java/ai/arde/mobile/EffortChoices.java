/*
 * Builds the composer's effort rows from a catalog item. For a cursor-provider item with an
 * effortFamily, the rows come from every selectable sibling model in that family plus the item
 * itself, sorted by ORDER, and the selection follows the item's model id. Otherwise the rows are
 * just the item's efforts and the selection follows threadEffort. selected falls back to 0 when
 * nothing matches.
 */
package ai.arde.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Unified composer choices that preserve Core effort semantics and cross-model reachability. */
final class EffortChoices {
  final ArrayList<Choice> rows = new ArrayList<>();
  final int selected;
  final boolean byModel;

  EffortChoices(JSONObject catalog, JSONObject item, String threadEffort) {
    String family = item.optString("effortFamily");
    boolean cursor = "cursor".equals(catalog.optString("provider"));
    byModel = cursor && !family.isEmpty();
    if (byModel) {
      JSONArray models = catalog.optJSONArray("models");
      if (models != null) {
        for (int index = 0; index < models.length(); index++) {
          JSONObject model = models.optJSONObject(index);
          if (model != null
              && !model.optString("id").equals(item.optString("id"))
              && family.equals(model.optString("effortFamily"))
              && UiPolicy.selectableModel(model.optString("status"))) {
            add(model);
          }
        }
      }
    }
    // The item is added last; in by-model mode the sort below reorders it.
    add(item);
    if (byModel) {
      // List.sort is stable, so rows with equal labels keep insertion order; a label missing from
      // ORDER has index -1 and sorts first.
      rows.sort((left, right) -> Integer.compare(
          ORDER.indexOf(left.label), ORDER.indexOf(right.label)));
    }
    int found = 0;
    for (int index = 0; index < rows.size(); index++) {
      Choice row = rows.get(index);
      // In by-model mode, the first row of the current model wins whatever its effort.
      if ((byModel && row.modelId().equals(item.optString("id")))
          || (!byModel && row.effort.equals(threadEffort))) {
        found = index;
        break;
      }
    }
    selected = found;
  }

  private void add(JSONObject model) {
    JSONArray efforts = model.optJSONArray("efforts");
    if (efforts == null) return;
    for (int index = 0; index < efforts.length(); index++) {
      String value = efforts.optString(index);
      // In by-model mode, a none effort on a model without effortExplicit is shown with ORDER's
      // first label instead of none.
      boolean defaultChoice = byModel && !model.optBoolean("effortExplicit")
          && "none".equals(value);
      rows.add(new Choice(model, value, defaultChoice ? "기본" : value));
    }
  }

  ArrayList<String> labels() {
    ArrayList<String> values = new ArrayList<>();
    for (Choice row : rows) values.add(row.label);
    return values;
  }

  private static final List<String> ORDER =
      Arrays.asList("기본", "none", "minimal", "low", "medium", "high", "xhigh", "max", "ultra");

  static final class Choice {
    final JSONObject model;
    final String effort;
    final String label;

    Choice(JSONObject model, String effort, String label) {
      this.model = model;
      this.effort = effort;
      this.label = label;
    }

    String modelId() {
      return model.optString("id");
    }
  }
}
