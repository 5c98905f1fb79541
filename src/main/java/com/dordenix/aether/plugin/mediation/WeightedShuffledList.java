package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * A weighted random order: each entry draws the key u^(1/weight) with u uniform in (0, 1), and
 * the entries are sorted by key, highest first. An entry of weight 2 leads one of weight 1 two
 * times in three.
 */
public class WeightedShuffledList<T> {

    public interface WeightFunc<T> {
        double weight(T input);
    }

    private static final Random RANDOM = new Random();

    private final List<T> mItems;
    private final WeightFunc<T> mWeightFunc;

    public WeightedShuffledList(List<T> items, WeightFunc<T> weightFunc) {
        mItems = items;
        mWeightFunc = weightFunc;
    }

    public List<T> shuffle() {
        final List<Double> keys = new ArrayList<>();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            double weight = mWeightFunc.weight(mItems.get(i));
            double u = 1.0 - RANDOM.nextDouble();
            keys.add(weight > 0 ? Math.pow(u, 1.0 / weight) : 0.0);
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(keys.get(b), keys.get(a));
            }
        });
        List<T> result = new ArrayList<>();
        for (int i : order) {
            result.add(mItems.get(i));
        }
        return result;
    }
}
