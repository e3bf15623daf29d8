package unnamed

/** The page controller; its col action renders one column of a page around the column's body. */
class PageController {
    def col() {
        render "<div class=\"col\" data-col=\"${params.colname}\">${params.body}</div>"
    }
}
