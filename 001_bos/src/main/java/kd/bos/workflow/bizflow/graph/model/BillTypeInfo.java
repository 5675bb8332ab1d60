/*
 * Holds a bill type: its id, name and layout solution, fixed when it is built, plus a layout that
 * is set separately.
 */
package kd.bos.workflow.bizflow.graph.model;

public class BillTypeInfo {

    private Long id;

    private String layoutSolution;

    public BillTypeInfo(Long id, String name, String layoutSolution) {
        this.id = id;
        this.name = name;
        this.layoutSolution = layoutSolution;
    }

    public Long getId() {
        return id;
    }

    public String getLayoutSolution() {
        return layoutSolution;
    }

    /**
     * The only value that can change; it stays null until setLayout is called.
     */
    private String layout;

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    private String name;

    public String getName() {
        return name;
    }
}
