/*
 * A Grails tag library under the "s" namespace that lets GSP pages read the current user and
 * permissions, load table rows into page variables, and render rich-text editors and file-upload
 * links. The data tags (hasPerm, oneRow, rows, opts) call Shiro or TableService and store their
 * result in pageScope under the name in the var attribute, so the page reads that variable after
 * the tag. The editor and upload tags branch on imageHolder.protoVO: for LOCAL they use the
 * ckeditor plugin's own output, otherwise they build the markup and script here and point uploads
 * at the fileUpload controller with the folder attribute. getConfiguration is the shared helper
 * that turns an editor's config maps into the JavaScript options argument.
 */
package unnamed

import com.xst.golddata.ImageHolder
import com.xst.golddata.command.PageParam
import com.xst.golddata.command.Pageable
import com.xst.golddata.fileupload.FileProtoVO

import grails.plugins.ckeditor.Ckeditor
import grails.plugins.ckeditor.utils.PathUtils
import grails.util.Holders

import org.apache.shiro.SecurityUtils

import quick.TableService
import quick.ThemeService

class SimpleTagLib {
    static namespace = "s"

    ThemeService themeService
    ImageHolder imageHolder
    TableService tableService

    /**
     * Writes the principal's nickname, falling back to realname when nickname is null or empty
     * under Groovy truth.
     */
    def principal = { attrs ->
        def user = request.userPrincipal.object
        out << (user.nickname ?: user.realname)
    }


    /**
     * Shiro checks the permission string against the current subject; the boolean is both stored
     * in pageScope under var and returned, so the tag works as a variable setter or in an
     * expression.
     */
    def hasPerm = { attrs ->
        String permName = attrs.value
        def permitted=SecurityUtils.subject.isPermitted(permName)

        pageScope[attrs.var]=permitted
        return permitted
    }

    /**
     * Any src not starting with "http" (https included) gets the imgServer servlet-context
     * attribute and the context path prefixed, e.g. imgServer "X", context "/app", src "/a.png"
     * gives "X/app/a.png".
     */
    def img={attrs->
        String   src=attrs.src
        if(!src.startsWith("http"))
        src=request.servletContext.getAttribute("imgServer")+request.getContextPath()+src
        out<<src
    }



    /**
     * The body is rendered first and passed with the column name to the page controller's col
     * action through g.include; colname is also set as a request attribute for that included
     * action.
     */
    def col = { attrs, body ->
        String theme=themeService.getTheme()

        String name = attrs.name
        request.setAttribute("colname",name)

        def content = g.include(action:'col', controller: 'page', params: [colname:attrs.name,body:body.call()])


    out << content
    }


    /**
     * Chooses one of three lookups by which attribute is present: sql with a positional param
     * list, field matching table.field to value, or otherwise a where clause with named params and
     * sort.
     */
    def oneRow = { attrs, body ->
        if (attrs.sql) {
            def  ret=tableService.rows(attrs.sql as String,attrs.param as List)
            if(ret&&ret.size()>0){
                // Only the first row is kept; a null or empty result sets var to null, so the
                // variable is always reassigned by this tag.
                pageScope[attrs.var]=ret[0]
            }else{
                pageScope[attrs.var]=null
            }
        } else if (attrs.field) {
            def  ret=tableService.rows(attrs.table as String,attrs.field as String,attrs.value)
            if(ret&&ret.size()>0){
                pageScope[attrs.var]=ret[0]
            }else{
                pageScope[attrs.var]=null
            }
        } else{
            def  ret=tableService.oneRow(attrs.table as String,attrs.where as String,attrs.param as Map,attrs.sort as String)
            // The where-mode call returns a wrapper whose row property is read null-safely,
            // leaving var null when nothing comes back.
            pageScope[attrs.var]=ret?.row
        }
    }

    /**
     * Uses the same three modes as oneRow; in field and where modes a max attribute switches to a
     * paged query through PageParam. The sql branch and the unpaged field branch also return the
     * list; the other branches only set pageScope.
     */
    def rows = { attrs, body ->
            if (attrs.sql) {
                def  ret=tableService.rows(attrs.sql as String,attrs.param as List)
                pageScope[attrs.var]=ret
                return ret;
            } else if (attrs.field) {
                if(attrs.max){
                    PageParam pp=new PageParam()
                    pp.setiDisplayStart(attrs.offset)
                    pp.setiDisplayLength(attrs.max)
                    // The paged field query returns a page object, and only its recordList reaches
                    // the page.
                    def  ret=tableService.rows(attrs.table as String,attrs.field as String,attrs.value,pp)
                    pageScope[attrs.var]=ret?.recordList
                }else {
                    def ret = tableService.rows(attrs.table as String, attrs.field as String, attrs.value)
                    pageScope[attrs.var] = ret
                    return ret;
                }
            } else{
                if(attrs.max){
                    PageParam pp=new PageParam()
                    pp.setiDisplayStart(attrs.offset)
                    pp.setiDisplayLength(attrs.max)
                    def ret=tableService.rows(attrs.table as String,attrs.where as String,attrs.param as Map,pp,attrs.sort as String)
                    pageScope[attrs.var]=ret?.rows
                }else {
                    // The null is cast to Pageable so Groovy can pick the overload that takes a
                    // Pageable, the same method the paged branch calls.
                    def ret = tableService.rows(attrs.table as String, attrs.where as String,attrs.param as Map, null as Pageable, attrs.sort as String)
                    pageScope[attrs.var] = ret?.rows
                }
            }
    }
    /**
     * Loads the option list for the given table and field, exposing it under var and returning it.
     */
    def opts = {attrs,body->

        List list = tableService.listOpts(attrs.table, attrs.field)
        pageScope[attrs.var]=list
        return list
    }

