/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.struct

import kz.flabs.dataengine.h2.SystemDatabase
import kz.flabs.dataengine.h2.UserApplicationProfile
import kz.flabs.users.User
import kz.nextbase.script._Document

/**
 * An employee: a document of form "employer" whose fields hold the user id, names, contacts and
 * roles. Saving it also saves the system user (password, email, enabled applications).
 */
class _Employer extends _Document {
    String password
    List<_UserApplicationProfile> enabledApps = []

    _Employer(_Structure structure) {
        super(structure.db)
        form = 'employer'
    }

    void setUserID(String v) { addStringField('userid', v) }

    String getUserID() { getValueString('userid') }

    void setFullName(String v) { addStringField('fullname', v) }

    String getFullName() { getValueString('fullname') }

    void setShortName(String v) { addStringField('shortname', v) }

    void setComment(String v) { addStringField('comment', v) }

    void setIndex(String v) { addStringField('index', v) }

    void setRank(String v) { addStringField('rank', v) }

    void setPhone(String v) { addStringField('phone', v) }

    void setPostID(String v) { addStringField('post', v) }

    void setSendTo(String v) { addStringField('sendto', v) }

    void setObl(String v) { addStringField('obl', v) }

    void setRegion(String v) { addStringField('region', v) }

    void setVillage(String v) { addStringField('village', v) }

    void setEmail(String v) { addStringField('email', v) }

    String getEmail() { getValueString('email') }

    void setMessenger(String v) { addStringField('instmsgaddress', v) }

    void setDepID(String v) { addStringField('depid', v) }

    void setBirthDate(Date v) { addDateField('birthdate', v) }

    void setListOfRoles(String[] roles) { addField('role', TEXT, roles.findAll { it } as List) }

    boolean hasRole(String role) { getValue('role').contains(role) }

    List<String> getListOfGroups() { getValue('group') as List }

    /** Rows per page of a view, as the employee set it; 0 when not set. */
    int getCountDocInView() { getValue('countdocinview') ? getValueNumber('countdocinview') : 0 }

    void clearEnabledAppsList() { enabledApps.clear() }

    void addEnabledApp(_UserApplicationProfile profile) { enabledApps.add(profile) }

    boolean save(String user) {
        super.save(user)
        User sysUser = new SystemDatabase().getUser(getUserID())
        if (password) {
            sysUser.password = password
        }
        sysUser.email = getEmail()
        sysUser.enabledApps.clear()
        enabledApps.each { sysUser.addEnabledApp(it.appName, new UserApplicationProfile(it.appName, it.loginMode as int)) }
        return sysUser.save([user] as Set, user) != -1
    }
}
