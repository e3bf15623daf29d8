package host

import com.xst.golddata.ImageHolder
import com.xst.golddata.fileupload.FileProtoVO
import grails.util.Holders
import groovy.json.JsonSlurper
import org.apache.shiro.SecurityUtils
import org.apache.shiro.authc.AuthenticationException
import org.apache.shiro.authc.UsernamePasswordToken
import org.apache.shiro.mgt.DefaultSecurityManager
import org.apache.shiro.util.ThreadContext
import org.apache.shiro.web.servlet.ShiroHttpServletRequest
import org.h2.jdbcx.JdbcDataSource
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockServletContext
import quick.TableService
import quick.ThemeService
import unnamed.SimpleTagLib

/**
 * The example start, in the page host's part: joins the services and SimpleTagLib as Grails
 * would, signs in through Shiro, runs one tag and prints what it wrote, returned and left under var.
 * Arguments: tag name, attributes as JSON, optional body. Settings (-D): jdbcUrl, login, password,
 * storage, contextPath, ctx, imgServer, ckeditor.config.
 */
class Start {
    static final String DEMO_DB = "jdbc:h2:mem:demo;INIT=RUNSCRIPT FROM 'stubs/demo.sql'"

    static void main(String[] args) {
        try {
            def result = run(args[0], new JsonSlurper().parseText(args.length > 1 ? args[1] : '{}') as Map, args.length > 2 ? args[2] : '', System.properties)
            println "written: ${result.written}\nreturned: ${result.returned}\nvar: ${result.var}"
        } catch (AuthenticationException e) {
            println "Sign-in refused: wrong user name or password"
        }
    }

    static Map run(String tag, Map attrs, String body, Map settings) {
        def dataSource = new JdbcDataSource(url: settings.jdbcUrl ?: DEMO_DB, user: 'sa')
        ThreadContext.remove()
        SecurityUtils.securityManager = new DefaultSecurityManager(new UserRealm(dataSource))
        SecurityUtils.subject.login(new UsernamePasswordToken(settings.login ?: 'alice', settings.password ?: 'secret'))

        def servletContext = new MockServletContext()
        servletContext.setAttribute('imgServer', settings.imgServer ?: 'http://localhost:8081')
        def request = new MockHttpServletRequest(servletContext)
        request.contextPath = settings.contextPath ?: '/app'
        request.setAttribute('ctx', settings.ctx ?: request.contextPath)
        Holders.config = settings['ckeditor.config'] ? [ckeditor: [config: settings['ckeditor.config']]] : [:]

        def tagLib = new SimpleTagLib(tableService: new TableService(dataSource: dataSource), themeService: new ThemeService(),
                imageHolder: new ImageHolder(protoVO: FileProtoVO.valueOf(settings.storage ?: 'LOCAL')))
        def page = new TagRuntime(tagLib, new ShiroHttpServletRequest(request, servletContext, true))
        String var = attrs.var
        Closure tagClosure = tagLib."$tag"
        def returned = tagClosure.maximumNumberOfParameters == 1 ? tagClosure(attrs) : tagClosure(attrs, { -> body })
        [written: page.out.toString(), returned: returned, var: page.pageScope[var], tagLib: tagLib]
    }
}
