/*
 * An OncoTree type: the code, parent code and name kept by TumorTypeCore plus main type, tissue
 * and colour, all set once and exposed through Lombok-generated getters.
 */
package bd.nexus.canceront;

import lombok.Getter;

/**
 * An OncoTree cancer type, which also names its main type, its tissue and the colour OncoTree
 * gives that tissue.
 */
@Getter
public class TumorType extends TumorTypeCore {
    private final String mainType;
    private final String tissue;
    private final String color;

    public TumorType(String code, String parentCode, String name, String mainType, String tissue, String color) {
        super(code, parentCode, name);
        this.mainType = mainType;
        this.tissue = tissue;
        this.color = color;
    }
}
