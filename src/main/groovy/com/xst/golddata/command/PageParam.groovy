package com.xst.golddata.command

/** The paging parameters of a list request. */
class PageParam implements Pageable {
    Integer iDisplayStart
    Integer iDisplayLength
}
