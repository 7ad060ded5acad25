/*
 * Records every onResult call in two parallel lists, op codes and JSON strings, so index i in each
 * belongs to the same callback.
 */
package com.lorritor.testing;

import com.lorritor.api.OnResultListener;

import java.util.ArrayList;
import java.util.List;

/** The calling app's listener: keeps every onResult in order. */
public class Results implements OnResultListener {
    public final List<Integer> ops = new ArrayList<>();
    public final List<String> results = new ArrayList<>();

    @Override
    public void onResult(int op, String json) {
        ops.add(op);
        results.add(json);
    }
}
