/*
 * Holds shared helpers for the TV screen tests. startTv builds TvMainActivity through its whole
 * start-up. shown waits until find, a depth-first walk through the fragment managers and their
 * children, sees a fragment of the asked class. cards flattens a view tree into card labels for
 * assertions on the browse rows.
 */
package com.meltaren;

import android.support.v17.leanback.widget.ImageCardView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.meltaren.tv.TvMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Base of the TV screens' tests: the TV configuration, TvMainActivity, its fragments and cards. */
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public abstract class TvTest extends AppTest {
    static TvMainActivity startTv() {
        return Robolectric.buildActivity(TvMainActivity.class).setup().get();
    }

    /** The added fragment of [cls] in [fm] or its children, or null. */
    static <T> T find(FragmentManager fm, Class<T> cls) {
        // The walk is depth first: a fragment's children are searched before its later siblings,
        // so with two matches the earlier branch in the manager's list wins.
        for (Fragment f : fm.getFragments()) {
            // A fragment that is still listed but not added or being removed does not count, so a
            // screen on its way out is not found.
            if (!f.isAdded() || f.isRemoving()) continue;
            if (cls.isInstance(f)) return cls.cast(f);
            T child = find(f.getChildFragmentManager(), cls);
            if (child != null) return child;
        }
        return null;
    }

    /** Waits until the activity shows a fragment of [cls], and returns it. */
    static <T> T shown(TvMainActivity tv, Class<T> cls) {
        waitFor(() -> find(tv.getSupportFragmentManager(), cls) != null);
        idle();
        // The lookup runs again after idle(), since settling can replace the fragment that ended
        // the wait.
        return find(tv.getSupportFragmentManager(), cls);
    }

    /** The cards under [view] as "title | content", in layout order. */
    static List<String> cards(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof ImageCardView) {
            ImageCardView card = (ImageCardView) view;
            // A card with null or empty content gives only its title. Title "A" with content "B"
            // gives "A | B".
            out.add(card.getTitleText() + (card.getContentText() == null || card.getContentText().length() == 0 ? "" : " | " + card.getContentText()));
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, depth first, so the list follows the order of
            // the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(cards(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
