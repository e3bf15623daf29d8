package com.xst.golddata.command

/** A page request: the offset of its first row and its length. */
interface Pageable {
    Integer getiDisplayStart()

    Integer getiDisplayLength()
}
