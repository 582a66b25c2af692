/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.users

class User {
}
