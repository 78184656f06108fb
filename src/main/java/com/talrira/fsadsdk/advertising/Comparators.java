/*
 * Each comparator turns its priority string into a list by splitting on commas, then trimming and
 * lower-casing every name, and ranks a provider by the position of its own trimmed, lower-cased
 * name in that list. The three public subclasses differ only in provider type and in how the name
 * is read, and each sort hands sortInto a fresh list to fill.
 */
package com.talrira.fsadsdk.advertising;

import com.talrira.fsadsdk.advertising.providers.AdProvider;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialProvider;
import com.talrira.fsadsdk.advertising.video.providers.VideoAdProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders providers by a comma separated priority list of provider names. Names missing from the
 * list go last, in their old order (the sort is stable).
 */
public class Comparators {

    abstract static class PriorityComparator<T> implements Comparator<T> {
        private final List<String> mPriorities = new ArrayList<String>();

        PriorityComparator(String priorities) {
            // A null string leaves the list empty, so every provider ranks equal and the input
            // order is kept.
            if (priorities != null)
                for (String name : Arrays.asList(priorities.split(",")))
                    mPriorities.add(name.trim().toLowerCase());
        }

        abstract String nameOf(T provider);

        private int rank(T provider) {
            String name = nameOf(provider);
            // With "admob, Facebook" a provider named "AdMob" ranks 0, "facebook" ranks 1, and
            // "unity" or a null name ranks Integer.MAX_VALUE; a name listed twice ranks at its
            // first position.
            int i = name == null ? -1 : mPriorities.indexOf(name.trim().toLowerCase());
            return i < 0 ? Integer.MAX_VALUE : i;
        }

        @Override
        public int compare(T a, T b) {
            // Integer.compare is used because subtracting ranks of Integer.MAX_VALUE could
            // overflow and flip the order.
            return Integer.compare(rank(a), rank(b));
        }

        <L extends List<T>> L sortInto(List<T> providers, L result) {
            // The input is copied first, so only the returned list is reordered and the caller's
            // list stays as it was.
            result.addAll(providers);
            Collections.sort(result, this);
            return result;
        }
    }

    public static class AdProviderComparator extends PriorityComparator<AdProvider> {
        public AdProviderComparator(String priorities) { super(priorities); }

        String nameOf(AdProvider p) { return p.getName(); }

        public List<AdProvider> sort(List<AdProvider> providers) {
            return sortInto(providers, new ArrayList<AdProvider>());
        }
    }

    public static class InterstitialProviderComparator extends PriorityComparator<InterstitialProvider> {
        public InterstitialProviderComparator(String priorities) { super(priorities); }

        String nameOf(InterstitialProvider p) { return p.getName(); }

        public List<InterstitialProvider> sort(List<InterstitialProvider> providers) {
            return sortInto(providers, new ArrayList<InterstitialProvider>());
        }
    }

    public static class VideoAdProviderComparator extends PriorityComparator<VideoAdProvider> {
        public VideoAdProviderComparator(String priorities) { super(priorities); }

        String nameOf(VideoAdProvider p) { return p.getName(); }

        public ArrayList<VideoAdProvider> sort(ArrayList<VideoAdProvider> providers) {
            return sortInto(providers, new ArrayList<VideoAdProvider>());
        }
    }
}
