/*
 * Holds a fixed set of ARGB colors for a dark or a light theme, chosen once in the private
 * constructor. Callers normalize a stored mode with mode(), resolve it against the system setting
 * with dark(), and then build the palette with of().
 */
package ai.arde.mobile;

final class ThemePalette {
    static ThemePalette of(final boolean dark) {
        return new ThemePalette(dark);
    }

    static String mode(final String mode) {
        // Any value other than light or system, including null, falls back to dark.
        return "light".equals(mode) || "system".equals(mode) ? mode : "dark";
    }

    static boolean dark(final String mode, final boolean sameAsSystem) {
        // Dark always gives true and light always gives false; system or any other string follows
        // sameAsSystem, so dark("system", true) is true.
        return "dark".equals(mode) || !"light".equals(mode) && sameAsSystem;
    }

    final int ink, muted, subtle, strong;
    final int accent, onAccent, accentContainer, onAccentContainer;
    final int accentFill, onAccentFill;
    final int page, panel, surface, high, line, outline;
    final int ok, warn, error;
    final int code;
    final int field, sheet, bubble, selected, file, rail;
    final int add, del, find, onFind, gutter;

    private ThemePalette(final boolean d) {
        ink = d ? 0xFFE9EBE7 : 0xFF242424;
        muted = d ? 0xFFA9ADA6 : 0xFF535353;
        subtle = d ? 0xFF969C94 : 0xFF595959;
        strong = d ? 0xFFE9EBE7 : 0xFF23684D;
        // Several fields reuse earlier ones, so assignment order matters. In light mode, accent
        // and onAccentContainer equal strong, and field, sheet, bubble, selected, file and rail
        // copy surface, panel, accentContainer or line, which must already be set.
        accent = d ? 0xFF53CD95 : strong;
        onAccent = d ? 0xFF0B120E : 0xFFFFFFFF;
        accentContainer = d ? 0xFF25352D : 0xFFEDF6F0;
        onAccentContainer = strong;
        accentFill = d ? accent : 0xFF23684D;
        onAccentFill = d ? onAccent : 0xFFFFFFFF;
        page = d ? 0xFF000000 : 0xFFFFFFFF;
        panel = d ? 0xFF101010 : 0xFFFFFFFF;
        surface = d ? 0xFF0B0B0B : 0xFFF6F6F6;
        high = d ? 0xFF222222 : 0xFFEEEEEE;
        line = d ? 0xFF1C1C1C : 0xFFD9D9D9;
        outline = d ? 0xFF333333 : 0xFF707070;
        ok = d ? 0xFF53CD95 : 0xFF2B6B47;
        warn = d ? 0xFFF1BA68 : 0xFF7A4E14;
        error = d ? 0xFFF08A98 : 0xFFA12D3A;
        code = d ? 0xFF101010 : 0xFFF6F6F6;
        field = d ? 0xFF0B0C0B : surface;
        sheet = d ? 0xFF101110 : panel;
        bubble = d ? 0xFF1C1E1C : surface;
        selected = d ? 0xFF2A2D2A : accentContainer;
        file = d ? 0xFF080908 : panel;
        rail = d ? 0xFF333733 : line;
        add = d ? 0xFF22352B : 0xFFE3EFE4;
        del = d ? 0xFF392726 : 0xFFF5E6E2;
        find = d ? 0xFFE6C26A : 0xFFEFD595;
        // onFind is the only color besides the fields that copy others which does not depend on
        // the theme.
        onFind = 0xFF262014;
        gutter = d ? 0xFFB4B4B4 : 0xFF595959;
    }
}
