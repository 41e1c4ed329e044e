package com.tortedex.beqbe.customviews;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers which rows are swiped open, by row id, so a recycled row shows its own state.
 */
public class SwipeStateBinder {

    private final Map<String, Boolean> openStates = new HashMap<>();

    public void bind(SwipeRevealLayout layout, final String id) {
        // Detached while the state is restored, so restoring does not write back into the map and
        // a recycled row's old listener cannot record under the new id.
        layout.stateListener = null;
        // An id never seen before shows as closed.
        layout.setOpened(Boolean.TRUE.equals(openStates.get(id)));
        layout.stateListener = new SwipeRevealLayout.StateListener() {
            @Override
            public void onStateChanged(boolean opened) {
                openStates.put(id, opened);
            }
        };
    }
}
