/*
 * Row of table sys_union keyed by a string id, with a name and a code, and no accessors.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_union")
public class Sys_union {
    @Name
    private String id;
    private String unionname;
    private String unioncode;
}
