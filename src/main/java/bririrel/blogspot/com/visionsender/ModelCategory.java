package bririrel.blogspot.com.visionsender;

import androidx.annotation.NonNull;

/**
 * A category (type 0) or a tag (type 1) of the blog.
 */
public final class ModelCategory {
    private final long id;
    private final String name;
    private final String description;
    private final byte type;

    public ModelCategory(long id, String name, String description, byte type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public final long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final byte getType() {
        return this.type;
    }

    /**
     * The posts of this category or tag; FragmentAllCategories.run appends the page.
     */
    public final String getUrl() {
        return ModelNew.postsUrl + ModelNew.postsFields + (type == 0 ? "&categories=" : "&tags=") + id;
    }

    @NonNull
    @Override
    public String toString() {
        return this.name;
    }
}
