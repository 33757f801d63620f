/*
 * Checks two text helpers under Robolectric. RichText.spans removes inline bold and code markers
 * and styles the remaining text. SaveMime.forName picks a MIME type for a saved file, trying the
 * name's extension first, then the declared type, then a generic fallback.
 */
package ai.arde.mobile;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichTextSaveMimeTest {
    @Test
    public void spansDropMarkersAndStyleBoldAndCodeParts() {
        Spanned text = (Spanned) RichText.spans("run **now** with `git log` ok");
        assertEquals("run now with git log ok", text.toString());
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // Markers are removed before spans are placed, so the bold run covers "now" at 4 to 7,
        // counted on the visible text.
        assertEquals(4, text.getSpanStart(bold[0]));
        assertEquals(7, text.getSpanEnd(bold[0]));
        TypefaceSpan[] mono = text.getSpans(0, text.length(), TypefaceSpan.class);
        BackgroundColorSpan[] shade = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, mono.length);
        assertEquals(1, shade.length);
        assertEquals("monospace", mono[0].getFamily());
        assertEquals(Ui.CODE_BG, shade[0].getBackgroundColor());
        // "run now with " is 13 characters, so the seven-character "git log" runs from 13 to 20,
        // and both the monospace span and the shading span cover that range.
        assertEquals(13, text.getSpanStart(mono[0]));
        assertEquals(20, text.getSpanEnd(mono[0]));
        assertEquals(13, text.getSpanStart(shade[0]));
        assertEquals(20, text.getSpanEnd(shade[0]));
        assertEquals("", RichText.spans(null).toString());
    }

    @Test
    public void saveMimePrefersExtensionThenValidDeclaredThenOctetStream() {
        assertEquals("application/pdf", SaveMime.forName("Report.PDF", "text/plain"));
        // With an unknown extension, the declared type is used, lowercased and without its
        // parameters.
        assertEquals("application/x-custom", SaveMime.forName("data.zzqq", "Application/X-Custom; v=1"));
        assertEquals("text/plain", SaveMime.forName("notes", "text/plain"));
        // A declared type that does not parse, or a wildcard, falls back to octet-stream, and so
        // does a bare ".pdf".
        assertEquals("application/octet-stream", SaveMime.forName("notes", "not a type"));
        assertEquals("application/octet-stream", SaveMime.forName("notes", "*/*"));
        assertEquals("application/octet-stream", SaveMime.forName(".pdf", ""));
    }
}
