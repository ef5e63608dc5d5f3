/*
 * Indexes the given types by code in input order and groups them into child lists under their
 * parent's code, taking a type with an empty parent code as root. Lookups and subtree walks then
 * only read these two maps, which nothing changes after construction.
 */
package bd.nexus.canceront;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cancer types of one ontology (WHO or OncoTree) in their hierarchy. The root is the type
 * without a parent.
 */
public class TumorTypeTree<T extends TumorTypeCore> {
    private final String name;
    /**
     * A repeated code keeps the last type given, though every copy still lands in its parent's
     * child list.
     */
    private final Map<String, T> types = new LinkedHashMap<>();
    private final Map<String, List<T>> children = new HashMap<>();
    private T root;

    public TumorTypeTree(String name, Collection<T> types) {
        this.name = name;
        for (T type : types) {
            this.types.put(type.getCode(), type);
            if (type.getParentCode().isEmpty()) {
                // With several types lacking a parent the last one is root; with none, getRoot
                // gives null.
                root = type;
            } else {
                // A child may come before its parent in the input, since it is filed under the
                // parent's code and not looked up.
                children.computeIfAbsent(type.getParentCode(), code -> new ArrayList<>()).add(type);
            }
        }
    }

    public String getName() {
        return name;
    }

    public T getRoot() {
        return root;
    }

    /** The type of that code, or null when the tree has none. */
    public T get(String code) {
        return types.get(code);
    }

    public List<T> getChildren(T type) {
        // A leaf gets a shared empty immutable list.
        return children.getOrDefault(type.getCode(), List.of());
    }

    /**
     * The code and the codes of all the types below it. A code the tree does not hold stands for
     * itself alone.
     */
    public Set<String> getSubTreeCodes(String code) {
        // Example: with A over B and C, and B over D, code A gives A, B, D, C: depth first,
        // children in input order.
        Set<String> codes = new LinkedHashSet<>();
        codes.add(code);
        T type = types.get(code);
        if (type != null) {
            addDescendantCodes(type, codes);
        }
        return codes;
    }

    /**
     * Adds each child before recursing into it, so every code appears after its parent's.
     */
    private void addDescendantCodes(T type, Set<String> codes) {
        for (T child : getChildren(type)) {
            codes.add(child.getCode());
            addDescendantCodes(child, codes);
        }
    }
}
