// Stand-in for the Firebase realtime database client's com.firebase.client.DataSnapshot: a copy of one node of the in-process tree.
package com.firebase.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Firebase ref;
    // The node in the tree's own form (nested maps, leaves), already copied; null when absent.
    private final Object node;

    DataSnapshot(Firebase ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    /**
     * Map<String, Object> for an object (a List when its keys are 0..n-1), else String, Long,
     * Double or Boolean; null when the node does not exist. Each call returns fresh maps.
     */
    public Object getValue() {
        return Firebase.toValue(node);
    }

    public String getKey() {
        return ref.getKey();
    }

    public Firebase getRef() {
        return ref;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            for (String key : Firebase.sortedKeys(map)) {
                children.add(new DataSnapshot(ref.child(key), map.get(key)));
            }
        }
        return children;
    }
}
