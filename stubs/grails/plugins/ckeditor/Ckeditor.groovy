package grails.plugins.ckeditor

/**
 * Stand-in for the ckeditor plugin's editor: the initial value (the body) and the settings taken
 * from the tag's attributes; attributes other than name, id, append and customConfig become
 * localConfig entries, written verbatim as JavaScript values.
 */
class Ckeditor {
    String initialValue
    CkeditorConfig config

    Ckeditor(request, Map attrs, body) {
        initialValue = body
        config = new CkeditorConfig(instanceName: attrs.name, instanceId: attrs.id ?: attrs.name, append: attrs.append in [true, 'true'],
                localConfig: attrs.findAll { !(it.key in ['name', 'id', 'append', 'customConfig']) })
    }
}

/** Stand-in for the editor's settings; configuration is the JavaScript options text of config and localConfig. */
class CkeditorConfig {
    String instanceId, instanceName
    boolean append
    Map config = [:], localConfig = [:]

    String getConfiguration() {
        Map all = config + localConfig
        all ? ', {\n' + all.collect { key, value -> "$key: $value" }.join(',\n') + '}\n' : ''
    }
}
