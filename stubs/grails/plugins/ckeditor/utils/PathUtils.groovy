package grails.plugins.ckeditor.utils

/** Stand-in for the ckeditor plugin's path helper: "L-" strips a leading slash, "R-" a trailing one. */
class PathUtils {
    static String checkSlashes(String path, String rules, boolean isUrl) {
        if (rules.contains('L-')) path = path.replaceFirst('^/', '')
        if (rules.contains('R-')) path = path.replaceFirst('/$', '')
        path
    }
}
