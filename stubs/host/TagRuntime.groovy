package host

import grails.plugins.ckeditor.Ckeditor
import groovy.xml.XmlUtil

import javax.servlet.http.HttpServletRequest

/**
 * Stand-in for the Grails page runtime of a tag library: out, request, pageScope, the g namespace
 * (include) and the ckeditor plugin's namespace (editor, fileBrowserLink), reached from the
 * library as its own properties. It adds String.encodeAsHTML() as Grails does.
 */
class TagRuntime {
    static {
        String.metaClass.encodeAsHTML = { -> XmlUtil.escapeXml((String) delegate) }
    }

    StringWriter out = new StringWriter()
    HttpServletRequest request
    Map pageScope = [:]

    TagRuntime(tagLib, HttpServletRequest request) {
        this.request = request
        tagLib.metaClass.propertyMissing = { String name -> this."$name" }
    }

    def getG() { this }

    def getCkeditor() { this }

    /** Runs that action of the controller (unnamed.<Name>Controller) with the params; gives what it renders. */
    String include(Map args) {
        def controller = Class.forName("unnamed.${args.controller.capitalize()}Controller").newInstance()
        def rendered = new StringWriter()
        controller.metaClass.getParams = { -> args.params }
        controller.metaClass.render = { text -> rendered << text }
        controller."${args.action}"()
        rendered.toString()
    }

    String editor(Map attrs, body) {
        def editor = new Ckeditor(request, attrs, body)
        def config = editor.config
        (config.append ? '' : "<textarea id=\"${config.instanceId}\" name=\"${config.instanceName}\">${editor.initialValue?.encodeAsHTML() ?: ''}</textarea>\n") +
                "<script type=\"text/javascript\">\nCKEDITOR.${config.append ? 'appendTo' : 'replace'}('${config.instanceId}'${config.configuration});\n</script>\n"
    }

    String fileBrowserLink(Map attrs) {
        "${request.contextPath}/ckeditor/${attrs.fileBrowser}"
    }
}
