/*
 * Runs each tag of SimpleTagLib once through Start.run, which signs in through Shiro against the
 * demo H2 database and gives back what the tag wrote, what it returned and what it left in page
 * scope under var. Unless a test's settings map overrides them, the sign-in is alice with password
 * secret, storage is LOCAL and the context path is /app. Every expected id or value comes from the
 * demo data, so a change to that data changes these assertions.
 */
package unnamed

import host.Start
import org.apache.shiro.authc.AuthenticationException
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

/** Each tag run once through the example start on the demo database. */
class SimpleTagLibTest {
    // Start.run takes the body before the settings, and these helpers take them the other way
    // round so that most tests can leave the body out.
    static Map run(String tag, Map attrs, Map settings = [:], String body = '') {
        Start.run(tag, attrs, body, settings)
    }

    static String written(String tag, Map attrs, Map settings = [:], String body = '') {
        run(tag, attrs, settings, body).written
    }

    @Test
    void principalGivesNicknameElseRealname() {
        // Alice, the default sign-in, is expected to show her nickname, while bob is expected to
        // fall back to his real name.
        assertEquals('Ally', written('principal', [:]))
        assertEquals('Bob Brown', written('principal', [:], [login: 'bob', password: 'secret2']))
    }

    @Test
    void wrongPasswordIsRefused() {
        // The refusal comes from the Shiro login inside Start.run, so the tag itself never runs.
        assertThrows(AuthenticationException) { written('principal', [:], [password: 'wrong']) }
    }

    @Test
    void hasPermStoresAndReturnsTheCheck() {
        // The same check is both the tag's return value and the value it leaves under the var
        // name; alice holds news:edit and bob does not.
        assertEquals([returned: true, var: true], run('hasPerm', [value: 'news:edit', var: 'ok']).subMap('returned', 'var'))
        assertEquals([returned: false, var: false], run('hasPerm', [value: 'news:edit', var: 'ok'], [login: 'bob', password: 'secret2']).subMap('returned', 'var'))
    }

    @Test
    void imgPrefixesOnlyRelativeSources() {
        // A relative source gets the image server and the context path in front of it, so '//img'
        // + '/ctx' + '/a.png' gives '//img/ctx/a.png', while an absolute URL passes through
        // unchanged.
        assertEquals('//img/ctx/a.png', written('img', [src: '/a.png'], [imgServer: '//img', contextPath: '/ctx']))
        assertEquals('https://x/a.png', written('img', [src: 'https://x/a.png']))
    }

    @Test
    void colRendersTheBodyThroughThePageController() {
        // The name attribute reaches PageController as colname and the body is put in without
        // escaping, so the bold tag survives.
        assertEquals('<div class="col" data-col="title"><b>x</b></div>', written('col', [name: 'title'], [:], '<b>x</b>'))
    }

    @Test
    void oneRowInEachModeAndNullWhenNothingMatches() {
        // Positional parameters go with sql, a plain value goes with table and field, and a named
        // map goes with table and where; sorted by price, the cheapest row above 50 is the one
        // expected.
        assertEquals(3, run('oneRow', [sql: 'select * from item where price = ?', param: [40], var: 'r']).var.id)
        assertEquals(2, run('oneRow', [table: 'item', field: 'kind', value: 'furniture', var: 'r']).var.id)
        assertEquals(4, run('oneRow', [table: 'item', where: 'price > :p', param: [p: 50], sort: 'price', var: 'r']).var.id)
        // When nothing matches, null is left under var, because the one-row result is empty and
        // its first element is null.
        assertNull(run('oneRow', [sql: 'select * from item where price = ?', param: [-1], var: 'r']).var)
        assertNull(run('oneRow', [table: 'item', field: 'kind', value: 'none', var: 'r']).var)
        assertNull(run('oneRow', [table: 'item', where: 'price < :p', param: [p: 0], var: 'r']).var)
    }

    @Test
    void rowsInEachModeWholeAndPaged() {
        assertEquals([1, 5], run('rows', [sql: "select * from item where kind = 'office'", var: 'r']).var*.id)
        assertEquals([2, 3, 4], run('rows', [table: 'item', field: 'kind', value: 'furniture', var: 'r']).var*.id)
        // Offset 1 and max 2 reach Groovy Sql as start row 2 and at most 2 rows, so of the
        // furniture ids 2, 3 and 4 the first is skipped.
        assertEquals([3, 4], run('rows', [table: 'item', field: 'kind', value: 'furniture', offset: 1, max: 2, var: 'r']).var*.id)
        assertEquals([2, 3, 4, 5], run('rows', [table: 'item', where: 'price > :p', param: [p: 4], sort: 'id', var: 'r']).var*.id)
        assertEquals([3, 4], run('rows', [table: 'item', where: 'price > :p', param: [p: 4], sort: 'id', offset: 1, max: 2, var: 'r']).var*.id)
        // An empty where string is falsy, so no where clause is added; without an offset the start
        // defaults to 0, which is read as row 1.
        assertEquals([1, 2], run('rows', [table: 'item', where: '', sort: 'id', max: 2, var: 'r']).var*.id)
    }

