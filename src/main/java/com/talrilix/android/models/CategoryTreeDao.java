/*
 * Plain mutable node of the category tree: a name, an id and a depth level, plus child nodes of
 * the same type, so a whole tree nests in one object.
 */
package com.talrilix.android.models;

import java.util.List;

/**
 * A category of the drawer, kept in the preferences as JSON.
 */
public class CategoryTreeDao {
    private String name;
    private long catId;
    private int level;
    /**
     * May be null; NavDrawerAdapter's getChildrenCount counts null as zero.
     */
    private List<CategoryTreeDao> children;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCatId() {
        return catId;
    }

    public void setCatId(long catId) {
        this.catId = catId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<CategoryTreeDao> getChildren() {
        return children;
    }

    public void setChildren(List<CategoryTreeDao> children) {
        this.children = children;
    }
}
