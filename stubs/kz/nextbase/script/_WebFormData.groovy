/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

/** The values of a submitted form: each field name holds one or more strings. */
class _WebFormData {
    private final Map<String, String[]> data

    _WebFormData(Map<String, String[]> data) {
        this.data = data ?: [:]
    }

    Map<String, String[]> getFormData() {
        return data
    }

    String getValue(String name) {
        String[] v = data.get(name)
        if (v == null || v.length == 0) {
            throw new Exception("field \"$name\" is missing")
        }
        return v[0]
    }

    String getValueSilently(String name) {
        String[] v = data.get(name)
        return (v == null || v.length == 0 || v[0] == null) ? "" : v[0]
    }

    String[] getListOfValuesSilently(String name) {
        String[] v = data.get(name)
        return v == null ? new String[0] : v
    }

    int getNumberValueSilently(String name, int defaultValue) {
        try {
            return Integer.parseInt(getValueSilently(name).trim())
        } catch (NumberFormatException ignored) {
            return defaultValue
        }
    }
}
