package com.syvirex.dmp.data;

/**
 * A row of the category tree: a category (title and category id, no description) or a document
 * (title, packed article id and its topic leader text as description).
 */
public class DMPCategoryItem {
    private final String title;
    /**
     * Holds the category id for a category row and the packed article id for a document row.
     */
    private final int category_id;
    private final String description;

    /**
     * Builds a category row, whose description is null.
     */
    public DMPCategoryItem(String title, int categoryId) {
        this(title, categoryId, null);
    }

    public DMPCategoryItem(String title, int categoryId, String description) {
        this.title = title;
        this.category_id = categoryId;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public int getCategory_id() {
        return category_id;
    }

    /**
     * @return null for a category row.
     */
    public String getDescription() {
        return description;
    }
}