    @Test
    void optsGivesTheDistinctValues() {
        // The distinct values come back ordered by the field itself.
        assertEquals(['furniture', 'office'], run('opts', [table: 'item', field: 'kind', var: 'r']).var)
    }

    @Test
    void veditorLocalUsesThePluginEditor() {
        String out = written('veditor', [name: 'content', folder: 'news'], [:], '<p>')
        // On LOCAL storage no options are passed, so replace gets no config argument, and the body
        // is HTML-escaped inside the textarea.
        assertTrue(out.startsWith('<textarea id="content" name="content">&lt;p&gt;</textarea>'))
        assertTrue(out.contains("CKEDITOR.replace('content');"))
    }

    @Test
    void veditorRemoteBuildsTextareaAndUploadScript() {
        String out = written('veditor', [name: 'content', folder: 'news', height: 300], [storage: 'FTP', ctx: '/c'], '<p>')
        assertTrue(out.startsWith('<textarea id="content" name="content">&lt;p&gt;</textarea>'))
        // On remote storage the height attribute is copied as it stands into the editor options
        // and the upload URL is built from ctx and folder, but folder itself never becomes an
        // editor option.
        assertTrue(out.contains("CKEDITOR.replace('content', {\nheight: 300,\nfilebrowserImageUploadUrl: '/c/fileUpload/ckupload?folder=news'}\n);"))
        assertTrue(out.contains("CKEDITOR.on('dialogDefinition'"))
        assertFalse(out.contains('folder:'))
    }

    @Test
    void veditorAppendHasNoTextareaAndAppendsTo() {
        String out = written('veditor', [name: 'content', append: true], [storage: 'SFTP'], '<p>')
        assertFalse(out.contains('<textarea'))
        assertTrue(out.contains("CKEDITOR.appendTo('content'"))
    }

    @Test
    void configuredCustomConfigGoesUnderTheContextPath() {
        String out = written('veditor2', [name: 'content'], [storage: 'WEBDAV', contextPath: '/app', 'ckeditor.config': '/js/conf.js/'])
        // The configured path loses its trailing slash and gets the context path in front of it,
        // and veditor2 writes only the script.
        assertTrue(out.startsWith("CKEDITOR.replace('content', {\ncustomConfig: '/app/js/conf.js',\nfilebrowserImageUploadUrl:"))
        assertFalse(out.contains('<textarea'))
    }

    @Test
    void veditor2CopiesCustomConfig() {
        // A customConfig attribute takes the place of the configured file; no upload URL follows
        // on LOCAL storage, but one does on FTP.
        assertEquals("CKEDITOR.replace('content', {\ncustomConfig: '/c.js'}\n);\n",
                written('veditor2', [name: 'content', folder: 'news', customConfig: "'/c.js'"], ['ckeditor.config': '/js/conf.js']))
        assertTrue(written('veditor2', [name: 'content', customConfig: "'/c.js'"], [storage: 'FTP', 'ckeditor.config': '/js/conf.js'])
                .contains("customConfig: '/c.js',\nfilebrowserImageUploadUrl:"))
    }

    @Test
    void fileuploadLocalLinksTheFileBrowser() {
        assertEquals(" <a href='/app/ckeditor/ofm' target='_blank' class='link' data-file-field=\"pic\">Up</a>",
                written('fileupload', ['data-file-field': 'pic', folder: 'news'], [:], 'Up'))
    }

    @Test
    void fileuploadRemotePostsToTheUploadAction() {
        String out = written('fileupload', ['data-file-field': 'pic', folder: 'news', id: 7], [storage: 'FTP', ctx: '/c'], 'Up')
        assertTrue(out.contains('onclick="upload_7(event)">Up</a>'))
        assertTrue(out.contains('<form onsubmit="form_7(event)" id="form_7"'))
        // The id attribute names the functions and the form, and a successful upload writes the
        // returned fullUrl into the field named by data-file-field.
        assertTrue(out.contains("url:'/c/fileUpload/upload?folder='+\"news\""))
        assertTrue(out.contains("\$('#'+'pic').val(data.fullUrl+'')"))
        Date.metaClass.getTime = { -> 1L } // two tags without id on one page within one millisecond
        try {
            // With the clock fixed at 1 ms, two tags written into the same output must still get
            // different generated ids; the second call reuses the first page's tag library and its
            // writer.
            def page = run('fileupload', [:], [storage: 'FTP'], 'Up')
            page.tagLib.fileupload([:], { -> 'Up' })
            def ids = (page.tagLib.out.toString() =~ /function upload_(\w+)\(event\)/).collect { it[1] }
            assertEquals(2, ids.toSet().size())
        } finally {
            // Removing the metaclass gives the real Date back to the other tests.
            GroovySystem.metaClassRegistry.removeMetaClass(Date)
        }
    }
}
