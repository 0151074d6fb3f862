// Stand-in for the Bukkit API: a book's title and pages.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a book's title and page list; getPages and setPages copy the list, so callers never share
 * it.
 */
public class BookMeta extends ItemMeta {
    private String title;
    private List<String> pages = new ArrayList<>();

    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getPages() {
        return new ArrayList<>(pages);
    }

    public void setPages(List<String> pages) {
        this.pages = new ArrayList<>(pages);
    }
}
