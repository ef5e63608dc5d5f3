/*
 * Gives every node a settable name, which is also its toString; the name is null until setName is
 * called.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

public abstract class AbstractFilterNode implements FilterNode {

    private String name;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
