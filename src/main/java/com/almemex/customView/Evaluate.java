package com.almemex.customView;

/**
 * One label shown in LabelActivity's tag list: its name, its position tag, the server's id for
 * it and whether the user has chosen it.
 */
public class Evaluate {
    private String name;
    private String tag;
    private int id;
    public boolean is_choosed;

    public Evaluate(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