    /**
     * folder is removed from attrs before they reach the editor so it is not taken as an editor
     * setting. For FTP, SFTP or WEBDAV storage the textarea (unless append) and the CKEDITOR
     * script are built here, with image uploads sent to fileUpload/ckupload and the image dialog
     * stripped of its Link and advanced tabs.
     */
    def veditor={attrs,body->
        String folder=attrs.remove("folder")
        if(imageHolder.protoVO== FileProtoVO.LOCAL){
            return out<<ckeditor.editor(attrs,body.call())
        }else if(imageHolder.protoVO== FileProtoVO.FTP||imageHolder.protoVO== FileProtoVO.SFTP||imageHolder.protoVO== FileProtoVO.WEBDAV){
            String ctx=request.getAttribute("ctx")
            def editor =new Ckeditor(request,attrs,body.call())
            StringBuffer outb=new StringBuffer()
            if(!editor.config.append){
                // The initial value is HTML-encoded so body text cannot close the textarea early.
                outb<<"""<textarea id="${editor.config.instanceId}" name="${editor.config.instanceName}">${editor.initialValue?.encodeAsHTML()}</textarea>\n"""
            }
            outb<<"""<script type="text/javascript">\n"""

            outb<<'CKEDITOR.'
            if(editor.config.append){
                outb<<'appendTo' //textarea已经在外部定义，用appendTo
            }else{
                outb<<'replace' //textarea存在则使用replace
            }
            // The URL is wrapped in single quotes because getConfiguration writes values verbatim
            // into a JavaScript object, e.g. ctx "/app", folder "news" gives
            // '/app/fileUpload/ckupload?folder=news'; it must be set before getConfiguration runs.
            editor.config.localConfig.put("filebrowserImageUploadUrl",'\''+ctx+"/fileUpload/ckupload?folder="+(folder?:"")+'\'')

            outb<<"('${editor.config.instanceId}'"
            outb<<getConfiguration(editor)
            outb<<');\n'

            // Registers a global listener that edits each dialog definition as CKEditor builds it;
            // only the image dialog is changed.
            outb<<"""CKEDITOR.on('dialogDefinition',function(e){"""
            outb<<""" var dialogName=e.data.name;"""
            outb<<""" var dialogDefinition=e.data.definition;"""
            outb<<""" switch(dialogName){"""
            outb<<"""      case 'image': """
            outb<<"""          dialogDefinition.removeContents('Link'); """
            outb<<"""          dialogDefinition.removeContents('advanced'); """
            outb<<"""          break; """
            outb<<"""      }"""
            outb<<""" })"""


            outb<<"""</script>\n"""

        return out<<outb.toString()

        }


    }

    /**
     * Unlike veditor, emits only the CKEDITOR call without a textarea or script tag, so the page
     * must supply both. A customConfig attribute is copied into the editor config; LOCAL uses the
     * plugin config object's configuration text, other storage goes through getConfiguration with
     * the upload URL added.
     */
    def veditor2={attrs,body->
        String folder=attrs.remove("folder")
        if(imageHolder.protoVO== FileProtoVO.LOCAL){
            def editor =new Ckeditor(request,attrs,body.call())
            if(attrs.customConfig){
                editor.config.config["customConfig"]=attrs.customConfig
            }
            StringBuffer outb=new StringBuffer()

            outb<<'CKEDITOR.'
            if(editor.config.append){
                outb<<'appendTo' //textarea已经在外部定义，用appendTo
            }else{
                outb<<'replace' //textarea存在则使用replace
            }

            outb<<"('${editor.config.instanceId}'"
            outb<<editor.config.configuration
            outb<<');\n'
        return out<<outb.toString()
        }else{
            String ctx=request.getAttribute("ctx")
            def editor =new Ckeditor(request,attrs,body.call())
            if(attrs.customConfig){
                editor.config.config["customConfig"]=attrs.customConfig
            }
            StringBuffer outb=new StringBuffer()

            outb<<'CKEDITOR.'
            if(editor.config.append){
                outb<<'appendTo' //textarea已经在外部定义，用appendTo
            }else{
                outb<<'replace' //textarea存在则使用replace
            }
            editor.config.localConfig.put("filebrowserImageUploadUrl",'\''+ctx+"/fileUpload/ckupload?folder="+(folder?:"")+'\'')

            outb<<"""('${editor.config.instanceId}'"""
            outb<<getConfiguration(editor)
            outb<<');\n'

            outb<<"""CKEDITOR.on('dialogDefinition',function(e){"""
            outb<<""" var dialogName=e.data.name;"""
            outb<<""" var dialogDefinition=e.data.definition;"""
            outb<<""" switch(dialogName){"""
            outb<<"""      case 'image': """
            outb<<"""          """
            outb<<"""          dialogDefinition.removeContents('Link'); """
            outb<<"""          dialogDefinition.removeContents('advanced'); """
            outb<<"""      }"""
            outb<<""" })"""

        return out<<outb.toString()

        }


    }

