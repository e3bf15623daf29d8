package quick

import com.xst.golddata.command.PageParam
import com.xst.golddata.command.Pageable
import groovy.sql.Sql

import javax.sql.DataSource

/**
 * Reads table rows for the pages. Table, field, where and sort are the page author's SQL text;
 * every value goes in as a parameter.
 */
class TableService {
    DataSource dataSource

    List rows(String sql, List params) {
        query(sql, params ?: [], null)
    }

    List rows(String table, String field, value) {
        rows(table, field, value, null).recordList
    }

    Map rows(String table, String field, value, Pageable pageable) {
        [recordList: query(select(table, field + ' = ?', null), [value], pageable)]
    }

    Map oneRow(String table, String where, Map params, String sort) {
        [row: rows(table, where, params, new PageParam(iDisplayLength: 1), sort).rows[0]]
    }

    Map rows(String table, String where, Map params, Pageable pageable, String sort) {
        [rows: query(select(table, where, sort), params ? [params] : [], pageable)]
    }

    List listOpts(String table, String field) {
        query('select distinct ' + field + ' from ' + table + ' order by ' + field, [], null).collect { it[0] }
    }

    private static String select(String table, String where, String sort) {
        'select * from ' + table + (where ? ' where ' + where : '') + (sort ? ' order by ' + sort : '')
    }

    /** A pageable gives the rows from its 0-based offset, at most its length. */
    private List query(String sql, List params, Pageable pageable) {
        def db = new Sql(dataSource)
        pageable ? db.rows(sql, params, (pageable.getiDisplayStart() ?: 0) + 1, pageable.getiDisplayLength()) : db.rows(sql, params)
    }
}
