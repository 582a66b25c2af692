/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.dataengine.h2

/** An application that a system user may log in to, with its login mode. */
class UserApplicationProfile {
    String appName
    int loginMode

    UserApplicationProfile(String appName, int loginMode) {
        this.appName = appName
        this.loginMode = loginMode
    }
}
