/*
 * Row of table jsz_type with a numeric id, a name and an integer location, and no accessors.
 */
package io.v.nutz.jsz.models;

import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Table("jsz_type")
public class Jsz_type {
    @Id
    private long id;
    private String name;
    private int location;
}
