/*
 * Subclass of the framework's Pagination with the same four values, so BaseService can return this
 * package's type.
 */
package io.v.nutz.base.page;

import java.util.List;

public class Pagination extends cn.wizzer.framework.page.Pagination {

    public Pagination(int pageNo, int pageSize, int totalCount, List list) {
        super(pageNo, pageSize, totalCount, list);
    }
}
