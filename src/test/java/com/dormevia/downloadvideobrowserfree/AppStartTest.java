/*
 * Robolectric test that launches the app through Harness and lays the root content view out at
 * 1080×1920. It then dumps the visible view tree as indented text and checks the home screen:
 * three recommended pages, the expected page title somewhere in the dump, and exactly one child in
 * the ads container. print walks the tree depth-first.
 */
package com.dormevia.downloadvideobrowserfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.downloadvideobrowserfree.activity.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does and prints what the screen shows: `mvn test -Dtest=AppStartTest`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void openingTheAppShowsTheHomePage() {
        BrowserActivity activity = Harness.startApp().get();
        View root = activity.findViewById(android.R.id.content);
        // Exact measure specs force a phone-sized layout pass, so views get real sizes before they
        // are printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder screen = new StringBuilder();
        print(root, screen, "");
        System.out.println("Screen of " + activity.getTitle() + ":\n" + screen);

        RecyclerView pages = activity.findViewById(R.id.rv_recommend_page);
        assertEquals(3, pages.getAdapter().getItemCount());
        assertTrue(screen.toString().contains("Google"));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.rl_ads)).getChildCount());
    }

    private static void print(View view, StringBuilder out, String indent) {
        // An invisible or gone view is skipped along with its whole subtree, so the dump lists
        // only what can be shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a Button or EditText, has its text, and its hint if set,
        // printed in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" + (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "") : "";
        out.append(indent).append(view.getClass().getSimpleName()).append(text).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out, indent + "  ");
            }
        }
    }
}
