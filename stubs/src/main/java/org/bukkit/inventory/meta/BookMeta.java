/*
 * Stand-in for the server API's book meta: pages (numbered from 1), a title and an author.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class BookMeta extends ItemMeta {
    private final List<String> pages = new ArrayList<>();
    private String title, author;

    public int getPageCount() { return pages.size(); }
    public String getPage(int page) { return pages.get(page - 1); }
    public void setPages(List<String> list) { pages.clear(); pages.addAll(list); }
    public boolean hasTitle() { return title != null; }
    public String getTitle() { return title; }
    public boolean hasAuthor() { return author != null; }
    public String getAuthor() { return author; }
}