    /**
     * LOCAL storage links to the plugin file browser "ofm". Otherwise it emits a link, a hidden
     * form template and three id-suffixed functions: clicking appends the form and opens the file
     * picker, choosing a file submits the form, and the submit posts it by ajax to
     * fileUpload/upload, writing data.fullUrl into the element whose id is data-file-field and
     * removing the form on success or failure.
     */
    def fileupload={attrs,body->
        def fileField=attrs.remove("data-file-field")
        def folder=attrs.remove("folder")

        if(imageHolder.protoVO== FileProtoVO.LOCAL){

            attrs.put("fileBrowser","ofm")
            def url =ckeditor.fileBrowserLink(attrs)

            def content= """ <a href='${url}' target='_blank' class='link' data-file-field="${fileField}">${body.call()}</a>"""
            return out <<content
        }else{
            StringBuffer outb=new StringBuffer()
            // Without an id a random UUID without dashes is used so the generated element ids
            // and function names differ between tags, even within one millisecond.
            if(!attrs.id) attrs.id=UUID.randomUUID().toString().replace('-','')
            String ctx=request.getAttribute("ctx")
            // Each jQuery $ is escaped so the GString does not treat it as interpolation and the
            // browser receives it unchanged.
            outb.append("""

                <a href='javascript:void 0' target='_blank' class='link' data-file-field="${fileField}" onclick="upload_${attrs.id}(event)">${body.call()}</a>


                <script type="text/tpl" id="script_${attrs.id}">
                     <form onsubmit="form_${attrs.id}(event)" id="form_${attrs.id}" enctype="multipart/form-data">
                        <input type='file' id='file_${attrs.id}' name='upload' onchange="fileSelect_${attrs.id}(event)"  value="${body.call()}" hidden>
                    </form>
                </script>
                <script type="application/javascript">
                        function fileSelect_${attrs.id}(event){
                                 event=event||window.event;
                                 event.preventDefault();
                                 setTimeout(function(){
                                    \$('#form_${attrs.id}').trigger('submit');
                                },100)
                                return false;
                        }

                        function upload_${attrs.id}(event){
                                var xx=\$("#script_${attrs.id}").html();
                                event=event||window.event;
                                 event.preventDefault();
                                \$("body").append(xx);
                                setTimeout(function(){
                                    document.getElementById('file_${attrs.id}').click();
                                },100)
                                return false;
                        }

                        function form_${attrs.id}(event){

                           event.preventDefault();
                           var xthis=\$(event.target)\u2028
                           \$.ajax({\u2028
                                url:'${ctx}/fileUpload/upload?folder='+"${folder?:""}",\u2028
                                type: 'POST',\u2028
                                data:new FormData(xthis.get(0)),\u2028
                                cache:false,\u2028
                                contentType:false,\u2028
                                processData:false
                            }).done(function(data){\u2028
                                console.log("fileField:"+JSON.stringify(data));
                                data=JSON.parse(JSON.stringify(data));
                               //
                                setTimeout(function(){
                                    \$('#'+'${fileField}').val(data.fullUrl+'')
                                    xthis.remove()
                                },100);
                            }).fail(function(data){
                                setTimeout(function(){
                                    xthis.remove()
                                },100);
                            });
                            return false;
                        }

                </script>
            """)

        return out << outb.toString()

        }


    }

    /**
     * When application config sets ckeditor.config and the editor has no customConfig, that path
     * is normalised by PathUtils.checkSlashes, prefixed with the context path and quoted. Entries
     * from config not replaced in localConfig come first, then all localConfig entries, giving
     * text like ", {\nkey: value,\nkey2: value2}\n" that follows the instance id in the CKEDITOR
     * call.
     */
    private StringBuffer getConfiguration(Ckeditor editor) {

        def ckeditorSettings=Holders.config.ckeditor
        def customConfig=ckeditorSettings?.config

        if (customConfig && !editor.config?.config["customConfig"]) {
            customConfig = PathUtils.checkSlashes(customConfig, "L- R-", true)
            editor.config.config["customConfig"] = "'${request.contextPath}/$customConfig'"
        }

        def configs = []

        // entries overridden in localConfig are taken from there
        editor.config.config.each {key, value ->
            if (!editor.config.localConfig[key]) configs << "$key: $value"
        }
        editor.config?.localConfig.each {key, value ->
            configs << "$key: $value"
        }

        StringBuffer configuration = new StringBuffer()

        // With no entries the buffer stays empty, so the generated call is just
        // CKEDITOR.replace('id').
        if (configs.size()) {
            configuration << ', {\n'
            configuration << configs.join(',\n')
            configuration << '}\n'
        }

        return configuration
    }


}
