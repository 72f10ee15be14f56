/*
 * Paging input with a page number, which may be null, and a page size, both read through getters.
 */
package io.v.nutz.modules.models;

public class PageForm {
    private Integer pageNumber;
    private int pageSize;

    public Integer getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }
}
