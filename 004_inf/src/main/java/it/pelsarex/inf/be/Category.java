/*
 * Pairs a category ID with its description. Two categories are equal when both fields match, and
 * the hash is built from the same two fields, so equal categories share a hash code.
 */
package it.pelsarex.inf.be;

import java.util.Objects;

/**
 * Category record, loaded from the stored data only.
 */
public class Category {
    private int categoryID;
    private String description;

    public Category(int categoryID, String description) {
        this.categoryID = categoryID;
        this.description = description;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Category category = (Category) o;
        return categoryID == category.categoryID
                && description.equals(category.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(categoryID, description);
    }

    @Override
    public String toString() {
        return "Category{" +
                "categoryID=" + categoryID +
                ", description='" + description + '\'' +
                '}';
    }
}
